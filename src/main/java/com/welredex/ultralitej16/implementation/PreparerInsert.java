/*
 * Prepares inserts whose rows come from either a value list or a sub-query; returning true from
 * buildSelectAllRequired makes PreparerChanger fill in every table column when none are listed.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PreparerInsert extends PreparerChanger {
    
    PreparerInsert(JrConnection uconn,Lexer lexer,DfoTableScan table,ExprList columns,ExprList values)
    throws ULjException
    {
    	super( new PrepStmtInsert(uconn,lexer,table,columns,values) );
    }
    
    PreparerInsert(JrConnection uconn,Lexer lexer,DfoTableScan table,ExprList columns,DfoSubQuery select)
    	throws ULjException
	{
    	super( new PrepStmtInsert(uconn,lexer,table,columns,select) );
	}

    boolean buildSelectAllRequired() { return true; }
}
