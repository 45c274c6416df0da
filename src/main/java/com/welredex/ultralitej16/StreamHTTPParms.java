package com.welredex.ultralitej16;

import java.util.Hashtable;

/*======================================================================*/
/** The StreamHTTPParms interface encapsulates the parameters related to
 *  HTTP communication with the MobiLink server, including user identification
 *  and authentication, host, port, and header information.
 *  @see StreamHTTPSParms
 */
public interface StreamHTTPParms {

    /*==================================================================*/
    /** Returns the port on the host where the MobiLink server is listening.
     *  @return A port number.
     *  @see #setPort
     *  @see #getHost
     */
    int getPort();
    /*==================================================================*/
    /** Sets the port on which the MobiLink server is listening.
     *  @param port The server port to which to connect.
     *  @see #getPort
     *  @see #getHost
     */
    void setPort(int port);
    /*==================================================================*/
    /** Returns the host on which the MobiLink server is running.
     *  @return A string containing an IP address or a fully qualified domain name.
     *  @see #setHost
     *  @see #getPort
     */
    String getHost();
    /*==================================================================*/
    /** Sets the host on which the MobiLink server is running.
     *  
     *  When communicating over TCP/IP, this is an IP address or a fully
     *  qualified domain name.
     *  @param host A host name or IP address.
     *  @see #getHost
     *  @see #setPort
     */
    void setHost(String host);
    /*==================================================================*/
    /** Returns the URL suffix.
     *  @see #setURLSuffix
     */
    String getURLSuffix();
    /*==================================================================*/
    /** Sets the URL suffix.
     *  
     *  This is the portion of the URL that follows the address of the MobiLink server.
     *  @param urlSuffix The URL suffix.
     *  @see #getURLSuffix
     */
    void setURLSuffix(String urlSuffix);
    /*==================================================================*/
    /** Returns the output buffer size.
     *  @see #setOutputBufferSize
     */
    int getOutputBufferSize();
    /*==================================================================*/
    /** Sets the size of the buffer used to send synchronization
     *  information to the MobiLink server.
     *  @param size The value for the output buffer in bytes.
     *  @see #getOutputBufferSize
     */
    void setOutputBufferSize(int size);
    /*==================================================================*/
    /** Sets a value that specifies whether restartable downloads are enabled
     *  for the next synchronization.
     *  @see #isRestartable
     */
    void setRestartable(boolean restartable);
    /*==================================================================*/
    /** Determines whether restartable downloads are enabled for the next
     *  synchronization.
     *  @return <code>true</code> if restartable download is enabled; <code>false</code>
     *  otherwise.
     *  @see #setRestartable
     */
    boolean isRestartable();

    /*==================================================================*/
    /** Enables or disables zlib compression of TCP/IP, HTTP, and HTTPS data during
     *  synchronization.
     *  
     *  Enabling compression may decrease the amount of data being sent, reducing
     *  bandwidth usage on the network. The trade-off is the processing cost on the
     *  device to compress and decompress the data.
     *  
     *  Specifies whether data that has been sent or received during synchronization
     *  should be compressed before transmitting it or decompressed after receiving it.
     *  The same setting is used when both sending and receiving the data.
     *  @param onOff <code>true</code> to enable compression; <code>false</code>
     *  to disable.
     *  @see #zlibCompressionEnabled
     */
    void setZlibCompression(boolean onOff);

    /*==================================================================*/
    /** Sets the size of the data compression window to use for extracting the
     *  data sent from the server to the client (download).
     *  @see #zlibCompressionEnabled
     */
    void setZlibDownloadWindowSize(int size);

    /*==================================================================*/
    /** Sets the size of the data compression window to use for extracting the
     *  data sent from the client to the server (upload).
     *  @see #zlibCompressionEnabled
     */
    void setZlibUploadWindowSize(int size);

    /*==================================================================*/
    /** Determines whether synchronization data compression is enabled.
     *  @return <code>true</code> if synchronization data compression is enabled;
     *  <code>false</code> otherwise.
     *  @see #setZlibCompression
     */
    boolean zlibCompressionEnabled();

    /*==================================================================*/
    /** Enables a custom HTTP header to be sent during HTTP requests.
     *  
     *  Both name and value can have non-ASCII characters and should therefore be provided
     *  either as a Unicode string, or in UTF-8 encoding, or using URL encoding depending
     *  on the server.
     *  
     *<p>The portion of the MobiLink URL that follows the MobiLink address
     *  can be set with {@link #setURLSuffix}.</p>
     *  @param name The name of the custom header.
     *  @param value The value of the custom header.
     */
    void addCustomHTTPHeader(String name, String value);

    /*==================================================================*/
    /** Returns a Hashtable with all currently registered custom HTTP headers.
     */
    Hashtable getCustomHTTPHeaders();

    /*==================================================================*/
    /** Sets the username and password used to authenticate the UltraLite client to MobiLink
     *  using the HTTP or HTTPS stream. This username and password is used for both
     *  proxy and/or basic authentication if requested by the proxy or HTTP server.
     *  
     *  Both <code>userId</code> and <code>password</code> can have non-ASCII characters
     *  and should therefore be provided either as a Unicode string, or in UTF-8 encoding,
     *  or using URL encoding depending on the server.
     *  @param userId The authentication user identifier.
     *  @param password The authentication password.
     *  @see #getHTTPUserId
     *  @see #getHTTPPassword
     */
    void setHTTPUserIdAndPassword(String userId, String password);

    /*==================================================================*/
    /** Returns the user ID being used to authenticate with the HTTP or HTTPS stream.
     *  
     *  The user ID could be a null reference or a zero-length string.
     *  @return The user ID or <code>null</code> if it is not currently set.
     *  @see #setHTTPUserIdAndPassword
     *  @see #getHTTPPassword
     */
    String getHTTPUserId();

    /*==================================================================*/
    /** Returns the password being used to authenticate with the HTTP or HTTPS stream.
     *  
     *  The password could be a null reference or a zero-length string.
     *  @return The password or <code>null</code> if it is not currently set.
     *  @see #setHTTPUserIdAndPassword
     *  @see #getHTTPUserId
     */
    String getHTTPPassword();

	/*==================================================================*/
    /** Sets the MobiLink server's public key to use for the next synchronization.
     *  @param key The public key.
     *  @see #getE2eePublicKey
     */
	void setE2eePublicKey(String key);

	/*==================================================================*/
    /** Returns the MobiLink server's public key for the next synchronization.
     *  @return The public key.
     *  @see #setE2eePublicKey
     */
	String getE2eePublicKey();
};
