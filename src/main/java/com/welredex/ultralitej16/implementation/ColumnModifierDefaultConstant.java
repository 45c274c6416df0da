/*
 * Takes the constant expression's value once, at construction, and on execute sets it as the
 * column default; it ignores query and returns false.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ColumnModifierDefaultConstant extends ColumnModifier
{
	JrValue _default;

	public ColumnModifierDefaultConstant( ExprConstant def, int offset )
	{
		super( ColumnModifier.DEFAULT_CONSTANT, offset );
		_default = def.getValue();
	}

	public boolean execute(JrConnection conn, JrColumn col, JrTable table,
		boolean query) throws ULjException
	{
		col.setDefaultValue( _default );
		return false;
	}

}
