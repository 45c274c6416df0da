/*
 * Names one index column together with its ascending byte. It checks that column either against an
 * existing table or against the element list of a table being defined. Both checks throw the same
 * error codes for an unknown column, for a BLOB or CLOB column and, when check_unique is set, for
 * a column whose domain type is 16.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class IndexColumn
{
    String _column_name;
    byte _ascending;

    public IndexColumn( ExprName column, byte ascending ) {
	_column_name = column.getName();
	_ascending = ascending;
    }


    String getColumnName() { return _column_name; }

    byte getAscending() { return _ascending; }

    void checkSemantics( JrTable table, boolean check_unique )
	throws ULjException
    {
	JrColumn column = table.findColumn( _column_name );
	if( column == null )
	    JrException.throwException( -143, _column_name );
	if( column.getDomain().isBLOB() || column.getDomain().isCLOB() )
	    JrException.throwException( -650, _column_name );

	if( check_unique && ( column.getDomain().getType() == 16 ) )
	    JrException.throwException( -1453, _column_name );

	return;
    }

    void checkSemantics( JrArray constraints, boolean check_unique )
	throws ULjException
    {
	boolean found = false;
	// Only elements of type 0 are cast to ColumnDefinition. The scan continues through all
	// elements after a name match, and the missing-column error is thrown only after the loop
	// ends.
	for( int i = 0; i < constraints.count(); i++ )  {
	    if( ( (CreateElement) constraints.elementAt( i ) ).getType()
		== 0 )
	    {
		ColumnDefinition column
		    = (ColumnDefinition) constraints.elementAt( i );
		// Names are compared through JrDatabase.equalsName rather than String.equals.
		if( JrDatabase.equalsName( _column_name, column.getName() ) ) {
		    found = true;
		    if( column.getDomain().isBLOB() || column.getDomain().isCLOB() )
			JrException.throwException( -650, _column_name );

		    if(   check_unique
		       && ( column.getDomain().getType() == 16 ) )
			JrException.throwException( -1453, _column_name );
		}
	    }
	}

	if( ! found )
	    JrException.throwException( -143, _column_name );

	return;
    }
}
