package com.welredex.ml16.uljsyncstrm;

import java.io.IOException;
import java.io.InputStream;

/**
 * Base input stream that reads data in chunks supplied by
 * <i>getMoreData</i>.
 *
 *
 */
public abstract class ReceivingStreamBase extends InputStream
{
	public ReceivingStreamBase( boolean restartable )
	{
		_isRestartable = restartable;
	}

	/**
	 * Closes the underlying stream and discards the remaining chunk.
	 */
	protected void cleanup()
	{
		if( _in != null )
		{
			try
			{
				_in.close();
			}
			// Ignore
			catch( IOException ex ) {}
		}
		_in = null;
		_chunkRemaining = 0;
	}


	public void close()
	{
		cleanup();
	}


	/**
	 * Not implemented
	 */
	public final int read()
	throws IOException
	{
		throw new RuntimeException( "ReceivingStreamBase.read() not implemented" );
	}


	public final int read( byte[] buf )
	throws IOException
	{
		return read( buf, 0, buf.length);
	}


	public final int read( byte[] buf, int off, int len ) throws IOException
	{
		int bytesRead = 0;

		if( _deferredNotify )
		{
			_deferredNotify = false;
			notifyListeners( _chunkRemaining );
		}
		
		// If we're at the end of the stream, return 0.
		if (checkBuffer( false ) <= 0)
			return bytesRead;

		while( len > 0 && _bufferRemaining > 0 )
		{
			int readLen = Math.min( len, _bufferRemaining );
			System.arraycopy( _buffer, _bufferOffset, buf, off, readLen );

			off += readLen;
			len -= readLen;
			if( _bufferRemaining < readLen )
				throw new RuntimeException();
			_bufferRemaining -= readLen;
			_bufferOffset += readLen;
			bytesRead += readLen;
		}

		return bytesRead;
	}


	private int checkBuffer( boolean isRetry ) throws IOException
	{
		int retries = 0;
		while( _bufferRemaining <= 0 )
		{
			try
			{
				// If we're at the end of a chunk, get more data from the queue.
				if( _chunkRemaining <= 0 )
					getMoreData( isRetry, _bytesRead );
	
				// Is the queue empty?
				// We're at the end of the stream when the chunk remaining &
				// buffer remaining are 0
				if( _chunkRemaining <= 0 )
					return _chunkRemaining;
				// Refill the buffer
				int fillRead = Math.min( _chunkRemaining, BUFFER_SIZE );
				_bufferRemaining = _in.read( _buffer, 0, fillRead );
				if( _bufferRemaining == 0 )
					return 0;
				if( _bufferRemaining < 0 )
					throw new IOException();
	
				_bytesRead += _bufferRemaining;
				_bufferOffset = 0;
				_chunkRemaining -= _bufferRemaining;
				continue;
			}
			// Rethrow underlying exception
			catch( SyncStreamException ex )
			{
				if( ex.getCause() != null )
					throw ex.getCause();
				else
					throw ex;
			}
			catch( IOException ex )
			{
				// Don't retry non-restartable streams
				if( !_isRestartable )
					throw ex;

				// Try again
				_chunkRemaining = 0;
				_bufferRemaining = 0;
				isRetry = true;

				// Give up after three failures
				if( ++retries == 3 )
					throw ex;
			}
		}
		return _bufferRemaining;
	}


	protected abstract void notifyListeners( int seekCount )
	throws IOException;


	protected abstract void getMoreData( boolean isRetry, long bytesRead )
	throws IOException;
 
	/*************************************************************
	 * Data members
	 ************************************************************/
	protected long _bytesRead = 0;
	protected int _chunkRemaining;
	protected InputStream _in;
	protected boolean _deferredNotify = false;

	private static final int BUFFER_SIZE = 4096;
	private byte[] _buffer = new byte[BUFFER_SIZE];
	private int _bufferRemaining = 0;
	private int _bufferOffset = 0;
	private boolean _isRestartable = false;
}
