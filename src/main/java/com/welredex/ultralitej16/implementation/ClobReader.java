/*
 * A character Reader over a clob's underlying blob that decodes UTF-8 bytes from a
 * BlobBinaryInputStream one character at a time. The owning ClobValue is passed as the Reader's
 * lock object, so getClob reads it back from lock and release clears it. Closing unregisters the
 * reader from the clob, and every read holds the DbMgr._databases lock. As a JrSyncInputStream, it
 * can also pass the raw bytes to an output stream, after which it closes itself.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;

class ClobReader
    extends Reader
    implements JrSyncInputStream
{
    private BlobBinaryInputStream _blob_rdr;
    /**
     * Character count reported by the blob stream when this reader is created.
     */
    private int _char_count;
    private boolean _is_closed;
    /**
     * Scratch space for one multibyte sequence. Because it is static, all readers share it, and
     * read() only touches it while holding DbMgr._databases.
     */
    private static byte[] _encoding = new byte[3];
    ClobReader( ClobValue clob ) throws ULjException
    {
        super( clob );
        _blob_rdr =
        (BlobBinaryInputStream)clob.getBlob().createInputStream();
        _char_count = _blob_rdr.getClobCharCount();
	clob.prepareForInput();
    }

    BlobBinaryInputStream getBlobReader() { return _blob_rdr; }

    int getClobCharLength() { return _char_count; }

    /**
     * Only the first call closes the blob stream, removes this reader from the clob and clears the
     * lock; later calls do nothing.
     */
    public final void close() throws IOException
    {
        synchronized( DbMgr._databases )
        {
            if ( !_is_closed )
            {
                _blob_rdr.close();
                // Has to run before release, because getClob reads the lock field that release
                // sets to null.
                getClob().removeReader( this );
                release();
                _is_closed = true;
            }
        }
    }

    public final int read() throws IOException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            int c = _blob_rdr.read();
            // A byte above 127 starts a multibyte sequence. ASCII bytes and the end-of-data value
            // -1 pass through unchanged.
            if ( c > 127 )  // might have multibyte utf-8 encoding
            {
                // Reads one more byte for a two-byte sequence and two more for any other size,
                // zeroing the third slot in the two-byte case. All three slots are then decoded as
                // one character.
                int uNbytes = UTF8Support.Utf8Size( (byte)c );
                _encoding[0] = (byte)c;
                c = _blob_rdr.read();
                _encoding[1] = (byte)c;
                if (uNbytes == 2) // 2-byte encoding
                    _encoding[2] = 0x0;
                else
                    _encoding[2] = (byte)_blob_rdr.read();
                c = UTF8Support.Utf8Decode( _encoding, 0 );
            }
            return c;
        }
    }

    /**
        Reads unicode characters into the buffer, and advances the current byte pointer.
	 @param buf buffer to store the characters
	 @throws IOException if reader closed or I/O error occurs
         @return number of characters read, or -1 at end of data
    */
    public final int read( char buf[] ) throws IOException
    {
        return read( buf, 0, buf.length );
    }
    /**
        Reads n unicode characters, and advances the current byte pointer.
	@param buf buffer to store the characters
	@param i offset to store data
	@param n number of characters to read
	@throws IOException if reader closed or I/O error occurs
        @return number of characters read, or -1 at end of data
    */
    public final int read(char buf[], int i, int n) throws IOException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            Utility.validateArrayBounds( buf.length, i, n );
            int numRead = 0;
            // Stores decoded characters until n are stored or the data ends. It returns -1 only
            // when the very first read finds the end; for example, n = 5 with 3 characters left
            // returns 3.
            for ( int maxI = i + n ; i < maxI ; ++i, ++numRead )
            {
                int c = read();
                if ( c == -1 )
                {
                    if ( numRead == 0 ) numRead = -1;
                    break;
                }
                buf[i] = (char)c;
            }
            return numRead;
        }
    }

    /**
     * Skips by decoding characters one at a time, so n counts characters, not bytes. It returns -1
     * when already at the end and n > 0, and 0 when n is 0.
     */
    public final long skip( long n ) throws IOException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            if ( n < 0 ) throw new IllegalArgumentException();

            long numSkipped = 0;
            for ( ; n > 0 ; --n, ++numSkipped )
            {
                int c = read();
                if ( c == -1 )
                {
                    if ( numSkipped == 0 ) numSkipped = -1;
                    break;
                }
            }
            return numSkipped;
        }
    }

    private ClobValue getClob() { return (ClobValue)lock; }

    void release() { lock = null; }

    private void verifyNotClosed() throws IOException
    {
	if ( _is_closed )
	   throw new IOException( "The reader is closed already. " );
    }

    static JrSyncInputStream getSyncInputRdr( ClobValue val )
	throws ULjException
    {
	return (ClobReader)val.getClobReaderInternal();
    }

    /**
     * Passes the undecoded blob bytes to w, and the finally block closes this reader in every
     * case.
     */
    public int readSyncStream( OutputStream w ) throws IOException
    {
	int readbyte = 0 ;
	try
	{
	    readbyte = _blob_rdr.readSyncStream( w );
	}
	finally
	{
	    close();
	}
	return readbyte;
    }
}
