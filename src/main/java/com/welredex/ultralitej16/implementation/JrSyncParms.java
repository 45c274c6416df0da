package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.ISyncInfo;
import com.welredex.ml16.uljclient.sync.ISyncProgressData;
import com.welredex.ml16.uljsyncstrm.IStreamHTTPParms;
import com.welredex.ultralitej16.StreamHTTPParms;
import com.welredex.ultralitej16.StreamHTTPSParms;
import com.welredex.ultralitej16.SyncObserver;
import com.welredex.ultralitej16.SyncParms;
import com.welredex.ultralitej16.SyncResult;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.support.UtCommaListParser;
import com.welredex.ultralitej16.support.UtOptionListParser;
import com.welredex.ultralitej16.support.UtSublistParser;

public class JrSyncParms extends SyncParms implements ISyncInfo
{

    String _userName;
    String _version;
    JrArray _publications;
    String _publicationsList;
    JrArray _tableOrder;
    String _tableOrderString;
    boolean _pingOnly;
    String _password;
    String _newPassword;
    boolean _downloadOnly;
    boolean _uploadOnly;
    JrSyncResult _syncResult;
    SyncObserver _observer;
    JrStreamHTTPParms _streamParms;
    boolean _downloadAck;
    String _authParmsList;
    String[] _authParms;
    int _livenessTimeout = 100;
    boolean _sendColumnNames = true;

    // Longest single authentication parameter kept, and the most parameters kept.
    private static final int MAX_AUTH_PARM_LEN = 21504;
    private static final int MAX_AUTH_PARMS = 255;

    private static String SCRIPT_VERSION = "ScriptVersion";
    private static String MOBI_LINK_UID = "MobiLinkUid";
    private static String UPLOAD_ONLY = "UploadOnly";
    private static String TABLE_ORDER = "TableOrder";
    private static String SEND_COLUMN_NAMES = "SendColumnNames";
    private static String PUBLICATIONS = "Publications";
    private static String PING = "Ping";
    private static String MOBI_LINK_PWD = "MobiLinkPwd";
    private static String NEW_MOBI_LINK_PWD = "NewMobiLinkPwd";
    private static String DOWNLOAD_ONLY = "DownloadOnly";
    private static String AUTH_PARMS = "AuthParms";
    private static String SEND_DOWNLOAD_ACK = "SendDownloadACK";
    private static String STREAM = "Stream";
    private static String STREAM_HTTP = "http";
    private static String STREAM_HTTPS = "https";

    /**
     * Creates sync parameters for the given stream type (0 = HTTP, 1 = HTTPS),
     * user name and script version.
     */
    public JrSyncParms(int streamType, String userName, String version) throws ULjException
    {
        setUserName(userName);
        setVersion(version);
        setStreamParms(streamType);
        _syncResult = new JrSyncResult();
    }

    // for use in parsing a syncprofile, because the user and version
    // may be set afterwards.
    JrSyncParms()
    {
        _userName = null;
        _version = null;
        try
        {
            // HTTP stream by default
            setStreamParms(0);
        }
        catch (ULjException e)
        {
        }
        ;
        _syncResult = new JrSyncResult();
    }

    JrSyncParms(SyncObserver observer) throws ULjException
    {
        this();
        _observer = observer;
    }

    //
    // Public methods required by base class.
    //

    /**
     * Returns the authentication parameters for the sync.
     *
     * @return authentication parameters for the synchronization, or null if none.
     * @see #getAuthenticationParmsArray getAuthenticationParmsArray
     * @see #setAuthenticationParms(String) setAuthenticationParms
     */
    @Override
    public final String getAuthenticationParms()
    {
        return _authParmsList;
    }

    /**
     * Returns a String array containing the individual authentication parameters for the sync,
     * or null if none.
     *
     * <P>This method gives access to the authentication parameters that were specified
     * in the synchronization profile or by setAuthenticationParms.</P>
     *
     * @return array of authentication parameters, one element per parameter
     * @see #getAuthenticationParms getAuthenticationParms
     * @see #setAuthenticationParms(String) setAuthenticationParms
     */
    @Override
    public final String[] getAuthenticationParmsArray()
    {
        return _authParms;
    }

