/*
 * Base column modifier: a code byte plus the offset that checkSemantics reports in -131 errors.
 * This base execute does nothing and returns false; subclasses override the four-argument form,
 * and the three-argument form forwards to it with query false.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class ColumnModifier
{
	/**
	 * These codes run from 100 to 108. ColumnDefinition also tests the lower codes 1 to 9
	 * directly.
	 */
	static final byte NULLABLE			= 100;
	static final byte NOT_NULLABLE		= 101;
	static final byte UNIQUE			= 102;
	static final byte PRIMARY_KEY		= 103;
	static final byte SET_PARTITION_SIZE	= 104;
	static final byte NOTHING			= 105;
	static final byte DEFAULT_CONSTANT	= 106;
    static final byte STORE_AS_FILE		= 107; 
	static final byte CASCADE_DELETE	= 108;
	

	byte _modifier;
	/**
	 * Position used as the location argument when a rule on this modifier fails.
	 */
	int _offset;
	
	public ColumnModifier( byte mod, int offset )
	{
		_modifier = mod;
		_offset = offset;
	}

	public boolean execute(JrConnection conn, JrColumn col, JrTable table) 
													     throws ULjException {
		return execute(conn, col, table, false);
	}
		
	public boolean execute(JrConnection conn, JrColumn col, JrTable table,
		boolean query) throws ULjException
	{
		return false;
	}
	
	void executeSchemaSql(JrConnection conn, JrColumn col, JrTable table) 
				                                             throws ULjException {
		return;
	}

	byte getModifier()
	{
		return _modifier;
	}

	int getOffset()
	{
		return _offset;
	}
	
	public boolean isPrimaryKey()
	{
		return _modifier == PRIMARY_KEY;
	}
}
