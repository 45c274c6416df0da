package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IProtocolItem defines an API for serializing protocol items in the ULjS protocol.
 */
public interface IProtocolItem {
    
    /**
     * Serialize the ProtocolItem to an output stream.
     */
    public void serialize(OutputStream os) throws IOException;
}
