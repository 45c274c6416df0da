/*
 * Converts single 16-bit chars to and from UTF-8 sequences of one to three bytes, and counts bytes
 * or characters. The encoder and the sizing methods agree on each char's length.
 */
package com.welredex.ultralitej16.implementation;

/**
 * Class supporting routines for the conversion between UTF-8 and UCS-2
 */
class UTF8Support {
    static char Utf8Decode(byte[] buffer, int startAt) {
        char unicode = (char) ((int) buffer[startAt] & 0xff);
        if (unicode > 0x7f) {
	    // The lead byte decides the length. The bytes that follow are read without bounds checks,
	    // so the buffer must hold the whole sequence. Example: 0xC3 0xA9 gives (0x03<<6)|0x29 =
	    // 0xE9.
	    final char b1 = (char) ((int) buffer[startAt+1] & 0xff);

	    if (unicode < 0xe0) {
                unicode = (char) (((unicode & 0x1F) << 6) | (b1 & 0x3F));
	    } else {
                final char b2 = (char) ((int) buffer[startAt+2] & 0xff);
                unicode = (char) (((unicode & 0xF) << 12) | 
                                  ((b1 & 0x3F) << 6) | 
                                  (b2 & 0x3F));
	    }
        }
        return unicode;
    }
	
    static int Utf8Encode(char unicode, byte[] buffer, int offset) {
	final int bytes;
	
	// With a null buffer the method only measures: the returned offset still advances by the byte
	// count. The char 0 falls outside this range and takes two bytes, 0xC0 0x80.
	if (unicode >= 0x0001 && unicode <= 0x007F) {
            if (null != buffer) {
		buffer[offset] = (byte) unicode;
	    }
	    bytes = 1;
	} else if (unicode <= 0x07FF) {
            if (null != buffer) {
		buffer[offset]   = (byte) (0xC0 | ((unicode >> 6) & 0x1F));
		buffer[offset+1] = (byte) (0x80 | (unicode & 0x3F));	
	    }
	    bytes = 2;
	} else {
	    if (null != buffer) {
		buffer[offset]   = (byte) (0xE0 | ((unicode >> 12) & 0x0F));
		buffer[offset+1] = (byte) (0x80 | ((unicode >> 6) & 0x3F));	
		buffer[offset+2] = (byte) (0x80 | (unicode & 0x3F));	
	    }
            bytes = 3;
        }
        // Returns the offset just past the written bytes, so calls can be chained.
        return offset + bytes;		
    }

    static int Utf8Size(char unicode) {
        final int size;
        // These ranges must stay in step with those in Utf8Encode.
        if (unicode >= 0x0001 && unicode <= 0x007F) {
            size = 1;
        } else if (unicode <= 0x07FF) {
            size = 2;
        } else {
            size = 3;
        }
        return size;
    }

    static int Utf8Size(byte b) {
        int size = 0;
        final char character = (char) ((int)b & 0xff);
        // Character with high-order bit 0 is always a character by itself
        if (character > 0x007F) {
            if (character < 0x00C0) {   // Continuation byte
                size = 0;
            } else if (character < 0x00E0) {   // 110xxxxx starts a two-byte sequence
                size = 2;
            } else {
                size = 3;
            }
        } else {
            size = 1;
        }
        return size;
    }

    static int UTf8Size(byte[] data, int offset, int length) {
	int size = 0;
        final int endOffset = offset+length;
        // Counts characters, not bytes. A lead byte skips its whole sequence, while a stray
        // continuation byte is skipped on its own and not counted. A sequence that runs past the
        // end still counts once.
        while (offset < endOffset) {
            final int sz = Utf8Size(data[offset]);
            if (0 != sz) {
                size++;
                offset+=sz;
            } else {
                offset+=1;  // Skip over the continuation bytes
            }
        }
	return size;
    }

    public static final byte[] UTF8BYTES = new byte[3];

};
