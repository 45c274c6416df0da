package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ProtocolUInt32 implements IProtocolItem to serialize an unsigned 32 bit
 * value, big-endian.
 */
class ProtocolUInt32 implements IProtocolItem {
    ProtocolUInt32(long value) {
        _value = value;
    }

    public void serialize(OutputStream os) throws IOException {
        for (int shift = 24; shift >= 0; shift -= 8) {
            os.write((int)(_value >>> shift) & 0xff);
        }
    }

    private long _value;
}
