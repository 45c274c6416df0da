/*
 * Represents a blob whose bytes live in a separate file. The value itself is the file path, held
 * in a CharValue, and a companion filename column supplies the prefix and extension for new names.
 * Reads open the named file through JrFTFile and hand out BlobFileInputStream readers, which are
 * tracked in _readers so each can be removed when it closes. prepareForInput must run before
 * getBlobInputStreamInternal, because it creates that list. Each write generates a new path under
 * the blob_file_base_dir option, stores the path into the filename value, and streams data into
 * that file. unpack fills such a file from length-prefixed chunks.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.support.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Date;

final class BlobFileValue
    extends JrValue
{
/////////////////////////////////// fields ///////////////////////////////////
    CharValue _filename;
    /**
     * Supplies the prefix and extension used by generateFilename, so it must be set before
     * createOutputStream or unpack runs.
     */
    JrColumn _filenameCol;
    /**
     * Lists the open BlobFileInputStream readers. It is created lazily by prepareForInput, and
     * entries are removed under the DbMgr._databases lock.
     */
    JrArray _readers;

/////////////////////////////// instance methods /////////////////////////////

    BlobFileValue( final JrDomain domain )
        throws ULjException
    {
        super( domain );
    }

    /**
     * Shares the same CharValue and column with the target rather than copying file contents, so
     * both values then name one file. Only after that is the target marked non-null.
     */
    private void copyTo( final BlobFileValue to )
    {
        to._filename = this._filename;
        to._filenameCol = this._filenameCol;
        to.setNotNull();
    }

    void setFilenameValue( final JrValue value )
    {
        _filename = (CharValue)value;
    }

    void setFilenameColumn( final JrColumn col )
    {
        _filenameCol = col;
    }

    int getPageSize()
    {
        return _domain.getTable().getDatabase().getConfiguration().getPageSize();
    }

    JrValue getFilenameValue()
    {
        return _filename;
    }

    void prepareForInput()
    {
        // Creates the list at most once. getBlobInputStreamInternal appends to it without a null
        // check, so this call has to come first.
        if(_readers == null) _readers = new JrArray();
    }

    /**
     * Opens the file named by the current path. An IOException is reported through
     * JrException.throwException with code -974 and the path, so the null return is reached only
     * if that call returns normally.
     */
    InputStream createInputStream() throws ULjException
    {
        InputStream input_stream = null;
        String full_filename = getFullFilename();
        try
        {
            JrFTFile f = JrFTFile.newInstance( full_filename );
            input_stream = f.openInputStream();
        }
        catch ( IOException e )
        {
            JrException.throwException( -974, full_filename );
        }
        return input_stream;
    }

    String getDirectory() throws ULjException
    {
        // The option may be null or empty, in which case generateFilename uses the bare generated
        // name with no directory.
        return _domain.getTable().getDatabase().getOption("blob_file_base_dir");
    }

    private String getFullFilename() throws ULjException
    {
        // The stored string is used as the complete path, because generateFilename already joined
        // the directory and name before storing it.
        return _filename.getStringInternal();
    }

    OutputStream createOutputStream() throws ULjException, IOException
    {
        OutputStream output_stream = null;
        // With a null filename, no file is touched and null is returned. Otherwise each call
        // generates a new name, replacing the stored path, and writes go to that file.
        if ( !_filename.isNull() )
        {
            JrFTFile f = JrFTFile.newInstance( generateFilename(getDirectory()) );
            // create() runs only when the generated file does not exist yet; the file is then
            // opened for writing either way.
            if(!f.exists())
            {
                f.create();
            }
            output_stream = f.openOutputStream(false);
        }
        return output_stream;
    }

    void setNullFilename() throws ULjException
    {
        _filename.setNull(true);
    }

    /**
     * Returns 0 for a null value. Otherwise it reads the file's length and casts the long length
     * to int.
     */
    public int getSize() throws ULjException
    {
        int size = 0;
        String full_filename;
        if ( !_filename.isNull() ) {
            full_filename = getFullFilename();
        
            try {
                    JrFTFile f = JrFTFile.newInstance( full_filename );
                    try {
                        size = (int)f.fileSize();
                    } finally {
                        f.close();
                    }
            }
            catch ( IOException e )
            {
                    JrException.throwException( -974, full_filename );
                }
        }
        return size;
    }

    /**
     * File blobs never report a copied blob id.
     */
    boolean blobIdCopied() { return false; }

    /**
     * Every pair of file blob values compares as equal.
     */
    int compareValueSameType( JrValue val ) { return 0; }

    protected void deepCopyNonNull( JrValue val ) throws ULjException
    {
        copyTo( (BlobFileValue)val );
    }

    JrValue duplicate() throws ULjException
    {
        BlobFileValue dup = new BlobFileValue( _domain );
        // A null source yields a fresh value whose filename field is null, which isNull reports as
        // null.
        if( !isNull() ) copyTo( dup );
        return dup;
    }

    void endUpdatePhase() throws ULjException {}

    public boolean isNull()
    {
        return (_filename == null) ? true : _filename.isNull();
    }

    public void setReadOnly(boolean read)
    {
        // Changes the read-only flag under the same global lock that removeInputStream uses.
        synchronized (DbMgr._databases)
        {
            super.setReadOnly(read);
        }
    }

    /**
     * Contributes no bytes to packed row storage and returns 0, since the data is kept in the
     * file.
     */
    int pack( final byte[] to,
              int off,
              final int count,
              final int limit ) throws ULjException
    {
        return 0;
    }

    int unpack( final byte[] from,
                int off,
                final int count,
                final int limit ) throws ULjException
    {
        return 0;
    }

    int unpack( final InputStream from,
                final byte[] buffer, int noOfLeftBytes,
                final int count ) throws ULjException
    {
        return 0;
    }

    /**
     * Reads chunks, each preceded by a two-byte big-endian length, and appends each chunk to a
     * newly generated file. A zero length is the normal end; running out of input before it calls
     * JrException.communicationError. The only return is -1, and the finally block closes the
     * output stream even when an exception escapes.
     */
    int unpack( final InputStream from ) throws ULjException, IOException
    {
	    boolean need_release = true;
	    OutputStream to = createOutputStream();
	    try
	    {
		byte[] buffer = null; 
		while (true)
		{
                    int b1 = from.read();
                    if (b1 == -1) break;
			
                    int b2 = from.read();
                    if (b2 == -1) break;
			
                    // Combines the two bytes into an unsigned length. For example, bytes 0x01 and
                    // 0x00 give (1 << 8) + 0 = 256 bytes in the next chunk.
                    int curr_count = ((b1 << 8) + b2) & 0xFFFF;

		    // A zero-length chunk is the terminator, and only this path clears need_release, so
		    // the loop ends without the communication error.
		    if (curr_count == 0) {
		        need_release = false;
                        break;
	            }
			
		    buffer = new byte[curr_count];
			int r = 0;
			while (r < curr_count) {
			    int n = from.read(buffer, r, curr_count - r);
			    if (n == -1) { r = -1; break; }
			    r += n;
			}
		    
		    if (r == -1) break;
		    
	            to.write( buffer );
		}

	        if (need_release)
	           JrException.communicationError();
		return -1;
	    } finally
	    {
	        to.close();
	    }
    }

    /**
     * Rejects a null filename through verifyNotNullForRead, then registers the new reader in
     * _readers so removeInputStream can drop it later.
     */
    InputStream getBlobInputStreamInternal() throws ULjException
    {
        verifyNotNullForRead();
        BlobFileInputStream blob_in = new BlobFileInputStream(this);
        _readers.append(blob_in);
        return blob_in;
        
    }
    
    /**
     * Scans from the end and removes only the first entry that is the same object as R. A reader
     * that is not in the list leaves it unchanged.
     */
    void removeInputStream(final BlobFileInputStream R)
    {
        synchronized (DbMgr._databases) {
            int count = _readers.count();
            while(count > 0)
            {
                final BlobFileInputStream n = (BlobFileInputStream)_readers.elementAt(--count);
                if(n == R)
                {
                    _readers.delete(count);
                    break;
                }
            }
        }
    }
    
    void verifyNotNullForRead() throws ULjException
    {
        if(isNull()) JrException.throwException(-1050);
    }

    public void release() throws ULjException
    {
    }

