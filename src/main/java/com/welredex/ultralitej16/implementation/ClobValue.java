package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;

class ClobValue extends JrValue
{
    BlobValue       _blob;

    JrArray         _clob_readers;
    ClobWriter      _writer;


    // Register the converter for CLOB values.
    static
    {
        _table[9] = new JrPrimitiveClobConverter();
    }

    ClobValue( BlobValue blobVal ) throws ULjException
    {
        super(JrDomain.makeDomain( 10, blobVal.getJrDomain().getTable() ));
        _blob = blobVal;
        if ( blobVal.isNull() )
            super.setNull();
    }

    void prepareForInput() throws ULjException
    {
        if ( _writer != null )
            JrException.throwException( -1100, 0 );

        if ( _clob_readers == null )
            _clob_readers = new JrArray();
    }

    void prepareForOutput() throws ULjException
    {
        if ( _writer != null || ( _clob_readers != null && _clob_readers.count() > 0 ) )
            JrException.throwException( -1100, 0 );

        _blob.prepareForOutput();
    }

    static void clobError( IOException e ) throws ULjException
    {
        JrException.throwIOException( -974, e );
    }

    //-------------------------------------------------------------------------
    //BEGIN APPI METHODS

    BlobValue getBlob()
    {
        return _blob;
    }

    //END APPI METHODS
    //-------------------------------------------------------------------------


    //-------------------------------------------------------------------------
    //BEGIN Close Blob output stream

    // We had an I/O error at close.  Convert to ULjException and keep.
    private ULjException exceptionForIoError( IOException e, ULjException ullse )
    {
        //
        // Keep an earlier exception if there is one.
        //
        if ( ullse == null )
        {
            try
            {
                ullse = new JrException (
                        -974,
                        e.getMessage(), null, ( ULjException ) null);
            }
            catch ( ULjException e2 )
            {
                ullse = e2;
            }
        }
        return ullse;
    }
    
    private ULjException closeCharRdr( ClobReader reader, ULjException prevException )
    {
        try
        {
            reader.close();
        }
        catch ( IOException e )
        {
            prevException = exceptionForIoError( e, prevException );
        }
        return prevException;
    }

    private ULjException closeCharWtr( ClobWriter inWriter, ULjException prevException )
    {
        try
        {
            inWriter.close();
        }
        catch ( IOException e )
        {
            prevException = exceptionForIoError( e, prevException );
        }
        return prevException;
    }
    
    //END Close Blob output stream
    //-------------------------------------------------------------------------

    /*
     * Returns the size, in characters, of this CLOB.
     */
    public final int getSize() throws ULjException
    {
        ClobReader cr = null;
        try
        {
            cr = ( ClobReader ) getClobReader();
            int size = cr.getClobCharLength();
            cr.close();
            return size;
        }
        catch ( IOException e )
        {
            if ( cr != null )
                closeCharRdr( cr, null );
            clobError( e );
        }
        return 0;
    }

    boolean blobIdCopied()
    {
        return _blob.blobIdCopied();
    }

    /*
     * Comparison of CLOB values is not supported; always returns 0.
     */
    int compareValueSameType( JrValue v )
    {
        return 0;
    }

    //-------------------------------------------------------------------------
    //BEGIN Copy utilities

    protected final void deepCopyNonNull( JrValue v2 ) throws ULjException
    {
        ULjException prevException = null;
        
        ClobReader cin = null;
        ClobWriter cout = null;
        try
        {
            try
            {
                ClobValue clob2 = ( ClobValue ) v2;
                cin = ( ClobReader ) getClobReaderInternal();
                int pageSize = cin.getClobCharLength();
                BlobBinaryInputStream bin = cin.getBlobReader();
                cout = ( ClobWriter ) clob2.getClobWriter();
                BlobBinaryOutputStream bout = cout.getBlobOutputStream();
                int bytesRead;
                byte[] buffer = new byte[1024];
                while ( true ) 
                {
                    bytesRead = bin.read( buffer );
                    if ( bytesRead == -1 )
                        break;
                    bout.write( buffer, 0, bytesRead );
                }
                cout.setDownloadLength( pageSize );
            }
            catch ( IOException e )
            {
                clobError( e );
            }
        }
        catch ( ULjException e )
        {
            prevException = e;
        }
        finally
        {
            if ( cin != null )
                prevException = closeCharRdr( cin, prevException );
            if ( cout != null )
                prevException = closeCharWtr( cout, prevException );
        }
        if ( prevException != null )
            throw prevException;
    }

    /*
     *
     * Creates a duplicate copy of this JrValue.
     */
    JrValue duplicate() throws ULjException
    {
        synchronized ( DbMgr._databases )
        {
            //
            // Create a duplicate item
            //
            ClobValue ret = new ClobValue( _blob.allocNewBlob() );

            //
            // Copy all data to ret
            //
            this.deepCopyNonNull( ret );

            //
            // Indicate that we have data in the value.
            //
            ret.setNotNull();

            return ret;
        }
    }

    private void duplicateTo( ClobValue v2 ) throws ULjException
    {
        deepCopy( v2 );
    }

