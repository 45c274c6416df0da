package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

/**
 * Simple scrambling routine: bytes are XORed with a rolling value derived
 * from a seed computed from the key.
 * @hide
 */
public class Obfuscation implements EncryptionControl {

    int _seed;

    private void transform( int index, byte[] src, byte dst[], int dst_len )
    {
        final int bit_rotate_amt = 93;  // step added to the XOR value per byte
        int bit_rotate = (_seed + index) % 256;

        for( int i = 0; i < dst_len; i++ )
        {
            dst[i] = (byte)(bit_rotate ^ src[i]);
            bit_rotate = (bit_rotate + bit_rotate_amt) % 256;
        }
    }

    public void setIV( int ivLow, int ivHigh )
        throws ULjException
    {
        // no need to implement for obfuscation
    }

    public void decrypt( int pos, byte[] src, byte[] dst, int len )
        throws ULjException
    {
        transform( pos, src, dst, len );
    }

    public void encrypt( int pos, byte[] src, byte dst[] )
        throws ULjException
    {
        transform( pos, src, dst, dst.length );
    }

    public void initialize( String par )
        throws ULjException
    {
        byte[] key = null;
        try
        {
            key = par.getBytes("UTF-8");
        }
        catch (Exception e)
        {
            JrException.throwException( -984 );
        }

        // The seed is the XOR of all key bytes.
        _seed = 0;
        for( int i = key.length; --i >= 0; )
            _seed = _seed ^ key[i];
    }
    
}
