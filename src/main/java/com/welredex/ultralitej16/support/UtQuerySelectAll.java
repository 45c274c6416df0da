package com.welredex.ultralitej16.support;

import com.welredex.ultralitej16.Connection;

/**
Query that selects all rows of a table.
*/

public class UtQuerySelectAll
    extends UtQuery
{
    /**
    Constructor.
    @param conn The connection to use for this query.
    @param tableName The name of the table to select from.
    */
    public UtQuerySelectAll( Connection conn, String tableName )
        throws com.welredex.ultralitej16.ULjException
    {
        // This Super() constructor builds the query here.  The syntax
        // is just a string of the form: SELECT * FROM table_name
        super( conn, "SELECT * FROM " + tableName );
    }
}
