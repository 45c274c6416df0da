/*
 * Runs a single file upload or download through native code and keeps the outcome for later
 * queries. The constructor and setters collect the server file name, local location, credentials
 * and options, and choose HTTP or HTTPS stream parameters from the stream type. Each download or
 * upload call rebuilds a semicolon-separated parameter string with parmString, passes it to the
 * native transferFile, and then lets checkResult turn a failed transfer into a JniException. The
 * variants that take a listener also store it in _observer and pass along the progress data
 * object, which is created once and reused for every transfer.
 */
package com.welredex.ultralitejni16.implementation;

import com.welredex.ultralitejni16.FileTransfer;
import com.welredex.ultralitejni16.FileTransferProgressData;
import com.welredex.ultralitejni16.FileTransferProgressListener;
import com.welredex.ultralitejni16.StreamHTTPParms;
import com.welredex.ultralitejni16.ULjException;

public class JniFileTransfer implements FileTransfer {
    public JniFileTransfer(String serverFileName,
                           int streamType,
                           String userName,
                           String version) throws ULjException
    {
        // These setters reject null, so a null user name, version or server file name makes the
        // constructor throw IllegalArgumentException.
        setUserName(userName);
        setVersion(version);
        setServerFileName(serverFileName);
        // stream type 0 is HTTP, 1 is HTTPS
        if(streamType == 0) {
            _streamParms = new JniStreamHTTPParms();
        } else if (streamType == 1) {
            _streamParms = new JniStreamHTTPSParms();
        }
        _data = new JniFileTransferProgressData();
        // 240 is also the value that parmString treats as the default and leaves out of the
        // receive options.
        _livenessTimeout = 240;
        _reduceObserverCall = true;
    }

    // Call the native method
    protected native boolean transferFile(boolean upload,
                                          String parmString,
                                          FileTransferProgressListener observer,
                                          FileTransferProgressData data)
        throws ULjException;

    /**
     * Builds the string in a fixed order: file options, then the stream parameters ended by ';',
     * then credentials, the resume flag and the authentication parameters. A side effect is that
     * it rewrites the stream's extra parameters, so it must run before the stream parameters are
     * read.
     */
    private String parmString() {

        String sname = "";

        StringBuffer parms = new StringBuffer();
        StringBuffer rcvOptions = new StringBuffer();

        JniSyncProfile.appendStringOption(parms, "filename", _serverFileName);
        JniSyncProfile.appendStringOption(parms, "local_path", _localPath);
        JniSyncProfile.appendStringOption(parms, "local_filename", _localFileName);

        // Only a timeout other than 240 is sent, for example setLivenessTimeout(60) adds
        // "timeout=60;".
        if (_livenessTimeout != 240) {
            rcvOptions.append("timeout=" + Integer.toString(_livenessTimeout) + ";");
        }
        if (! _reduceObserverCall) {
            rcvOptions.append("reduce_observer_calls=0");
        }
        // Extra parameters are written only when there are receive options, and cleared just once
        // after they stop being needed. For example, after a transfer with timeout 60 followed by
        // one with timeout 240, the second call sets them to "" and resets _extraParmsSet.
        if (rcvOptions.length() > 0) {
            _streamParms.setExtraParameters(rcvOptions.toString());
            _extraParmsSet = true;
        } else if (_extraParmsSet) {
            _streamParms.setExtraParameters("");
            _extraParmsSet = false;
        }

        parms.append(_streamParms.toString());
        parms.append(';'); // end of stream parm stuff
        JniSyncProfile.appendStringOption(parms, "username", _userName);
        JniSyncProfile.appendStringOption(parms, "remote_key", _remoteKey);
        JniSyncProfile.appendStringOption(parms, "password", _password);
        JniSyncProfile.appendStringOption(parms, "version", _version);
        JniSyncProfile.appendBooleanOption(parms, "enable_resume", _resume);

        // add authentication parms
        if(_authParmsArray != null && _authParmsArray.length > 0) {
            // Authentication values are numbered from 1, so ["a","b"] adds num_auth_parms=2,
            // auth_parms.1=a and auth_parms.2=b.
            JniSyncProfile.appendIntOption(parms,
                                           "num_auth_parms",
                                           _authParmsArray.length);
            for(int i = 0; i < _authParmsArray.length; ++i) {
                sname = "auth_parms." + Integer.toString(i + 1);
                JniSyncProfile.appendStringOption(parms, sname, _authParmsArray[i]);
            }
        } else {
            // With no parsed values, a count of zero is still written.
            JniSyncProfile.appendIntOption(parms, "num_auth_parms", 0);
        }
        return parms.toString();
    }

