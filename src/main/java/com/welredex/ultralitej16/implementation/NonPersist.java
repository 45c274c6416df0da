/*
 * Provides the persistence layer for a database that lives only in memory. Databases are
 * registered with and found through DbMgr by name. Tables, indexes, blobs and transaction records
 * are built directly from their constructors. Row packing goes through a MemRowPacking buffer that
 * is created on the first lock. Page, download, commit and shutdown hooks do nothing, and the page
 * counters report fixed values.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.ULjException;

import java.io.InputStream;

/**
 * Implementation of the persistency methods for a JrDatabase that is not persisted
 * anywhere.
 */
final class NonPersist extends DbPersistence {

    private String _db_name;

    private JrDatabase _db;

    private MemRowPacking _row_packing;

    // Row id counter for memory databases.
    static int ROW_ID = 0;

    /**
     * Attaches to a database already registered under the configured name and remembers it for
     * getDatabase. When none is active it returns null rather than creating one.
     */
    JrConnection connectDatabase(JrConfiguration config) throws ULjException {
        _db_name = config.getDatabaseName();
        JrDatabase db = DbMgr.getActiveDatabase(_db_name);
        if (db == null) {
            return null;
        } else {
            _db = db;
            return new JrConnection(_db);
        }
    }

    BlobValue createBlob(JrDomain domain) throws ULjException {
        return new JrBlob(domain);
    }

    /**
     * Creates and registers a new database under the configured name. If that name is already
     * active, it reports error -664 through JrException instead, so each name is registered at
     * most once.
     */
    JrDatabase createDatabase(Configuration c) throws ULjException {
        _db_name = c.getDatabaseName();
        if (DbMgr.getActiveDatabase(_db_name) == null) {
            _db = new JrDatabase(_db_name, this, c);
            DbMgr.addDatabase(_db);
        } else
            JrException.throwException(-664);
        return _db;
    }

    JrIndex createIndex(String index_name, JrTable owner_table, Configuration c, boolean logTransaction, int readPage) throws ULjException {
        return new JrIndex(index_name, owner_table, c, readPage);
    }

    JrTable createTable(JrDatabase database, String tableName, boolean validate, int readPage) throws ULjException {
        return new JrTable(database, readPage, tableName, 0);
    }

    JrTable createTempTable(JrDatabase database) throws ULjException {
        JrTable table = new JrTable(database);
        table.setFlags((short) 8);
        return table;
    }

    TransactionInsert createTransactionInsert(JrTable table, JrRow row) {
        return new TransactionInsert(table, row);
    }

    TransactionDelete createTransactionDelete(JrTable table, JrRow row) {
        return new TransactionDelete(table, row);
    }

    /**
     * When a delete table is given, only its first row_count entries are copied into an exact-size
     * array. For example, an array of 16 with row_count 3 gives a 3-element copy. A null table is
     * passed on unchanged.
     */
    TransactionTruncate createTransactionTruncate(JrTable table, JrRow[] deleteTable, int row_count) {
        if (deleteTable != null) {
            JrRow[] truncatedDeleteTable = new JrRow[row_count];
            System.arraycopy(deleteTable, 0, truncatedDeleteTable, 0, row_count);
            return new TransactionTruncate(table, truncatedDeleteTable);
        }
        return new TransactionTruncate(table, deleteTable);
    }

    TransactionUpdate createTransactionUpdate(JrTable table, JrRow oldRow, JrRow newRow) {
        return new TransactionUpdate(table, oldRow, newRow);
    }

    /**
     * The storage hooks below have no pages or files to work on and are left empty.
     */
    void swapTables(JrTable table1, JrTable table2) throws ULjException {
    }

    void completeBasicRowDownload(InputStream startupPages, JrTable result, JrRow newRow,
            int pagePosition, int slotPosition, int page_count) {
    }

    void completeBlobDownload(JrRow newRow, int blobColNum, int blobCount) {
    }

    void completeBlobFileDownload(JrRow newRow, int page_count, JrTable result) {
    }

    void loadTableRows(JrTable result) {
    }

    void rowUseSubsequent(JrRow row) {
    }

    JrDatabase getDatabase() {
        return _db;
    }

    /**
     * There are no pages, so the count is -1 and reads and writes stay at zero.
     */
    int getPageCount() {
        return -1;
    }

    int getPageReads() {
        return 0;
    }

    int getPageWrites() {
        return 0;
    }

    /**
     * Returns the static counter and then increments it. The counter is shared by every instance,
     * starts at 0, and wraps to negative values past Integer.MAX_VALUE.
     */
    int getNewRowId() {
        return ROW_ID++;
    }

    boolean hasActivePersistence() {
        return false;
    }

    /**
     * These three accessors read the buffer filled by the last packedRowPageLock. _row_packing is
     * created only there, so a lock must come first. colMask is passed through as MemRowPacking's
     * slot number.
     */
    int packedRowLength(JrRow row, int colMask) throws ULjException {
        return _row_packing.packedRowLength(row, colMask);
    }

    int packedRowOffset(JrRow row, int colMask) throws ULjException {
        return _row_packing.packedRowOffset(row, colMask);
    }

    byte[] packedRowPage(int colMask) throws ULjException {
        return _row_packing.packedRowPage(colMask);
    }

    int packedRowPageLock(JrRow row, JrTable table) throws ULjException {
        // The packer is created on first use and reused after that, so each lock overwrites the
        // row packed before it.
        _row_packing =  MemRowPacking.ensureAllocated(_row_packing);
        return _row_packing.packedRowPageLock(row, table);
    }

    void packedRowPageUnlock(int colMask) throws ULjException {
        _row_packing.packedRowPageUnlock(colMask);
    }
    
    /**
     * Without persistence there is nothing to store or commit, so these hooks are empty.
     */
    void storeUncommittedTransactions() {
    }

    void commitInsert(JrTable affectedTable, JrRow row) {
    }

    void commitDelete(JrTable affectedTable, JrRow row) {
    }

    void commitTruncate(JrTable affectedTable, JrRow[] deleteTable) {
    }

    void shutDown(boolean f) {
    }
    
    void storeTransactions(TransactionLogDb logDb, int boughtLength) throws ULjException {
    }

    void commit() {
    }

}
