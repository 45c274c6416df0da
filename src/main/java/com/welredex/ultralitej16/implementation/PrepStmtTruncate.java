package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PrepStmtTruncate extends PrepStmtChanger
{
    // Constructor.
    PrepStmtTruncate( final JrConnection conn, final Lexer lexer, final DfoTableScan table )
        throws ULjException
    {
        super( conn, lexer, table, null, null, null, (byte) 8 );
    }
    
    
    /***************************************************
     *              IMPLEMENTATION OF PreparedStatement     *
     ***************************************************/

    
    /**
     * Execute the prepared statement. Truncates the table and records the number of removed rows.
     * 
     * @return true.
     * 
     * @throws ULjException 
     */
    @Override
    public final boolean execute() throws ULjException {
        synchronized( DbMgr._databases ) {
            //
            // Find the table in the database.
            //
            JrTable table = _conn.getDatabase().findTableExisting( _table._table_name );
            if ( table.isSystemTable() ) {
                JrException.throwException( -121, _table._table_name );
            }
            
            _update_count = table.truncateTableNotCommitted( _conn );
        }
        return true;
    }
    
}
