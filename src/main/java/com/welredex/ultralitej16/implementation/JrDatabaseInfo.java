/*
 * Holds database statistics in package-visible fields that other code in this package fills in,
 * and hands them out read-only through the DatabaseInfo interface; only the database size is
 * computed on each call.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.DatabaseInfo;

final class JrDatabaseInfo implements DatabaseInfo {
    public int getDbFormat() { 
        return 20120410; 
    }
    public int getDbSize() { 
        // Computed as page size times page count, for example 4096-byte pages times 10 pages gives
        // 40960.
        return _page_size * _page_count; 
    }
    public String getRelease() { 
        return VersionNumber.getVersionNumber(); 
    }
    public int getCommitCount() { 
        return _commit_count; 
    }
    public int getNumberRowsToUpload() { 
        return _count_rows_to_upload; 
    }
    public int getPageReads() { 
        return _page_reads; 
    }
    public int getPageSize() { 
        return _page_size; 
    }
    public int getPageWrites() { 
        return _page_writes; 
    }

    public int getLogSize() { 
        return _log_size; 
    }
    int _page_count;
    int _page_size;
    int _commit_count;
    int _count_rows_to_upload;
    int _page_reads;
    int _page_writes;

    int _log_size;
};
