/*
 * Persistence mode whose store writing happens at shutdown: commit, blob and transaction hooks are
 * empty here, index nodes are stored only while shutting down, and row packing goes through a
 * MemRowPacking created on first use. When shutDown is asked to rebuild, it opens a fresh
 * temp-file store and reallocates schema space for every table and index, recording the addresses
 * through SQL on a private connection. It then rewrites every row and index root, saves the
 * unsynced transactions, flushes through the inherited non-shadow path and saves the temp file.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.ULjException;

import java.io.InputStream;

final class PsPersistAtEnd extends PsPersistNoShadow
{
    /**
     * _shutting_down is set when shutDown starts and gates storeBtNode. _has_active_persistence is
     * false after open or create and becomes true only during a rebuild, once the schema addresses
     * are committed.
     */
    protected boolean _shutting_down, _has_active_persistence;
    private MemRowPacking _row_packing;

    PsPersistAtEnd( PhysicalStore store )
    {
        super( store );
        // Type code 3 overrides the 2 set by PsPersistNoShadow.
        _db_type = 3;
    }

    /**
     * Only checks that one page can hold intData + 2 + 4 bytes per column + buffer_size; for
     * example 10 + 2 + 4 * 3 + 100 = 124 bytes for three columns. Nothing is written.
     */
    void completeBasicRowDownload(InputStream is, JrTable table, JrRow row, int intData, int num_columns, int buffer_size) throws ULjException
    {
        verifyPageLargeEnough( table, (short)(intData + 2 + 4*num_columns +
                                              buffer_size) );
    }

    void completeBlobDownload( JrRow row, int blob_page, int offset) { }
    void freeSchemaChunk( int startAddress, int schemaSize) throws ULjException { }
    int getPageCount() { return -1; }
    public int getPageReads() { return 0; }
    public int getPageWrites() { return 0; }
    boolean hasActivePersistence() { return _has_active_persistence; }

    protected void openStore( JrConnection conn, JrConfigPersistent config) throws ULjException {
        super.openStore( conn, config );
        _has_active_persistence = false;
    }

    int packedRowLength( JrRow row, int pk ) throws ULjException {
        return _row_packing.packedRowLength( row, pk );
    }

    int packedRowOffset( JrRow row, int pk ) throws ULjException {
        return _row_packing.packedRowOffset( row, pk );
    }

    byte [] packedRowPage( int lock ) throws ULjException {
        return _row_packing.packedRowPage( lock );
    }

    int packedRowPageLock( JrRow row, JrTable table ) throws ULjException {
        // The packing helper is created on the first lock. The other packedRow methods use
        // _row_packing without this step, so a lock must come first.
        _row_packing = MemRowPacking.ensureAllocated( _row_packing );
        return _row_packing.packedRowPageLock( row, table );
    }

    void packedRowPageUnlock( int lock ) throws ULjException {
        _row_packing.packedRowPageUnlock( lock );
    }

    protected void setRowLimiting() { }

    public void swapTables( JrTable table1, JrTable table2 ) throws ULjException { }

    void addInProgressBlob( int blob_page ) throws ULjException { }
    void removeInProgressBlob( Integer blob_page ) throws ULjException { }
    Integer findInProgressBlob( int blob_page ) throws ULjException {
        return null;
    }
  
    void commit() throws ULjException { }

    void commitDelete( JrTable table, JrRow row) throws ULjException { }
    void commitTruncate( JrTable table, JrRow[] rows) throws ULjException { }

    void commitInsert(JrTable table, JrRow row) throws ULjException { }

    BlobValue createBlob( JrDomain domain ) throws ULjException {
        return new PsBlobAtEnd( domain );
    }

    JrDatabase createDatabase(Configuration config) throws ULjException {
        JrDatabase db = super.createDatabase( config );
        _has_active_persistence = false;
        return db;
    }
  
    /**
     * Closes the current store first. The rebuild then depends on the order below: schema
     * addresses are committed before rows are written, rows before index roots, and the
     * transaction log before the final flush.
     */
    void shutDown( boolean attempt_rebuild ) throws ULjException {
        JrConfigPersistent config = getConfiguration();
        _shutting_down = true; // lets storeBtNode write index nodes
        getStore().close();

        // Without a rebuild, the old store is closed and nothing more is written.
        if( attempt_rebuild == false ) {
            return;
        }
       
        // Now do re-build
        PhysicalStore store = config.createStore();
        setStore(store);
        store.setDbName(_db_name);
        store.switchToTempFile();
        store.create();
        createStore(config);
        int table_count;
        JrArray tables = _db.getTables();
        table_count = tables.count();
        JrConnection save_conn = new JrConnection(_db);
        _db.addConnection(save_conn);
        save_conn.setSchemaChangingOn();

        try {
            // Tables and indexes are visited by array position, and cur_index is the index_id
            // written to sysindex.
            for (short current_table = 0; current_table < table_count; current_table++) {
                PsTable table = (PsTable)tables.elementAt(current_table);
                int table_id = table.getTableId();
                table.allocateSchemaData();
                save_conn.executeSql(  "UPDATE systable SET table_data = " +
                    table.getSchemaDataOffset() + " WHERE table_id = " + table_id);
               
                // Allocate schema space for the indexes of the table and
                // record it in sysindex.
                JrArray indexes = table.getIndexes();
                int num_indexes = indexes.count ();
                for( int cur_index = 0; cur_index < num_indexes; ++cur_index ) {
                     PsIndex index = (PsIndex)indexes.elementAt(cur_index);
                     // Each index gets 8 bytes of schema data, and the address goes both to the
                     // index object and into sysindex.
                     int addr = allocateSchemaData(8);
                     index.setVolatileData(addr);
                     save_conn.executeSql (
                          "UPDATE sysindex SET index_data = " + addr +
                          " WHERE table_id = " + table_id + " AND index_id = " + cur_index);
                }
            }
            // The schema updates are committed before any row is written, and only then is
            // persistence reported as active.
            save_conn.commitInternal();
            _has_active_persistence = true;
         
            // write all rows to store
            for (short current_table = 0; current_table < table_count; current_table++) {
                PsTable table = (PsTable)tables.elementAt(current_table);
                int row_store = table.getRowStore();
                JrIndex index = table.getPrimaryIndex();
                JrTableUsage tab_use = 
                    new JrTableUsage (save_conn, table, index, 1);
                try {
                    while (tab_use.next()) {
                        PsRow this_row = (PsRow)tab_use.getRow();
                        // row_store is replaced by the page of each newly written row, so the next
                        // write starts from the page that took the previous row; the final value
                        // becomes the table's row store.
                        int new_id = writeNewObject( row_store, this_row,
                             0, 0, table, table.getTableId() );
                        this_row.setObjectId(new_id);
                        row_store = pageNoFromObjectId(new_id);
                    }
                    table.setRowStore(row_store);
                    table.checkPointWrite();
                } finally {
                    tab_use.release();
                }
            }
         } finally {
            // Runs even if a write throws, so the connection never stays in schema-changing mode
            // or unreleased.
            save_conn.setSchemaChangingOff();
            save_conn.release();
        }
     
        for (int current_table = 0; current_table < table_count; ++current_table) {
            PsTable table = (PsTable)tables.elementAt(current_table);
            JrArray indexes = table.getIndexes();
            int index_count = indexes.count();
            for( int current_index = 0; current_index < index_count; ++current_index ) {
                PsIndex index = (PsIndex)indexes.elementAt(current_index);
                // _shutting_down is already set, so storeBtNode here reaches the parent
                // implementation instead of doing nothing.
                PsIndex.BTNodePs root = (PsIndex.BTNodePs)index.accessRoot();
                storeBtNode( root, index );
                index.updateRootObjectId();
                index.checkPointWrite(this);
            }
        }
     
        // figure out transactions to save
        TransactionLogDb savedLog = _db.getTransactionLog();
        savedLog.saveOnlyUnsyncedTransactions();
        // Store the checkpoint id on page zero.
        Utility.packInt(_page_0, 96, savedLog.getCheckpointID());
        // A first pass transforms every transaction. The log is then stored with a fresh iterator
        // because the first one is used up.
        TransactionLog.Iterator tran_iterator = savedLog.getIterator(0);
        while (true) {
            PsPersistentTransaction tran = (PsPersistentTransaction)tran_iterator.next();
            if( tran == null ) {
                break;
            }
            tran.transformForAtEnd();
        }
        tran_iterator = savedLog.getIterator(0);
        storeTransactionLog( tran_iterator, 54, true);
        // finish up
        setCommitCount(_db.getCommitCount());

        // The inherited flushToDisk writes dirty pages, the page table and page zero before the
        // store is closed and its temp file saved.
        flushToDisk( config );
        store.close();
        store.saveTempFile();

    }

    void storeBtNode(PsIndex.BTNodePs node, PsIndex index) throws ULjException {
        // Index nodes are skipped without error until shutDown sets _shutting_down.
        if ( _shutting_down ) {
            super.storeBtNode( node, index);
        }
    }

    // A leaf may get its id from its sibling's link before it is written.
    boolean mustStoreChild(PsIndex.BTNodePs child) {
        return !child._already_written;
    }

    protected void storeTransactions(TransactionLogDb log, int recovery_log_needed) { }
    protected void storeUncommittedTransactions() { }
}
