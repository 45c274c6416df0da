package com.welredex.ultralitejni16.implementation;

import com.welredex.ultralitejni16.Connection;
import com.welredex.ultralitejni16.DatabaseInfo;
import com.welredex.ultralitejni16.DecimalNumber;
import com.welredex.ultralitejni16.PreparedStatement;
import com.welredex.ultralitejni16.ResultSet;
import com.welredex.ultralitejni16.SQLInfo;
import com.welredex.ultralitejni16.SyncObserver;
import com.welredex.ultralitejni16.SyncParms;
import com.welredex.ultralitejni16.SyncResult;
import com.welredex.ultralitejni16.ULjEvent;
import com.welredex.ultralitejni16.ULjException;
import com.welredex.ultralitejni16.UUIDValue;
import com.welredex.ultralitejni16.ValidateDatabaseProgressData;
import com.welredex.ultralitejni16.ValidateDatabaseProgressListener;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

final class JniConnection extends JniBase implements Connection {
    private String _connection_string;

    JniConnection(int native_id) {
        super(native_id);
    }

    void setConnectionString(String cs) {
        _connection_string = cs;
    }

    //-----------------------------------------------------------------------------
    //                                  RowCount
    //-----------------------------------------------------------------------------
    //
    //  Return how many rows would be uploaded for given publication/sync type.
    //
    native long countUploadRows(String publication, int sync_type)
        throws ULjException;

    native int getIncrementalReads();

    native int getIncrementalWrites();

    //-----------------------------------------------------------------------------
    //                                  ULjEvent
    //-----------------------------------------------------------------------------
    //
    //  Wait for an event notification.  Returns null if no known event
    //  arrives within the timeout; otherwise returns the event together with
    //  its relevant parameters.
    //

    private native short ulcGetNotification(short type,
                                            short space1,
                                            short space2,
                                            int timeout);

    private native String ulcGetNotificationParameter(String parm);

    public ULjEvent waitForEvent(int timeout_in_seconds) throws ULjException {
        JniULjEvent notice = null;

        // Call the native method to find out of a notification has arrived.
        short event_type = ulcGetNotification((short) 1,
                                              (short) 2,
                                              (short) 3,
                                              timeout_in_seconds);

        // Populate the return value with the relevant information for each
        // type received from the native ultralite.
        switch (event_type) {
            case 1:
                notice = new JniULjEvent(event_type);
                String table_name = ulcGetNotificationParameter("table_name");
                if(table_name != null) {
                    notice.setParameter("table_name", table_name);
                }
                break;

            case 2:
                notice = new JniULjEvent(event_type);
                break;

            case 3:
                notice = new JniULjEvent(event_type);
                break;

            default:
                break;
        }
        return notice;
    }

    public native void cancelWaitForEvent() throws ULjException;

    private native boolean ulcRegisterForEvent(short event_type,
                                               short db_mgt_event_type,
                                               short db_mgt_command,
                                               short db_mgt_parm1,
                                               String parms,
                                               boolean isRegister);

    public void registerForEvent(short event_type, String event_parm)
        throws ULjException {
        if (! ulcRegisterForEvent(event_type,
                                 (short) 1,
                                 (short) 2,
                                 (short) 3,
                                 event_parm,
                                 true/*register*/))
        {
            // this should not happen
            JniException.throwException(-735);
        }
    }

    public void unregisterForEvent(short event_type, String event_parm)
        throws ULjException {
        if (! ulcRegisterForEvent(event_type,
                                 (short) 1,
                                 (short) 2,
                                 (short) 3,
                                 event_parm,
                                 false/*unregister*/)) {
            // this should not happen
            JniException.throwException(-735);
        }
    }

    //-----------------------------------------------------------------------------
    //                                  LastWarning
    //-----------------------------------------------------------------------------
    //
    // Returns the error information for the last warning that occurred.
    //
    // When no warning has occurred, the SQLCODE value will be 0.
    //
    private native void getErrorInfo(int[] Int_Info, String[] String_Info);

