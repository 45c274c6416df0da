/*
 * Declares the abstract settings holder for one synchronization: authentication parameters, user
 * name and passwords, publications, table order, the upload-only, download-only and ping-only
 * modes, liveness timeout and column-name sending, plus the stream parameters, the progress
 * observer and the result object. Callers configure it through the setters, several of which can
 * throw ULjException, and read the outcome back through getSyncResult. All behavior is supplied by
 * a subclass.
 */
package com.welredex.ultralitej16;

/** The SyncParms class provides methods for controlling synchronization between
 *  the local UltraLite database and the consolidated database on a MobiLink server.
 */
public abstract class SyncParms {

    /**
     * Stream kind selectors: 0 means a plain HTTP stream and 1 an HTTPS stream; the HTTPS settings
     * form StreamHTTPSParms, a subtype of StreamHTTPParms.
     */
    public static final int HTTP_STREAM = 0;
    public static final int HTTPS_STREAM = 1;

    public abstract String getAuthenticationParms();

    public abstract void setAuthenticationParms(String string)
        throws ULjException;

    public abstract boolean isDownloadOnly();

    public abstract void setDownloadOnly(boolean downloadOnly);

    public abstract String getNewPassword();

    public abstract void setNewPassword(String newPassword);

    public abstract String getPassword();

    public abstract void setPassword(String password) throws ULjException;

    public abstract boolean isPingOnly();

    public abstract void setPingOnly(boolean pingOnly);

    public abstract String getPublications();

    public abstract void setPublications(String publications) throws ULjException;

    /**
     * The declared type is StreamHTTPParms; the certificate settings of an HTTPS stream are on its
     * StreamHTTPSParms subtype.
     */
    public abstract StreamHTTPParms getStreamParms();

    /**
     * The observer set here has syncProgress called before each stage, and returning true from it
     * cancels the synchronization.
     */
    public abstract void setSyncObserver(SyncObserver syncObserver);

    public abstract SyncObserver getSyncObserver();

    public abstract String getTableOrder();

    public abstract void setTableOrder(String tableOrder) throws ULjException;

    public abstract boolean isUploadOnly();

    public abstract void setUploadOnly(boolean uploadOnly);

    public abstract String getUserName();

    public abstract void setUserName(String userName) throws ULjException;

    public abstract String getVersion();

    public abstract void setVersion(String version) throws ULjException;

    public abstract SyncResult getSyncResult();

    public abstract boolean getAcknowledgeDownload();

    public abstract void setAcknowledgeDownload(boolean acknowledge);

    public abstract int getLivenessTimeout();

    public abstract void setLivenessTimeout(int time) throws ULjException;
    /**
     *  Sets whether or not column names are sent to the server along with
     *  the data during an upload operation.
     *  @param sendOrNot <code>true</code> to send upload column names with
     *  the data; <code>false</code> to identify the columns by their order in
     *  the table.
     **/
    public abstract void setSendColumnNames(boolean sendOrNot);
    /**
     *  Specifies whether or not column names should be sent to the server along with
     *  the data during an upload operation.
     *  @return <code>true</code> if column names are sent to the server.
     **/
    public abstract boolean getSendColumnNames();
};
