/*
 * Keeps the in-memory page table, which maps each logical page to a physical page number, a state,
 * a type, an owning table number, a free-space count and a 16-bit IV counter. These are stored as
 * fixed 10-byte entries packed into page-sized byte arrays. Each array is also a page on disk: its
 * first 8 bytes hold two link words that chain the page table pages into two lists whose heads sit
 * in page zero, and a flag on each link marks unsaved changes. Setters update an entry and flag
 * its page. load() reads the chain chosen by the old-list byte, writeToDisk() writes flagged pages
 * back, and close() flushes both chains using the persisted bit arrays those two methods fill.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * Entry N is found through N / pte_per_page, which picks the byte array, and N % pte_per_page,
 * which picks the slot, where pte_per_page = (page size - 8) / 10. With 4096-byte pages that is
 * 408 entries per page, so logical page 1000 lives in array 2, slot 184, at byte 8 + 184 * 10 =
 * 1848.
 */
final class PsPageTable {
    // offsets within a page table entry
    final static short PT_PHYSICAL_PAGE_NO = 0;
    /**
     * The physical page number fills the three bytes before this offset, low byte first, so it can
     * address at most 16,777,215 pages.
     */
    final static short PT_STATE = PT_PHYSICAL_PAGE_NO + 3;
    final static short PT_TABLE_NO = PT_STATE + 1;
    final static short PT_FREE_SPACE = PT_TABLE_NO + 2;
    final static short PT_IV_COUNTER = PT_FREE_SPACE + 2;
    /**
     * Ten bytes per entry: 3 for the physical page, 1 for state, 2 for the table number, 2 for
     * free space and 2 for the IV counter.
     */
    final static short PT_ENTRY_SIZE = PT_IV_COUNTER + 2;
    // most-significant bit of state byte is used to indicate modified pages
    final static byte PT_STATE_MASK = (byte)((1 << 4) - 1);
    final static int PT_MODIFIED_PAGE = 0x8000_0000;
    /**
     * 0x80 is applied only to the byte at offset PT_STATE inside each 4-byte link word (page bytes
     * 3 and 7), never to an entry's state byte. A test with & ~0x7f on the sign-extended byte is
     * nonzero exactly when this bit is set.
     */
    final static byte PT_MODIFIED_PAGE_BYTE = (byte)(PT_MODIFIED_PAGE >>> 24);
   
    // store object states
    final static byte STATE_ALLOC = 0;
    final static byte STATE_FREED = 1;
    final static byte STATE_SHADOW = 2;
    final static byte STATE_REPLACED = 3;
    /**
     * Entries in this state back the page table pages themselves; findSystemFreePage assigns it.
     */
    final static byte STATE_SYSTEM = 4;
    // store object types
    final static byte TYPE_SYSTEM = (byte)0;
    final static byte TYPE_IDX_PAGE = (byte)0x30;
    final static byte TYPE_ROW_PAGE = (byte)0x10;
    final static byte TYPE_BLOB_PAGE = (byte)0x20;
    final static byte TYPE_IDXHASH_PAGE = (byte)0x40;
    /**
     * Types live in the high nibble, so a type and a state combine with a plain OR.
     */
    final static byte PT_TYPE_MASK = (byte)0xF0;
   
    // offsets within a logical page
    final static short OFFSET_PT_LINK_0 = 0;
    final static short OFFSET_PT_LINK_1 = OFFSET_PT_LINK_0 + 4;
    final static short OFFSET_PT_ENTRIES = OFFSET_PT_LINK_1 + 4;
   
    /**
     * Number of logical pages that have an entry; new pages are appended at this index, and
     * findFreeLogicalPage keeps it below 65534.
     */
    private int _page_count;
    /**
     * One page-size array per page table page, in chain order, so array i holds entries i *
     * pte_per_page onward.
     */
    private byte [][] _page_table;
    /**
     * Two bit arrays, one per link list, with one bit per page table page, most significant bit
     * first (page 0 is 0x80 of byte 0). A set bit makes close() write that page to the matching
     * chain even when its link flag is clear.
     */
    private byte [][] _page_persisted;
    private PsPersist _per;
    /**
     * Chooses which link list, 0 or 1, load() and writeToDisk() follow; load() reads it from page
     * zero byte 38.
     */
    private byte _old_list;
    private short _page_shift;

