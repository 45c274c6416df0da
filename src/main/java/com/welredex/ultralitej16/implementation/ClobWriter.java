/*
 * Streams characters into a CLOB's underlying blob, writing each character below 128 as one byte
 * and any other as its UTF-8 bytes, while counting characters. The constructor makes the ClobValue
 * the Writer lock, checks that the value has no writer or open reader, opens the blob output
 * stream and writes the initial count. Close writes the final count, marks the value not null,
 * closes the stream and detaches from the value. A null lock means closed, and the public write
 * paths hold the DbMgr._databases lock.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.Writer;

final class ClobWriter extends Writer
{
    private BlobBinaryOutputStream _blob_writer;
    /**
     * Characters written so far, one per char whatever its byte length; close writes this number
     * as the final count unless setDownloadLength replaced it.
     */
    private int _char_count;
    /**
     * One scratch buffer shared by every writer; three bytes hold the UTF-8 form of any single
     * 16-bit char. The public write methods reach it only inside the DbMgr._databases lock.
     */
    private static byte[] _encoding;

    static
    {
        _encoding = new byte[3];
    }

    ClobWriter( ClobValue clobValue ) throws ULjException
    {
        // The ClobValue becomes the Writer lock, so getClob and isClosed both read it from there.
        super( clobValue );
        // This throws -1100 if the value already has a writer or any registered reader, and then
        // readies the blob for output.
        clobValue.prepareForOutput();
        _blob_writer = clobValue.getBlob().createOutputStream();
        // The initial count goes in before any character bytes; close later writes the real count
        // through writeFinalClobCharCount.
        _blob_writer.writeInitialClobCharCount();
	}

    //-------------------------------------------------------------------------
    //BEGIN TUT_AppendStream
    BlobBinaryOutputStream getBlobOutputStream()
    {
        // Gives the raw byte stream so already-encoded bytes can be copied without going through
        // writeInternal. Such a caller must set the count itself with setDownloadLength, as
        // deepCopyNonNull does with the source length.
        return _blob_writer;
    }

    /**
     * Replaces the running count. For example, copying a 10-character CLOB byte by byte leaves
     * _char_count at 0 until this sets it to 10.
     */
    void setDownloadLength( int length )
    {
        _char_count = length;
    }
    //END TUT_AppendStream
    //-------------------------------------------------------------------------


    //-------------------------------------------------------------------------
    //BEGIN TUT_ClobSubClassBehavior

    public void close() throws IOException
    {
        synchronized ( DbMgr._databases )
        {
            try
            {
                // A second close sees the null lock and does nothing. The final count is written
                // and the value is marked not null while the stream is still open. removeWriter
                // lets the value hand out a new writer, and release nulls the lock last.
                if ( !isClosed() )
                {
                    _blob_writer.writeFinalClobCharCount( _char_count );
                    ClobValue clob_column = getClob();
                    clob_column.setNotNull();
                    _blob_writer.close();
                    clob_column.removeWriter();
                    release();
                }
            }
            catch ( ULjException e )
            {
                // Writer.close may only throw IOException, so the ULjException is wrapped.
                Utility.throwIOException( e );
            }
        }
    }

    public void flush() throws IOException
    {
        // Bytes go straight to the blob stream, so there is nothing to flush; only the closed
        // check is made.
        verifyNotClosed();
    }

    public void write( int input ) throws IOException
    {
        synchronized ( DbMgr._databases )
        {
            verifyNotClosed();
            writeInternal( input );
        }
    }

    /**
     * There is no closed check or locking here; the public write methods do both before calling
     * it. For example, 'A' (65) writes one byte and 'é' (233) writes two, and each adds 1 to
     * _char_count.
     */
    void writeInternal( int input ) throws IOException
    {
        //
        // Characters below 128 are written as a single byte; all other
        // characters are written in their UTF-8 encoding.
        //
        if ( 128 > input )
            _blob_writer.write( ( byte ) input );
        else
        {
            int length = UTF8Support.Utf8Encode( ( char ) input, _encoding, 0 );
            for ( int i = 0; i < length; i++ )
                _blob_writer.write( _encoding[ i ] );
        }

        //
        // Mark the value not null once the first character is written.
        //
        if ( _char_count == 0 )
            getClob().setNotNull();
        _char_count++;
    }

    public void write( char buffer[] ) throws IOException
    {
        // A null buffer fails here with NullPointerException on buffer.length.
        write( buffer, 0, buffer.length );
    }

    public void write( char buffer[], int offset, int length )
                                                    throws IOException
    {
        synchronized ( DbMgr._databases )
        {
            verifyNotClosed();
            //
            // Validate characters requested.
            //
            Utility.validateArrayBounds( buffer.length, offset, length );

            //
            // Write the characters requested.
            //
            int end = offset + length;
            // Each char is encoded and counted on its own.
            for ( int i = offset; i < end; i++ )
                writeInternal( buffer[ i ] );
        }
    }

    public void write( String source ) throws IOException
    {
        write( source, 0, source.length() );
    }

    public void write( String source, int offset, int length )
                                                    throws IOException
    {
        synchronized ( DbMgr._databases )
        {
            // For example, with source "abc", offset 1 and length 3, the end index 4 is past the
            // length of 3, so this throws before anything is written.
            verifyNotClosed();

            //
            // Parameter validation
            //
            if ( ( length < 0 ) || ( offset < 0 ) ||
                    ( ( offset + length ) > source.length() ) )
                throw new IndexOutOfBoundsException();

            //
            // Write the data to the blob.
            //
            int end = offset + length;
            for ( int i = offset; i < end; i++ )
                writeInternal( source.charAt( i ) );
        }
    }

    private ClobValue getClob()
    {
        // This is the ClobValue given to the constructor, or null once release has run.
        return ( ClobValue ) super.lock;
    }

    private boolean isClosed()
    {
        return lock == null;
    }

    //
    // Prevent future use or closure.
    //
    void release()
    {
        // Nulling the lock makes every later write throw and every later close do nothing.
        lock = null;
    }

    private void verifyNotClosed() throws IOException
    {
          if ( isClosed() )
            throw new IOException("The writer is closed already. ");
    }

    //END TUT_ClobSubClassBehavior
    //-------------------------------------------------------------------------
	
}
