package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljsyncstrm.IStreamHTTPParms;
import com.welredex.ultralitej16.StreamHTTPParms;
import com.welredex.ultralitej16.SyncParms;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.support.CaseInsensitiveStringHashTable;

import java.util.Hashtable;

/**
 * For internal use only. Contains stream parameters for an HTTP synchronization.
 **/
public class JrStreamHTTPParms implements StreamHTTPParms, IStreamHTTPParms
{
    // Option names
    protected static String STREAM_HTTP_HOST = "host";
    protected static String STREAM_HTTP_PORT = "port";
    protected static String STREAM_HTTP_URL_SUFFIX = "url_suffix";
    protected static String STREAM_HTTP_BUFFER_SIZE = "buffer_size";
    protected static String STREAM_HTTP_TIMEOUT = "timeout";
    protected static String STREAM_HTTP_RESTARTABLE = "restartable";

    private static final int DEFAULT_PORT = 80;

    private int _defaultPort;
    private String _host;
    private int _port;
    private String _urlSuffix;
    private int _outputBufferSize;
    private boolean _isRestartable;
    private boolean _zlib_compression;
    private int _zlib_download_window_size = -1;
    private int _zlib_upload_window_size = -1;
    private Hashtable _headers;
    private String _httpUserID;
    private String _httpPassword;
    private boolean _e2eeEnabled = false;
    private short _e2eeType = 0;
    private String _e2eeKey;
    private byte[] _publicKey;

    public JrStreamHTTPParms()
    {
        this( DEFAULT_PORT );
    }
    
    /**
     *  JrStreamHTTPSParms class is derived from JrStreamHTTPParms class, so we pass in the default
     *  port for HTTPS as an alternative 
     */
    JrStreamHTTPParms( int defaultPort )
    {
        _defaultPort = defaultPort;

        _host = null;
        _port = defaultPort;
        _urlSuffix = null;
        _outputBufferSize = 4096;
        _isRestartable = false;
        _headers = null;
    }

    /**
     * {@inheritDoc}.
     **/
    public final int getPort()
    {
        return _port;
    }

    public final void setPort( int port )
    {
        if( port <= 0 || port > 0xFFFF )
            _port = _defaultPort;
        else
            _port = port;
    }

    /**
     * {@inheritDoc}.
     **/
    public final String getHost()
    {
        return _host;
    }

    /**
     * {@inheritDoc}.
     **/
    public final void setHost( String host )
    {
        if( host == null || host.trim().length() <= 0 )
            _host = null;
        else
            _host = host;
    }

    /**
     * {@inheritDoc}.
     **/
    public final String getURLSuffix()
    {
        return _urlSuffix;
    }

    /**
     * {@inheritDoc}.
     **/
    public final void setURLSuffix( String urlSuffix )
    {
        if( urlSuffix == null || urlSuffix.trim().length() <= 0 )
            _urlSuffix = null;
        else
            _urlSuffix = urlSuffix;
    }

    /**
     * {@inheritDoc}.
     **/
    public final int getOutputBufferSize()
    {
        return _outputBufferSize;
    }

    /**
     * {@inheritDoc} There is a minimum buffer size of 512 bytes, and a maximum of 32K.
     **/
    public final void setOutputBufferSize( int outputBufferSize )
    {
        if( outputBufferSize < 512 )
        {
            _outputBufferSize = 512;
        }
        else
        {
            if( outputBufferSize > 32 * 1024 )
                _outputBufferSize = 32 * 1024;
            else
                _outputBufferSize = outputBufferSize;
        }
    }

    public final String getUserAgent()
    {
        return "UltraLiteJ/" + VersionNumber.getVersionNumber();
    }

    /**
     * {@inheritDoc}.
     **/
    public final boolean isRestartable()
    {
        return _isRestartable;
    }

    /**
     * {@inheritDoc}.
     **/
    public final void setRestartable( boolean isRestartable )
    {
        _isRestartable = isRestartable;
    }
    
    /**
     * Zlib compression is not supported by this stream.
     * 
     * @param enable ignored.
     * @throws IllegalArgumentException always.
     */
    public void setZlibCompression( boolean enable )
    {
        throw new IllegalArgumentException();
    }

    /**
     * Zlib compression is not supported by this stream.
     * 
     * @param windowSize ignored.
     * @throws IllegalArgumentException always.
     */
    public void setZlibDownloadWindowSize( int windowSize )
    {
        throw new IllegalArgumentException();
    }

    /**
     * Zlib compression is not supported by this stream.
     * 
     * @throws IllegalArgumentException always.
     * @see #setZlibDownloadWindowSize(int)
     */
    public int getZlibDownloadWindowSize()
    {
        throw new IllegalArgumentException();
    }

    /**
     * Zlib compression is not supported by this stream.
     * 
     * @param windowSize ignored.
     * @throws IllegalArgumentException always.
     */
    public void setZlibUploadWindowSize( int windowSize )
    {
        throw new IllegalArgumentException();
    }

    /**
     * Zlib compression is not supported by this stream.
     * 
     * @throws IllegalArgumentException always.
     * @see #setZlibUploadWindowSize(int)
     */
    public int getZlibUploadWindowSize()
    {
        throw new IllegalArgumentException();
    }

    /**
     * Get the zlib compression setting.
     * 
     * @return <code>true</code> if zlib compression is being used.
     * @see #setZlibCompression(boolean)
     */
    public boolean zlibCompressionEnabled()
    {
        return _zlib_compression;
    }
    
