/*
 * Declares one method for writing sync stream data to an output stream.
 */
package com.welredex.ultralitej16.implementation;

import java.io.IOException;
import java.io.OutputStream;

interface JrSyncInputStream
{
     int readSyncStream( OutputStream outputStream ) throws IOException;
}
