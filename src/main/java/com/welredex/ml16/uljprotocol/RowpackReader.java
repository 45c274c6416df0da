/*
 * Reads a download rowpack from a protocol response. The constructor reads the header fields
 * (date, seconds, one skipped word, row count) and then wraps the response stream in a 4096-byte
 * buffer. readRow(SyncRow, SyncTable) decodes one row through RowPacker straight from the
 * response. readRow(IRowWriter) reads through the buffered stream, skips bookkeeping records and
 * hands each row opcode to the writer.
 */
package com.welredex.ml16.uljprotocol;

import com.welredex.ml16.uljutil.BufferedInputStream;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the rows of a download rowpack.
 */
public final class RowpackReader {

    private long _numRows;
    private long _downloadSeconds;
    private long _downloadDate;
    private ProtocolResponse _curResp;
    private BufferedInputStream _in;

    RowpackReader(ProtocolStream protocolStream, ProtocolResponse response) throws IOException {
        _curResp = response;
        // A response whose id is not 10 is first passed to processDoGenerateDownloadResponse,
        // before the header is read.
        if (_curResp.getId() != 10) {
            protocolStream.processDoGenerateDownloadResponse(_curResp, null);
        }

        _downloadDate = _curResp.readUInt32();
        _downloadSeconds = _curResp.readUInt32();

        // skip an unused field
        _curResp.readUInt32();
        _numRows = _curResp.readUInt64();

        _in = new BufferedInputStream(_curResp.getResponseInputStream(), 4096);
    }

    public long getDownloadDate() {
        return _downloadDate;
    }

    public long getDownloadSeconds() {
        return _downloadSeconds;
    }

    public long getNumRows() {
        return _numRows;
    }

    public int readRow(SyncRow row, SyncTable table) throws IOException {
        return RowPacker.receiveRow(row, table, _curResp);
    }

    public int readRow(IRowWriter writer) throws IOException {
        for(;;) {
            // Loops so that boundary and warning records are skipped and only a row opcode is
            // returned; end of stream is reported as ServerDownException.
            int c = _in.read();
            if (c < 0)
                throw new ServerDownException();
            byte opcode = (byte)c;
            switch(opcode) {
                // swallow these
                case RowPacker.OPCODE_XID_BOUNDARY:
                    {
                        // The four bytes after a boundary opcode are skipped, as readUInt32 does
                        // in RowPacker.receiveRow.
                        _in.read();
                        _in.read();
                        _in.read();
                        _in.read();
                        continue;
                    }

                case RowPacker.OPCODE_RETURN_CODE:
                    {
                        // the error follows in the buffered stream, not in _curResp
                        DataInputStream data = new DataInputStream(_in);
                        // Always throws: an unsigned 16-bit code, then a DataInputStream UTF
                        // string that carries its own 2-byte length.
                        int sqlCode = data.readUnsignedShort();
                        throw new IOException("[" + sqlCode + "] " + data.readUTF());
                    }

                case RowPacker.OPCODE_LOG_PUBLISH:
                    {
                        // Two bytes, high byte first, read only to move past them.
                        int warn = _in.read() << 8 | _in.read();
                        continue;
                    }

                default:
                    // The mark lets the writer rewind within the next getMaxSize bytes; the writer
                    // then reads the row from the stream itself.
                    _in.setMark(writer.getMaxSize());
                    return writer.write(opcode, _in);
            }
        }
    }

    // byte swapping utility method
    private int swapEndianByte(int val, int byteNum) {
        // Moves byte byteNum to its mirrored position; swapEndianism combines all four, turning
        // 0x11223344 into 0x44332211.
        return ((val >> (byteNum * 8)) & 0xff) << ((3 - byteNum) * 8);
    }

    private int swapEndianism(int val){
        return swapEndianByte(val, 0)|swapEndianByte(val, 1)|
               swapEndianByte(val, 2)|swapEndianByte(val, 3);
    }


}
