/*
 * Holds a partition size that execute sets on the table, not on the column. The column and query
 * arguments are unused, and it always returns false.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ColumnModifierSetPartition extends ColumnModifier
{
	int _partition_size;

	public ColumnModifierSetPartition( int partition_size, int offset )
	{
		super( ColumnModifier.SET_PARTITION_SIZE, offset );
		_partition_size = partition_size;
	}

	public boolean execute(JrConnection conn, JrColumn col, JrTable table,
		boolean query) throws ULjException
	{
		table.setPartitionSize( _partition_size );
		return false;
	}
}
