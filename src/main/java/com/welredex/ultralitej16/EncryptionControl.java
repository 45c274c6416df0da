/*
 * A pluggable cipher. initialize receives the database key, and encrypt, decrypt and setIV work on
 * byte arrays selected by an int index.
 */
package com.welredex.ultralitej16;

public interface EncryptionControl {
	public void initialize (final String databaseKey) throws ULjException;
	public void encrypt(int index, final byte input[], final byte output[])  throws ULjException;
	public void decrypt(int index, final byte input[], final byte output[], int size)  throws ULjException;
	public void setIV(int index, int offset)  throws ULjException;
}
