/*
 * Declares the abstract read-only view of a synchronization's outcome and progress: authentication
 * status, value and message, byte counts, sent and received row counts split into inserts, updates
 * and deletes, ignored and truncate deletes, the stream error code and message, whether the upload
 * succeeded, and the current table name with total and synced table counts. The same object is
 * passed to SyncObserver while a synchronization runs.
 */
package com.welredex.ultralitej16;

/*======================================================================*/
/**
 * Contains information about a synchronization. An instance of {@link SyncResult} is available through {@link SyncParms#getSyncResult()}.
 * To access the {@link SyncResult} inside {@link SyncObserver} while synchronization is in progress, you can use {@link SyncParms#getSyncResult()}
 * from within {@link SyncObserver#syncProgress(int,SyncResult)}.
 *  @see SyncObserver
 *  @see SyncParms#getSyncResult()
 *  @see SyncParms#setSyncObserver(SyncObserver)
 */
public abstract class SyncResult {

    /**
     * Codes returned by getAuthStatus; 0 means the status is not known.
     */
    public interface AuthStatusCode {
        int UNKNOWN = 0;
        int VALID = 1;
        int VALID_BUT_EXPIRES_SOON = 2;
        int EXPIRED = 3;
        int INVALID = 4;
        int IN_USE = 5;
    }


    public abstract String getAuthMessage();

    public abstract int getAuthStatus();

    public abstract int getAuthValue();

    public abstract boolean getIgnoredRows();

    /**
     * Byte and row counters are long, so totals beyond the int range are kept.
     */
    public abstract long getReceivedByteCount();

    public abstract long getSentByteCount();

    public abstract int getStreamErrorCode();

    public abstract String getStreamErrorMessage();

    public abstract boolean isUploadOK();

    public abstract long getReceivedDeletes();

    public abstract long getReceivedIgnoredDeletes();

    public abstract long getReceivedIgnoredUpdates();

    public abstract long getReceivedInserts();

    public abstract long getReceivedRowCount();

    public abstract long getReceivedTruncateDeletes();

    public abstract long getReceivedUpdates();

    public abstract long getSentDeletes();

    public abstract long getSentInserts();

    public abstract long getSentUpdates();

    public abstract long getTotalDownloadRowCount();

    public abstract String getCurrentTableName();

    public abstract int getTotalTableCount();

    public abstract int getSyncedTableCount();
};
