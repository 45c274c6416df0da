/*
 * Drops an index that is named either alone or together with its table. Under the lock on
 * DbMgr._databases, execute finds the index and its table and refuses primary indexes and system
 * tables. It then checks that no prepared statement refers to the table, drops the index and
 * commits, rolling the connection back if the drop or the commit fails.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PrepStmtDropIndex extends PrepStmtBase {

    private String  _index_name;
    
    private String  _table_name;
    
    private boolean _drop_if_exists;


    PrepStmtDropIndex(
        JrConnection conn, Lexer lexer, String index_name, String table_name,
        boolean if_exists )
    {
        super( conn, lexer, (byte) 10 );

        _index_name = index_name;
        _table_name = table_name;
        _drop_if_exists = if_exists;
    }


    // PrepStmtBase methods //////////////////////////////////////////////

    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases ){

            JrDatabase db = _conn.getDatabase();

            JrTable tbl;
            JrIndex index;

            // Without a table name the index is looked up across the whole database; a missing
            // index makes execute return true under IF EXISTS and raises an error otherwise.
            if( _table_name == null ){
                index = db.findIndex( _index_name );
                if( index == null ){
                    if( _drop_if_exists )  return true;
                    JrException.throwException( -183, _index_name );
                }
                tbl = index.getTable();
            } else {
                tbl = db.findTableRequired( _table_name );
                index = tbl.findIndexRequired( _index_name );
            }

            if( index.isPrimaryIndex() || tbl.isSystemTable() ){
                JrException.throwException( -937, _index_name );
            }

            // Verify that no prepared statements are using this table.
            // Drop the index and rollback if an error occurs.
            db.validateNoPrepStmtRefs( this, tbl );
            
            try {
                tbl.dropIndex( _conn, index );
                _conn.commitInternal();
            } catch( ULjException e ) {
                _conn.rollback();
                throw e;
            }

        }

        return true;
    }

    /**
     * Validate that no statements are accessing this table.
     */
    void validateNoTableReferences( ValidatorForTableRefs validator ) throws ULjException
    {
        // Only a statement prepared with an explicit table name can report the validator's table
        // in use; one that names just the index never does.
        if( _table_name != null && validator.getTable().matchesName(_table_name) )
            ValidatorForTableRefs.throwTableInUse();
    }

}
