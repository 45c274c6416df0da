/*
 * Rebuilds a database's schema from its system catalog, checkpoints its permanent and temporary
 * tables, and passes connection and commit state to the persistence layer. loadSystemTables first
 * builds the built-in system schema. It then reads the catalog tables in a fixed order, so each
 * row finds the table, column or index that an earlier pass created. Checkpointing runs a first
 * pass over every table before any table runs its completion pass. Table lookups scan the shared
 * _tables array by position or by table id.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.ULjException;

/**
 *      PsDatabase represents a SQL database.  PsDatabse
 *      subclasses JrDatabase.
 */
final class PsDatabase extends JrDatabase {

    PsDatabase(String name, PsPersist persistence,
                Configuration parms) throws ULjException {
        super(name, persistence, parms);
    }

    /**
     * Every permanent and temporary table runs checkPoint before any table runs
     * checkPointComplete, so no completion pass starts while another table's first pass is still
     * pending.
     */
    void checkPointTables(boolean complete_flush) throws ULjException {
        checkPointTables(_tables, complete_flush);
        checkPointTables(_temp_tables, complete_flush);
        checkPointTablesComplete(_tables, complete_flush);
        checkPointTablesComplete(_temp_tables, complete_flush);
    }

    private void checkPointTables(JrArray tables,
                        boolean complete_flush) throws ULjException {
        int count = tables.count();
        while (count > 0) {
            // Walks the array from its last element down to index 0.
            PsTable table = (PsTable)tables.elementAt(--count);
            // System tables are always flushed completely, whatever complete_flush says.
            table.checkPoint(complete_flush || table.isSystemTable());
        }
    }

    private void checkPointTablesComplete(JrArray tables,
                        boolean complete_flush) throws ULjException {
        int count = tables.count();
        while (count > 0) {
            PsTable table = (PsTable)tables.elementAt(--count);
            table.checkPointComplete(complete_flush ||
                                            table.isSystemTable());
        }
    }

    /**
     * Returns the table at that position in _tables, or null when ordinal is at or past the end.
     */
    PsTable getLogicalTable(int ordinal) {
        PsTable table = null;
        if (ordinal < _tables.count())
            table = (PsTable)_tables.elementAt(ordinal);
        return table;
    }

    /**
     * Scans _tables from the end and returns the first entry with a matching id, skipping null
     * slots. Temporary tables are not searched, and null means no permanent table has that id.
     */
    PsTable getTable(int table_id) {
        int count = _tables.count();
        while (count > 0) {
            PsTable table = (PsTable)_tables.elementAt(--count);
            if (table != null && table.getTableId() == table_id)
                return table;
        }
        return null;
    }

    JrArray getTempTables() {
        return _temp_tables;
    }

    private boolean isCoreTable(PsTable table) {
        // Tables with an id of 8 or less count as core, and the loader skips their catalog column,
        // index and index column rows.
        return(table.getTableId() <= 8);
    }

    //  Rebuilds the schema from the rows of the system catalog tables.

