package com.welredex.ml16.uljprotocol;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * One response frame from the server: u16 code, u16 handle of the command
 * answered, u32 payload length, payload. The read methods and the stream
 * from getResponseInputStream() share one position in the payload; the
 * stream ends at the end of the payload.
 */
public class ProtocolResponse {
    private final int _id;
    private final long _handle;
    private final ByteArrayInputStream _in;
    private final DataInputStream _data;

    ProtocolResponse(int id, long handle, byte[] payload) {
        _id = id;
        _handle = handle;
        _in = new ByteArrayInputStream(payload);
        _data = new DataInputStream(_in);
    }

    public int getId() {
        return _id;
    }

    public long getHandle() {
        return _handle;
    }

    public byte readByte() throws IOException {
        return (byte)readUInt8();
    }

    public int readUInt8() throws IOException {
        need(1);
        return _data.readUnsignedByte();
    }

    public int readUInt16() throws IOException {
        need(2);
        return _data.readUnsignedShort();
    }

    public long readUInt32() throws IOException {
        need(4);
        return _data.readInt() & 0xffffffffL;
    }

    public long readUInt64() throws IOException {
        need(8);
        return _data.readLong();
    }

    public byte[] readBytes(int n) throws IOException {
        byte[] buf = new byte[n];
        readBytes(n, buf);
        return buf;
    }

    public void readBytes(int n, byte[] buf) throws IOException {
        need(n);
        _data.readFully(buf, 0, n);
    }

    public String readSmallString() throws IOException {
        need(2);
        return _data.readUTF();
    }

    public InputStream getResponseInputStream() {
        return _in;
    }

    private void need(int n) throws IOException {
        if (_in.available() < n) {
            throw new ServerDownException();
        }
    }
}
