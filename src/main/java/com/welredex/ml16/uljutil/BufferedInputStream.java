/*
 * Wraps an InputStream in a byte buffer that supports a mark and rewind. Reads are served from
 * _buff between _read_pos and _end. When too few bytes remain, checkCanRead calls doShift, which
 * moves the kept bytes to the front and refills from the stream. A set mark keeps the bytes from
 * _mark onward, as long as they still fit.
 */
package com.welredex.ml16.uljutil;

import java.io.IOException;
import java.io.InputStream;

public class BufferedInputStream extends InputStream {
	private static final int DEFAULT_SIZE = 4096;
	private InputStream _in;
	private byte[] _buff;
	private int _end;
	private int _read_pos;
	private int _mark;

	public BufferedInputStream(InputStream in) throws IOException {
		this(in, DEFAULT_SIZE);
	}

	public BufferedInputStream(InputStream in, int size) throws IOException {
		_in = in;
		_buff = new byte[size];
		_read_pos = 0;
		_end = 0;
		_mark = -1;
		// Fills the buffer at construction, so the underlying stream is read before the first read
		// call.
		checkCanRead(size);
	}

	public int read() throws IOException {
		checkCanRead(1);
		if(_read_pos >= _end)
			return -1;
		return (int)_buff[_read_pos++] & 0xff;
	}

	public int read(byte[] buff) throws IOException  {
		return read(buff, 0, buff.length);
	}

	public int read(byte[] buff, int off, int len) throws IOException {
		// A request larger than the buffer copies what is buffered, discards the buffer and the
		// mark, then makes one direct read for the rest.
		if(len > _buff.length) {
			int avail = _end - _read_pos;
			System.arraycopy(_buff, _read_pos, buff, off, avail);
			_end = 0;
			_read_pos = 0;
			_mark = -1;
			int n = _in.read(buff, off + avail, len - avail);
			if(n < 0)
				return avail > 0 ? avail : -1;
			return avail + n;
		}
		checkCanRead(len);
		if(_end - _read_pos < len) {
			len = _end - _read_pos;
			if(len == 0)
				return -1;
		}
		System.arraycopy(_buff, _read_pos, buff, off, len);
		_read_pos += len;
		return len;
	}

	public int markedLength() throws IOException {
		if(_mark < 0)
			throw new IOException();
		return _read_pos - _mark;
	}

	public void setMark(int bytes) throws IOException {
		if(_buff.length < bytes)
			adjustBuffSize(bytes);
		_mark = _read_pos;
	}

	public void reset() throws IOException {
		if(_mark < 0)
			throw new IOException();
		_read_pos = _mark;
	}

	public boolean markSuppported() {
		return true;
	}

	private void checkCanRead(int bytes) throws IOException {
		if(_end - _read_pos >= bytes)
			return;

		doShift(bytes, _buff, _buff);
	}

	private void doShift(int bytes, byte[] src, byte[] dest) throws IOException {
		int len;
		int old_pos;
		if(_mark < 0) {
			len = _end - _read_pos;
			old_pos = _read_pos;
			_mark = -1;
		} else {
			len = _end - _mark;
			// Example: size 8, mark 2, pos 5, end 8, request 4 gives 6 + 4 > 8, so the mark is
			// dropped and only the 3 unread bytes move to the front.
			if(len + bytes <= dest.length) {
				old_pos = _mark;
			} else {
				old_pos = _read_pos;
				len = _end - _read_pos;
				_mark = -1;
			}
		}
		System.arraycopy(src, old_pos, dest, 0, len);
		_read_pos -= old_pos;
		_end -= old_pos;
		_mark -= old_pos;
		fillBuff(dest);
	}

	private void fillBuff(byte[] buff) throws IOException {
		int space = buff.length - _end;
		int read = 0;
		do {
			read = _in.read(buff, _end, space);
			if(read > 0) {
				_end += read;
				space -= read;
			}
		} while(read > 0 && space > 0);
	}

	private void adjustBuffSize(int size) throws IOException {
		if(_buff.length < size) {
			byte[] newBuff = new byte[size];
			// A zero-byte request moves the kept bytes into the larger array and fills its free
			// space.
			doShift(0, _buff, newBuff);
			_buff = newBuff;
		}
	}
}