    // constructor
    PsPageTable( PsPersist per, int page_count ) {
        _per = per;
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        int pt_pages = (page_count + pte_per_page - 1) / pte_per_page;
        _page_count = page_count;
        _page_table = new byte[pt_pages][];
      
        int mod_pte_size = (pt_pages + 7 ) / 8;
        _page_persisted = new byte[2][];
        _page_persisted[0] = new byte[mod_pte_size];
        _page_persisted[1] = new byte[mod_pte_size];
        for ( int i = pt_pages; i > 0; ) {
            _page_table[--i] = new byte[page_size];
        }
        setPageShift( page_size );
    }

    /**
     * Walks the page table pages from the heads at page zero bytes 42 and 46, visiting array 0, 1,
     * 2 and so on in step with the chain. Both flags are cleared before writing, so the stored
     * image carries no flags. A page is written to its link-0 physical page if link 0 was flagged
     * or its list-0 bit is set, and to its link-1 page by the same rule. Only a zero link 0 ends
     * the walk.
     */
    void close() throws ULjException {
        JrConfigPersistent config = _per.getConfiguration();
        int cur_page_0 = _per.getP0Int( 42 );
        int cur_page_1 = _per.getP0Int( 46 );
        boolean modified_0, modified_1;
        // The mask moves one bit right per page and wraps to 128 along with the next byte index,
        // matching the most-significant-bit-first layout of _page_persisted.
        short mask = 128;
        short mod_index = 0;
        // These bytes are sign-extended, and so is the mask once cast to byte, so the & tests only
        // the intended bit: mask 128 becomes -128 and tests bit 7.
        short mod_byte_0 = (short) this._page_persisted[0][0];
        short mod_byte_1 = (short) this._page_persisted[1][0];
        byte [] page_data;
        for ( int count = 0; ; count++ ) {
            modified_0 = modified_1 = false;
            page_data = getPage( count );
            
            if( 0 != (page_data[OFFSET_PT_LINK_0 + PT_STATE] & ~0x7f) ) {
                modified_0 = true;
                page_data[OFFSET_PT_LINK_0 + PT_STATE] &=
                    (byte)~PT_MODIFIED_PAGE_BYTE;
            }
            if( 0 != (page_data[OFFSET_PT_LINK_1 + PT_STATE] & ~0x7f) ) {
                modified_1 = true;
                page_data[OFFSET_PT_LINK_1 + PT_STATE] &=
                    (byte)~PT_MODIFIED_PAGE_BYTE;
            }
            if( modified_0 || 0 != ((byte) mask & mod_byte_0) ) {
                _per.writeStore( config, page_data, cur_page_0,
                    cur_page_0, false );
            }
            if( modified_1 || 0 != ((byte) mask & mod_byte_1) ) {
                _per.writeStore( config, page_data, cur_page_1,
                    cur_page_1, false );
            }
            // The next link is read after the flag was cleared above, so the flag bit does not end
            // up in the page number.
            cur_page_0 = Utility.unpackInt( page_data, OFFSET_PT_LINK_0 );
            if( cur_page_0 == 0 ) {
                return;
            }
            cur_page_1 = Utility.unpackInt( page_data, OFFSET_PT_LINK_1 );
            mask >>= 1;
            if( mask == 0 ) {
                mask = 128;
                mod_index++;
                mod_byte_0 = (short) this._page_persisted[0][mod_index];
                mod_byte_1 = (short) this._page_persisted[1][mod_index];
            }
         }   
    }
   
