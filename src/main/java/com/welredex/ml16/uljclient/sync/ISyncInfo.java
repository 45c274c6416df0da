/*
 * Read-only view of the settings a wrapping object supplies for one sync. These include
 * credentials and a new password, a progress sink, HTTP parameters, a liveness timeout, and flags
 * that choose upload-only, download-only or ping-only runs. It extends ISyncConnectionInfo, and
 * `@Override` marks the two members it redeclares from there.
 */
package com.welredex.ml16.uljclient.sync;

import com.welredex.ml16.uljsyncstrm.IStreamHTTPParms;
import com.welredex.ml16.uljsyncstrm.ISyncConnectionInfo;

/**
 * This interface defines methods used by the client interface to
 * get information from and communicate with a wrapping object.
 */
public interface ISyncInfo extends ISyncConnectionInfo {

    public String 	getVersion();
    @Override
    public String 	getUserName();
    public String 	getPassword();
    public String 	getNewPassword();
    public ISyncProgressData	getProgressData();
    @Override
    public IStreamHTTPParms getStreamHTTPParms();
    public int 	getLivenessTimeout();
    public boolean getAcknowledgeDownload() ;
    public boolean getSendColumnNames() ;
    public boolean isUploadOnly();
    public boolean isDownloadOnly();
    public boolean isPingOnly();
    public boolean syncProgress (int upd);
    public String[] getAuthenticationParmsArray();

}
