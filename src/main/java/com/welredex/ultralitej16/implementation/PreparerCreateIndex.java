/*
 * Prepares index creation from the parsed table name, index name and column list. checkSemantics
 * requires the table to exist and then handles a name clash with an existing index or foreign key,
 * either by turning into a no-op or by raising -196; with no clash it resolves each index column
 * against the table.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PreparerCreateIndex extends Preparer {
    
    /**
     * Set only when the parsed flag equals 1; a name clash then yields a no-op statement instead
     * of error -196.
     */
    boolean _if_not_exists;
    
    public PreparerCreateIndex(JrConnection       conn, 
		Lexer         lexer,
		ParseResult   ou_table,
		String        name,
		JrArray       columnlist, 
		boolean       is_unique,
		int           if_not_exists,
		int           ifUnique)
    	throws ULjException
    {
		super( new PrepStmtCreateIndex(conn, 
				lexer,
				ou_table.isNull() ? new ExprName((short)0, null) : new ExprName(lexer,ou_table),
				name, 
				columnlist, 
				is_unique, 
				ifUnique) );
		_if_not_exists = (if_not_exists == 1);
    }

    void checkSemantics() throws ULjException
    {
		PrepStmtCreateIndex prepStmt = (PrepStmtCreateIndex)_prep_stmt;
		// The table must exist, and no index or foreign key
		// of the same name may exist on it.
		JrTable table = prepStmt.getTable();
		if (table == null) {
		    JrException.throwException(-141,prepStmt.getTableName());
		}
		String indexName = prepStmt.getIndexName(table);
		if( table.findIndex(indexName) != null || table.findForeignKey(indexName) != null ) {
		    if( _if_not_exists ) {
		    	// Replacing _prep_stmt makes generate return the no-op statement in place of the
		    	// index statement.
		    	_prep_stmt = new PrepStmtNoop(_prep_stmt.getConnection(),_prep_stmt.getLexer());
		    } else {
		    	JrException.throwException(-196,indexName, prepStmt.getTableName());
		    }
		} else {
		    // Have to resolve column reference
		    JrArray p = prepStmt.getColList();
		    int element_count = p.count();
		    for( int i = 0; i < element_count; ++i ) {
		    	IndexColumn indColumn = (IndexColumn)p.elementAt(i);
				// Only an index named exactly "primary" (case-sensitive) has its columns checked
				// as primary-key columns.
				boolean is_primary_key = "primary".equals(indexName);
				indColumn.checkSemantics(table,is_primary_key);
		    }
		}
    }
}