    /**
     * Add a custom HTTP header to a synchronization request.
     * 
     * @param name the name of the HTTP header.
     * @param value the value of the HTTP header.
     */
    public void addCustomHTTPHeader(String name, String value )
    {
        if (_headers == null)
        {
            _headers = new CaseInsensitiveStringHashTable();
        }
        String data = (String)_headers.get( name );        
        if (data != null)
        {
            _headers.put( name, (data + ", " + value) );
        }
        else
            _headers.put( name, value );
    }
    
    /**
     * Obtain a <code>Hashtable</code> that contains the values of any custom HTTP headers
     * for a synchronization request.
     * @return a <code>Hashtable</code> containing the values of custom HTTP headers, or null if
     * none have been set by client.
     * @exclude
     */    
    public Hashtable getCustomHTTPHeaders()
    {
        return _headers;
    }    

    /**
     * Specify an HTTP user id and password to be used for HTTP synchronization.
     * 
     * @param httpUserID the user id.
     * @param httpPassword the password.
     */
    public void setHTTPUserIdAndPassword(String httpUserID, String httpPassword)
    {
        _httpUserID = httpUserID;
        _httpPassword = httpPassword;
    }
    
    /**
     * Returns the HTTP user id.
     *
     * @return the HTTP user id that was set.
     * @exclude
     */
    public String getHTTPUserId()
    {
        return _httpUserID;
    }

    /**
     * Returns the HTTP password.
     *
     * @return the HTTP password set by the user.
     * @exclude
     */
    public String getHTTPPassword()
    {
        return _httpPassword;
    }
    
    /**
     * Returns true if end-to-end encryption is enabled for synchronization 
     * data and false otherwise.
     * 
     * @return true if an end-to-end encryption public key has been set.
     */
    public boolean e2eeEnabled()
    {
        return _e2eeEnabled;
    }

    /**
     * Returns the end-to-end encryption type set for this client.
     * @return the end-to-end encryption type.
     * @exclude
     */
    public short getE2eeType()
    {
        return _e2eeType;
    }

    /**
     * Sets the end-to-end encryption type to be used by this client.
     * @param type the end-to-end encryption type.
     * @exclude
     */

    public void setE2eeType(short type)
    {
        _e2eeType = type;
    }

    /**
     * Returns the public key used for end-to-end encryption.
     * @return the public key being used
     */
    public String getE2eePublicKey()
    {
        return _e2eeKey;
    }

    /**
     * Sets the public key to be used for end-to-end encryption. 
     * Note that specifying a null value disables the end-to-end encryption feature.
     * @param key the encryption public key
     * @exclude
     */
    public void setE2eePublicKey(String key)
    {
        if (key == null)
        {
            _e2eeEnabled = false;
            _e2eeKey = null;
        }
        else
        {
            _e2eeEnabled = true;
            _e2eeKey = key;
            _publicKey = null;
        }
    }

//
// Converts the parameters to a string.
//
    /**
     * {@inheritDoc}
     */
    public String toString()
    {
        StringBuffer sb = new StringBuffer();
        sb.append( "stream=" );
        sb.append( "http" );
        sb.append( '{' );
        appendOptions( sb );
        sb.append( '}' );

        return sb.toString();
    }
    
    /**
     * Appends this stream's options to the buffer.
     * 
     * @param sb
     */
    protected void appendOptions(StringBuffer sb) {
 		    JrSyncProfile.appendStringOption( sb, STREAM_HTTP_HOST, getHost() );
            JrSyncProfile.appendStringOption( sb, STREAM_HTTP_URL_SUFFIX, getURLSuffix() );

            if( _outputBufferSize != 4096 )
                JrSyncProfile.appendIntOption( sb, STREAM_HTTP_BUFFER_SIZE, getOutputBufferSize() );

            if( _port != _defaultPort )
                JrSyncProfile.appendIntOption( sb, STREAM_HTTP_PORT, getPort() );

            JrSyncProfile.appendBooleanOption( sb, STREAM_HTTP_RESTARTABLE, isRestartable() );		
	}

    /**
     * @exclude 
     */
    final void addParm( String name, String value, String useProfileName,
            SyncParms syncParms ) throws ULjException
    {
        boolean isAdded = addKnownParms( name, value, syncParms );
        if( !isAdded )
            JrException.throwException( -1224, useProfileName, name );
    }

    /**
     * Applies a known stream option; returns false if the name is not recognised.
     * @exclude
     */
    protected boolean addKnownParms( String name, String value, SyncParms syncParms ) throws ULjException
    {
        boolean isAdded = true;
        if( name.equalsIgnoreCase( STREAM_HTTP_HOST ) )
            setHost( value );
        else if( name.equalsIgnoreCase( STREAM_HTTP_PORT ) )
        {
            try
            {
                setPort( Integer.parseInt( value ) );
            }
            catch( NumberFormatException ne )
            {
            }
        }
        else if( name.equalsIgnoreCase( STREAM_HTTP_URL_SUFFIX ) )
            setURLSuffix( value );
        else if( name.equalsIgnoreCase( STREAM_HTTP_BUFFER_SIZE ) )
        {
            try
            {
                setOutputBufferSize( Integer.parseInt( value ) );
            }
            catch( NumberFormatException ne )
            {
            }
        }
        else if( name.equalsIgnoreCase( STREAM_HTTP_TIMEOUT ) )
        {
            try
            {
                syncParms.setLivenessTimeout( Integer.parseInt( value ) );
            }
            catch( NumberFormatException ne )
            {
            }
        }
        else if( name.equalsIgnoreCase( STREAM_HTTP_RESTARTABLE ) )
            setRestartable( JrSyncProfile.strToBoolean( value ) );
        else
            isAdded = false;
        return isAdded;
    }

}
