/*
 * Holds the connection, lexer, table name and system-table marker shared by the ALTER TABLE
 * statement classes, and the steps they reuse when rebuilding a table: copying indexes, copying
 * rows with a nullability check, validating LONGBINARYFILE references and swapping a rebuilt table
 * in for the original. setTableName must run before any method that looks the table up, and
 * verifyTableNoCursors before swapTables, because it records whether the table is a system table
 * and swapTables uses that to restore the system flag. Subclasses implement execute and report
 * success with its boolean result.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

////////////////////////////////////////////////////////////////////////////
//
//                              Base class
//
//     Shared routines used for alter table statements.
//
////////////////////////////////////////////////////////////////////////////

abstract class AlterTableBase {
    JrConnection _conn;
    Lexer _lexer;
    String _table_name;
    /**
     * Set by verifyTableNoCursors; false until that runs.
     */
    boolean _is_system_table;

    public AlterTableBase(JrConnection conn, Lexer lex) {
        _conn = conn;
        _lexer = lex;
    }

    //
    // Verify that ALTER TABLE is allowed on the table, throwing
    // an error for system tables where it is not.
    //
    final void checkAlterationTable(PrepStmtBase prep) throws ULjException {
        JrTable table = _conn.getDatabase().findTableRequired(_table_name);

        // The table must exist; the prepared statement then decides whether ALTER TABLE is allowed
        // on it as a system table.
        prep.verifyWhenSystemOperation(table, "ALTER TABLE");
    }

    void copyIndexes(JrTable oldtab, JrTable newtab)
	throws ULjException {

	// Clear bit 15 of the flags on both tables; swapTables sets it
	// again on the new table for system tables.
	oldtab._flags &= 0x7fff;
	newtab._flags &= 0x7fff;

	for (int i = 0; i < oldtab.getIndexCount(); i++) {
	    // Each index copies itself onto the new table, so the copy is indexed before any row is
	    // inserted.
	    oldtab.getIndex(i).copyIndex(_conn, newtab);
	}
    }


    // copy value from values_from array into values_to array.
    // Throws an error if a value is NULL and the target
    // value is not nullable.
    void copyValuesForNewRow(JrValue[] values_from,
					JrValue[] values_to, JrTable newtable)
	throws ULjException {
	// Runs over the source row's columns only, last to first; extra trailing slots in values_to,
	// as when adding a column, are left for the caller.
	for (int i = values_from.length - 1; i >= 0; i--) {
	    if (values_from[i].isNull() &&
		!values_to[i].isNullable()) {
		JrException.throwException(-195,
			newtable.getColumn(i).getName(),
			newtable.getName());
	    }
	    values_to[i].set(values_from[i]);
	}
    }

//
// Populate the rows in a table, copying them
// to the new table
//
    void insertRows(    JrTable table,
                        JrTable new_table) throws ULjException {

        new_table.validateMaxHashSize();
        new_table.computePrefixBits();
        // Rows are read through index 0 and the usage is released in finally, even if a row copy
        // fails.
        JrTableUsage tu =
            new JrTableUsage(_conn, table,
                             table.getIndex( 0 ), 1);
        try {
            while( tu.nextInternal() ) {
                // Get an array_of_values from the current row
                //

                // Assign values to the new row
                // Insert the row
                //

                JrValue[] values_from = tu.getRow().getValues();
                JrRow row = new_table.createRow();
                JrValue[] values_to = row.getValues();

		copyValuesForNewRow(values_from, values_to, new_table);

		// add the row populate any indexes
                //
                new_table.insertIntoIndexes(row);
            }

        } finally {
            tu.release();
        }
    }
    void verifyTableNoCursors() throws ULjException {
	// Only allowed if the table is not in use.
	JrDatabase database = _conn.getDatabase();
	JrTable oldtable = database.findTableRequired(_table_name);

	// Recorded here so swapTables can set the system flag again on the rebuilt table.
	_is_system_table = oldtable.isSystemTable();

	// if table is being used, throw exception
	oldtable.verifyNotBeingUsed();
    }

    void verifyTableNoTransactions() throws ULjException {
	JrTable table =
	    _conn.getDatabase().findTableRequired(_table_name);

	// if transactions on this table exist, throw an exception.
	_conn.getDatabase().verifyNoTransactions(table);
    }


    void verifyValidBlobfileColumn(JrTable table, ColumnDefinition colDef)
            throws ULjException {
        String bf = colDef.getBlobFile();
        // A definition with no blob file reference skips every check.
        if (bf != null) {
            JrColumn col = table.findColumn(bf);
            // default action 9 is LONGBINARYFILE
            if (col == null || col.getDefaultAction() != 9) {
                // The referenced column must exist and have default action 9, LONGBINARYFILE;
                // otherwise -121 is raised.
                JrException.throwException(-121, "Given column must reference an existing column");
            }
            table.verifyUniqueBlobFile(col);
        }
    }

    //
    // Grab the name from the ParseResult<string>
    //
    void setTableName(ParseResult selector1) {
        _table_name = _lexer.getString(selector1);
    }

//
// Return true if the alteration was successful:
//
    abstract boolean execute() throws ULjException;

//
// Swap the old table with the newly created table
//
    void swapTables( JrTable table1, JrTable table2 )
        throws ULjException {

        JrDatabase database = _conn.getDatabase();
        // Storage swaps first, then the ids are exchanged: if table1 has id 5 and table2 id 9,
        // table1 ends with 9 and table2 with 5, so table2 takes over the original id.
        database.getPersistence().swapTables(table1, table2);

        // Swap the table IDs
        int tid = table1.getTableId();
        table1.setTableId( table2.getTableId() );
        table2.setTableId( tid );
        database.swapTables(table1, table2);
        table2.setLoaded();

	// The narrowing compound assignment keeps only the low 16 bits of 0xffff8000, so it sets just
	// bit 15, the system flag that copyIndexes cleared.
	if ( _is_system_table)
	    table2._flags |= 0xffff8000;

	table2.markAsCreated();
	table2.transformTableDomains();
    }
}
