/*
 * Contract for a sync session, with nested constant sets for authentication codes, errors,
 * warnings, stages and row states. Calls follow the order the Stages numbers give. Upload runs
 * table by table: begin, then row uploads, then end, followed by `endUploadPhase` and
 * `checkUploadStatus`. Download runs table by table with `downloadRow` between begin and end,
 * followed by `endDownloadPhase`. Acknowledgement and `endSync` come last.
 */
package com.welredex.ml16.uljclient.sync;

import com.welredex.ml16.uljprotocol.IRowReader;
import com.welredex.ml16.uljprotocol.IRowWriter;
import com.welredex.ml16.uljprotocol.SyncRow;
import com.welredex.ml16.uljprotocol.SyncSchema;
import com.welredex.ml16.uljprotocol.SyncTable;

import java.io.IOException;

public interface SyncSession
    // This interface defines the behaviors expected of the synchronization
	// client application interface.
{

    /**
     * Values 1 to 5 match the codes listed on `ISyncClient.doAuth`. UNKNOWN, 0, lies outside that
     * list.
     */
    public interface AuthStatusCode {
        static final int        UNKNOWN = 0;
        static final int        VALID = 1;
        static final int        VALID_BUT_EXPIRES_SOON = 2;
        static final int        EXPIRED = 3;
        static final int        INVALID = 4;
        static final int        IN_USE = 5;
    }

    /**
     * NO_ERROR is -1 rather than 0, because 0 is already GENERAL_FAILURE.
     */
    public interface Errors {
        static final int        NO_ERROR = -1;
        static final int        GENERAL_FAILURE = 0;
        static final int        LOG_COOKIE_MISMATCH = 1;
        static final int        SQL_ERROR = 2;
        static final int        IO_ERROR = 3;
        static final int        HTTP_ERROR = 4;
        static final int        HTTPS_ERROR = 5;
        static final int        SERVER_TOO_OLD = 6;
        static final int        SERVER_TOO_NEW = 7;
    }

    /**
     * NO_WARNING is -1, and UPLOADED_ROWS_IGNORED is the only warning defined.
     */
    public interface Warnings {
        static final int        NO_WARNING = -1;
        static final int        UPLOADED_ROWS_IGNORED = 1;
    }


//  for user feedback
    void callSyncProgress( int desiredStage ) throws SyncClientException ;

    /**
     * Stages rise in the order a sync passes through them. 1 begins the sync. 2 to 6 cover upload,
     * with 3 to 5 repeating per table. 7 to 10 cover download, with 8 and 9 repeating per table.
     * 11 acknowledges the download. 12, 13 and 14 are end states.
     */
    public interface Stages {
        // Not synchronizing
        static final int        NOT_SYNCHRONIZING = 0;

        static final int        BEGIN_SYNC = 1;

        static final int        BEGIN_UPLOAD_PHASE = 2;

        // UPLOAD (ROW)
        static final int        BEGIN_TABLE_UPLOAD = 3;
        static final int        SENDING_SCHEMA = 4;
        static final int        END_TABLE_UPLOAD = 5;

        static final int        END_UPLOAD_PHASE = 6;
        static final int        BEGIN_DOWNLOAD_PHASE = 7;

        // DOWNLOAD (ROW)
        static final int        BEGIN_TABLE_DOWNLOAD = 8;
        static final int        END_TABLE_DOWNLOAD = 9;

        static final int        END_DOWNLOAD_PHASE = 10;
        static final int        ACK_DOWNLOAD = 11;

        static final int        ERROR = 12;
        static final int        CANCELLED = 13;
        static final int        DONE = 14;
    }

    /**
     * The values are not contiguous (0, 1, 2, 5, 7, 10), so they serve as labels and cannot be
     * used as array indexes.
     */
    public interface RowStates {
            static final int        DONE = 0;
            static final int        INSERT = 1;
            static final int        DELETE = 2;
            static final int        ERROR = 5;
            static final int        WARNING = 7;
            // download only
            static final int        TRUNCATE = 10;
    }

    /**
     * The fail point is a plain int, read back through `getFailPoint`.
     */
    public abstract void setFailPoint( int fail_point );

    public abstract int getFailPoint();

    //----------------------------------------------
    // Row size support
    //

    public abstract int getMaxRowSize();

    /**
     * Paired with `getMaxRowSize`; the size is an int.
     */
    public abstract void setMaxRowSize( int size );

    //----------------------------------------------
    // Download time last time stamp support
    //

    public abstract long getLastDownload();

    /**
     * The last download time is a long, paired with `getLastDownload`.
     */
    public abstract void setLastDownload( long lastDownloadValue );

    //----------------------------------------------
    // Session state
    //

    public abstract int getStage();

    /**
     * Returns the ISyncInfo settings that drive this session.
     */
    public abstract ISyncInfo getProperties();

    //--------------------------------------------------------------------
    // Error
    //--------------------------------------------------------------------

    public void abortSync() throws IOException;

    /**
     * Runs a sync against the given client. The client's callbacks carry upload, download,
     * authentication and error events. The four ints are passed as plain integers, and failure is
     * reported as either SyncClientException or SyncException.
     */
    public void synchronizeClient( ISyncClient sc
                                       , int extended_state
                                       , int delete_last_download_time
                                       , int add_to_syncinfo
                                       , int drop_table_names )
        throws SyncClientException, SyncException;

    //-----------------------------------------------------------
    // Upload of changed
    //-----------------------------------------------------------

    public void beginTableUpload( SyncTable table_proto
                                      , int uploadSequence ) throws IOException;

    /**
     * Closes the table opened by `beginTableUpload`. The row upload calls for that table belong
     * between the two.
     */
    public void endTableUpload( SyncTable table_proto ) throws IOException;

    /**
     * end current ULUploadPhase received
     * @param ulTablesCount the number of tables uploaded consecutively
     */
    public boolean endUploadPhase( int ulTablesCount ) throws IOException;

    /**
     * Each upload kind has two overloads: one takes a whole SyncRow, the other reads the row
     * through an IRowReader.
     */
    public void uploadNewRow( SyncRow upl_newrow ) throws IOException;

    public void uploadDeletedRow( SyncRow upl_deleted_row ) throws IOException;

    public void uploadChangedRow( SyncRow upl_changed_row ) throws IOException;

    public void uploadNewRow( IRowReader reader ) throws IOException;
    public void uploadDeletedRow( IRowReader reader ) throws IOException;
    public void uploadChangedRow( IRowReader reader ) throws IOException;

    //-----------------------------------------------------------
    // download of changed
    //-----------------------------------------------------------

    public void beginTableDownload( SyncTable table_proto,
            int desiredRows ) throws IOException;

    /**
     * Closes the table opened by `beginTableDownload`. The `downloadRow` calls for that table come
     * between the two.
     */
    public void endTableDownload( SyncTable table_proto ) throws IOException;

    public void endDownloadPhase() throws IOException;

    //-----------------------------------------------------------
    // ack download support
    //-----------------------------------------------------------

    public void acknowledgeDownload( int tableCount, int desiredRows )
                            throws IOException;

    /**
     * Failure form of acknowledgement. It carries a long value for the failed acknowledgement, the
     * failed table count and the desired rows.
     */
    public void acknowledgeDownloadFailed( long failed_download_ack,
            int failed_table_count, int desiredRows ) throws IOException;

    //-----------------------------------------------------------
    // Check upload status
    //-----------------------------------------------------------
    // return:  true => re-upload
    //          false => quit
    public boolean checkUploadStatus ( ISyncClient sc ) throws IOException;


    //-----------------------------------------------------------
    // end sync status
    //-----------------------------------------------------------
    
    public void endSync() throws IOException;

    //-----------------------------------------------------------
    // download of changed row
    //-----------------------------------------------------------
    public SyncSchema getSchema();

    /**
     * Two overloads deliver the next downloaded row, either into an IRowWriter or into a SyncRow.
     * Both return an int.
     */
    public int downloadRow( IRowWriter writer ) throws IOException;

    public int downloadRow( SyncRow dnl_schema ) throws IOException;

    /**
     * Reports whether the upload has completed, as a boolean.
     */
    public boolean getUploadCompleted();

}