    /**
     * Sets the authentication parameters for the sync.
     *
     * @param authParms comma separated list of authentication parameter values.
     * @exception ULjException Exception thrown if the list cannot be parsed.
     * @see #getAuthenticationParms getAuthenticationParms
     * @see #getAuthenticationParmsArray getAuthenticationParmsArray
     */
    @Override
    public final void setAuthenticationParms(String authParms) throws ULjException
    {
        _authParmsList = authParms;
        _authParms = buildAuthParmsArray(authParms);
    }

    /**
     * Given a String value that is the equivalent of an Authentication parameter
     * value in a par file, this method parses the value into its individual parameters, which
     * are returned in an array of String values.
     *
     * @param authParms String authentication parameters
     * @return String[] array of authentication parameters, one element per parameter
     */
    static String[] buildAuthParmsArray(String authParms) throws ULjException
    {
        String[] result = null;

        if (authParms != null)
        {
            // don't use TokenList since want to retain blanks;
            JrArray array = parseListKeepBlanks(authParms, MAX_AUTH_PARM_LEN);

            if (array == null)
                return null;

            int size = array.count();

            if (size == 0)
                return null;

            if (size > MAX_AUTH_PARMS)
                size = MAX_AUTH_PARMS;

            result = new String[size];
            for (int idx = 0; idx < size; idx++)
            {
                result[idx] = (String) array.elementAt(idx);
            }
        }

        return result;
    }

    /**
     * Returns whether the sync operation should include downloads only.
     *
     * @return The value of the download-only mode flag
     */
    @Override
    public final boolean isDownloadOnly()
    {
        return _downloadOnly;
    }

    /**
     * Sets whether only downloads should be performed.
     * If <code>downloadOnly</code> parameter is set to true,
     * any performed sync will include downloads only, and the
     * upload-only and ping-only flags are cleared.
     *
     * @param downloadOnly the new value for the download-only mode flag
     */
    @Override
    public final void setDownloadOnly(boolean downloadOnly)
    {
        if (downloadOnly)
        {
            _pingOnly = false;
            _uploadOnly = false;
        }

        _downloadOnly = downloadOnly;
    }

    /**
     * Returns the password that the remote Mobilink Server will use to authenticate the user after
     * the synchronization occurs.
     *
     * <P>This method returns NULL if you have not used the setNewPassword method to explicitly set
     * a non-NULL value on this <code>SyncParms</code> object.
     *
     * @return The value of the password that will be used for authenticating the user after the sync  
     *   occurs (or NULL on this <code>SyncParms</code> object if no value has been set explicitly)
     *
     * @see #setNewPassword
     */
    @Override
    public final String getNewPassword()
    {
        return _newPassword;
    }

    /**
     * Sets the password that the remote Mobilink Server will use to authenticate the user  
     * after the synchronization occurs. Pass in null if you do not want to change the password.
     *
     * @param newPassword the password after the sync 
     *
     * @see #getNewPassword
     */
    @Override
    public final void setNewPassword(String newPassword)
    {
        _newPassword = newPassword;
    }

    /**
     * Returns the password that the remote Mobilink Server will use to authenticate the user before the synchronization.
     * 
     * <P>This method returns NULL if you have not used the {@link #setPassword} method to explicitly set
     * a non-NULL value on this <code>SyncParms</code> object.
     *
     * @return The value of the password that will be used for authenticating the user before the sync  
     *   occurs (or NULL on this <code>SyncParms</code> object if no value has been set explicitly)
     *
     * @see #setPassword
     */
    @Override
    public final String getPassword()
    {
        return _password;
    }

