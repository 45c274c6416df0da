/*
 * Runs one file upload or download over an HTTP or HTTPS protocol stream and leaves subclasses to
 * supply the local side: they initialise, read, write, hash and close the local store. A public
 * upload or download call enters transferFile, which resets the result fields, opens a
 * ProtocolStream and sends the session and request messages. It then hands server replies to the
 * inner response handler, which writes downloaded data or streams the upload from a resume point.
 * Results such as auth status, file auth code, stream errors and the transferred flag are left in
 * fields that callers read afterwards through getters.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.SyncClientException;
import com.welredex.ml16.uljprotocol.LivenessTaskFactory;
import com.welredex.ml16.uljprotocol.ProtocolResponse;
import com.welredex.ml16.uljprotocol.ProtocolResponseHandler;
import com.welredex.ml16.uljprotocol.ProtocolStream;
import com.welredex.ml16.uljprotocol.ServerDownException;
import com.welredex.ml16.uljprotocol.ServerErrorException;
import com.welredex.ml16.uljsyncstrm.IStreamHTTPParms;
import com.welredex.ml16.uljsyncstrm.ISyncConnectionInfo;
import com.welredex.ml16.uljsyncstrm.SyncConnectionFactory;
import com.welredex.ml16.uljsyncstrm.http.SyncHTTPException;
import com.welredex.ml16.uljsyncstrm.http.SyncHTTPSException;
import com.welredex.ml16.uljutil.IGuidGenerator;
import com.welredex.ultralitej16.FileTransfer;
import com.welredex.ultralitej16.FileTransferProgressListener;
import com.welredex.ultralitej16.StreamHTTPParms;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

/**
 * Holds both the configuration set through the setters and the per-transfer state shared with its
 * inner classes, so one instance serves one transfer at a time; transferFile enforces that by
 * locking on the instance.
 */
