package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * UTF8Support
 *
 *
 */
final class UTF8Support
{
	// //////////////////////////////////////////////////////////////////////
	//
	// Methods for Decoding
	//
	// //////////////////////////////////////////////////////////////////////


	private static class DecodeReturn
	{
		public DecodeReturn(long len)
		{remLen = len;}

		public int ch;
		public long remLen;
	}


	/**
	 * Read a UTF-8 character out of the stream.
	 */
	private static void decode(InputStream in, DecodeReturn ret)
	throws IOException
	{
		// If we've read all the bytes, return -1
		if( ret.remLen <= 0 )
		{
			ret.ch = -1;
			return;
		}
		// Standard ASCII
		int ch = in.read();
		--ret.remLen;
		if( ch > 127 )
		{
			// High bits are set
			char ch2 = (char)in.read();
			--ret.remLen;
			if( ch < 224 )
				// Mask the 2 bytes together
				ch = (char)(((ch & 0x1F) << 6) | (ch2 & 0x3F));
			else
			{
				// Mask the 3 bytes together
				char ch3 = (char)in.read();
				--ret.remLen;
				ch = (char)(((ch & 0x0F) << 12) | ((ch2 & 0x3F) << 6) | (ch3 & 0x3F));
			}
		}
		ret.ch = ch;
	}


	/**
	 * Read a character from the specified input stream, using UTF-8 encoding.
	 */
	public int decode(InputStream in) throws IOException
	{
		DecodeReturn ret = new DecodeReturn(3);
		decode(in, ret);
		return ret.ch;
	}


	/**
	 * Decodes a string value.  This will read <remLen> bytes out of
	 * <in> as UTF-8 and append the corresponding characters to <out>.
	 */
	public static void decode(StringBuffer out, InputStream in,
	long remLen) throws IOException
	{
		// Create the decoding return.  It is used by the decode() method
		// to maintain state in this loop.
		DecodeReturn ret = new DecodeReturn(remLen);
		// Read the string a character at a time
		while( true )
		{
			decode(in, ret);
			if( ret.ch == -1 )
				break;
			out.append((char)ret.ch);
		}
	}


	/**
	 * Decodes the UTF-8 encoded character starting at <i>off</i> in <i>buf</i>.
	 */
	public static char decode(byte[] buf, int off)
	{
		char ch = (char)(buf[off++] & 0xFF);
		if (ch > 127)
		{
			char ch2 = (char)(buf[off++] & 0xFF);
			if (ch < 224)
				// Mask the 2 bytes together
				ch = (char)(((ch & 0x1F) << 6) | (ch2 & 0x3F));
			else
				// Mask the 3 bytes together
				ch = (char)(((ch & 0x0F) << 12) | ((ch2 & 0x3F) << 6) |
						(buf[off++] & 0x3F));
		}
		return ch;
	}


	// //////////////////////////////////////////////////////////////////////
	//
	// Methods for Encoding
	//
	// //////////////////////////////////////////////////////////////////////


	/**
	 * Encodes a character into <i>buf</i> at <i>off</i> and returns the
	 * offset following the encoded bytes.
	 *
	 * @param buf may be null
	 */
	public static int encode(char ch, byte[] buf, int off)
	{
		int o;
		if(ch >= 0x0001 && ch <= 0x007F)
		{
			if (buf != null)
				buf[off] = (byte)ch;
			o = 1;
		}
		/* 0000 0080 - 0000 07FF  == 110xxxxx 10xxxxxx */
		else if (ch <= 0x07FF)
		{
			if (buf != null)
			{
				buf[off] = (byte)(0xC0 | ((ch >> 6) & 0x1F));
				buf[off + 1] = (byte)(0x80 | (ch & 0x3F));
			}
			o = 2;
		}
		/* 0000 0800 - 0000 FFFF  == 1110xxxx 10xxxxxx 10xxxxxx */
		else
		{
			if (buf != null)
			{
				buf[off] = (byte)(0xE0 | ((ch >> 12) & 0x0F));
				buf[off + 1] = (byte)(0x80 | ((ch >> 6) & 0x3F));
				buf[off + 2] = (byte)(0x80 | (ch & 0x3F));
			}
			o = 3;
		}
		return off + o;
	}


	/**
	 * Writes a character to the stream and returns its encoded size
	 *
	 * @param ch the character
	 * @param out the output stream
	 */
	public static int encode(char ch, OutputStream out)
	throws IOException
	{
		int o;
		if(ch >= 0x0001 && ch <= 0x007F)
		{
			out.write((byte)ch);
			o = 1;
		}
		/* 0000 0080 - 0000 07FF  == 110xxxxx 10xxxxxx */
		else if (ch <= 0x07FF)
		{
			out.write((byte)(0xC0 | ((ch >> 6) & 0x1F)));
			out.write((byte)(0x80 | (ch & 0x3F)));
			o = 2;
		}
		/* 0000 0800 - 0000 FFFF  == 1110xxxx 10xxxxxx 10xxxxxx */
		else
		{
			out.write((byte)(0xE0 | ((ch >> 12) & 0x0F)));
			out.write((byte)(0x80 | ((ch >> 6) & 0x3F)));
			out.write((byte)(0x80 | (ch & 0x3F)));
			o = 3;
		}
		return o;
	}


	/**
	 * Writes a string to the stream and returns its encoded size
	 *
	 * @param str the string
	 * @param out the output stream
	 */
	public static int encode(String str, OutputStream out)
	throws IOException
	{
		int len = str.length();
		int size = 0;
		for (int pos = 0; pos < len; pos++)
			size += encode(str.charAt(pos), out);
		return size;
	}


	/**
	 * Returns the encoded size of a character
	 *
	 * @param ch the character
	 */
	public static int size(char ch)
	{
		if(ch >= 0x0001 && ch <= 0x007F)
			return 1;
		/* 0000 0080 - 0000 07FF  == 110xxxxx 10xxxxxx */
		else if (ch <= 0x07FF)
			return 2;
		else
			return 3;
	}


	/**
	 * Returns the encoded size of a string
	 *
	 * @param str the string
	 */
	public static int size(String str)
	{
		int size = 0;
		for (int pos = 0; pos < str.length(); pos++)
			size += size(str.charAt(pos));
		return size;
	}
}