    /**
     * Sets the password that the remote MobiLink Server will use to authenticate the user  
     * before the synchronization.
     *
     * @param password the password before the sync 
     *
     * @see #getPassword
     *
     * @exception ULjException Exception thrown if the password is null.
     */
    @Override
    public final void setPassword(String password) throws ULjException
    {
        Utility.verifyParameterNotNull(1, password);

        _password = password;
    }

    /**
     * Returns whether the sync operation should only perform a sync notification (ping) operation.
     *
     * @return The value of the ping mode flag
     */
    @Override
    public final boolean isPingOnly()
    {
        return _pingOnly;
    }

    /**
     * Sets whether only sync notification (ping) should be performed.
     *
     * <P>If <code>pingOnly</code> parameter is set to true,
     * any performed sync operation will include ping requests only, and the
     * download-only and upload-only flags are cleared.
     *
     * @param pingOnly the new value for the ping mode flag
     */
    @Override
    public final void setPingOnly(boolean pingOnly)
    {
        if (pingOnly)
        {
            _downloadOnly = false;
            _uploadOnly = false;
        }
        _pingOnly = pingOnly;
    }

    /**
     * Returns the list of publications to be synchronized.
     *
     * <p>The list is a comma (,) separated list of publication names.
     *
     * @return The list of publications to be synchronized
     *
     * @see #setPublications(String)
     */
    @Override
    public final String getPublications()
    {
        return _publicationsList;
    }

    /**
     * Sets the list of publications to be synchronized.
     *
     * @param publications set of publications to be synchronized
     *
     * @see #getPublications
     *
     * <p>The list is a comma (,) separated list of publication names.
     * <p>A <code>null</code> value or an empty <code>String</code> for this property is
     * acceptable.
     *
     * @exception ULjException Exception thrown if the list cannot be parsed.
     */
    @Override
    public final void setPublications(String publications) throws ULjException
    {
        _publicationsList = publications;
        _publications = parseList(publications);
        if (_publications != null && _publications.count() == 0)
            _publications = null;
    }

    /**
     * Returns the parameters of the connection through which the synchronization with MobiLink server takes place.
     * 
     * @return The stream parameters for the synchronization
     */
    @Override
    public final StreamHTTPParms getStreamParms()
    {
        return _streamParms;
    }

    /**
     * Returns the HTTP stream parameters.
     * If the type of these stream parameters is HTTPS, they are returned as HTTPS parameters.
     *
     * @return the HTTP stream parameters 
     */
    @Override
    public final IStreamHTTPParms getStreamHTTPParms()
    {
        if (_streamParms instanceof StreamHTTPSParms)
            return (JrStreamHTTPSParms) _streamParms;
        return _streamParms;
    }

    /**
     * Returns the table order for this <code>JrSyncParms</code>, the same syntax
     * used for the Table Order option of the profile.
     *
     * <P>A table order is a comma (,) separated list of tables whose data should be synchronized 
     * between the consolidated database and the UltraLite client.
     * For example, if a sync
     * is done for publications that include tables A, B, C, and D,
     * the table order given to a subsequent publication synchronization might be the
     * following:
     * <p><code>A, B, D, C</code>
     *
     * <P>If no value has been explicitly set for this property, this method returns null.
     *
     * @return The table order for this SyncParms object
     *
     * @see #setTableOrder(String)
     */
    @Override
    public final String getTableOrder()
    {
        return _tableOrderString;
    }

