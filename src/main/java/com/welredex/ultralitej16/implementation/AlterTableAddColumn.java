/*
 * Adds a column by rebuilding the table. execute validates the definition, copies the table under
 * a new id, adds the column and copies the indexes to the copy, moves every row into it, then
 * swaps the copy in for the original and records the new column in the catalog. Its insertRows
 * replaces the base version so each copied row also receives the new column's default. A failure
 * removes the copy and, if the swap already happened, swaps the tables back before rethrowing.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class AlterTableAddColumn extends AlterTableBase {
    /**
     * The definition is the first create element of the parsed selector.
     */
    private ColumnDefinition _col_def;

//
// Constructor
//
    public AlterTableAddColumn(JrConnection conn,
                    Lexer lex, ParseResult selector ) {
        super(conn,lex);

        _col_def =
            (ColumnDefinition)
            selector.getCreateElements().elementAt(0);
    }

//
// Populate the columns for all rows in an index, copying them
// to the new table
//

    void insertRows(    JrTable table,
                        JrTable new_table) throws ULjException {

        // Sizing checks and prefix bits are computed on the copy before any row is inserted, since
        // it now has one more column.
        new_table.validateMaxHashSize();
        new_table.computePrefixBits();
        JrTableUsage tu =
            new JrTableUsage(_conn, table,
                             table.getIndex( 0 ), 1);
        // The usage over index 0 is released in finally, even when a row copy throws.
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

                // The source row has one column fewer and copyValuesForNewRow loops over
                // values_from, so the last slot of values_to is left for the new column, which
                // populateDefaultColumn then fills.
                copyValuesForNewRow( values_from, values_to, new_table );

                //
                // Add value in the new column
                // so we don't have to "flush" the row
                new_table.populateDefaultColumn( row,
                                             new_table.getNumCols()-1,
                                             true );

                // add the row populate any indexes
                //
                new_table.insertIntoIndexes(row);
            }

        } finally {
            tu.release();
        }
    }


//
// Method used to do the actual alteration
//
    boolean execute() throws ULjException {
        JrDatabase database = _conn.getDatabase();
        JrTable oldtable = database.findTableRequired(_table_name);
        String col_name = _col_def.getName();
        JrColumn col = oldtable.findColumn(col_name);
        // A column of the same name already in the table raises -110 with the column and table
        // names.
        if (col != null) {
            JrException.throwException(-110,
                        col_name,_table_name);
        }
        _col_def.checkSemantics();

        // A primary key column cannot be added this way; -112 is raised before anything is copied.
        if (_col_def.isPrimaryKey()) {
            JrException.throwException(-112,
                        col_name,_table_name);
        }

        verifyValidBlobfileColumn(oldtable, _col_def);

        //copy the table.
        JrTable newtable = oldtable.copyTableGenerateNewId();
        // Records progress for the rollback: 0 until swapTables succeeds, then 1.
        short sys_type = 0;

        try {

            // The column is created on the copy, so the original table's schema stays untouched
            // until the swap.
            _col_def.execute(_conn,newtable);

            _col_def.setFilenameColId();
            // Copy all the indexes to the new table.
            copyIndexes(oldtable,newtable);


            // Iterate over the rows in some index that include
            // all the rows in the table.
            //
            insertRows(oldtable, newtable);

            //
            // Now drop the old table and rename the new table:
            //

            swapTables(oldtable, newtable);
            // From here on a failure must also reverse the swap.
            sys_type = 1;

            // After the swap newtable carries the original table's id, so the catalog row is
            // written under that id.
            JrColumn new_col = _col_def.getNewColumn();

            // Tell the column to insert itself into the Systable.
            new_col.writeNewColumn(_conn, newtable.getTableId(),
                new_col.getColumnId());


            //
            // If new column is AUTOINCREMENT (default action 2), then update systable with highwater mark
            if (new_col.getDefaultAction() == 2) {
                // An AUTOINCREMENT column also needs its high-water mark written to systable.
                newtable.updateSystablePartitionSize(_conn);
            }
            // Now, all transactions of previous versions of the table
            // can be removed.
            oldtable.getDatabase().pruneTransactionsForTable(oldtable);

            //
            // Now release the table usage
            //
            oldtable.release();
        } catch (ULjException e) {
            //
            // Undo alter table adding column
            //

            database.removeTable(newtable);

            // removeTable runs first in both cases; case 1 has no break, so after swapping the
            // tables back it falls through and also releases the copy.
            switch (sys_type) {
                case 1:
                swapTables(newtable, oldtable);

                case 0:
                newtable.release();
            }

            // Rethrown after cleanup so the caller sees the original error.
            throw e;
        }

        return(true);
    }
}
