/*
 * Gives a column the type 17 domain and keeps the column and table so that setFilenameColumnId can
 * later link it to the column named in _column.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ColumnModifierStoreasfile extends ColumnModifier {

    String _column;
    JrColumn _col;
    JrTable _table;

    public ColumnModifierStoreasfile( String col, int skip ) {
        super( (byte) 107, skip );
	_column = col;
    }

    public boolean execute( JrConnection conn, JrColumn col, JrTable tab, 
			    boolean temp ) throws ULjException {
	col.setDomain( JrDomain.makeDomain(17,tab) );
	_col = col; // save for persistence
	_table = tab;
	return false;
    }

    public void setFilenameColumnId() {
	// execute must have run first, and the named column must exist in _table.
	int col = _table.findColumn(_column).getColumnId();
	_col.setFilenameColumnId(col);
    }
}
