/*
 * Names the UltraLite system catalog tables and defines the flag bits of systable.table_flags. The
 * flags use the top three bits of the 16-bit short: bit 15 marks a system table, bit 14 a no-sync
 * table and bit 13 a download-only table. The ALTER TABLE code clears and restores these bits when
 * it rebuilds a table.
 */
package com.welredex.ultralitej16;

public interface TableSchema {
    public static final String SYS_TABLES = "systable";
    public static final String SYS_COLUMNS = "syscolumn";
    public static final String SYS_INDEXES = "sysindex";
    public static final String SYS_INDEX_COLUMNS = "sysindexcolumn";
    public static final String SYS_PUBLICATIONS = "syspublications";
    public static final String SYS_ARTICLES = "sysarticles";
    /**
     * SYS_INTERNAL and SYS_ULDATA hold the same table name, so both constants refer to one table.
     */
    public static final String SYS_INTERNAL = "sysuldata";
    public static final String SYS_FOREIGN_KEYS = "sysforeignkey";
    public static final String SYS_FKEY_COLUMNS = "sysfkcol";
    public static final String SYS_ULDATA = "sysuldata";
    public static final String SYS_ULDATA_INTERNAL = "sys";
    public static final String SYS_ULDATA_OPTION = "opt";
    public static final String SYS_ULDATA_PROPERTY = "prop";
    public static final String SYS_PRIMARY_INDEX = "primary";

    // value for bit 15 of systable.table_flags
    public static final short TABLE_IS_SYSTEM = (short)(1 << 15);

    // value for bit 14 of systable.table_flags
    public static final short TABLE_IS_NOSYNC = (short)(1 << 14);

    // value for bit 13 of systable.table_flags
    public static final short TABLE_IS_DOWNLOAD_ONLY = (short)(1 << 13);
}
