/*
 * Holds one synchronized table's name, numeric id and column list in insertion order, and derives
 * from that list the positions of its primary-key columns and the number of blob-typed columns.
 */
package com.welredex.ml16.uljprotocol;

import java.util.Vector;

/**
 * A synchronized table: its name, its publication membership mask and its
 * columns in table column order.
 */
public class SyncTable {
    public SyncTable(String name, long id) {
        _name = name;
        _id = id;
    }

    public void addColumn(SyncColumn column) {
        _columns.addElement(column);
    }

    public String getName() {
        return _name;
    }

    public long getId() {
        return _id;
    }

    /**
     * Returns the table's own Vector rather than a copy, so adding to it changes this table.
     */
    public Vector getColumns() {
        return _columns;
    }

    public SyncColumn getColumn(int i) {
        return (SyncColumn)_columns.elementAt(i);
    }

    public int getColumnCount() {
        return _columns.size();
    }

    /**
     * Rebuilds the whole position array on each call, costing two passes over the columns.
     */
    public int getPrimaryColumnCount() {
        return getPrimaryColumns().length;
    }

    /**
     * The first pass counts the key columns so the array is sized exactly, and the second fills in
     * their positions in column order; for columns a (key), b, c (key) the result is {0, 2}, and
     * with no key columns it is an empty array.
     */
    public int[] getPrimaryColumns() {
        int n = 0;
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumn(i).isPrimaryKey()) {
                n++;
            }
        }
        int[] cols = new int[n];
        n = 0;
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumn(i).isPrimaryKey()) {
                cols[n++] = i;
            }
        }
        return cols;
    }

    public int getBlobCount() {
        int n = 0;
        for (int i = 0; i < getColumnCount(); i++) {
            if (getColumn(i).getType().isBlob()) {
                n++;
            }
        }
        return n;
    }

    private final String _name;
    private final long _id;
    private final Vector _columns = new Vector();
}
