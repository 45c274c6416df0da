package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

// This class is not synchronized -- the owning PsPersist is for all access
final class PsCache {
    
    protected byte[][]	_pages; 	// the cached blobs of memory
    protected int[]	_last_refed; 	// "timestamp" of last time this page was used
                                        //     set to 0 for ordinary LRU
    protected int[]     _log_page_no; 	// the absolute logical page # for this cache entry
                                        //     2 flag bits in high word
    
    protected int		_clock;  	// time stamp ticking
    protected int               _cache_count;   // number of pages in cache
    protected PsPersist         _per;
    protected PsPageTable       _pt;
    protected JrConfigPersistent _config;
    protected int               _last_used;
    
    protected static final int PC_LOCKED = 		0x80000000;
    protected static final int PC_DIRTY = 		0x40000000;
    protected static final int PC_REMOVE_FLAGS = 	0x3FFFFFFF;

    
    PsCache( JrConfigPersistent config, PsPersist per, int pageSize )
    {
        // allocate number of pages required
        short pageCount = (short)(config.getCacheSize() / pageSize);
        if ( pageCount < 8 )
            pageCount = 8;
        _pages = new byte[pageCount][];
        for ( int i = pageCount; i > 0; )
            _pages[--i] = new byte[pageSize]; 

        // all arrays are the same length
        _last_refed = new int[pageCount];
        _log_page_no = new int[pageCount];
        
        _per    = per;
        _pt     = per.getPageTable();
        _config = config;
        _last_used = 0; // seed for getting info on cache entries
    }

    // return the index of a free slot in the cache
    // when the cache is full, a page whose page table state allows reuse is
    // taken at once; otherwise the least recently used unlocked page is
    // written out if dirty and reused
    private int
    getAccessNumber() throws ULjException
    {
        int cacheLength = _pages.length;
        if ( _cache_count < cacheLength )
        {
            // there is room in the cache - return the next free access point
            return _cache_count++;
        }
        else
        {
            // must remove the LRU unlocked page

            int best = Integer.MAX_VALUE;
            int bestIx = -1;
            int ix = cacheLength;
            while (ix > 0)
            {
                int logPageNo = _log_page_no[--ix]; 
                if ( 0 != (logPageNo & PC_LOCKED) )
                {
                    // locked pages cannot be replaced
                } 
                else 
                {
                    byte state = _pt.getState( logPageNo & PC_REMOVE_FLAGS );
                    if ( state == 1
                        ||
                        state == 3 )
                    {
                        return ix;
                    }
                    int lastRefd = _last_refed[ix];
                    if ( best > lastRefd ) 
                    {
                        best = lastRefd;
                        bestIx = ix;
                    }
                }
            }

            // lock the best candidate while it is written out
            _log_page_no[bestIx] |= PC_LOCKED; 
            // guaranteed flush
            writeIfDirty( _config, bestIx );
            // unlock
            _log_page_no[bestIx] &= ~PC_LOCKED;
            return bestIx;
        }
    }

    
    // Return the contents of the selected cache entry.
    protected byte[]
    getCachedPage( int cacheIx )
    {
        return _pages[cacheIx];
    }
    

    // Return the number of pages in the cache.
    protected int
    getCount()
    {
        return _cache_count;
    }


    // Return the logical page number the selected cache entry represents.
    protected int
    getLogicalPageNumber( int cacheIx )
    {
        return _log_page_no[cacheIx] & PC_REMOVE_FLAGS;
    }
    

    // Invalidate a logical page in the cache.
    protected void
    invalidate( int invLogPageNo )
    {
        // Scan the cache for the given page.
        for ( int n = _cache_count;  --n >= 0; )
        {
            if ( getLogicalPageNumber(n) == invLogPageNo )
            {
                // Make it the LRU and clear the logical page number.
                _log_page_no[n] = 0;
                _last_refed[n] = 0;
                return;
            }
        }
    }

    // performs lock given the logical page number,
    // loading the page on a cache miss
    protected int
    lock( int logicalPageNumber ) throws ULjException
    {
        return lockForPave( logicalPageNumber, true );
    }

