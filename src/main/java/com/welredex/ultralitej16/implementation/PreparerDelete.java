/*
 * Builds a delete statement from the WHERE filter and a table scan made from two parse results;
 * checking is inherited.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PreparerDelete extends PreparerChanger {
    
    PreparerDelete(JrConnection uconn,Lexer lexer,DfoFilter where,ParseResult result0,ParseResult result1) throws ULjException
    {
	super(new PrepStmtDelete(uconn,lexer,where,new DfoTableScan(lexer,result0,result1)));
    }
}