    /**
     * Returns a logical page whose entry is STATE_FREED, preferring the highest-numbered one. The
     * scan starts at entry _page_count - 1 and moves down through each earlier page from its last
     * slot. Only when none is free does it append entry _page_count, and it throws -604 once 65534
     * pages exist. The returned entry is still STATE_FREED; callers set its state.
     */
    int findFreeLogicalPage() throws JrException {
        // find a page
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        // With _page_count 1000 and 408 entries per page, the scan starts at slot 999 % 408 = 183
        // of the last array, so slots past _page_count are never examined.
        int entry = (_page_count - 1) % pte_per_page;
        int pte_page = _page_table.length;
        byte [] page_data;
        while( pte_page > 0 ) {
            page_data = _page_table[--pte_page];
            while( entry >= 0 ) {
                if( (byte)(page_data[entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES +
                     PT_STATE] & PT_STATE_MASK) == STATE_FREED ) {
                    return (entry + pte_page * pte_per_page );
                }
                entry--;
            }
            entry = pte_per_page - 1;
        }
      
        if( _page_count >= 65534 ) {
            JrException.throwException( -604 );
        }
        int logical_page = _page_count++;
        entry = logical_page % pte_per_page;
      
        page_data = null;
        // For the first entry in a new page table page, allocate the new
        // page table page and the system page(s) that link to it.
        pte_page = logical_page / pte_per_page;
        // The new entry is the first one past the existing arrays: for example logical page 408 at
        // 408 per page gives pte_page 1.
        if( pte_page >= _page_table.length ) {
            byte [][] tmp_page_table = _page_table;
            _page_table = new byte[pte_page +1][];
            byte [] new_page = new byte[_per.getPageSize()];
            // deal with copying the existing entries
            int i = pte_page;
            for ( ; i > 0; ) {
                --i;
                _page_table[i] = tmp_page_table[i];
            }

            _page_table[pte_page] = new_page;
            // Link the previous page table page to the new system page(s).
            page_data = _page_table[pte_page - 1];
            // findSystemFreePage calls back into this method. Because the scan above found no
            // freed entry, the nested call appends another entry and marks it STATE_SYSTEM. Its
            // physical number becomes link 0 of the previous page, so the chain reaches the new
            // page.
            int sys_page = findSystemFreePage();
            Utility.packInt( page_data, 0, sys_page);
            // Only a shadowing store keeps a second chain, so only then does link 1 get its own
            // system page; otherwise link 1 stays zero.
            if( _per instanceof PsPersistShadow ) {
                sys_page = findSystemFreePage();
                Utility.packInt( page_data, 4, sys_page);
            }
            // Flags the previous page so its new links are written out.
            markModified( page_data );

            // Grow the persisted bit arrays if the new page table page
            // needs another byte.
            int mod_pte_needed = (pte_page + 1 + 7) / 8;
            if( mod_pte_needed > this._page_persisted[0].length ) {
                i = 2;
                for ( ; i > 0; ) {
                    page_data = this._page_persisted[--i];
                    this._page_persisted[i] = new byte[mod_pte_needed];
                    // Existing bits are copied over, and the added byte starts clear.
                    System.arraycopy( page_data, 0, this._page_persisted[i],
                        0, page_data.length );
                }
            }
         }
      
         // New pages are marked free using identity mapping.
         storeStateAndPage( logical_page, STATE_FREED, logical_page );
         return logical_page;
    }

    /**
     * Claims a free entry for page table storage. Setting STATE_SYSTEM also sets table number
     * 0xFFFF, and free space is set to zero. It returns the physical page number, not the logical
     * one, because that is what the link words hold.
     */
    int findSystemFreePage() throws JrException {
        int page = findFreeLogicalPage();
        storeState( page, STATE_SYSTEM );
        storeFreeSpace( page, (short)0 );
        return getPhysPageNumber( page );
    }
   
    /**
     * Reads the two-byte field low byte first as an unsigned value, then narrows it to short, so a
     * value above 32767 comes back negative. The argument indexes entries the same way as in the
     * other accessors.
     */
    short getFreeSpace( int ppn ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[ppn / pte_per_page];
        int entry = ppn % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_FREE_SPACE ;
        return (short)( (page_data[entry] & 0xFF) +
           ((page_data[entry + 1] & 0xFF) << 8) );
    }
    
