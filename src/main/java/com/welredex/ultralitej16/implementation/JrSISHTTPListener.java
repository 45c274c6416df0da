/*
 * Listens on a port for synchronization requests and passes requests and errors to a
 * SISRequestHandler. Listening runs on its own thread, which holds a stream connection notifier
 * and a stop flag checked by stopThread.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.SISListener;
import com.welredex.ultralitej16.SISRequestHandler;
import com.welredex.ultralitej16.ULjException;

import javax.microedition.io.StreamConnectionNotifier;

/**
* Ultralite BlackBerry implementation of SISListener.
*/
public class JrSISHTTPListener implements SISListener 
{
	public JrSISHTTPListener(SISRequestHandler handler, int portnum, String interface_url) throws ULjException
	{
	}
	
	public native void startListening();

    public native void stopListening();

    // Stream connection
    private class ListeningThread extends Thread
    {
       	public native void run();
       	
	public native void stopThread();

       	private boolean _stop;
       	private StreamConnectionNotifier _notify;
    }

    /**
     * Receiver of every request and error the listener delivers.
     */
    private SISRequestHandler _handler;
    private ListeningThread _listeningThread;
    private String _url;
}
