/*
 * Describes a PRIMARY or UNIQUE index over a list of IndexColumn entries, either given in a table
 * definition or added to an existing table. The checkSemantics overloads let each column check
 * itself, and adding a primary key to an existing table is refused. execute chooses a name,
 * creates the index and adds its columns. When the table already exists, execute also fills the
 * index from existing rows.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ConstraintIndex extends ConstraintBase {

    static byte PRIMARY = 0, UNIQUE = 1;
    static int USE_DEFAULT_MAX_HASH_SIZE = -1;  
    static int MIN_MAX_HASH_SIZE = 0;
    static int MAX_MAX_HASH_SIZE = 32;
    JrArray _index_cols; // of IndexColumn
    byte _type;
    int _max_hash_size;

    public ConstraintIndex( JrArray array, byte index_type, int max_hash_size ) {
	// setName marks the name as assigned, so the reset below makes the first column's name
	// provisional. A primary key then calls setName again and ends up named primary and marked
	// assigned.
	setName (((IndexColumn)array.elementAt(0)).getColumnName());
        _name_assigned = false;
	if( index_type == PRIMARY )
	    setName("primary");
	_index_cols = array;
	_type = index_type;
	_max_hash_size = max_hash_size;
    }

    public void checkSemantics( JrConnection conn, JrArray schema, 
                               String tabname ) throws ULjException
    {
	for (int x=0; x<_index_cols.count(); x++) {
	    ( (IndexColumn)_index_cols.elementAt(x) ).checkSemantics( schema,
								      isPrimaryKey() );
	}
    }


    public void checkSemantics( JrConnection conn, JrTable table ) throws ULjException
    {
	for (int x=0; x<_index_cols.count(); x++) {
	    ( (IndexColumn)_index_cols.elementAt(x) ).checkSemantics( table,
								      isPrimaryKey() );
	}
	// This is reached only after the column checks pass, so a primary key on an existing table
	// always fails with -193.
	if( isPrimaryKey() ) {
	    JrException.throwException( -193, 
					table.getName(), _name );
        }	
    }

    // Execute in persistence
    //
    // Creates the index; when temp is set, the index is also written
    // out. Rows are added unless this is the primary key or the table
    // is still being created. On failure the new index is dropped.

    public boolean execute( JrConnection conn, JrTable tab, boolean temp) throws ULjException {

	Utility.validateIdentifier(1, _name );
        JrIndex index = null;
        if( !_name_assigned )
            {
		// A generated name is the table name, or the table name plus the first free number.
		// Example: on table T with T and T0 taken, the index becomes T1.
		if( (tab.findIndex(tab.getName()) != null ) ||
		    (tab.findForeignKey(tab.getName()) != null ) )
		    {
			int i = 0;
			while( (tab.findIndex(tab.getName()+i) != null ) ||
			       (tab.findForeignKey(tab.getName()+i) != null ) )
			    i++;
			_name = tab.getName()+i;
		    }
		else
		    _name = tab.getName();
            }
        // An explicit name that collides with an index or foreign key raises -196.
        if( (tab.findIndex(_name) != null ) || (tab.findForeignKey(_name) != null ) )
            JrException.throwException( -196, _name, tab.getName() );
	int col_indx = _index_cols.count();
	boolean done = false;
	try {
	    if( _type == UNIQUE ) {
		// When temp is set, every column of a unique index must be non-nullable. Otherwise -195
		// names the first nullable column found, scanning from the end.
		if( temp ) {
		    int i;
		    for( i = col_indx ; i>0 ; ) {
			--i;
			String name = ((IndexColumn)_index_cols.elementAt(i)).getColumnName();
			boolean nullable = tab.findColumn(name).isNullable();
			if( nullable )
                    JrException.throwException(-195, name, tab.getName());
		    }
		}
		index = tab.createNewIndex(_name, true, true, true, _max_hash_size);
	    }
	    else if( _type == PRIMARY ) {
		index = tab.createNewIndex( _name, true, true, true, _max_hash_size );
		index.setPrimaryIndex();
	    }
	    while( col_indx > 0 ) {
		--col_indx;
		IndexColumn c = (IndexColumn)_index_cols.elementAt(col_indx);
		index.addColumn( c.getColumnName(), c.getAscending() );
	    }
	    if( temp ) {
		// getIndexCount()-1 is used as the new index's id, which assumes createNewIndex appended
		// it last.
		index.writeNewIndex( conn,tab._table_id,
				     tab.getIndexCount()-1 );
	    }
	    if( (_type!=PRIMARY) && !tab.isBeingCreated() )
		tab.populateNewIndex( conn, index );
	    done = true;
	} finally {
	    // If any step above throws, the partly built index is dropped so the table keeps its
	    // previous indexes.
	    if( !done && (index != null) )
		tab.dropIndex( conn, index );
	}
	return true;
    }

    public boolean isPrimaryKey() {
	return (_type == PRIMARY );
    }

    JrArray getColumns(){return _index_cols;}

}
