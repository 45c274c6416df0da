package com.welredex.ml16.uljsyncstrm;

public interface IBytesSentRecvedObserver
{
	/**
	 * Registers a listener with the bytes sent/recvd observer, so that
	 * it is notified of the bytes sent and received.
	 */
	public void registerBytesSentRecvedListener( IBytesSentRecvedListener listener );
}
