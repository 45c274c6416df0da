/*
 * Drops a column by building a new-id copy of the table without that column, then copying indexes
 * and rows into it, swapping it in and deleting the column's syscolumn row. A column that appears
 * in an index is refused. A column whose default action is 9 is refused if it has a dependent
 * column. If any step after the copy throws, the swap is undone when it had happened, the copy is
 * released and the exception is rethrown. On success the old table's transactions are pruned and
 * the old table is released.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class AlterTableDropColumn extends AlterTableBase
{
    /**
     * Position of the dropped column in the old row layout; assigned from deleteColumn in execute
     * before insertRows runs, and read by copyValuesForNewRow.
     */
    private int        _old_col_index;
    private String     _column_name;  // case-sensitive name of column

    public
    AlterTableDropColumn( JrConnection conn, Lexer lexer, ParseResult column_node )
    {
        super( conn, lexer );

        _column_name = lexer.getString( column_node );
    }

    void
    copyValuesForNewRow
    (
     JrValue[]      old_row,
     JrValue[]      new_row,
     JrTable        new_table
    )
        throws ULjException
    {
        // Write position in new_row, which advances only for kept columns; with 4 old values and
        // _old_col_index 1, old 0, 2 and 3 go to new 0, 1 and 2.
        int old_col = 0;
        for ( int i = 0, count = old_row.length; i < count; ++i )
            if ( i != _old_col_index )
                { new_row[ old_col++ ].set( old_row[ i ] ); }
    }

    /**
     * Execute this statement.
     *
     * @return <code>true</code>
     */
    boolean
    execute()
        throws ULjException
    {
        JrTable   old_table = _conn.getDatabase().findTableRequired( _table_name );
        JrTable   new_table;
        JrColumn  target_col = old_table.findColumnRequired( _column_name );
        boolean   swap = false;

        if ( old_table.columnInIndex( _column_name ) )
            { JrException.throwException( -127, _column_name ); }
        
        if ( target_col.getDefaultAction() == 9 )
            {
                if ( old_table.getDependentColumn( target_col ) != null )
                    {
                        JrException.throwException(
                                                   -121, 
                                                   "Cannot drop column with dependent LONGBINARYFILE column" );
                    }
            }
        
        // All later work happens on this copy, so the old table stays intact until the swap.
        new_table = old_table.copyTableGenerateNewId();
        
        try
            {
                _old_col_index = new_table.deleteColumn( target_col );
                copyIndexes( old_table, new_table );
                insertRows( old_table, new_table );
                swapTables( old_table, new_table );
                // Tells the catch block whether the swap must be reversed before the copy is
                // released.
                swap = true;

                byte   action = target_col.getDefaultAction();

                // The catalog row is keyed by the new table's id, read after the swap.
                String delete_sql =
                    "DELETE FROM syscolumn WHERE table_id = " +
                    new_table.getTableId() + " AND column_id = " +
                    target_col.getColumnId();

                _conn.executeSql( delete_sql );

                if ( action == 2 )
                    { new_table.recomputePartitionSizeAfterDropColumn( _conn ); }
                
                // table has changed, so old transactions may no longer be valid
                old_table.getDatabase().pruneTransactionsForTable( old_table );
                // Released only on success; on failure the copy is released instead.
                old_table.release();
                return true;
            }
        catch ( ULjException ule )
            {
                if ( swap ) { swapTables( new_table, old_table ); }
                new_table.release();

                throw ule;
            }
    }
    
}
