/*
 * Holds one column of a table definition (a name, a domain and a list of modifiers) and checks it
 * and then applies it. checkSemantics runs first: it checks listed modifiers against the domain
 * type, rejects a repeated nullability modifier and a cascade delete without store-as-file, and
 * appends a default nullability modifier when none of the checked codes is present. execute then
 * adds the domain to the table, creates the column with the type's default nullability, and runs
 * every modifier on it from the last to the first. getNewColumn returns that column afterwards.
 * Every rule failure throws -131 with the column name and the modifier's offset.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class ColumnDefinition implements CreateElement
{
	private String _columnName;
	private JrDomain _domain;
	private JrArray _modifiers;

	// Column created by execute()
	private JrColumn _new_column; 
	
	/**
	 * A null list becomes an empty one, so the loops below can call count() without a null check.
	 */
	public ColumnDefinition( String name, JrDomain domain, JrArray modifiers )
	{
		_domain = domain;
		_columnName = name;
		
		if( modifiers != null )
			_modifiers = modifiers;
		else
			_modifiers = new JrArray( 0 );
	}

	public void checkSemantics() throws ULjException
	{
		// This stays true only if no modifier matches a case below; UNIQUE, PRIMARY_KEY,
		// SET_PARTITION_SIZE, NOTHING and DEFAULT_CONSTANT leave it set.
		boolean set_defaults_nullability = true;
		boolean have_nullability = false;
		boolean have_cascade = false;
		boolean have_file = false;
		int cascade_offset = 0;

		for( int m = 0; m < _modifiers.count(); m++ )
		{
			ColumnModifier mod = (ColumnModifier) _modifiers.elementAt( m );
			switch( mod.getModifier() )
			{
				case 1:
				case 2:
					isValidAutoincrementType( mod.getOffset() );
					set_defaults_nullability = false;
					break;

				case 3:
				case 4:
				case 5:
				case 7:
				case 8:
					set_defaults_nullability = false;
					break;

				// For example, type 11 or 29 with size 16 passes, and type 9 with size 36 passes.
				// Type 9 with size 16 fails both tests and throws.
				case 6:
					// Accepted only for size 16 of type 11 or 29, or size 36 of type 9.
					if( ( _domain.getType() != 11 && _domain.getType() != 29 || _domain.getSize() != 16 )
							&& ( _domain.getType() != 9 || _domain.getSize() != 36 ) )
						JrException.throwException( -131, _columnName, mod.getOffset() );
					set_defaults_nullability = false;
					break;

				case 9:
					isValidAutoFilenameType( mod.getOffset() );
					set_defaults_nullability = false;
					break;

				case ColumnModifier.NULLABLE:
				case ColumnModifier.NOT_NULLABLE:
					// Any second nullability modifier is rejected, even when it matches the first.
					if( have_nullability )
						JrException.throwException(
							-131, _columnName, mod.getOffset() );
					have_nullability = true;
					set_defaults_nullability = false;
					break;

				case ColumnModifier.STORE_AS_FILE:
					isValidStoreasfileType( mod.getOffset() );
					have_file = true;
					cascade_offset = mod.getOffset();
					set_defaults_nullability = false;
					break;
					
				case ColumnModifier.CASCADE_DELETE:
					have_cascade = true;
					cascade_offset = mod.getOffset();
					set_defaults_nullability = false;
					break;
			}
		}

		//
		// If we didn't have a NULL/not NULL, add our own
		//
		if( set_defaults_nullability )
		{
			// Type 24 gets NOT_NULLABLE (101) and every other type gets NULLABLE (100). Offset 0
			// is used because the modifier comes from no source text, and it is appended after the
			// loop, so it is never checked.
			int i = _domain.getType() == 24 ? 101 : 100;
			_modifiers.append( new ColumnModifierSimple( (byte) i, 0 ) );
		}
		
		if( have_cascade && !have_file )  // must have both cascade delete and store as file
			JrException.throwException(-131, _columnName, cascade_offset);
	}

	public void execute( JrConnection conn, JrTable table ) throws ULjException
	{
		//
		// Get domain size and value
		//
		short size = _domain.getSize();
		boolean not_nullable = true;
		if( _domain.getType() == 9 && size == 0 )
			not_nullable = false;

		//
		// Add column to approriate table and set as useable in this domain
		//
		_domain.addTable( table );
		// The column starts with its type's default nullability, and the modifiers are run on it
		// next.
		_new_column = table.addColumn( getName(), _domain,
			JrDomain.getDefaultDomainNullability(_domain.getType()) );

		//
		// Execute and attach all the modifiers
		//
		for( int m = _modifiers.count(); m > 0; )
			((ColumnModifier) _modifiers.elementAt( --m )).execute( 
					conn, _new_column, table );
	}

	JrColumn getNewColumn()
	{
		return _new_column;
	}

	/**
	 * Only types 1, 2, 3 and 19 to 23 pass; any other type throws -131 at the modifier's offset.
	 */
	private void isValidAutoincrementType( int offset )
															throws ULjException
	{
		switch(_domain.getType())
		{
			case 1:
			case 2:
			case 3:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				break;
			default:    
				JrException.throwException(-131, 
					_columnName, offset);
				//
				// Flow will not reach here.
				//
		}

	}

	/**
	 * True if any modifier has code 103, and false for an empty list.
	 */
	public boolean isPrimaryKey()
	{
		if( _modifiers == null )
			return false;

		for( int i = 0; i < _modifiers.count(); i++ )
			if( ((ColumnModifier) _modifiers.elementAt( i )).isPrimaryKey() )
				return true;
		return false;
	}

	public JrDomain getDomain()
	{
		return _domain;
	}
	
	public String getName()
	{
		return _columnName;
	}

	public byte getType()
	{
		return 0;
	}

    /**
     * Only type 12 can be stored as a file.
     */
    private void isValidStoreasfileType( int offset ) throws ULjException
    {
		switch(_domain.getType())
		{
                        case 12:
				break;
			default:
				JrException.throwException(-131, 
					_columnName, offset);
				//
				// Flow will not reach here.
				//
		}

    }

    /**
     * Only type 9 accepts modifier 9.
     */
    private void isValidAutoFilenameType( int offset ) throws ULjException
    {
		switch(_domain.getType())
		{
                        case 9:
				break;
			default:
				JrException.throwException(-131, 
					_columnName, offset);
				//
				// Flow will not reach here.
				//
		}

    }
    
    /**
     * Returns _column from the first modifier with code 107, or null if there is none. The cast
     * expects every code-107 modifier to be a ColumnModifierStoreasfile.
     */
    public String getBlobFile() {
		for(int i=0; i<_modifiers.count(); i++) {
			ColumnModifier mod = (ColumnModifier)_modifiers.elementAt(i);
			if(mod._modifier == ColumnModifier.STORE_AS_FILE) 
				return ((ColumnModifierStoreasfile)mod)._column;
		}
		return null;
	}

    /**
     * Code 9 is the one that ColumnModifierAutoFilename passes to its base constructor.
     */
    public boolean isAutoFilenameColumn() {
		for(int i=0; i<_modifiers.count(); i++) {
			ColumnModifier mod = (ColumnModifier)_modifiers.elementAt(i);
			if(mod._modifier == 9) 
				return true;
		}
		return false;
	}

	/**
	 * This visits every store-as-file modifier, not just the first.
	 */
	void setFilenameColId() {
		for(int i=0; i<_modifiers.count(); i++) {
			ColumnModifier mod = (ColumnModifier)_modifiers.elementAt(i);
			if(mod._modifier == ColumnModifier.STORE_AS_FILE) {
				((ColumnModifierStoreasfile)mod).setFilenameColumnId();
			}
		}
	}

    /**
     * Returns false as soon as a modifier has a code from 100 to 103 (nullability, unique or
     * primary key). An empty list, or one holding only DEFAULT_CONSTANT (106), gives true.
     */
    public boolean onlyChangesDefault()	{
		for(int i=0; i<_modifiers.count(); i++) {
			ColumnModifier mod = (ColumnModifier)_modifiers.elementAt(i);
			if(mod._modifier >= ColumnModifier.NULLABLE &&
			   mod._modifier <= ColumnModifier.PRIMARY_KEY)
				return false;
		}
		return true;
	}

	public void setDomain( JrDomain domain ) {
		_domain = domain;
	}
		
}
