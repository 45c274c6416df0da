/*
 * Stores a database in fixed-size pages reached through a page table and a page cache, and lays
 * out rows, blob chunks, schema data, B-tree nodes, transaction logs and in-progress blob lists
 * inside those pages. Page 0 is kept in memory as a header whose fields sit at the P0_ offsets; it
 * is read, authenticated and validated before openStore builds the page table and cache and then
 * loads tables, indexes and logs in a fixed order. Page contents are reached through _cache.lock,
 * getCachedPage, an optional markModified and unlock. Objects are named by 32-bit object ids
 * holding a page number in the high half and an in-page offset in the low half. Subclasses supply
 * page release, initial page state, shadowing and flushing, while a most-recent list of rows,
 * scored against configured limits, turns old rows back into proxies.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Base class for the paged persistence stores.
 */
abstract class PsPersist extends DbPersistence {

    /**
     * Bit masks for the top two bits of an int; OBJECT_ID_MARKERS is the union of the other two,
     * 0x80000000 | 0x40000000.
     */
    static final int OBJECT_ID_MODIFIED = 0x80000000;
    static final int OBJECT_ID_WRITTEN  = 0x40000000;
    static final int OBJECT_ID_MARKERS  = 0xC0000000;

    protected int                               _OOM_counter;

    protected String                            _db_name;
    protected PsDatabase                        _db;
    protected int                               _page_size;
    /**
     * The physical store does the raw page reads and writes; setStore can replace it after
     * construction.
     */
    private PhysicalStore                       _store;
    /**
     * Object id used as a bump-allocation cursor by allocateSchemaDataObjectId; createSchemaData
     * and openStore point it at the allocation area of the first schema data page.
     */
    protected int                               _schema_data;
    /**
     * In-memory list of Integer object ids of blobs still being written; writeInProgressBlobs
     * copies it to pages so releaseInProgressBlobs can delete those blobs on the next open.
     */
    protected JrArray                           _in_progress_blobs;
    /**
     * One of the DB_TYPE_ values; createStore writes it into page 0, openStore writes it back into
     * the loaded page 0, and changeEncryptionKey and shutDown branch on it.
     */
    protected byte                              _db_type;

    protected PsPageTable                       _pt;
    protected PsCache                           _cache;
    /**
     * In-memory copy of page 0, one full page long as createStorePage0 makes it; header fields are
     * read and changed here and reach the store only when writeStore is called with physical page
     * 0.
     */
    protected byte[]                            _page_0;
    /**
     * Created only when row limiting is on, so every method that forwards to it first checks it
     * for null.
     */
    protected IndexCache                        _index_cache;

    protected static final short CACHE_SIZE = 4;
    /**
     * PAGE_TBL_HDR plus PAGE_TBL_FIXED_PAGES two-byte entries add up to 4 + 2 * 2 = 8 bytes, the
     * same as ROW_PAGE_OVERHEAD, and this is what setFreeSpaceOnEmptyPage subtracts from the page
     * size.
     */
    protected static final short PAGE_TBL_HDR = 4;
    protected static final short PAGE_TBL_FIXED_PAGES = 2;
    /**
     * Table numbers 15, 16 and 17 tag the pages that hold pending rows, transaction log entries
     * and temporary table schemas, so each group can be found and released by its table number.
     */
    protected static final int   PENDING_TABLE_NO = 0x000F;
    protected static final int   TRANS_LOG_TABLE_NO = 0x0010;
    protected static final int   TEMP_TABLE_NO = 0x0011;
    
    protected static final short P0_OLD_DB_VERSION = 0;
    /**
     * Byte offsets of the page 0 header fields, each following the previous by that field's width:
     * P0_FIXED_AREA is 32, P0_PAGE_SIZE 40, P0_DB_VERSION 58, P0_IS_CORRUPT 95, P0_DB_TYPE 100 and
     * P0_PENDING_ROWS 102, whose 4 bytes end before P0_END_OF_PAGE0. Bytes 4 to 31 must stay zero,
     * as verifyDatabaseValid checks, and P0_FIXED_AREA is handed to the store as its static header
     * size.
     */
    protected static final short P0_HEADER = 4;
    protected static final short P0_FIXED_AREA = P0_HEADER + 28;
    protected static final short P0_NUM_PAGES = P0_FIXED_AREA;
    protected static final short P0_FREE_01 = P0_NUM_PAGES + 4;
    protected static final short P0_LIST_INDICATOR = P0_FREE_01 + 2;
    protected static final short P0_PAGE_SIZE = P0_LIST_INDICATOR + 2;
    protected static final short P0_PAGE_TABLE_0 = P0_PAGE_SIZE + 2;
    protected static final short P0_PAGE_TABLE_1 = P0_PAGE_TABLE_0 + 4;
    static final short P0_TEMP_TABLES_START = P0_PAGE_TABLE_1 + 4;
    protected static final short P0_TRANS_LOG_START = P0_TEMP_TABLES_START + 4;
    protected static final short P0_DB_VERSION = P0_TRANS_LOG_START + 4;
    protected static final short P0_COMMIT_COUNT = P0_DB_VERSION + 4;
    protected static final short P0_IN_PROGRESS_BLOBS = P0_COMMIT_COUNT + 4;
    protected static final short P0_HASHED_PSWD = P0_IN_PROGRESS_BLOBS + 4;
    protected static final short P0_UNCOMMIT_LOG_START = P0_HASHED_PSWD + 4;
    protected static final short P0_SCHEMA_DATA = P0_UNCOMMIT_LOG_START + 4;
    protected static final short P0_COUNTER = P0_SCHEMA_DATA + 4;
    protected static final short P0_FEEE_04 = P0_COUNTER + 4;
    protected static final short P0_FREE_05 = P0_FEEE_04 + 4;
    protected static final short P0_FREE_07 = P0_FREE_05 + 4;
    protected static final short P0_IS_CORRUPT = P0_FREE_07 + 1;
    protected static final short P0_CHECKPOINT_ID = P0_IS_CORRUPT + 1;
    protected static final short P0_DB_TYPE = P0_CHECKPOINT_ID + 4;
    protected static final short P0_FREE_06 = P0_DB_TYPE + 1;
    protected static final short P0_PENDING_ROWS = P0_FREE_06 + 1;  
    protected static final short P0_END_OF_PAGE0 = 108;
    /**
     * Page 0 goes through the same encrypted read and write path as other pages, with the IV set
     * from page 0 and counter 0 whenever readStore or writeStore is given physical page 0.
     */
    protected static final boolean ENCRYPT_PAGE_0 = true;
            
    protected static final short EXP_NUM_SCHEMA_PAGES = P0_END_OF_PAGE0 + 12; // room for growth

                
    /**
     * Row page layout: a 4-byte link to another page at 0, a 2-byte slot count at 4, a 2-byte
     * deleted count at 6, then 2-byte row offsets from 8 growing upward while row data grows down
     * from the page end. A slot with the RP_DELETED bit set is free, and a live row runs from its
     * offset up to the offset in the nearest earlier live slot, or to the page end.
     */
    static final short OFFSET_ROW_LINK = 0;
    static final short OFFSET_ROW_COUNT = OFFSET_ROW_LINK + 4;
    static final short OFFSET_NUM_DELETED = OFFSET_ROW_COUNT + 2;
    static final short OFFSET_ROW_OFFSETS = OFFSET_NUM_DELETED + 2;
    static final short ROW_OFFSET_SIZE = 2;
    static final short ROW_PAGE_OVERHEAD = OFFSET_ROW_OFFSETS;
    static final short RP_DELETED = (short) 0x8000;
    
    /**
     * B-tree node page layout: data size at 0, flags at 2, key count at 3, and for non-root leaves
     * the left and right sibling page ids at 5 and 7, so leaf data starts at 9 while root and
     * inner node data starts at 5. Row ids take 4 bytes and child page ids 2 bytes.
     */
    protected static final short BT_SIZE = 0;
    protected static final short BT_FLAGS = BT_SIZE + 2;
    protected static final short BT_COUNT = BT_FLAGS + 1;
    protected static final short BT_LEFT = BT_COUNT + 2;
    protected static final short BT_RIGHT = BT_LEFT + 2;
    protected static final short BT_DATA_LEAF = BT_RIGHT + 2;
    protected static final short BT_DATA_ROOT = BT_LEFT;
    protected static final short BT_DATA_INODE = BT_LEFT;
    protected static final short BT_CHILD_SIZE = 2;
    protected static final short BT_ROWID_SIZE = 4;

    /**
     * Blob chunk layout, relative to the chunk start: a 4-byte link holding the next chunk's
     * object id, and on the first chunk a 4-byte total length at 4, with OFFSET_BLOB_DATA_0
     * placing first-chunk data at 8 and later chunks carrying data from 4.
     */
    static final short OFFSET_BLOB_LINK = 0;

    static final short OFFSET_BLOB_LENGTH = OFFSET_BLOB_LINK + 4; 
    static final short OFFSET_BLOB_DATA_0 = OFFSET_BLOB_LENGTH + 4;
    static final short OFFSET_BLOB_DATA_OTHERS = OFFSET_BLOB_LINK + 4;
    static final short OFFSET_CLOB_CHAR_COUNT = OFFSET_BLOB_LENGTH + 4;

    /**
     * A page of the in-progress blob list reuses the row page header: the link at 0, a 4-byte
     * entry count spanning the row count and deleted count fields at 4, and 4-byte object ids from
     * 8.
     */
    static final short OFFSET_BLOB_NUM_ENTRIES = OFFSET_ROW_COUNT;
    static final short OFFSET_BLOB_ENTRIES = OFFSET_ROW_OFFSETS;
    
    /**
     * Schema data page layout: a 4-byte link to the next schema data page at 0, the offset of the
     * first free chunk at 4, and the allocation area from 8. Each free chunk begins with a 4-byte
     * link to the next free chunk and its 4-byte size, so a piece shorter than 8 bytes cannot be
     * kept on the list.
     */
    protected static short OFFSET_SCHDATA_LINK = 0;
    protected static short OFFSET_SCHDATA_FREE = (short) (OFFSET_SCHDATA_LINK + 4);
    protected static short OFFSET_SCHDATA_ALLOC = (short) (OFFSET_SCHDATA_FREE + 4);

    protected static short OFFSET_SD_FREE_CHUNK_LINK = 0;
    protected static short OFFSET_SD_FREE_CHUNK_SIZE = (short) (OFFSET_SD_FREE_CHUNK_LINK + 4);
    protected static short OFFSET_SD_FREE_CHUNK_MIN_SIZE = 8;
    
    protected static final int PS_IDX_BEFORE = 1;
    protected static final int PS_IDX_AFTER = 2;

    /**
     * Ends of the doubly linked row-use list: following getLru from _row_lru walks toward _row_mru
     * and getMru walks back toward the oldest row, as rowUseMostRecent links new rows.
     */
    protected PsRow _row_lru;
    protected PsRow _row_mru;

    /**
     * Sum of getRowHandleScore over rows in the list; rowUseMostRecent prunes once it exceeds the
     * configured row score maximum.
     */
    protected int _rows_in_memory_score;
    
    /**
     * True while the row list is maintained; pruning and content loads switch it off for their
     * duration so the calls they make leave the list alone.
     */
    private boolean _row_limiting;
        
    /**
     * Score of row values handed to table caches during pruning, capped by _cached_row_maximum,
     * which setRowLimiting sets to the flush size.
     */
    private int _cached_row_values_score;
    private int _cached_row_maximum;
    
    /**
     * Pruning stops once the in-memory score falls to ROW_SCORE_MINIMUM, and setRowLimiting keeps
     * the configured maximum between the flush size plus this minimum and 400 times the minimum.
     */
    private static final int ROW_SCORE_MINIMUM = 500;
    private static final int ROW_SCORE_MAXIMUM = ROW_SCORE_MINIMUM * 400; // 200000;
        
    protected static final byte DB_TYPE_SHADOW = 1;      
    protected static final byte DB_TYPE_NO_SHADOW = 2;
    protected static final byte DB_TYPE_AT_END = 3;

    private static String LML_ROWS_IN_MEM = " s:";
    private static String LML_CACHED_VALUES = " c:";
    private static String LML_INVOKED_MSG_FLUSH_SIZE = "LML2 f:";
    private static String LML_INVOKED_DONE_ROWS_IN_MEM = "LML3 s:";
    private static String OFM_INVOKED_MSG = "OFM s:";

    
    /**
     * Only the store and an empty in-progress blob list are set here; createDatabase and
     * connectDatabase build the page 0 copy, page table and cache later.
     */
    PsPersist(PhysicalStore store) {
        _store = store;
        _in_progress_blobs = new JrArray();
    }

    /**
     * Header validity is checked first; then, only when no encryption is configured, the stored
     * hash at P0_HASHED_PSWD must equal the hash of the configured password.
     */
    private static void authenticate(JrConfigPersistent config,
                                     byte[] p0) throws ULjException {
        verifyDatabaseValid(p0, config.getDatabaseName());

        if (config.getEncryption() == null) { // no encryption
            int hash = Utility.hash(config.getPassword());
            int current = Utility.unpackInt(p0, P0_HASHED_PSWD);
            if (current != hash) {
                authenticationFailure();
            }
        }
    }
    
    
    /**
     * Exchanges where two tables' data is stored: after the 8-byte schema blocks are swapped each
     * table is pointed at the other's old offset, so each keeps its own bytes at the other's
     * former place. The same is done for each pair of indexes with equal names, and finally the
     * two table ids are swapped in the page table.
     */
    @Override
    void swapTables(JrTable t1, JrTable t2) throws ULjException {

        PsTable tab1 = (PsTable) t1;
        PsTable tab2 = (PsTable) t2;

        int d1 = tab1.getSchemaDataOffset();
        int d2 = tab2.getSchemaDataOffset();

        swapPageData(d1, d2, 8);
        tab2.setSchemaData(d1);
        tab1.setSchemaData(d2);

        // swap index data

        int count1 = tab1.getIndexCount();
        // Indexes of tab1 with no same-named index in tab2 keep their schema data where it is.
        while (count1 > 0) {
            count1--;
            PsIndex index1 = (PsIndex) tab1.getIndex(count1);
            String name1 = index1.getName();

            int count2 = tab2.getIndexCount();
            while (count2 > 0) {
                count2--;
                PsIndex index2 = (PsIndex) tab2.getIndex(count2);
                String name2 = index2.getName();

                if (name1.equals(name2)) {
                    d1 = index1.getOffsetRootSchemaData();
                    d2 = index2.getOffsetRootSchemaData();
                    swapPageData(d1, d2, 8);
                    index1.setVolatileData(d2);
                    index2.setVolatileData(d1);
                    break;
                }
            }
        }

        // swap page table data

        short id1 = (short) tab1.getTableId();
        short id2 = (short) tab2.getTableId();
        _pt.swapTableId(id1, id2);
    }

    
    private static void authenticationFailure() throws ULjException {
        JrException.throwException(-103); // Invalid user ID or password
    }


    /**
     * Re-encrypts a shadow database under a new AES key; for other database types the method
     * returns after the argument checks without changing anything.
     */
    final void changeEncryptionKey(final String newKey) throws ULjException {
        final JrConfigPersistent oldConfig = getConfiguration();
        if (oldConfig.getEncryptionType() == 1) {
            JrException.throwException(-1109); // Feature not supported
        }
        if (newKey == null || newKey.length() == 0) {
            JrException.throwException(-840); // Kernel encryption error
        }

        if (_db_type == DB_TYPE_SHADOW) {

            final JrConfigPersistent newConfig;

            // Re-encrypt every data page with the new key

            newConfig = new JrConfigFile(oldConfig.getDatabaseName());
            newConfig.enableAesDBEncryption();
            newConfig.setEncryptionKey(newKey);
            newConfig.setPageSize(_page_size);
            newConfig.setupEncryption();

            // The corrupted bit is written under the old key before any data page changes, so an
            // interruption leaves page 0 reporting that the database needs recovery when
            // verifyNotCorrupted next reads it.
            verifyNotCorrupted(_page_0, _db_name);
            setCorruptedBit(_page_0, (byte) 1); // database starting update

            writeStore(oldConfig, _page_0, 0, 0, ENCRYPT_PAGE_0);

            int freeToBegin = 0;
            byte[] pgBuf = new byte[_page_size];
            byte[] fillBuf = new byte[_page_size];

            // Page 0 is skipped and only pages the page table reports as data pages are rewritten;
            // pages in state 1 are written from a zero-filled buffer instead of being read under
            // the old key.
            for (int i = freeToBegin + 1; i < _pt.getPageCount(); i++) {
                final int phys = _pt.getPhysPageNumber(i);
                final boolean needWriting = _pt.isDataPage(i);
                final byte curState = _pt.getState(i);
                if (needWriting) {

                    if (curState == 1) {
                        writeStore(newConfig, fillBuf, phys, i, false);
                    } else {
                        readStore(oldConfig, pgBuf, phys, i, ENCRYPT_PAGE_0);
                        writeStore(newConfig, pgBuf, phys, i, ENCRYPT_PAGE_0);
                    }
                }
            }

            // Switch the active configuration to the new key

            oldConfig.enableAesDBEncryption();
            oldConfig.setEncryptionKey(newKey);                        
            oldConfig.setupEncryption();
                
            setCorruptedBit(_page_0, (byte) 0); // updated completed
            writeStore(oldConfig, _page_0, 0, 0, ENCRYPT_PAGE_0);
        }
    }
    


