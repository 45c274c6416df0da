/*
 * Callbacks a sync session calls on its client. They report whether the upload and the last status
 * succeeded, perform table upload and download, handle cancellation, authentication results,
 * errors and warnings, and hold the row id and server protocol version. Extending IGuidGenerator
 * lets the same object also supply GUIDs.
 */
package com.welredex.ml16.uljclient.sync;

import com.welredex.ml16.uljutil.IGuidGenerator;

import java.io.IOException;

public interface ISyncClient extends IGuidGenerator {
    
//  handle upload errors
    void doUploadFailed( IOException ioe ) throws SyncClientException;
    /**
     * Each outcome has a paired failure and success callback. Failures receive the IOException
     * that caused them.
     */
    void doLastStatusFailed( IOException ioe ) throws SyncClientException;
    void doUploadOK( ) throws SyncClientException;
    void doLastStatusOK( ) throws SyncClientException;
    
//  indicate whether download has begun yet; to handle errors
    boolean hasDownloadBegun( );

    void doUploadTables( ) throws IOException;
    void doDownloadTables( ) throws IOException;
    
//  Cancel sync.
    void cancelSync( int code ) throws SyncClientException;

//  authentication status codes
        /* 1 VALID
           2 VALID_BUT_EXPIRES_SOON
           3 EXPIRED
           4 INVALID
           5 IN_USE */
    void doAuth( int code, int value, String value2 )
            throws SyncClientException;
    /**
     * Receives the error code plus a context value, module name and message text describing where
     * the error arose.
     */
    void doError( int code, int context, String module, String errorMsg ) throws SyncClientException;
    void doWarning( int warning );
    int getUploadAckState();
    int getSendingSchemaState();

    String getRowId( ) throws SyncClientException;

    void setRowId( String rowId )  throws SyncClientException;

    /**
     * The protocol version is a long and has a matching setter, so a value stored with
     * `setServerProtocolVersion` can be read back here.
     */
    long getServerProtocolVersion() throws SyncClientException;
    void setServerProtocolVersion( long value ) throws SyncClientException;
}
