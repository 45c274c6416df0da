package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PrepStmtDropTable extends PrepStmtBase {

    private String  _table_name;
    
    private boolean _drop_if_exists;


    PrepStmtDropTable(
        JrConnection conn, Lexer lexer, ExprName table, boolean if_exists )
        throws ULjException
    {
        super( conn, lexer, (byte) 12 );

        _table_name = table.getName();
        _drop_if_exists = if_exists;
    }


    // package methods ///////////////////////////////////////////////////

    public String getTableName() throws ULjException {
        return _table_name;
    }

    
    // PrepStmtBase methods //////////////////////////////////////////////

    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases ){

            JrTable table = null;
            
            try {
                table = _conn.getDatabase().findTableRequired( _table_name );
            } catch( JrException e ) {
                // A missing table is not an error for DROP TABLE IF EXISTS.
                
                if( !(_drop_if_exists) || e.getErrorCode() != -141 ) {
                    throw e;
                } else return true;
            }

            JrDatabase db = _conn.getDatabase();
            
            // Verify that the table is not used by referential integrity.
            db.validateNoForeignKeyRefs( table );
            
            // Verify that no prepared statements are using this table.
            db.validateNoPrepStmtRefs( this, table );

            db.verifyNoSync();

            // Disallow DROP TABLE when there are pending commits.
            
            _conn.checkAllCommitted( null );

            table.verifyNotBeingUsed();

            // Verify that the table is not part of any publication.
            
            verifyTableNotInPublication( _conn, table );
            verifyWhenSystemOperation( table, "DROP TABLE" );

            table.drop( _conn );
            _conn.commitInternal();
        }

        return true;
    }

    /**
     * Validate that no statements are accessing this table.
     */
    void validateNoTableReferences( ValidatorForTableRefs validator ) throws ULjException
    {
        if( validator.getTable().matchesName(_table_name) )  ValidatorForTableRefs.throwTableInUse();
    }

}
