/*
 * Static helpers for a compact byte format: fixed-width little- or big-endian numbers, 7-bit
 * variable-length integers, length-prefixed UTF-8 strings and bit maps, plus binary search,
 * comparisons and argument checks. The buffer-based pack and unpack routines each store the offset
 * just past the bytes they touched in one shared static field, read back through getNextOffset, so
 * a caller must read it before the next such call. A pack call given a null buffer writes nothing
 * but still returns the byte count and advances that offset, which lets callers size a buffer
 * before filling it.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

// {{ Class Utility
class Utility {

	/**
	 * Offset just past the last buffer packed or unpacked; there is one value for the whole class,
	 * so every buffer-based pack or unpack call overwrites it, and the stream-based
	 * unpackRowpackedLong leaves it unchanged.
	 */
	private static int _next_offset;
	
	static final boolean LOG_DOWNLOAD = false;
	static final boolean LOG_SYNC_ON = false;
	static final boolean LOG_ON = false;
	/**
	 * The log overloads have empty bodies, so calls to them do nothing beyond evaluating their
	 * arguments.
	 */
	static void log(String message)
    {
	}
    
    static void log(String message, JrRow row)
    {
    }
    
    static void log(String message, int tableId, byte[] colData, short off, int len)
    {
    }
    
    static String ABOUT_TO_COMPLETE_DOWNLOAD = null;
    static String DOWNLOAD_COMPLETED = null;
    static String COL_ = null;
    static String _IN_NULL = null;
    static String BLOB_ID_ = null;
    static String _V__ = null;
    static String _V_BINARY = null;    
	static String SQ = null;    
    static String UPSERT = null;    
    static String APPLYING_UPSERT_NEW= null;
    static String UPSERT_NO_OLD_ROW= null;
    static String UPSERT_OLD_ROW= null; 

	static StringBuffer allocateStringBuffer() {
		return new StringBuffer();
	}
	

        /**
         * Needs s sorted ascending; returns a matching index, or -1 minus the insertion point. For
         * s = {10, 20, 30} and key 25: m=1 moves l to 2, then m=2 moves u to 1, so it returns -3,
         * meaning insert at index 2.
         */
        static int binarySearch(int[] s, int key) {
            
            int l = 0;
            int u = s.length - 1;
            
            while (l <= u) {
                int m = (l + u) >> 1;
                int x = s[m];
                
                if (key < x) {
                    u = m - 1;
                } else if (key > x) {
                    l = m + 1;
                } else {
                    return m;
                }
            }
            
            return -1 - l;
        }

	/**
	 * diffPt is an absolute end offset in rights, not a length; returns the unsigned difference of
	 * the first unequal byte pair, or 0 when the range is equal or empty. Masking with 0xff makes
	 * 0x80 versus 0x7F give 128-127=1 rather than a negative result.
	 */
	static int compareBinary(byte[] lefts, int leftOff, byte[] rights, int rightOff, int diffPt) {
		int result = 0;
		while (rightOff < diffPt) 
		{
			result = (lefts[leftOff] & 0xff) - (rights[rightOff] & 0xff);
			if (result != 0)
				break;
			leftOff++;
			rightOff++;
		}
		return result;
	}
	
	/**
	 * The shorter string is treated as padded with char 0, so "ab" versus "abc" compares 0 with
	 * 'c' and is negative. Chars are lowercased only after a raw mismatch, and the result is the
	 * difference of the lowercased chars.
	 */
	static int compareToIgnoreCase(String string1, String string2) {
		char char1;
		char char2;
		int result;
		int len1;
		int len2;
		int firstUnequalPt;
		
		len1 = string1.length();
		len2 = string2.length();
		firstUnequalPt = 0;
		
		while (true) {
			if (firstUnequalPt >= len1) {
				if (firstUnequalPt >= len2) {
					result = 0;
					break;
				}
				char1 = 0;
			}
			else {
				char1 = string1.charAt(firstUnequalPt);
			}
			if (firstUnequalPt >= len2) {
				char2 = 0;
			}
			else {
				char2 = string2.charAt(firstUnequalPt);
			}
			if (char1 != char2) {
				char1 = Character.toLowerCase(char1);
				char2 = Character.toLowerCase(char2);
				if (char1 != char2) {
					result = char1 - char2;
					break;
				}
			}
			firstUnequalPt++;
		}
		return result;
	}

	static int getNextOffset() {
                return _next_offset;
        }
	
	/**
	 * Walks the name from its last char to its first, mixing each char with the hash shifted left
	 * 4 and right 12; an empty name hashes to 0, and "a" gives 0 ^ (97 + 0) ^ 0 = 97.
	 */
	static int hash(String name) {
		int result;
		int hash;
		int ltr;

		hash = 0;
		for (int i = name.length(); i > 0; ) {
			hash ^= (ltr = name.charAt(--i)) + (hash << 4) ^ (hash >> 12);
		}
		result = hash;
		return result;
	}

	/**
	 * Only newline, tab and space count; carriage return and other whitespace return false.
	 */
	static boolean isSpace(int ch) {

		switch (ch) {
			case '\n':
			case '\t':
			case ' ':
			return true;

		}
		return false;
	}

	/**
	 * A null name fails with -1277, an empty one with -735 and one longer than 128 chars with
	 * -250; otherwise the same name is returned.
	 */
	static String validateIdentifier(int msgId, String name) throws ULjException {
		verifyParameterNotNullOrEmpty(msgId, name);
		if (name.length() > 128) {
			JrException.throwException(-250, name);
		}
		return name;
	}

	static void verifyNotZero(int msgId, int x) throws ULjException {
		if (0 == x) {
			JrException.throwException(-735, msgId);
		}
	}

	static void verifyParameterNotNull(int msgId, Object ob) throws ULjException {
		if (null == ob) {
			JrException.throwException(-1277, msgId);
		}
	}

	static void verifyParameterNotNullOrEmpty(int msgId, String name) throws ULjException {
		verifyParameterNotNull(msgId, name);
		verifyNotZero(msgId, name.length());
	}
    
    //Pack routines store data into a buffer and return the number of bytes packed.
    //If the buffer is null nothing is written, but the same byte count is returned,
    //so a call with a null buffer can be used to compute the space required.
    
    static int packByte (byte[] buffer, int ioffset, byte bval) {
        if (null != buffer) {
            buffer[ioffset + 0] = bval;
        }
        _next_offset = ioffset + (Byte.SIZE/8);
        return (Byte.SIZE/8);
    }
    
    static int packBytes (byte[] buffer, int ioffset, byte[] bval, int size) {
        // Only the low 16 bits of size are used, so a size of -1 copies 65535 bytes and 0x10005
        // copies 5.
        int sizeInt = size & 0xffff;
	if (null != buffer) {
            System.arraycopy(bval, 0, buffer, ioffset, sizeInt);
        }
        _next_offset = ioffset + sizeInt;
        return sizeInt;
    }
    
    static int packDouble (byte[] buffer, int ioffset, double val) {
        return packDouble(buffer, ioffset, val, false);
    }
    
    /**
     * fc must match the flag later given to unpackDouble, since the two settings lay the eight
     * bytes out in opposite orders.
     */
    static int packDouble (byte[] buffer, int ioffset, double val, boolean fc) {
        if (null != buffer) {
            long lval = Double.doubleToLongBits (val);
            //store big-endian, or little-endian when fc is set
            for (int j = 0; j < (Double.SIZE/8); j++) {
                if (fc) {
                    buffer[ioffset + j] = (byte) ((lval>>(j * 8)) & 0xFF);
                } else {
                    buffer[ioffset + ((Double.SIZE/8)-1) - j] = (byte) ((lval>>(j * 8)) & 0xFF);
                }
            }
        }
        _next_offset = ioffset + (Double.SIZE/8);
        return (Double.SIZE/8);
    }
    
    /**
     * Stores the float bits most significant byte first, unlike packInt, packShort and packLong;
     * unpackFloat reads this same order.
     */
    static int packFloat (byte[] buffer, int ioffset, float val) {
        if (null != buffer) {
            int ival = Float.floatToIntBits (val);
            buffer[ioffset + 0] = (byte) ((ival >> 24) & 0xFF);
            buffer[ioffset + 1] = (byte) ((ival >> 16) & 0xFF);
            buffer[ioffset + 2] = (byte) ((ival >> 8) & 0xFF);
            buffer[ioffset + 3] = (byte) ((ival >> 0) & 0xFF);
        }
        _next_offset = ioffset + (Float.SIZE/8);
        return (Float.SIZE/8);
    }
    
    /**
     * Least significant byte first; the two-argument unpackInt, which passes bIntelOrder true,
     * reads this order back.
     */
    static int packInt (byte[] buffer, int ioffset, int val) {
        if (null != buffer) {
            buffer[ioffset + 0] = (byte)  ((val >> 0) & 0xFF);
            buffer[ioffset + 1] = (byte)  ((val >> 8) & 0xFF);
            buffer[ioffset + 2] = (byte) ((val >> 16) & 0xFF);
            buffer[ioffset + 3] = (byte) ((val >> 24) & 0xFF);
        }
        _next_offset = ioffset + (Integer.SIZE/8);
        return (Integer.SIZE/8);
    }
    
    static int packLong (byte[] buffer, int ioffset, long val) {
        if (null != buffer) {
            buffer[ioffset + 0] = (byte) ((val >> 0) & 0xFF);
            buffer[ioffset + 1] = (byte) ((val >> 8) & 0xFF);
            buffer[ioffset + 2] = (byte) ((val >> 16) & 0xFF);
            buffer[ioffset + 3] = (byte) ((val >> 24) & 0xFF);
            buffer[ioffset + 4] = (byte) ((val >> 32) & 0xFF);
            buffer[ioffset + 5] = (byte) ((val >> 40) & 0xFF);
            buffer[ioffset + 6] = (byte) ((val >> 48) & 0xFF);
            buffer[ioffset + 7] = (byte) ((val >> 56) & 0xFF);
        }
        _next_offset = ioffset + (Long.SIZE/8);
        return (Long.SIZE/8);
    }
    
    static int packShort (byte[] buffer, int ioffset, short val) {
        if (null != buffer) {
            buffer[ioffset + 0] = (byte) ((val >> 0) & 0xFF);
            buffer[ioffset + 1] = (byte) ((val >> 8) & 0xFF);
        }
        _next_offset = ioffset + (Short.SIZE/8);
        return (Short.SIZE/8);
    }
    
	//returns the number of bytes packed
    public static int packRowpackedLong (byte[] buffer, int ioffset, long val, boolean absVal, int mincount) {
        // Emits 7 bits per byte, lowest group first, setting 0x80 on each byte that has more to
        // follow. For 300: 300 & 0x7F = 44 gives 0xAC with the flag, then 2 gives 0x02, two bytes.
        // The unsigned shift means a negative value without absVal takes 10 bytes.
        byte b;
        int byteCount = 0;
        if (absVal && val < 0) {
            val = -val;
        }
        do {
            byteCount++;
            b = (byte) (val & 0x7F);
            val = val >>> 7;
            if (0 != val) {
                b = (byte) ((b | 0x80)  & 0xff);
            }
            if (null != buffer) {
                buffer[ioffset] = b;
            }
            ioffset++;
        } while (0 != val);
        
        // Pads a short encoding to mincount bytes by setting the continuation flag on the previous
        // last byte and appending a zero group, which decodes to the same value; 5 with mincount 3
        // becomes 0x85 0x80 0x00.
        while (byteCount < mincount) {
            if (null != buffer) {
                buffer[ioffset - 1] = (byte) ((buffer[ioffset - 1] | 0x80) & 0xff);
                buffer[ioffset] = 0;
            }
            ioffset++;
            byteCount++;
        }
        _next_offset = ioffset;
        return byteCount;
    }

	public static int packRowpackedLong (byte[] buffer, int ioffset, long val, boolean absVal) {
		return packRowpackedLong(buffer, ioffset, val, absVal, 0);
	}
    
    static int packString (byte[] buffer, int ioffset, char[] str, int str_size) {
        // Leaves 3 bytes for a length prefix, encodes the chars after it and then writes the UTF-8
        // byte count there, padded to exactly 3 bytes so the prefix size is known in advance. The
        // inner packRowpackedLong overwrites the shared offset, so it is set again afterwards. For
        // "hi", len is 5 and the prefix is 0x82 0x80 0x00.
        int loc = ioffset + 3;
        
        for (int i = 0; i < str_size; i++) {
            loc = UTF8Support.Utf8Encode(str[i], buffer, loc);
        }
        int len = (loc - ioffset);
        packRowpackedLong(buffer, ioffset, (len - 3), false, 3);
        _next_offset = ioffset + len;
        return len;
    }
    
    static void throwIOException (ULjException ex) throws IOException 
    {
        // Only the message is carried over to the IOException.
        throw new IOException(ex.getMessage());
    }    
    
    //Unpack routines read data back from a buffer
    static byte unpackByte (byte[] buffer, int ioffset) {
        byte ret = buffer[ioffset + 0];
        _next_offset = ioffset + (Byte.SIZE/8);
        return ret;
    }
        
    static int unpackBytes (byte[] buffer, int ioffset, byte[] output, int len) {
	System.arraycopy(buffer, ioffset, output, 0, len);
        _next_offset = ioffset + len;
        return len;
    }
    
    static double unpackDouble (byte[] buffer, int ioffset)
    {
        return unpackDouble(buffer, ioffset, false);
    }
    
    static double unpackDouble (byte[] buffer, int ioffset, boolean fc) {
        double d;
        long temp = 0;
        // Shifts in one byte per pass, so the first byte read becomes the most significant;
        // without fc that is buffer[ioffset], matching packDouble's default layout, while fc
        // starts from the last byte.
        for (int j = 0; j < (Double.SIZE/8); j++) {
            temp <<= 8;
            if (fc) {
                temp += (buffer[ioffset + ((Double.SIZE/8)- 1) - j]  & 0xff);
            } else {
                temp += (buffer[ioffset + j]  & 0xff);
            }
        }

        d = Double.longBitsToDouble(temp);
        _next_offset = ioffset + (Double.SIZE/8);
        return d;
    }
    
    static float unpackFloat (byte[] buffer, int ioffset) {
        float f;
        int temp = 0;
        
        temp += (buffer[ioffset + 0] & 0xff) << 24;
        temp += (buffer[ioffset + 1] & 0xff) << 16;
        temp += (buffer[ioffset + 2] & 0xff) << 8;
        temp += (buffer[ioffset + 3] & 0xff);
        f = Float.intBitsToFloat(temp);
        _next_offset = ioffset + (Float.SIZE/8);
        return f;
    }

    static int unpackInt (byte[] buffer, int ioffset)
    {
        return unpackInt(buffer, ioffset, true);
    }
    
    /**
     * bIntelOrder true reads least significant byte first, matching packInt; false reads most
     * significant first.
     */
    static int unpackInt (byte[] buffer, int ioffset, boolean bIntelOrder) {
        int temp = 0;

        _next_offset = ioffset + (Integer.SIZE/8);
        if (bIntelOrder == true)
        {
            temp = ((buffer[ioffset + 0] &  0xff)<< 0);
            temp = temp + ((buffer[ioffset + 1 ] &  0xff) << 8);
            temp = temp + ((buffer[ioffset + 2] &  0xff) << 16);
            temp += ((buffer[ioffset + 3] &  0xff) << 24);
        }
        else
        {
            temp = ((buffer[ioffset + 3] &  0xff)<< 0);
            temp += ((buffer[ioffset + 2] &  0xff) << 8);
            temp += ((buffer[ioffset + 1] &  0xff) << 16);
            temp += ((buffer[ioffset + 0] & 0xff) << 24);
        }
        return temp;
    }
    static long unpackLong (byte[] buffer, int ioffset) {
        long temp = 0;
        for (int i = 0; i < (Long.SIZE/8); i++) {
            // The cast to long comes before the shift, because an int shifted by 32 or more would
            // wrap its shift count and corrupt the upper four bytes.
            temp = temp + (((long)(buffer[ioffset + i] & 0xff)) << 8 * i);
        }
        _next_offset = ioffset + (Long.SIZE/8);
        return temp;
    }
    
    /**
     * Reads least significant byte first; the cast back to short keeps the sign, so 0xFF 0xFF
     * gives -1, while unpackUShort gives 65535.
     */
    static short unpackShort (byte[] buffer, int ioffset) {
        int temp;
        temp = buffer[ioffset + 0] & 0xff;
        temp +=  (((int) buffer[ioffset + 1] & 0xff)) << 8;
        _next_offset = ioffset + (Short.SIZE/8);
        return (short) temp;  
    }
    
    /**
     * Ends at the first byte whose 0x80 flag is clear, meaning b equals its masked value c, and
     * adds each 7-bit group at shifts 0, 7, 14 and so on. For example, 0xAC 0x02 decodes to 44 +
     * (2 << 7) = 300.
     */
    static long unpackRowpackedLong (byte[] buffer, int ioffset) {
        int count = 0;
        byte b;
        byte c;
        long temp = 0;
        
        do {
            b = buffer[ioffset++];
            c = (byte)(b & 0x7F);
            temp = temp + (((long) c) << count);
            count += 7;
        } while (b != c);
        _next_offset = ioffset;
        return temp;
    }

    static void readFully (InputStream is, byte[] buffer, int length) throws IOException {
        // Loops because read may return fewer bytes than asked; end of stream before length bytes
        // raises EOFException, and bytes are always stored from index 0.
        for (int done = 0, n; done < length; done += n) {
            if ((n = is.read(buffer, done, length - done)) < 0) {
                throw new EOFException();
            }
        }
    }

    /**
     * Same decoding as the buffer version, but each byte comes from the stream, end of stream
     * raises EOFException, and the shared offset is left untouched.
     */
    static long unpackRowpackedLong (InputStream is) throws IOException {
        long count = 0;
        int x;
        long y;
        long temp = 0;

        do {
            x = is.read();
            if (x == -1) {
                throw new EOFException();
            }
            y = (long)(x & 0x7F);
            temp += (y<<count);
            count += 7;
        } while (x != y);
        return(temp);
    }    
    static String unpackString (byte[] buffer, int UTF8L_ioffset) {
	StringBuffer buf;
	
        // The prefix holds a UTF-8 byte count, not a char count; the decoder reads the offset that
        // unpackRowpackedLong stored to find where the encoded chars start.
        int len = ((int)unpackRowpackedLong(buffer, UTF8L_ioffset)) & 0xffff;
        UTF8L_ioffset = _next_offset;

        int ch = 0x20;
        int curr = 0;
		buf = new StringBuffer(len);
        int useBytes;

	int limit = len;
	
        // Advances by the encoded size of each decoded char until len bytes are consumed; the
        // buffer's capacity of len is at least the char count, since every char takes at least one
        // byte.
        while (curr < limit) {
            ch = UTF8Support.Utf8Decode(buffer, UTF8L_ioffset + curr);
            useBytes = UTF8Support.Utf8Size((char)ch);
            curr += useBytes;
            buf.append((char)ch);
        }
        _next_offset = UTF8L_ioffset + len;
        return(buf.toString());
    }
    
    /**
     * Decodes like the String variant but writes into the CharValue's array and returns the number
     * of chars decoded; when getData returns null the chars are only counted.
     */
    static int unpackString (byte[] buffer, int UTF8L_ioffset, CharValue chv) throws ULjException {
        int len = ((int)unpackRowpackedLong(buffer, UTF8L_ioffset)) & 0xffff;
        UTF8L_ioffset = _next_offset;

		chv.allocate(len);

		char [] char_arr = chv.getData();
        int ch = 0x20;
        int curr = 0;
        int li = 0;
        int useBytes;

    	int limit = len;
    	
        while (curr < limit) {
            ch = UTF8Support.Utf8Decode(buffer, UTF8L_ioffset+curr);
            useBytes = UTF8Support.Utf8Size((char)ch);
            curr += useBytes;
            if (null != char_arr) {
            	char_arr[li] = (char) ch;
            }
            li++;
        }
        _next_offset = UTF8L_ioffset + len;
        return(li);
    }
    
    static int unpackUShort (byte[] buffer, int ioffset) {
        short sret;
        int iret;
        
        sret = unpackShort(buffer, ioffset);
        _next_offset = ioffset + (Short.SIZE/8);
        // Masking undoes the sign extension of unpackShort, giving a value from 0 to 65535.
        iret = sret & 0xffff;
        return iret;

    }

    /**
     * Validates the index and count values specified by a caller to read or
     * write data from/to an array.
     */
    static void validateArrayBounds(int total, int index, int count) {
		// With total 10, index 8 and count 2 passes, while count 3 throws because 8 + 3 exceeds
		// 10.
		if (count < 0 || index < 0 || index + count > total) {
			throw new java.lang.IndexOutOfBoundsException();
		}
	}

    static void validateOrdinal(int ordinal, int count) throws ULjException {
        // Ordinals are 1-based, so the valid range is 1 to count; 0 or count + 1 fails with -735.
        if (ordinal > count || ordinal < 1) {
            JrException.throwException(-735, ordinal);
		}
    }
    
    static void zeroByteArray(byte[] a, int from, int to) {
    	// The end index is exclusive, as in Arrays.fill.
    	Arrays.fill(a,from,to,(byte)0);
    }

    static void zeroByteArray(byte[] a, int from) {
    	zeroByteArray(a, from, a.length);
    }

	static void zeroByteArray(byte[] a) {
		zeroByteArray(a, 0, a.length);
	}

    static void setBit(byte[] bits, int startByte, int bitNumber, boolean value)
    {
        if (null != bits) {
            // Bits are numbered from the low bit of each byte: bitNumber 10 touches byte
            // startByte+1 with mask 0x04. A null array is ignored, but getBit has no such check.
            int arrayByte = bitNumber/8;
            int bitNumberInByte = bitNumber & 7; // ie modulo 8
            if (value)
            {
                // set the bit value to 1
                bits[startByte+arrayByte] |= (1 << bitNumberInByte);
            }
            else
            {
                // set the bit value to 0
                bits[startByte+arrayByte] &= 0xff ^ (1 << bitNumberInByte);
            }
        }
    }

    static boolean getBit(byte[] bits, int startByte, int bitNumber)
    {
        return (0 != (bits[startByte + (bitNumber/8)] & (1 << (bitNumber & 7)))) ;
    }

}
// }} end Class Utility
