/*
 * Persistence without shadow pages, where a corrupt flag at page zero byte 95 is written to disk
 * as soon as a page is released and is cleared in memory once a flush has rewritten the page
 * table.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PsPersistNoShadow extends PsPersist
{
    boolean _page_table_corrupt;

    PsPersistNoShadow( PhysicalStore store ) {
        super( store );
        _db_type = 2;
        _page_table_corrupt = false;
    }

    final void ensureShadowPage(int pno) { return; }

    /**
     * Dirty data pages and the page table are written before page zero, and the corrupt flag is
     * reset only after the page table write has returned.
     */
    final void flushToDisk( JrConfigPersistent config ) throws ULjException {
        freeInProgressBlobs();
        writeTempTableSchema();
        writeInProgressBlobs();
        // write all new and dirty pages to the store
        _cache.writeDirtyCachePages(config);
        // write the modified page table pages
        _pt.writeToDisk( config );
        _page_table_corrupt = false;
        writePageZero( config );
    }

    boolean hasActivePersistence() {return true;}

    /**
     * Besides freeing the entry, the page is evicted from the cache and the page table is marked
     * corrupt until the next flush.
     */
    protected final void releasePage(int free_page) throws ULjException {
        _pt.storeState(free_page, PsPageTable.STATE_FREED);  // Switch page to free state.
        _pt.setTableNumber(free_page, -1);                    // clear the table reference
        _cache.invalidate(free_page);
        setPageTableCorrupt();
    }

    protected final void setInitialPageState(int pno) {
        _pt.storeState(pno, PsPageTable.STATE_ALLOC);
    }

    /**
     * Mark page table corrupt.
     */
    final void setPageTableCorrupt() throws ULjException {
        // Only the first call after a flush writes page zero; later calls return at once. With no
        // database attached, the byte is set in memory only.
        if (_page_table_corrupt) {
            return;
        }
        _page_table_corrupt = true;
        Utility.packByte(_page_0, 95, (byte)(_page_table_corrupt ? 1 : 0));
        if (_db != null) {
            JrConfigPersistent config = (JrConfigPersistent)_db.getConfiguration();
            writeStore(config, _page_0, 0, 0, true);
        }
    }
}
