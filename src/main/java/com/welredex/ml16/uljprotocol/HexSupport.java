/*
 * Formats integers and byte arrays as upper-case hexadecimal text. Every public method goes
 * through append, which writes a fixed number of hex digits for each value.
 */
package com.welredex.ml16.uljprotocol;

public class HexSupport {

    // Functions to print hexadecimal numbers:

    public static final String hex(int value, int nibbles) {
	return append(new StringBuffer(), value, nibbles).toString();
    }

    private static final StringBuffer append
    (StringBuffer buf, int value, int nibbles) {
	while (nibbles > 0) {
	    nibbles--;
	    // Digits come out most significant first: value 0x2F with 2 nibbles gives (0x2F>>4)&0xF =
	    // 2, then 0xF, so "2F".
	    int val = (value >> (nibbles * 4)) & 0xF;
	    if (val > 9)
		val = 'A' + val - 10;
	    else
		val = '0' + val;
	    buf.append((char)val);
	}
	return buf;
    }

    public static final String hex(byte el[], int size, int offset) {
	StringBuffer buf = new StringBuffer();
	// size is an end index, not a count. Each byte gets a leading space, and the nibble mask keeps
	// a negative byte such as -1 printing as "FF".
	for (int i = offset; i < size; i++) {
	    buf.append(' ');
	    append(buf, el[i], 2);
	}
	return buf.toString();
    }

    public static final String hex(byte el[], int size) {
	return hex(el, size, 0);
    }

} // class HexSupport
