package com.welredex.ml16.uljprotocol;

import java.io.DataOutputStream;
import java.io.IOException;

public interface DBBlobInputStream {

    /**
     * Fills OutputStream out with raw data from the server.
     * @param out Output stream.
     */
    public int read(DataOutputStream out) throws IOException;

    /**
     * If the blob is synchronized,
     * this method returns its length,
     * else Integer.MIN_VALUE.
     * This is the length of the SYNCHRONIZED blob,
     * not of the blob as stored locally on the UL4DT client.
     */
    public int getSyncLength() throws IOException;

    /**
     * Closes the input stream.
     */
    public void close() throws IOException;

};
