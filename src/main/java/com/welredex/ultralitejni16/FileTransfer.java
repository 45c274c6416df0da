package com.welredex.ultralitejni16;

/** @hide */
public interface FileTransfer {

   /** the version string */
   public String getVersion();
   public void setVersion( String m ) throws ULjException;

   /** the file to be transferred */
   public String getLocalFileName();
   public void setLocalFileName( String m );

   /** unique key for remote system */
   public String getRemoteKey();
   public void setRemoteKey( String m );

   /** path of local file */
   public String getLocalPath();
   public void setLocalPath( String m );

   /** whether to resume a partial transfer. */
   public boolean isResumePartialTransfer();
   public void setResumePartialTransfer( boolean m );

   public String getServerFileName();
   public void setServerFileName( String m ) throws ULjException;

   /** the user to log into the server with */
   public String getUserName();
   public void setUserName( String m ) throws ULjException;

   /** the user's password for authentication */
   public String getPassword();
   public void setPassword( String m ) throws ULjException;

   /** AUTHENTICATIONPARMS stream parameter */
   public String getAuthenticationParms();
   public void setAuthenticationParms( String m ) throws ULjException;

   public int getLivenessTimeout();
   public void setLivenessTimeout( int m ) throws ULjException;

   // protocol-specific connection parameters and network protocol options
   public StreamHTTPParms getStreamParms();

   public int getAuthStatus();
   public long getAuthValue();
   public int getFileAuthCode();
   public int getStreamErrorCode();
   public String getStreamErrorMessage();

   /** return true if file has ever been transferred for this object. */
   public boolean isTransferredFile();

   /**
    * Upload a file from the device to a file server.
	*
	* @return true if call succeeded
	* @param  monitor class implementing the FileTransferProgressListener interface
	* @exception ULjException thrown if a failure occurs
	*/
   public boolean uploadFile( FileTransferProgressListener monitor ) throws ULjException;
    
    /** Upload a file from the device to a file server. Calls are blocked until the operation completes.
	 * 
	 * @return true if call succeeded
	 * @exception ULjException thrown if a failure occurs
	 */
	public boolean uploadFile() throws ULjException;

    /**
     * Download a file from a file server to a local file.
	 *
     * @param  monitor class implementing the FileTransferProgressListener interface
     * @return true if call succeeded
     * @exception ULjException thrown if a failure occurs
     */
    public boolean downloadFile( FileTransferProgressListener monitor ) throws ULjException;

    /**
     * Download a file from a file server to a local file.  Calls are blocked until the operation completes.
     * 
     * @return true if call succeeded
     * @exception ULjException thrown if a failure occurs
     */
    public boolean downloadFile() throws ULjException;
}
