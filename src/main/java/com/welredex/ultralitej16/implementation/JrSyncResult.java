/*
 * Records the outcome and running counters of one synchronization: authentication status, value
 * and message, stream error code and message, byte counts, upload success, per-operation row
 * counts sent and received, and table progress (current table name, total and synced table
 * counts). The constructor calls reset, which sets every field back to zero, false or null, so one
 * instance can be reused across synchronizations by calling reset between them. Package-private
 * setters record status and one-way flags, public addTo methods accumulate row counts, public
 * setters record progress, and getters expose the results through the SyncResult and
 * ISyncProgressData types.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.ISyncProgressData;
import com.welredex.ultralitej16.SyncResult;

final public class JrSyncResult extends SyncResult implements ISyncProgressData
{
	private boolean _ignoredRows;
    private int _authStatus;
    private int _authValue;
    private String _authMessage;
    private int _errorCode;
    private String _errorMessage;
    private long _receivedByteCount;
    private long _sentByteCount;
    private boolean _uploadOK;
	private long _receivedDeletes;
	private long _receivedIgnoredDeletes;
	private long _receivedInserts;
	private long _receivedRows;
	private long _receivedTruncateDeletes;
	private long _receivedUpdates;
	private long _sentDeletes;
	private long _sentInserts;
	private long _sentUpdates;
	private long _totalRows;
	private int _totalTables;
	private String _tableName;
	private int _syncedTables;

	public JrSyncResult()
	{
		this.reset();
	}

	public final int getAuthStatus()
	{
		return _authStatus;
	}
	void setAuthStatus( int authStatus )
	{
		_authStatus = authStatus;
	}
	public final int getAuthValue()
	{
		return _authValue;
	}
	void setAuthValue( int authValue )
	{
		_authValue = authValue;
	}
    public final String getAuthMessage()
	{
		return _authMessage;
	}
    void setAuthMessage( String authMessage )
	{
		// A null, empty or whitespace-only message is stored as null, so the getter yields either
		// null or text with a visible character; for example "  " becomes null, while a non-blank
		// message is kept untrimmed.
		if ( ( authMessage == null ) || ( authMessage.trim().length() <= 0 ) )
			_authMessage = null;
		else
			_authMessage = authMessage;
	}
	public final boolean getIgnoredRows()
	{
		return _ignoredRows;
	}
	/**
	 * One-way flag: nothing but reset turns it back to false.
	 */
	void setIgnoredRows()
	{
		_ignoredRows = true;
	}
	public final long getReceivedByteCount()
	{
		return _receivedByteCount;
	}
	public final void setReceivedByteCount( long amount )
	{
		_receivedByteCount = amount;
	}
	public final void setSentByteCount( long amount )
	{
		_sentByteCount = amount;
	}
	public final long getSentByteCount()
	{
		return _sentByteCount;
	}
    public final int getStreamErrorCode()
	{
		return _errorCode;
	}
    void setStreamErrorCode( int stream_code )
	{
		_errorCode = stream_code;
	}
    public final String getStreamErrorMessage()
	{
		return _errorMessage;
	}
    void setStreamErrorMessage( String errorMessage )
	{
		_errorMessage = errorMessage;
	}
    public final boolean isUploadOK()
	{
		return _uploadOK;
	}
	/**
	 * One-way flag like setIgnoredRows; only reset clears it.
	 */
	void setUploadOK()
	{
		_uploadOK = true;
	}
	final public void reset()
	{
		_authStatus = 0;
		_authValue = 0;
		_authMessage = null;
		_ignoredRows = false;
		_errorCode = 0;
		_errorMessage = null;
		_receivedByteCount = 0;
		_sentByteCount = 0;
		_uploadOK = false;
		_receivedDeletes = 0;
		_receivedIgnoredDeletes = 0;
		_receivedInserts = 0;
		_receivedRows = 0;
		_receivedTruncateDeletes = 0;
		_receivedUpdates = 0;
		_sentInserts = 0;
		_sentDeletes = 0;
		_sentUpdates = 0;
		_totalRows = 0;
		_totalTables = 0;
		_tableName = null;
		_syncedTables = 0;
	}
	public final long getReceivedDeletes()
	{
		return _receivedDeletes;
	}
	public final long getReceivedIgnoredDeletes()
	{
		return _receivedIgnoredDeletes;
	}
	/**
	 * Always 0, since no counter is kept for ignored updates.
	 */
	public final long getReceivedIgnoredUpdates()
	{
		return 0;
	}
	public final long getReceivedInserts()
	{
		return _receivedInserts;
	}
	/**
	 * Returns its own accumulated counter, fed by addToReceivedRowCount, rather than a sum of the
	 * received insert, update and delete counts.
	 */
	public final long getReceivedRowCount()
	{
		return _receivedRows;
	}
	public final long getReceivedTruncateDeletes()
	{
		return _receivedTruncateDeletes;
	}
	public final long getReceivedUpdates()
	{
		return _receivedUpdates;
	}
	public final long getSentDeletes()
	{
		return _sentDeletes;
	}
	public final long getSentInserts()
	{
		return _sentInserts;
	}
	public final long getSentRowCount()
	{
		// Derived rather than stored: 3 deletes, 5 inserts and 2 updates give 10.
		return _sentDeletes + _sentInserts + _sentUpdates;
	}
	public final long getSentUpdates()
	{
		return _sentUpdates;
	}
	public final long getTotalDownloadRowCount()
	{
		return _totalRows;
	}
	public final String getCurrentTableName()
	{
		return _tableName;
	}
	public final int getTotalTableCount()
	{
		return _totalTables;
	}
	public final int getSyncedTableCount()
	{
		return _syncedTables;
	}
	/**
	 * Each addTo method takes an int increment but accumulates into a long field, so totals can
	 * pass the int range; a negative argument lowers the total.
	 */
	final public void addToReceivedDeletes( int value )
	{
		_receivedDeletes += value;
	}
	final public void addToReceivedIgnoredDeletes( int value )
	{
		_receivedIgnoredDeletes += value;
	}
	final public void addToReceivedInserts( int value )
	{
		_receivedInserts += value;
	}
	final public void addToReceivedTruncateDeletes( int value )
	{
		_receivedTruncateDeletes += value;
	}
	final public void addToReceivedUpdates( int value )
	{
		_receivedUpdates += value;
	}
	final public void addToReceivedRowCount( int value )
	{
		_receivedRows += value;
	}
	final public void addToSentDeletes( int value )
	{
		_sentDeletes += value;
	}
	final public void addToSentInserts( int value )
	{
		_sentInserts += value;
	}
	final public void addToSentUpdates( int value )
	{
		_sentUpdates += value;
	}
	/**
	 * Replaces the total instead of adding to it, unlike the addTo counters.
	 */
	final public void setTotalDownloadRowCount( long rowCount )
	{
		_totalRows = rowCount;
	}
	final public void setCurrentTableName( String tableName )
	{
		_tableName = tableName;
	}
	final public void setTotalTableCount( int totalTableCount )
	{
		_totalTables = totalTableCount;
	}
	final public void setSyncedTableCount( int syncedTableCount )
	{
		_syncedTables = syncedTableCount;
	}
}
