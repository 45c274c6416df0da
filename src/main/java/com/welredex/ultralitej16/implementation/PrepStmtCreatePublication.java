/*
 * Creates a publication from a list of parsed articles. The constructor attaches the trailing
 * predicate to the first article of the parsed array and then reverses the array. Under the lock
 * on DbMgr._databases and with schema-changing mode on, execute copies each article's table name
 * and predicate text into two parallel arrays and passes them to the database.
 * validateNoTableReferences reports the table in use when any article references the validator's
 * table, then also runs the superclass check.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * A PrepStmtCreatePublication represents a query which creates a publication.
 */
class PrepStmtCreatePublication extends PrepStmtQuery {

	private	ExprName	_pub_name;
	private JrArray		_articles;
	private	boolean		_if_not_exists;
	

    PrepStmtCreatePublication(
        JrConnection conn, Lexer lexer, ParseResult name, ParseResult articles,
        ParseResult predicate, boolean if_not_exists )
    {
        super( conn, lexer, null, (byte) 19 );

		_pub_name = new ExprName( lexer, name );
		JrArray a = articles.getArray();
		
		((Article)a.first()).setEndOfPredicate( predicate );
		// The predicate is attached before the reversal, so it ends up on the element that is last
		// after reversing.
		a.reverse();
		
		_articles = a;
		_if_not_exists = if_not_exists;
    }


    JrArray getArticles()
    {
        return _articles;
    }

    
    // PrepStmtBase methods ////////////////////////////////////////////////

    public boolean execute() throws ULjException {
    
        synchronized( DbMgr._databases ){
            _conn.setSchemaChangingOn();
            try {
                int count = _articles.count();
				String[] table_names = new String[count];
				String[] predicates = new String[count];

				// Counting down while indexing by ii keeps each table name and its predicate at
				// the same position as their article in _articles.
				for( int ii = count; ii > 0; ) {
					Article a = (Article)_articles.elementAt( --ii );
					table_names[ii] = a.getTable();
					predicates[ii] = a.getPredicate( _lexer );
				}

				_conn.getDatabase().createPublication(
					_conn, _pub_name.getName(), table_names, predicates, _if_not_exists );
            } finally {
                // Turned off in finally so that a failing createPublication does not leave the
                // connection in schema-changing mode.
                _conn.setSchemaChangingOff();
            }
        }

        return true;
    }

    public boolean hasResultSet() throws ULjException {
        verifyUsable();
        return false;
	}
    
    /**
     * Validate that no statements are accessing the table.
     */
    void validateNoTableReferences( ValidatorForTableRefs validator )
        throws ULjException
    {
        int count = _articles.count();
        while( count > 0 ) {
            Article a = (Article)_articles.elementAt( --count );
            
            if( a.referencesTable(validator) )  ValidatorForTableRefs.throwTableInUse();
        }
        super.validateNoTableReferences( validator );
    }
}