    /**
     * Sets the table order for this <code>JrSyncParms</code>.
     *
     * @param tableOrder the table order to be use for a synchronization
     *
     * @see #getTableOrder
     *
     * <P>A table order is a comma (,) separated list of tables whose data should be synchronized 
     * between the consolidated database and the UltraLite client.
     * For example, if a sync
     * is done for publications that include tables A, B, C, and D,
     * the table order given to a subsequent publication synchronization might be the
     * following:
     * <p><code>A, B, D, C</code>
     *
     * <p><code>null</code> or an empty string may be passed to indicate that no table order is needed.
     *
     * @exception ULjException Exception thrown if the list cannot be parsed.
     */
    @Override
    public final void setTableOrder(String tableOrder) throws ULjException
    {
        _tableOrderString = tableOrder;
        _tableOrder = parseList(tableOrder);
        if (_tableOrder != null && _tableOrder.count() == 0)
            _tableOrder = null;
    }
    /**
     * Returns whether the sync operation should include uploads only.
     *
     * @return The value of the upload-only mode flag
     */
    @Override
    public final boolean isUploadOnly()
    {
        return _uploadOnly;
    }
    /**
     * Sets whether only uploads should be performed.
     *
     * If <code>uploadOnly</code> parameter is set to true,
     * any performed sync will include uploads only, and the
     * download-only and ping-only flags are cleared.
     *
     * @param uploadOnly the new value for the upload-only mode flag
     */
    @Override
    public final void setUploadOnly(boolean uploadOnly)
    {
        if (uploadOnly)
        {
            _pingOnly = false;
            _downloadOnly = false;
        }
        _uploadOnly = uploadOnly;
    }
    /**
     * Returns the user name for the database that is to be synchronized.
     *
     * <P>If no value has been set for this property, this method returns null.</P>
     *
     * @return The value of the user name for the database that is to be synchronized
     *
     * @see #setUserName(String)
     */
    @Override
    public final String getUserName()
    {
        return _userName;
    }
    /**
     * Sets the user name for the database via which the synchronization will occur.
     *
     * <P>Throws an exception if the passed-in user name parameter is <code>null</code>.</P>
     *
     * @param userName the user name to be used for a synchronization
     *
     * @see #getUserName
     *
     * @exception ULjException Exception thrown if the user name is null.
     */
    @Override
    public final void setUserName(String userName) throws ULjException
    {
        Utility.verifyParameterNotNull(1, userName);

        _userName = userName;
    }
    /**
     * Returns the script version used for this synchronization.
     *
     * @return The value of the version parameter
     *
     * @see #setVersion(String)
     */
    @Override
    public final String getVersion()
    {
        return _version;
    }
    /**
     * Sets the script version used for this synchronization.
     * Passing in <code>null</code> throws an exception.
     *
     * @param version the version parameter for this synchronization
     *
     * @see #getVersion
     *
     * @exception ULjException Exception thrown if the version is null.
     */
    @Override
    public final void setVersion(String version) throws ULjException
    {
        Utility.verifyParameterNotNull(1, version);

        _version = version;
    }

    //
    // interface ISyncInfo implementation
    //

    @Override
    public final SyncResult getSyncResult()
    {
        return _syncResult;
    }

    @Override
    public final SyncObserver getSyncObserver()
    {
        return _observer;
    }

    @Override
    public final void setSyncObserver(SyncObserver observer)
    {
        _observer = observer;
    }

    public final boolean getDownload()
    {
        return !isUploadOnly() && !isPingOnly();
    }

    public final boolean getUpload()
    {
        return !isDownloadOnly() && !isPingOnly();
    }

    @Override
    public final ISyncProgressData getProgressData()
    {
        return _syncResult;
    }

    // Notifies the observer, if any; errors thrown by the observer are ignored.
    @Override
    public final boolean syncProgress(int progressType)
    {
        boolean result = false;
        if (_observer != null)
        {
            try
            {
                result = _observer.syncProgress(progressType, (SyncResult) getProgressData());
            }
            catch (Exception e)
            {
            }
        }
        return result;
    }

    @Override
    public final boolean getAcknowledgeDownload()
    {
        return _downloadAck;
    }

    @Override
    public final void setAcknowledgeDownload(boolean value)
    {
        _downloadAck = value;
    }


