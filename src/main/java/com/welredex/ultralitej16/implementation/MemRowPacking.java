package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class MemRowPacking {
    private byte[] _row_pack_page;
    private int _row_pack_length;

    // /////////////////////////////////////////////////////////////////////
    // Memory packing functions
    // /////////////////////////////////////////////////////////////////////
    /*
     * Memory packing works on just one row at a time, packed into a single
     * reusable buffer.
     */

    static MemRowPacking ensureAllocated(MemRowPacking pack) {
        if (pack == null)
            pack = new MemRowPacking();
        return pack;
    }

    /** Length of the row packed by the last lock */
    int packedRowLength(JrRow row, int slot_no) {
        return _row_pack_length;
    }

    /** Packed rows always start at offset 0 */
    int packedRowOffset(JrRow row, int slot_no) {
        return 0;
    }

    byte[] packedRowPage(int slot_no) {
        return _row_pack_page;
    }

    /** Pack the row into the reusable page buffer */
    int packedRowPageLock(JrRow row, JrTable table) throws ULjException {
        // Make a throw away pack call to get the packed size
        _row_pack_length = row.pack(null, 0, table);
        if (_row_pack_page == null || _row_pack_length > _row_pack_page.length)
            _row_pack_page = new byte[_row_pack_length];
        row.pack(_row_pack_page, 0, table);
        return 0;
    }

    void packedRowPageUnlock(int slot_no) {
    }
}
