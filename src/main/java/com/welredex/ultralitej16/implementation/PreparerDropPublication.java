/*
 * Builds a publication-drop statement from the parsed name list, with the if-exists flag set only
 * by 1; the base semantic check is empty.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PreparerDropPublication extends Preparer {
    public PreparerDropPublication(JrConnection uconn, Lexer lex, ParseResult expr, int if_exists) throws ULjException {
	super (new PrepStmtDropPublication(uconn,lex,(ExprList)expr.getExpr(),if_exists == 1));
    }
    
}
