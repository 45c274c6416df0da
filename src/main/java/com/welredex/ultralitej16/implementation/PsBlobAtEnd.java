/*
 * Keeps a blob column value in the row buffer only as a persistent store number. Packing streams
 * this value's bytes in 1024-byte chunks into a newly opened store and then writes that store's
 * number. Unpacking reads the number back and streams the stored bytes into this value. An
 * IOException from either copy goes to blobError.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class PsBlobAtEnd extends JrBlob 
{
    
    PsBlobAtEnd( JrDomain domain ) throws ULjException
    {
        super( domain );
    }

    // the value is copied through a PsBlob in the persistent blob store
    // (both for pack and unpack)

    int pack( byte[] buffer, int offset, int length, int maxBufSize ) throws ULjException 
    {
        try
        {
            // A fresh PsBlob starts with store 0, so a null value skips the copy and packs as 0.
            PsBlob blob = new PsBlob( _domain );
            if ( !isNull() )
            {
                byte[] tmpBuf = new byte[1024];
                InputStream is = createInputStream();
                try
                {
                    OutputStream os = blob.createOutputStream();
                    try
                    {
                        while ( true )
                        {
                            int bytesRead = is.read( tmpBuf );
                            if ( bytesRead == -1 )
                                break;
                            os.write( tmpBuf, 0, bytesRead );
                        }
                    }
                    finally
                    {
                        // Closing the output stream records the byte length and may change the
                        // blob's store number, so it must finish before blob.pack writes that
                        // number.
                        os.close();
                    }
                }
                finally
                {
                    is.close();
                }
            }
            return blob.pack( buffer, offset, length, maxBufSize );
        }
        catch (IOException e) 
        {
            blobError(e);
            return 0;
        }
    }

    int unpack( byte[] buffer, int offset, int length, int maxBufSize ) throws ULjException
    {
        try
        {   
            PsBlob blob = new PsBlob( _domain );
            // PsBlob.unpack marks the blob not null only for a non-zero store number, so a stored
            // 0 leads to setNull below.
            offset = blob.unpack( buffer, offset, length, maxBufSize );
            if ( !blob.isNull() )
            {
                byte[] tmpBuf = new byte[1024];
                InputStream is = blob.createInputStream();
                try
                {
                    // The stored bytes are copied into this value through its own output stream.
                    OutputStream os = createOutputStream();
                    try
                    {
                        while ( true )
                        {
                            // The persistent input stream returns -1 only once its position
                            // reaches the stored length, which ends the loop.
                            int bytesRead = is.read( tmpBuf );
                            if ( bytesRead == -1 )
                                break;
                            os.write( tmpBuf, 0, bytesRead );
                        }
                    }
                    finally
                    {
                        os.close();
                    }
                }
                finally
                {
                    is.close();
                }
                setNotNull();
            }
            else
                setNull();
        }
        catch (IOException e) 
        {
            blobError(e);
        }
        return offset;
    }

}
