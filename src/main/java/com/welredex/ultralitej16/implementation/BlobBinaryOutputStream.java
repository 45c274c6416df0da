/*
 * Base for output streams that write BLOB data: subclasses write sync-stream pages and CLOB
 * character counts, while flush only checks that the stream is open.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class BlobBinaryOutputStream extends java.io.OutputStream
{
	abstract void writeFromSyncStream(InputStream stream,boolean lastPage)
		throws ULjException,IOException;
	abstract void writeInitialClobCharCount()
		throws ULjException;
	abstract void writeFinalClobCharCount(int char_count)
		throws ULjException;	

	public final void flush() throws IOException
	{
		verifyNotClosed();
	}
	
	protected void verifyNotClosed()
		throws IOException
	{
		if ( _closed )
			throw new IOException("The output stream is closed");
	}

	/**
	 * Protected so that subclasses can set it when they close; verifyNotClosed reads it.
	 */
	protected boolean _closed;
}