    byte getOldList() { return _old_list; }
     
    byte [] getPage( int page_nmbr ) { return _page_table[page_nmbr]; }

    int getPageCount() { return _page_count; }

    /**
     * Builds the three-byte number low byte first: bytes 0x10 0x27 0x00 give 10000.
     */
    int getPhysPageNumber( int logical_page ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[logical_page / pte_per_page];
        int entry = logical_page % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES +
                PT_PHYSICAL_PAGE_NO;
        return ( (page_data[entry] & 0xFF) +
            ((page_data[entry + 1] & 0xFF) << 8) +
            ((page_data[entry + 2] & 0xFF) << 16) );
    }

    /**
     * Low nibble of the entry's state byte.
     */
    byte getState( int page_number ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_STATE;
        return (byte)(page_data[entry] & PT_STATE_MASK);
    }

    /**
     * High nibble of the same byte that getState reads.
     */
    byte getType( int page_number ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_STATE;
        return (byte)(page_data[entry] & PT_TYPE_MASK);
    }
   
    /**
     * The unsigned 16-bit value is narrowed to short, so a stored 0xFFFF, which freed and system
     * pages get, reads as -1.
     */
    short getTableNumber( int page_number ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_TABLE_NO;
        return (short)( (page_data[entry] & 0xFF) +
            ((page_data[entry + 1] & 0xFF) << 8) );
    }
    
    /**
     * Row, blob and hash-index pages count as data; TYPE_IDX_PAGE and system-typed entries do not.
     */
    boolean isDataPage( int page_number ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_STATE;
        byte type = (byte)(page_data[entry] & PT_TYPE_MASK);
        return (type == TYPE_ROW_PAGE || type == TYPE_BLOB_PAGE ||
            type == TYPE_IDXHASH_PAGE);
    }
    
    /**
     * Reads page table pages from disk into the arrays the constructor allocated. It follows only
     * the chain chosen by page zero byte 38, whose head is at byte 42 or 46. _page_table must
     * already have a slot for every page on that chain. When a page's other link carries a flag,
     * its bit is set in the old list's persisted array so close() rewrites it to the old chain.
     */
    void load( JrConfigPersistent config ) throws ULjException {
        _old_list = _per.getP0Byte( 38 );
        // offset of the link used by the old list (0 or 4)
        int link_offset = 4 * _old_list;
        int cur_persisted_pte = 0;
        byte [] page_data;
        int cur_physical_page_number = _per.getP0Int( 42 + link_offset );
        while( cur_physical_page_number != 0 ) {
            page_data = getPage(cur_persisted_pte);
            _per.readStore( config, page_data, cur_physical_page_number,
                cur_physical_page_number, false );
            if( isModified( page_data, link_offset ^ 4 ) ) {
                // Sets bit i % 8 from the top of byte i / 8: page 10 sets 0x20 in byte 1.
                this._page_persisted[_old_list][cur_persisted_pte/8] |= 
                    (byte)(0x80 >> (cur_persisted_pte % 8));
            }
            cur_physical_page_number =
                Utility.unpackInt( page_data, link_offset );
            ++cur_persisted_pte;
        }
    }
    
    /**
     * Flags both links, so each chain sees the page as changed; callers pass the page table page
     * that holds the changed entry.
     */
    private static void markModified( byte [] page_data ) {
        page_data[OFFSET_PT_LINK_0 + PT_STATE] |= PT_MODIFIED_PAGE_BYTE;
        page_data[OFFSET_PT_LINK_1 + PT_STATE] |= PT_MODIFIED_PAGE_BYTE;
    }
    
    private static boolean isModified( byte [] page_data, int link_offset ) {
        return (0 != (page_data[link_offset + PT_STATE] & ~0x7f));
    }