    /**
     *
     * Sets the number of seconds in between checks for a break while waiting
     * for the server to respond to a request.
     *
     * <p>Default: 100 seconds.
     *
     * @param livenessIntervalInSeconds the number of seconds in between checks for a break
     *
     * @exception ULjException thrown if livenessIntervalInSeconds < 0.
     *
     * @see #getLivenessTimeout()
     *
     */
    @Override
    public final void setLivenessTimeout(int livenessIntervalInSeconds) throws ULjException
    {
	if (livenessIntervalInSeconds < 0)
        {
            JrException.throwException(-735, livenessIntervalInSeconds);
        }

        _livenessTimeout = livenessIntervalInSeconds;
    }

    /**
     *
     * Returns the liveness timeout period in seconds being used on this SyncParms object.
     *
     * @return the number of seconds between liveness break checks
     *
     */
    @Override
    public final int getLivenessTimeout()
    {
        return _livenessTimeout;
    }

    /**
     * Returns whether the sync operation should send local column names to the remote database.
     *
     * @return The value of the SendColumnNames mode flag
     */
    @Override
    public final boolean getSendColumnNames()
    {
    	
        return _sendColumnNames;
    }
    
    /**
     * Sets the SendColumnNames mode flag.
     *
     * Setting this to true sends column names to the remote database.
     * The default is true.  
     *
     * @param bModeFlag the new value for the SendColumnNames mode flag
     *   
     */
    @Override
    public final void setSendColumnNames(boolean bModeFlag)
    {
    	_sendColumnNames = bModeFlag;
    }    
    
    
    //
    // Internal methods
    //
    private final JrArray parseList(String list) throws ULjException
    {
        if (list == null || list.length() == 0)
            return null;
        JrArray l = new JrArray();
        UtCommaListParser parser = new UtCommaListParser(list);
        while (parser.parseNextToken() == 0)
        {
            l.append(parser.getToken());
        }
        return l;
    }

    private final static JrArray parseListKeepBlanks(String list, int maxLen) throws ULjException
    {
        if (list == null || list.length() == 0)
            return null;
        JrArray l = new JrArray();
        UtCommaListParser parser = new UtCommaListParser(list);
        while (parser.parseNextBlankToken() == 0)
        {
            String tok = parser.getToken();
            if (tok.length() > maxLen)
                tok = tok.substring(0, maxLen);
            l.append(tok);
        }
        return l;
    }

    /**
     * sets the stream parms based on the stream type (0 = HTTP, 1 = HTTPS).
     */
    void setStreamParms(int streamType) throws ULjException
    {
        switch (streamType)
        {
            case 0:
                _streamParms = new JrStreamHTTPParms();
                break;
            case 1:
                _streamParms = new JrStreamHTTPSParms();
                break;
            default:
                JrException.throwException(-735, streamType);
        }
    }

    @Override
    public String toString()
    {
        StringBuffer str = new StringBuffer();
        JrSyncProfile.appendStringOption(str, AUTH_PARMS, getAuthenticationParms());
        JrSyncProfile.appendStringOption(str, SCRIPT_VERSION, getVersion());
        JrSyncProfile.appendStringOption(str, PUBLICATIONS, getPublications());
        JrSyncProfile.appendStringOption(str, NEW_MOBI_LINK_PWD, getNewPassword());
        JrSyncProfile.appendStringOption(str, MOBI_LINK_PWD, getPassword());
        JrSyncProfile.appendStringOption(str, MOBI_LINK_UID, getUserName());
        JrSyncProfile.appendStringOption(str, TABLE_ORDER, getTableOrder());
        JrSyncProfile.appendBooleanOption(str, SEND_DOWNLOAD_ACK, getAcknowledgeDownload());
        JrSyncProfile.appendBooleanOption(str, DOWNLOAD_ONLY, isDownloadOnly());
        JrSyncProfile.appendBooleanOption(str, UPLOAD_ONLY, isUploadOnly());
        JrSyncProfile.appendBooleanOption(str, PING, isPingOnly());
        JrSyncProfile.appendBooleanOption(str, SEND_COLUMN_NAMES, getSendColumnNames());
        str.append(_streamParms.toString());
        return str.toString();
    }


