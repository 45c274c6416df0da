/*
 * Carries a synchronization protocol stream over HTTP or HTTPS: each packet flushed from the
 * output side becomes one POST, and reply data is read either from that POST's response body or
 * from later GET requests. The sending and receiving streams are created together on first use and
 * share the outer connection state: the request counter, the session and relay-server cookies,
 * ordinary cookies, the auth-challenge flag and the certificate-failure flag. Every request is
 * built by openConnection and setCommonRequestProperties, and every response passes through
 * processCookies and processResponse, so identifiers learned from one reply go out on the next
 * request. With restartable parameters, request numbers are checked against each reply, and a
 * failed POST resumes from the byte count the server reports.
 */
package com.welredex.ml16.uljsyncstrm.http;

import com.welredex.ml16.uljprotocol.ProtocolStream;
import com.welredex.ml16.uljsyncstrm.BytesSentRecvedAbstractObserver;
import com.welredex.ml16.uljsyncstrm.IStreamHTTPParms;
import com.welredex.ml16.uljsyncstrm.IStreamHTTPSParms;
import com.welredex.ml16.uljsyncstrm.ISyncConnectionInfo;
import com.welredex.ml16.uljsyncstrm.ISyncStream;
import com.welredex.ml16.uljsyncstrm.PacketOutputStream;
import com.welredex.ml16.uljsyncstrm.ReceivingStreamBase;
import com.welredex.ml16.uljsyncstrm.SyncStreamException;
import com.welredex.ml16.uljutil.IGuidGenerator;
import com.welredex.ultralitej16.support.Base64;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.Principal;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public final class SyncConnectionHttp extends BytesSentRecvedAbstractObserver
                                      implements ISyncStream, HostnameVerifier
{
    /**
     * Default values used when no HTTP parameters are specified
     */
    public static String    DEFAULT_HOST = "localhost";
    public static int       DEFAULT_PORT = 80;
    public static String    DEFAULT_URL_SUFFIX = "Mobilink/";

    private final static String  HTTP_CLOSE = "close";
    private final static String  HTTP_CONNECTION = "Connection";
    private final static String  HTTP_CONTENT_LENGTH = "Content-Length";
    private final static String  HTTP_CONTENT_TYPE = "Content-Type";
    private final static String  HTTP_ML_CLIENT_ID = "ml-client-id";
    private final static String  HTTP_ML_CONNECTION = "ml-connection";
    private final static String  HTTP_OCTET_STREAM = "application/octet-stream";
    private final static String  HTTP_ML_SESSION_ID = "ml-session-id";
    private final static String  HTTP_ML_SESSION_FROM_CLIENT_ID = "ml-session-id-from-client";
    private final static String  HTTP_USER_AGENT = "User-Agent";
    private final static String  HTTP_USER_AGENT_STRING = "MLClient/1.0";
    private final static String  HTTP_RELAY_SERVER_COOKIE = "IAS-RS-Cookie";
    private final static String  HTTP_RELAY_SERVER_SET_COOKIE = "IAS-RS-Set-Cookie";
    private final static String  HTTP_SET_COOKIE = "Set-Cookie";
    private final static String  HTTP_SET_COOKIE2 = "Set-Cookie2";
    private final static String  HTTP_COOKIE = "Cookie";
    private final static String  HTTP_RELAY_SERVER_USER_AGENT = "IAS-RS-User-Agent";
    private final static String  HTTP_ML_REQUEST_POST_BYTES = "ml-request-post-bytes";
    private final static String  HTTP_ML_POST_BYTES = "ml-post-bytes";
    private final static String  HTTP_ML_GET_BYTES = "ml-get-bytes";
    private final static String  HTTP_ML_REQUEST_NO = "ml-request-no";
    private final static String  HTTP_ML_FLUSHED_POST = "ml-flushed-post";

    //---------------------------------------------------------------------------------------
    public SyncConnectionHttp(ISyncConnectionInfo info, IGuidGenerator idGenerator)
        throws IOException
    {
        // The parameters are read again for every request, so changes made to them after
        // construction still affect later requests.
        _properties = info;

        // This client-made id is sent only on a restartable request made while no server session
        // id is known.
        _sessionCookieFromClient = idGenerator.generateUniqueId();

        // A custom Cookie header is parsed into the cookie manager here, so setCustomHeaders skips
        // it and the merged Cookie header is sent instead.
        Hashtable headers = _properties.getStreamHTTPParms().getCustomHTTPHeaders();
        if (headers != null) {
            String cookieString = (String) headers.get(HTTP_COOKIE);
            if (cookieString != null) {
                _cookieManager.addClientCookies(cookieString);
            }
        }
    }

    //-----------------------------------------------------------------------------------
    public String generateURL()
    {
        // The parameters count as HTTPS only when they implement IStreamHTTPSParms; that choice
        // sets the scheme here and the TLS setup in openConnection.
        IStreamHTTPParms httpParms = _properties.getStreamHTTPParms();
        IStreamHTTPSParms httpsParms =
            (httpParms instanceof IStreamHTTPSParms) ? (IStreamHTTPSParms) httpParms : null;
        String host = httpParms.getHost();
        int port = httpParms.getPort();
        String urlSuffix = DEFAULT_URL_SUFFIX;

        if (host == null || host.length() == 0) {
            host = DEFAULT_HOST;
        }
        if (port <= 0) {
            port = DEFAULT_PORT;
        }
        String specSuffix = httpParms.getURLSuffix();
        if (specSuffix != null) {
            urlSuffix = specSuffix;
        }

        StringBuffer buffer = new StringBuffer();

        if (httpsParms != null) {
            buffer.append("https://");
        }
        else {
            buffer.append("http://");
        }
        buffer.append(host);
        buffer.append(':');
        buffer.append(port);
        if (urlSuffix.length() == 0 || urlSuffix.charAt(0) != '/') {
            buffer.append('/');
        }
        buffer.append(urlSuffix);

        return buffer.toString();
    }

    // ---------------------------------------------------------------------
    // ISyncStream
    // ---------------------------------------------------------------------

    @Override
    public InputStream getInputStream(ProtocolStream stream) throws IOException
    {
        checkStreams(stream);
        return _in;
    }

    @Override
    public OutputStream getOutputStream(ProtocolStream stream) throws IOException
    {
        checkStreams(stream);
        return _out;
    }

    /**
     * Either getter opens both streams, so the receiving stream already exists before the first
     * POST tries to hand it a response body.
     */
    private void checkStreams(ProtocolStream stream) throws IOException
    {
        if (_in == null) {
            _in = openInputStream(stream);
        }
        if (_out == null) {
            _out = openOutputStream();
        }
    }

    protected InputStream openInputStream(ProtocolStream stream) throws IOException
    {
        // The reference is kept so SendingStream can pass each POST response body to this
        // receiving stream.
        return _receivingStream = new ReceivingStream();
    }


    protected OutputStream openOutputStream() throws IOException
	{
        return new SendingStream();
    }

    /**
     * Reads the response headers into local values and commits them to the fields only after the
     * request-number check passes, so a rejected reply leaves the session state unchanged.
     */
    private void processCookies(HttpURLConnection con)
        throws IOException
    {
        int  request_no = 0;
        String sessionCookie = null;
        String relayserverCookie = null;
        String serverCookie = null;
        long  postBytes = 0;
        boolean foundPostBytes = false;
        // Cookies are merged into a copy first; the shared manager is replaced only when the reply
        // set at least one cookie.
        CookieManager tmpCookieManager = new CookieManager(_cookieManager);

        try {
            for (int i = 0;; i++) {
                String key = con.getHeaderFieldKey(i);
                if (key == null) {
                    // The entry at index 0 may have no key, since HttpURLConnection reports the
                    // status line there; a null key at index 0 is skipped, and one at a later
                    // index ends the loop.
                    if (i == 0) {
                        continue;
                    }
                    else {
                        break;
                    }
                }
                if (key != null) {
                    key = key.toLowerCase();
                    // Session and relay-server ids are taken only while none is held, so the first
                    // value received stays for the whole session.
                    if (_sessionCookie == null
                            && key.equalsIgnoreCase(HTTP_ML_SESSION_ID)) {
                        sessionCookie = con.getHeaderField(i);
                    }
                    else if (_relayServerCookie == null
                            && key.equalsIgnoreCase(HTTP_RELAY_SERVER_SET_COOKIE)) {
                        relayserverCookie = con.getHeaderField(i);
                    }
                    else if (key.equalsIgnoreCase(HTTP_SET_COOKIE)
                                || key.equalsIgnoreCase(HTTP_SET_COOKIE2)) {
                        serverCookie = con.getHeaderField(i);
                        tmpCookieManager.addCookies(serverCookie);
                    }
                    else if (key.equalsIgnoreCase(HTTP_ML_POST_BYTES)) {
                        try {
                            postBytes = Long.valueOf(con.getHeaderField(i)).longValue();
                            foundPostBytes = true;
                        }
                        catch(NumberFormatException e) {}
                    }
                    else if (key.equalsIgnoreCase(HTTP_ML_REQUEST_NO)) {
                        try {
                            request_no = Integer.valueOf(con.getHeaderField(i)).intValue();
                        }
                        catch(NumberFormatException e) {}
                    }
                }
            }
        }
        catch(NumberFormatException e) {}

        // A reply without ml-request-no leaves request_no at 0, which never equals the counter
        // after setCommonRequestProperties has incremented it, so restartable sessions require the
        // header on every reply.
        if (isRestartable() && request_no != _request_num) {
            throw new IOException("bad request num. exp " + _request_num + " got " + request_no);
        }
        if (sessionCookie != null) {
            _sessionCookie = sessionCookie;
        }
        if (relayserverCookie != null) {
            _relayServerCookie = relayserverCookie;
        }
        // serverCookie is only a marker here; all cookies from the reply were already merged into
        // the temporary manager.
        if (serverCookie != null) {
            _cookieManager.replaceCookies(tmpCookieManager);
        }
        // _postBytes keeps its old value unless the reply carried a parseable ml-post-bytes
        // header; queryReceivedBytes reads it afterwards.
        if (foundPostBytes) {
            _postBytes = postBytes;
        }
    }

    private void setCommonRequestProperties(HttpURLConnection con)
        throws IOException
    {
        // Custom headers go first so that later setRequestProperty calls replace any custom header
        // with the same name, such as User-Agent.
        setCustomHeaders(con);

        con.setRequestProperty(HTTP_USER_AGENT, HTTP_USER_AGENT_STRING);
        con.setRequestProperty(HTTP_RELAY_SERVER_USER_AGENT,
                               _properties.getStreamHTTPParms().getUserAgent());
        con.setRequestProperty(HTTP_CONNECTION, HTTP_CLOSE);
        con.setRequestProperty(HTTP_ML_CONNECTION, HTTP_CLOSE);
        con.setRequestProperty(HTTP_ML_CLIENT_ID, _properties.getUserName());
        // The counter is incremented before sending, so the first request carries 1;
        // processCookies expects the reply to echo this value.
        con.setRequestProperty(HTTP_ML_REQUEST_NO, String.valueOf(++_request_num));

        if (_sessionCookie != null) {
            con.setRequestProperty(HTTP_ML_SESSION_ID, _sessionCookie);
        }
        else if (isRestartable()) { // first connection, give relay server a session-cookie
            con.setRequestProperty(HTTP_ML_SESSION_FROM_CLIENT_ID, _sessionCookieFromClient);
        }
        if (_relayServerCookie != null) {
            con.setRequestProperty(HTTP_RELAY_SERVER_COOKIE, _relayServerCookie);
        }
        else {
            // Until the relay server has supplied its cookie, the literal "reset" is sent in its
            // place.
            con.setRequestProperty(HTTP_RELAY_SERVER_COOKIE, "reset"); // first connecton, reset relay server
        }
        if (_cookieManager.hasCookies()) {
            con.setRequestProperty(HTTP_COOKIE, _cookieManager.toString());
        }
    }

    private void setCustomHeaders(HttpURLConnection con)
    {
        Hashtable headers = _properties.getStreamHTTPParms().getCustomHTTPHeaders();
        if (headers != null) {
            for (Iterator i = headers.entrySet().iterator();  i.hasNext();) {
                Map.Entry entry = (Map.Entry) i.next();
                String  key = (String) entry.getKey();
                if (!key.equalsIgnoreCase(HTTP_COOKIE)) {        // already handled
                    String value = (String) entry.getValue();
                    con.setRequestProperty(key, value);
                }
            }
        }
    }

    //------------------------------------------------------------------------------------------
    private void setAuthenticationHeader(HttpURLConnection con)
        throws IOException
    {
        // Builds a Basic Authorization header from "userid:password" encoded in Base64; callers
        // add it only after a 401 challenge has been seen.
        StringBuilder  info = new StringBuilder();
        info.append(_properties.getStreamHTTPParms().getHTTPUserId())
            .append(":")
            .append(_properties.getStreamHTTPParms().getHTTPPassword());

        StringWriter   writer = new StringWriter();
        InputStream    infoStream =
                           new ByteArrayInputStream(info.toString().getBytes());

        Base64.encode(infoStream, writer);
        con.setRequestProperty("Authorization", "Basic " + writer.toString());
    }

    //----------------------------------------------------------------------------------------------
    private boolean isRestartable()
    {
        return _properties.getStreamHTTPParms().isRestartable();
    }

    /**
     * Splits s at the first x into trimmed head and rest, writing into the caller's array so
     * checkCert can walk a list with one array; out[1] is null when x is absent.
     */
    private static String[] split(String s, char x, String[] out)
    {
        int i = s.indexOf(x);

        if (i != -1) {
            out[0] = s.substring(0, i).trim();
            out[1] = s.substring(i+1).trim();
        }
        else {
            out[0] = s.trim();
            out[1] = null;
        }
        return out;
    }

    //----------------------------------------------------------------------------////------------------
    public boolean	verify(String hostname, SSLSession session)
    {
        IStreamHTTPSParms httpsParms =
            (IStreamHTTPSParms) _properties.getStreamHTTPParms();
        Principal   p;

        try {
            p =  session.getPeerPrincipal();
        }
        catch (Exception e) {
            _certCheckFailed = true;
            return false;
        }

        // With no certificate name, company or unit configured, the decision is left to the
        // platform's default hostname verifier.
        if (httpsParms.getCertificateName() == null
                && httpsParms.getCertificateCompany() == null
                && httpsParms.getCertificateUnit() == null) {
            if (HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session)) {
                return true;
            }
            _certCheckFailed = true;
            return false;
        }

        final String str = p.toString();

        // Each configured attribute must match; unset ones pass, e.g. a name "host1" and unit
        // "Unit1" accept a peer "CN=host1, O=Org1, OU=Unit1".
        if (checkCert(httpsParms.getCertificateName(), str, "CN=")
                &&
               checkCert(httpsParms.getCertificateCompany(), str, "O=")
                &&
               checkCert(httpsParms.getCertificateUnit(), str, "OU=")) {
            return true;
        }
        _certCheckFailed = true;
        return false;
    }

    //---------------------------------------------------------------------------------
    public void  closeConnection()
        throws IOException
    {
        try {
            if (_in != null) {
                _in.close();
            }
            if (_out != null) {
                _out.close();
            }
        }
        finally {
			// Clearing the session id in finally lets the next session accept a new ml-session-id
			// even if closing a stream throws.
			_sessionCookie = null;
        }
    }

    //---------------------------------------------------------------------------------
    public void flush() throws IOException
    {
        // Requires getOutputStream or getInputStream to have been called first, since _out is
        // created there.
        _out.flush();
    }

    /**
     * Both accessors return the same object, so reads and writes are serialized on one lock.
     */
    public Object writeLock() { return _lock; }
    public Object readLock() { return _lock; }
    //--------------------------------------------------------------------------

    private class SendingStream extends PacketOutputStream
    {
        SendingStream()
        {
            super(_properties.getStreamHTTPParms().getOutputBufferSize());
        }

        //-----------------------------------------------------------------------
        protected void	flushPacket(byte input[], int start, int len, boolean flushed)
            throws IOException
        {
            while (input != null && len > 0) {
                HttpURLConnection   con = openConnection();
                try {
                    doPost(con, input, start, len, false, flushed);
                    return;
                }
                catch (SyncStreamException  e) {
                    // Listener failures come wrapped in SyncStreamException and are rethrown
                    // without a retry, so only transport errors trigger a resend.
                    if (e.getCause() != null)   {
                        throw e.getCause();
                    }
                    throw e;
                }
                catch (IOException e) {
                    if (_certCheckFailed) {
                        throw new SyncHTTPSException(
                                        SyncHTTPSException.CERTIFICATE_CHECK,
                                        con.getURL().toString());
                    }
                    if (!_properties.getStreamHTTPParms().isRestartable()) {
                        throw e;
                    }

                    // Example: with 1000 bytes acknowledged and the server reporting 1300, 300
                    // bytes are skipped, start moves ahead by 300 and len drops by 300; if
                    // everything was received, len reaches 0 and the loop ends.
                    long receivedBytes = queryReceivedBytes();
                    int  skipped = (int) (receivedBytes - _totalAcked);

                    _totalAcked = receivedBytes;
                    start += skipped;
                    len -= skipped;
                }
            }
        }

        /**
         * Asks the server how many bytes it holds by posting an empty body marked
         * ml-request-post-bytes; processCookies stores the answer in _postBytes, which is read
         * after the loop.
         */
        private long queryReceivedBytes()
            throws IOException
        {
            for (int i = 0;; i++) {
                HttpURLConnection  con = openConnection();
                try {
                    doPost(con, new byte[0], 0, 0, true, false);
                    break;
                }
                catch (IOException e) {
                    if (_certCheckFailed) {
                        throw new SyncHTTPSException(
                                        SyncHTTPSException.CERTIFICATE_CHECK,
                                        con.getURL().toString());
                    }
                    // The first failure is retried, and a second failure is rethrown, so at most
                    // two queries are made.
                    if (i == 1) { // retry one time
                        throw e;
                    }
                }
            }
            return _postBytes;
        }

        private void doPost(HttpURLConnection con, byte input[], int start, int len, boolean retry,
                            boolean flushed)
            throws IOException
        {
            OutputStream out = null;

            try {
                con.setRequestMethod("POST");
                con.setAllowUserInteraction(false);
                // Content-Length is the slice length, not the array length, and ml-post-bytes
                // tells a restartable server how many bytes came before this slice.
                con.setDoOutput(true); // the post will not happen until you call getOutputStream()

                setCommonRequestProperties(con);
                if (_authChallenged) {
                    setAuthenticationHeader(con);
                }
                con.setRequestProperty(HTTP_CONTENT_TYPE, HTTP_OCTET_STREAM);
                con.setRequestProperty(HTTP_CONTENT_LENGTH, Integer.toString(len));
                if (isRestartable()) {
                    con.setRequestProperty(HTTP_ML_POST_BYTES, Long.toString(_totalAcked));
                    if (retry) {
                        con.setRequestProperty(HTTP_ML_REQUEST_POST_BYTES, "yes");
                    }
                }
                if (flushed) {
                    con.setRequestProperty(HTTP_ML_FLUSHED_POST, "yes");
                }

                // this call will initiate the connection - may throw an exception if
                // the remote host is not accessible
                out = con.getOutputStream();
                out.write(input, start, len);
                out.flush();

                try {
                    // The listener's IOException is wrapped so flushPacket can tell it apart from
                    // network failures.
                    notifyBytesSentListeners(len);
                }
                catch (IOException exc) {
                    throw new SyncStreamException(exc);
                }
                int responseCode = con.getResponseCode();
                // On the first 401 with credentials configured, the flag is set and the same slice
                // is posted again on a new connection with the Authorization header; because the
                // flag stays set, this happens at most once.
                if (!_authChallenged && authorizationChallenged(responseCode)) {
                    con = openConnection();
                    _authChallenged = true;
                    doPost(con, input, start, len, retry, flushed);
                    return;
                }

                processCookies(con);
                processResponse(con, responseCode);
                // _totalAcked grows only after a 200 or 204, so a failed POST does not count
                // toward the offset sent on the retry.
                _totalAcked += len;

                // The POST's response body becomes the next data to read, with its Content-Length
                // as the amount remaining.
                _receivingStream.setInputStream(con.getInputStream(), con.getContentLength());
            }
            finally {
                if (out != null) {
                    out.close();
                }
            }
        }

        //------------------------------------------------------------------------
        private long _totalAcked = 0;
    }

    private final class ReceivingStream extends ReceivingStreamBase
    {
        ReceivingStream()
        {
            super(_properties.getStreamHTTPParms().isRestartable());
        }

        //------------------------------------------------------------------------------------
        private void doGet(boolean retry, long getBytes)
            throws IOException
        {
            cleanup();
            HttpURLConnection	con = null;
            try {
                con = openConnection();
                con.setAllowUserInteraction(false);
                con.setDoOutput(false);
                setCommonRequestProperties(con);
                if (_authChallenged) {
                    setAuthenticationHeader(con);
                }
                if (isRestartable()) {
                    con.setRequestProperty(HTTP_ML_GET_BYTES, Long.toString(getBytes));
                }
                final int responseCode = con.getResponseCode();

                // The 401 handling matches doPost: one retry with credentials, after which further
                // 401s reach processResponse as errors.
                if (!_authChallenged && authorizationChallenged(responseCode)) {
                    _authChallenged = true;
                    doGet(retry, getBytes);
                    return;
                }

                processCookies(con);
                processResponse(con, responseCode);
                _chunkRemaining = con.getContentLength();

                try {
                    notifyListeners(_chunkRemaining);
                }
                catch (IOException exc) {
                    throw new SyncStreamException(exc);
                }
                _in = con.getInputStream();
            }
            catch (IOException e) {
                if (_certCheckFailed) {
                    throw new SyncHTTPSException(
                                SyncHTTPSException.CERTIFICATE_CHECK,
                                con.getURL().toString());
                }
                throw e;
            }
        }

        /**
         * Unlike doGet, it does not notify listeners here; it sets _deferredNotify instead.
         */
        void setInputStream(InputStream stream, int size) throws IOException
        {
            _chunkRemaining = size;
            _in = stream;
            _deferredNotify = true;
        }

        protected void getMoreData(boolean retry, long getBytes)
            throws IOException
        {
            doGet(retry, getBytes);
        }

        protected final void   notifyListeners(int bytesCount)
            throws IOException
        {
            notifyBytesRecvedListeners(bytesCount);
        }
    }

    //----------------------------------------------------------------------------------------
	void	specifyTrustManager(HttpsURLConnection con, IStreamHTTPSParms httpsParms)
		throws SyncStreamException
	{
		// Without a trusted key store, the connection keeps the platform's default SSL socket
		// factory.
		KeyStore  keyStore = (KeyStore) httpsParms.getTrustedKeyStore();

		if (keyStore == null) {
			return;
		}

		try {
			// The PKIX trust manager and TLS context are built once and the socket factory is
			// cached for all later connections; any failure is rethrown as SyncStreamException
			// with the original message.
			if (_socketFactory == null) {
				final TrustManagerFactory trustMngrFactory;

				trustMngrFactory = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
				trustMngrFactory.init(keyStore);

				SSLContext ctx = SSLContext.getInstance("TLS");
	
				ctx.init(null, trustMngrFactory.getTrustManagers(), null);
				_socketFactory = ctx.getSocketFactory();
			}

			con.setSSLSocketFactory(_socketFactory);
		}
		catch (Exception e) {
			throw new SyncStreamException(e.getMessage());
		}
	}

    //---------------------------------------------------------------------------------
    private HttpURLConnection  openConnection()
		throws IOException
    {
        // The flag is cleared for each new connection, so after a failure it reflects only this
        // connection's handshake.
        _certCheckFailed = false;

        URL                      url = new URL(generateURL());
        HttpURLConnection        con = (HttpURLConnection) url.openConnection();
        IStreamHTTPParms         httpParms = _properties.getStreamHTTPParms();
        IStreamHTTPSParms        httpsParms =
            (httpParms instanceof IStreamHTTPSParms) ? (IStreamHTTPSParms) httpParms : null;

        if (httpsParms != null) {
            ((HttpsURLConnection) con).setHostnameVerifier(this);
            specifyTrustManager((HttpsURLConnection) con, httpsParms);
        }

        return con;
    }

    //---------------------------------------------------------------------------------
    boolean   checkCert(String certValue, String certToValidate, String attrPrefix)
    {
        if (certValue == null) {
            return true;
        }
        String[]  tokens = new String[2];

        for (tokens[1] = certToValidate; tokens[1] != null;) {
            split(tokens[1], ',', tokens);
            if (tokens[0].startsWith(attrPrefix)) {
                return certValue.equalsIgnoreCase(tokens[0].substring(attrPrefix.length()));
            }
        }

        return false;
    }

    //------------------------------------------------------------------------------------------
    private boolean authorizationChallenged(int responseCode)
        throws IOException
    {
        return (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED
                && _properties.getStreamHTTPParms().getHTTPUserId() != null
                && _properties.getStreamHTTPParms().getHTTPPassword() != null);
    }

    private void processResponse(HttpURLConnection con, int responseCode)
        throws IOException
    {
        // Only 200 and 204 are accepted; any other status raises SyncHTTPException with the code,
        // message and URL.
        if (responseCode != HttpURLConnection.HTTP_OK
            && responseCode != HttpURLConnection.HTTP_NO_CONTENT)
        {
            throw new SyncHTTPException(responseCode, con.getResponseMessage(),
                                        con.getURL().toString());
        }
    }

    /**
     * Built lazily by specifyTrustManager and reused for every HTTPS connection.
     */
    private SSLSocketFactory	_socketFactory = null;
    private ISyncConnectionInfo _properties;
    private InputStream _in;
    private ReceivingStream _receivingStream;
    private OutputStream _out;
    /**
     * Server-issued session id; set once by processCookies and cleared by closeConnection.
     */
    private String			_sessionCookie = null;
    private String			_sessionCookieFromClient = null;
    private boolean         _receivedSessionCookie;
    private String			_relayServerCookie = null;
    /**
     * Holds cookies seeded from custom headers and replaced from Set-Cookie replies; sent on every
     * request once non-empty.
     */
    private CookieManager	_cookieManager = new CookieManager();
    private boolean			_certCheckFailed;
    private boolean			_authChallenged = false;
    /**
     * Last request number sent; incremented by setCommonRequestProperties and checked against
     * ml-request-no in restartable mode.
     */
    private int			    _request_num = 0;
    private long			_postBytes;
    private Vector			_sentListeners;
    private Vector			_recvedListeners;
    private Object          _lock = new Object();
}
