/*
 * Serializes a byte array as a length-prefixed item: a ProtocolUInt32 length followed by the raw
 * bytes, with a size limit checked once at construction.
 */
package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/** 
 * ProtocolBinary implements IProtocolItem to provide a serialization of the binary
 * type ULjS protocol types.
 */
class ProtocolBinary implements IProtocolItem {
    ProtocolBinary(byte[] bytes) {
        this.bytes = bytes;
        checkLength();
    }

    public void serialize(OutputStream os) throws IOException {
        serializeLength(os);
        os.write(bytes);
    }

    /**
     * Protected and overridable, so a subclass can write a different length prefix.
     */
    protected void serializeLength(OutputStream os) throws IOException {
        ProtocolUInt32 pui32 = new ProtocolUInt32(bytes.length);
        pui32.serialize(os);
    }

    protected int getMaxLength() {
        return MAX_SIZE;
    }

    private void checkLength() {
        if (bytes.length > getMaxLength()) {
            // Going over the limit raises OutOfMemoryError. With MAX_SIZE at Integer.MAX_VALUE, no
            // Java array reaches this unless getMaxLength is overridden with a lower limit.
            throw new OutOfMemoryError();
        }
    }

    private static final int MAX_SIZE = Integer.MAX_VALUE;
    protected byte[] bytes;
}
