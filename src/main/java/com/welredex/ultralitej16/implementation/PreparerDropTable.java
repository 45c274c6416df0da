/*
 * Checks a table drop: the named table must exist and must not be a system table, but a lookup
 * error -141 is tolerated when the if-exists flag was given as 1.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PreparerDropTable extends Preparer {
    
    JrConnection _conn;
    private boolean _drop_if_exists;

    public PreparerDropTable(JrConnection uconn,Lexer lexer,ParseResult id,int ifExists)
	  throws ULjException
    {
	super(new PrepStmtDropTable(uconn,lexer,new ExprName(lexer,id),ifExists == 1));
	_conn = uconn;
	_drop_if_exists = ifExists == 1;
    }

    void checkSemantics() throws ULjException
    {
	PrepStmtDropTable prepStmtDropTable = (PrepStmtDropTable)_prep_stmt; 
		JrTable table = null;
	try {
	    String tableName = prepStmtDropTable.getTableName(); 
	    table = _conn.getDatabase().findTableRequired(tableName);
	    if( table.isSystemTable() ) {
	    	JrException.throwException(-121, "DROP", tableName );
	    }
	} catch (JrException e) {
	    // Every other error, including the system-table error -121, is rethrown even when the
	    // if-exists flag is set.
	    if (! (_drop_if_exists && (e.getErrorCode() == -141))) {
		throw e;
	    }
	}
    }
}
