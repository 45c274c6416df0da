/*
 * Reads a BlobFileValue's content as an InputStream, counting bytes read against the size taken at
 * construction. Reads and skips go to an inner stream made by the blob file and run under the
 * DbMgr._databases lock. Close releases that inner stream and detaches from the blob file, and a
 * null _blobfile then marks the stream closed. readSyncStream copies the unread data in page-sized
 * chunks, each after a two-byte length, ends with a zero length, and always closes the stream.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class BlobFileInputStream extends java.io.InputStream	implements JrSyncInputStream
{
	/**
	 * Create an input stream over the given BLOB file value.
	 */
	BlobFileInputStream(BlobFileValue blobfile)
		throws ULjException
	{
		_blobfile = blobfile;
		initialize();
	}

	private void initialize()
		throws ULjException
	{
		_blobfile.prepareForInput();
		_length = _blobfile.getSize();
		_position = 0;
		_rdr = _blobfile.createInputStream();
	}

	public int available() throws IOException
	{
		// The length is fixed when the stream is created: length 100 at position 40 gives 60.
		return _length - _position;
	}

	public void close() throws IOException
	{
		synchronized(DbMgr._databases) {
			if (isClosed() == false) {
				_rdr.close();
				_blobfile.removeInputStream(this);
				// Clearing the reference marks the stream closed, so a second close does nothing.
				_blobfile = null;
			}
		}
	}

	public int read() throws IOException
	{
		synchronized(DbMgr._databases) {
			verifyNotClosed();
			int value = _rdr.read();
			if (value != -1) {
				_position++;
			}
			return value;
		}
	}

	public int read(byte[] arr) throws IOException
	{
		return read(arr,0,arr.length);
	}
	
	public int read(byte[] arr,int off,int len) throws IOException
	{
		synchronized(DbMgr._databases) {
			verifyNotClosed();
			Utility.validateArrayBounds(arr.length,off,len);
			int readCount = _rdr.read(arr,off,len);
			if (readCount != -1) {
				_position += readCount;
			}
			return readCount;
		}
	}

	public long skip(long n) throws IOException
	{
		synchronized(DbMgr._databases) {
			verifyNotClosed();			
			if (n < 0) {
				throw new java.lang.IllegalArgumentException();
			}
			// The position moves only by the count the inner stream reports as skipped.
			long skipped = _rdr.skip(n);
			if (skipped > 0) {
				_position += skipped;
			}
			return skipped;
		}
	}

	private boolean isClosed()
	{
		return (_blobfile == null);
	}

	private void verifyNotClosed()
		throws IOException
	{
		if (isClosed()) {
			throw new IOException("The InputStream is closed already. ");
		}		
	}

	static JrSyncInputStream getSyncInputRdr(BlobFileValue blobfile_value)
		throws ULjException
	{
		return (BlobFileInputStream)(blobfile_value.getBlobInputStreamInternal());
	}

	public int readSyncStream(OutputStream wtr)
		throws IOException
	{
		try {
			int ret_val = 0;
			int page_sz = _blobfile.getPageSize();
	 			 
			while (true) {
				// Bytes not yet read from this stream
				int remaining = _length - _position;
				if ( remaining <=0 ) {
					//Write 0 for length
					ret_val += writeLength(wtr,0);
					break;
				} else {
					// Page size 4096 with 5000 bytes left gives chunks of 4096 and then 904,
					// followed by a zero length.
					int bytes_to_read = page_sz > remaining ? remaining : page_sz;
					byte[] page_data = new byte[bytes_to_read];
					int bytes_read = read (page_data,0,bytes_to_read);
					if (bytes_read <= 0) {
						//Write 0 for length
						ret_val += writeLength(wtr,0);
						break;
					}
					ret_val += writeLength(wtr,bytes_read); //Number of bytes written returned
					wtr.write(page_data,0,bytes_read);
					ret_val += bytes_read;
				}
			}
    		return ret_val;
    	}
    	finally {
    		// Runs even when writing fails, so the stream never stays open after a sync.
    		close();
    	}
	}

	private int writeLength(OutputStream wtr,int len)
		throws IOException
	{
		//Write MSB
		int os_len = 0;
		// The high byte comes first and only the low 16 bits are written: a length of 904 becomes
		// 0x03 then 0x88. The 2 returned counts these header bytes in the total.
		wtr.write((byte)(len >> 8));
		os_len++;
		//Write LSB
		wtr.write((byte)(len));
		os_len++;
		return os_len;
	}
	
	private InputStream	_rdr;
	private int 		_position;
	private int			_length;
	private BlobFileValue		_blobfile;
}
