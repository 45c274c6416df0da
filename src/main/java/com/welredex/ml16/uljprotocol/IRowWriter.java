package com.welredex.ml16.uljprotocol;

import com.welredex.ml16.uljutil.BufferedInputStream;

import java.io.IOException;

/**
 * If a class implements this interface it means that the class can write rows directly
 * to an DBInputStream via an OutputStream.
 */
public interface IRowWriter {
    /**
     * Read a row from the input stream and write it to the output stream.
     *
     * @param type The UL4DT type code.
     * @param in The stream the data is read from.
     * @return Returns 0 on success, or 1 on failure; -1 on fatal error (connection corrupted)
     *
     * @exception IOException Thrown if an error occurs.
     */
    public int write(byte type, BufferedInputStream in) throws IOException;

    /**
     * Returns the maximum size of the data for the column that will be written. This will only
     * be zero for BLOBs. A return value of -1 means that no practical limit is in place.
     */
    public int getMaxSize();

}
