package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class J2SEEncryption implements EncryptionControl {
    /**
     * Interface to implement HMAC.
     */
    static interface Hmac {
        /**
         * Initializes the value of hmacString.
         * @param hmacString String to use for HMAC
         */
        public void init(byte[] hmacString);

        /**
         * Performs HMAC on the input
         * @param buffer Bytes to calculate HMAC of.
         * @return buffer after performing HMAC.
         */
        public byte[] hmac(byte buffer[]);

        /**
         * Returns the length of the HMAC. For example, for HMACSHA1 - SHA1
         * is the underlying message digest for the HMAC and SHA1 returns 20 bytes.
         * @return Length of the HMAC in bytes.
         */
        public int getMacLength();
    }

    /**
     * Implements a Java version of HMAC-SHA1
     */
    static class HmacSHA1 implements Hmac {
        private MessageDigest md;
        private static final int BLOCK_SIZE = 64;

        // Buffers needed for HMAC
        private byte[] _key;
        private byte[] o_key_pad;
        private byte[] i_key_pad;

        public HmacSHA1() throws NoSuchAlgorithmException {
            md = MessageDigest.getInstance("SHA");
            _key = new byte[BLOCK_SIZE];
            o_key_pad = new byte[BLOCK_SIZE];
            i_key_pad = new byte[BLOCK_SIZE];
        }

        /**
         * Initializes the key and the inner and outer key pads.
         * @param key Key to use to generate HMAC.
         */
        public void init(byte[] key) {
            if(key.length > BLOCK_SIZE) {
                key = md.digest(key);
                md.reset();
            }
            System.arraycopy(key, 0, _key, 0, key.length);
            if(key.length < BLOCK_SIZE) {
                for(int i=key.length;i<BLOCK_SIZE;++i) {
                    _key[i] = 0;
                }
            }
            
            for(int i=0;i<BLOCK_SIZE;++i) {
                o_key_pad[i] = (byte)((_key[i] ^ 0x5C) & 0xFF);
                i_key_pad[i] = (byte)((_key[i] ^ 0x36) & 0xFF);
            }
        }

        public byte[] hmac(byte[] message) {
            // H(K XOR opad, H(K XOR ipad, message))

            // Input to inner message digest
            byte[] step1 = new byte[BLOCK_SIZE + message.length];

            // Output of inner message digest
            byte[] step2;

            // Input to outer message digest
            byte[] step3;

            // Output of outer message digest = output of operation.
            byte[] output;

            // Perform K XOR ipad first
            System.arraycopy(i_key_pad, 0, step1, 0, BLOCK_SIZE);
            System.arraycopy(message, 0, step1, BLOCK_SIZE, message.length);
            step2 = md.digest(step1);
            md.reset();
            
            // Perform K XOR opad and concatenate with the hashed value from above
            step3 = new byte[BLOCK_SIZE + step2.length];
            System.arraycopy(o_key_pad, 0, step3, 0, BLOCK_SIZE);
            System.arraycopy(step2, 0, step3, BLOCK_SIZE, step2.length);
            output = md.digest(step3);

            // Reset to start again.
            md.reset();
            
            return output;
        }

        /**
         * @return Length of the HMAC in bytes.
         */
        public int getMacLength() {
            return md.getDigestLength();
        }
    }

    /*
    Password based key derivation (PBKDF2), as documented in rfc 2898

Input: 
  P = password, an octet string
  S = salt, an octet string 
  c = iteration count, a positive integer
  dkLen = intended length in octets of derived key,
          a positive integer, (dkLen <= (2**32 - 1) * hLen)
Output:
  DK = derived key, a dkLen-long octet string  

1. If dkLen > (2**32 - 1) * hLen, output "derived key too long" and stop.
2. Let l be the number of hLen-long blocks in the derived key,
   rounding any fractional part up to the next integer:
   l = ceiling(dkLen / bLen)
3. Let r be the number of octets in the last block:
   r = dkLen - (l - 1) * bLen
4. For each block Ti of the l derived-key blocks,
   apply the underlying PRF function to the password P and the
   concatenation of the salt S and the block index i:
   Ti = F (P, S, c, i)
   Here i is an octet string of length 4, encoding the index i
   as a big-endian 32-bit word.
5. Concatenate the blocks and extract the first dkLen octets to
   produce a dkLen-long derived key DK:
   DK = T1 || T2 ||  ...  || Tl<0..r-1>
6. Output the derived key DK.
     */
    private static byte[] deriveKey(byte[] passwordB, byte[] salt, int iterations, int dkLen) throws NoSuchAlgorithmException {

        Hmac prf = new HmacSHA1();
        prf.init(passwordB);
        
        // step 2
        int l = 0;
        if (dkLen % prf.getMacLength() == 0) {
            l = dkLen / prf.getMacLength();
        } else {
            l = dkLen / prf.getMacLength() + 1;
        }
        
        // step 3
        int r = dkLen - (l-1)*prf.getMacLength();
        
        //step 4
        byte[] derivedKey = new byte[l*prf.getMacLength()]; //this is the final derived key, dk
        
        int dkIndex = 0;
        for (int i=1;i<=l; i++) {
            F(derivedKey,dkIndex,prf,salt,iterations,i);
            dkIndex += prf.getMacLength();
        }
        
        // steps 5 and 6
        if (r < prf.getMacLength()){
            byte[] tmp = new byte[dkLen];
            System.arraycopy(derivedKey,0,tmp,0,dkLen);
            return tmp;
        } else {
            return derivedKey;
        }
    }

    /*
      Description: 
      F (P, S, c, i) = U1 \xor U2 \xor ... \xor Uc

      where

      U1 = PRF (P, S || INT (i)) ,
      U2 = PRF (P, U1) ,
      ...
      Uc = PRF (P, Uc-1) .

      Here, INT (i) is a four-octet encoding of the integer i, most significant octet first. 

      Input: 
      P   password, an octet string 
      S   salt, an octet string 
      c   iteration count, a positive integer 
      i   block index 

      Output: 
      T_i   i-th block of derived key 
    */
    private static void F(byte[] res, int index, Hmac prf, byte[] salt, int c, int i) {
        byte[] tau = new byte[prf.getMacLength()];
        byte[] tmp = new byte[salt.length + 4];
        System.arraycopy(salt, 0, tmp, 0, salt.length);
        INT(tmp, salt.length, i);
        for (int index2=0; index2<c; index2++) {
            tmp = prf.hmac(tmp);
            xor(tau, tmp);
        }
        System.arraycopy(tau, 0, res, index, tau.length);
    }

    // xor on all bytes in x with y
    private static void xor(byte[] x, byte[] y) {
        for (int i=0; i<x.length; i++) {
            x[i] = (byte)(x[i] ^ y[i]);
        }
    }

    // puts an int in big-endian form into buf starting at index
    private static void INT(byte[] buf, int index, int i) {
        //big-endian form of a 32 bit two's complement number
        buf[index + 0] = (byte)(i / (256*256*256));
        buf[index + 1] = (byte)(i / (256*256));
        buf[index + 2] = (byte)(i / (256));
        buf[index + 3] = (byte) i;
    }

    private Rijndael _cipher;
    private int _block_length;

    // Initialization vector
    private byte[] _iv;
    
    // plain text
    private byte[] _pt;
    
    // cipher text
    private byte[] _ct;
    
    public void setIV(int tableId, int extraId) 
            throws ULjException 
    {
        // reset _pt
        Utility.zeroByteArray(_pt, 0, _block_length);
        
        // first offset contains table id
        _pt[0] = (byte) tableId;
        _pt[1] = (byte)(tableId >> 8);
        _pt[2] = (byte)(tableId >> 16);
        
        // second offset contains extra id
        _pt[3] = (byte) extraId;
        _pt[4] = (byte)(extraId >> 8);

        // compute iv by encrypting to get desired byte order
        _cipher.encrypt(_pt, _iv);
    }
    
    public void decrypt(int offset, byte[] src, byte[] dest, int len) throws ULjException {
        int l=0;
        if(offset==0) {
            l += (_block_length*2);
            System.arraycopy(src, 0, dest, 0, _block_length*2);
        }
        for(;l<len;l+=_block_length) {
            System.arraycopy(src, l, _ct, 0, _block_length);
            _cipher.decrypt(_ct,_pt);
            xor(_pt, _iv);
            System.arraycopy(_pt, 0, dest, l, _block_length);
            System.arraycopy(_ct, 0, _iv, 0, _block_length);
        }
    }

    public void encrypt(int offset, byte[] src, byte[] dest) throws ULjException {
        int l=0;
        if(offset==0) {
            l += (_block_length*2);
            System.arraycopy(src, 0, dest, 0, _block_length*2);
        }
        for(;l<src.length;l+=_block_length) {
            System.arraycopy(src, l, _pt, 0, _block_length);
            xor(_pt, _iv);            
            _cipher.encrypt(_pt, _ct);
            System.arraycopy(_ct, 0, dest, l, _block_length);
            System.arraycopy(_ct, 0, _iv, 0, _block_length);
        }       
    }

    public void initialize(String passwordString) throws ULjException {
        try {
            // Placeholder salt value
            byte[] salt  = {0, 0, 0, 0, 0, 0, 0, 0};
            byte[] pbkey = deriveKey(passwordString.getBytes("UTF-8"), salt, 2000, 32);
            _cipher = new Rijndael();
            _cipher.makeKey(pbkey, 256);
        
            _block_length = 16;
            _iv = new byte[_block_length];
            _pt = new byte[_block_length];
            _ct = new byte[_block_length];
        } catch(Exception e) {
            JrException.throwException(-984);
        }
    }
}
