/*
 * Renames a table, an index, a column or a foreign key by first validating the request, then
 * running a catalog UPDATE and committing it, and only then applying the new name to the in-memory
 * object. A constraint rename first looks for an index with that name. If none exists, it falls
 * back to a foreign key and switches _type, so the second switch renames the key. Primary indexes
 * are refused. The short constructor builds a table rename, for which no FROM name is read.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class AlterTableRename extends AlterTableBase
{
    /**
     * Values for _type; TYPE_RENAME_FOREIGN_KEY is also set by execute when a constraint name
     * matches no index.
     */
    static final byte     TYPE_RENAME_TABLE = 0;
    static final byte     TYPE_RENAME_CONSTRAINT = 1;
    static final byte     TYPE_RENAME_COLUMN = 2;
    static final byte     TYPE_RENAME_FOREIGN_KEY = 3;
    
    private byte        _type;
    private String     _from_name;   // case-sensitive FROM name
    private String     _to_name;     // case-sensitive TO name

    public
    AlterTableRename
    (
     JrConnection  conn,
     Lexer         lexer,
     ParseResult   from_node,
     ParseResult   to_node,
     byte          type
    )
    {
        super( conn, lexer );

        _type = type;
        // For table renames _from_name stays null; the table is identified by _table_name instead.
        if ( _type != TYPE_RENAME_TABLE )
            {
                _from_name = lexer.getString( from_node );
            }
        
        _to_name = lexer.getString( to_node );
    }

    public
    AlterTableRename
    (
     JrConnection  conn,
     Lexer         lexer,
     ParseResult   to_node
    )
    {
        // Passing a null from_node is fine because the main constructor reads from_node only for
        // non-table renames.
        this( conn, lexer, null, to_node, TYPE_RENAME_TABLE );

        return;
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
        String      sql = null;
        JrTable      table = _conn.getDatabase().findTableRequired( _table_name );
        JrIndex      index = null;
        JrForeignKey key = null;

        switch ( _type )
            {
            case TYPE_RENAME_TABLE:
                // The new name must not belong to any existing table in the database.
                if ( _conn.getDatabase().findTable( _to_name ) != null )
                    {
                        JrException.throwException(
                            -110, _to_name, _from_name );
                    }

                /* Update the catalog entry:  new name, same table_id */

                sql =
                    "UPDATE systable " +
                    "SET table_name='" + _to_name + "' " +
                    "WHERE table_name='" + _table_name + "'";
                break;
            case TYPE_RENAME_CONSTRAINT:
                index = table.findIndex( _from_name );
                // No index has this name, so the name is looked up as a foreign key; -937 is
                // raised if neither exists.
                if ( index == null )
                    {
                        // Changing _type here makes the second switch call key.setName rather than
                        // index.setName.
                        _type = TYPE_RENAME_FOREIGN_KEY;
                        key = table.findForeignKey( _from_name );
                        if ( key == null )
                            { JrException.throwException( -937, _from_name, _table_name ); }
                        sql =
                            "UPDATE sysforeignkey " +
                            "SET index_name='" + _to_name + "' " +
                            "WHERE foreign_key_id=" + key.getId();
                        break;
                    }
                else if ( index.isPrimaryIndex() )
                    { JrException.throwException( -121, index.getName(), _table_name ); }

                /* Update the catalog entry:  new name, same index_id */

                sql =
                    "UPDATE sysindex " +
                    "SET index_name='" + _to_name + "' " +
                    "WHERE index_name='" + _from_name + "' " +
                    "AND table_id=" + table.getTableId();
                break;

            case TYPE_RENAME_COLUMN:
                /* Preliminary error checking */
                table.findColumnRequired( _from_name );
                if ( table.findColumn( _to_name ) != null )
                    {
                        JrException.throwException(
                            -110, _to_name, _from_name );
                    }

                /* Update the catalog entry:  new name, same column_id */

                sql =
                    "UPDATE syscolumn " +
                    "SET column_name='" + _to_name + "' " +
                    "WHERE column_name='" + _from_name + "' " +
                    "AND table_id=" + table.getTableId();
                break;
            }

        //
        // Commit the catalog update before changing the in-memory catalog.
        //
        
        _conn.executeSql( sql );
        // If executeSql or this commit throws, the in-memory table, index, column and key keep
        // their old names.
        _conn.commitInternal();

        // Uses _type as it was possibly changed above; the index or key set by the first switch is
        // non-null for the case that runs.
        switch ( _type )
            {
            case TYPE_RENAME_TABLE:
                table.rename( _to_name );
                break;

            // Reached only when an index was found, since the fallback path now has
            // TYPE_RENAME_FOREIGN_KEY.
            case TYPE_RENAME_CONSTRAINT:
                index.setName( _to_name );
                break;

            case TYPE_RENAME_COLUMN:
                table.renameColumn( _from_name, _to_name );
                break;
            case TYPE_RENAME_FOREIGN_KEY:
                key.setName( _to_name );
                break;
            }

        return true;
    }
}
