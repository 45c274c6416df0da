/*
 * Encodes a byte stream as Base64 text and decodes Base64 text back to bytes, turning each three
 * bytes into four characters through a shared static alphabet table. The three-argument encode
 * swaps that table for a variant alphabet for one call and then restores it. All methods are
 * static synchronized, so they share the class lock and no call can see another call's swap.
 * Encode and decode both read to end of input, then close the stream and the reader or writer they
 * were given.
 */
package com.welredex.ultralitej16.support;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;

public class Base64 {
    static char[] alternateBase64Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789_-".toCharArray();
    static char[] origBase64Chars      = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * This is the alphabet that encode and decode read. It differs from origBase64Chars only while
     * the three-argument encode is running.
     */
    static char[] base64Chars = origBase64Chars;

    public static synchronized void encode(InputStream inStream, Writer outWriter, boolean replacePlusAndForwardSlash)
    throws IOException
    {
        if (replacePlusAndForwardSlash) {
            base64Chars = alternateBase64Chars;
        }
        try {
            encode(inStream, outWriter);
        } finally {
            // The finally block puts the standard table back even when encoding throws, so later
            // calls never inherit the alternate alphabet.
            base64Chars = origBase64Chars;
        }
    }
    
    public static synchronized void encode(InputStream inStream, Writer outWriter)
    throws IOException 
    {
        byte[] inData = null;
        int[] inIntData ;
        
        while (true) {
            // A fresh zero-filled array is made each round, so the bytes past noRead are 0 in a
            // short final group rather than left over from the previous group.
            inData = new byte[3];
            int noRead = inStream.read(inData);
            // read may return fewer bytes than asked for, so this keeps reading until the group is
            // full or the stream ends. As a result only the last group can be partial.
            while (noRead != -1 && noRead < inData.length) {
                int n = inStream.read(inData, noRead, inData.length - noRead);
                if (n == -1) {
                    break;
                }
                noRead += n;
            }
            
            // At end of input with no bytes left in this group, both streams are closed and the
            // loop stops. Empty input therefore writes nothing.
            if (noRead == -1) {
                inStream.close();
                outWriter.close();
                break;
            }
            
            // expand byte array to int array
            inIntData = new int[inData.length];
            for (int i = 0; i < inIntData.length; i++) {
                inIntData[i] = inData[i] & 0xFF;
            }
            
            // Base64 encoding
            //
            int[] outIntData = new int[4];
            // first output value
            outIntData[0] = inIntData[0] >> 2;
            
            // second output value
            outIntData[1] = (inIntData[0] << 4 & 0x3F) | inIntData[1] >> 4;
            
            // third output value
            outIntData[2] = (inIntData[1] << 2 & 0x3F) | (inIntData[2] >> 6);
            
            // fourth output value
            outIntData[3] = inIntData[2] & 0x3F;
            
            // Encoding of partial blocks
            //
            char[] outCharData = new char[4];
            
            // For example, bytes 77, 97 (noRead 2) give the values 19, 22, 4, 0, which are 'T',
            // 'W', 'E', 'A'. The switch below turns the last one into '=', giving "TWE=".
            for (int i = 0; i < outIntData.length; i++) {
                outCharData[i] = base64Chars[outIntData[i]]; 
            }
            
            // One real byte carries data in only two characters and two bytes in three, so the
            // rest become '='. A full group of 3 keeps all four characters.
            switch (noRead) {
                case 1:
                    // one byte on last line
                    outCharData[3] = '=';
                    outCharData[2] = '=';
                    break;
                    
                case 2:
                    // two bytes on last line
                    outCharData[3] = '=';
                    break;
            }
            
            outWriter.write(outCharData);
        }
    }
    
    /**
     * Reads groups of four characters and writes up to three bytes for each, using base64Chars as
     * it stands when called.
     */
    public static synchronized void decode(Reader inReader, OutputStream outStream) throws IOException {
        char[] inData = null;
        int[] inIntData;
        byte[] outByteData;
        int noWrite;
        
        final int EQUAL_SIGN_CHAR = '=' & 0xFF;
                
        while (true) {
            // create decoding table
            int[] decodingTable = new int[256];
            
            // write the index value of Base64 into decoding table; MSB has
            //  no effect ('A' = 65 => 0, ...)
            for (int i = 0; i < 64; i++) {
                // Each alphabet character maps to its index, and so does the same code with bit
                // 0x80 set. Every other entry stays 0.
                decodingTable[base64Chars[i]] = (byte) i;
                decodingTable[base64Chars[i] | 0x80] = (byte) i;
            }
            // EQUAL_SIGN_CHAR (i.e., 61 = '=') has value -1
            decodingTable[EQUAL_SIGN_CHAR] = -1;
            // also 189 = '=' has value -1 (for that = originally had MSB)
            decodingTable[EQUAL_SIGN_CHAR | 0x80] = -1;
            
            inData = new char[4];
            int noRead = inReader.read(inData);
            while (noRead != -1 && noRead < inData.length) {
                int n = inReader.read(inData, noRead, inData.length - noRead);
                if (n == -1) {
                    break;
                }
                noRead += n;
            }

            if (noRead == -1) {
                inReader.close();
                outStream.close();
                break;
            }
               
            // The padding decides the byte count: "TQ==" gives 1, "TWE=" gives 2, and a group with
            // no '=' gives 3. '=' maps to -1, but that value is never used in a byte that gets
            // written.
            if (inData[3] == '=' && inData[2] == '=') {
                noWrite = 1;
            } else if (inData[3] == '=') {
                noWrite = 2;
            } else {
                noWrite = 3;
            }
            
            // int values of the base64 characters
            inIntData = new int[inData.length];
            
            // decode numbers
            for (int i = 0; i < inIntData.length; i++) {
                inIntData[i] = decodingTable[inData[i]];
            }
                        
            outByteData = new byte[noWrite];
            // first output value
            outByteData[0] = (byte) ((inIntData[0] << 2) | (inIntData[1] >> 4));
                        
            if (noWrite > 1) {
                // second output value
                outByteData[1] = (byte) ((inIntData[1] << 4) | (inIntData[2] >> 2));
            }
            
            if (noWrite == 3) {
                // third output value
                outByteData[2] = (byte) ((inIntData[2] << 6) | inIntData[3]);
            }
            
            // Only noWrite bytes are written, so padding adds nothing to the output.
            outStream.write(outByteData);
        }
    }
}
