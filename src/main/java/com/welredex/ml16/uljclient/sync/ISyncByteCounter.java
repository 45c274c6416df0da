/*
 * Callback that adds counts of bytes sent and received. Either addition may fail with
 * SyncClientException.
 */
package com.welredex.ml16.uljclient.sync;

public interface ISyncByteCounter {

	void addToSentCount(int cnt) throws SyncClientException;
	void addToReceivedCount(int cnt) throws SyncClientException;
	
}
