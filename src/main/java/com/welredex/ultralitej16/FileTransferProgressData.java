package com.welredex.ultralitej16;

public interface FileTransferProgressData {

	/**
	 * Gets the number of bytes transferred.
	 */
	public long getBytesTransferred();
	  
	/**
	 * Gets the total size of the file in bytes.
	 */
	public long getFileSize();
	
	/**
	 * Gets the size at which the file transfer was resumed.
	 */
	public long getResumedAtSize();
	
}
