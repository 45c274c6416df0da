package com.welredex.ultralitej16;

public interface FileTransfer {

	/**
	 * Initiates the uploading of the file set in the FileTransfer object.
	 * @return true, if successful.
	 * @throws ULjException 
	 */
	public boolean uploadFile() throws ULjException;
	
	/**
	 * Initiates, with notifications of file transfer progress, the uploading 
	 * of the file set in the FileTransfer object.
	 * @param listener  An object that implements the 
	 * 					FileTransferProgressListener interface to 
	 * 					receive notification of the progress of the file 
	 * 					transfer
	 * @return true, if successful.
	 * @throws ULjException 
	 */
	public boolean uploadFile(FileTransferProgressListener listener) 
			throws ULjException;
	
	/**
	 * Initiates the download of the file set in the FileTransfer object.
	 *  
	 * @return true, if successful.
	 * @throws ULjException 
	 */
	public boolean downloadFile() throws ULjException;

	/**
	 * Initiates, with notifications of file transfer progress, the 
	 * downloading of the file set in the FileTransfer object.
	 *  
	 * @param listener  An object that implements the 
	 * 					FileTransferProgressListener 
	 * 					interface to receive notification of the progress of 
	 * 					the file transfer
	 * @return true, if successful.
	 * @throws ULjException 
	 */
	public boolean downloadFile(FileTransferProgressListener listener) 
			throws ULjException;	
	
	/**
	 * Get the name of the file on the client device (the client file name).
	 */
	public String getLocalFileName();
	
	/**
	 * Get the name of the file on the server device (the server file name).
	 */
	public String getServerFileName();

	/**
	 * Get the the version for the transfer table.
	 * 
	 * @return the the version for the transfer table.
	 */
	public String getVersion();

	/**
	 * Get the MobiLink user name.
	 */
	public String getUserName();

	/**
	 * Get the MobiLink password.
	 */
	public String getPassword();

	/**
	 * Get the local path.
	 * 
	 * @return The path of the local file.
	 */
	public String getLocalPath();
	
	/** 
	 * Get the liveness timeout for the connection.
	 * 
	 * @return the liveness timeout for the file transfer connection.
	 * @see #setLivenessTimeout(int)
	 */
	public int getLivenessTimeout();
	
	/**
	 * Get the file authorization code from file transfer stream.
	 * 
	 * @return the file authorization code.
	 */
	public int getFileAuthCode();
	
	/**
	 * Get the HTTP stream parameters from the file transfer stream.
	 */
	public StreamHTTPParms getStreamParms(); 
	
	/**
	 * Get the remote key.
	 */
	public String getRemoteKey();
	
	/**
	 * Get the authentication parameters.
	 */
	public String getAuthenticationParms();
	/**
	 * Get the current authentication status.
	 * @return The status of authentication.
	 */
	public int getAuthStatus();
	/**
	 * Get the authentication value.
	 * @return The authentication value.
	 */
	public long getAuthValue();
	
	/**
	 * Set the version for the transfer table.
	 * 
	 * @param version The version string. 
	 * This value needs to be exactly the version to which the transfer table 
	 * belongs.
	 * @throws ULjException on error.
	 */
	public void setVersion(String version) throws ULjException;

	/**
	 *  Set the MobiLink user name.
	 * 
	 * @param userName An authentication name that is unique for each MobiLink
	 * 	user.
	 */
	public void setUserName(String userName) throws ULjException;

	/**
	 * Sets the MobiLink password. 
	 * 
	 * @param password The user password.
	 */	
	public void setPassword(String password) throws ULjException;

	/**
	 * Sets the local file name.
	 * 
	 * @param localFileName The name of the local (on the device) file.
	 */
	public void setLocalFileName(String localFileName);

	/**
	 * Set the name of file on the server device.
	 */
	public void setServerFileName(String serverFileName) 
		throws ULjException;

	/**
	 * Sets whether to resume a partial transfer instead of restarting it from
	 * the beginning.
	 */
	public void setResumePartialTransfer(boolean resumePartialTransfer); 
	public boolean isResumePartialTransfer();

	/**
	 * Set the path of the file.
	 */
	public void setLocalPath(String localPath);

	/**
	 * Set the liveness timeout parameter for this file transfer.
	 * 
	 * @param livenessTimeout The time in seconds.
	 */
	public void setLivenessTimeout(int livenessTimeout) throws ULjException;
	
	/**
	 * Set the remote key sent to the MobiLink server with the file
	 * transfer.
	 * 
	 * @param remoteKey The remote key.
	 */
	public void setRemoteKey(String remoteKey);

	/**
	 * Set the parameters to be used for authentication.
	 * 
	 * @param authenticationParms The authentication parameters.
	 */
	public void setAuthenticationParms(String authenticationParms) 
		throws ULjException;
	
	/**
	 * Tells whether a file was transferred.
	 * @return true if a file was transferred; false otherwise.
	 */
	public boolean isTransferredFile();
	
	/**
	 * Get the stream error code from file transfer stream.
	 */
	public int getStreamErrorCode();

	/**
	 * Get the stream error message from file transfer stream.
	 */
	public String getStreamErrorMessage();
	
	
}
