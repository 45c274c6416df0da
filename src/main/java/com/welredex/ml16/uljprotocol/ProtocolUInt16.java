package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ProtocolUInt16 implements IProtocolItem to serialize an unsigned 16 bit
 * value, big-endian.
 */
class ProtocolUInt16 implements IProtocolItem {
    ProtocolUInt16(int value) {
        _value = value;
    }

    public void serialize(OutputStream os) throws IOException {
        for (int shift = 8; shift >= 0; shift -= 8) {
            os.write((_value >>> shift) & 0xff);
        }
    }

    private int _value;
}