    public SQLInfo getLastWarning() {
        int[] Int_Info = new int[2];
        String[] String_Info = new String[3];

        Int_Info[0] = 0;
        Int_Info[1] = -1;

        String_Info[0] = null;
        String_Info[1] = null;
        String_Info[2] = null;

        getErrorInfo(Int_Info, String_Info);

        return (SQLInfo) new JniSQLInfo(Int_Info[0],
                                        Int_Info[1],
                                        String_Info[0],
                                        String_Info[1],
                                        String_Info[2]);
    }

    //-----------------------------------------------------------------------------
    //                     CreateDecimalNumber - (p,s)
    //                     CreateDecimalNumber - (p,s,string)
    //-----------------------------------------------------------------------------
    //
    //  Functions to create a decimal number.
    //

    public DecimalNumber createDecimalNumber(int precision, int scale)
        throws ULjException {
        return (DecimalNumber) new JniDecimalNumber(precision, scale);
    }

    public DecimalNumber createDecimalNumber(int precision,
                                             int scale,
                                             String value)
        throws ULjException {
        JniDecimalNumber jni_dec = new JniDecimalNumber(precision, scale);
        jni_dec.set(value);
        return (DecimalNumber) jni_dec;
    }

    //-----------------------------------------------------------------------------
    //                     CreateSyncParms
    //-----------------------------------------------------------------------------
    //
    //  This method creates ULSyncParms object.
    //
    public SyncParms createSyncParms(String username, String password)
        throws ULjException {
        return createSyncParms(0, username, password);
    }

    public SyncParms createSyncParms(int stream_type,
                                     String username,
                                     String password)
        throws ULjException {
        // Verify the username and password parameters based on their type.
        JniSupport.validateIdentifier(2, username);
        JniSupport.validateIdentifier(3, password);

        verifyObjectAlive();

        JniSyncParms parms = new JniSyncParms(stream_type,
                                              username,
                                              password);
        return parms;
    }

    //-----------------------------------------------------------------------------
    //                      CreatePreparedStatement
    //-----------------------------------------------------------------------------
    //
    //  A prepared statement must provide a valid SQL statement.
    //
    public native PreparedStatement prepareStatement(String sql)
        throws ULjException;

    public native UUIDValue createUUIDValue() throws ULjException;

    //-----------------------------------------------------------------------------
    //                        SetOption
    //-----------------------------------------------------------------------------
    //
    //  Options are set by executing
    //
    //    SET OPTION <option> = '<value>'
    //
    private void executeSql(String sql) throws ULjException {
        // we need to get a PreparedStatement to execute this sql
        PreparedStatement stmt = prepareStatement(sql);
        try {
            stmt.execute();
        } finally {
            stmt.close();
        }
    }

    public void setOption(String option, String value) throws ULjException {
        // quotes inside the value are doubled so it stays a single literal
        String escaped = (value == null) ? null : value.replace("'", "''");
        String sql = "SET OPTION " + option + " = '" + escaped + '\'';
        executeSql(sql);
    }

    public void setDatabaseId(int value) throws ULjException {
        // wrap call to setOption w/ correct args
        setOption("global_database_id", Integer.toString(value));
    }

    //-----------------------------------------------------------------------------
    //                        GetOption
    //-----------------------------------------------------------------------------
    //
    //  GetOption returns the value of the option.
    //
    public native String getOption(String option) throws ULjException;

    //-----------------------------------------------------------------------------
    //                        GetDatabaseProperty
    //-----------------------------------------------------------------------------
    //
    //   GetDatabaseProperty returns the value of the property.  The property
    //   names page_size and database_name are mapped to the option names
    //   PageSize and Name.
    //
    public String getDatabaseProperty(String property) throws ULjException {
        String ccsvn = property;
        if (ccsvn != null) {
            if (ccsvn.equals("page_size"))
                ccsvn="PageSize";
            else if (ccsvn.equals("database_name"))
                ccsvn="Name";
        }

        return getOption(ccsvn);
    }