    /**
     * When the transaction has a pending new row, the unpacked row is marked pending while keeping
     * its object id.
     */
    final JrRow completeUnpacking(JrRow row, Transaction transaction) throws ULjException {
        if (transaction.hasPendingNewRow()) {
            ((PsRow) row).setPendingStatusKeepID(true);
        }
        return row;
    }

    /**
     * Delete an object from its page, optionally following the chain of
     * blob links and deleting every linked object.
     */
    final boolean deleteFromPage(int object_id, boolean following_blob_links) throws ULjException {

        // A one-element array carries each chunk's link out of the three-argument delete, which
        // reads the 4-byte link at the start of the object before deleting it, so a blob chain is
        // removed chunk by chunk until a link of 0. Only the first delete's page-released flag is
        // returned.
        if (following_blob_links) {
            int[] p_link = new int[1];
            p_link[0] = 0;
            boolean released = deleteFromPage(object_id, true, p_link);

            while (p_link[0] != 0) {
                deleteFromPage(p_link[0], true, p_link);
            }
            return released;

        } else {
            return deleteFromPage(object_id, false, null);
        }
    }

    static int sFooFoo = 0;
    
    /**
     * Removes one object by marking its slot deleted and closing the gap its data leaves; the low
     * half of object_id is the slot position in the offset array, not the data offset. When every
     * slot on the page is then deleted, the page is released instead and true is returned.
     */
    final boolean deleteFromPage(int object_id, boolean get_next, int[] p_link)
            throws ULjException {
        boolean page_released = false;
        
        sFooFoo++;

        // Object id 0 names no object; it is also the link value that ends a blob chain.
        if (object_id == 0) {
            return page_released;
        }

        int page_no = pageNoFromObjectId(object_id);
        short offset = offsetFromObjectId(object_id);
        // Get page
        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);

        int row_offset = Utility.unpackShort(page, offset);
        int blob_link = 0;
        if (get_next) {
            blob_link = Utility.unpackInt(page, row_offset);
        }

        Utility.packShort(page, offset, (short) (RP_DELETED | row_offset));

        short row_count = Utility.unpackShort(page, OFFSET_ROW_COUNT);

        short num_deleted = (short) (Utility.unpackShort(page, OFFSET_NUM_DELETED) + 1);

        // The row ends where the nearest earlier live slot's data starts, or at the page end.
        int row_end = findRowEnd(page, offset);
        short row_length = (short) (row_end - row_offset);
        int free_space = _pt.getFreeSpace(page_no);

        if (num_deleted < row_count) {
            // compress the rows together

            int start_page = findStartOfRowsInPage(page, row_count);
            
            // Rows stored after this one sit lower in the page, so the bytes from the lowest row
            // start up to this row's start move up by row_length, copied from the top down so
            // nothing is overwritten. On a 1024-byte page with slot 8 at 1000 and slot 10 at 950,
            // deleting slot 8 gives a length of 24 and moves bytes 950..999 to 974..1023.
            for (int k = row_offset - 1; k >= start_page; k--) {
                page[k + row_length] = page[k];
            }

            // remove offsets for rows freed at end of page

            int num_offsets = (offset - OFFSET_ROW_OFFSETS) / ROW_OFFSET_SIZE;

            if (num_offsets == (row_count - 1)) { // last offset array entry
                for (int k = offset; k >= OFFSET_ROW_OFFSETS; k -= ROW_OFFSET_SIZE) {
                    int value = Utility.unpackShort(page, k);
                    if ((value & RP_DELETED) == 0) {
                        break;
                    }
                    row_count--;
                    num_deleted--;
                    free_space += ROW_OFFSET_SIZE;
                }
            }

            // adjust row start offsets

            int start_offsets = OFFSET_ROW_OFFSETS + row_count * ROW_OFFSET_SIZE;
            int start = offset + ROW_OFFSET_SIZE;

            for (int k = start; k < start_offsets; k += ROW_OFFSET_SIZE) {
                int value = Utility.unpackShort(page, k);
                if ((value & RP_DELETED) == 0) {
                    Utility.packShort(page, k, (short) (value + row_length));
                }
            }

            // save new row_count and num_deleted (no need to save row_offset)

            Utility.packShort(page, OFFSET_NUM_DELETED, num_deleted);
            Utility.packShort(page, OFFSET_ROW_COUNT, row_count);

            updateFreeSpace(page, page_no);
            _cache.markModified(page_i);
            _cache.unlock(page_i);

        } else { // only row on page
            page_released = true;
            _cache.unlock(page_i);
            releasePage(page_no);
        }

        if (get_next) {
            p_link[0] = blob_link;
        }

