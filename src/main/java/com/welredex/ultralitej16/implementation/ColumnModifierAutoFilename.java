/*
 * Modifier with code 9. On execute it sets the column's default action to 9 and stores the
 * filename prefix and extension on the column; it ignores query and always returns false.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ColumnModifierAutoFilename extends ColumnModifier
{
    String _prefix;
    String _extension;
    
	public ColumnModifierAutoFilename( String prefix, String extension, int offset )
	{
		super( (byte) 9, offset);
		_prefix = prefix;
		_extension = extension;
	}

	public boolean execute(JrConnection conn, JrColumn col, JrTable table,
		boolean query) throws ULjException
	{
		col.setDefaultAction((byte) 9);
		col.setFilenamePrefix(_prefix);
		col.setFilenameExtension(_extension);
		return false;
	}

}
