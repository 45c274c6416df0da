/*
 * Abstract MD5 hasher whose factory always returns the MessageDigest-backed MD5HashSE
 * implementation.
 */
package com.welredex.ultralitej16.implementation;

public abstract class MD5Hash {
    static MD5Hash getInstance() {
        return new MD5HashSE();
    }
    
    abstract byte[] digest();
    abstract void update(byte[] toEncrypt, int externOffset, int length);

}