    /**
     * Clears bit 7 of this link's state byte only, leaving the other chain's flag in place.
     */
    private static void markNotModified( byte [] page_data,
                                        int link_offset ) {
        page_data[link_offset + PT_STATE] &= (byte)0x7f;
    }

    /**
     * True only when the entry's type equals type, its state is STATE_ALLOC or STATE_SHADOW, its
     * table number equals table_number, and its unsigned free space is at least space_needed. For
     * example, free space 300 accepts a space_needed of 300 but not 301.
     */
    boolean pageCanContainObject( int page_number, short table_number,
        short space_needed, byte type ) {   
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_STATE;
        byte page_state = (byte)(page_data[entry] & PT_STATE_MASK);
        byte page_type = (byte)(page_data[entry] & PT_TYPE_MASK);
        if( page_type == type && (page_state == STATE_ALLOC ||
            page_state == STATE_SHADOW) ) {
            entry = page_number % pte_per_page;
            entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES;
            // The table number is compared as a signed short, so a stored 0xFFFF matches a
            // table_number of -1.
            return (short)( (page_data[entry + PT_TABLE_NO] & 0xFF) +
                ((page_data[entry + PT_TABLE_NO + 1] & 0xFF) << 8) ) == table_number &&
                space_needed <= ( (page_data[entry +
                PT_FREE_SPACE] & 0xFF) +
                ((page_data[entry + PT_FREE_SPACE + 1] & 0xFF) << 8) );
        }
        return false;
     }

     /**
      * Exchanges two table ids on every logical page, highest first. Both tests use the value read
      * before any update, so a page moved from old_id to new_id is not moved back in the same
      * pass. Because getTableNumber sign-extends, a stored 0xFFFF matches only an argument of -1.
      */
     void swapTableId( int old_id, int new_id ) {
        int page_number = _page_count;
        for ( ; page_number > 0; ) {
            --page_number;
            short cur_table_number = getTableNumber( page_number );
            if( cur_table_number == old_id ) {
                setTableNumber( page_number, new_id );
            }
            if( cur_table_number == new_id ) {
                setTableNumber( page_number, old_id );
           }
       }
    }
        
    void setOldList( byte new_list ) {
        _old_list = new_list;
    }

    void setPage( int page_nmbr, byte [] page_data ) {
        _page_table[page_nmbr] = page_data;
    }

    /**
     * Counts the significant bits of page_size - 1, which gives log2 of a power-of-two size: 4096
     * gives 4095, which has 12 bits, so the result is 12.
     */
    void setPageShift( int page_size ) {
        short page_shift = 0;
        for ( int count = (short)(page_size - 1);
            count != (short)0; count >>= 1 ) {
            page_shift++;
        }      
         _page_shift = page_shift;
    }


     /**
      * Stores the low 16 bits of table_id, low byte first, so -1 and 0xFFFF store the same value.
      */
     void setTableNumber( int page_number, int table_id ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_TABLE_NO;
        page_data[entry] = (byte)table_id;
        page_data[entry + 1] = (byte)(table_id >> 8);
        markModified(page_data);
    }

    /**
     * Replaces the type nibble and keeps the state nibble; type must already be a high-nibble
     * TYPE_ value.
     */
    void setTableNumberAndType( int page_number, int table_id, byte type ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_TABLE_NO;
        page_data[entry] = (byte)table_id;
        page_data[entry + 1] = (byte)(table_id >> 8);
        page_data[entry - PT_TABLE_NO + PT_STATE] =
            (byte)((page_data[entry - PT_TABLE_NO + PT_STATE] &
            PT_STATE_MASK) | type);
        markModified( page_data );
    }

    void storeFreeSpace( int page_number, short free_space ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE ;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_FREE_SPACE ;
        page_data[entry] = (byte)free_space;
        page_data[entry + 1] = (byte)(free_space >> 8);
        markModified( page_data );
    }

