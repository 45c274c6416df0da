/*
 * Transfers an object-store database for synchronization, supplying the local store's contents
 * through an input stream that reads one page at a time. The stream keeps the next page index, the
 * position within the current page and a one-page buffer. A hash can be computed over the store up
 * to a byte limit, optionally taking in the first 128 bytes.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.SyncClientException;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
* BlackBerry implementation of JrMLTransfer
*/
public final class JrObjectStoreTransfer extends JrMLTransfer
{
	public JrObjectStoreTransfer(String dbName, int syncTicketID, String url, String user) throws ULjException
	{
	}

	protected native byte[] initLocalStore() throws ULjException;
	
	protected native void updateLocalStore(boolean appendBytes, long bytesToAppend, InputStream source) throws IOException, SyncClientException;

	protected native InputStream openInputStream();

	protected native int getPreferredReadBufferSize();
	
	protected native void closeLocalStore() throws ULjException;
	
	/**
	 * Reads pages in order; _nextByteIndex moves through _buffer until the page is used up, then
	 * _pageIndex selects the next page.
	 */
	private class ObjectStoreInputStream extends InputStream
	{
		public native int read() throws IOException;

		public native long skip(long n);

		public native int read(byte[] buffer) throws IOException;


		int _pageIndex;  // index of the page being read next 
		int _nextByteIndex;	// index of next byte to read
		byte _buffer[];		// buffer for one page of data
	}
	
	private PsObjectStore _objStore;

	/**
	 * includeFirst128bytes controls whether the leading PAGE_0_BUFFER_SIZE bytes of page 0 count
	 * toward the hash.
	 */
	private native byte[] calculateHash(long upperLimit, boolean includeFirst128bytes) throws ULjException;
	
	protected native byte[] calculateHash(long upperLimit) throws ULjException;
	
	private int _pageSize, _pageCount;
	private boolean _e2eeKey;

	private static final int PAGE_0_BUFFER_SIZE = 128;

}