abstract public class JrMLTransfer
    implements FileTransfer
{

    //////////////////////////////////////////////////////////////////////
    // inner classes
    //////////////////////////////////////////////////////////////////////


    ////////////////////////////////////////////////////////////////////////
    // FileTransferConnectionInfo
    ////////////////////////////////////////////////////////////////////////

    private class FileTransferConnectionInfo
        implements ISyncConnectionInfo
    {
        /**
         * Read when the connection is created, so it returns whatever stream parameters the outer
         * object holds at that moment, as chosen by the constructor's streamType.
         */
        public IStreamHTTPParms getStreamHTTPParms()
        {
            return (IStreamHTTPParms) _streamParms;
        }

        /**
         * Returns the outer object's current user name, which the constructor has checked is not
         * null.
         */
        public String getUserName()
        {
            return _userName;
        }

    }
    ////////////////////////////////////////////////////////////////////////
    // end of class FileTransferConnectionInfo
    ////////////////////////////////////////////////////////////////////////

    
    ////////////////////////////////////////////////////////////////////////
    // FileTransferResponseHandler
    ////////////////////////////////////////////////////////////////////////

    private class FileTransferResponseHandler
        extends ProtocolResponseHandler
    {
        /**
         * The mask is passed through unchanged to ProtocolResponseHandler; transferFile creates
         * the handler with a fixed value.
         */
        private FileTransferResponseHandler(int enableMask)
        {
            super(enableMask);
        }

        /**
         * Treats the older auth reply as the newer one with an empty sync user id, so both paths
         * record status the same way.
         */
        public void processAuth(
            long requestId,
            int authStatus,
            int authValue)
            throws SyncClientException
        {
            processAuth2(requestId, authStatus, authValue, "");
        }
        
        
        public void processAuth2(
            long requestId,
            int authStatus,
            int authValue,
            String syncUserId)
            throws SyncClientException
        {
            // The status and value are stored before the check, so getAuthStatus and getAuthValue
            // still report them if checkAuthStatus throws and the transfer fails.
            _authStatus = authStatus;
            _authValue = authValue;

            JrDatabase.checkAuthStatus(authStatus);
        }

        public void processXferAuth(
            long requestId,
            int fileAuthCode)
        {
            // Only recorded here; callers read it afterwards through getFileAuthCode.
            _fileAuthCode = fileAuthCode;
        }

        /**
         * Handles the download reply: a header of error code, resumed flag and byte count,
         * followed by the file data, which is passed to the subclass through updateLocalStore.
         */
        public void processXfer(
            long requestId,
            ProtocolResponse output)
            throws IOException
        {
            // The three header fields must be read in this order, before the data stream is taken,
            // or the stream would start in the wrong place.
            int errorCode = output.readUInt16();   
            boolean resumed = ( output.readUInt8() > 0 );
            long fileSize = output.readUInt64(); 
    
            // Any nonzero server error ends the download before local data is touched; the error
            // code travels as the message text.
            if (errorCode != 0)
            {
                throw new SyncClientException( 
                    -857,
                    String.valueOf( errorCode ) );
            }

            if (_observer != null)
            {
                // When the server did not resume, the partial local data is not kept, so progress
                // starts at zero. For example, with 3000 bytes held locally and the server
                // resuming with 7000 bytes left, the total is reported as 10000 and progress as
                // 3000.
                if (!resumed)
	                _startingFileSize = 0;
	            _data.setFileSize(fileSize + _startingFileSize);
                _data.setResumedAtSize(_startingFileSize);
                _data.setBytesTransferred(_startingFileSize);
                // Passes skipCheck as true so the first progress report is never throttled.
                callObserver(true, false);
            }

            InputStream input = output.getResponseInputStream();
            updateLocalStore(resumed, fileSize, input);
        }

        public void processXferUploadState(
            long requestId,
            long anchor,
            int error,
            byte[] remoteHash)
            throws IOException
        {
            // Runs when a resumed upload asks for the server's state: it checks that the server's
            // stored prefix matches the local file and chooses where to restart.
            try
            {
                boolean match = true;

                // With no remote hash the server has nothing usable to resume from, so the upload
                // restarts at offset 0.
                if (remoteHash != null)
                {
                    byte[] localHash = 
                        calculateHash(anchor);

                    // Compares byte by byte against the local hash for the first anchor bytes; a
                    // single difference sends the whole file again from 0.
                    for (int i = 0; i < localHash.length; i++)
                    {
                        if (localHash[i] != remoteHash[i])
                        {
                            match = false;
                            break;
                        }
                    }
                }
                else
                {
                    match = false;
                }

                // A matching prefix resumes at the anchor, so the skipped bytes are not sent. The
                // final hash comes from initLocalStore, not from the prefix hash.
                sendFile(match ? anchor : 0, _hash);
                // This runs inside the response loop, so the upload data must be flushed here to
                // reach the server.
                _protocolStream.sendFlush();
            }
            catch (ULjException e)
            {
                // Wraps the ULjException so it can leave the handler; transferFile unwraps the
                // cause again.
                throw new SyncClientException(e);
            }
        }

        public void processXferUploadAck(
            long requestId)
        {
            // The server's ack marks the transfer done only if sendFile sent at least one chunk;
            // an empty file leaves it false.
            _transferredFile = _sentData;
        }
    }
    ////////////////////////////////////////////////////////////////////////
    // end of class FileTransferResponseHandler
    ////////////////////////////////////////////////////////////////////////


    //////////////////////////////////////////////////////////////////////
    // variables
    //////////////////////////////////////////////////////////////////////

    // transfer mode: upload or download
    protected boolean _upload;

    // local path and filename
    protected String _localPath;
    protected String _localFileName;

    // remote path and filename
    protected String _serverFileName;

    // authentication parameters
    //   verbatim string
    private String _authParms;
    //   array of key/value pairs
    private String[] _authParmsArray;

    // sync parameters
    private StreamHTTPParms _streamParms;
    private String _remoteKey;
    private String _userName;
    private String _password;
    private String _version;
    /**
     * When set, an upload first asks the server for its state instead of sending from offset 0.
     */
    protected boolean _resume;
    /**
     * Sent with sendSetTimeout at the start of each session; the constructor sets it to 100.
     */
    private int _livenessTimeout;

    // result data

    // used for authentication and other error codes
    private int _authStatus;
    private long _authValue;
    private int _fileAuthCode;

    // used when underlying HTTP(S) stream gets an error
    private int _streamErrorCode;
    private String _streamErrorMessage;

    // used when the file transfer either failed or succeeded
    protected boolean _transferredFile;

    // used when one or more callbacks are registered
    protected JrFileTransferProgressData _data;

    // for the FileTransferProgress callback
    protected FileTransferProgressListener _observer;

    /**
     * For uploads the code treats this as the full local size: it is the reported file size, the
     * completion test and the size sent with the final message. For downloads it is the count of
     * bytes already held locally.
     */
    protected long _startingFileSize;

    // for maintaining current state
    private boolean _sentData;


    //////////////////////////////////////////////////////////////////////
    // private variables
    //////////////////////////////////////////////////////////////////////

    // throttles progress callbacks
    private boolean _reduceObserverCall;
    /**
     * Time of the last delivered progress callback in milliseconds, used by callObserver for its
     * 500 ms throttle.
     */
    private long _lastCallbackTime;

    // for internally maintaining connection state
    private ProtocolStream _protocolStream;
    /**
     * The hash returned by initLocalStore at the start of each transfer; it is sent with the
     * download request and with upload completion.
     */
    private byte[] _hash;
    
    ////////////////////////////////////////////////////////////////////////
    // used determine the size of the hashing area
    ////////////////////////////////////////////////////////////////////////

    protected static int MLCXFER_HASH_SIZE = 16;

    ////////////////////////////////////////////////////////////////////////
    // used to determine the size of the buffer used on 
    // the database side with the uljxfer network protocol
    ////////////////////////////////////////////////////////////////////////

    protected static int MLCXFER_BUFFER_SIZE = 4096;
  


    //////////////////////////////////////////////////////////////////////
    // constructors
    //////////////////////////////////////////////////////////////////////

    public JrMLTransfer( 
        String serverFileName,
        int streamType,
        String userName,
        String version )
        throws ULjException
    {
        // userName and version are verified in setUserName()
        //   and setVersion() respectively
        
        setUserName( userName );
        // setUserName and setVersion reject null, so construction fails early on a missing value.
        setVersion( version );

        // verifies serverFileName
        setServerFileName( serverFileName );

        // Default liveness timeout; it can be changed with setLivenessTimeout before a transfer.
        setLivenessTimeout( 100 );

        // 0 = HTTP, 1 = HTTPS
        if ( streamType == 0 )
        {
            // Any streamType other than 0 or 1 leaves _streamParms null.
            _streamParms = new JrStreamHTTPParms();
        }
        else if ( streamType == 1 )
        {
            _streamParms = new JrStreamHTTPSParms();
        }

        // One progress data object is reused across every callback and transfer; listeners see it
        // mutated in place.
        _data = new JrFileTransferProgressData();

        // Turns on the 500 ms throttling in callObserver for routine progress reports.
        _reduceObserverCall = true;
    }


    //////////////////////////////////////////////////////////////////////
    // public methods
    //////////////////////////////////////////////////////////////////////

    public String getAuthenticationParms()
    {
        return _authParms;
    }

    public String getLocalFileName()
    {
        return _localFileName;
    }

    public String getLocalPath()
    {
        return _localPath;
    }

    public int getLivenessTimeout()
    {
        return _livenessTimeout;
    }

    public String getPassword()
    {
        return _password;
    }

    public String getRemoteKey()
    {
        return _remoteKey;
    }

    public String getServerFileName()
    {
        return _serverFileName;
    }

    public StreamHTTPParms getStreamParms()
    {
        return _streamParms;
    }

    public String getUserName()
    {
        return _userName;
    }

    public String getVersion()
    {
        return _version;
    }

    public boolean isResumePartialTransfer()
    {
        return _resume;
    }

    public void setAuthenticationParms( String authParms )
        throws ULjException
    {
        _authParms = authParms;
        // Keeps the raw string for the getter and the parsed key/value array for sending;
        // transferFile sends the array only when it is not null.
        _authParmsArray = JrSyncParms.buildAuthParmsArray( authParms );
    }

    public void setLocalFileName( String localFileName )
    {
        _localFileName = localFileName;
    }

    public void setLocalPath( String localPath )
    {
        _localPath = localPath;
    }

    public void setLivenessTimeout( int livenessTimeout )
    {
        _livenessTimeout = livenessTimeout;
    }

    public void setPassword( String password )
        throws ULjException
    {
        // Null passwords are rejected here, but the password is never checked as set: it is sent
        // as held, which may be null if this setter was never called.
        Utility.verifyParameterNotNull( 1, password );
        _password = password;
    }

    public void setRemoteKey( String remoteKey )
    {
        _remoteKey = remoteKey;
    }

    public void setResumePartialTransfer( boolean resume )
    {
        _resume = resume;
    }

    public void setServerFileName( String serverFileName )
        throws ULjException
    {
        Utility.verifyParameterNotNull( 1, serverFileName );
        _serverFileName = serverFileName;
    }

    public void setUserName( String userName )
        throws ULjException
    {
        Utility.verifyParameterNotNull( 1, userName );
        _userName = userName;
    }

    public void setVersion( String version )
        throws ULjException
    {
        Utility.verifyParameterNotNull( 1, version );
        _version = version;
    }

    /**
     * Each of the four public transfer methods only picks the direction and the optional listener;
     * transferFile does all the work.
     */
    public boolean downloadFile()
        throws ULjException
    {
        return transferFile(false, null);
    }

    public boolean downloadFile(FileTransferProgressListener observer)
        throws ULjException
    {
        return transferFile(false, observer);
    }

    public boolean uploadFile()
        throws ULjException
    {
        return transferFile(true, null);
    }

    public boolean uploadFile( FileTransferProgressListener observer )
        throws ULjException
    {
        return transferFile(true, observer);
    }

    /**
     * Reflects only the most recent transfer, since transferFile clears it at the start of each
     * one.
     */
    public boolean isTransferredFile()
    {
        return _transferredFile;
    }

    public int getAuthStatus()
    {
        return _authStatus;
    }

    public long getAuthValue()
    {
        return _authValue;
    }

    public int getFileAuthCode()
    {
        return _fileAuthCode;
    }

    public int getStreamErrorCode()
    {
        return _streamErrorCode;
    }

    public String getStreamErrorMessage()
    {
        return _streamErrorMessage;
    }


    //////////////////////////////////////////////////////////////////////
    // private methods
    //////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    // sendFile() -  Send the file to the database
    ////////////////////////////////////////////////////////////////////////

    private void sendFile(long anchor, byte[] hash) 
        throws IOException, ULjException
    {
        // The buffer size comes from the subclass, so each chunk is at most
        // getPreferredReadBufferSize bytes.
        byte nBuf[] = new byte[getPreferredReadBufferSize()];
        int  bytesRead = 0;

        // Cleared first so that a later upload ack reports success only if this call actually sent
        // data.
        _sentData = false;

        try
        {
            // Reports the starting point before any data goes out; on a resume, both the
            // resumed-at size and the progress equal the anchor.
            if (_observer != null)
            {
                // record the fact that the uploading is beginning
                _data.setFileSize(_startingFileSize);
                _data.setResumedAtSize(anchor);
                _data.setBytesTransferred(anchor);
                callObserver(true, false);
            }
            
            InputStream in = openInputStream();    
            
            try
            {
                // Moves past the prefix the server already holds, so offsets sent with each chunk
                // start at the anchor.
                in.skip(anchor);

                long bytesSent = anchor;
                
                for (;;)
                {
                    // A local read failure is turned into a ULjException by localIOError carrying
                    // the local file name, so it is not mistaken for a network error.
                    try
                    {
                        bytesRead = in.read(nBuf);
                    }
                    catch (IOException ignore)
                    {
                        localIOError(_localFileName);
                    }

                    // A negative count marks end of stream; a zero-byte read is still sent as a
                    // chunk.
                    if (bytesRead < 0)
                        break;

                    // Each chunk carries its absolute file offset, so a resumed upload continues
                    // at the anchor and not at 0.
                    _protocolStream.sendXferUpload(
                        bytesSent,
                        bytesRead,
                        nBuf);
                    _sentData = true;
        
                    bytesSent += bytesRead;
                    if (_observer != null)
                    {
                        _data.setBytesTransferred(bytesSent);
                        // With a total of 10000 and a 4096-byte buffer, progress goes 4096, 8192,
                        // 10000; only the last report is unthrottled and ignores an abort request.
                        boolean total = 
                            ( bytesSent  == _startingFileSize);
                        callObserver(total, total);
                    }
                }
            }
            finally
            {
                // Closing happens even when reading or sending failed; a close failure is also
                // reported as a local I/O error.
                try
                {
                    in.close();
                }
                catch (IOException ignore)
                {
                    localIOError(_localFileName);
                }
            }
        
            // Sent only after the whole stream has been read, with the total size and the store's
            // hash so the server can finish the file.
            _protocolStream.sendXferUploadComplete(_startingFileSize, hash);
            
        }
        finally
        {
            // The subclass releases the local store whether or not the upload succeeded.
            closeLocalStore();
        }
    }


    ////////////////////////////////////////////////////////////////////////
    // transferFile() -  Transfer the file [up || down]load
    ////////////////////////////////////////////////////////////////////////

    private boolean transferFile( boolean upload,
                                  FileTransferProgressListener observer)
        throws ULjException
    {
        // Locks the instance because every step reads and writes shared fields such as
        // _protocolStream, _observer and _hash.
        synchronized (this)
        {
            _upload = upload;
            _observer = observer;

            boolean started = false;

            // The local store is prepared before any network work, so its size and hash are known
            // for the request messages.
            _hash = initLocalStore();
        
            initOutputFields();

            try
            {
                // open up an HTTP connection and uljxfer protocol session.
                _protocolStream = new ProtocolStream( 
                    SyncConnectionFactory.createHTTPConnection( 
                        new FileTransferConnectionInfo(),
                        new IGuidGenerator()
                        {
                            public String generateUniqueId() throws SyncClientException
                            {
                                return JrDatabase.generateUniqueId();
                            }
                        } ),
                    LivenessTaskFactory.createHTTPTaskFactory(),
                    "ULjXfer" );

                // Opens the session; the order that follows is: hello, timeout, user info,
                // optional auth parameters, then the action block with the transfer request.
                _protocolStream.sendHello3( 
                    1,
                    (short) 5,
                    (short) 2 );

                _protocolStream.sendSetTimeout( _livenessTimeout );

                _protocolStream.sendUserInfo(
                    _userName,
                    _password,
                    _version,
                    "" );

                // Auth parameters are sent only if setAuthenticationParms produced an array.
                if( _authParmsArray != null )
                    _protocolStream.sendSetAuthParms( _authParmsArray );

                // if all is good, make the request

                _protocolStream.sendStartActions();

                // An empty or null remote key falls back to the user name; the field itself is
                // overwritten, so getRemoteKey returns the user name afterwards.
                if ( upload )
                {
                    //sync local to remote
                    if ( _remoteKey == null || _remoteKey.length() == 0 )
                        _remoteKey = _userName;

                    _protocolStream.sendXferUploadAuth( 
                        _remoteKey,
                        _serverFileName,
                        _startingFileSize );

                    _protocolStream.sendEndActions();

                    // On resume, no data goes out yet: the server's reply triggers
                    // processXferUploadState, which picks the offset and sends the file. Otherwise
                    // the whole file is queued now from offset 0.
                    if ( _resume )
                    {
                        _protocolStream.sendXferCheckUploadState();
                    }
                    else
                    {
                        sendFile(0, _hash);
                    }
                }
                else
                {
                    //sync remote to local
                    _protocolStream.sendXferAuth(_serverFileName);

                    _protocolStream.sendEndActions();

                    // The local byte count and hash tell the server what is already held, so it
                    // can resume the download.
                    _protocolStream.sendXfer(
                        _serverFileName,
                        _startingFileSize,
                        _hash);
                }
                    
                // Pushes all queued messages out before waiting, since getResponses only reads.
                _protocolStream.sendFlush();
                
                // Blocks while the handler methods process each server reply, so all downloaded
                // writes and resumed uploads happen inside this call.
                _protocolStream.getResponses(
                    new FileTransferResponseHandler( 507968 ) );

                // Set only after every response has been handled; the cleanup below uses it to
                // decide whether close errors are worth reporting.
                started = true;
            }
            catch ( SyncHTTPException ex )
            {
                // The HTTP status and message stay available through the stream-error getters
                // after the exception is thrown.
                _streamErrorCode = ex.getResponseCode();
                _streamErrorMessage = ex.getResponseMessage();
                JrException.throwException(
                    -85,
                    "(HTTP " + _streamErrorCode + 
                    ", URL " + ex.getURL() + ") " + _streamErrorMessage );
            }
            catch ( SyncClientException ex )
            {
                // An exception raised by the protocol layer is re-raised with its own code and
                // message; one that wraps a ULjException, as from processXferUploadState, rethrows
                // the wrapped exception.
                if ( ex.getCause() == null )
                    JrException.throwException( ex.getCode(), ex.getMessage() );
                throw (ULjException) ex.getCause();
            }
            catch ( SyncHTTPSException ex )
            {
                String message;
                int errorCode = ex.getErrorCode();
                // An error code of 0 is reported as a missing certificate; any other code as an
                // unauthorized URL.
                if ( errorCode == 0 )
                    message = "HTTPS_NULL_CERTIFICATE";
                else
                    message = "HTTPS_UNAUTHORIZED URL=" + ex.getURL();

                JrException.throwException( -85, message );
            }
            catch ( ServerErrorException ex )
            {
                JrException.throwException(
                    -857,
                    "(SQLCODE " + ex.getErrorCode() + ") " + ex.getErrorString() );
            }
            catch ( ServerDownException ex )
            {
                JrException.throwException( 
                    -857, 
                    "GENERAL_FAILURE" );
            }
            catch ( IOException ex )
            {
                JrException.communicationError( ex );
            }
            finally
            {
                // The listener is dropped after every attempt, so a later transfer without one
                // gets no callbacks.
                _observer = null;

                // Goodbye and close are tried even after a failure. Their errors are raised only
                // for a transfer that finished, so they never hide the original exception.
                try
                {
                    if (_protocolStream != null)
                        _protocolStream.sendGoodbye();
                }
                catch ( IOException ex )
                {
                    if ( started )
                        JrException.communicationError( ex );
                }
                finally
                {
                    try
                    {
                        if ( _protocolStream != null )
                            _protocolStream.closeConnection();
                    }
                    catch ( IOException ex )
                    {
                        if ( started )
                            JrException.communicationError( ex );
                    }
                }
            }

            // Reached only when nothing was thrown, so success returns true and failure surfaces
            // as an exception.
            return true;
        }
    }


    ////////////////////////////////////////////////////////////////////////
    // initOutputFields() -  resets the result fields
    ////////////////////////////////////////////////////////////////////////

    private void initOutputFields()
    {
        // Clears every result field, so the getters never show values left over from an earlier
        // transfer.
        _transferredFile = false;

        _streamErrorCode = 0;
        _streamErrorMessage = null;

        _fileAuthCode = 0;
        _authStatus = 0;
        _authValue = 0;
    }


    //////////////////////////////////////////////////////////////////////
    // abstract protected methods
    //////////////////////////////////////////////////////////////////////

    ////////////////////////////////////////////////////////////////////////
    // initLocalStore() :: Intialize the local store and return its hash
    ////////////////////////////////////////////////////////////////////////

    abstract protected byte[] initLocalStore() throws ULjException;

    ////////////////////////////////////////////////////////////////////////
    // updateLocalStore() :: Write the received file to the local store
    ////////////////////////////////////////////////////////////////////////

    abstract protected void updateLocalStore(boolean resumed, long fileSize, InputStream in)
        throws IOException, SyncClientException;

    ////////////////////////////////////////////////////////////////////////
    // calculateHash() :: Calculate the hash of the file being transferred
    ////////////////////////////////////////////////////////////////////////

    abstract protected byte[] calculateHash(long offset) throws ULjException;

    ////////////////////////////////////////////////////////////////////////
    // getPreferredReadBufferSize() :: size of the buffer used for reading
    ////////////////////////////////////////////////////////////////////////

    abstract protected int getPreferredReadBufferSize();

    ////////////////////////////////////////////////////////////////////////
    // openInputStream()
    ////////////////////////////////////////////////////////////////////////

    protected abstract InputStream openInputStream() throws ULjException;

    ////////////////////////////////////////////////////////////////////////
    // closeLocalStore()
    ////////////////////////////////////////////////////////////////////////

    protected abstract void closeLocalStore() throws ULjException;

    ////////////////////////////////////////////////////////////////////////
    // localIOError()
    ////////////////////////////////////////////////////////////////////////

    protected final void localIOError(String localFile) throws ULjException
    {
        // Reports a local file problem through JrException with the file name as its message.
        JrException.throwException(-974, localFile);
    }

    
    ////////////////////////////////////////////////////////////////////////
    // callObserver()
    ////////////////////////////////////////////////////////////////////////

    protected void callObserver(boolean skipCheck, boolean promptForAbort)
        throws SyncClientException
    {
        // Wall-clock time in milliseconds, compared against the last callback time for throttling.
        long time = Calendar.getInstance().getTime().getTime();

        boolean abort = false;

        // Calls the listener when throttling is off, when forced, or when more than 500 ms have
        // passed: with the last callback at 1000, a call at 1400 is skipped and one at 1600 goes
        // through.
        if (!_reduceObserverCall || skipCheck || time > _lastCallbackTime + 500)
        {
            _lastCallbackTime = time;
            abort = _observer.fileTransferProgressed(_data);
        }
        // An abort from the listener ends the transfer by throwing, except on the final report,
        // where promptForAbort is true and the request is ignored; a skipped callback never
        // aborts.
        if (abort && !promptForAbort)
        {
            throw new SyncClientException(
                -299,
                null);
        }
    }
}