    void storePhysPageNumber( int page_number, int pp_number ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE ;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES +
            PT_PHYSICAL_PAGE_NO ;
        page_data[entry] = (byte)pp_number;
        page_data[entry + 1] = (byte)(pp_number >> 8);
        page_data[entry + 2] = (byte)(pp_number >> 16);
        markModified( page_data );
    }

    /**
     * Replaces the state nibble and keeps the type. Freed and system pages also get table number
     * 0xFFFF.
     */
    void storeState( int page_number, byte state ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE ;
        int entry_no = page_number % pte_per_page;
        int entry = entry_no * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_STATE;
        byte [] page_data = _page_table[page_number / pte_per_page];
        page_data[entry] = (byte)((page_data[entry] & PT_TYPE_MASK) | state);
        markModified( page_data );
        if( state == STATE_SYSTEM || state == STATE_FREED ) {
             setTableNumber(page_number, 0xFFFF);
        }
    }

    /**
     * Sets the physical page and the state together and keeps the type; unlike storeState, it
     * leaves the table number unchanged.
     */
    void storeStateAndPage( int page_number, byte state, int pp_number ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE ;
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES +
            PT_PHYSICAL_PAGE_NO;
        byte [] page_data = _page_table[page_number / pte_per_page];
        page_data[entry + 0] = (byte)pp_number;
        page_data[entry + 1] = (byte)(pp_number >> 8);
        page_data[entry + 2] = (byte)(pp_number >> 16);
        page_data[entry + PT_STATE] =
            (byte)((page_data[entry + PT_STATE] & PT_TYPE_MASK) | state);
        markModified( page_data );
    }

    /**
     * Advances the 16-bit counter and returns the new value, wrapping 65535 to 0; for example 7
     * becomes 8 and 65535 becomes 0.
     */
    int incrementIVCounter( int page_number ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE ;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_IV_COUNTER;
        int iv_counter = ( (page_data[entry + 0] & 0xFF) +
            ((page_data[entry + 1] & 0xFF) << 8) );
        if( ++iv_counter >= (1 << 16) ) { // wraparound!
            iv_counter = 0;
        }
        page_data[entry + 0] = (byte)iv_counter;
        page_data[entry + 1] = (byte)(iv_counter>>8);
        markModified( page_data );
        return iv_counter;
    }

    int getIVCounter( int page_number ) {
        int page_size = _per.getPageSize();
        int pte_per_page = (page_size - OFFSET_PT_ENTRIES) / PT_ENTRY_SIZE ;
        byte [] page_data = _page_table[page_number / pte_per_page];
        int entry = page_number % pte_per_page;
        entry = entry * PT_ENTRY_SIZE + OFFSET_PT_ENTRIES + PT_IV_COUNTER;
        return ( (page_data[entry + 0] & 0xFF) +
             ((page_data[entry + 1] & 0xFF) << 8));
    }

    /**
     * Follows only the old-list chain. A page flagged on that chain's link is unflagged there and
     * written to the chain's physical page. A flag still set on the other link marks the page in
     * the other list's persisted array, so close() later writes it to the other chain.
     */
    void writeToDisk( JrConfigPersistent config ) throws ULjException {
        // offset of the link used by the old list (0 or 4)
        int link_offset = 4 * _old_list;
        int cur_persisted_pte = 0;
        byte [] page_data;
        int cur_physical_page_number = _per.getP0Int( 42 + link_offset );
        while( cur_physical_page_number != 0 ) {
            page_data = getPage(cur_persisted_pte);
            if( isModified( page_data, link_offset ) ) {
                markNotModified( page_data, link_offset );
                _per.writeStore( config, page_data, cur_physical_page_number,
                    cur_physical_page_number, false );
            }
            // state byte of the other link
            if( 0 != (page_data[link_offset ^ 7] & ~0x7f) ) {
                this._page_persisted[_old_list ^ 1][cur_persisted_pte / 8] |= 
                    (byte)(0x80 >> (cur_persisted_pte % 8));
            }
            cur_physical_page_number =
                Utility.unpackInt( page_data, link_offset );
            ++cur_persisted_pte;
        }
    }
}