    private void duplicateToCharacter( CharValue v2 ) throws ULjException
    {
        //
        // Handle null.
        //
        if ( isNull() )
        {
            v2.setNull();
            return;
        }

        //
        // Get the string from this CLOB.
        //
        String value = duplicateToString();

        //
        // Truncate to fit the domain of v2 if required.
        //
        int len = value.length();
        int v2Size = v2.getDomainSize();
        if ( len > v2Size )
            value = value.substring( 0, v2Size );

        //
        // Set CHAR (CharValue) attribute with the String.
        //
        v2.set( value );
    }

    private CharValue duplicateToCharacter() throws ULjException
    {
        // Handle null.
        if ( isNull() )
            return new CharValue( 1 );
        return new CharValue( duplicateToString() );
    }

    //
    // Returns a String that contains entire CLOB.
    //
    private String duplicateToString() throws ULjException
    {
        Reader in = null;
        String ret = null;

        ULjException prevException = null;

        //
        // Private variables.
        //
        StringBuffer buf = null;
        try
        {
            try
            {
                buf = new StringBuffer();
                char[] charBuf = new char[1024];

                //
                // Read the data into the StringBuffer
                //
                in = getClobReaderInternal();
                while ( true )
                {
                    int count = in.read( charBuf, 0, charBuf.length );
                    if ( count <= 0 )
                        break;
                    buf.append( charBuf, 0, count );
                }

                //
                // Clean up.
                //
                in.close();
                in = null;

                //
                // Return the string.
                //
                ret = buf.toString();
            }
            catch ( IOException e )
            {
                clobError( e );
            }
        }
        catch ( ULjException e )
        {
            prevException = e;
        }
        finally
        {
            if ( in != null )
                prevException = closeCharRdr( ( ClobReader ) in, prevException );
            if ( prevException != null )
                throw prevException;
        }

        return ret;
    }

    //END Copy utilities
    //-------------------------------------------------------------------------


    void endUpdatePhase() throws ULjException
    {
        if ( _writer != null )
        {
            try
            {
                _writer.close();
                _writer = null;
            }
            catch ( IOException e )
            {
                clobError( e );
            }
        }
    }

    //-------------------------------------------------------------------------
    //BEGIN GETers

    double getDoubleInternal() throws ULjException
    {
        verifyNotNull();
        //
        // Make a character value.
        //
        JrValue d = duplicateToCharacter();

        //
        // Get the value out of the character value.
        //
        return d.getDoubleInternal();
    }

    float getFloatInternal() throws ULjException
    {
        verifyNotNull();
        //
        // Make a character value.
        //
        JrValue f = duplicateToCharacter();

        //
        // Get the value out of the character value.
        //
        return f.getFloatInternal();
    }

    int getIntInternal() throws ULjException
    {
        verifyNotNull();
        //
        // Make a character value.
        //
        JrValue i = duplicateToCharacter();

        //
        // Get the value out of the character value.
        //
        return i.getIntInternal();
    }
    long getLongInternal() throws ULjException
    {
        verifyNotNull();
        //
        // Make a character value.
        //
        JrValue l = duplicateToCharacter();

        //
        // Get the value out of the character value.
        //
        return l.getLongInternal();
    }

    String getStringInternal() throws ULjException
    {
        if ( isNull() )
            return null;

        return duplicateToString();
    }

    //END GETers
    //-------------------------------------------------------------------------


    //-------------------------------------------------------------------------
    //BEGIN RELEASERS

    public final void release() throws ULjException
    {
        synchronized ( DbMgr._databases )
        {
            if ( isNull() )
                return;

            //
            // Release the blob.
            //
            _blob.release();

            //
            // Close all readers and writer and remove references to them.
            //
            closeRWs();
            _clob_readers = null;
            super.release();
        }
    }

    //END RELEASERS
    //-------------------------------------------------------------------------


    void setForReuse() throws ULjException
    {
        _blob.setForReuse();
        if ( isNullable() )
            super.setNull();
    }


    //-------------------------------------------------------------------------
    //BEGIN SETTERS

    void setInternal( double val ) throws ULjException
    {
        checkReadOnly();

        //
        // From double, make a string.
        //
        setInternal( String.valueOf( val ) );
    }

    void setInternal( float val ) throws ULjException
    {
        checkReadOnly();

        //
        // From float, make a string.
        //
        setInternal( String.valueOf( val ) );
    }

    public final void setInternal( int val ) throws ULjException
    {
        checkReadOnly();

        //
        // From integer, make a string.
        //
        setInternal( String.valueOf( val ) );
    }

    void setInternal( long val ) throws ULjException
    {
        checkReadOnly();

        //
        // From long, make a string.
        //
        setInternal( String.valueOf( val ) );
    }

    void setInternal( String val ) throws ULjException
    {
        checkReadOnly();

        if ( val == null )
        {
            setNull();
            return;
        }

        Writer writer = getClobWriter();
        try
        {
            writer.write( val );
            writer.close();
        }
        catch ( IOException e )
        {
            closeCharWtr( ( ClobWriter ) writer, null );
            clobError( e );
        }
    }