    // performs lock given the logical page number
    // if desired, loads the page from the logical page number on a cache miss
    protected int
    lockForPave( int logicalPageNumber, boolean shouldLoadPageOnMiss ) throws ULjException
    {
        int slot = _last_used;
        int first_slot = slot;

        while ( true ) 
        {
            if ( _cache_count > 0 )
            {
                if ( logicalPageNumber == (_log_page_no[slot] & PC_REMOVE_FLAGS) )
                    break; // found it in cache
                // search backwards from the last used slot, wrapping around
                if ( slot == 0 )
                    slot = _cache_count;
                --slot;
                if ( slot != first_slot )
                    continue;
            }

            // we didn't find it, so we need to allocate a free cache slot
            slot = getAccessNumber();
            int physPageNumber = _pt.getPhysPageNumber( logicalPageNumber );
            if ( shouldLoadPageOnMiss ) 
            {
                _per.readStore( _config, _pages[slot], physPageNumber, logicalPageNumber, _pt.isDataPage(logicalPageNumber) ); 
            }
            _log_page_no[slot] = logicalPageNumber;
            break;
        }

        // if get here, slot is the one we should use
        _last_refed[slot] = _clock++; 	
        _log_page_no[slot] |= PC_LOCKED;

        // the next search starts from this slot
        _last_used = slot;

        return slot;
    }


    // variant of lock(pageNo) for PS row scripts
    // 
    // on success, returns the positive slot number
    // if the page is already locked, returns the negative slot number
    protected int
    lockPsRowPage( int logicalPageNumber ) throws ULjException
    {
        int slot = _cache_count;

        do
        {
            if ( slot <= 0 )
            {
                // not in the cache: allocate a free cache slot and read the page
                slot = getAccessNumber();
                int physPageNumber = _pt.getPhysPageNumber( logicalPageNumber );
                _per.readStore( _config, _pages[slot], physPageNumber, logicalPageNumber,  
                    _pt.isDataPage(logicalPageNumber) );
                _log_page_no[slot] = logicalPageNumber;
                break;
            }
        }
        while ( logicalPageNumber != (_log_page_no[--slot] & PC_REMOVE_FLAGS) );

        // if get here, slot is the one we should use
        _last_refed[slot] = _clock++;

        if ( 0 == (_log_page_no[slot] & PC_LOCKED) )
        {
            _log_page_no[slot] |= PC_LOCKED;
            return slot;
        }
        return -slot;
    }
    

    // The indicated page is dirty.
    protected void
    markModified( int cacheIx )
    {
        // Make it the most recently referenced page and dirty.
        _last_refed[cacheIx] = _clock++;
        _log_page_no[cacheIx] |= PC_DIRTY;
    }

    // Reset the last refed stamp
    protected void
    resetLastRefed( int cacheIx )
    {
        _last_refed[cacheIx] = 0;
    }
    
    // get a lock on a new page for a fixed logical page number,
    // marked dirty and locked without reading it
    protected int
    touchPage( int dataPageNo ) throws ULjException
    {
        int ix = getAccessNumber();
        // Make sure it's the last to be considered in an LRU and 
        //     that we know it's dirty so that a flush will happen when needed.
        _last_refed[ix] = _clock++;
        _log_page_no[ix] = dataPageNo | PC_DIRTY | PC_LOCKED;
        return ix;
    }


    // Unlock a cache entry.
    protected void
    unlock( int cacheIx )
    {
        // Leave it in the cache, no longer locked and the most recently referenced page.
        _log_page_no[cacheIx] &= ~PC_LOCKED;
        _last_refed[cacheIx] = _clock++;
    }


    // Write all the dirty pages to disk.
    protected void
    writeDirtyCachePages( JrConfigPersistent config ) throws ULjException
    {
        // Drop cached pages whose page table state is 1.
        for ( int n = _cache_count;  --n >= 0; )
        {
            if ( 1 == _pt.getState(getLogicalPageNumber(n)) )
            {
                _log_page_no[n] = 0;
                _last_refed[n] = 0;
            }
        }
        // Write the dirty pages out.
        for ( int n = _cache_count;  --n >= 0; )
        {
            _log_page_no[n] |= PC_LOCKED;
            writeIfDirty( config, n );
            _log_page_no[n] &= ~PC_LOCKED;
        }
    }

    // write the data out for the indicated page
    protected void
    writeIfDirty( JrConfigPersistent config, int cacheIx ) throws ULjException
    {
        int logPageNo = _log_page_no[cacheIx];
        if ( 0 != (logPageNo & PC_DIRTY) )
        {
            logPageNo &= PC_REMOVE_FLAGS;
            _per.ensureShadowPage( logPageNo );
            int pageNo = _pt.getPhysPageNumber( logPageNo );
            _per.writeStore
                ( config, getCachedPage(cacheIx), pageNo, logPageNo,  
                _pt.isDataPage(logPageNo) );
            _log_page_no[cacheIx] &= ~PC_DIRTY;		// tricky mask to get it out
            _per.setPageTableCorrupt();
        }
    }
}
