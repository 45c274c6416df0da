/*
 * Validates a table definition before creation. If a table of that name already exists, the
 * statement becomes a no-op or raises -110, depending on the if-not-exists flag. Otherwise each
 * element is checked in order: constraints and column definitions both count toward a single
 * primary key, column names must be unique, and a blob-file column must name exactly one automatic
 * filename column. A definition with no primary key is rejected with -118.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PreparerCreateTable extends Preparer {
    
    JrConnection _conn;
    boolean _if_not_exists;
    
    public PreparerCreateTable(JrConnection conn,Lexer lexer, ExprName exprName, JrArray list,int optIfNotExists)
	throws ULjException
    {
		super( new PrepStmtCreateTable(conn, lexer, exprName, list ) );
		// Only a parsed value of 1 sets _if_not_exists.
		_if_not_exists = optIfNotExists == 1;
		_conn = conn;
    }
		
    void checkSemantics() throws ULjException
    {
		PrepStmtCreateTable prepXX = (PrepStmtCreateTable)_prep_stmt; 
		boolean pKeyFound = false;
		
		// The trailing else binds to this outer if, so elements are checked only when no table of
		// this name exists.
		if(_conn.getDatabase().findTable(prepXX.getTableName()) != null) 
			if( _if_not_exists ) {
				_prep_stmt = new PrepStmtNoop(_prep_stmt.getConnection(),_prep_stmt.getLexer());
				return;
			}
			else
				JrException.throwException(-110, prepXX.getTableName() );
		else
		{
			JrArray list = prepXX.getElements();
			int listSize = list.count();
			// process columns
			for( int i = 0; i < listSize; ++i ) {
				CreateElement element = (CreateElement)list.elementAt(i);
	    		// Type 1 is treated as a table constraint and every other type as a column
	    		// definition.
	    		if( element.getType() == 1 ) {
					TableConstraint constraint = (TableConstraint)element;
		    		if( constraint.isPrimaryKey() ) {
						// A second primary key, whether it comes from a constraint or from a
						// column, raises -112 naming that element.
						if( pKeyFound  ) {
			    			JrException.throwException(-112, constraint.getName() );
						}
						pKeyFound = true;
		    		}
					// Check that columns are in column list
					constraint.checkSemantics(_conn, list, prepXX.getTableName() );
	    		} else {
					ColumnDefinition columnDefinition = (ColumnDefinition)element;
		    		if( columnDefinition.isPrimaryKey() ) {
						if( pKeyFound  ) {
				    		JrException.throwException(-112, columnDefinition.getName() );
						}	
						pKeyFound = true;
		    		}
		    		// check for duplicate column names
		    		for( int j = i + 1; j < listSize; j++ ) {
						element = (CreateElement)list.elementAt(j);
						if( element instanceof ColumnDefinition ) {
					    	String name = ((ColumnDefinition)element).getName();
					    	if( JrDatabase.equalsName(columnDefinition.getName(), name ) ) {
								JrException.throwException(-110, name );
					    	}
						}
		    		} 
                    
		    		columnDefinition.checkSemantics();
                    
			    // we have a BLOB specified
			    String blobfile = columnDefinition.getBlobFile();
			    if(  blobfile != null ) {
				int cnt = 0;
				// Counts automatic filename columns whose name matches blobfile ignoring case, and
				// raises -110 if any other column names the same blob file; column a with blob
				// file "f" plus an automatic filename column f gives cnt 1 and passes.
				for( int p = 0; p < listSize; p++ ) {
				    CreateElement another = (CreateElement)list.elementAt(p);
				    if( another.getType() != 0 ) {
					continue;
				    }
				    ColumnDefinition anotherColumn = (ColumnDefinition)another;
				    String column_name;
				    if (anotherColumn.isAutoFilenameColumn()
					    && blobfile.equalsIgnoreCase(anotherColumn.getName())) {
				        // the blob file column is the automatic one
				        cnt++;
					    continue;
				    }
				    column_name = anotherColumn.getBlobFile();
				    if( anotherColumn != columnDefinition && column_name != null
					    && column_name.equalsIgnoreCase( blobfile )) {
				        JrException.throwException(-110, "CANNOT SPECIFY file name column for multiple blob file columns");
				    }
				}
				// No matching column fails here, and so do several.
				if (cnt != 1) {
				    JrException.throwException(-110, "BLOB FILE COLUMN MUST SPECIFY AN EXISTING COLUMN");
				}
			    }
			}
			}
		}
		if( !pKeyFound )
    		JrException.throwException(-118, prepXX.getTableName() );
    }
}
