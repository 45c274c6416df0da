package com.welredex.ml16.uljprotocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A command sent to the server. Each piece of a command starts with
 * u16 size (bytes after the size field), u16 handle and u8 flags
 * (0x01 first piece, 0x02 last piece), followed by the u16 command id on
 * the first piece or the u32 chunk index on the others. The payload is
 * built with the append methods; integers are big-endian, strings are a
 * u16 length followed by modified UTF-8.
 */
public class ProtocolCommand implements IProtocolItem {
    private static final int MAXLEN = 65535;
    private static int _lastHandle = 0;

    protected long _handle;
    protected int _id;
    protected int _chunkIndex = 0;
    protected ByteArrayOutputStream serialized = new ByteArrayOutputStream();
    private DataOutputStream _data = new DataOutputStream(serialized);

    public ProtocolCommand(int id) throws IOException {
        _id = id;
        _handle = nextHandle();
    }

    private static synchronized int nextHandle() {
        _lastHandle = _lastHandle % 0xffff + 1;
        return _lastHandle;
    }

    boolean isChunk() {
        return _chunkIndex != 0;
    }

    int headerSize() {
        return isChunk() ? 7 : 5;
    }

    public long getHandle() {
        return _handle;
    }

    public int getTotalSize() throws IOException {
        return serialized.size();
    }

    void writeHeader(OutputStream out) throws IOException {
        int total = getTotalSize() + 5;
        new ProtocolUInt16(Math.min(total, MAXLEN)).serialize(out);
        new ProtocolUInt16((int)_handle).serialize(out);
        new ProtocolUInt8(total <= MAXLEN ? 3 : 1).serialize(out);
        new ProtocolUInt16(_id).serialize(out);
    }

    public void serialize(OutputStream out) throws IOException {
        int total = getTotalSize();
        if (total + 5 > MAXLEN) {
            out = new ChunkedOutputStream(out, total, _handle);
        }
        writeHeader(out);
        serialized.writeTo(out);
    }

    public void appendUInt8(int value) throws IOException {
        _data.writeByte(value);
    }

    public void appendUInt16(int value) throws IOException {
        _data.writeShort(value);
    }

    public void appendUInt32(long value) throws IOException {
        _data.writeInt((int)value);
    }

    public void appendUInt64(long value) throws IOException {
        _data.writeLong(value);
    }

    public void appendString(String value) throws IOException {
        _data.writeUTF(value == null ? "" : value);
    }

    public void appendBinary(byte[] value, int len) throws IOException {
        _data.writeInt(len);
        _data.write(value, 0, len);
    }
}
