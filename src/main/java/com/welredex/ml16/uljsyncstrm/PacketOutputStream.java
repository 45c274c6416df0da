package com.welredex.ml16.uljsyncstrm;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The PacketOutputStream is useful for streams that have a fixed
 * buffer size and accept writes of any size that get broken down in to
 * packets of that buffer size.  Sub classes need to implement
 * <i>flushPacket</i> which is passed each filled packet to send.
 *
 *
 */
public abstract class PacketOutputStream extends OutputStream
{
	public static final int DEFAULT_PACKET_SIZE = 512;

	public PacketOutputStream()
	{ this(DEFAULT_PACKET_SIZE); }


	/**
	 * Creates a new PacketOutputStream with the specified packet size
	 */
	public PacketOutputStream(int packetSz)
	{
		// Make sure the packet size is reasonable
		if( packetSz < 1 || packetSz > 65535 )
		{
			throw new IllegalArgumentException(
					"Bad packet size " + packetSz );
		}

		_buf = new byte[packetSz];
	}


	public void close()
	throws IOException
	{
		// If there is any pending data, flush it to the stream.
		try
		{
			if( _offset > 0 )
				flush( false );
		}
		// Report send failures to the caller
		catch( IOException ex ) { throw ex; }
	}


	public synchronized void flush()
	throws IOException
	{ flush( true ); }


	public synchronized void flush( boolean bFlush )
	throws IOException
	{
		// Remember to reset the output offset
		try
		{
			flushPacket( _buf, 0, _offset, bFlush );
		}
		finally
		{
			_offset = 0;
		}
	}


	public synchronized void write(int b)
	throws IOException
	{
		_buf[_offset++] = (byte)b;
		if( _offset >= _buf.length )
			flush( false );
	}


	protected abstract void flushPacket( byte b[], int off, int len, boolean closing )
	throws IOException;


	public synchronized void write( byte[] b, int off, int len )
	throws IOException
	{
		while( len > 0 )
		{
			int remainingSpace = _buf.length - _offset;
			if( len > 0 && remainingSpace > 0 )
			{
				int count = Math.min( remainingSpace, len );
				System.arraycopy( b, off, _buf, _offset, count );
				off += count;
				len -= count;
				_offset += count;
			}

			if( _offset >= _buf.length )
				flush( false );
		}
	}

	private byte[] _buf;
	private int _offset;
}