    public String getAuthenticationParms() {
        return _authParms;
    }
    public String getLocalFileName() {
        return _localFileName;
    }
    public String getLocalPath() {
        return _localPath;
    }
    public int getLivenessTimeout() {
        return _livenessTimeout;
    }
    public String getPassword() {
        return _password;
    }
    public String getRemoteKey() {
        return _remoteKey;
    }
    public String getServerFileName() {
        return _serverFileName;
    }
    public StreamHTTPParms getStreamParms() {
        return _streamParms;
    }
    public String getUserName() {
        return _userName;
    }
    public String getVersion() {
        return _version;
    }
    public boolean isResumePartialTransfer() {
        return _resume;
    }
    /**
     * Keeps the raw string for the getter, but parmString only uses the parsed array.
     */
    public void setAuthenticationParms(String params) throws ULjException {
        // initialize auth_parms
        this._authParms = params;

        // parse auth_parms into _authParmsArray
        this._authParmsArray = JniSyncParms.buildAuthParmsArray(params);
    }
    public void setLocalFileName(String string) {
        _localFileName = string;
    }
    public void setLocalPath(String string) {
        _localPath = string;
    }
    public void setLivenessTimeout(int timeout) {
        // Zero is accepted, and only negative values are rejected.
        if(timeout < 0) throw new IllegalArgumentException();
        _livenessTimeout = timeout;
    }
    public void setPassword(String string) throws ULjException {
        if(string == null) throw new IllegalArgumentException();
        _password = string;
    }
    public void setRemoteKey(String string) {
        _remoteKey = string;
    }
    public void setResumePartialTransfer(boolean b) {
        _resume = b;
    }
    public void setServerFileName(String _string) throws ULjException {
        if(_string == null) throw new IllegalArgumentException();
        _serverFileName = _string;
    }
    public void setUserName(String string) throws ULjException {
        if(string == null) throw new IllegalArgumentException();
        _userName = string;
    }
    public void setVersion(String string) throws ULjException {
        if(string == null) throw new IllegalArgumentException();
        _version = string;
    }

    // If the transfer failed, these parameters tell why. These may be useful
    // in some situations.
    private int _authStatus;
    private long _authValue;
    private String _streamErrorMessage;
    private int _streamErrorCode;
    private int _systemErrorCode;
    private int _fileAuthCode;

    /**
     * Does nothing when rc is true. On failure, an authentication status above 2 wins over a
     * stream error. If neither applies, no exception is thrown and the caller still gets false
     * back.
     */
    private void checkResult(boolean rc) throws ULjException {
        if(rc == false) {
            if(_authStatus > 2) {
                // The exception carries the authentication status and value as strings.
                throw new JniException(-1497,
                                       Integer.toString(_authStatus),
                                       Long.toString(_authValue),
                                       null,
                                       null,
                                       -1);
            } else if (_streamErrorCode != 0) {
                // The exception carries the stream error code, its message and the system error
                // code.
                throw new JniException(-1305,
                                       Integer.toString(_streamErrorCode),
                                       _streamErrorMessage,
                                       Integer.toString(_systemErrorCode),
                                       null,
                                       -1);
            }
        }
    }
    // Operations --------------------------------------------------------
    public boolean downloadFile() throws ULjException {
        String parmString = parmString();

        // Without a listener, no progress data object is passed either.
        boolean rc = transferFile(false, parmString, null, null);
        checkResult(rc);
        return rc;
    }

    public boolean downloadFile(FileTransferProgressListener observer)
        throws ULjException {
        // The listener is stored before the transfer runs, and it stays set for later calls that
        // take no listener.
        _observer = observer;

        String parmString = parmString();

        // The same _data instance from the constructor is passed on every transfer that has a
        // listener.
        boolean rc = transferFile(false, parmString, observer, _data);
        checkResult(rc);
        return rc;
    }

    public boolean uploadFile() throws ULjException {
        String parmString = parmString();

        boolean rc = transferFile(true, parmString, null, null);
        checkResult(rc);
        return rc;
    }

    public boolean uploadFile(FileTransferProgressListener observer)
        throws ULjException {
        _observer = observer;

        String parmString = parmString();

        boolean rc = transferFile(true, parmString, observer, _data);
        checkResult(rc);
        return rc;
    }
    // FileTransferResult Interface --------------------------------------

    public boolean isTransferredFile() {
        return _transferredFile;
    }

    public int getAuthStatus() {
        return _authStatus;
    }
    public long getAuthValue() {
        return _authValue;
    }
    public int getFileAuthCode() {
        return _fileAuthCode;
    }
    public int getStreamErrorCode() {
        return _streamErrorCode;
    }
    public String getStreamErrorMessage() {
        return _streamErrorMessage;
    }

    // private member variables  --------------------------------------------

    String _serverFileName;
    String _localFileName;
    String _localPath;
    String _userName;
    String _password;
    String _version;
    String _remoteKey;
    protected boolean _transferredFile;
    protected FileTransferProgressListener _observer;
    protected FileTransferProgressData _data;

    boolean _resume;
    String _authParms;
    String[] _authParmsArray;
    StreamHTTPParms _streamParms;
    int _livenessTimeout;
    private boolean _reduceObserverCall;
    private boolean _extraParmsSet;
}
