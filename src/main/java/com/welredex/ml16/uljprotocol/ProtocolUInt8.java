package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * ProtocolUInt8 implements IProtocolItem to serialize an unsigned 8 bit
 * value, big-endian.
 */
class ProtocolUInt8 implements IProtocolItem {
    ProtocolUInt8(int value) {
        _value = value;
    }

    public void serialize(OutputStream os) throws IOException {
        os.write(_value & 0xff);
    }

    private int _value;
}