    final void setNull() throws ULjException
    {
        synchronized ( DbMgr._databases )
        {
            if ( isNull() )
                return;

            //
            // Mark as Null.
            //
            super.setNull();

            //
            // Set the blob to Null also.
            //
            _blob.setNull();
        }
    }
    
    void setNotNull()
    {
        synchronized( DbMgr._databases )
        {
            // Mark the blob not null before this value.
            _blob.setNotNull();
            super.setNotNull();
        }
    }

    public final void setReadOnly( boolean ro )
    {
        synchronized ( DbMgr._databases )
        {
            super.setReadOnly( ro );

            //
            // Also set read only in _blob.
            //
            _blob.setReadOnly( ro );
        }
    }

    //END SETTERS
    //-------------------------------------------------------------------------


    //-------------------------------------------------------------------------
    //BEGIN SETTERS via pack/unpack

    /*
     * Packs the underlying blob into the buffer.
     */
    int pack( byte[] buf, int index, int lengthToPack, int totalLength )
                      throws ULjException
    {
        return _blob.pack( buf, index, lengthToPack, totalLength );
    }

    //-------------------------------------------------------------------------
    //SYNC METHODS

    /**
     * Shallow-copies this value's blob into the blob of v2 and marks v2 not null.
     */
    final void shallowCopy( JrValue v2 ) throws ULjException
    {
        _blob.shallowCopy( ((ClobValue) v2)._blob );
        v2.setNotNull();
    }

    int unpack( byte[] buf, int index, int length, int startLength )
            throws ULjException
    {
        return _blob.unpack( buf, index, length, startLength );
    }

    int unpack( InputStream in, byte[] buf, int index, int length )
            throws ULjException
    {
        // Not supported for CLOB values.
        return -1;
    }

    int unpack( InputStream in ) throws ULjException, IOException
    {
        BlobBinaryOutputStream out;
        int blobId = -1;

        out = _blob.createOutputStream();

        //
        // Copy with a special method on SyncStream
        //
        try
        {
            out.writeInitialClobCharCount();
            out.writeFromSyncStream( in, true );
        }
        finally
        {
            _blob._ostream = null;
            out.close();
            blobId = _blob.getBlobId();
        }

        return blobId;
    }

    //END SETTERS via pack/unpack
    //-------------------------------------------------------------------------


    //-------------------------------------------------------------------------
    //BEGIN METHODS THAT USE BlobBinaryInputStream and BlobBinaryOutputStream

    /** Close all readers and the writer of this value.
     */
    void closeRWs() throws ULjException
    {
        try
        {
            if ( isNull() )
                return;

            if ( _clob_readers != null )
            {
                int pos = _clob_readers.count();
                while ( pos != 0 )
                {
                    ( ( ClobReader ) _clob_readers.elementAt( --pos ) ).close();
                    _clob_readers.delete( pos );
                }
            }

            if ( _writer != null )
            {
                _writer.close();
                _writer = null;
            }
        }
        catch ( IOException e )
        {
            clobError( e );
        }
    }

    Reader getClobReaderInternal() throws ULjException
    {
        verifyNotNullForRead();
        ClobReader ret = new ClobReader( this );
        _clob_readers.append( ret );
        return ret;
    }

    Writer getClobWriterInternal() throws ULjException
    {
        checkReadOnly();
        if ( _writer == null )
            _writer = new ClobWriter( this );
        return _writer;
    }

    void removeReader( ClobReader rdr )
    {
        synchronized ( DbMgr._databases )
        {
            int pos = _clob_readers.count();
            while ( pos > 0 )
            {
                if ( rdr == ( ClobReader ) _clob_readers.elementAt( --pos ) )
                {
                    _clob_readers.delete( pos );
                    break;
                }
            }
        }
    }

    void removeWriter()
    {
        _writer = null;
    }

    void verifyNotNullForRead() throws ULjException
    {
        if ( isNull() )
            JrException.throwException( -1050 );
    }

    //END METHODS THAT USE BlobBinaryInputStream and BlobBinaryOutputStream
    //-------------------------------------------------------------------------


    //-------------------------------------------------------------------------
    //BEGIN CONVERSION

    //
    // Converts a CLOB value to a character or CLOB value.
    //
    private static class JrPrimitiveClobConverter extends JrPrimitiveConverter
    {
        public final void convertPrimitive( JrValue v1, JrValue v2 ) throws ULjException
        {
            ClobValue cv1 = ( ClobValue ) v1;
            saveSrcValue( cv1 );  // just in case we fail midstream.
            boolean isNull = cv1.isNull();

            switch ( v2.getType() )
            {
                case 10:

                    if ( !isNull )  // v1 is not null, then assign.
                        cv1.duplicateTo( ( ClobValue ) v2 );
                    break;

                case 9:

                    if ( !isNull )  // v1 is not null, then assign.
                        cv1.duplicateToCharacter( ( CharValue ) v2 );
                    break;

                default:
                    JrException.throwConvErrException( v1.getDomain(), v2.getDomain() );
            }
            v2.setNull( isNull );
        }
    }
    //END CONVERSION
    //-------------------------------------------------------------------------

}
