package com.welredex.ml16.uljprotocol;

import java.io.IOException;

public interface SyncBlobInputStream {
    /**
     * Read the next chunk of data.
     *
     * @param cb
     *            the buffer to accept the data from the stream.
     * @param off
     *            the offset into the buffer to begin receiving the data
     * @param maxCount
     *            the maximum size of data to receive
     * @return the count of the actual data received
     *
     * @throws IOException
     */
    public int read(byte cb[], int off, int maxCount) throws IOException;

    /**
     * Access the size of the next chunk to read.
     *
     * @return the size of the next chunk
     *
     * @throws IOException
     */
    public int getChunkLength() throws IOException;

}