/////////////////////////// private static nested classes ////////////////////

    static int _file_no = 0;
    /**
     * Converts a file blob only to destination type 17, and only the null flag is carried over.
     * Any other destination type raises a conversion error before the null flag is set.
     */
    private static class JrPrimitiveBlobFileConverter
        extends JrValue.JrPrimitiveConverter
    {
        public final void convertPrimitive (final JrValue value_src,
					    final JrValue value_dst)
        throws ULjException
        {
            BlobFileValue src = (BlobFileValue)value_src;
            saveSrcValue (src);
            boolean new_null = src.isNull ();
            switch (value_dst.getType ())
            {
            case 17:
                break;
            default:
                JrException.throwConvErrException( value_src.getDomain(), value_dst.getDomain() );
                break;
            }
            value_dst.setNull (new_null);
        }
    } // JrPrimitiveBlobFileConverter

/////////////////////////////// private methods ///////////////////////////////

    static {
        // Registers this converter at slot 16 of the shared conversion table when the class loads.
        _table [16] = new JrPrimitiveBlobFileConverter ();
    }

    /**
     * Builds prefix, Base64 text of a 4-byte mixed value, a dot and the extension, then prepends
     * the directory with exactly one separator. The result is stored into _filename and returned.
     */
    private String generateFilename(final String directory) throws ULjException
    {
        String filename = null;
        try
        {
        	// Adds the static counter to the current millisecond time, so names generated within
        	// the same millisecond still differ.
        	long temp_file_no = new Date().getTime() + _file_no++;
        	
        	// Mix the time stamp and the counter into a 4 byte value.
        	int left = (int)temp_file_no;
        	// Rotates the low 32 bits by 16 and XORs the result with the original. For example,
        	// 0x12345678 gives right = 0x56781234, and 0x12345678 ^ 0x56781234 = 0x444C444C.
        	int right = (int)(temp_file_no << 16) + (short)(int)(temp_file_no >> 16);
        	
        	int value = left ^ right;
        	// Negation makes every value non-negative except Integer.MIN_VALUE, which stays
        	// negative.
        	if( value < 0) value = -value;
        	
        	byte[] intAsBytes = new byte[4];
        	
        	// Writes the bytes least significant first, so 0x444C444C becomes 4C 44 4C 44.
        	for ( int i=0; i< 4; i++ )
        		intAsBytes[i] = (byte)(value >> i*8);
        	        	
        	ByteArrayInputStream bis = new ByteArrayInputStream(intAsBytes);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The Base64 text of these four bytes becomes the varying middle part of the file
            // name.
            Base64.encode( bis, new OutputStreamWriter(bos), true );

            filename = _filenameCol.getFilenamePrefix() + bos.toString() + "." + _filenameCol.getFilenameExtension();
            char slash = JrFTFile.getSlash();
            // Adds the platform slash only when the directory does not already end with one. For
            // example, dir/ plus a name gives dir/name rather than dir//name.
            if(directory != null && directory.length() > 0)
            {
                char last_char = directory.charAt(directory.length() - 1); 
                if(last_char != slash)
                {
                    filename =  directory + slash + filename;
                }
                else
                    filename = directory + filename;
            }
        }
        catch (IOException e)
        {
        }
        // Once stored, the generated path is what createInputStream and getSize use, so later
        // reads see the newly written file.
        _filename.setInternal(filename);
        return filename;
    }	
}
