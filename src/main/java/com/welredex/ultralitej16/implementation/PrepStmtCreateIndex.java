package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PrepStmtCreateIndex extends PrepStmtBase {

    String              _index_name;

    String              _table_name;

    JrArray             _index_columns;
    
    boolean             _unique;

    JrTable             _table;

    int                 _max_hash_size;

    
    PrepStmtCreateIndex(
        JrConnection conn, Lexer lexer, ExprName index_name, String table_name,
        JrArray col_list, boolean unique, int max_hash_size ) throws ULjException
    {
        super( conn, lexer, (byte) 9 );

        _index_name = index_name.getName();
        _table_name = table_name;
        _index_columns = col_list;
        _unique = unique;
        _max_hash_size = max_hash_size;
    }

    /**
     * Looks up the table and remembers it for execution.
     */
    JrTable getTable()
    {
    	JrDatabase db = _conn.getDatabase();

        return _table = db.findTable( _table_name );
    }

    /**
     * Returns the index name. In the normal case, this has already been
     * parsed. In the implicit case, we use the table name and attach an
     * integer. If table name is already an index name, then try name<number>
     * until it works.
     */
    String getIndexName( JrTable table ) throws ULjException
    {
        if( _index_name == null ) {
            if( table.findIndex(_table_name) == null &&
                table.findForeignKey(_table_name) == null )
                _index_name = _table_name;
            else for( int ii = 0 ;; ii++ ) {
                String name = _table_name + ii;
            
                if( table.findIndex(name) == null &&
                    table.findForeignKey(name) == null ) {
                    _index_name = name;
                    break;
                }
            }
        }
            
        return _index_name;
    }

    String getTableName()
    {
        return _table_name;
    }

    JrArray getColList()
    {
        return _index_columns;
    }

    
    // PrepStmtBase methods //////////////////////////////////////////////

    public final boolean execute() throws ULjException
    {
        // Need to synchronize on the DatabaseCollection since this affects
        // the structure on the table being read by other Connections.

        synchronized( DbMgr._databases ){
            _conn.setSchemaChangingOn();
            try {
                verifyUsable();

                Utility.validateIdentifier(
                    1, _index_name );

                JrIndex index = _table.createNewIndex(
                    _index_name, _unique, false, true, _max_hash_size );

                // Add each key column to the index.
                for( int ii = _index_columns.count(); ii > 0; ){
                    IndexColumn col = (IndexColumn)_index_columns.elementAt( --ii );
                    index.addColumn( col.getColumnName(), col.getAscending() );
                }

                index.validateMaxHashSize();

                // Fill the index with data from the existing table.
                JrTableUsage tu = new JrTableUsage(_conn, _table, _table.getIndex(0), 1);
                try {
		            try {
                        while( tu.nextInternal() )
                            index.insert( tu.getRow() );
                    } catch( ULjException e){
                        // drop incomplete instances of the index.
		                try {
                            while( tu.previousInternal() ){
                                index.delete( _table.getPersistence(), tu.getRow() );
                            }
                        } catch( ULjException je ){
                            // Must be critical rollback failure.
                            JrException.criticalError( je, _conn.getDatabase() );
                        }
		                throw e;
                    }
                } finally {
	                tu.release();
		        }

                index.writeNewIndex( _conn, _table._table_id, _table.getIndexCount() - 1 );
    
                _conn.commitCheckpoint( true );
            } finally {
                _conn.setSchemaChangingOff();
            }
        }

        return true;
    }

    /**
     * Validate that no statements are accessing this table.
     */
    void validateNoTableReferences( ValidatorForTableRefs validator )
        throws ULjException
    {
        if( validator.getTable().matchesName(_table_name) )
            ValidatorForTableRefs.throwTableInUse();
    }
}
