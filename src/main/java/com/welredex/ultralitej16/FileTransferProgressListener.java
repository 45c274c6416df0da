package com.welredex.ultralitej16;

public interface FileTransferProgressListener {

	/**
	 * Used to notify the user of the progress of a file transfer.
	 * <br>The client code should implement this method.
	 * @param fileTransferProgressData the current progress of the transfer
	 * @return true to continue the transfer, false to cancel the transfer.
	 */
	public boolean fileTransferProgressed(FileTransferProgressData fileTransferProgressData);
	
}
