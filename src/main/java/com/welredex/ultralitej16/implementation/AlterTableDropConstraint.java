package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class AlterTableDropConstraint extends AlterTableBase
{
    private String     _constraint_name;   // case-sensitive constraint name

    public
    AlterTableDropConstraint
    (
     JrConnection  conn,
     Lexer         lexer,
     ParseResult   name_node
    )
    {
        super( conn, lexer );

        _constraint_name = lexer.getString( name_node );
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
        JrTable      table = _conn.getDatabase().findTableRequired( _table_name );
        JrIndex      index = table.findIndex( _constraint_name );

        //
        // If we cannot find an index of the specified name,
        // we will assume constraint is a foreign key constraint,
        // and handle it accordingly.
        //
        
        if ( index == null )
            { table.dropForeignKey( _conn, _constraint_name ); }
        else  // it is an index
            {
                // for drop constraint, trying to drop a PK index
                //  is treated as an error

                if ( index.isPrimaryIndex() )
                    {
                        JrException.throwException(
                            -937,
                            _constraint_name,  // index name
                            "" );              // no table name
                    }
                
                table.dropIndex( _conn, index );
            }

        return true;
    }
    
}