    void loadSystemTables(JrConnection connection,
                        int max) throws ULjException {
        JrTableUsage tbl;
        PsTable table;
        try {
            // _state holds 2 while the catalog loads, and the finally block resets it to 0 even
            // when loading throws.
            _state = 2;
            createSystemSchema(max);
            int system_count = _tables.count();
            // Each built-in system table gets its position in _tables before any catalog row is
            // read through createTableUse.
            for (int i = 0; i < system_count; i++)
                ((PsTable)_tables.elementAt(i)).loadSystemTable(i);
            //  SYSTAB
            tbl = connection.createTableUse("systable");
            while (tbl.next()) {
                int table_id = tbl.getInt(1);
                // Ids already in _tables, such as the built-in tables, are not created again; only
                // new ids get a table object.
                if (null == getTable(table_id)) {
                    String table_name = tbl.getString(2);
                    int flags = tbl.getInt(3);
                    int row_store = tbl.getInt(4);
                    table = (PsTable)_persistence.createTable(this, table_name,
                                                false, table_id);
                    table.setFlags((short)flags);
                    // When column 5 is null, the table keeps whatever partition size createTable
                    // gave it.
                    if (!tbl.isNull(5))
                        table.setPartitionSize(tbl.getInt(5));
                    table.setExistingRowStore(row_store);
                    _tables.append(table);
                }
            }
            tbl.release();
            //  SYSCOLUMN
            tbl = connection.createTableUse("syscolumn");
            while (tbl.next()) {
                //  Skip core table columns
                table = getTable(tbl.getInt(1));
                if (isCoreTable(table)) continue;
                int column_id = tbl.getInt(2);
                String column_name = tbl.getString(3);
                int column_flags = tbl.getInt(4);
                int sql_type =  tbl.getInt(5);
                int jdbc_type = tbl.getInt(6);
                // Scale and length are both decoded from the stored sql and jdbc type values, then
                // combined into a domain bound to the owning table.
                int scale = JrDomain.decodeScale(sql_type, jdbc_type);
                int length = JrDomain.decodeLength(sql_type, jdbc_type);
                JrDomain domain =
                    JrDomain.makeDomain(sql_type, length, scale, table);
                JrColumn column = new JrColumn(column_id, column_name,
                                                domain, column_flags);
                int default_action = tbl.getInt(7);
                column.setDefaultAction((byte)default_action);
                // Column 8 means different things by default action: it is read as a default value
                // when default_action is 7, and as a prefix and extension string when it is 9.
                if (default_action == 7)
                    column.setDefaultValue(tbl.getValue(8));
                // Only columns whose sql_type is 17 read column 9, as the id of a related filename
                // column.
                if (sql_type == 17)
                    column.setFilenameColumnId(tbl.getInt(9));
                if (default_action == 9) {
                    String prefix_ext = tbl.getString(8);
                    // Element 0 of the parsed pair becomes the filename prefix and element 1 the
                    // extension.
                    String[] result = JrColumn.parsePrefixExtension(prefix_ext);
                    column.setFilenamePrefix(result[0]);
                    column.setFilenameExtension(result[1]);
                }
                table.addColumn(column);
            }
            tbl.release();
            //  SYSINDEX
            tbl = connection.createTableUse("sysindex");
            while (tbl.next()) {
                //  Skip core table indexes
                table = getTable(tbl.getInt(1));
                if (isCoreTable(table)) continue;
                int index_id = tbl.getInt(2);
                String index = tbl.getString(3);
                int flags = tbl.getInt(4);
                int column_count = tbl.getInt(5);
                int nbr_pages = tbl.getInt(6);
                PsIndex idx =
                    new PsIndex(table, index, flags, column_count, nbr_pages);
                idx.setId(index_id);
                table.addIndex(idx);
            }
            tbl.release();
            //  SYSINDEXCOLUMN
            tbl = connection.createTableUse("sysindexcolumn");
            while (tbl.next()) {
                //  Skip core table indexcolumns
                table = getTable(tbl.getInt(1));
                if (isCoreTable(table)) continue;
                int index_id = tbl.getInt(2);
                // Column 3 of the index column row is not read; column 4 names the table column,
                // and column 5 is passed with it to the index.
                int column_id = tbl.getInt(4);

                // findIndex depends on the sysindex pass above having already added this index to
                // the table.
                table.findIndex(index_id).addColumn(table.getColumn(column_id),
                                                    tbl.getInt(5));
            }
            tbl.release();
            //  Need to loop over all tables setting the first part of index key
            int count = _tables.count();
            // Runs only after every index has all its columns, and covers system tables as well as
            // loaded ones.
            while (--count >= 0) {
                table = (PsTable)_tables.elementAt(count);
                table.setExistingPrimaryIndex();
            }
            //  SYSULDATA
            tbl = connection.createTableUse("sysuldata");
            while (tbl.next()) {
                String tag = tbl.getString(1);
                // Only rows whose second field is "opt" become database options; all other rows
                // are ignored.
                if (tbl.getString(2).equals("opt"))
                    createDbOption(tag, tbl.getString(3));
            }
            tbl.release();
            //  SYSFOREIGNKEY
            tbl = connection.createTableUse("sysforeignkey");
            while (tbl.next()) {
                int fk_table_id = tbl.getInt(1);
                int primary_table_id = tbl.getInt(2);
                int flags = tbl.getInt(3);
                String role_name = tbl.getString(4);
                String ri_index = tbl.getString(5);
                JrTable fk_table = findTable(fk_table_id);
                JrTable primary_table = findTable(primary_table_id);
                JrForeignKey fk = new JrForeignKey(fk_table, primary_table,
                                                        role_name, flags);
                // If the primary table has no index with the stored name, loading stops with error
                // -300, and the finally block still resets _state.
                JrIndex index = primary_table.findIndex(ri_index);
                if (index == null)
                    JrException.throwException(-300,
                        "ri index");
                fk.setRiIndex(index);
            }
            tbl.release();
            //  SYSFKCOL
            tbl = connection.createTableUse("sysfkcol");
            while (tbl.next()) {
                int fk_table_id = tbl.getInt(1);
                int base_column_id = tbl.getInt(2);
                //  column 3 is not used here
                int primary_column_id = tbl.getInt(4);
                int seq = tbl.getInt(5);
                JrTable fk_table = findTable(fk_table_id);
                ((PsTable)fk_table).addForeignKeyColumn(base_column_id,
                                                        primary_column_id, seq);
            }
            tbl.release();
            //  Recompute prefix bits on the tables loaded from the catalog.
            count = _tables.count();
            // The loop stops at system_count, so the built-in tables at the front of _tables are
            // left unchanged.
            while (count > system_count) {
                ((JrTable)_tables.elementAt(--count)).computePrefixBits();
            }
        } finally {
            _state = 0;
        }
    }

    /**
     * Threads one TransactionLog through every connection, starting from null, from the last
     * connection to the first. Each connection receives the log built so far and returns it, so
     * the result is null when there are no connections.
     */
    TransactionLog populateUncommittedTransactions() throws ULjException {
        TransactionLog log = null;
        int count = _connections.count();
        while (count > 0) {
            JrConnection connection = (JrConnection)
                                        _connections.elementAt(--count);
            log = connection.populateUncommittedTransactions(log);
        }
        return log;
    }

    void setCommitCount(int commit_count) {
        // Keeps the commit count in step in both JrDatabase and the persistence layer.
        super.setCommitCount(commit_count);
        ((PsPersist)getPersistence()).setCommitCount(commit_count);
    }

    void setTransactionLog(TransactionLogDb log) {
        _transaction_log = log;
    }

    /**
     * Releases temporary tables from last to first, then empties _temp_tables. Returns true only
     * when at least one temporary table existed.
     */
    boolean releaseTempTables() throws ULjException {
        boolean result = false;
        int count = _temp_tables.count();
        if (count > 0) {
            while (--count >= 0) {
                JrTable table = (JrTable)_temp_tables.elementAt(count);
                releaseTempTable(table);
            }
            _temp_tables.clear();
            result = true;
        }
        return result;
    }

    void changeEncryptionKey(String key) throws ULjException {
        // Does nothing when the persistence layer has no active store.
        if (_persistence.hasActivePersistence())
            ((PsPersist)_persistence).changeEncryptionKey(key);
    }

}
