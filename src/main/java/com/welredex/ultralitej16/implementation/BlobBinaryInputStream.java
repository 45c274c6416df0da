package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base class for implementing InputStreams that read in BLOB values.
 */

abstract class BlobBinaryInputStream extends java.io.InputStream implements JrSyncInputStream
{
	abstract protected BlobValue getBlob();

	/*
	 *  Length of whole blob in bytes
	 */
	abstract int blobLength();
	
	/**
	 * Get the count of characters in a CLOB.
	 */
	abstract int getClobCharCount()
		throws ULjException;

	/**
	 * Closes the stream and removes it from its blob.
	 */
	public final void close() throws IOException
	{
		synchronized(DbMgr._databases) {
			if ( !_closed ) {
				getBlob().removeIStream(this);
				_closed = true;
			}
		}
	}

	/**
	 * Skips by reading byte by byte; returns -1 if the end of the stream
	 * is reached before any byte was skipped.
	 */
	public final long skip(long count)
		throws IOException
	{
		synchronized(DbMgr._databases) {
			verifyNotClosed();
			long return_val = 0;
			while ( count > 0 ) {
				if ( read() == -1 ) {
					if ( return_val == 0 )
						return_val = -1;
					break;
				}
				return_val++;
				count--;
			}
			return return_val;
		}
	}

	protected void verifyNotClosed()
		throws IOException
	{
		if ( _closed )
			throw new IOException("The input stream is closed already.");
	}

	static JrSyncInputStream getSyncInputRdr(BlobValue blob)
		throws ULjException
	{
		return ((BlobBinaryInputStream)(blob.getBlobInputStreamInternal()));
	}

	BlobBinaryInputStream() throws ULjException
	{
	}

	private boolean _closed;
}
