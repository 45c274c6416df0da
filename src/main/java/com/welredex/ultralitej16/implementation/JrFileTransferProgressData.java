/*
 * Holds the progress figures a file transfer reports: the size at which a resumed transfer
 * started, the total file size and the bytes moved so far; only code in this package can change
 * them.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.FileTransferProgressData;

public class JrFileTransferProgressData implements FileTransferProgressData {

	private long _resumedAtSize;

	private long _fileSize;

	private long _bytesTransferred;

	public long getBytesTransferred() {
		return _bytesTransferred;
	}

	void setBytesTransferred(long bytesTransferred) {
		_bytesTransferred = bytesTransferred;
	}

	public long getFileSize() {
		return _fileSize;
	}

	void setFileSize(long fileSize) {
		_fileSize = fileSize;
	}

	public long getResumedAtSize() {
		return _resumedAtSize;
	}

	void setResumedAtSize(long resumedAtSize) {
		_resumedAtSize = resumedAtSize;

	}

}