    public DatabaseInfo getDatabaseInfo() throws ULjException {
        return new JniDatabaseInfo(this);
    }

    //-----------------------------------------------------------------------------
    //                          Commit
    //-----------------------------------------------------------------------------
    //
    public native void commit() throws ULjException;

    //-----------------------------------------------------------------------------
    //                          Rollback
    //-----------------------------------------------------------------------------
    //
    public native void rollback() throws ULjException;

    public native void rollbackPartialDownload() throws ULjException;

    //-----------------------------------------------------------------------------
    //                          ResetLastDownloadTime
    //-----------------------------------------------------------------------------
    //
    //  Reset the download time of the specified publication to zero.
    //
    public native void resetLastDownloadTime(String publication)
        throws ULjException;

    //-----------------------------------------------------------------------------
    //                               Release
    //-----------------------------------------------------------------------------
    //
    //  Dispose of this connection.
    //
    public native void release() throws ULjException;

    //-----------------------------------------------------------------------------
    //                              ChangeEncryptionKey
    //-----------------------------------------------------------------------------
    //
    //  Change the encryption key of the database to the new password.
    //
    public native void changeEncryptionKey(String password)
        throws ULjException;

    //-----------------------------------------------------------------------------
    //                             ValidateDatabase
    //-----------------------------------------------------------------------------
    //
    //  Perform a database validation to make sure that all special database structures
    //  are in a valid state.
    private native void ulcValidateDatabase(int level,
                                            ValidateDatabaseProgressListener obs,
                                            ValidateDatabaseProgressData dataObj,
                                            String tblName) throws ULjException;

    public void validateDatabase(int  level,
                                 ValidateDatabaseProgressListener obs,
                                 String tblName) throws ULjException {
        ulcValidateDatabase(level,
                          obs,
                          (ValidateDatabaseProgressData)
                          new JniValidateDatabaseProgressData(),
                          tblName);
    }

    //-----------------------------------------------------------------------------
    //                               Checkpoint
    //-----------------------------------------------------------------------------
    //
    public native void checkpoint() throws ULjException;

    //-----------------------------------------------------------------------------
    //                               getState
    //-----------------------------------------------------------------------------
    //
    //  Returns if the connection state is closed or open (depending on whether
    //  the page_size can be retrieved).
    //
    public byte getState() throws ULjException {
        int retvalue = 0;
        try {
            getDatabaseProperty("page_size");
            // no exception thrown, so we must be open
            retvalue = 1;
        } catch (ULjException e) {
            // the connection is not usable, so it is reported as closed
            retvalue = 0;
        }
        return (byte)retvalue;
    }

    //-----------------------------------------------------------------------------
    //                        GetLastIdentity
    //-----------------------------------------------------------------------------
    //
    public native long getLastIdentity();



    //-----------------------------------------------------------------------------
    //                              DropDatabase
    //-----------------------------------------------------------------------------
    //
    //  Release this connection and drop the database it was connected to.
    //
    private static native void ulcDropDatabase(String params)
        throws ULjException;

    public void dropDatabase() throws ULjException {
        // release() will release the connection to the database file bound to
        // this Connection object, so that the file can be removed
        release();

        try {
            ulcDropDatabase(_connection_string);
        } catch (ULjException e) {
            if(e.getErrorCode() == -651) {
                // re-obtain db connection, which will automatically also create
                // a new db file if a file is specified in its connection
                // parameters
                try {
                    JniConnection newConn =
                        (JniConnection) JniDbMgr.connect(_connection_string);
                    this._native_id = newConn._native_id;
                } catch (ULjException unused) {
                    // always catch ULjException so original exception is rethrown
                }
            }
            throw e;
        }
    }

