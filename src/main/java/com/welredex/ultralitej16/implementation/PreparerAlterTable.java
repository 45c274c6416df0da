/*
 * Wraps the given AlterTableBase clause in a PrepStmtAlterTable, and overrides the semantic check
 * so that preparing does no checking.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
   Data Definition Statement Preparers
*/
class PreparerAlterTable extends Preparer {
    
    public PreparerAlterTable(JrConnection conn,Lexer lexer,AlterTableBase clause)
	throws ULjException
    {
	super( new PrepStmtAlterTable(conn,lexer,clause) );
    }

    void checkSemantics() throws ULjException
    {
    }
}
