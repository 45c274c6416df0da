/*
 * Defines the storage back end that the rest of the engine calls through, as an abstract contract
 * that a concrete subclass must fill in. The calls cover creating a database, tables, temporary
 * tables and indexes, building transaction records for insert, delete, truncate and update, and
 * committing them. They also cover loading table rows, downloading row and blob data, and reading
 * or locking packed row pages. Only the clob factory and the two drop methods carry a body here,
 * so everything else depends entirely on the chosen subclass.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.ULjException;

import java.io.InputStream;

abstract class DbPersistence {
    /**
     * A fixed version stamp that subclasses can read; its value is kept exactly as given and not
     * interpreted here.
     */
    protected static final int DB_VERSION = 20120410;

    abstract void swapTables(JrTable table1, JrTable table2) throws ULjException;

    abstract void completeBasicRowDownload(InputStream source, JrTable table, JrRow row, int rowIdColumn, int pageFlags, int rowDataLength) throws ULjException;

    abstract void completeBlobDownload(JrRow row, int source, int target) throws ULjException;

    abstract void commit() throws ULjException;

    abstract void commitDelete(JrTable table, JrRow row) throws ULjException;

    abstract void commitTruncate(JrTable table, JrRow[] rows) throws ULjException;

    abstract void commitInsert(JrTable table, JrRow row) throws ULjException;

    abstract JrConnection connectDatabase(JrConfiguration config) throws ULjException;

    abstract BlobValue createBlob(JrDomain domain) throws ULjException;

    abstract void completeBlobFileDownload(JrRow row, int columnIndex, JrTable blobSource) throws ULjException;

    /**
     * Builds a clob on top of a blob rather than through a storage call of its own: it makes a
     * domain from the constant 12 and the source domain's table, then hands that domain to
     * createBlob, so clob storage follows whatever the subclass does for blobs.
     */
    ClobValue createClob(JrDomain domain) throws ULjException {
        JrDomain blobDomain = JrDomain.makeDomain(12, domain.getTable());
        return new ClobValue(createBlob(blobDomain));
    }

    abstract JrDatabase createDatabase(Configuration config) throws ULjException;

    abstract JrIndex createIndex(String indexName, JrTable indexTable,
            Configuration config, boolean unique, int indexId) throws ULjException;

    abstract JrTable createTable(JrDatabase db, String tableName, boolean isTemporary, int tableId) throws ULjException;

    abstract JrTable createTempTable(JrDatabase tableSource) throws ULjException;

    abstract TransactionInsert createTransactionInsert(JrTable tableSource, JrRow row) throws ULjException;

    abstract TransactionDelete createTransactionDelete(JrTable tableSource, JrRow row) throws ULjException;

    abstract TransactionTruncate createTransactionTruncate(JrTable tableSource, JrRow[] rows, int rowCount) throws ULjException;

    abstract TransactionUpdate createTransactionUpdate(JrTable tableSource, JrRow oldRow, JrRow newRow) throws ULjException;

    /**
     * Does nothing by default; a subclass that keeps persistent contents overrides it.
     */
    void dropDatabaseContents() throws ULjException {}

    /**
     * Does nothing by default, like dropDatabaseContents, so a back end with no separate store
     * needs no override.
     */
    void dropDatabaseStore() throws ULjException {}

    abstract JrDatabase getDatabase();

    abstract int getNewRowId();

    abstract int getPageCount();
    abstract int getPageReads();
    abstract int getPageWrites();

    abstract void loadTableRows(JrTable table) throws ULjException;

    abstract boolean hasActivePersistence();

    abstract int packedRowLength(JrRow thisRow, int columnIndex) throws ULjException;

    abstract int packedRowOffset(JrRow thisRow, int columnIndex)
            throws ULjException;

    /**
     * Returns the packed bytes of the page that holds the given row id.
     */
    abstract byte[] packedRowPage(int rowId) throws ULjException;

    /**
     * Returns an int identifying the locked page; packedRowPageUnlock takes a row id.
     */
    abstract int packedRowPageLock(JrRow thisRow, JrTable table)
            throws ULjException;

    abstract void packedRowPageUnlock(int rowId) throws ULjException;

    abstract void rowUseSubsequent(JrRow row) throws ULjException;

    abstract void shutDown(boolean success) throws ULjException;

    abstract void storeTransactions(TransactionLogDb logFile,
            int reason) throws ULjException;

    abstract void storeUncommittedTransactions() throws ULjException;
}
