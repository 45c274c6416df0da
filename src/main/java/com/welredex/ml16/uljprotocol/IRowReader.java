package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/**
 * If a class implements this interface it means that the class
 * can write a whole row of a table directly to an OutputStream.
 */
public interface IRowReader {
    /**
     * Read a row into the target OutputStream.  On reading
     * the last row the size of 0 should be returned.
     *
     * @param os The target OutputStream the row should be read into.
     * @return The size of the row being read or 0 if there are no more rows.
     *
     * @exception IOException Thrown when a row cannot be read.
     */
    public int read(OutputStream os) throws IOException;
}