        return page_released;
    }

    /**
     * Delete the row from its page. Will set the row's object id to zero.
     */
    final int deleteFromPage(JrRow row) throws ULjException {
        // Returns -1 when the row's page survives; when the page was released it returns another
        // page of the same table to store rows in, or 0 if there is none, and a pending row whose
        // page was the one named by P0_PENDING_ROWS moves that field to the new page.
        int object_id = row.getObjectId();
        int page_no = pageNoFromObjectId(object_id);
        short table_no = _pt.getTableNumber(page_no);
        boolean released = deleteFromPage(object_id, false);
        int table_row_store = -1; // value not used if page not released

        if (released) {
            table_row_store = findNextPageForTable(page_no, table_no);

            int pending_store = Utility.unpackInt(_page_0, P0_PENDING_ROWS);
            // findNextPageForTable can wrap round to the released page itself, which happens when
            // it is page 1, and a released page must not become the row store.
            if (table_row_store == page_no) {
                table_row_store = 0; // don't care
            }
            if (row.hasPendingStatus() && pending_store == page_no) {
            	Utility.packInt(_page_0, P0_PENDING_ROWS, table_row_store);
            }
        }
        row.setObjectId(0);
        return table_row_store;
    }

    
    /**
     * Scans pages circularly from the one after page_no, wrapping from the last page to page 1 so
     * page 0 is never considered, and returns the first page of type 16, the type createRowPage
     * assigns, with the same table number, or 0.
     */
    private int findNextPageForTable(int page_no, int table_num) {
        int page_count = _pt.getPageCount();
        int next_page = 0;

        for (int i = page_no + 1; i != page_no; i++) {
            if (i == page_count) {
                i = 1; // don't consider page 0
            }

            if ( (_pt.getType(i) == 16) &&
                 (table_num == _pt.getTableNumber(i)) ) {
                next_page = i;
                break;
            }
        }
        return next_page;
    }

    
    /**
     * @return the cache index of a locked page that has enough space,
     * or -1 if no blob page was found
     */
    private int findPageToContainObject(int page_no, short space,
                                        boolean linking_in_new_page,
                                        int table_no, byte entry_type)
                                                throws ULjException {
        // Returns a locked cache index for a page with at least space bytes free, trying page_no
        // first, then pages in the cache, then every page from the highest number down, and
        // finally a reused or newly allocated page set up as an empty row page. The caller must
        // unlock the returned entry.
        int page_i = -1;
        int first_empty = -1;

        // With linking_in_new_page and no page yet, createRowPage starts a ring of one page that
        // links to itself.
        if (linking_in_new_page && page_no == 0) {
            page_no = createRowPage(table_no);
        }
        short free_space = _pt.getFreeSpace(page_no);

        int page_found = page_no;

        if (free_space < space) {
            short t_no = (short) table_no;
            boolean search_succeeded = false;

            // When linking, the searches are skipped so the object lands in a page spliced after
            // page_no and the ring stays in writing order.
            if (!linking_in_new_page) {

                /*
                 * search page cache
                 */

                int i = 0;
                while (i < _cache.getCount()) {
                    page_found = _cache.getLogicalPageNumber(i);
                    search_succeeded = _pt.pageCanContainObject(page_found, t_no, space,
                                                                 entry_type);
                    if (search_succeeded) {
                        break;
                    } else if (1 == _pt.getState(page_found)) {
                        first_empty = page_found;
                    }
                    i++;
                }

                /*
                 * exhaustive search
                 */

                if (!search_succeeded) {
                    page_found = _pt.getPageCount();
                    while (page_found > 0) {
                        page_found--;
                        search_succeeded = _pt.pageCanContainObject(page_found, t_no, space,
                                                                     entry_type);
                        if (search_succeeded) {
                            break;
                        }
                    }
                }
            }

            if (!search_succeeded) {
                // Callers asking for type 32 get -1 instead of a new page; closeBlobStore then
                // keeps the chunk on its own page.
                if (entry_type == 32) {
                	return -1;
                }

                // create new page

                if (first_empty == -1) {
                    page_i = allocateLogicalPage();
                    page_found = _cache.getLogicalPageNumber(page_i);
                } else {
                    page_found = first_empty;
                    setInitialPageState(page_found);
                    page_i = _cache.lock(page_found);
                }
                
                int next_page = 0;
                // The new page is spliced into the ring right after page_no: page_no's link now
                // names the new page and the new page takes over page_no's old link. For a ring A
                // -> A, adding B gives A -> B -> A.
                if (linking_in_new_page) {

                    int page_i2 = _cache.lock(page_no);
                    byte[] page = _cache.getCachedPage(page_i2);
                    next_page = Utility.unpackInt(page, 0);
                    Utility.packInt(page, 0, page_found);
                    _cache.markModified(page_i2);
                    _cache.unlock(page_i2);
                }

                setFreeSpaceOnEmptyPage(page_found);
                _pt.setTableNumberAndType(page_found, t_no, entry_type);

                byte[] page = _cache.getCachedPage(page_i);
                if (linking_in_new_page) {
                    initializeRowPage(page, next_page);
                } else {
                    initializeRowPage(page, 0);
                }

                _cache.markModified(page_i);
            }
        }

        // Paths that neither took the first page nor created one hold no lock yet, so the found
        // page is locked here.
        if (page_i == -1) {
            page_i = _cache.lock(page_found);
        }
        return page_i;
    }

    
    /**
     * Returns the offset held by the last live slot, which is the lowest row start in the page;
     * with no live slot it returns 0x8000, a value with RP_DELETED set.
     */
    private short findStartOfRowsInPage(byte[] page, short row_count)
    {
        short row_start = (short) 0x8000;
        int k = row_count;
        while (k > 0) {
            k--;
            row_start = Utility.unpackShort(page, OFFSET_ROW_OFFSETS + k * ROW_OFFSET_SIZE);
            if ((row_start & RP_DELETED) == 0) {
                break;
            }
        }
        return row_start;
    }

    /**
     * row_offset is a slot position; earlier slots hold rows stored higher in the page, so the
     * nearest earlier live slot's data start is this row's end. On a 1024-byte page with slot 8
     * live at 1000, slot 10 ends at 1000 and slot 8 ends at 1024.
     */
    final short findRowEnd(byte[] page, short row_offset)
    {
        short row_start = (short) 0x8000;
        int k = row_offset - ROW_OFFSET_SIZE;
        while ((row_start & RP_DELETED) != 0) {
            if (k < OFFSET_ROW_OFFSETS) {
                return (short) _page_size;
            }
            row_start = Utility.unpackShort(page, k);
            k -= ROW_OFFSET_SIZE;
        }
        return row_start;
    }


    /**
     * Releases the pages of the stored in-progress blob list and clears its page 0 field without
     * deleting the blobs those pages name; releaseInProgressBlobs also deletes them.
     */
    protected final void freeInProgressBlobs() throws ULjException {
        int page_no = Utility.unpackInt(_page_0, P0_IN_PROGRESS_BLOBS);
        int next_page_no;

        while (page_no != 0) {
            int page_i = _cache.lock(page_no);
            byte[] page = _cache.getCachedPage(page_i);
            next_page_no = Utility.unpackInt(page, OFFSET_BLOB_LINK);
            _cache.unlock(page_i);
            releasePage(page_no);
            page_no = next_page_no;
        }
        Utility.packInt(_page_0, P0_IN_PROGRESS_BLOBS, 0);
    }

    
    protected final JrConfigPersistent getConfiguration() {
        return (JrConfigPersistent) _db.getConfiguration();
    }

    
    /**
     * Reads the size from the configuration, which getTypeAndPageSize fills in from page 0 when a
     * store is opened.
     */
    final int getPageSize() {
        return getConfiguration().getPageSize();
    }

    
    /**
     * @return the pt
     */
    final PsPageTable getPageTable() {
        return _pt;
    }


    /**
     * Page 0 stores the page size divided by 32 in two bytes, so a stored 32 means 1024 bytes.
     */
    static int getPageSizeFromPageZero(byte[] page) {
        return Utility.unpackShort(page, P0_PAGE_SIZE) * 32;
    }

    
    /**
     * Reads page 0 directly from the store, then checks the password, the corrupted bit and the
     * page size in that order, records the page size in the configuration and returns the stored
     * database type byte.
     */
    static byte getTypeAndPageSize(PhysicalStore store,
                                   JrConfigPersistent config,
                                   byte[] p0) throws ULjException {
        readStore(store, config, p0, 0, ENCRYPT_PAGE_0);
        authenticate(config, p0);
        verifyNotCorrupted(p0, store.getDBName());

        int page_size = getPageSizeFromPageZero(p0);
        verifyPageSize(page_size, store.getDBName());
        config._page_size = page_size;
        
        return p0[P0_DB_TYPE];
    }


    /**
     * changeEncryptionKey and createStore set this byte to 1, and writePageZero and
     * changeEncryptionKey clear it.
     */
    static void setCorruptedBit(byte[] p0, byte value) {
        Utility.packByte(p0, P0_IS_CORRUPT, value);
        
    }
    
    
    static void verifyNotCorrupted(final byte[] p0, final String db_name) throws ULjException {
        if (p0[PsPersist.P0_IS_CORRUPT] == 1) {
            JrException.throwException(-1006, db_name); // Database needs recovery
        }
    }
    

    /**
     * 32736 is the largest multiple of 32 below 32768, so every in-page offset fits in the 15 bits
     * a row slot keeps beside RP_DELETED.
     */
    static void verifyPageSize(final int ps, final String db_name) throws ULjException {
        if (ps < 256 || ps > 32736) {
            JrException.throwException(-1006, db_name); // Database needs recovery
        }
    }

    
    /**
     * Header bytes 4 to 31 must all be zero, the version must lie in the accepted range, and its
     * last four digits must split into a middle pair from 1 to 12 and a final pair from 1 to 31;
     * 20081300 fails because its middle pair is 13. Only the one version that createStore writes
     * is then accepted, with a separate incompatibility error for any other.
     */
    static void verifyDatabaseValid(byte[] p0, String db_name) throws ULjException {
        for (int k = P0_FIXED_AREA; k > P0_HEADER; ) {
            k--;
            if (p0[k] != 0) {
                JrException.throwException(-1006, db_name); // Database damaged
            }
        }

        int version = Utility.unpackInt(p0, P0_DB_VERSION);
        
        if (version < 20080000 || version >= 30000000) {
            JrException.throwException(-1006, db_name); // Database damaged
        }
        int k = version % 10000;
        int month = k / 100;
        k -= month * 100;
        if (month > 0 && month <= 12) {
            if (k < 1 || k > 31) {
                JrException.throwException(-1006, db_name); // Database damaged
            }
        } else {
            JrException.throwException(-1006, db_name); // Database damaged
        }
        if (version != 20120410) {
            JrException.throwException(-1005, db_name); // Incompatible version
        }
    }


    /**
     * Write an object into space created in the given row page.
     * @return the object id of the written object
     */
    protected final int persistRow(byte[] page, int page_number, PsPersistent object,
                                   short space, int level, int queue, JrTable table)
                                                              throws ULjException {
        // Makes room for space bytes in the page, has the object write itself at the row offset
        // held in the new slot, and returns an object id naming that slot.
        short offset = createSpaceInRowPage(page, page_number, space, table);
        object.persist(page, Utility.unpackShort(page, offset), level, queue, table);
        return objectId(page_number, offset);
    }

    
    static int sFooBar = 0;
    
    
    /**
     * Reserves new_space bytes, which include the 2-byte slot, and returns the slot position; the
     * first deleted slot is reused when one exists, otherwise a slot is appended. A page whose
     * slots are all deleted is zeroed and treated as empty first.
     */
    private short createSpaceInRowPage(byte[] page, int page_no, short new_space, JrTable table) throws ULjException {
        sFooBar++;
        try {
        
        
        short offset;
        short rows_used = Utility.unpackShort(page, OFFSET_ROW_COUNT);
        short num_deleted = Utility.unpackShort(page, OFFSET_NUM_DELETED);

        if (rows_used == num_deleted && rows_used > 0) { // all rows deleted
            Utility.zeroByteArray(page, 0);
            rows_used = 0 ;
            num_deleted = 0;
            setFreeSpaceOnEmptyPage(page_no);
        }

        short free_space = _pt.getFreeSpace(page_no);


        // Reusing a deleted slot keeps slot order matching row order: all rows from the lowest
        // start up to the deleted slot's row end move down by the data length k2, opening a gap
        // that ends there, and later live slots drop by k2. With slot 8 deleted and slot 10 at 974
        // on a 1024-byte page, a 26-byte request moves 974..1023 down to 950..999 and gives slot 8
        // the offset 1000.
        if (num_deleted > 0) {
            offset = ROW_PAGE_OVERHEAD;
            for (int i = 0; i < rows_used; i++, offset += ROW_OFFSET_SIZE) {
                if ((Utility.unpackShort(page, offset) & RP_DELETED) != 0) {
                    break;
                }
            }

            // offset is now at the first deleted row offset

            int k = findRowEnd(page, offset);

            short k2 = (short) (new_space - ROW_OFFSET_SIZE);

            int row_start = findStartOfRowsInPage(page, rows_used);

            for (int i = row_start; i < k; i++) {
                page[i - k2] = page[i];
            }

            int k1 = ROW_PAGE_OVERHEAD + rows_used * ROW_OFFSET_SIZE;
            int k3 = offset + ROW_OFFSET_SIZE;

            for (int i = k3; i < k1; i += ROW_OFFSET_SIZE) {
                int row_off = Utility.unpackShort(page, i);
                if ((row_off & 0x8000) == 0) {
                    Utility.packShort(page, i, (short) (row_off - k2));
                }
            }

            Utility.packShort(page, offset, (short) (k - k2));
            Utility.packShort(page, OFFSET_NUM_DELETED, (short) (num_deleted - 1));

        } else { // no rows or no deleted rows yet
            // On an empty 1024-byte page with 1016 free, a new_space of 26 puts slot 8's row at 8
            // + 1016 - 26 + 2 = 1000, so its 24 bytes run to the page end; the next request of 52
            // then gets slot 10 at 10 + 990 - 52 + 2 = 950.
            offset = (short) ((rows_used * ROW_OFFSET_SIZE) + ROW_PAGE_OVERHEAD);

            short new_offset = (short) (offset + free_space - new_space + ROW_OFFSET_SIZE);

            Utility.packShort(page, offset, new_offset);
            Utility.packShort(page, OFFSET_ROW_COUNT, (short) (rows_used + 1));
        }
        // Free space is recomputed from the end of the slot array and the last slot's offset
        // rather than reduced by new_space.
        updateFreeSpace(page, page_no);
        return offset;
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("AT " + sFooBar);
            System.out.println(e.getMessage());
            e.printStackTrace();
            System.out.println("-------------------");
            throw e;
        }
    }

    
    /**
     * A row needs its data plus the 8-byte row page header to fit in one page, so a longer row is
     * rejected before any page is touched.
     */
    protected void verifyPageLargeEnough(JrTable table, short row_data_length) throws ULjException {

        if (_page_size < row_data_length + PsPersist.ROW_PAGE_OVERHEAD) {
            JrException.throwException(-1132, table.getName()); // Row too large for the page
        }
    }
    
    /**
     * @return the new object id
     */
    protected final int writeNewObject(int page_no, PsPersistent row, int level, int queue,
                                       JrTable table, int table_no) throws ULjException {
        return writeNewObject(page_no, row, level, queue, false, table, table_no);    }
    
    /**
     * @return the new object id
     */
    final int writeNewObject(int page_no, PsPersistent row, int level, int queue,
                             boolean linking_in_new_page, JrTable table, int table_no)
                                                                  throws ULjException {
        // The first persist call with a null page only measures the object, and 2 is added for its
        // slot. After writing, the page becomes the table's row store, the starting page that
        // completeBasicRowDownload and completeBlobFileDownload later pass in; pending rows and
        // transaction log entries, which live under their own table numbers, leave the row store
        // unchanged.
        short data_length;
        data_length = row.persist(null, 0, level, queue, table);
        data_length += 2; // room for the row offset entry
        verifyPageLargeEnough(table, data_length);
        int page_i = findPageToContainObject(page_no, data_length,
                                             linking_in_new_page, table_no,
                                             (byte) 16);
        byte[] page = _cache.getCachedPage(page_i);
        int phys_page = _cache.getLogicalPageNumber(page_i);
        int object_id = persistRow(page, phys_page, row, data_length, level, queue, table);

        if (table != null && table_no != PENDING_TABLE_NO && table_no != TRANS_LOG_TABLE_NO) {
            ((PsTable) table).setRowStore(phys_page);
        }
        _cache.markModified(page_i);
        _cache.unlock(page_i);
        return object_id;
    }

    
    /**
     * Formats a fresh type 32 page as a two-slot row page: slot 8 is marked deleted and holds the
     * position where data writing resumes, and slot 10 points at offset 12, where the chunk starts
     * with its 4-byte link set to 0. Because slot 8 is deleted, the chunk runs to the page end,
     * and data starts at 20 on a first page and at 16 on later ones. The page is returned locked.
     */
    private int allocateBlobPage(int table_no, boolean first_page)
                                      throws ULjException {
        short size_offset = OFFSET_ROW_OFFSETS;
        short link = OFFSET_ROW_OFFSETS + ROW_OFFSET_SIZE;
        short next_link = (short) (link + ROW_OFFSET_SIZE);
        short obj_offset;

        if (first_page) {
            obj_offset = (short) (next_link + OFFSET_BLOB_DATA_0);
        } else {
            obj_offset = (short) (next_link + OFFSET_BLOB_DATA_OTHERS);
        }

        int page_i = allocateLogicalPage();
        int blob_page_no = _cache.getLogicalPageNumber(page_i);
        byte[] page = _cache.getCachedPage(page_i);
        _pt.setTableNumberAndType(blob_page_no, (short) table_no,
                                  (byte) 32);

        Utility.packShort(page, link, next_link);
        Utility.packShort(page, size_offset, (short) (obj_offset | RP_DELETED));
        Utility.packInt(page, next_link, 0);
        Utility.packShort(page, OFFSET_NUM_DELETED, (short) 1);
        Utility.packShort(page, OFFSET_ROW_COUNT, (short) 2);
        updateFreeSpace(page, blob_page_no);
        return page_i;
    }

    
    /**
     * Reads the 4-byte link at OFFSET_BLOB_LINK of any page; releaseBlobPage uses it to step along
     * the in-progress blob list.
     */
    final int getNextBlobPage(int page_no) throws ULjException {
        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);
        int next_page = Utility.unpackInt(page, OFFSET_BLOB_LINK);

        _cache.unlock(page_i);
        return next_page;
    }

    
    final int releaseBlobPage(int page_no) throws ULjException {
        int next_page = getNextBlobPage(page_no);
        releasePage(page_no);
        return next_page;
    }
    

    /**
     * Delete all in-progress blob data
     */
    private boolean releaseInProgressBlobs() throws ULjException {
        // Deletes every blob chain named on the stored in-progress list pages, following each
        // chain's links, then releases the list pages themselves; returns true whenever at least
        // one list page existed.
        boolean released = false;
        int page_no = getP0Int(P0_IN_PROGRESS_BLOBS);
        while (page_no != 0) {
            int page_i = _cache.lock(page_no);
            byte[] page = _cache.getCachedPage(page_i);
            int blob_link;

            int offset = OFFSET_BLOB_ENTRIES;
            int num_entries = Utility.unpackInt(page, OFFSET_BLOB_NUM_ENTRIES);
            for (int i = 0; i < num_entries; i++, offset += 4) {
                blob_link = Utility.unpackInt(page, offset);
                boolean pending_destroy = deleteFromPage(blob_link, true);
                released = released || pending_destroy;
            }
            _cache.unlock(page_i);

            page_no = releaseBlobPage(page_no);
            released = true;
        }
        return released;
    }

    
    /**
     * Moves the last chunk of a finished blob, named by s._link as slot 10 of its page, while slot
     * 8 holds the end of its written data. If an existing type 32 page has room the chunk is
     * copied there and its own page released; otherwise it is moved to the end of its own page. In
     * both cases the previous chunk's link and, for a blob of one chunk, s._store are pointed at
     * the new place.
     */
    final void closeBlobStore(PsBlob.BlobOutputState s, int table_no)
            throws ULjException {
        int page_no = pageNoFromObjectId(s._link);
        short slot = offsetFromObjectId(s._link);

        short page_end = (short) (slot - ROW_OFFSET_SIZE);

        int page_i = _cache.lock(page_no);

        byte[] page = _cache.getCachedPage(page_i);

        short offset = Utility.unpackShort(page, slot);

        // With the chunk at 12 and slot 8 holding 312, offset_end is 300 bytes of link and data,
        // and 302 bytes are requested, the extra 2 for a slot.
        short offset_end = (short) ((Utility.unpackShort(page, page_end) & (short) 0x7FFF) - offset);
        short free_space = (short) (offset_end + ROW_OFFSET_SIZE);

        boolean original_last_link = s._store == s._link;

        final int page_to_write_to = findPageToContainObject(0, free_space,
                                                             false, table_no,
                                                             (byte) 32);

        if (page_to_write_to != -1) {
            int new_page_no = _cache.getLogicalPageNumber(page_to_write_to);
            byte[] new_page = _cache.getCachedPage(page_to_write_to);
            page_end = createSpaceInRowPage(new_page, new_page_no, free_space, null);
            int page_offset = Utility.unpackShort(new_page, page_end);

            System.arraycopy(page, offset, new_page, page_offset,
                             free_space - ROW_OFFSET_SIZE);

            int new_obj_id = objectId(new_page_no, page_end);
            if (original_last_link) {
                s._store = new_obj_id;
            }

            if (s._second_last_link != 0) {
                int page_no2 = pageNoFromObjectId(s._second_last_link);
                int page_i2 = _cache.lock(page_no2);
                byte[] page2 = _cache.getCachedPage(page_i2);
                offset = offsetFromObjectId(s._second_last_link);
                offset = Utility.unpackShort(page2, offset);
                Utility.packInt(page2, offset, new_obj_id);
                _cache.markModified(page_i2);
                _cache.unlock(page_i2);
            }
            updateFreeSpace(new_page, new_page_no);
            _cache.unlock(page_i);
            releasePage(page_no);
            _cache.markModified(page_to_write_to);
            _cache.unlock(page_to_write_to);

        } else {
            int original_offset = offset;
            // Moving the chunk to the page end makes it end at the page size, where findRowEnd
            // places the end of slot 10 while slot 8 is deleted; in the example the 300 bytes land
            // at 724..1023.
            int page_offset = _page_size - free_space + ROW_OFFSET_SIZE;

            System.arraycopy(page, original_offset, page,
                             page_offset, free_space - ROW_OFFSET_SIZE);
            Utility.packShort(page, slot, (short) page_offset);

            int new_obj_id = objectId(page_no, slot);

            // relink to the new position

            if (s._second_last_link != 0) {
                int page_no2 = pageNoFromObjectId(s._second_last_link);
                int page_i2 = _cache.lock(page_no2);
                byte[] page2 = _cache.getCachedPage(page_i2);
                offset = offsetFromObjectId(s._second_last_link);
                offset = Utility.unpackShort(page2, offset);
                Utility.packInt(page2, offset, new_obj_id);
                _cache.markModified(page_i2);
                _cache.unlock(page_i2);
            }

            if (original_last_link) {
                s._store = new_obj_id;
            }

            // Slot 8 stays deleted with the page size as its value, and updateFreeSpace then
            // counts everything between the slot array and 724, the 712 bytes from 12 to 724, as
            // free.
            Utility.packShort(page, page_end, (short) (_page_size | RP_DELETED));
            updateFreeSpace(page, page_no);
            _cache.markModified(page_i);
            _cache.unlock(page_i);
        }
    }

    
    /**
     * Starts a blob on a fresh first-chunk page and returns the object id of slot 10, the chunk;
     * writing resumes at the position slot 8 holds.
     */
    final int openBlobStore(int table_num) throws ULjException {
        int page_i = allocateBlobPage(table_num, true);
        int blob_page_no = _cache.getLogicalPageNumber(page_i);

        int blob_link = OFFSET_ROW_OFFSETS + ROW_OFFSET_SIZE;
        _cache.markModified(page_i);
        _cache.unlock(page_i);
        return objectId(blob_page_no, (short) blob_link);
    }

    
    /**
     * Appends length bytes from the stream to the blob whose last chunk is s._link, filling each
     * page to its end and chaining new pages as needed; when is_clob is set it returns the UTF-8
     * character count of the bytes written, otherwise 0.
     */
    final int writeBlobBytes(InputStream stream, int length,
                             PsBlob.BlobOutputState s, int table_no, boolean is_clob)
    throws ULjException, IOException{

        int num_utf8_chars = 0;	
        int size_offset = OFFSET_ROW_OFFSETS;
        int link = OFFSET_ROW_OFFSETS + ROW_OFFSET_SIZE;
        int next_link = link + ROW_OFFSET_SIZE;
        int page_no = pageNoFromObjectId(s._link);
        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);

        int offset = Utility.unpackShort(page, size_offset) & 0x7FFF;

        int blob_page_i = page_i;
        short range_stored;


        for (;;) {
            
            // The current page takes at most the bytes between the write position and the page
            // end; position 20 on a 1024-byte page takes up to 1004 bytes.
            range_stored = (short) Math.min(_page_size - offset, length);
            
            // Read the data from the stream.
            for (int got = 0, n; got < range_stored; got += n) {
                // InputStream.read may deliver fewer bytes than asked, so reading repeats until
                // the range is full or the stream reports its end.
                n = stream.read(page, offset + got, range_stored - got);
                if (n < 0) {
                    break;
                }
            }
            if(is_clob){
                num_utf8_chars += UTF8Support.UTf8Size(page, offset, range_stored);
            }
            
            length -= range_stored;
            if (length <= 0) {
                break;
            }

            // A full page gets slot 8 set to the page size, so readers see its chunk end at the
            // page end; s._second_last_link keeps this chunk so closeBlobStore can relink it when
            // the last chunk moves.
            Utility.packShort(page, size_offset, (short) (RP_DELETED | _page_size));

            s._second_last_link = objectId(page_no, (short) link);
            blob_page_i = allocateBlobPage(table_no, false);
            int blob_page_no = _cache.getLogicalPageNumber(blob_page_i);
            byte[]  new_page = _cache.getCachedPage(blob_page_i);

            // The full chunk's link at offset 12 now names slot 10 of the new page, the next
            // chunk.
            Utility.packInt(page, next_link, objectId(blob_page_no, (short) link));
            _cache.markModified(page_i);
            _cache.unlock(page_i);

            page = new_page;
            page_no = blob_page_no;
            page_i = blob_page_i;
            offset = Utility.unpackShort(new_page, size_offset) & 0x7FFF;
        }

        // The last page records where its data stops, which closeBlobStore later reads as the
        // chunk end.
        Utility.packShort(page, size_offset, (short) (RP_DELETED | (short) (offset + range_stored)));

        s._link = objectId(page_no, (short) link);

        _cache.markModified(blob_page_i);
        _cache.unlock(blob_page_i);
        
        return num_utf8_chars;
    }

    
    /**
     * Writes length as two bytes, high byte first, since OutputStream.write keeps only the low 8
     * bits of its argument; 300 is written as 1 then 44, and 2 is returned.
     */
    private static int writeLength(OutputStream stream, int length) throws IOException {
        stream.write((byte) (length >> 8));
        stream.write((byte) length);
        return 2;
    }


    /**
     * Copies length bytes of a blob from the position in s to the stream, each piece taken from
     * one chunk and preceded by its two-byte length, then a zero length; the result counts prefix
     * bytes too, so 300 bytes from one chunk give 2 + 300 + 2 = 304.
     */
    final int readBlobToSyncStream(OutputStream stream, int length,
                                   PsBlob.BlobInputState s) throws ULjException, IOException{

        int page_no;
        int size_offset;
        int offset;
        int page_i;
        byte[] page;
        int link;
        int range_stored;
        int row_end;
        int num_bytes = 0;

        while (length > 0) {
            page_no = pageNoFromObjectId(s._link);
            size_offset = offsetFromObjectId(s._link);
            page_i = _cache.lock(page_no);
            page = _cache.getCachedPage(page_i);

            offset = Utility.unpackShort(page, size_offset);
            link = Utility.unpackInt(page, offset);
            
            // s._chunk_offset is relative to the chunk start; reaching the chunk end moves s to
            // the next chunk at OFFSET_BLOB_DATA_OTHERS, just past its link.
            row_end = findRowEnd(page, (short) size_offset);

            range_stored = Math.min(length, row_end - s._chunk_offset - offset);

            num_bytes += writeLength(stream, range_stored);
            stream.write(page, offset + s._chunk_offset, range_stored);
            
            length -= range_stored;
            s._chunk_offset += range_stored;
            num_bytes += range_stored;

            if (s._chunk_offset == row_end - offset) {
                s._chunk_offset = OFFSET_BLOB_DATA_OTHERS;
                s._link = link;
            }
            _cache.unlock(page_i); 
        } 
        // a zero length terminates the data
        num_bytes += writeLength(stream, 0);
        return num_bytes;
    }

    
    /**
     * Same walk as readBlobToSyncStream but copying into the caller's buffer without prefixes; on
     * a 1024-byte page, a chunk at 12 read from chunk offset 4 yields up to 1024 - 4 - 12 = 1008
     * bytes before the next chunk is used.
     */
    final int readBlobBytes(byte[] buffer, int offset, int length,
                            PsBlob.BlobInputState s) throws ULjException {
        int page_no;
        int size_offset;
        int page_i;
        byte[] page;
        int row_offset;
        int link;
        int range_read;
        int row_end;

        int num_bytes = 0;
        while (length > 0) {
            page_no = pageNoFromObjectId(s._link);
            size_offset = offsetFromObjectId(s._link);
            page_i = _cache.lock(page_no);
            page = _cache.getCachedPage(page_i);
            row_offset = Utility.unpackShort(page, size_offset);
            link = Utility.unpackInt(page, row_offset);

            row_end = findRowEnd(page, (short) size_offset);

            range_read = Math.min(length, row_end - s._chunk_offset - row_offset);
            System.arraycopy(page, row_offset + s._chunk_offset, buffer, offset, range_read);
            
            length -= range_read;
            s._chunk_offset += range_read;
            offset += range_read;

            if (s._chunk_offset == row_end - row_offset) {
                s._chunk_offset = OFFSET_BLOB_DATA_OTHERS;
                s._link = link;
            }
            num_bytes += range_read;
            _cache.unlock(page_i);
        }
        return num_bytes;
    }

    
    /**
     * Returns one byte as an unsigned value from 0 to 255 and advances s, moving to the next chunk
     * at a chunk end as the bulk readers do.
     */
    final int readBlobByte(PsBlob.BlobInputState s) throws ULjException {
        int page_no = pageNoFromObjectId(s._link);
        int size_offset = offsetFromObjectId(s._link);
        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);
        int offset = Utility.unpackShort(page, size_offset);
        int link = Utility.unpackInt(page, offset);
        int row_end = findRowEnd(page, (short) size_offset);
        int ret_val = 0xff & page[s._chunk_offset + offset];

        s._chunk_offset++;
        if (s._chunk_offset == row_end - offset) {
            s._chunk_offset = OFFSET_BLOB_DATA_OTHERS;
            s._link = link;
        }
        _cache.unlock(page_i);
        return ret_val;
    }

    
    /**
     * object_id names the first chunk's slot, whose value gives the chunk start; the total length
     * is kept 4 bytes into that chunk.
     */
    final void writeBlobLength(int object_id, int length) throws ULjException {
        int page_no = pageNoFromObjectId(object_id);

        short offset = offsetFromObjectId(object_id);

        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);
        offset = Utility.unpackShort(page, offset);
        Utility.packInt(page, offset + OFFSET_BLOB_LENGTH, length);
        _cache.markModified(page_i);
        _cache.unlock(page_i);
    }

    
    final int readBlobLength(int object_id) throws ULjException {
        int page_no = pageNoFromObjectId(object_id);

        short offset = offsetFromObjectId(object_id);

        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);
        offset = Utility.unpackShort(page, offset);
        int length = Utility.unpackInt(page, offset + OFFSET_BLOB_LENGTH);
        _cache.unlock(page_i);

        return length;
    }

    
    /**
     * The character count is kept OFFSET_CLOB_CHAR_COUNT, 8 bytes, into the first chunk.
     */
    final void writeClobCharCount(int object_id, int length) throws ULjException {
        int page_no = pageNoFromObjectId(object_id);

        short offset = offsetFromObjectId(object_id);

        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);
        offset = Utility.unpackShort(page, offset);
        Utility.packInt(page, offset + OFFSET_CLOB_CHAR_COUNT, length);
        _cache.markModified(page_i);
        _cache.unlock(page_i);
    }

    
    final int readClobCharCount(int object_id) throws ULjException {
        int page_no = pageNoFromObjectId(object_id);

        short offset = offsetFromObjectId(object_id);

        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);
        offset = Utility.unpackShort(page, offset);
        int length = Utility.unpackInt(page, offset + OFFSET_CLOB_CHAR_COUNT);
        _cache.unlock(page_i);

        return length;
    }

    
    /**
     * The page comes back zeroed in the cache with table number -1; callers set its table and type
     * and unlock the entry.
     */
    protected final int allocateLogicalPage() throws ULjException {
        return setAllocatedPage(_pt.findFreeLogicalPage());
    }

    
    /**
     * Allocate a chunk of schema data of the given size from the free
     * chunk lists of the schema data pages.
     *
     * @return object id of the allocated chunk
     */
    final int allocateSchemaData(final int size) throws ULjException {

        // First-fit allocation over the free chunk lists of the chain of schema data pages
        // starting at P0_SCHEMA_DATA; when no page has a chunk of size bytes, a new schema data
        // page is linked to the end of the chain and searched next. The chunk is zeroed and
        // returned as an object id whose low half is its byte offset.
        int page_no = Utility.unpackInt(_page_0, P0_SCHEMA_DATA);

        for (;;) {
            final int schema_page_i = _cache.lock(page_no);
            final byte[] schema_page = _cache.getCachedPage(schema_page_i);

            final int before_root_offset = OFFSET_SCHDATA_FREE;
            // before_offset is where the link to the current chunk is stored: the list head at 4
            // at first, then the previous chunk's start, since a chunk's link occupies its first 4
            // bytes.
            int before_offset = before_root_offset;
            int root_offset = Utility.unpackInt(schema_page, OFFSET_SCHDATA_FREE);

            while (root_offset != 0) {
                final int new_root = Utility.unpackInt(schema_page,
                                                       root_offset + OFFSET_SD_FREE_CHUNK_LINK);
                final int free_chunk_size = Utility.unpackInt(schema_page,
                                                        root_offset + OFFSET_SD_FREE_CHUNK_SIZE);

                if (free_chunk_size >= size) {
                    final int free_chunk_leftover = free_chunk_size - size;
                    // A free chunk of 100 bytes at 12 asked for 8 leaves 92, so a 92-byte chunk at
                    // 20 takes its place in the list and 12 is returned; a leftover under 8 bytes
                    // cannot hold a free chunk header, so then the whole chunk is unlinked.
                    if (free_chunk_leftover >= OFFSET_SD_FREE_CHUNK_MIN_SIZE) {
                        // split chunk
                        final int split = root_offset + size;
                        Utility.packInt(schema_page, split + OFFSET_SD_FREE_CHUNK_LINK,
                                        new_root);
                        Utility.packInt(schema_page, split + OFFSET_SD_FREE_CHUNK_SIZE,
                                        free_chunk_leftover);

                        Utility.packInt(schema_page, before_offset, split);

                    } else {
                        // remove chunk
                        int old_root = Utility.unpackInt(schema_page, root_offset +
                                                         OFFSET_SD_FREE_CHUNK_LINK);
                        Utility.packInt(schema_page, before_offset, old_root);
                    }

                    _cache.markModified(schema_page_i);

                    int root = size;
                    while (root > 0) {
                        --root;
                        schema_page[root + root_offset] = 0;
                    }

                    _cache.unlock(schema_page_i);

                    return objectId(page_no, (short) root_offset);
                }

                before_offset = root_offset;
                root_offset = new_root;
            }

            root_offset = Utility.unpackInt(schema_page, OFFSET_SCHDATA_LINK);

            if (root_offset == 0) {
                root_offset = createSchemaDataPage();
                Utility.packInt(schema_page, OFFSET_SCHDATA_LINK, root_offset);
                _cache.markModified(schema_page_i);
            }

            _cache.unlock(schema_page_i);
            page_no = root_offset;
        }
    }


    /**
     * For internal use only.
     */
    private int allocateSchemaDataObjectId(final int size) throws ULjException {
        // Bump-allocates size bytes from the _schema_data cursor without consulting any free list,
        // moving to the next linked schema data page at offset 8 when the current page cannot fit
        // them; returns the cursor as it was before the bump.
        int page_no = pageNoFromObjectId(_schema_data);
        int offset = offsetFromObjectId(_schema_data);
        
        while (true) {
            if (offset + size <= _page_size) {
                int ret = _schema_data;
                _schema_data = objectId(page_no, (short) (offset + size));
                return ret;
            } else {
                int lock = _cache.lock(page_no);
                byte[] page = _cache.getCachedPage(lock);
                page_no = Utility.unpackInt(page, OFFSET_SCHDATA_LINK); 
                _cache.unlock(lock);
                offset = OFFSET_SCHDATA_ALLOC;
                _schema_data = objectId(page_no, OFFSET_SCHDATA_ALLOC);
            }
        }
    }

    
    /**
     * Starts a schema data page with no next page and a single free chunk covering offset 8 to the
     * page end, 1016 bytes on a 1024-byte page.
     */
    protected final int createSchemaDataPage() throws ULjException {
        int lock = allocateLogicalPage();
        byte[] schdata = _cache.getCachedPage(lock);
        Utility.packInt(schdata, OFFSET_SCHDATA_LINK, 0);
        Utility.packInt(schdata, OFFSET_SCHDATA_FREE, OFFSET_SCHDATA_ALLOC);
        Utility.packInt(schdata, OFFSET_SCHDATA_ALLOC + OFFSET_SD_FREE_CHUNK_LINK, 0);
        Utility.packInt(schdata, OFFSET_SCHDATA_ALLOC + OFFSET_SD_FREE_CHUNK_SIZE,
                        _page_size - OFFSET_SCHDATA_ALLOC);
        _cache.markModified(lock);
        int schemadata_page = _cache.getLogicalPageNumber(lock);
        _cache.unlock(lock);
        return schemadata_page;
    }


    /**
     * Creates the first schema data page, records it in page 0 and points the bump cursor at its
     * allocation area.
     */
    private void createSchemaData() throws ULjException {
        final int page_no = createSchemaDataPage();
        Utility.packInt(_page_0, PsPersist.P0_SCHEMA_DATA, page_no);
        _schema_data = objectId(page_no, OFFSET_SCHDATA_ALLOC);
    }


    /**
     * page_no is 1 for a new store and the stored P0_NUM_PAGES when opening. The index cache
     * depends on rowLimiting, so setRowLimiting must run first; it is sized to twice the number of
     * pages the configured cache bytes hold, so 65536 bytes of 1024-byte pages give 128. The node
     * map exists only for lazy loading, while a row map of one kind is created whenever the store
     * is opened or loads lazily.
     */
    protected final void createStoreInternals(JrConfigPersistent config,
                                              int page_no,
                                              boolean open) {
        _pt = new PsPageTable(this, page_no);
        _cache = new PsCache(config, this, _page_size);

        if (rowLimiting()) {
            int cache_size = config.getCacheSize() / _page_size;
            _index_cache = new IndexCache(cache_size * 2);
        }

        // create node and row maps when opening or when indexes are lazily loaded

        boolean lazy_load = config.getLazyLoadIndexes();
        if (open || lazy_load) {
            initializeIndexNodeMap(lazy_load);
            initializeRowMap(lazy_load);
        }
    }
    
    
    /**
     * Rounds the configured page size up to a multiple of 32, so 1000 becomes 1024, to allow
     * storing it as a count of 32-byte units; with no page 0 supplied and encryption configured,
     * the store is asked to write its first page 0 from the blank buffer.
     */
    final void createStorePage0(JrConfigPersistent config, byte[] p0) throws ULjException {
        _page_size = ((config.getPageSize() + 31) / 32) * 32;
        _page_0 = new byte[_page_size];
        
        if (p0 == null) {
            EncryptionControl control = config.getEncryption();

            if (control != null) {
                _store.writeFirstPage0(_page_0, control);
            }
        } else {
            System.arraycopy(p0, 0, _page_0, 0, p0.length);
        } 
    }
    
    
    /**
     * Builds a new store: page 0 is reserved in the page table, then the password hash (only
     * without encryption), the version, two pages from findSystemFreePage, the page size in
     * 32-byte units and empty list heads are written into page 0. The first schema data page is
     * created, the corrupted bit is set when writeAtEnd is configured, and flushToDisk writes
     * everything.
     */
    protected final void createStore(JrConfigPersistent config) throws ULjException {
        createStorePage0(config, null);
        _store.setStaticHeaderSize(P0_FIXED_AREA);
        createStoreInternals(config, 1, false);
        _pt.storeStateAndPage(0, (byte) 0, 0);

        if (null == config.getEncryption()) {
            Utility.packInt(_page_0, P0_HASHED_PSWD, Utility.hash(config.getPassword()));
        }
        Utility.packInt(_page_0, P0_DB_VERSION, 20120410);

        Utility.packInt(_page_0, P0_PAGE_TABLE_0, _pt.findSystemFreePage());
        Utility.packInt(_page_0, P0_PAGE_TABLE_1, _pt.findSystemFreePage());
        Utility.packShort(_page_0, P0_PAGE_SIZE, (short) (_page_size / 32));
        Utility.packInt(_page_0, P0_IN_PROGRESS_BLOBS, 0);
        Utility.packInt(_page_0, P0_TEMP_TABLES_START, 0);
        Utility.packInt(_page_0, P0_TRANS_LOG_START, 0);
        Utility.packInt(_page_0, P0_UNCOMMIT_LOG_START, 0);
        Utility.packInt(_page_0, P0_COMMIT_COUNT, 0);
        Utility.packInt(_page_0, P0_CHECKPOINT_ID, 0);
        Utility.packInt(_page_0, P0_COUNTER, 0);
        _page_0[P0_DB_TYPE] = _db_type;
        createSchemaData();

        if (config.writeAtEnd()) {
            setCorruptedBit(_page_0, (byte) 1);
        }
        flushToDisk(config);
    }


    /**
     * A new row page links to itself, forming a ring of one page into which
     * findPageToContainObject can splice more pages; it is given type 16 and unlocked before its
     * number is returned.
     */
    protected final int createRowPage(int table_no) throws ULjException {
        int page_i = allocateLogicalPage();
        int page_no = _cache.getLogicalPageNumber(page_i);
        byte[] page = _cache.getCachedPage(page_i);
        initializeRowPage(page, page_no);
        setFreeSpaceOnEmptyPage(page_no);
        _pt.setTableNumberAndType(page_no, (short) table_no, (byte) 16);
        _cache.markModified(page_i);

        _cache.unlock(page_i);
        return page_no;
    }
    

    abstract void flushToDisk(JrConfigPersistent config) throws ULjException;

    
    /**
     * Allocates a page of type 64 for a B-tree node and returns its number unlocked, without
     * writing any node data.
     */
    final int getNewBtreePageId(int table_no) throws ULjException {
        int page_i = allocateLogicalPage();
        int page_number = _cache.getLogicalPageNumber(page_i);
        _pt.setTableNumberAndType(page_number, table_no, (byte) 64);
        _cache.unlock(page_i);
        return page_number;
    }
    

    protected final int getP0Int(int position) {
        return Utility.unpackInt(_page_0, position);
    }
    
    
    protected final byte getP0Byte(int position) {
        return Utility.unpackByte(_page_0, position);
    }
    
    
    /**
     * @return the pageCount
     */
    @Override
    int getPageCount() {
        return _pt.getPageCount();
    }
    

    @Override
    int getPageReads() {
        return _store.getPageReads();
    }
    

    @Override
    int getPageWrites() {
        return _store.getPageWrites();
    }
    

    /**
     * Initialize a page to be a valid row page.  May be used by
     * subclasses direct access to cached pages.
     *
     * @param p valid page buffer
     * @param link_page the page to store in the link field; a value
     * of 0 leaves the page unlinked.
     */
     protected final void initializeRowPage(byte[] p, int link_page) throws ULjException {
        // The whole page is zeroed, and the 4-byte write at OFFSET_ROW_COUNT covers both the slot
        // count and the deleted count.
        Utility.zeroByteArray(p);
        int next_page = 0;
        if (link_page != 0) {
            next_page = link_page;
        }
        Utility.packInt(p, OFFSET_ROW_LINK, next_page);
        Utility.packInt(p, OFFSET_ROW_COUNT, 0);
    }
     

    /**
     * On open, unpacks each temporary table stored on the temp table ring and releases it,
     * unlocking the page around each release and locking it again. The walk starts at the page
     * named in page 0 and follows links until it returns there; if any table was found, every page
     * with that page's table number is released and the field cleared.
     */
    private boolean deleteTempTables(PsUnpack unpack) throws ULjException {
        // release temporary tables

        int last_page = getP0Int(P0_TEMP_TABLES_START);
        int page_no = last_page;
        boolean released = false;

        while (page_no != 0) {
            int page_i = _cache.lock(page_no);
            byte[] page = _cache.getCachedPage(page_i);
            unpack.setPage(page);

            short row_offset;
            short row_count = Utility.unpackShort(page, OFFSET_ROW_COUNT);
            int offset = OFFSET_ROW_OFFSETS;

            for (int i = 0; i < row_count; i++, offset += ROW_OFFSET_SIZE) {
                row_offset = Utility.unpackShort(page, offset);
                if ((row_offset & RP_DELETED) == 0) {
                    unpack.setObjectId(objectId(page_no, (short) offset));
                    unpack.setOffset(row_offset);

                    PsTable temp_table = new PsTable(_db, "", false, 0, 0);
                    temp_table.setFlags((short) (temp_table.getFlags() | 8));
                    temp_table.unpack(unpack);
                    _cache.unlock(page_i);
                    temp_table.release();
                    page_i = _cache.lock(page_no);
                    page = _cache.getCachedPage(page_i);
                    released = true;
                }
            }

            page_no = Utility.unpackInt(page, OFFSET_BLOB_LINK);

            _cache.unlock(page_i);
            if (page_no == last_page) {
                break;
            }
        }
        
        if (released) {
            releasePagesForSameTable(last_page);
            Utility.packInt(_page_0, P0_TEMP_TABLES_START, 0);
        }
        return released;
    }
    
    
    protected final PhysicalStore getStore() {
        return _store;
    }

    
    /**
     * Loads one node of a lazily loaded index: children and leaf siblings become nodes from the
     * node map or new unloaded nodes carrying only a page id, and rows become proxies holding
     * object ids. With reference counting, a row already in the row map is reused so one object id
     * maps to one row object.
     */
    final void loadBtNode(PsIndex.BTNodePs node, PsIndex index, PsUnpack unpack, PsTable table)
                throws ULjException {
        
        int page_no = node.getPageID();
        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);

        Utility.unpackShort(page, BT_SIZE);
        byte flags = Utility.unpackByte(page, BT_FLAGS);

        boolean is_root = JrIndex.BTNode.isRoot(flags);        
        boolean is_leaf = JrIndex.BTNode.isLeaf(flags);
        short count = Utility.unpackShort(page, BT_COUNT);

        index.allocateNode(node, flags, (PsIndex.BTNodePs) node.getParentProxy());

        boolean rc = node.isReferenceCounting();
        
        if (is_root) {
            index._level = node.getLevel();
        } else if (is_leaf) {
            node.setLeft(this, searchNodeID(Utility.unpackUShort(page, BT_LEFT), index));
            node.setRight(this, searchNodeID(Utility.unpackUShort(page, BT_RIGHT), index));
        }

        int offset = BT_DATA_INODE;
        if (is_root) {
            offset = BT_DATA_ROOT;
        } else if (is_leaf) {
            offset = BT_DATA_LEAF;
        }

        try {

            offset = node.loadHash(page, offset, count);

            // Leaves store count + 1 row ids, while root and inner nodes store count.
            int num_rows = !is_leaf ? (int) count : count + 1;
            for (int i = 0; i < num_rows; i++) {
                int object_id = Utility.unpackInt(page, offset);
                JrRow row;

                // Object id 2 stands for the shared dummy after row instead of a stored row;
                // storeBtNode writes 2 for it.
                if (object_id == 2) {

                    row = JrIndex.getDummyAfterRow();

                } else {

                    if (rc) {
                        row = searchRowID(object_id);
                        if (row == null) {
                            row = new PsRow(table, object_id);
                        }
                        ((PsRow) row).recordRowID();
                    } else {
                        row = new PsRow(table, object_id);
                    }
                }

                node.loadRow(row, i);
    
                offset += BT_ROWID_SIZE;
            }

            // Inner nodes hold count + 1 child page ids of 2 bytes each, read unsigned.
            if (!is_leaf) {
                for (int i = 0; i <= count; i++) {
                    node.loadChild(this, searchNodeID(Utility.unpackUShort(page, offset),
                                                      index), i);
                    offset += BT_CHILD_SIZE;
                }
            }

        } finally {
            // The page is unlocked even when a row or node lookup throws.
            _cache.unlock(page_i);
            _cache.resetLastRefed(page_i);
        }
    }

    
    /**
     * Loads an index subtree depth first and returns the last leaf visited, so the caller can keep
     * linking leaves left to right. Rows are read from their row pages when next_index is null and
     * must already be in the row map otherwise. row_proxy is the row the parent supplies for this
     * subtree, and it fills a leaf's last row position instead of the stored id.
     */
    final PsIndex.BTNodePs loadBtNode(PsIndex.BTNodePs node, PsIndex index, PsIndex next_index,
                                      PsRow next_row, PsUnpack unpack, PsTable table,
                                      PsIndex.BTNodePs prev_node, JrRow row_proxy)
                                      throws ULjException {
        int page_no = node.getPageID();
        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);

        Utility.unpackShort(page, BT_SIZE);
        byte flags = Utility.unpackByte(page, BT_FLAGS);
        boolean is_root = JrIndex.BTNode.isRoot(flags);        
        boolean is_leaf = JrIndex.BTNode.isLeaf(flags);
        short count = Utility.unpackShort(page, BT_COUNT);

        index.allocateNode(node, flags, (PsIndex.BTNodePs) node.getParentProxy());

        // Without active persistence the in-memory tree keeps no page ids and, below, no row
        // object ids.
        if (!hasActivePersistence()) {
            node.setPageID(this, 0);
        }
        
        // The stored left id only tells whether this leaf has a left neighbour; the neighbour
        // linked is the previous leaf reached in this walk.
        if (is_leaf && !is_root) { // leaves are linked in left/right order
            int left_id = Utility.unpackUShort(page, BT_LEFT);
            if (left_id != 0) {
                prev_node.setRight(this, node);
                node.setLeft(this, prev_node);
            }
            prev_node = node;
        }

        // 5 is BT_DATA_INODE, the data start for inner nodes.
        int offset = 5;
        if (is_root) {
            offset = BT_DATA_ROOT;
        } else if (is_leaf) {
            offset = BT_DATA_LEAF;
        }

        try {

            offset = node.loadHash(page, offset, count);

            boolean reg_index = node.isReferenceCounting() ||
            	!table.isSystemOrTemporary();

            for (int i = 0; i < count; i++) {
                int object_id = Utility.unpackInt(page, offset);
                JrRow row;

                if (object_id == 2) {

                    row = JrIndex.getDummyAfterRow();

                } else if (next_index == null) {
                	
                    next_row = (PsRow) table.createRow();
                    loadPsRow(object_id, next_row, unpack, table);
                    if (reg_index) {
                    	next_row.recordRowID();
                    }
                    row = next_row;

                    if (!hasActivePersistence()) {
                        next_row.setObjectId(0);
                    }
                } else { // synchronization
                    row = searchRowID(object_id);

                    if (row == null) {
                        JrException.throwException(-300, // Not found
                                "T:" + table.getName() +
                                " I:" + index.getName() +
                                " R:" + object_id);
                    }
                }

                node.loadRow(row, i);
    
                offset += BT_ROWID_SIZE;
            }

            // The stored extra leaf row id is skipped because row_proxy takes its place.
            if (is_leaf) {
                node.loadRow(row_proxy, count);
                offset += BT_ROWID_SIZE;
            }

            if (!is_leaf) {
                for (int i = 0; i <= count; i++) {
                	int page_id = Utility.unpackUShort(page, offset);
                    PsIndex.BTNodePs child = (PsIndex.BTNodePs) index.allocateNode();
                    
                    child.setPageID(this, page_id);
                    node.loadChild(this, child, i);
                    child.setParent(this, node);
                    
                    // Child i receives this node's row i and the last child receives this node's
                    // own row_proxy.
                    prev_node = loadBtNode(child, index, next_index,
                                           next_row, unpack, table,
                                           prev_node, i == count ? row_proxy :
                                           node.getRowProxy(i));

                    offset += BT_CHILD_SIZE;
                }
            }

        } finally {
            _cache.unlock(page_i);
            _cache.resetLastRefed(page_i);
        }
        return prev_node;
    }
    

    /**
     * A negative index from lockPsRowPage is negated and the page is then read without being
     * unlocked afterwards; a slot marked deleted ends in a not-found error.
     */
    final void loadPsRow(int object_id, PsRow row, PsUnpack unpack, JrTable table) throws ULjException {
        int use_cache = 1;
        int page_no = pageNoFromObjectId(object_id);

        int page_i = _cache.lockPsRowPage(page_no);
        if (page_i < 0) {
            page_i = -page_i;
            use_cache = 0;
        }
        byte[] page = _cache.getCachedPage(page_i);
        unpack.setObjectId(object_id);
        unpack.setPage(page);

        short offset = Utility.unpackShort(page, offsetFromObjectId(object_id));
        if ((offset & RP_DELETED) != 0) {
            if (use_cache == 1) {
                _cache.unlock(page_i);
            }
            JrException.throwException(-300, // ERR_NOT_FOUND
                                       "loadPsRow object_id=" + object_id);
        }
        unpack.setOffset(offset);
        unpack.setTable((PsTable) table);
        row.unpack(unpack);

        if (use_cache == 1) {
            _cache.unlock(page_i);
        }
    }
        
    
    /**
     * Page number in the high 16 bits and offset in the low 16: page 3 with offset 12 gives
     * 196620, and pageNoFromObjectId recovers only the low 16 bits of the page number.
     */
    private static int objectId(int page_no, short offset) {
        return (page_no << 16) + offset;
    }

    
    /**
     * XOR with the high half clears it, leaving the low 16 bits, so 196620 gives 12; offsets of
     * 32768 or more come back negative from the cast.
     */
    protected static short offsetFromObjectId(int object_id) {
        return (short) (((object_id >>> 16) << 16) ^ object_id);
    }

    
    /**
     * The unsigned shift makes 196620 give 3 and keeps a set top bit from producing a negative
     * page number.
     */
    static int pageNoFromObjectId(int object_id) {
        return object_id >>> 16;
    }

    
    /**
     * called after loading page 0
     */
    protected void openStore(JrConnection conn, JrConfigPersistent config) throws ULjException {
        // Opens a store whose page 0 is already loaded, in this order: page table, system tables,
        // temporary tables, indexes of user tables, committed and uncommitted transaction logs,
        // rollback of uncommitted transactions, release of in-progress blobs, then a checkpoint if
        // anything was removed. A failure closes the store before the exception propagates.
        boolean table_deleted = false;

        try {
            
            _store.setPageSize(_page_size);
            _store.setStaticHeaderSize(P0_FIXED_AREA);

            createStoreInternals(config, getP0Int(P0_NUM_PAGES), true);
            _page_0[P0_DB_TYPE] = _db_type;
            _pt.load(config);

            // read tables; indexes of non-system tables are loaded below
            int version = Utility.unpackInt(_page_0, P0_DB_VERSION);
            _schema_data = objectId(Utility.unpackInt(_page_0, P0_SCHEMA_DATA),
                                       OFFSET_SCHDATA_ALLOC);

            _db.loadSystemTables(conn, version);
            table_deleted = deleteTempTables(new PsUnpack(_db)) || table_deleted;

            int table_num = 0;
            PsTable table;
            while ((table = _db.getLogicalTable(table_num)) != null) {

                if (!table.isSystemTable()) {

                    table.loadIndexes(this, config.getLazyLoadIndexes());

                    if (_row_map != null) {
                        _row_map.tableLoaded();
                    }
                }

                table_num++;
            }

            if (_row_map != null) {
                _row_map.beginPhase2();
            }        

            TransactionLogDb transaction_db_db = _db.getTransactionLog();

            int transaction_checkpoint = getP0Int(P0_CHECKPOINT_ID);

            // load the persistent transactions (if there are any)
            getTransactions(P0_TRANS_LOG_START, transaction_db_db);

            TransactionLogConnection uncommitted_transaction_log =
                                TransactionLogConnection.allocate();


            getTransactions(P0_UNCOMMIT_LOG_START, uncommitted_transaction_log);


            // merge the transaction log with the uncommitted log
            transaction_db_db.coalesceLogs(uncommitted_transaction_log);

            endRowMapPhase2();
            // Uncommitted transactions are rolled back newest first, after the logs are merged and
            // after the row map has left its loading phase.
            for (int i = uncommitted_transaction_log.count(); i > 0; ) {
                i--;
                uncommitted_transaction_log.getTransaction(i).rollback(_db);
                table_deleted = true;
            }

            // release any in-progress blobs
            table_deleted = releaseInProgressBlobs() || table_deleted;

            if (table_deleted) {
                _db.checkpoint(0);
            }

            int commit_count = Utility.unpackInt(_page_0, P0_COMMIT_COUNT);
            _db.setCommitCount(commit_count);

        } catch (ULjException e) {
            _store.close();
            throw e;
        }
    }


    /**
     * Return a chunk of schema data to the free chunk list of its page,
     * merging it with adjacent free chunks.
     */
    void freeSchemaChunk(int object_id, int length) throws ULjException {
        // Returns length bytes at object_id to its page's free list, absorbing any free chunk that
        // ends where it starts or starts where it ends, and appends the merged chunk to the list's
        // tail. With a 16-byte free chunk at 40, freeing 8 bytes at 56 removes that chunk and
        // appends one 24-byte chunk at 40.
        final int data_page_no = pageNoFromObjectId(object_id);
        final int offset = offsetFromObjectId(object_id);
        final int page_i = _cache.lock(data_page_no);
        final byte[] page = _cache.getCachedPage(page_i);

        final int root_offset = OFFSET_SCHDATA_FREE;
        int before_offset = 0;
        int size = length;
        int release_offset = offset;
        int release_end = release_offset + size;
        int root_offset_val = Utility.unpackInt(page, root_offset);

        while (root_offset_val != 0) {
            final int new_root = Utility.unpackInt(page,
                                          root_offset_val + OFFSET_SD_FREE_CHUNK_LINK);

            final int free_chunk_size = Utility.unpackInt(page,
                                          root_offset_val + OFFSET_SD_FREE_CHUNK_SIZE);
            // merge with an adjacent free chunk
            if (release_end == root_offset_val) {
                release_end = root_offset_val + free_chunk_size;
            } else if (root_offset_val + free_chunk_size == release_offset) {
                release_offset = root_offset_val;
            } else { // not merged
                before_offset = root_offset_val;
                root_offset_val = new_root;
                continue;
            }
            size += free_chunk_size;

            // A merged chunk is unlinked by pointing the link that led to it, either the list head
            // or the previous kept chunk's link, at its successor.
            int offset_free = before_offset == 0 ? root_offset: before_offset +
                                                      OFFSET_SD_FREE_CHUNK_LINK;

            Utility.packInt(page, offset_free, new_root);
            root_offset_val = new_root;
        }
        if (before_offset == 0) {
            Utility.packInt(page, root_offset, release_offset);
        } else {
            Utility.packInt(page, before_offset + OFFSET_SD_FREE_CHUNK_LINK, release_offset);
        }
        Utility.packInt(page, release_offset + OFFSET_SD_FREE_CHUNK_LINK, 0);
        Utility.packInt(page, release_offset + OFFSET_SD_FREE_CHUNK_SIZE, size);

        _cache.markModified(page_i);
        _cache.unlock(page_i);
    }

    
    /**
     * Reads with the current IV counter of the logical page without changing it, using counter 0
     * for physical page 0; without encryption or with encrypt false the store reads with no
     * control.
     */
    protected final void readStore(JrConfigPersistent config,
                                   byte[] page, int phys_page, int logical_page,
                                   boolean encrypt) throws ULjException {
        EncryptionControl control;
        if (encrypt && (control = config.getEncryption()) != null) {
            
            int counter;
            if (phys_page > 0) {
                counter = _pt.getIVCounter(logical_page);
            } else {
                counter = 0;
            }
            control.setIV(phys_page, counter);
            _store.read(page, phys_page, control);

        } else {
            _store.read(page, phys_page, null);
        }
    }
    

    /**
     * Static form used before a page table exists, so its IV is always page 0 with counter 0.
     */
    static void readStore(PhysicalStore store,
                          JrConfigPersistent config,
                          byte[] page, int phys_page,
                          boolean encrypt) throws ULjException {
        EncryptionControl control = config.getEncryption();
        if (encrypt && control != null) {
            control.setIV(0, 0);
        }
        store.read(page, phys_page, encrypt ? control : null);       
    }
    

    /**
     * Setup an allocated page. Sets the state and caches the page.
     * Subclasses must adjust state and/or page table values as necessary.
     *
     * @param logical_page a page whose state has been set to allocated
     * @return cache index page
     */

    protected final int setAllocatedPage(int logical_page) throws ULjException {

        // Gives the page its initial state, table number -1, a cache entry and zeroed contents;
        // callers unlock the returned entry when done.
        setInitialPageState(logical_page);
        _pt.setTableNumber(logical_page, -1); // undefined
        int page_i = _cache.touchPage(logical_page);
        Utility.zeroByteArray(_cache.getCachedPage(page_i));

        return page_i;
    }

    
    /**
     * set the initial state of an allocated page
     */
    protected abstract void setInitialPageState(int logical_page)
                                                    throws ULjException;


    /**
     * An empty page has the page size less the 8-byte header free, 1016 bytes on a 1024-byte page.
     */
    protected final void setFreeSpaceOnEmptyPage(int page_no) {
        _pt.storeFreeSpace(page_no, (short) (_page_size - PAGE_TBL_HDR -
                                             PAGE_TBL_FIXED_PAGES * ROW_OFFSET_SIZE));
    }

    
    /**
     * Free space is the gap between the end of the slot array and the offset in the last slot: 3
     * slots end at 14, so a last offset of 900 leaves 886. A page with no slots counts as empty.
     */
    protected final void updateFreeSpace(byte[] page, int page_no) throws ULjException {
        short row_count = Utility.unpackShort(page, OFFSET_ROW_COUNT);
        if (row_count == 0) {
            setFreeSpaceOnEmptyPage(page_no);
            return;
        }

        int row_count_offset = OFFSET_ROW_OFFSETS + row_count * ROW_OFFSET_SIZE;
        int offset_offset = row_count_offset - ROW_OFFSET_SIZE;
        short row_start = Utility.unpackShort(page, offset_offset);

        short row_size = row_start; 

        row_size -= (short) row_count_offset;

        _pt.storeFreeSpace(page_no, row_size);
    }
    
    
    /**
     * Release the logical page
     */
    protected abstract void releasePage(int page_no) throws ULjException;

    
    /**
     * Object id 0 names nothing to release; otherwise the page is put in state 2 before the
     * subclass releases it.
     */
    final void releasePageForObjectId(int object_id) throws ULjException {
        if (object_id != 0) {
            int page_no = pageNoFromObjectId(object_id);
            _pt.storeState(page_no, (byte) 2);
            releasePage(page_no);
        }
    }

    
    /**
     * Releases every page of a ring, reading each page's link before releasing it, until the link
     * returns to the start page or is 0.
     */
    final void releasePageRing(int start_page_no) throws ULjException {
        int remove_page_no, page_no;
        page_no = start_page_no;
        
        while (page_no != 0) {
            remove_page_no = page_no;
            int lock = _cache.lock(page_no);
            byte[] page = _cache.getCachedPage(lock);
            page_no = Utility.unpackInt(page, 0);
            _cache.unlock(lock);
            releasePage(remove_page_no);
            if (page_no == start_page_no) {
                break;
            }
        }
    }
    
    
    /**
     * -1 is the table number setAllocatedPage gives unassigned pages, so it is refused instead of
     * matching all of them; pages down to 0 are compared as shorts.
     */
    final void releasePagesForTable(int table_no) throws ULjException {
        if (table_no == -1) {
            return;
        }
        short short_table_no = (short) table_no;

        int page_no = _pt.getPageCount();
        while (page_no > 0) {
            page_no--;
            short entry_number = _pt.getTableNumber(page_no);
            if (entry_number == short_table_no) {
                releasePage(page_no);
            }
        }
    }

    /**
     * Page number 0 stands for an empty list; otherwise every page with the given page's table
     * number is released.
     */
    final void releasePagesForSameTable(int any_page_no) throws ULjException {
        if (any_page_no == 0) {
            return;
        }
        int table_no = _pt.getTableNumber(any_page_no);
        releasePagesForTable(table_no);
    }

    
    void setCommitCount(int count) {
        Utility.packInt(_page_0, PsPersist.P0_COMMIT_COUNT, count);
    }


    abstract void ensureShadowPage(int logical_page) throws ULjException;


    abstract void setPageTableCorrupt() throws ULjException;
    

    protected final void setStore(PhysicalStore store) {
        _store = store;
    }
    

    /**
     * Writes a node, and recursively any child without a page id, when persistence is active and
     * the node was not already written. Pages get type 48 for system tables and 64 otherwise.
     * Pending rows are removed from their pending page first and rows without an object id are
     * stored through the table, so each id written names a row in its table's pages.
     */
    void storeBtNode(PsIndex.BTNodePs node, PsIndex index) throws ULjException {
        PsTable table = (PsTable) index.getTable();

        if (hasActivePersistence() && !node._already_written) {
            int page_no = node.getPageID();
            int cache_id;
            int type = 48;
            if (!table.isSystemTable()) {
                type = 64;
            }
            if (page_no == 0) {
                cache_id = allocateLogicalPage();
                int new_page_no = _cache.getLogicalPageNumber(cache_id);
                node.setPageID(this, new_page_no);
                _pt.setTableNumberAndType(new_page_no, table.getTableId(), (byte) type);
            } else {
                if (type != _pt.getType(page_no)) {
                    _pt.setTableNumberAndType(page_no, table.getTableId(), (byte) type);
                }
                cache_id = _cache.lockForPave(page_no, false);
                _cache.markModified(cache_id);
            }

            byte[] page = _cache.getCachedPage(cache_id);

            int count = node.getCount();

            Utility.packByte(page, BT_FLAGS, node.getFlags());
            Utility.packShort(page, BT_COUNT, (short) count);
            boolean is_root = node.isRoot();
            boolean is_leaf = node.isLeaf();

            if (!is_root && is_leaf) {
                storeBtNodeRef(page, BT_LEFT, (PsIndex.BTNodePs) node.getLeftProxy(), table);
                storeBtNodeRef(page, BT_RIGHT, (PsIndex.BTNodePs) node.getRightProxy(), table);
            }

            int offset = BT_DATA_INODE;
            if (is_root) {
                offset = BT_DATA_ROOT;
            } else if (is_leaf) {
                offset = BT_DATA_LEAF;
            }

            offset = node.storeHash(page, offset);
    
            int num_rows = !is_leaf ? count : count + 1;
            for (int i = 0; i < num_rows; i++) {
                JrRow row = node.getRowProxy(i);
                
                int object_id;

                if (row == JrIndex.getDummyAfterRow()) {
                    object_id = 2;
                } else {
                    PsRow ps_row = (PsRow) row;
                    object_id = ps_row.getObjectId();

                    // A pending row's copy on the pending page is deleted and its object id
                    // becomes 0, so the next lines store it in its table.
                    pendingRowDelete(ps_row);

                    if (object_id == 0) {
                        table.storeRow(ps_row);
                        object_id = ps_row.getObjectId();
                    }
                }

                Utility.packInt(page, offset, object_id);
                offset += BT_ROWID_SIZE;
            }

            if (!is_leaf) {

                int store_id;

                for (int i = 0; i <= count; i++) {
                    PsIndex.BTNodePs child = (PsIndex.BTNodePs) node.getChildProxy(i);
                    store_id = child.getPageID();
                    if (store_id == 0 || mustStoreChild(child)) {

                        storeBtNode(child, index);
                        store_id = child.getPageID();
                        child._already_written = true;
                    }
                    // Child page ids are written in 2 bytes and read back unsigned, so node pages
                    // must be numbered below 65536.
                    Utility.packShort(page, offset, (short) store_id);
                    offset += BT_CHILD_SIZE;
                }
            }

            // BT_SIZE records where the node data ends, and everything after it in the page is
            // zeroed.
            Utility.packShort(page, BT_SIZE, (short) offset);
            Utility.zeroByteArray(page, offset);
            _cache.unlock(cache_id);
        }
        return;
    }


    /** Whether a child that already has a page id must still be written by its parent. */
    boolean mustStoreChild(PsIndex.BTNodePs child) {
        // Returning false means only children with no page id are written by their parent; the
        // method is not final, so a subclass can change that.
        return false;
    }


    /**
     * Wraps from Integer.MAX_VALUE to 0 so the counter never becomes negative.
     */
    private static void incrementP0Counter(byte[] p0) {

        int value = Utility.unpackInt(p0, P0_COUNTER);
        if (value == Integer.MAX_VALUE) {
            value = 0;
        } else {
            value++;
        }
        Utility.packInt(p0, P0_COUNTER, value);
    }

    
    /**
     * Writes a leaf sibling's 2-byte page id, or 0 with no sibling, first giving a sibling without
     * a page a new page of the type storeBtNode uses for this table.
     */
    private void storeBtNodeRef(byte[] page, int offset, PsIndex.BTNodePs ref,
                                PsTable table) throws ULjException {
        int id = 0;
        
        if (ref != null) { 

            id = ref.getPageID();
            if (id == 0) {
                id = getNewBtreePageId(table.getTableId());
                ref.setPageID(this, id);
                int type = 48;
                if (!table.isSystemTable()) {
                    type = 64;
                }
                _pt.setTableNumberAndType(id, table.getTableId(), (byte) type);
            }
        }
        
        Utility.packShort(page, offset, (short) id);
    }
    

    /**
     * Each encrypted write of a non-zero page raises that logical page's IV counter first, so
     * successive writes of a page use new counters; page 0 instead bumps P0_COUNTER inside its own
     * bytes and keeps IV counter 0.
     */
    protected final void writeStore(JrConfigPersistent config,
                                    byte[] page, int phys_page, int logical_page,
                                    boolean encrypt) throws ULjException {
        EncryptionControl control;

        if (encrypt && (control = config.getEncryption()) != null) {
            int counter;

            if (phys_page > 0) {
                counter = _pt.incrementIVCounter(logical_page);
            } else {
                incrementP0Counter(page);
                counter = 0;
            }

            control.setIV(phys_page, counter);
            _store.write(page, phys_page, control);

        } else {
            _store.write(page, phys_page, null);
        }
    }
    

    /**
     * Get transactions from the log table
     */
    protected final void getTransactions(int field,
                                         TransactionLogLoader txm_log) throws ULjException {

        // Reads one transaction log ring: the page named in page 0 is the last page written, so
        // the walk first steps to its successor, the first page written, and ends after processing
        // the named page. Each slot's first byte selects the class: 0 insert, 2 delete, 3
        // truncate, anything else update, and each transaction is sort-inserted into txm_log.
        PsUnpack unpack = new PsUnpack(_db);
        // Transactions loaded into the database log unpack their rows as proxies.
        if (txm_log instanceof TransactionLogDb) {
            unpack.setUnpackRowsAsProxy();
        }
        int ring_start;//used to check if we have gone all the way around the ring
        int page_number;
        int page_i = -1; //used as temp. var
        boolean advance_once = true;
        ring_start = getP0Int(field);
        page_number = ring_start;
        byte[] page = null;
        while (page_number != 0) {
            page_i = _cache.lock(page_number);
            page = _cache.getCachedPage(page_i);
            if (advance_once) {
                page_number = Utility.unpackInt(page, 0);
                _cache.unlock(page_i);
                _cache.resetLastRefed(page_i);
                advance_once= false;
                continue;
            }
            unpack.setPage(page);

            int transaction_count = Utility.unpackShort(page, OFFSET_ROW_COUNT);
            int curr_tran_pos_offset = PsPersist.OFFSET_ROW_OFFSETS;
            for (int k = 0; k < transaction_count; k++) {
                short tran_pos = Utility.unpackShort(page, curr_tran_pos_offset);
                unpack.setObjectId(objectId(page_number, (short) curr_tran_pos_offset));
                unpack.setOffset(tran_pos);
                int tran_type = page[tran_pos];
                PsPersistentTransaction transaction;
                
                if (tran_type == 0) {
                    transaction = (PsPersistentTransaction) createTransactionInsert(null, null);
                } else if (tran_type == 2) {
                    transaction = (PsPersistentTransaction) createTransactionDelete(null, null);
                } else if (tran_type == 3) {
                    transaction = (PsPersistentTransaction) createTransactionTruncate(null, null, 0);
                } else {
                    transaction = (PsPersistentTransaction) createTransactionUpdate(null, null, null);
                    
                }
                
                transaction.unpack(unpack);

                txm_log.sortInsert((Transaction) transaction);
                transaction.completeUnpacking(this);
                curr_tran_pos_offset = curr_tran_pos_offset + ROW_OFFSET_SIZE;
            }

            int curr_page_number=page_number;
            page_number =  Utility.unpackInt(page, 0);
            _cache.unlock(page_i);
            _cache.resetLastRefed(page_i);
            if (curr_page_number == ring_start) {
                // back at the start of the ring
                break;
            }
        }
    }
    
    
    /**
     * Swap two blocks of N bytes between page numbers
     */
    private void swapPageData(int object1, int object2, int size) throws ULjException {
        // Swaps size bytes between the byte positions of two object ids, locking a shared page
        // only once; bytes are exchanged from the last one down.
        int page1 = pageNoFromObjectId(object1);
        short offset1 = offsetFromObjectId(object1);
        int page2 = pageNoFromObjectId(object2);
        short offset2 = offsetFromObjectId(object2);

        int page_i1 = _cache.lock(page1);

        byte[] pg1 = _cache.getCachedPage(page_i1);

        int page_i2 = page_i1;
        byte[] pg2 = pg1;

        if (page1 != page2) {
            page_i2 = _cache.lock(page2);
            pg2 = _cache.getCachedPage(page_i2);
        }

        while (size > 0) {
            size--;

            byte t = pg1[offset1 + size];
            pg1[offset1 + size] = pg2[offset2 + size];
            pg2[offset2 + size] = t;
        }

        _cache.markModified(page_i1);
        _cache.unlock(page_i1);

        if (page_i2 != page_i1) {
            _cache.markModified(page_i2);
            _cache.unlock(page_i2);
        }
    }


    /**
     * Writes the in-memory blob list to a chain of pages in state 4, each holding up to (page size
     * - 8) / 4 object ids, 254 on a 1024-byte page, and records the first page in page 0, or 0
     * when the list is empty. Each page's link is filled in when the next page is allocated, and
     * the last page's link is set to 0.
     */
    protected final void writeInProgressBlobs() throws ULjException {
        int first_page = 0;
        int number_of_blob_handles, entries_per_page;
        JrArray in_progress_blobs = getInProgressBlobs();

        if (in_progress_blobs != null) {
            number_of_blob_handles = in_progress_blobs.count();

            if (number_of_blob_handles > 0) {
                entries_per_page = (getPageSize() - OFFSET_BLOB_ENTRIES) / 4;

                int prev_page_i = -1;
                byte[] page = null;
                int num = 0;
                int index = 0;
                
                while (number_of_blob_handles > 0) {
                    int page_i = allocateLogicalPage();
                    int page_no = _cache.getLogicalPageNumber(page_i);
                    _pt.storeState(page_no, (byte) 4);

                    if (page == null) {
                        first_page = page_no;
                    } else {
                        Utility.packInt(page, OFFSET_BLOB_LINK, page_no);
                        _cache.markModified(prev_page_i);
                        _cache.unlock(prev_page_i);
                    }
                    prev_page_i = page_i;
                    if (number_of_blob_handles > entries_per_page) {
                        num = entries_per_page;
                    } else {
                        num = number_of_blob_handles;
                    }

                    page = _cache.getCachedPage(page_i);
                    Utility.packInt(page, OFFSET_BLOB_NUM_ENTRIES, num);
                    number_of_blob_handles -= num;
                    int offset = OFFSET_BLOB_ENTRIES;
                    while (num > 0) {
                        Utility.packInt(page, offset, ((Integer)
                                                       in_progress_blobs.elementAt(index++)).
                                                       intValue());
                        // Entries are 4 bytes apart.
                        offset += ROW_OFFSET_SIZE * 2;
                        num--;
                    }
                }
                Utility.packInt(page, OFFSET_BLOB_LINK, 0);
                _cache.markModified(prev_page_i);
                _cache.unlock(prev_page_i);
            }
        }
        Utility.packInt(_page_0, P0_IN_PROGRESS_BLOBS, first_page);
    }

    
    /**
     * Clears the corrupted bit and records the page count and the page table's old list indicator
     * before writing page 0.
     */
    protected final void writePageZero(JrConfigPersistent config) throws ULjException {
        setCorruptedBit(_page_0, (byte) 0);
        Utility.packInt(_page_0, P0_NUM_PAGES, _pt.getPageCount());
        Utility.packShort(_page_0, P0_LIST_INDICATOR, (short) _pt.getOldList());

        writeStore(config, _page_0, 0, 0, ENCRYPT_PAGE_0);
    }


    /**
     *  Write temporary tables into linked list starting with the
     *  page number from field P0_TEMP_TABLES_START
     */
    protected final void writeTempTableSchema() throws ULjException {
        // Releases the previous temporary table pages by table number, then writes each temporary
        // table, last first, as one object into a TEMP_TABLE_NO ring, and stores the last page
        // used in page 0.
        int last_page = Utility.unpackInt(_page_0, P0_TEMP_TABLES_START);

        releasePagesForSameTable(last_page);

        JrArray temp_tables = _db.getTempTables();

        int next_page_no = 0;
        int count = temp_tables.count();

        while (count > 0) {
            count--;
            PsTable table = (PsTable) temp_tables.elementAt(count);
            table.checkPoint(true);

            int object_id = writeNewObject(next_page_no, table, 0, count, true,
                                           null, TEMP_TABLE_NO);
            next_page_no = pageNoFromObjectId(object_id);
        }

        Utility.packInt(_page_0, P0_TEMP_TABLES_START, next_page_no);
    }

    
    // Persistence abstract methods

    
    @Override
    void commit() throws ULjException{
        // Commit flushes all modified state through the subclass's flushToDisk.
        flushToDisk(getConfiguration());
    }

    
    @Override
    void commitDelete(JrTable table, JrRow row) throws ULjException {
        // nothing to do
    }
    
    
    /**
     * Each row goes through commitDelete, which does nothing in this class.
     */
    @Override
    void commitTruncate(JrTable table, JrRow[] rows) throws ULjException {
        int num_values = rows.length;
        for (int i = 0; i < num_values; i++) {
            commitDelete(table, rows[i]);
        }
    }

    
    /**
     * Rows of tables with blob or clob columns remove their blobs from the in-progress list once
     * the insert commits.
     */
    @Override
    void commitInsert(JrTable table, JrRow row) throws ULjException {
        PsTable ps_table = (PsTable) table;
        PsRow ps_row = (PsRow) row;
        if (ps_table.hasBlobOrClob()) {
            ps_row.removeInProgressBlobs(_db);
        }
    }


    /**
     * Rewinds the stream, reserves room for the fixed part of the row plus its 2-byte slot and a
     * 4-byte field for each indirect array, and reads the fixed part straight into the page; the
     * size check also counts total_length. The page used becomes the row store, and the page is
     * marked modified and unlocked even when reading fails.
     */
    @Override
    void completeBasicRowDownload(InputStream stream, JrTable table,
                              JrRow row, int basic_row_length,
                              int num_indirect_arrays, int total_length )
                              throws ULjException {
        try {
            stream.reset();
        } catch (IOException e) {
            JrException.communicationError(e);
        }
        
        short row_offset;
        
        row_offset = (short) (basic_row_length + ROW_OFFSET_SIZE + num_indirect_arrays * 4);
        verifyPageLargeEnough(table, (short) (row_offset + total_length));
        PsTable ps_table = (PsTable) table;
        int page_i = findPageToContainObject(ps_table.getRowStore(),
                                             row_offset, false,
                                             ps_table.getTableId(),
                                             (byte) 16);
        try {
            byte[] page = _cache.getCachedPage(page_i);
            int new_page_no = _cache.getLogicalPageNumber(page_i);
            short offset = createSpaceInRowPage(page, new_page_no, row_offset, table);
            row_offset = Utility.unpackShort(page, offset);
        
        // read the row directly into the page

            stream.read(page, row_offset, basic_row_length);
            
            ((PsRow) row).setObjectId(objectId(new_page_no, offset));
            ps_table.setRowStore(new_page_no);
        } catch (IOException e) {
            JrException.communicationError(e);
            
        } finally {
            _cache.markModified(page_i);
            _cache.unlock(page_i);
        }
    }


    /**
     * Writes a 4-byte value at offset bytes into the stored row, found through the row's slot.
     */
    @Override
    void completeBlobDownload(JrRow row, int value, int offset) throws ULjException {

        int object_id = ((PsRow) row).getObjectId();
        
        int page_no = pageNoFromObjectId(object_id);
        short row_offset = offsetFromObjectId(object_id);
        
        int page_i = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(page_i);

        row_offset = Utility.unpackShort(page, row_offset);
        
        Utility.packInt(page, row_offset + (short) offset, value);
        _cache.markModified(page_i);
        _cache.unlock(page_i);
    }


    /**
     * Remove the row from its page and write it again as a new object.
     */

    @Override
    final void completeBlobFileDownload(JrRow row, int length, JrTable table)
                                                 throws ULjException {        
        // Deletes the row's stored copy and writes it again as a new object after checking that
        // length plus its 2-byte slot fits a page. If the delete released the page, the table's
        // next page becomes the row store for a non-pending row; otherwise writing starts from the
        // old row store.
        verifyPageLargeEnough(table, (short) (length + 2));

        PsTable ps_table = (PsTable) table;
        int page_no = ps_table.getRowStore();
        int new_page_no = deleteFromPage(row);
        if (new_page_no != -1 && !row.hasPendingStatus()) {
            ps_table.setRowStore(new_page_no);
        }
        if (new_page_no == -1) {
            new_page_no = page_no;
        }
        int new_object_id = writeNewObject(new_page_no, (PsRow) row, 0, 0,
                                           ps_table, ps_table.getTableId());
        row.setObjectId(new_object_id);
    }


    /**
     * setRowLimiting must run before openStore because createStoreInternals reads rowLimiting; on
     * failure the configuration's connection count is decremented before the exception is
     * rethrown.
     */
    @Override
    final JrConnection connectDatabase(JrConfiguration config) throws ULjException {
        JrConnection conn = null;
        _db_name = _store.getDBName();
        _db = new PsDatabase(_db_name, this, config);
        conn = new JrConnection(_db);
        setRowLimiting();

        try {
            openStore(conn, (JrConfigPersistent) config);
        } catch (ULjException e) {
            config.decrementConnections();
            throw e;
        }

        DbMgr.addDatabase(_db);
        return conn;
    }


    @Override
    BlobValue createBlob(JrDomain domain) throws ULjException {
        return new PsBlob(domain);
    }


    /**
     * The canonical name is both the store's name and the DbMgr key, and encryption is set up
     * before createStore so page 0 is written with it.
     */
    @Override
    JrDatabase createDatabase(Configuration config) throws ULjException {
        // use the canonical name for the lookup in DbMgr
        _db_name = _store.getCanonicalName(config.getDatabaseName());
        _store.setDbName(_db_name);

        if (DbMgr.getActiveDatabase(_db_name) == null) {
            JrConfigPersistent c = (JrConfigPersistent) config;
            c.setupEncryption();
            _db = new PsDatabase(_db_name, this, c);
            setRowLimiting();
            createStore(c);
            DbMgr.addDatabase(_db);

        } else { // database already active
            JrException.throwException(-664); // Database already active
        }
        return _db;
    }


    /**
     * Index schema data is 8 bytes: system indexes take it from the persistent free lists, except
     * in a PsPersistAtEnd store where the offset stays 0; non-system indexes on system tables use
     * the bump cursor, and other indexes get 0.
     */
    @Override
    final JrIndex createIndex(String name, JrTable table,
                              Configuration config,
                              boolean system_index, int index_type)
    throws ULjException {
        PsIndex index;
        int offset = 0;
        if (system_index) {
            if (!(this instanceof PsPersistAtEnd)) {
                offset = allocateSchemaData(8);
            }
        } else if (table.isSystemTable()) {
            offset = allocateSchemaDataObjectId(8);
        }

        if (system_index) {
            index = new PsIndex(name,
                                    table,
                                    (JrConfigPersistent) config,
                                    this,
                                    offset, index_type);
        } else {
            index = new PsIndex(((PsTable) table), name, 0, offset, index_type);
        }

        return index;
    }

    
    /**
     * Tables follow the same rule: system tables use the free lists unless the store is a
     * PsPersistAtEnd, numbered tables use the bump cursor, and table number -1 gets offset 0.
     */
    @Override
    final JrTable createTable(JrDatabase db, String name,
                              boolean system_table, int table_number)
                                                  throws ULjException {
        int offset = 0;
        int size = 8;
        if (system_table) {
            if (!(this instanceof PsPersistAtEnd)) {
                offset = allocateSchemaData(size);
            }
        } else if (table_number != -1) {
            offset = allocateSchemaDataObjectId(size);
        }

        return new PsTable(db, name, system_table, table_number, offset);
    }
    
    
    @Override
    final JrTable createTempTable(JrDatabase db) throws ULjException {
        PsTable temp_table = new PsTable(db);
        temp_table.initializeAsTempTable();
        return temp_table;
    }

    @Override
    final TransactionDelete createTransactionDelete(JrTable table, JrRow row)
    throws ULjException {
        return new PsTransactionDelete(table, (PsRow) row);
    }

    
    /**
     * With rows, the first num_rows entries are cast into a new PsRow array; with null rows the
     * transaction receives null.
     */
    @Override
    final TransactionTruncate createTransactionTruncate(JrTable table, JrRow[] rows,
                                                    int num_rows)
    throws ULjException {
        if (rows != null) {
            PsRow[] ps_rows = new PsRow[num_rows];
            for (int i = num_rows - 1; i >= 0; i--) {
                ps_rows[i] = (PsRow) rows[i];
            }
            return new PsTransactionTruncate(table, ps_rows);
        }
        return new PsTransactionTruncate(table, null);
    }

    
    @Override
    final TransactionUpdate createTransactionUpdate(JrTable table, JrRow old_row,
                                                JrRow new_row) throws ULjException {
        return new PsTransactionUpdate(table, (PsRow) old_row, (PsRow) new_row);
    }
    
    
    @Override
    final TransactionInsert createTransactionInsert(JrTable table, JrRow row) throws ULjException {
        return new PsTransactionInsert(table, row);
    }


    @Override
    final void dropDatabaseContents() throws ULjException {
        _store.dropDatabaseContents();
    }


    @Override
    final void dropDatabaseStore() throws ULjException {
        _store.dropDatabaseStore();
    }


    @Override
    final JrDatabase getDatabase() {
        return _db;
    }


    @Override
    final int getNewRowId() {
        return 0;
    }


    /**
     * Rebuilds a table's indexes by unpacking every live slot on its pages of type 16, skipping
     * pages in states 1, 3 and 4; page 0 is never read.
     */
    @Override
    final void loadTableRows(JrTable table) throws ULjException {
        PsUnpack unpack = new PsUnpack(_db);
        PsTable ps_table = (PsTable) table;
        PsRow new_row;
        
        int table_no = table.getTableId();
        unpack.setTable(ps_table);

        for (int page_no = _pt.getPageCount() - 1; page_no != 0; page_no--) {
            if (_pt.getTableNumber(page_no) != table_no) {
                continue;
            }
            byte state = _pt.getState(page_no);
            if (_pt.getType(page_no) != 16 ||
                state == 1 ||
                state == 4 ||
                state == 3) {
                continue;
            }

            int page_i = _cache.lock(page_no);
            byte[] page = _cache.getCachedPage(page_i);
            unpack.setPage(page);

            short offset;
            short row_count = Utility.unpackShort(page, OFFSET_ROW_COUNT);
            int k = OFFSET_ROW_OFFSETS;

            for (int i = 0; i < row_count; i++, k += ROW_OFFSET_SIZE) {
                offset = Utility.unpackShort(page, k);
                if ((offset & RP_DELETED) == 0) {
                    unpack.setObjectId(objectId(page_no, (short) k));
                    unpack.setOffset(offset);
                    new_row = (PsRow) ps_table.createRow();

                    new_row.unpack(unpack);
                    ps_table.insertIntoIndexes(new_row);
                }
            }
            _cache.unlock(page_i);
        }
        table.setLoaded();
    }


    /**
     * Measures the row the way findRowEnd does: its end is the nearest earlier live slot's offset
     * or the page size, so with slot 8 at 1000 and slot 10 at 950 the row at slot 10 is 50 bytes.
     */
    @Override
    int packedRowLength(JrRow row, int page_i) throws ULjException {
        byte[] page = _cache.getCachedPage(page_i);
        PsRow ps_row = (PsRow) row;
        int row_offset = packedRowOffset(row, page_i);
        int offset = PsPersist.offsetFromObjectId(ps_row.getObjectId());
        int row_end;

        for (;;) {
            offset -= PsPersist.ROW_OFFSET_SIZE;
            
            if (offset < PsPersist.OFFSET_ROW_OFFSETS) {
                row_end = _page_size;
                break;
            }
            
            row_end = Utility.unpackShort(page, offset);
            if (0 != (row_end & PsPersist.RP_DELETED)) {
                continue;
            }
            break;
        }

        return row_end - row_offset;
    }

    

    @Override
    int packedRowOffset(JrRow row, int page) throws ULjException {
        byte[] pg = _cache.getCachedPage(page);
        return Utility.unpackShort(pg, offsetFromObjectId(((PsRow) row).getObjectId()));
    }


    @Override
    byte[] packedRowPage(int page) throws ULjException {
        return _cache.getCachedPage(page);
    }


    /**
     * ensureStored gives the row an object id before its page is locked; the caller frees the lock
     * with packedRowPageUnlock.
     */
    @Override
    int packedRowPageLock(JrRow row, JrTable table) throws ULjException {
        PsRow ps_row = (PsRow) row;
        ps_row.ensureStored();
        int page_no = pageNoFromObjectId(ps_row.getObjectId());
        return _cache.lock(page_no);
    }


    @Override
    void packedRowPageUnlock(int cache_entry) throws ULjException {
        _cache.unlock(cache_entry);
    }
    
    
    /**
     * Read 32-bit integer from the store.
     */
    final int readStoreInt(int object_id) throws ULjException {
        // Here the object id's low half is a byte offset into the page, as with ids from
        // allocateSchemaData, not a slot position as with row ids.
        int ret_val;
        int page_no = pageNoFromObjectId(object_id);
        int num = _cache.lock(page_no);
        ret_val = Utility.unpackInt(_cache.getCachedPage(num), offsetFromObjectId(object_id));
        _cache.unlock(num);
        return ret_val;
    }


    /**
     * Read 64-bit long signed value from the store.
     */
    final long readStoreLong(int object_id) throws ULjException {
        long ret_val;
        int page_no = pageNoFromObjectId(object_id);
        int num = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(num);
        ret_val = Utility.unpackLong(page, offsetFromObjectId(object_id));
        _cache.unlock(num);
        return ret_val;
    }


    /**
     * Read short unsigned value from the store.
     */
    final int readStoreUShort(int object_id) throws ULjException {
        int ret_val;
        int page_no = pageNoFromObjectId(object_id);
        int num = _cache.lock(page_no);
        ret_val = Utility.unpackUShort(_cache.getCachedPage(num), offsetFromObjectId(object_id));
        _cache.unlock(num);
        return ret_val;
    }
        

    /**
     * Flushing releases temporary tables and clears their page 0 field; a PsPersistNoShadow store
     * then flushes fully, while other stores not of type DB_TYPE_NO_SHADOW close the page table
     * and write page 0. The store is closed in every case.
     */
    @Override
    void shutDown(boolean flush) throws ULjException {
        boolean no_shadow = this instanceof PsPersistNoShadow;

        if (flush) {
            _db.releaseTempTables();
            Utility.packInt(_page_0, P0_TEMP_TABLES_START, 0);
            if (no_shadow) {
                flushToDisk(getConfiguration());
            } else if (_db_type != DB_TYPE_NO_SHADOW) {
                _pt.close();
                writePageZero(getConfiguration());
            }
        }
        _store.close();
    }
    

    
    /**
     * field only decides whether the ring is rebuilt (field 0) or extended; the log always goes to
     * P0_TRANS_LOG_START, and the checkpoint id is saved in page 0 beside it.
     */
    @Override
    protected void storeTransactions(TransactionLogDb transaction_log, int field) throws ULjException {

        storeTransactionLog(transaction_log.getIterator(field), P0_TRANS_LOG_START, field == 0);
        Utility.packInt(_page_0, PsPersist.P0_CHECKPOINT_ID, transaction_log.getCheckpointID());
    }

    
    /**
     * Writes transactions as objects into a ring whose last page is kept in the given page 0
     * field; with new_table the old ring is released first, and 0 is stored when nothing is
     * written. A full page gets a new page spliced after it, so ring order follows writing order,
     * which getTransactions relies on.
     */
    protected final void storeTransactionLog(TransactionLog.Iterator iter,
                                             int field,
                                             boolean new_table) throws ULjException {
        int ring_start;
        int page_number;
        
        ring_start = getP0Int(field);
        page_number = ring_start;

        // Release existing transaction log pages
        if (new_table) {
            releasePageRing(ring_start);
            page_number = 0;
        }

        if (iter != null) {
            PsPersistentTransaction transaction = (PsPersistentTransaction) iter.next();
            if (page_number == 0 && transaction != null) {
                page_number = createRowPage(TRANS_LOG_TABLE_NO);
            }
            while (transaction != null) {
                int object_id = writeNewObject(page_number, transaction, 0, 0, true, null,
                                               TRANS_LOG_TABLE_NO);
                page_number = pageNoFromObjectId(object_id);
                transaction = (PsPersistentTransaction) iter.next();
            }
        }
        Utility.packInt(_page_0, field, page_number);
    }

    
    /**
     * Transactions are in undo form only while being written and are restored in a finally block
     * even if writing fails.
     */
    @Override
    protected void storeUncommittedTransactions() throws ULjException {

        TransactionLog uncommit = _db.populateUncommittedTransactions();
        TransactionLog.Iterator iterator = null;
        if (uncommit != null) {
            uncommit.transformToUndoFormat();
            iterator = uncommit.getIterator();
        }
        try {
            storeTransactionLog(iterator, P0_UNCOMMIT_LOG_START, true);
        } finally {
            if (uncommit != null) {
                uncommit.transformFromUndoFormat();
            }
        }
    }
    
    
    /**
     * Writes the common transaction header, type byte, flags, commit id, forward commit id and
     * table id, each pack call returning the bytes it used, and returns the offset just past it;
     * transactionUnpack reads the same fields in the same order.
     */
    static int transactionPersist(byte[] page, int offset, int queue,
                                  Transaction transaction) {
        int size = Utility.packByte(page, offset, transaction.getType());
        offset += size;
        size = Utility.packShort(page, offset, transaction.getFlags());
        offset += size;
        size = Utility.packInt(page, offset, transaction.getCommitId());
        offset += size;
        size = Utility.packInt(page, offset, transaction.getCommitIdForward());
        offset += size;
        size = Utility.packInt(page, offset, transaction.getTable().getTableId());
        offset += size;
        return offset;
    }
    

    /**
     * The type byte is skipped because getTransactions already read it to choose the class; the
     * table id selects the table the rest of the entry unpacks against.
     */
    static PsTable transactionUnpack(PsUnpack unpack, Transaction tran) throws ULjException {
        
        unpack.unpackByte(); // tran.getType();
        tran.setFlags(unpack.unpackShort());
        tran.setCommitId(unpack.unpackInt());
        tran.setCommitIdForward(unpack.unpackInt());
        int table_num = unpack.unpackInt();
        PsTable table = unpack.getDatabase().getTable(table_num);
        unpack.setTable(table);
        return table;
    }


    /**
     * Write 32-bit integer to the store
     */
    final void writeStoreInt(int object_id, int value) throws ULjException {

        int page_no = pageNoFromObjectId(object_id);
        int cache_id = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(cache_id);
        Utility.packInt(page, offsetFromObjectId(object_id), value);
        _cache.markModified(cache_id);
        _cache.unlock(cache_id);
    }


    /**
     * Write 64-bit long signed value.
     */
    final void writeStoreLong(int object_id, long value) throws ULjException {

        int page_no = pageNoFromObjectId(object_id);
        int cache_id = _cache.lock(page_no);
        byte[] page = _cache.getCachedPage(cache_id);
        Utility.packLong(page, offsetFromObjectId(object_id), value);
        _cache.markModified(cache_id);
        _cache.unlock(cache_id);
    }
    
    
    /**
     * Add a new in-progress blob to the list.
     */
    void addInProgressBlob(int object_id) throws ULjException {

        _in_progress_blobs.append(new Integer(object_id));
    }

    final JrArray getInProgressBlobs() {
        return _in_progress_blobs;
    }
    

    /**
     * Remove a completed in-progress blob from the list.
     */
    void removeInProgressBlob(Integer blob_holder) throws ULjException {        
        _in_progress_blobs.delete(blob_holder);
    }
    

    /**
     * Searches from the newest entry and returns the stored Integer itself, or null, which is the
     * object removeInProgressBlob takes.
     */
    Integer findInProgressBlob(int object_id) throws ULjException {
        int i = _in_progress_blobs.count();
        
        while (i > 0) {
            Integer blob_holder = (Integer) _in_progress_blobs.elementAt(--i);
            if (object_id == blob_holder.intValue()) {
                return blob_holder;
            }
        }                 
        return null;
    }


    final void decrementRowValuesCached(int amount) {
        _cached_row_values_score -= amount;
    }

    
    private static String PLR_INVOKED_MSG = "PLR s:";
    /**
     * Both maps are null unless createStoreInternals created them, and every method using them
     * checks for that.
     */
    private IndexNodeMap _node_map;
    private RowMap _row_map;
    
    /**
     * Clear the cached row values and prune the rows in memory by the
     * configured flush size.
     */
    private void pruneLruRows() throws ULjException {
        // Empties every table's cached row values first, so the whole cache budget is available to
        // rows pruned now.
        purgeCachedRowValues(false);

        pruneLruRows(getConfiguration().getRowScoreFlushSize(), false);
    }


    /**
     * @param amount flush size
     */
    private boolean pruneLruRows(final int amount,
                                 boolean shrink) throws ULjException {
        // Walks from the oldest row toward the newest, turning unlocked rows into proxies after
        // storing any row without an object id, until the score falls to ROW_SCORE_MINIMUM or
        // amount has been removed. Rows locked in memory are chained together and stay at the old
        // end of the list. Row limiting is off during the walk and back on afterwards even if
        // storing throws.
        try {
            _row_limiting = false;

            PsRow row = _row_lru;
            PsRow last_locked_row = null;
            int flush_size = amount;
            
            int rows_in_mem = _rows_in_memory_score;
            // The walk stops at the row just older than the most recent one, so the two newest
            // rows are never pruned.
            PsRow mru = _row_mru.getMru();

            while (row != mru) {
                PsRow next_lru = row.getLru();

                if ( row.isLockedInMemory() ) {
                    row.setMru(last_locked_row);
                    if (last_locked_row == null) {
                        _row_lru = row;
                    } else {
                        last_locked_row.setLru(row);
                    }
                    last_locked_row = row;

                } else {
                    final PsTable pst = row.getTable();
                    row.setLru(null);
                    row.setMru(null);

                    if( row.getObjectId() == 0) {
                        if( row.hasPendingStatus() ){
                            pendingRowWrite(row);
                        } else {
                        	pst.storeRow(row);
                        }
                    }

                    int value_size = row.getRowHandleScore();
                    
                    // Values go to the table's cache only while the cached score stays within
                    // _cached_row_maximum; with a maximum of 1000 and 980 used, a row scoring 30
                    // is not cached.
                    if (_cached_row_values_score + value_size <= _cached_row_maximum) {
                        pst.cacheRowValues(row.getValues());
                        _cached_row_values_score += value_size;
                    }

                    row.setAsProxy();
                    rows_in_mem -= value_size;
                    flush_size -= value_size;
                }

                row = next_lru;

                if(rows_in_mem <= ROW_SCORE_MINIMUM || flush_size <= 0){
                    break;
                }
            }


            // The chain of locked rows is joined to the first unvisited row; if the walk ran off
            // the end, the newest locked row becomes the most recent.
            if (row == null) {
                _row_mru = last_locked_row;
            } else {
                row.setMru(last_locked_row);
            }

            if (last_locked_row == null) {
                _row_lru = row;
            } else {
                last_locked_row.setLru(row);
            }

            _rows_in_memory_score = rows_in_mem;
            return false;
        } finally {
            _row_limiting = true;
        }
    }
    
    
    /**
     * Unhook all rows of the given table.
     */
    final void pruneLruRows(PsTable table) throws ULjException {
        // Walks from the most recent row toward the oldest, unlinking every row of the table,
        // lowering the score and dropping its id from the row map; previous is the nearest kept
        // newer row.
        if (_row_limiting) {
            PsRow previous = null;

            PsRow row = _row_mru;

            while (row != null) {
                PsRow next_mru = row.getMru();
                if (row.getTable() == table) { // remove row
                    if (previous == null) {
                        _row_mru = next_mru;
                    } else {
                        previous.setMru(next_mru);
                    }
                    if (next_mru == null) {
                        _row_lru = previous;
                    } else {
                        next_mru.setLru(previous);
                    }

                    row.setMru(null);
                    row.setLru(null);
                    
                    _rows_in_memory_score -= row.getRowHandleScore();
                    removeRowID(row);
                } else {
                    previous = row;
                }

                row = next_mru;
            }
        }
    }


    /**
     * @param buffers_too
     * @return true if any buffers were purged
     */
    private boolean purgeCachedRowValues(boolean buffers_too) {
        // Clears the cached row values of every table and resets the score; returns whether the
        // score was above 0.
        if (_cached_row_values_score > 0) {
            JrArray tables = _db.getTables();
            int table_count = tables.count();

            while (table_count > 0) {
                table_count--;
                PsTable table = (PsTable) tables.elementAt(table_count);
                JrArray array = table.getCachedRowValues();
                if (array != null) {
                    array.clear();
                }
            }
            _cached_row_values_score = 0;
            return true;
        }
        return false;
    }

    
    /**
     * @return the row_limiting
     */
    boolean rowLimiting() {
        return _row_limiting;
    }

    
    /**
     * Unlinks a row from any position; a row with no links counts as listed only when it is the
     * single entry, and otherwise nothing, including the score, changes.
     */
    final void rowLimitingRemove(PsRow row) {
        final PsRow next_mru = row.getMru();
        final PsRow next_lru = row.getLru();
        
        if (next_mru == null) {
            if (next_lru == null) {
                // not in list
                if (_row_lru != row) {
                    return;
                }
                _row_mru = null;
                _row_lru = null;
            } else {
                _row_lru = next_lru;
                next_lru.setMru(null);
            }
            
        } else if (next_lru == null) {
            _row_mru = next_mru;
            next_mru.setLru(null);
        } else {
            next_mru.setLru(next_lru);
            next_lru.setMru(next_mru);
        }
        _rows_in_memory_score -= row.getRowHandleScore();
        row.setLru(null);
        row.setMru(null);
    }
    

    /**
     * Add row to MRU
     *
     * @param row
     * @throws ULjException
     */
    private void rowUseMostRecent(PsRow row) throws ULjException {
        
        // The caller must already have unlinked the row, since only its new links are set here;
        // work rows and the current most recent row are ignored, and the added score can trigger
        // pruning.
        if (row.isWorkRow()) return;
        
        PsRow prev_mru = _row_mru;
        if (prev_mru == row) return;
        row.setLru(null);

        _row_mru = row;
        if (prev_mru == null) {
            row.setMru(null);
            _row_lru = row;
        } else {
            row.setMru(prev_mru);
            prev_mru.setLru(row);
        }
        
        _rows_in_memory_score += row.getRowHandleScore();

        if (_rows_in_memory_score > getConfiguration().getRowScoreMaximum()) {
            pruneLruRows();
        }
    }


    /**
     * A given row has become a current cursor position. Move it to the
     * most recently used end of the row list, loading its contents if
     * necessary.
     */
    @Override
    final void rowUseSubsequent(JrRow row) throws ULjException {
        
        // Moves a row to the most recent end: it is unlinked with its score removed, a proxy row
        // has its values loaded with row limiting off, and rowUseMostRecent adds the score back.
        // Without row limiting only missing contents are loaded.
        if (row == null) {
            return;
        }
        
        if (row.isWorkRow()) {
            // _row_use_most_recent will ignore work-rows
            return;
        }
        
        PsRow row_ps = (PsRow) row;

        if (_row_limiting) {

            if (row != _row_mru) {
                // unhook from list
                PsRow next_mru = row_ps.getMru();
                PsRow next_lru = row_ps.getLru();
                if (next_mru == null && next_lru == null) {
                    // not in list
                } else {
                    if (next_mru == null) {
                        _row_lru = next_lru;
                    } else {
                        next_mru.setLru(next_lru);
                    }
                    if (next_lru == null) {
                        _row_mru = next_mru;
                    } else {
                        next_lru.setMru(next_mru);
                    }
    
                    _rows_in_memory_score -= row_ps.getRowHandleScore();
                }
                
                if(row_ps.isProxy()){
                    try {
                        _row_limiting = false;
                        rowLoadContents(row_ps);
                    } finally {
                        _row_limiting = true;
                    }
                }
                rowUseMostRecent(row_ps);
            }

        } else if (row_ps._contents == null) {
            rowLoadContents(row_ps);
        }
    }
    
    
    /**
     * Gives the row a fresh values object before the table reads the stored row into it.
     */
    private void rowLoadContents(PsRow row) throws ULjException {
        PsTable table = row.getTable();
        row.setValues(table.createRowValues());
        table.readRow(row);
    }
    
    
    /**
     * Clamps the flush size to 100..1000 and the maximum to at least flush size + 500 and at most
     * 200000, writing adjusted values back into the configuration; a flush size of 50 with a
     * maximum of 300 becomes 100 and 600. A flush size of 0 or less leaves limiting off.
     */
    protected void setRowLimiting() {
        JrConfigPersistent config = getConfiguration();
        int flush_size = config.getRowScoreFlushSize();
        int maximum = config.getRowScoreMaximum();
        if (flush_size > 0) {
            if (flush_size > 1000) {
                flush_size = 1000;
                config._row_score_flush_size = flush_size;
            }
            if (flush_size < 100) {
                flush_size = 100;
                config._row_score_flush_size = flush_size;
            }
            if (maximum < flush_size + ROW_SCORE_MINIMUM) {
                maximum = flush_size + ROW_SCORE_MINIMUM;
                config._row_maximum_threshold = maximum;
            }
            if (maximum > ROW_SCORE_MAXIMUM) {
                config._row_maximum_threshold = ROW_SCORE_MAXIMUM;
            }
            _cached_row_maximum = flush_size;
            _row_limiting = true;
        }
    }
    
    
    /**
     * A pending row's values are brought into memory before its pending copy is deleted, after
     * which it has no object id and is no longer pending.
     */
    final void pendingRowDelete(PsRow row) throws ULjException {
        if (row.hasPendingStatus()) {
            row.ensureInMemory();
            if (row.getObjectId() != 0) {
                int new_page_no = deleteFromPage(row);
                if (new_page_no != -1 && !row.hasPendingStatus()) {
                	row.getTable().setRowStore(new_page_no);
                }
                row.setObjectId(0);
            }
            row.setPendingStatus(false);
        }
    }
        
    
    /**
     * Releases every page with the pending table number and clears the page 0 field; returns false
     * when no pending page was recorded.
     */
    final boolean pendingRowsDestroy() throws ULjException {
        int page_no = Utility.unpackInt(_page_0, P0_PENDING_ROWS);
        boolean deleted = false;
        if (page_no != 0) {
            releasePagesForTable(PENDING_TABLE_NO);
            Utility.packInt(_page_0, P0_PENDING_ROWS, 0);
            deleted = true;
        }
        return deleted;
    }

    
    /**
     * Static, so the persistence is reached through the table's database; a negative cache index
     * means the page was handed back unlocked, and only a locked page is unlocked in the finally
     * block.
     */
    static PsRow pendingRowRead(PsTable table, int object_id) throws ULjException {
        PsPersist persist = (PsPersist) ((PsDatabase) table.getDatabase()).getPersistence();
        int page_no = pageNoFromObjectId(object_id);
        int page_i = persist._cache.lockPsRowPage(page_no);
        final boolean locked = page_i >= 0;
        if (!locked) {
            page_i = -page_i;
        }
        try {
            byte[] page = persist._cache.getCachedPage(page_i);
            short offset = Utility.unpackShort(page, offsetFromObjectId(object_id));
            PsRow row = (PsRow) table.createRow();
            row.setObjectId(object_id);
            row.unpack(page, offset, table);
            return row;
        } finally {
            if (locked) {
                persist._cache.unlock(page_i);
            }
        }            
    }
    
    
    /**
     * Creates the first pending page on demand and records it in page 0; later rows start from
     * that page, and writeNewObject finds or makes other pending-table pages once it is full.
     */
    final void pendingRowWrite(PsRow row) throws ULjException {
        int page_no = Utility.unpackInt(_page_0, P0_PENDING_ROWS);
        if (page_no == 0) {
            page_no = createRowPage(PENDING_TABLE_NO);
            Utility.packInt(_page_0, P0_PENDING_ROWS, page_no);
        }
        int object_id = writeNewObject(page_no, row, 0, 0, row.getTable(), PENDING_TABLE_NO);
               
        row.setObjectId(object_id);
    }

    
    void consolidateIndexPageCache() throws ULjException {
        if (_index_cache != null) {
            _index_cache.consolidateCache();
        }
    }


    void referencePage(PsIndex index, PsIndex.BTNodePs node) throws ULjException {
        if (_index_cache != null) {
            _index_cache.pageReference(index, node);
        }
    }


    void removeFromCache(PsIndex.BTNodePs node) throws ULjException {
        if (_index_cache != null) {
            _index_cache.removeFromCache(node);
        }
    }


    void removeCachedNodesForTable(JrTable table) {
        if (_index_cache != null) {
            _index_cache.removeForTable(table);
        }
    }


    IndexCache getIndexCache() {
        return _index_cache;
    }

    
    void initializeIndexNodeMap(boolean lazy) {
        if (lazy) {
            _node_map = new IndexNodeMap();
        }
    }
    

    /**
     * The node map exists only for lazy loading; id 0 is never mapped, and an id already mapped to
     * another node raises an error.
     */
    void recordNodeID(PsIndex.BTNodePs node) throws ULjException {
        if (_node_map != null) {
            int id = node.getPageID();
            if (id != 0) {
                PsIndex.BTNodePs found = _node_map.get(id);
                if (found != null && found != node) {
                    JrException.throwException(-300, // Not found
                                               "recordNodeID " + id);
                }
                _node_map.put(id, node);
            }
        }
    }
    
    
    void releaseNodeIDsForTable(PsTable table) throws ULjException {
        if (_node_map != null) {
            _node_map.clearForTable(table);
        }
    }

    
    /**
     * Removes the entry only when it maps to this node; a different node under the same id raises
     * an error, and an absent id is ignored.
     */
    void removeNodeID(PsIndex.BTNodePs node) throws ULjException {
        if (_node_map != null) {
            int node_id = node.getPageID();
            if (node_id != 0) {
                PsIndex.BTNodePs found = _node_map.get(node_id);
                if (found != null) {
                    if (found == node) {
                        _node_map.remove(node_id);
                    } else {
                        JrException.throwException(-300, // Not found
                                                   "removeNodeID " + node_id);
                    }
                }
            }
        }    
    }
    
    
    /**
     * Re-keys a node under new_id with the same conflict check as recordNodeID; a new_id of 0
     * leaves the node unmapped.
     */
    void replaceNodeID(PsIndex.BTNodePs node, int new_id) throws ULjException {
        if (_node_map != null && new_id != node.getPageID()) {
            removeNodeID(node);
            if (new_id != 0) {
                PsIndex.BTNodePs found = _node_map.get(new_id);
                if (found != null && found != node) {
                    JrException.throwException(-300, // Not found
                                               "replaceNodeID " + new_id);
                }
                _node_map.put(new_id, node);
            }
        }
    }
    
    
    /**
     * Page id 0 means no node; otherwise the mapped node is returned, or a new unloaded node
     * knowing only its page id, which is not added to the map here.
     */
    PsIndex.BTNodePs searchNodeID(int node_id, PsIndex index) throws ULjException {
        if (node_id != 0) {
            if (_node_map != null) {
                PsIndex.BTNodePs found = _node_map.get(node_id);
                if (found != null) {
                    return found;
                }
            }
            PsIndex.BTNodePs node = (PsIndex.BTNodePs) index.allocateNode();
            node.setPageID(this, node_id);
            return node;
        }
        return null;
    }

        
    /**
     * Lazy loading uses LazyLoadRowMap and full loading FullLoadRowMap; openStore later replaces
     * the map with whatever endPhase2 returns.
     */
    void initializeRowMap(boolean lazy) {
        if (lazy) {
            _row_map = new LazyLoadRowMap();
        } else {
            _row_map = new FullLoadRowMap();
        }
    }


    void endRowMapPhase2() {
        _row_map = _row_map.endPhase2();
    }


    /**
     * Unlike node ids, object id 0 is not skipped here; a different row already mapped under the
     * id raises an error.
     */
    void recordRowID(PsRow row) throws ULjException {

        if (_row_map != null) {
            final int id = row.getObjectId();
            final PsRow found = _row_map.get(id);
            if (found != null && found != row) {
                JrException.throwException(-300, "recordRowID " + id);
            }
            _row_map.put(id, row);
        }
    }

    
    void releaseRowIDsForTable(PsTable table) throws ULjException {
        if (_row_map != null) {
            _row_map.clearForTable(table);
        }
    }


    void removeRowID(PsRow row) throws ULjException {
        removeRowID(row, false);
    }


    private void removeRowID(PsRow row, boolean pending) throws ULjException {
        if (_row_map != null) {
            int id = row.getObjectId();
            PsRow found = _row_map.get(id);
            if (found != null) {
                if (found == row) {
                    _row_map.remove(id);
                } else {
                    JrException.throwException(-300, "removeRowID " + id);
                }
            }
        }
    }


    /**
     * Re-keys a row under new_id; with new_id 0 the row ends up unmapped.
     */
    void replaceRowID(PsRow row, int new_id) throws ULjException {
        if (_row_map != null) {
            removeRowID(row, true);
            if (new_id != 0) {
                PsRow found = _row_map.get(new_id);
                if (found != null && found != row) {
                    JrException.throwException(-300, "replaceRowID " + new_id);
                }
                _row_map.put(new_id, row);
            }
        }
    }

    
    /**
     * Returns null for id 0 or when no row map exists.
     */
    PsRow searchRowID(int id) {
        if (_row_map != null && id != 0) {
            return _row_map.get(id);
        }
        return null;
    }
    
    
}
