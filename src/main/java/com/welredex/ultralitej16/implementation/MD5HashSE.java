/*
 * Wraps a JDK MessageDigest for MD5: update feeds byte ranges, and digest returns the hash and
 * resets the digest for the next message.
 */
package com.welredex.ultralitej16.implementation;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

final class MD5HashSE extends MD5Hash {

    private MessageDigest _md;

    MD5HashSE() {
        try {
            _md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
        }
    }

    byte[] digest() {
        return _md.digest();
    }

    void update(byte[] toEncrypt, int externOffset, int length) {
        _md.update(toEncrypt, externOffset, length);
    }
}
