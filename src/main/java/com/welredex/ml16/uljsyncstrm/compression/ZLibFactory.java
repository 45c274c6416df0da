package com.welredex.ml16.uljsyncstrm.compression;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * This factory has static procedures to create compressor
 * stream and decompressor stream.
 * The compressor stream finishes the deflate stream and resets
 * the deflater on every flush.
 */
class ZLibFactory {

    public static OutputStream createCompressor(OutputStream stream, int windowSize) {
        // window size is not used
        return new MyDefalaterOutputStream(stream);
    }

    public static InputStream createDecompressor(InputStream stream, int windowSize) {
        // window size is not used
        return new InflaterInputStream(stream, new Inflater());
    }

    public static class MyDefalaterOutputStream extends DeflaterOutputStream {
        MyDefalaterOutputStream(OutputStream s) {
            super(s);
        }

        public void flush() throws IOException {
            super.finish();
            super.flush();
            def.reset();
        }
    }
}
