/*
 * Persists pages through a page table with a shadow scheme: every logical page carries a state
 * byte, and pages in state 0 are never overwritten in place. ensureShadowPage moves such a page
 * onto the physical page of a free logical page, and keeps the old physical page under that spare
 * page. flushToDisk writes the pending blobs, temp-table schema and dirty cache pages. It then
 * turns states 2 into 0 and 3 into 1, flips the old-list flag, and writes the page table and page
 * zero. releasePage and setInitialPageState set the states that the next flush transforms.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 *  PageTranslation-based persistence, with a shadow page scheme.
 */
final class PsPersistShadow
extends PsPersist
{
    /**
     *
     * Create an instance of PageTranslation persistence.
     *
     * @param store physical data store
     */
    PsPersistShadow(PhysicalStore store)
    {
        super(store);
        _db_type = 1;
    }

    /**
     * If the page is in state 0, give it the physical page of a free logical
     * page (state 2) and keep its old physical page under that spare logical
     * page (state 3). Pages in any other state are left alone.
     *
     * @param logicalPage the page to shadow
     */
    void ensureShadowPage(int logicalPage)
        throws ULjException
    {
        switch (_pt.getState(logicalPage))
        {
            case 0:
                PsPageTable pt = _pt;
                // Example: logical page 5 sits on physical 20, and free logical page 9 sits on
                // physical 33. Page 5 becomes state 2 on physical 33, and page 9 becomes state 3
                // holding physical 20.
                int spare_page = pt.findFreeLogicalPage();
                int secondary_page = pt.getPhysPageNumber(logicalPage);
                int spare_physical = pt.getPhysPageNumber(spare_page);

                // Both physical numbers are read before either store, because storing first would
                // overwrite a mapping that is still needed.
                pt.storeStateAndPage(logicalPage, (byte) 2, spare_physical);
                pt.storeStateAndPage(spare_page, (byte) 3, secondary_page);
                break;
            default:
                break;
        }
    }

    /**
     * Flush a dirty database to disk.
     *
     * @param cd persistent configuration
     */
    void    flushToDisk(JrConfigPersistent cd)
        throws ULjException
    {
        freeInProgressBlobs();
        writeTempTableSchema();
        writeInProgressBlobs();
        // The state transformation below runs only after every dirty cache page has been written.
        _cache.writeDirtyCachePages(cd);

        // Visits pages from getPageCount()-1 down to 0. With zero pages the loop body never runs.
        for ( int i = _pt.getPageCount(); i > 0; )
        {
            transformState(--i);
        }

        // XOR with 1 swaps the flag between 0 and 1, for example 0 becomes 1. It is set before
        // writeToDisk so the written table carries the new value.
        _pt.setOldList( (byte)(_pt.getOldList() ^ 1) );
        _pt.writeToDisk(cd);
        // Page zero is written last, after the page table.
        writePageZero( cd );
    }

    /** Always true for this persistence scheme */
    boolean hasActivePersistence()
    {
        return true;
    }

    /**
     * Remove a logical page. Its cache entry is invalidated, a page in state 0
     * moves to state 3, a page in state 2 or 4 moves to state 1, and the page
     * is detached from its table.
     *
     * @param logicalPage    page to kill
     */
    protected void  releasePage( int logicalPage )
    {
        // Drops any cached copy first, so no stale contents of the page can later be written back.
        _cache.invalidate( logicalPage );

        PsPageTable   pt = _pt;
        byte    state = pt.getState( logicalPage );

        switch ( state )
        {
            case 0:
                // State 3 becomes 1 at the next flush through transformState.
                pt.storeState( logicalPage, (byte) 3 );
                break;

            case 2:
            case 4:
                pt.storeState( logicalPage, (byte) 1 );
                break;

            default:   break;
        }

        // A table number of -1 leaves the page attached to no table.
        pt.setTableNumber( logicalPage, -1 );
    }
    
    /**
     * Set the initial state of a new page.
     *
     * @param page page to initialize
     */
    protected  void  setInitialPageState( int page )
        throws ULjException
    {
        // New pages start in state 2, and flushToDisk turns them into state 0.
        _pt.storeState( page, (byte) 2 );
    }
    
    /**
     * Replace state 2 with state 0 and state 3 with state 1.
     *
     * @param page    logical page number
     */
    protected  void  transformState( int page )
    {
        // Pages in state 0, 1, 4 or any other state keep their state.
        switch( _pt.getState( page ) )
        {
            case 2:
                _pt.storeState( page, (byte) 0 );
                break;

            case 3:
                _pt.storeState( page, (byte) 1 );
                break;

            default:
                break;
        }
    }
    
    /**
     * No-op. Page table remains valid, even after encountering corrupt page.
     */
    void    setPageTableCorrupt()
    {
    }
    
}
