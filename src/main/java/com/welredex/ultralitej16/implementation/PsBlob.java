package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

// Blobs are spread across a chain of pages in the data file

final class PsBlob extends BlobValue
{ 

    private int _store;	
    
    PsBlob( JrDomain d ) throws ULjException
    {
	super( d );
        _store = 0;
    }

    int getBlobStore() { return _store; }

    void prepareForOutput() throws ULjException 
    {
	_store = 0;
	super.prepareForOutput();
    }
    
    PsPersist getPersistence()
    { 
	return (PsPersist)_domain.getTable().getPersistence();
    }
    
    // MUST be called inside synchronized (_db) { ... }
    private void releasePages() throws ULjException
    {
        int blobStore = _store;
	if ( blobStore != 0 )
	{
            _store = 0;
            if ( !_blob_id_copied )
                getPersistence().deleteFromPage( blobStore, true );
        }
    }
       
    // createInputStream, createOutputStream and pack
    // are all alternate ways of getting to a store for
    // a blob -- there should be at most one of these
    // for any given PsBlob instance

    InputStream createInputStream() throws ULjException
    {
        prepareForInput();
        return new PersistentBlobInputStream( this );
    }

    BlobBinaryOutputStream createOutputStream() throws ULjException
    {
        prepareForOutput();
        return new PersistentBlobOutputStream( this );
    }
    
    int getBlobId()
    {
        return _store;
    }
    
    int pack( byte[] outBuffer, int offset, int length, int maxBufSize ) throws ULjException
    {
	offset += Utility.packInt( outBuffer, offset, _store );
	return offset;
    }
    
    int unpack( byte[] inBuffer, int offset, int length, int maxBufSize ) throws ULjException
    {
	_store = Utility.unpackInt( inBuffer, offset );
	offset = Utility.getNextOffset();
        if ( _store != 0 )
            setNotNull();
        return offset;
    }
    
    void setForReuse() throws ULjException 
    { 
	_store = 0; 
        if ( isNullable() )
            super.setNull(); // reset value
    }
    
