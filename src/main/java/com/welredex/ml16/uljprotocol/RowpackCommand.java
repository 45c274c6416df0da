/*
 * Streams an upload rowpack to the server in 1024-byte chunks instead of building it whole. Bytes
 * from write, endTable and RowpackOutputStream go into _chunk. When the chunk fills,
 * checkRemainlingLen sends it through the protocol stream and starts the next one with a higher
 * chunk index. fini marks the command done and sends whatever is left, so it comes last.
 */
package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * A variable length upload command, sent in chunks of CHUNK_SIZE bytes.
 */
class RowpackCommand extends ProtocolCommand {
    private final static int CHUNK_SIZE = 1024;
    private boolean _done = false;
    private int _offset = 0;
    /**
     * _offset plus _remainingLen always equals CHUNK_SIZE.
     */
    private int _remainingLen = CHUNK_SIZE;
    private byte[] _chunk = new byte[CHUNK_SIZE];
    private ProtocolStream _protocolStream;

    RowpackCommand(ProtocolStream stream) throws IOException {
        super(19);
        _protocolStream = stream;
    }

    /**
     * A row is its change byte followed by whatever the row reader writes through a fresh stream
     * over the same chunk buffer.
     */
    void write(int logicalChange, IRowReader row) throws IOException {
        writeByte((byte)logicalChange);
        checkRemainlingLen();
        row.read(getOutputStream());
    }

    void endTable() throws IOException {
        writeByte((byte)0);
    }

    void fini() throws IOException {
        _done = true;
        _protocolStream.sendCommandSimple(this, !isChunk());
    }

    OutputStream getOutputStream() {
        return new RowpackOutputStream();
    }

    public void serialize(OutputStream out) throws IOException {
        // The length covers the header plus only the bytes buffered in this chunk. Flag 0x02 marks
        // the final send from fini, and the last header field is the id or the chunk index,
        // depending on isChunk.
        new ProtocolUInt16(headerSize() + _offset).serialize(out);
        new ProtocolUInt16((int)_handle).serialize(out);

        short flags = 0;
        if (!isChunk()) {
            flags |= 0x01;
        }
        if (_done) {
            flags |= 0x02;
        }

        new ProtocolUInt8(flags).serialize(out);
        if (!isChunk()) {
            new ProtocolUInt16(_id).serialize(out);
        } else {
            new ProtocolUInt32(_chunkIndex).serialize(out);
        }

        out.write(_chunk, 0, _offset);
    }

    private void writeByte(byte b) throws IOException {
        _chunk[_offset] = b;
        ++_offset;
        --_remainingLen;

        checkRemainlingLen();
    }

    private void checkRemainlingLen() throws IOException{
        // A full chunk is sent at once, even when no more data follows, so fini may send a chunk
        // with no payload that only carries the done flag.
        if (_remainingLen == 0) {
            _protocolStream.sendCommandSimple(this, !isChunk());
            _offset = 0;
            _remainingLen = CHUNK_SIZE;
            ++_chunkIndex;
        }
    }

    private class RowpackOutputStream extends OutputStream {
        RowpackOutputStream() {
        }

        public void write(int b) throws IOException {
            writeByte((byte)b);
        }

        public void write(byte[] data) throws IOException {
            write(data, 0, data.length);
        }

        public void write(byte[] data, int off, int len) throws IOException {
            while (len > 0) {
                // Copies only what fits in the current chunk, sending between pieces; 2500 bytes
                // into an empty chunk go out as 1024 and 1024, with 452 left buffered.
                int lenToWrite = Math.min(len, _remainingLen);

                System.arraycopy(data, off, _chunk, _offset, lenToWrite);
                len -= lenToWrite;
                _remainingLen -= lenToWrite;
                off += lenToWrite;
                _offset += lenToWrite;

                checkRemainlingLen();
            }
        }
    }
}
