package com.welredex.ultralitej16;

/*======================================================================*/
/**
 *  The SyncObserver interface provides a method that allows user code to be
 *  inserted into a synchronization to determine progress and/or interrupt it.
 *
 *<p>A SyncObserver should not make a connection to the database that is synchronizing.</p>
 *  @see SyncParms
 */
public interface SyncObserver {

    /*==================================================================*/
    /** Called during the intermediate steps of synchronization before each stage
     *  of the synchronization process.
     *  
     *  If this method returns <code>true</code>, the synchronization will be
     *  aborted. In that case, {@link SyncResult#getStreamErrorCode()} will
     *  return SYNC_INTERRUPTED. Otherwise, the synchronization
     *  continues.
     *  @param state The synchronization step that is about to begin.
     *  @param result An object that can be interrogated for information about the state of the synchronization.
     *  State information available includes the number of synchronized
     *  tables, the number of uploaded and downloaded rows, and the authentication
     *  status.
     *  @return should return true if the synchronization is to be canceled.
     */
    boolean syncProgress(int state, SyncResult result);

    /*==================================================================*/
    /** Holds values identifying each stage of the synchronization process.
     *  Some stages will be skipped if the synchronization is configured to upload
     *  or download only.
     */
    public interface States {
        /** Synchronization is about to start.
         */
        int STARTING = 1;
        /** About to ping the server to determine whether the last upload succeeded.
         */
        int CHECKING_LAST_UPLOAD = 2;
        /** About to send the synchronization header information.
         */
        int SENDING_HEADER = 3;
        /** about to send one or more tables.
         */
        int SENDING_TABLE = 4;
        /** About to send the signal that the upload has been completed.
         */
        int FINISHING_UPLOAD = 5;
        /** About to read the response from the server acknowledging receipt of the upload.
         */
        int RECEIVING_UPLOAD_ACK = 6;
        /** About to receive the download synchronization schema.
         */
        int SENDING_SCHEMA = 7;
        /** About to receive a downloaded table.
         */
        int RECEIVING_TABLE = 8;
        /** About to commit the download changes.
         */
        int COMMITTING_DOWNLOAD = 9;
        /** About to send the acknowledgment that the download was received.
         */
        int SENDING_DOWNLOAD_ACK = 10;
        /** About to drop the connection.
         */
        int DISCONNECTING = 11;
        /** Synchronization is about to complete.
         */
        int DONE = 12;
        /** An error is about to be processed.
         */
        int ERROR = 13;
        /** Previous download is about to be rolled back.
         */
        int ROLLING_BACK_DOWNLOAD = 14;
    };
};