    //-----------------------------------------------------------------------------
    //                            Syncronize
    //-----------------------------------------------------------------------------
    //
    private native void
    ulcSynchronize(String profile,
                   SyncObserver observer,
                   JniSyncResult jni_sync_result,
                   byte[] buffer) throws ULjException;

    public void synchronize(SyncParms parms) throws ULjException {
        if (parms == null) {
            JniException.throwException(-735);
        }

        byte[] buf = null;

        // For HTTPS syncs without trusted certificates in the stream
        // parameters, the certificates of the trust store are passed on only
        // if no certificates are stored in the SYSULDATA table.
        if ((parms.getStreamParms() instanceof JniStreamHTTPSParms) &&
            (((JniStreamHTTPSParms)(parms.getStreamParms())).getTrustedCertificates()
             == null)) {
            boolean has_certificates = false;

            ResultSet cursor = null;
            PreparedStatement stmt = null;
            try {
                stmt = prepareStatement("SELECT setting FROM SYSULDATA WHERE name = 'SyncCertificates'");
                cursor = stmt.executeQuery();
                has_certificates = cursor.next();
            } catch (ULjException ignore) {
            } finally {
                try {
                    if (null != cursor) {
                        cursor.close();
                    }
                } catch (ULjException ignore) {
                } finally {
                    try {
                        if (null != stmt) {
                            stmt.close();
                        }
                    } catch (ULjException ignore) {
                    }
                }
            }

            if (!has_certificates) {
                buf = ((JniStreamHTTPSParms)(parms.getStreamParms()))
                    .getTrustedCertificatesBuffer();
                if (null == buf) {
                    // read the trust file from the store and try again
                    ((JniStreamHTTPSParms)(parms.getStreamParms())).
                        readCertificatesFromTrustStore();
                    buf = ((JniStreamHTTPSParms)(parms.getStreamParms())).
                        getTrustedCertificatesBuffer();
                }
            }
        }

        String profile = parms.toString().trim();
        SyncObserver sync_observer = ((JniSyncParms)parms)._observer;
        JniSyncResult sync_result = (sync_observer == null
                                     ? null
                                     : new JniSyncResult());
        try {
            ulcSynchronize(profile, sync_observer, sync_result, buf);
        } finally {
            ((JniSyncParms)parms)._sync_result = (JniSyncResult) getSyncResult();
        }
    }

    //-----------------------------------------------------------------------------
    //                         Get Last Download Time
    //-----------------------------------------------------------------------------
    //
    private native void ulcGetLastDownloadTime(String publication, Calendar cal)
        throws ULjException;

    public Date getLastDownloadTime(String publication)
        throws ULjException {
        Calendar cal = new GregorianCalendar();
        cal.clear();

        ulcGetLastDownloadTime(publication, cal);
        return cal.getTime();
    }

    //-----------------------------------------------------------------------------
    //                        Sync Observer
    //-----------------------------------------------------------------------------
    //
    private native void ulcSetSyncObserver(SyncObserver observer,
                                           JniSyncResult result);

    public void setSyncObserver(SyncObserver observer) {
        _sync_observer = observer;
        if(_sync_observer == null) {
            _so_sync_result = null;
        } else {
            _so_sync_result = new JniSyncResult();
        }
        ulcSetSyncObserver(_sync_observer, _so_sync_result);
    }

    public SyncObserver getSyncObserver() {
        return _sync_observer;
    }

    //-----------------------------------------------------------------------------
    //                            internal helper methods
    //-----------------------------------------------------------------------------
    //

    //  native method to support getSyncResult(), takes a SyncResult as a
    //  parameter and will update the SyncResults field values
    private native void ulcGetSyncResult(JniSyncResult result);

    //  method that returns a SyncResult. will be populated with the current
    //  sync results
    public SyncResult getSyncResult() {
        JniSyncResult results = new JniSyncResult();
        ulcGetSyncResult(results);
        return results;
    }


    private JniSyncResult _so_sync_result;
    private SyncObserver _sync_observer;
}
