/*
 * Wraps the platform AES cipher in ECB mode without padding, so each call turns exactly one
 * 16-byte block into one; makeKey must run before encrypt or decrypt, since both use the ciphers
 * it creates.
 */
package com.welredex.ultralitej16.implementation;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * One AES (Rijndael, 128-bit block) block cipher step; J2SEEncryption does the chaining.
 */
final class Rijndael {

    private Cipher _encrypt;
    private Cipher _decrypt;

    void makeKey(byte[] key, int keyBits) throws java.security.GeneralSecurityException {
        // Uses keyBits / 8 bytes of key from offset 0, so 128 bits takes the first 16 bytes.
        SecretKeySpec spec = new SecretKeySpec(key, 0, keyBits / 8, "AES");
        _encrypt = Cipher.getInstance("AES/ECB/NoPadding");
        _encrypt.init(Cipher.ENCRYPT_MODE, spec);
        _decrypt = Cipher.getInstance("AES/ECB/NoPadding");
        _decrypt.init(Cipher.DECRYPT_MODE, spec);
    }

    void encrypt(byte[] in, byte[] out) {
        crypt(_encrypt, in, out);
    }

    void decrypt(byte[] in, byte[] out) {
        crypt(_decrypt, in, out);
    }

    private static void crypt(Cipher cipher, byte[] in, byte[] out) {
        try {
            // Only in[0..15] is processed and written to the start of out.
            cipher.doFinal(in, 0, 16, out, 0);
        } catch (java.security.GeneralSecurityException e) {
            // Checked cipher failures become unchecked, so callers declare nothing.
            throw new IllegalStateException(e);
        }
    }
}
