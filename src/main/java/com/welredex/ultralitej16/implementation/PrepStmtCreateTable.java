/*
 * Creates a table from a parsed list of create elements. Under the lock on DbMgr._databases,
 * execute validates the name and creates an empty table. It then adds the column definitions in
 * one pass and applies the table constraints in a second pass, writes the table, marks it as
 * created and commits. If any step after creation fails, the partly built table is dropped and the
 * exception is rethrown. Schema-changing mode is turned off on every path.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PrepStmtCreateTable extends PrepStmtBase {

    JrArray              _create_elements;

    String              _table_name;

    PrepStmtCreateTable(
        JrConnection conn, Lexer lexer, ExprName table_name, JrArray create_elements ) throws ULjException
    {
        super( conn, lexer, (byte) 11 );

        _create_elements = create_elements;

        String tbl_name = table_name.getName();

        _table_name = tbl_name;
    }

    JrArray getElements()
    {
        return _create_elements;
    }

    String getTableName()
    {
        return _table_name;
    }
    
    
    // PrepStmtBase methods //////////////////////////////////////////////

    public final boolean execute() throws ULjException
    {
        // Need to synchronize on the DatabaseCollection since this affects
        // the structure on the table being read by other Connections.

        synchronized( DbMgr._databases ){

            JrDatabase db = _conn.getDatabase();
            JrTable table;
            
            _conn.setSchemaChangingOn();
            try {
                Utility.validateIdentifier(
                    1, _table_name );
                table = _conn.getDatabase().createTable( _table_name );
            } catch( ULjException e ) {
                // The second try and its finally have not been entered yet, so schema-changing
                // mode must be turned off here; no table exists yet to drop.
                _conn.setSchemaChangingOff();
                throw e;
            }
            try {
                int element_count = _create_elements.count();

                // For each CREATE_ELEMENT which has type COLUMN, add that column to
                // the table.
                for( int ii = element_count; ii > 0; ){
                    // This pass walks from the last element down and adds only type 0 elements as
                    // columns, so every column exists before the second pass runs any constraint.
                    CreateElement ce = (CreateElement)_create_elements.elementAt( --ii );
                    if( ce.getType() == 0 ){
                        ((ColumnDefinition)ce).execute( _conn, table );
                    }
                }

                // Now do all other types of CREATE ELEMENTS.
                for( int ii = 0; ii < element_count; ii++ ){
                    CreateElement ce = (CreateElement)_create_elements.elementAt( ii );
                    // Every element that is not a type 1 constraint is handled as a column
                    // definition and gets setFilenameColId, after all columns have been added.
                    if( ce.getType() == 1 ){
                        ((TableConstraint)ce).execute( _conn, table, false );
                    } else {
                        ((ColumnDefinition)ce).setFilenameColId();
                    }
                }
    
                table.writeNewTable( _conn );
                table.markAsCreated();
                
                _conn.commitInternal();
            } catch( ULjException e ) {
                // If the table fails during create, remove it.
                db.drop(table);

                throw e;
            } finally {
                _conn.setSchemaChangingOff();
            }
        }

        return true;
    }

}
