package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PrepStmtUpdate extends PrepStmtChanger
{

    // Constructor.
    PrepStmtUpdate( JrConnection conn, Lexer lexer, ExprList set_list, DfoFilter filter, DfoTableScan table )
        throws ULjException
    {
        super( conn, lexer, new DfoTableScan( table ), null, null, new DfoSubQuery( table, filter ), (byte) 5 );

        //
        // The SET list alternates column names and values. Split it into
        // a list of column names and a list of values.
        //
        ExprList        left_list = null;
        ExprList        temp_left_list = null;
        ExprList        right_list = null;
        ExprList        temp_right_list = null;
        ExprList        remainder = set_list;

        while ( remainder != null )
        {
            ExprList        next_right;
            if ( left_list == null )
            {
                temp_left_list = remainder;
                left_list = remainder;

                temp_right_list = next_right = remainder.getRightList();
                right_list = next_right;
            }
            else
            {
                temp_left_list.setRight( remainder );
                temp_left_list = remainder;

                next_right = remainder.getRightList();
                temp_right_list.setRight( next_right );
                temp_right_list = next_right;
            }

            remainder = next_right.getRightList();

            temp_left_list.setRight( null );
            temp_right_list.setRight( null );
        }

        _column_names = left_list;
        _values = right_list;
    }
    
    
    /**************************************************
     *              IMPLEMENTATION OF PreparedStatement    *
     **************************************************/
    
    
    /**
     * Execute the prepared statement. Updates every row selected by the query and records the number of
     * updated rows.
     * 
     * @return true.
     * 
     * @throws ULjException 
     */
    @Override
    public final boolean execute() throws ULjException {
        synchronized( DbMgr._databases ) {
            //
            // Find the table.
            //
            JrRow           update_row = null;
            JrTableUsage    table_usage = null;
            boolean[]       update_array = null;

            _update_count = 0;
            _select_root.prepare( this, (byte) 1 );
            
            try {
                // find the source table
                table_usage = findSourceTableUsage();
                update_array = new boolean[ table_usage.getTable().getNumCols() ];
                while ( 0 == _select_root.fetch( this, (byte) 1 ) ) {
                    // We have a row. For each column in it, replace the value with an expression that should be
                    // used for the update (or NULL if no update should occur).
                    table_usage.updateBegin();

                    // Instantiate the target row.
                    update_row = table_usage.getUpdateRow();
                    copyValuesToRow( update_row, _values, update_array );
                    
                    // If update array[i] is false and column[i] is not NULL, replace expression i
                    // with the row's corresponding value.
                    JrRow row_joined_from = table_usage.getRow();
                    for ( int i = update_array.length - 1; i >= 0; i-- ) {
                        JrValue column_value = row_joined_from.getValue( i );
                        JrValue update_value = update_row.getValue( i );
                        
                        if ( !update_array[i] && !column_value.isNull() ) {
                            update_value.setReadOnly( false );
                            update_value.set( column_value );
                        }
                    }
                    
                    //
                    // Update the row.
                    //
                    table_usage.update();
                    
                    // update the connection's last identity
                    JrConnection connection = getConnection();
                    if ( _identity_col_no != -1 && update_array[ _identity_col_no ] ) {
                        JrValue identity_value = update_row.getValue( _identity_col_no );
                        if ( !identity_value.isNull() ) {
                            connection.setLastIdentity( identity_value.getLong() );
                        } else {
                            connection.setLastIdentity( 0L );
                        }
                    } else {
                        connection.setLastIdentity( 0L );
                    }

                    update_row = null;
                    ++_update_count;
                }
            } 
            finally 
            {
                if ( null != update_row )
                    update_row.releaseResources();
                _select_root.complete( this );
            }
        }
        return true;
    }
}