    /**
     * applies a named option from a profile to these parms
     */
    void addParm(String name, String value, String profile) throws ULjException
    {
        if (name.equalsIgnoreCase(SEND_DOWNLOAD_ACK))
        {
            setAcknowledgeDownload(JrSyncProfile.strToBoolean(value));
        }
        else if (name.equalsIgnoreCase(AUTH_PARMS))
        {
            setAuthenticationParms(value);
        }
        else if (name.equalsIgnoreCase(DOWNLOAD_ONLY))
        {
            setDownloadOnly(JrSyncProfile.strToBoolean(value));
        }
        else if (name.equalsIgnoreCase(NEW_MOBI_LINK_PWD))
        {
            setNewPassword(value);
        }
        else if (name.equalsIgnoreCase(MOBI_LINK_PWD))
        {
            setPassword(value);
        }
        else if (name.equalsIgnoreCase(PING))
        {
            setPingOnly(JrSyncProfile.strToBoolean(value));
        }
        else if (name.equalsIgnoreCase(PUBLICATIONS))
        {
            setPublications(value);
        }
        else if (name.equalsIgnoreCase(SEND_COLUMN_NAMES))
        {
            setSendColumnNames(JrSyncProfile.strToBoolean(value));
        }
        else if (name.equalsIgnoreCase(TABLE_ORDER))
        {
            setTableOrder(value);
        }
        else
            if (name.equalsIgnoreCase(UPLOAD_ONLY))
        {
            setUploadOnly(JrSyncProfile.strToBoolean(value));
        }
        else if (name.equalsIgnoreCase(MOBI_LINK_UID))
        {
            _userName = value;
        }
        else if (name.equalsIgnoreCase(SCRIPT_VERSION))
        {
            _version = value;
        }

        else if (name.equalsIgnoreCase(STREAM))
        {
            UtSublistParser sublistParser = new UtSublistParser(value);
            if (sublistParser.detachSublist() == 0)
            {
                processStreamParms(sublistParser, profile);
            }
        }
        //change all the sub-parms of stream to an add parm.
        else
        {
            int index = name.indexOf('.');
            if (index != -1)
            {
                String streamName = name.substring(0, index);
                String streamParm = name.substring(index + 1);
                if (streamName.equalsIgnoreCase(STREAM))
                    _streamParms.addParm(streamParm, value, profile, this);
                else
                    JrException.throwException(-1224, profile, name);
            }
            else
                JrException.throwException(-1224, profile, name);
        }
    }

    private void processStreamParms(UtSublistParser sublistParser, String profileName) throws ULjException
    {
        String sublistName = sublistParser.getSublistBase();
        String sublistBody = sublistParser.getSublist();
        if (sublistName.equals(STREAM_HTTP))
        {
            setStreamParms(0);
            UtOptionListParser optionListParser = new UtOptionListParser(sublistBody);
            int nRet = optionListParser.parseNextNameValuePair();
            while (nRet == 0)
            {
                String name = optionListParser.getName();
                String value = optionListParser.getValue();
                _streamParms.addParm(name, value, profileName, this);
                nRet = optionListParser.parseNextNameValuePair();
            }

        }
        else if (sublistName.equals(STREAM_HTTPS))
        {
            setStreamParms(1);
            UtOptionListParser optionListParser = new UtOptionListParser(sublistBody);
            int nRet = optionListParser.parseNextNameValuePair();
            while (nRet == 0)
            {
                String name = optionListParser.getName();
                String value = optionListParser.getValue();
                _streamParms.addParm(name, value, profileName, this);
                nRet = optionListParser.parseNextNameValuePair();
            }

        }
        else
            JrException.throwException(-1224, profileName, sublistName);

    }

    /**
     * verifies that the required options have been set in this object.
     */
    void verifyRequiredParameterSet() throws ULjException
    {
        if (_userName == null)
            JrException.throwException(-956, MOBI_LINK_UID + "(user_name)");
        if (_version == null)
            JrException.throwException(-956, SCRIPT_VERSION + "(version)");
    }
}
