package com.welredex.ultralitej16.implementation;

import java.util.HashMap;
import java.util.Iterator;

//
// This is the base class to the row map for all subclasses.
//
abstract class RowMap
{
    // Hash map of row ids to rows:
    protected HashMap<Integer, PsRow> _row_map = new HashMap<Integer, PsRow>(1024);

    // Find a row in the row map.
    final PsRow get(int row_id) {
        Integer key = new Integer(row_id);
        return _row_map.get(key);
    }

    // Add a row to the sync row map.
    final void put(int row_id, PsRow row) {
        Integer key = new Integer(row_id);
        _row_map.put(key, row);
    }

    // Remove a row from the sync row map.
    void remove(int row_id) {
        Integer key = new Integer(row_id);
        _row_map.remove(key);
    }

    // Clear the entire map and release it.
    final void clear() {
        _row_map.clear();
        _row_map = null;
    }

    // Remove all of the rows that belong to a given table.
    void clearForTable( PsTable table ) {
        Iterator i = _row_map.values().iterator();
        while ( i.hasNext() ) {
            PsRow row = (PsRow) ( i.next() );
            if ( row.getTable() == table ) { i.remove(); }
        }
    }

    //
    // Hook called before phase 2 processing begins; does nothing by default.
    //
    void beginPhase2() { }

    // Conclude the phase 2 processing.
    abstract RowMap endPhase2();

    //
    // Notification that a table has been loaded; does nothing by default.
    // 
    void    tableLoaded() { }

}
