package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * Tests to see if a given DfoRoot references a given table or not.
 */
final class ValidatorForTableRefs extends TraverseAll {

    private PrepStmtBase _curr;
    private JrTable _table;

    ValidatorForTableRefs(PrepStmtBase curr, JrTable table) {
        _curr = curr;
        _table = table;
    }

    /**
     * Returns the prepared statement under question
     */
    PrepStmtBase getCurrentPreparedStatement() {
        return _curr;
    }

    /**
     * Returns the table under question
     */
    JrTable getTable() {
        return _table;
    }

    /**
     * DDL or DML Statement wants to modify a table uncommitted DML statements
     * reference.
     */
    static void throwTableInUse() throws ULjException {
        JrException.throwException(-214);
    }

	/**
	 * Throws if the node references the table; its children are not visited.
	 */
	boolean visit(Dfo dfo) throws ULjException {
        if (dfo.referencesTable(this)) {
	        throwTableInUse();
	    }
	    return false;
	}

	/**
     * Throws if the expression references the table; its children are not
     * visited.
     */
    boolean visit(Expr expr) throws ULjException {
        if (expr.referencesTable(this)) {
            throwTableInUse();
        }
        return false;
    }

}
