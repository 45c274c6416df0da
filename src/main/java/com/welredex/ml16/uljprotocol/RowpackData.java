/*
 * Holds upload rows grouped by table, in the order they were added, for RowPacker.writeRowpack to
 * walk.
 */
package com.welredex.ml16.uljprotocol;

import java.util.Vector;

public final class RowpackData {

    private Vector<Vector<SyncRow>> _rows = new Vector<Vector<SyncRow>> ();

    RowpackData() {

    }

    public void startNextTable() {
        _rows.addElement(new Vector<SyncRow>());
    }

    /**
     * Adds to the most recently started table and sets cmd on the row itself. startNextTable must
     * come first, or elementAt(-1) throws.
     */
    public void append(int cmd, SyncRow row) {
        row.setOpcode(cmd);
        getTable(_rows.size() - 1).addElement(row);
    }

    private Vector<SyncRow> getTable(int tableID) {
        return _rows.elementAt(tableID);
    }

    public int getNumTables() {
        return _rows.size();
    }

    public int getNumRows(int tableID) {
        return getTable(tableID).size();
    }

    /**
     * Sums the row counts of all tables.
     */
    public int getNumRows() {
        int numRows = 0;
        for (int t = 0; t < getNumTables(); t++) {
            numRows += getNumRows(t);
        }
        return numRows;
    }

    public SyncRow getRow(int tableID, int rowID) {
        return getTable(tableID).elementAt(rowID);
    }
}
