/*
 * Negotiates and applies per-direction compression on a protocol connection. openOutputStream
 * sends a setup command carrying a mode and window size for upload and download, keeps that
 * command's handle, and returns either a compressing wrapper or the raw output. openInputStream
 * returns a reader that first consumes the response matching that handle and then reads payload,
 * inflating it only when the download window is positive. openOutputStream must therefore run
 * before the first read, since the reader relies on the stored handle.
 */
package com.welredex.ml16.uljsyncstrm.compression;

import com.welredex.ml16.uljprotocol.ProtocolCommand;
import com.welredex.ml16.uljprotocol.ProtocolStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class CompressionBlock {

    public CompressionBlock(int uploadWindowSize, int downloadWindowSize) {
        _uploadWindowSize = uploadWindowSize;
        _downloadWindowSize = downloadWindowSize;
    }

    private void writeCommpressionCommand(OutputStream output) throws IOException {
        // writing compression setup command: mode (2 = compressed, 1 = uncompressed) and window size per direction
        ProtocolCommand compressionCmd = new ProtocolCommand(26);
        // A window of 0 or less selects mode 1, so an upload window of 0 is sent as mode 1
        // followed by size 0.
        if (_uploadWindowSize > 0) {
            compressionCmd.appendUInt16(2);
        } else {
            compressionCmd.appendUInt16(1);
        }
        compressionCmd.appendUInt32(_uploadWindowSize);
        if (_downloadWindowSize > 0) {
            compressionCmd.appendUInt16(2);
        } else {
            compressionCmd.appendUInt16(1);
        }
        compressionCmd.appendUInt32(_downloadWindowSize);
        compressionCmd.serialize(output);
        // Kept so the decompressor can match the server's reply to this exact command.
        _compressHandle = compressionCmd.getHandle();
    }

    public OutputStream openOutputStream(OutputStream output) throws IOException {
        writeCommpressionCommand(output);
        if (_uploadWindowSize > 0)
            _compressor = ZLibFactory.createCompressor(output, _uploadWindowSize);
        else {
            _compressor = output;
        }
        return _compressor;
    }

    public InputStream openInputStream(ProtocolStream protocol, InputStream inputStream) {
        _decompressor = new Decompressor(protocol, inputStream);
        return _decompressor;
    }

    private class Decompressor extends InputStream {
        private Decompressor(ProtocolStream protocol, InputStream inputStream) {
            _protocolStream = protocol;
            _decoder = inputStream;
            // Otherwise _zlib stays null, and reads and close skip it by checking the same window
            // size.
            if (_downloadWindowSize > 0) {
                _zlib = ZLibFactory.createDecompressor(inputStream, _downloadWindowSize);
            }
        }

        private void readCommand() throws IOException {
            // Reads the reply straight from the raw stream, before any inflating, so payload bytes
            // begin only after it.
            _protocolStream.processResponse(_compressHandle, 0, null, _decoder);
            _needCommand = false;
        }

        @Override
        public void close() throws IOException {
            if (_downloadWindowSize > 0)
                _zlib.close();
        }

        @Override
        public int read() throws IOException {
            throw new RuntimeException("read() not implemented");
        }

        @Override
        public int read(byte[] b) throws IOException {
            return read(b, 0, b.length);
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            // True only until the first bulk read, so the reply is consumed once.
            if (_needCommand) {
                readCommand();
            }
            if (_downloadWindowSize > 0) {
                return _zlib.read(b, off, len);
            } else {
                return _decoder.read(b, off, len);
            }
        }

        private boolean _needCommand = true;
        private ProtocolStream _protocolStream;
        private InputStream _zlib;
        private InputStream _decoder;
    }

    long _compressHandle;
    int _uploadWindowSize;
    int _downloadWindowSize;
    InputStream _decompressor;
    OutputStream _compressor;
}
