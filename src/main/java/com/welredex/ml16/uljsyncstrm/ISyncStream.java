package com.welredex.ml16.uljsyncstrm;

import com.welredex.ml16.uljprotocol.ProtocolStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Contains methods to send and receive bytes over a network stream.
 */
public interface ISyncStream extends IBytesSentRecvedObserver 
{ 
	public OutputStream getOutputStream(ProtocolStream protocolStream) throws IOException;

	public InputStream getInputStream(ProtocolStream protocolStream)  throws IOException;

	public void flush()  throws IOException;

	public void closeConnection()  throws IOException;

	// Locks used to serialize reads and writes on the stream
	public Object readLock();
	public Object writeLock();
}
