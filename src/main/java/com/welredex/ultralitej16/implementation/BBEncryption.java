/*
 * BlackBerry encryption control that runs block encryption and decryption through CBC encryptor
 * and decryptor engines, keeping the block length, initialization vector and plaintext and
 * ciphertext buffers as shared state. Keys are derived from a password and salt over an iteration
 * count, with the keyed hash reached through the nested Hmac interface.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

import net.rim.device.api.crypto.CBCDecryptorEngine;
import net.rim.device.api.crypto.CBCEncryptorEngine;
import net.rim.device.api.crypto.SHA1Digest;

/**
* BlackBerry implementation of the EncryptionControl interface.
*/
public final class BBEncryption implements EncryptionControl
{
    public BBEncryption()
    {
    }
    
    private CBCEncryptorEngine _encryptor;
    private CBCDecryptorEngine _decryptor;
    private int _block_length;
    private byte[] _iv;
    private byte[] _pt ;
    private byte[] _ct;

	/**
	 * Takes the password bytes, the salt, the iteration count and how many keys to produce, and
	 * returns the derived key material as a single byte array.
	 */
	private static native byte[] deriveKey( byte[] password, byte[] salt, int num_iterations, int key_count );
    
    /**
    * interface Hmac to isolate classes SHA1Digest, 
    *  MacEngine from code in method deriveKey
    */
	interface Hmac { void init(byte[] key); byte[] hmac(byte[] data); int getMacLength(); }
	/**
	 * SHA-1 variant of Hmac; BLOCK_SIZE of 64 is the SHA-1 block length, which is the size HMAC
	 * pads keys to before building the inner and outer pads.
	 */
	static class HmacSHA1 implements Hmac {
		
		public HmacSHA1()
		{
		}
		
		public native void init(byte[] key);
		
		public native byte[] hmac(byte[] data);
	
		public native int getMacLength();
		
		private static final int BLOCK_SIZE = 64;
		private SHA1Digest md;
		private byte[] _key;
		private byte[] o_key_pad;
		private byte[] i_key_pad;
	}
	
	/**
	 * Helpers for key derivation: F fills result from offset for the key numbered keyidx using the
	 * given Hmac, while xor and INT work on raw byte buffers.
	 */
	private static native void F( byte salt[], int num_iterations, Hmac algo, byte result[], int offset, int keyidx );
	private static native void xor( byte result[], byte accum[] );
	private static native void INT( byte buffer[], int offset, int keyidx );
	
	
	/**
	 * The IV is read from ct starting at iv_offset rather than passed separately.
	 */
	public native void decrypt(int key_id, byte[] ct, byte[] pt, int iv_offset) throws ULjException;

	public native void encrypt(int key_id, byte[] pt, byte[] iv_ct) throws ULjException;

	public native void initialize(String str) throws ULjException;
	
	public native void setIV(int ivx, int iv_length) throws ULjException;

}