    void release() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            PsPersist per = getPersistence();
            Integer blobId = per.findInProgressBlob( _store );
            if ( blobId != null && !_blob_id_copied )
                per.removeInProgressBlob( blobId );
            releasePages();
            super.release();
            if ( isNullable() )
                super.setNull(); // reset value
	}
    }
    
    void setNull() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            release();
        }
    }
    
    void shallowCopy( JrValue v ) throws ULjException
    {
	// copy all state
	PsBlob b = (PsBlob)v;
	b._store = _store;
        _blob_id_copied = true;
        b.setNotNull();
        b._blob_id_copied = false;
    }
    
    // returns a blob value of an independent, empty (non-null) blob of the
    // same type as this
    BlobValue allocNewBlob() throws ULjException 
    {
        synchronized( DbMgr._databases )
        {
            return new PsBlob( _domain );
        }
    }

    int getPageSize()
    {
        return getPersistence().getPageSize();
    }
    
    // ***********************
    // Blob Output stream
    // ***********************
    static class BlobOutputState
    {
        int _store;
        int _link;
        int _second_last_link;
    }


    private static class PersistentBlobOutputStream extends BlobBinaryOutputStream
    {
	private PsBlob _blob;
        private int _length;
        private byte[] _buffer;
        private ByteArrayInputStream _byte_stream;
        private BlobOutputState _state;

	PersistentBlobOutputStream( PsBlob b ) throws ULjException
	{
            _length = 0;
            _buffer = new byte[1];
            
            _blob = b;	
            _blob._ostream = this; 
            _byte_stream = new ByteArrayInputStream( _buffer );
            
            PsPersist per = b.getPersistence();
            JrTable tab = b.getJrDomain().getTable();
            
            _state = new BlobOutputState();
            _state._link = per.openBlobStore( tab.getTableId() );
            
            _blob._store = _state._link; // might as well start exposing the store
            
            // the initial state of "_store" must be the first blob page of the
            // chain so that the chain can eventually be closed off properly
            _state._store = _state._link;
            
            // ok, we are fully ready for writing
            if ( !tab.isTemporary() )
                per.addInProgressBlob( _blob._store );
            _state._second_last_link = 0;
	}

        // overridden method
        void writeInitialClobCharCount() throws ULjException
        {
            try
            {
                write( 0 ); // initially set to NULL
                write( 0 );
                write( 0 );
                write( 0 );
            }
            catch (IOException e) 
            {
                JrException.throwIOException( -974, e );
            }
        }

        // overridden method
        void writeFinalClobCharCount( int clobCharCount ) throws ULjException
        {
            closeInternal( true, clobCharCount );
        }

        public void
        close() throws IOException
	{
            synchronized( DbMgr._databases )
            {
                if ( _closed )
                    return;
                try
                {
                    closeInternal( false, 0 );
                }
                catch (ULjException e) 
                {
                    JrException.throwIOException( e );
                }
            }
	}

        private void
        closeInternal( boolean isClob, int clobCharCount ) throws ULjException
	{
            JrTable tableJ = _blob.getJrDomain().getTable();
            int tabId = tableJ.getTableId();
            PsPersist per = (PsPersist)tableJ.getPersistence();
            if ( !tableJ.isTemporary() )
                per.removeInProgressBlob( per.findInProgressBlob( _blob._store ) );
            per.closeBlobStore( _state, tabId );
            _blob._store = _state._store; // expose the store again (it may have changed)
            if ( !tableJ.isTemporary() )
                per.addInProgressBlob( _blob._store );
            // store the final length of the blob just written into it
            per.writeBlobLength( _blob._store, _length );
            if ( isClob )
                per.writeClobCharCount( _blob._store, clobCharCount );
            _blob.setNotNull();
            _blob._ostream = null;
            _closed = true;
	}
        
	public void
        write( int b ) throws IOException
	{
            synchronized( DbMgr._databases )
            {
                verifyNotClosed();
                try
                {
                    JrTable tableJ         = _blob.getJrDomain().getTable();
                    int     tabId          = tableJ.getTableId();
                    PsPersist per = (PsPersist)tableJ.getPersistence();
                    _buffer[0] = (byte)b;
                    _byte_stream.reset();
                    per.writeBlobBytes( _byte_stream, 1, _state, tabId, false );
                    ++_length;
                }
                catch (ULjException e) 
                {
                    JrException.throwIOException( e );
                }
            }
	}

        public void
        write( byte[] b, int offset, int length ) throws IOException
	{
            synchronized( DbMgr._databases )
            {
                verifyNotClosed();
                ByteArrayInputStream ba = new ByteArrayInputStream( b, offset, length );
                write( ba, length, false );
            }
	}

        private int
        write( InputStream inputStream, int numBytes, boolean incomingToPs ) throws IOException
	{
            int bytesRead = 0;
            JrTable tableJ = _blob.getJrDomain().getTable();
            int tabId = tableJ.getTableId();
            PsPersist per = (PsPersist)tableJ.getPersistence();
            try
            {
                _length += numBytes;
                bytesRead = per.writeBlobBytes( inputStream, numBytes, _state, tabId, incomingToPs );
            }
            catch (ULjException e) 
            {
                JrException.throwIOException( e );
            }
            return bytesRead;
	}

        void
        writeFromSyncStream( InputStream is, boolean writeCountToStore ) throws ULjException, IOException
	{
            // the stream holds chunks, each preceded by a two-byte length;
            // a zero length ends the data
            int size = 0;
            boolean ok = false;
            while ( true )
            {
                int count1 = is.read();
                if ( count1 == -1 )
                    break;
                int count2 = is.read();
                if ( count2 == -1 )
                    break;
                int writeCount = ( (count1 << 8) + count2) & 0xFFFF;
                if ( writeCount == 0 )
                {
                    ok = true;
                    break;
                }
                size += write( is, writeCount, true );
            }
            if ( !ok )
                JrException.communicationError();
            if ( writeCountToStore )
                writeFinalClobCharCount( size );
	}

    }

    
    // **********************
    // Blob Input Stream
    // **********************
    static class BlobInputState 
    {
        int _link;  // current chunk store (to read)
        int _chunk_offset; // offset into the current chunk for reading
    }

    
    private static class PersistentBlobInputStream extends BlobBinaryInputStream
    {
	private PsBlob _blob;
        private int _position;
        private int _length;
        private BlobInputState _state;

	PersistentBlobInputStream( PsBlob b ) throws ULjException
	{
            _blob = b;
            _blob._input_streams.append( this );
	    _position = 0;
            _state = new BlobInputState();
            _state._chunk_offset = 8;
            _state._link = b._store;
            _length = b.getPersistence().readBlobLength( b._store );
	}

        int blobLength()
        {
            return _length;
        }

        protected BlobValue getBlob() { return _blob; }

        // Reads the next byte of data from the input stream.
        // The value byte is returned as an int in the range 0 to 255.
        // If no byte is available because the end of the stream has been reached,
        // the value -1 is returned.
        public int
        read() throws IOException {
            synchronized( DbMgr._databases )
            {
                verifyNotClosed();
                int retVal = 0;
                if ( _position >= _length )
                    return -1;
                try
                {
                    PsPersist per = _blob.getPersistence();
                    retVal = per.readBlobByte( _state );
                    ++_position;
                }
                catch (ULjException e)
                {
                    JrException.throwIOException( e );
                }
                return retVal;
            }
        }

        // this override is for performance: 
        //     read( byte[], offset, length ) is implemented in terms of read()
        //     by default in InputStream)
        public int
        read( byte b[], int off, int len ) throws IOException
	{
            synchronized( DbMgr._databases )
            {
                verifyNotClosed();
                int bytesRead = 0;
                if ( len == 0 )
                    return 0;
                if ( _position >= _length )
                    return -1;
                PsPersist per = _blob.getPersistence();
                try
                {
                    bytesRead = per.readBlobBytes( b, off, Math.min( len, _length - _position ), _state );
                    _position += bytesRead;
                }
                catch (ULjException e)
                {
                    JrException.throwIOException( e );
                }
                return bytesRead;
            }
	}
        
        public int
        readSyncStream( OutputStream os ) throws IOException
	{
            int bytesRead = 0;
            try
            {
                PsPersist per = _blob.getPersistence();
                bytesRead = per.readBlobToSyncStream( os, _length - _position, _state );
            }
            catch (ULjException e)
            {
                JrException.throwIOException( e );
            }
            finally
            {
                close();
            }
            return bytesRead;
	}
        
        int getClobCharCount() throws ULjException
        { // skips the stored character count and reads it from the store
            _position += 4;
            _state._chunk_offset += 4;
            return _blob.getPersistence().readClobCharCount( _blob._store );
        }
    }
    
}
