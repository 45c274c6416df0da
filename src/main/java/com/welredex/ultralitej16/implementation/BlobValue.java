/*
 * Base for blob values whose bytes are read and written through streams supplied by subclasses via
 * createInputStream, createOutputStream and getBlobId. It tracks one active output stream in
 * _ostream and a list of input streams. prepareForInput and prepareForOutput refuse to mix the
 * two, raising code -1100 while the other side is open. Copies into another blob, or into a
 * fixed-size binary value, stream the bytes through a page-sized buffer or the destination's own
 * array. duplicate, release and closeIOStreams do their work under the DbMgr._databases lock. A
 * converter registered at class load handles conversions out of blob values.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

abstract class BlobValue
    extends JrValue
{
//////////////////////////////// private fields //////////////////////////////

    protected JrArray _input_streams;
    /**
     * Holds the output stream currently being written. getBlobOutputStreamInternal sets it;
     * endUpdatePhase, unpack, setNull and release clear it.
     */
    protected BlobBinaryOutputStream _ostream;
    /**
     * Reset to false by prepareForOutput and reported by blobIdCopied.
     */
    protected boolean _blob_id_copied;

/////////////////////////////// instance methods /////////////////////////////

    BlobValue( final JrDomain domain )
        throws ULjException
    {
        super( domain );
    }

    abstract BlobValue allocNewBlob() throws ULjException;

    static void blobError( final IOException e ) throws ULjException
    {
        // Turns any IOException into a ULjException with code -974.
        JrException.throwIOException( -974, e );
    }

    abstract InputStream createInputStream() throws ULjException;

    abstract BlobBinaryOutputStream createOutputStream() throws ULjException;

    /**
     * Streams this blob into the target's output stream one page-sized buffer at a time, then
     * closes both streams. The loop stops at end of input or after a read shorter than the page.
     * For example, with a 4096-byte page and 10000 bytes, reads of 4096, 4096 and 1808 are copied,
     * and the short read ends the loop.
     */
    protected final void deepCopyNonNull( final JrValue val )
        throws ULjException
    {
        InputStream in = getBlobInputStreamInternal();
        OutputStream out = val.getBlobOutputStreamInternal();
        try
        {
            try
            {
                int buf_size = getPageSize();
                byte[] buf = new byte[buf_size];
                while (true)
                {
                    int bytes_read = in.read( buf );
                    if ( bytes_read == -1 ) break;
                    out.write( buf, 0, bytes_read );
                    if ( bytes_read < buf_size ) break;
                }
            }
            finally
            {
                try
                {
                    in.close();
                }
                finally
                {
                    out.close();
                }
            }
        }
        catch ( IOException e )
        {
            blobError( e );
        }
    }

    abstract int getBlobId();

    /**
     * A null source makes the destination null. Otherwise the destination is marked non-null only
     * after the data has been copied.
     */
    void duplicateTo( final BlobValue dst )
        throws ULjException
    {
        if ( isNull() )
            dst.setNull();
        else
        {
            deepCopyNonNull( dst );
            dst.setNotNull();
        }
    }

    /**
     * Refuses to start reading while an output stream is open. It creates the reader list only
     * once, and repeated calls keep the existing list.
     */
    void prepareForInput() throws ULjException
    {
        if(_ostream != null) JrException.throwException(-1100, 0);
        if(_input_streams == null)
        {
            _input_streams = new JrArray();
        }
    }

    /**
     * Writing is allowed only when no output stream is open and no readers are registered; an
     * empty reader list counts as no readers.
     */
    void prepareForOutput() throws ULjException
    {
        if(_ostream != null || (_input_streams != null && _input_streams.count() > 0))
        {
            JrException.throwException(-1100, 0);
        }
        _blob_id_copied = false;
    }

    /**
     * Reads directly into the binary value's own array until its domain size is filled or the blob
     * ends, then records how many bytes arrived. For example, a domain size of 100 with a 40-byte
     * blob sets the length to 40, while a 300-byte blob keeps only its first 100 bytes.
     */
    void duplicateToBinaryValue( final BinaryValue val )
        throws ULjException
    {
        if ( isNull() )
            val.setNull();
        else
        {
            int data_len = val.getDomainSize();
            byte[] data = val.getDataBytes();

            try
            {
                int total_bytes_read = 0;
                InputStream in = getBlobInputStreamInternal();
                try
                {
                    while ( total_bytes_read < data_len )
                    {
                        int bytes_read = in.read( data,
                                                  total_bytes_read,
                                                  data_len - total_bytes_read );
                        if ( bytes_read == -1 ) break;
                        total_bytes_read += bytes_read;
                    }
                    val.setDataLength( total_bytes_read );
                }
                finally
                {
                    in.close();
                }
            }
            catch ( IOException e )
            {
                blobError( e );
            }
        }
    }

    int getPageSize()
    {
        return _domain.getTable().getDatabase().getConfiguration().getPageSize();
    }

    /**
     * Opens a reader only to ask for the stored blob length, then closes it. The trailing return 0
     * is reached only if blobError returns normally.
     */
    int getSize() throws ULjException
    {
        try
        {
            // The cast requires the subclass's createInputStream to return a
            // BlobBinaryInputStream.
            BlobBinaryInputStream in = (BlobBinaryInputStream)getBlobInputStreamInternal();
            int length = in.blobLength();
            in.close();
            return length;
        }
        catch ( IOException e )
        {
            blobError( e );
        }
        return 0;
    }

    boolean blobIdCopied() { return _blob_id_copied; }

    int compareValueSameType( JrValue val ) { return 0; }

    /**
     * Holds the global lock and brackets the copy with conversionPrologue for type 12 and
     * conversionEpilogue. The epilogue runs even if allocNewBlob or the copy throws.
     */
    JrValue duplicate() throws ULjException
    {
        synchronized ( DbMgr._databases )
        {
            try
            {
                conversionPrologue( this, 12 );
                verifyNotReleased();
                BlobValue dup = allocNewBlob();
                duplicateTo( dup );
                return dup;
            }
            finally
            {
                conversionEpilogue();
            }
        }
    }

    /**
     * Closes and forgets a pending output stream at the end of an update; with no stream open, it
     * does nothing.
     */
    void endUpdatePhase() throws ULjException
    {
        if ( _ostream != null )
        {
            try
            {
                _ostream.close();
                _ostream = null;
            }
            catch ( IOException e )
            {
                blobError( e );
            }
        }
    }

    /**
     * Allocates an array of the stored blob length and fills it with a single read. If that read
     * returns fewer bytes, it throws code -974 with a premature EOF message.
     */
    byte[] getBytesInternal() throws ULjException
    {
        verifyNotReleased();
        verifyNotNullForRead();
        byte[] data = null;
        BlobBinaryInputStream in = (BlobBinaryInputStream)getBlobInputStreamInternal();
        try
        {
            try
            {
                data = new byte[in.blobLength()];
                int bytes_read = in.read(data);
                if(bytes_read != data.length) JrException.throwException(-974, "premature EOF");
            }
            finally
            {
                in.close();
            }
        }
        catch ( IOException e )
        {
            blobError( e );
        }
        return data;
    }

    /**
     * Always false here, so verifyNotReleased never throws unless a subclass overrides this
     * method.
     */
    boolean isReleased() { return false; }
    
    /**
     * Drops all stream references under the global lock before the superclass release runs.
     */
    void release() throws ULjException
    {
        synchronized (DbMgr._databases) {
            closeIOStreams();
            _input_streams = null;
            super.release();
        }
    }

    /**
     * A null array just nulls the value. Otherwise the value is nulled first, which also forgets
     * any open streams, and then the bytes are written through a new output stream.
     */
    void setInternal( byte[] data ) throws ULjException
    {
        if ( data == null )
        {
            setNull();
            return;
        }
        verifyNotReleased();
        checkReadOnly();
        setNull();
        try
        {
            OutputStream out = getBlobOutputStreamInternal();
            out.write( data );
            out.close();
        }
        catch ( IOException e )
        {
            blobError( e );
        }
    }

    void setNull() throws ULjException
    {
        // Nulling the value also forgets any registered readers and the pending writer.
        super.setNull();
        closeIOStreams();
    }

    abstract int pack( final byte[] to,
              int off,
              final int count,
              final int limit ) throws ULjException;

    int unpack( final InputStream from,
                final byte[] buffer, int noOfLeftBytes,
                final int count ) throws ULjException
    {
        return -1;
    }

    /**
     * Writes synchronized input into a new blob through writeFromSyncStream. The finally block
     * clears _ostream, closes the stream and then reads the blob id, so the id is taken after the
     * close even when writing fails.
     */
    int unpack( final InputStream from ) throws ULjException, IOException
    {
        int blob_id;
        BlobBinaryOutputStream to = createOutputStream();
        try
        {
            to.writeFromSyncStream( from, false);
        }
        finally
        {
            _ostream = null;
            to.close();
            blob_id = getBlobId();
        }
        return blob_id;
    }

    /**
     * Only clears the references; the streams themselves are not closed here.
     */
    void closeIOStreams() throws ULjException
    {
        synchronized ( DbMgr._databases )
        {
            if ( _input_streams != null )
            {
                _input_streams.clear();
                _input_streams = null;
            }
            if ( _ostream != null ){
                _ostream = null;
            }
        }
    }

    InputStream getBlobInputStreamInternal() throws ULjException
    {
        verifyNotReleased();
        verifyNotNullForRead();
        InputStream in = createInputStream();
        return in;
    }

    /**
     * Each call replaces _ostream with a newly created stream, and checkReadOnly runs before that
     * stream is created.
     */
    OutputStream getBlobOutputStreamInternal() throws ULjException
    {
        verifyNotReleased();
        checkReadOnly();
        _ostream = createOutputStream();
        return _ostream;
    }

    /**
     * Removes the last identity match of R, scanning from the end. It requires _input_streams to
     * be set, as prepareForInput does.
     */
    void removeIStream(final BlobBinaryInputStream R)
    {
	int count = _input_streams.count();
	while(count > 0)
	{
        final BlobBinaryInputStream n = (BlobBinaryInputStream)_input_streams.elementAt(--count);
	    if(n == R)
	    {
		_input_streams.delete(count);
		break;
	    }
	}
    }

    void verifyNotNullForRead() throws ULjException
    {
        verifyNotNull();
    }

    void verifyNotReleased() throws ULjException
    {
	    if ( isReleased() )
	       JrException.throwException( -908 );
    }

