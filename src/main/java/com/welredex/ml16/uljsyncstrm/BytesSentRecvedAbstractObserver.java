/*
 * Keeps listeners of byte counts and passes each sent or received count to every registered
 * listener, in the order they were registered.
 */
package com.welredex.ml16.uljsyncstrm;

import java.io.IOException;
import java.util.Vector;

public abstract class BytesSentRecvedAbstractObserver 
{
	public void registerBytesSentRecvedListener(			
			IBytesSentRecvedListener listener)
	{
		// Duplicates are not filtered, so a listener registered twice is counted twice.
		_listeners.addElement( listener );
	}
	
	
	public void notifyBytesSentListeners( int bytesSent) 
	throws IOException
	{
		for (int i = 0; i < _listeners.size(); i++)
		{
			IBytesSentRecvedListener 
				listener = (IBytesSentRecvedListener)_listeners.elementAt( i );
			// An IOException from one listener ends the loop, so later listeners miss that count.
			listener.incrementSentCount( bytesSent );
		}
	}


	public void notifyBytesRecvedListeners( int bytesRecved) 
	throws IOException
	{
		for (int i = 0; i < _listeners.size(); i++)
		{
			IBytesSentRecvedListener 
				listener = (IBytesSentRecvedListener)_listeners.elementAt( i );
			listener.incrementRecvedCount( bytesRecved );
		}
	}
	
	Vector _listeners = new Vector();
		
}
