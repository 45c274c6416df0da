package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.util.TimerTask;

/**
 * This factory creates specific instances of LivenessTask. Currently
 * the only instances created are HTTPLivenessTasks which use HTTP
 * heart-beat messages to check the server liveness.
 */
public abstract class LivenessTaskFactory {

    /**
     * Used to create a factory of HTTP-specific LivenessTasks.
     */
    public static LivenessTaskFactory createHTTPTaskFactory() {
	return new HTTPLivenessTaskFactory();
    }

    /**
     * The LivenessTask will keep the connection open to the server
     * in the case where the client is waiting for messages. It should
     * be scheduled on the client timer to work properly.
     */
    abstract LivenessTask createLivenessTask(int heartbeatTimeout,
					     ProtocolStream parent,
					     Thread parentThread);

    /** 
     * Wrapper in case the LivenessTask needs to perform additional
     * actions on the end of a connection.
     */
    static abstract class LivenessTask extends TimerTask {
	abstract void abort();
    }

    /**
     * Creates HTTP specific LivenessTasks.
     */
    private static class HTTPLivenessTaskFactory extends LivenessTaskFactory {
	LivenessTask createLivenessTask(int heartbeatTimeout, ProtocolStream parent, Thread parentThread) {
	    return new HTTPLivenessTask(heartbeatTimeout, parent, parentThread);
	}
    }

    /**
     * Uses HTTP heartbeat messages to check the client status. When
     * active always waits until the client is idle to send a
     * heartbeat message. If the client stays busy longer than the
     * timeout, the client thread is interrupted; should the heartbeat
     * message fail, the exception is passed on to the parent stream.
     */
    private static class HTTPLivenessTask extends LivenessTask {
	
	protected int _timeout;
	protected ProtocolStream _parent;
	protected Thread _parentThread;

	public HTTPLivenessTask(int timeout, ProtocolStream parent, Thread parentThread) {
	    _timeout = timeout;
	    _parent = parent;
	    _parentThread = parentThread;
	}
	
	public void run() {
	    synchronized (_parent.busy_monitor) {
		// if busy with useful work, don't send heart-beat
		if (_parent.busy_count != 0) {
		    if (System.currentTimeMillis() - _parent.getLastTime() > _timeout) {
			// interrupt the client thread:
			_parentThread.interrupt();
		    }
		}
		else { // idle: send a heart-beat
		    try {
			_parent.checkLiveness();
		    }
		    catch (IOException exc) {
			cancel(); // stop this task
			_parent.sendException(exc);
		    }
		}
	    }
	}

	public void abort() {
	}

    }


}
