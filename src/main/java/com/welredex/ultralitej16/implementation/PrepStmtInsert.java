/*
 * Inserts rows into one table, either a single row from a VALUES list or one row per result of a
 * subquery. Under the global lock, execute prepares the target scan and builds each row with
 * copyValuesToRow, which also marks the assigned columns. Each row is inserted through the table
 * usage, and _update_count counts the inserts. Afterwards the connection's last identity is set
 * from the IDENTITY column of the last inserted row, or to 0.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PrepStmtInsert extends PrepStmtChanger {

    PrepStmtInsert(
        JrConnection conn, Lexer lexer, DfoTableScan table,
        ExprList col_list, DfoSubQuery select_root ) throws ULjException
    {
        // The subquery form passes a null value list; execute tells the two forms apart by whether
        // _select_root is null.
        super( conn, lexer, table, col_list, null, select_root, (byte) 4 );
    }

    PrepStmtInsert(
        JrConnection conn, Lexer lexer, DfoTableScan table,
        ExprList col_list, ExprList values ) throws ULjException
    {
        super( conn, lexer, table, col_list, values, null, (byte) 4 );
    }


    // PrepStmtBase methods //////////////////////////////////////////////

    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases ){

            verifyUsable();

            _update_count = 0;
            _table.prepare( this, (byte) 1 );
            final JrConnection conn = getConnection();
    
            JrRow row = null;
            JrRow last_row = null;

            try {
                JrTable table = _table.getIndex().getTable();
    
                JrTableUsage tuo = _table.getTableUsage();
                if( _select_root == null ){
                    row = table.createRow();
                    boolean[] cols = new boolean[ table.getNumCols() ];
                    copyValuesToRow( row, _values, cols );
                    tuo.insert( conn, row, cols );
                    _update_count = 1;
                    last_row = row;
                    // Clearing row after a successful insert means the finally block releases only
                    // a row that was created but not inserted.
                    row = null;
                } else {
                    _select_root.prepare( this, (byte) 1 );
                    try {
                        // One cols array serves every fetched row, because copyValuesToRow resets
                        // all its elements to false before marking.
                        boolean[] cols = new boolean[ table.getNumCols() ];
                        while( 0 == _select_root.fetch( this, (byte) 1 ) ) {
                            row = table.createRow();
                            copyValuesToRow( row, _select_root.getSelect(), cols );
                            tuo.insert( conn, row, cols );
                            _update_count++;
                            last_row = row;
                            row = null;
                        }
                    } finally {
                        _select_root.complete( this );
                    }
                }

                //  Set IDENTITY for this statement.
                if ( _identity_col_no != -1 && last_row != null ) {
                    JrValue c = last_row.getValue( _identity_col_no );
                    // A null identity value, no IDENTITY column, or no inserted row at all (for
                    // example a subquery that returns nothing) sets the last identity to 0.
                    if ( !c.isNull() ) {
                        conn.setLastIdentity( c.getLong() );
                    } else {
                        conn.setLastIdentity( 0L );
                    }
                } else {
                    // No IDENTITY columns to set
                    conn.setLastIdentity( 0L );
                }

            } finally {
                if( row != null ) row.releaseResources();
                _table.complete( this );
            }
        }

        return true;
    }

}
