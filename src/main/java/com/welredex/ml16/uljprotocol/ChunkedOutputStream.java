package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Adds CHUNK protocol functions to a stream.
 */
class ChunkedOutputStream extends OutputStream {


    ChunkedOutputStream(OutputStream os, int length, long handle) {
	_os = os;
	_written = 0;
	_totalLen = length;
	_index = 0;
	_handle = handle;
    }


    public void write(int c) throws IOException {
	if (_written == MAXLEN + 2) { // chunk is full
	    writeHeader();
	}
	_os.write(c);
	_written++;
    }

    public void write(byte[] c) throws IOException {
	write(c, 0, c.length);
    }
    
    public void write(byte[] c, int start, int len) throws IOException {
	while (_written + len > MAXLEN + 2) { // more than one chunk here
	    int toWrite = MAXLEN + 2 - _written;
	    if (toWrite > 0) {
		_os.write(c, start, toWrite); // fill up this chunk
		start += toWrite;
		len -= toWrite;
		_written += toWrite;
	    }
	    writeHeader();
	}
	// fewer than one chunk:
	_os.write(c, start, len);
	_written += len;
    }

    private void writeHeader() throws IOException { // prepend at end of chunk
	if (_firstChunk) { // 2 bytes less in the 1st chunk
	    _written -= 7;
	    _firstChunk = false;
	}
	else
	    _written -= 9;
	_totalLen -= _written; // subtract fragment sent in previous chunk
	_written = 0; // reset counter for next chunk
	boolean splitting = (_totalLen + 9 - 2 <= MAXLEN); // rest fits in this chunk?
	if (splitting)
	    new ProtocolUInt16(_totalLen + 9 - 2).serialize(this);
	else // more chunks follow
	    new ProtocolUInt16(MAXLEN).serialize(this);
	// no HEADER_BYTE
	new ProtocolUInt16((int)_handle).serialize(this);
	if (splitting)
	    new ProtocolUInt8(((short)2)).serialize(this);
	else // more chunks follow
	    new ProtocolUInt8(((short)0)).serialize(this);
	new ProtocolUInt32(++_index).serialize(this);
    }


    // for the first chunk, the header has 2 bytes less
    boolean _firstChunk = true;
    OutputStream _os;
    long _handle;
    int _index;
    int _written;
    int _totalLen; // complete length (including _size)

    private static final int MAXLEN = 65536 - 1;

}