/////////////////////////// private static nested classes ////////////////////

    private static class JrPrimitiveBlobConverter
        extends JrValue.JrPrimitiveConverter
    {
        /**
         * Copies blob to blob for type 12 via duplicateTo and blob to binary for type 11 via
         * duplicateToBinaryValue. Any other type raises a conversion error. In every case, the
         * destination's null flag is finally set to match the source.
         */
        public final void convertPrimitive (final JrValue value_src,
					    final JrValue value_dst)
        throws ULjException
        {
            BlobValue src = (BlobValue)value_src;
            boolean new_null = src.isNull ();
            switch (value_dst.getType ())
            {
            case 12:
	    {
                BlobValue dst = (BlobValue)value_dst;
                if (!new_null) src.duplicateTo (dst);
                break;
	    }
            case 11:
		{
                BinaryValue dst = (BinaryValue)value_dst;
                if (!new_null) src.duplicateToBinaryValue (dst);
                break;
	    }
            default:
                JrException.throwConvErrException( value_src.getDomain(), value_dst.getDomain() );
                break;
            }
            value_dst.setNull (new_null);
        }
    } // JrPrimitiveBlobConverter

/////////////////////////////// private methods ///////////////////////////////

    static
    {
        // Installs the blob converter at slot 11 of the shared conversion table on class load.
        _table [11] = new JrPrimitiveBlobConverter ();
    }
}
