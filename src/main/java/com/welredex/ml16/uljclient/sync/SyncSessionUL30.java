/*
 * Runs one synchronization session over a ProtocolStream as a state machine driven by the integer
 * _stage. synchronizeClient begins the sync, optionally checks the status of the last upload, then
 * sends hello, user info and subscriptions. It opens the upload phase, lets the client upload its
 * tables, and then ends the upload by sending actions and reading the server's responses. Those
 * responses come back through the ProtocolResponseHandler callbacks, which report to the
 * ISyncClient; a download response runs the whole download phase inline. Each public step calls
 * checkState first, and a wrong stage moves the session to stage 12 and throws SyncException. Byte
 * counts from the stream update the progress data and call the progress callback, which can cancel
 * the sync.
 */
package com.welredex.ml16.uljclient.sync;

import com.welredex.ml16.uljprotocol.IRowReader;
import com.welredex.ml16.uljprotocol.IRowWriter;
import com.welredex.ml16.uljprotocol.ProtocolResponse;
import com.welredex.ml16.uljprotocol.ProtocolResponseHandler;
import com.welredex.ml16.uljprotocol.ProtocolStream;
import com.welredex.ml16.uljprotocol.RowpackData;
import com.welredex.ml16.uljprotocol.RowpackReader;
import com.welredex.ml16.uljprotocol.ServerDownException;
import com.welredex.ml16.uljprotocol.ServerErrorException;
import com.welredex.ml16.uljprotocol.SyncPublication;
import com.welredex.ml16.uljprotocol.SyncRow;
import com.welredex.ml16.uljprotocol.SyncSchema;
import com.welredex.ml16.uljprotocol.SyncTable;
import com.welredex.ml16.uljsyncstrm.IBytesSentRecvedListener;
import com.welredex.ml16.uljsyncstrm.http.SyncHTTPException;
import com.welredex.ml16.uljsyncstrm.http.SyncHTTPSException;

import java.io.IOException;

public final class SyncSessionUL30 extends ProtocolResponseHandler implements SyncSession, IBytesSentRecvedListener {

	public void setFailPoint(int failPoint)
	{
		_failPoint = failPoint;
	}
	public int getFailPoint()
	{
		return _failPoint;
	}
	private int _failPoint = 0;
	private boolean _failPointAfterHandshake = true;
	private boolean _highClient = false;
	private boolean _highServerMin = false;
	private boolean _highServerMax = false;
	private long _extraClientMinBits = 0L;

	public SyncSessionUL30(SyncSchema schema, ISyncInfo properties,
			ProtocolStream protocolStream, boolean useRowReader) throws IOException {
		// Registering this object as the byte listener makes every byte sent or received update
		// the progress data and call callSyncProgress; reset then closes any open connection and
		// starts at stage 0.
		super(1849920);
		_protocolStream = protocolStream;
		_protocolStream.registerBytesSentRecvedListener(this);
		_properties = properties;
		_schema = schema;
		_data = _properties.getProgressData();
		_lastDownload = 0L;
		_directRowUpload = useRowReader;
		reset();
	}

	/**
	 * @inheritDoc
	 */
	public void synchronizeClient(ISyncClient client, int receivedSchemaState,
			int sendingSchemaState, int uploadingState, int doneState) throws SyncClientException,
			SyncException {
		// The flags are cleared at entry because a protocol mismatch makes this method call itself
		// for a second pass.
		_syncClient = client;
		_need_goodbye = false;
		_protocolMismatch = false;
		beginSync();
		callSyncProgress(receivedSchemaState);
		try {
			// check schema confirmation
			if (_schema.getConfirmPubCount() > 0 && !_properties.isPingOnly())
				checkStatus(sendingSchemaState);
			else
				beginUploadSends(_syncClient);

			callSyncProgress(uploadingState);
			
			beginUploadPhase(_syncClient);
			if(!_properties.isDownloadOnly() && !_properties.isPingOnly()) {
				_syncClient.doUploadTables();
			}
			
			endUploadPhase(doneState);

			// processServInfo2 sets _protocolMismatch while responses are read. Resetting to stage
			// 0 lets beginSync's checkState(0) pass, and the second pass reads the server version
			// that processServInfo2 stored on the client.
			if (_protocolMismatch) {
				_stage = 0;
				synchronizeClient(client, receivedSchemaState, sendingSchemaState, uploadingState, doneState);
			}
		} catch (SyncClientException syncclientexception) {
			throw syncclientexception;
		} catch (SyncHTTPSException syncHTTPSException) {
			if(!_uploadSucceeded) {
				_syncClient.doUploadFailed(syncHTTPSException);
			}
			_syncClient.doError(5, syncHTTPSException.getErrorCode(), syncHTTPSException.getMessage(), syncHTTPSException.getURL());
		} catch (SyncHTTPException syncHTTPException) {
			_syncClient.doError(4, syncHTTPException.getResponseCode(), syncHTTPException.getResponseMessage(), syncHTTPException.getURL());
		} catch (SyncException syncexception) {
			throw syncexception;
		} catch (ServerDownException serverdownexception) {
			// Once the end of the upload transaction has been sent, the server may already hold
			// the upload, so doUploadFailed is not called for connection-level failures after that
			// point.
			if (!_uploadSucceeded && !_uploadMayHaveCompleted) {
                _syncClient.doUploadFailed(serverdownexception);
            }
			_syncClient.doError(0, 0, null, null);
		} catch (ServerErrorException servererrorexception) {
			if(!_uploadSucceeded)
				_syncClient.doUploadFailed(servererrorexception);
			_syncClient.doError(2, servererrorexception.getErrorCode(), servererrorexception.getErrorString(), null);
		} catch (IOException ioexception) {
			if (!_uploadSucceeded && !_uploadMayHaveCompleted) {
                _syncClient.doUploadFailed(ioexception);
            }
			_syncClient.doError(3, 0, ioexception.getMessage(), null);
		}
	}

	/**
	 * @inheritDoc
	 */
	public void abortSync() throws IOException {
		reset();
	}

	/**
	 * @inheritDoc
	 */
	public boolean beginDownloadPhase() throws IOException {
		checkState(6);
		_stage = 7;
		
		//reset synced table count for the download
		_data.setSyncedTableCount(0);
		if(!_properties.isPingOnly() && !_properties.isUploadOnly() && _protocolStream != null) {
			_rowReader = _protocolStream.getRowpackReader(getRowpackResponse());
			// Packs the download date into the high 32 bits and the seconds into the low bits; for
			// example, date 3 and seconds 10 give (3 << 32) | 10.
			_lastDownload = _rowReader.getDownloadDate() << 32 | _rowReader.getDownloadSeconds();
			_data.setTotalDownloadRowCount(_rowReader.getNumRows());
		}
		// This is false unless processUpload reported success, or the sync is ping-only or
		// download-only.
		return _uploadSucceeded;
	}

	private void beginSync() throws SyncException {
		checkState(0);
		_stage = 1;
		_data.setReceivedByteCount(0L);
		_data.setSentByteCount(0L);
		_data.setSyncedTableCount(0);
		_uploadMayHaveCompleted = false;
		// Resets the per-sync counters, so the byte counts and table counts cover only the current
		// sync.
		_data.setTotalTableCount(_schema.getTableCount());
	}
	
	public void beginTableDownload(SyncTable table, int userState) throws IOException {
		checkState(6, 9);
		_stage = 8;
		_downloadingTable = table;
		_data.setCurrentTableName(table.getName());
		callSyncProgress(userState);
	}
	
	public void beginTableUpload(SyncTable table, int userState) throws IOException {
		// Accepts stage 2 for the first table and stage 5 after a previous endTableUpload.
		checkState(2, 5);
		_stage = 3;
		_userState = userState;
		_data.setCurrentTableName(table.getName());
		// Cleared again for each table, so a failure during a later table's upload is reported as
		// an upload failure.
		_uploadMayHaveCompleted = false;
		callSyncProgress();
		// In rowpack mode, rows are collected in _rowpack and sent all at once by endUploadPhase.
		// In direct mode, each row goes straight to the stream through continueUpload.
		if(!_directRowUpload)
			_rowpack.startNextTable();
	}

	public void beginUploadPhase(ISyncClient isyncclient) throws IOException {
		checkState(2);
		if(!_properties.isPingOnly()) {
			// The corrected subscription progress is sent only when checkUploadStatus changed some
			// confirmed offset.
			if(getSchema().isConfirmPubsCorrected())
				_protocolStream.sendSubsProgress(_schema);
			_protocolStream.sendTables(_schema, true, _properties.getSendColumnNames());
			_protocolStream.sendRowPackFormat(0xffff);
		}
			
		if(!_properties.isDownloadOnly() && !_properties.isPingOnly()) {
			_protocolStream.sendStartTransaction();
			
			if(!_directRowUpload)
				_rowpack = _protocolStream.createRowpack();
			else
				_protocolStream.beginSendRowpack();
		}
	}

	private void writeHello(short protocolMode) throws IOException {
		_protocolStream.sendHello3(_curVersion, (short) 5, protocolMode, 0x11L, "UTF-8");
	}

	private void doProtocolHandshake() throws IOException {
		// Sends a hello with version 1 and reads the server's reply, so that processServInfo2 can
		// store the server's protocol version on the client before beginUploadSends reads it
		// again.
		_failPointAfterHandshake = false;
		_curVersion = 1L;

		writeHello((short) 10);

		_protocolStream.sendFlush();
		_protocolStream.getResponses(this);
		_protocolMismatch = false;
		_failPointAfterHandshake = true;
	}

	private void beginUploadSends(ISyncClient client) throws IOException {
		checkState(1);
		_stage = 2;
		String rowId = client.getRowId();
		// A row id is generated only once and then stored on the client, so later syncs send the
		// same id.
		if (rowId == null) {
			rowId = client.generateUniqueId();
			client.setRowId(rowId);
		}

		//determine if we need to handshake at protocol 1.0
		_curVersion = _curServerMaxVersion = client.getServerProtocolVersion();

		// A stored version of 0 means the server's version is not known yet, which forces the
		// extra handshake.
		if (_curVersion == 0) {
			doProtocolHandshake();
			_curVersion = client.getServerProtocolVersion();
		}

		//only use what both sides can handle
		_curVersion &= 1L;

		writeHello((short) 1);

		_protocolStream.sendUserInfo(_properties.getUserName(),
				_properties.getPassword(), _properties.getVersion(), rowId);

		String authParms[] = _properties.getAuthenticationParmsArray();
		if (authParms != null && authParms.length > 0)
            _protocolStream.sendSetAuthParms(authParms);

		if (_properties.getNewPassword() != null)
            _protocolStream.sendChangePass(_properties.getNewPassword());

        // send some info if not just pinging remote
		if (!_properties.isPingOnly()) {
			_protocolStream.sendSetTimeout(_properties.getLivenessTimeout());
            _protocolStream.sendSubscriptions(_schema);
            _protocolStream.sendSubsProgress(_schema);
            _protocolStream.sendExplicitSubLDT(_schema);
		}
	}

	/**
	 * @inheritDoc
	 */
	public boolean checkUploadStatus(ISyncClient client) throws IOException {
		boolean schemaMatched = true;
		_protocolStream.sendCheckSubOffsets();
		_protocolStream.sendFlush();
		// Reads the responses without this handler, so the mismatched offsets are collected by the
		// stream and not passed to processSubMismatch.
		_protocolStream.getResponses();
		long[] mismatchedSubs = _protocolStream.getMismatchedSubs();
		SyncPublication pub = null;

		SyncSchema schema = getSchema();
		// go through the confirm pub list and set their appropriate offsets
		int numPubs = schema.getConfirmPubCount();
		if(mismatchedSubs == null) {
			// CheckSubOffsets didn't find any bad offsets, so reset each pub's
			// sent offset to its confirmed offset
			for(int i = 0; i < numPubs; i++) {
				// getConfirmPub is given the previous publication and returns the next one, so the
				// loops visit the confirm publications in order, starting from null.
				pub = schema.getConfirmPub(pub);
				pub.last_sync_sent = pub.last_sync_confirmed;
			}
		} else {
			boolean progressMade = false;
			for(int i = 0; i < numPubs; i++) {
				pub = schema.getConfirmPub(pub);
				// Keeps the low 32 bits of the server's offset; for example, 0x100000005 becomes
				// 5.
				int lastSyncConfirmed = (int)((mismatchedSubs[i] << 0) & ~0L);
				// Example with confirmed 10 and sent 20: a server value of 20 sets confirmed to
				// 20; 10 sets sent back to 10; 15 sets confirmed to 15 and reports a schema
				// mismatch.
				if(lastSyncConfirmed == pub.last_sync_sent) {
					// Server got all of the data from the last sync
					pub.last_sync_confirmed = lastSyncConfirmed;
					progressMade = true;
				} else if(lastSyncConfirmed == pub.last_sync_confirmed) {
					// Server got none of the data from the last sync, so set
					// last_sync_sent back to last_sync_confirmed
					pub.last_sync_sent = lastSyncConfirmed;
				} else {
					// Server got some but not all of the data from the last sync.
					pub.last_sync_confirmed = lastSyncConfirmed;
					schemaMatched = false;
					progressMade = true;
				}
			}

			// Mark the confirm pubs as corrected if any offset was updated
			if(progressMade)
				schema.setConfirmPubsCorrected();
		}

		// Start uploading again
		_stage = 2;
		return schemaMatched;
	}

	private void checkState(int expectedStage) throws SyncException {
		if (_stage != expectedStage) {
			int currentStage = _stage;
			// The stage is read before setErrorState changes it, so the exception reports the
			// stage the session was actually in.
			setErrorState();
			throw new SyncException(currentStage, expectedStage);
		}
	}

	private void checkState(int minStage, int maxStage) throws SyncException {
		if (_stage < minStage || _stage > maxStage) {
			int currentStage = _stage;
			setErrorState();
			throw new SyncException(currentStage, minStage, maxStage);
		}
	}

	public int downloadRow(SyncRow row) throws IOException {
		checkState(8);
		// A result of zero is not counted as a received row.
		int nextRow = _rowReader.readRow(row, _downloadingTable);
		if(nextRow != 0) {
			_data.addToReceivedRowCount(1);
		}

		return nextRow;
	}

	public int downloadRow(IRowWriter writer) throws IOException {
		checkState(8);
		int result = _rowReader.readRow(writer);
		if(result != 0)
			_data.addToReceivedRowCount(1);

		return result;
	}

	public void endDownloadPhase() throws IOException {
		checkState(6, 9);
		_stage = 10;
		// The reader is dropped so its response data is not kept after the download phase.
		if(_rowReader != null)
			_rowReader = null;
	}

	/**
	 * @inheritDoc
	 */
	public void endSync() throws IOException {
		try {
			// A goodbye is sent only after endUploadPhase has sent actions, and not after
			// processServInfo2 aborted on a bad version; reset in finally closes the connection
			// even if sending fails.
			if(_protocolStream != null && _need_goodbye) {
				_protocolStream.sendGoodbye();
				_need_goodbye = false;
			}
		} finally {
			reset();
		}
	}

	public void endTableDownload(SyncTable table) throws IOException {
		checkState(8);
		_stage = 9;
		_downloadingTable = null;
		_data.setSyncedTableCount(_data.getSyncedTableCount() + 1);
	}

	/**
	 * @inheritDoc
	 */
	public void endTableUpload(SyncTable table) throws IOException {
		checkState(3);
		_stage = 5;
		// In direct mode, the stream is told where a table ends here; rowpack mode marks the
		// boundary when the next table begins.
		if(_directRowUpload)
			_protocolStream.startNextTableUpload();
		_data.setSyncedTableCount(_data.getSyncedTableCount() + 1);
	}

	/**
	 * @inheritDoc
	 */
	public boolean endUploadPhase(int uploadCompleteState) throws IOException {
		return endUploadPhase(uploadCompleteState, false);
	}

	private boolean endUploadPhase(int uploadCompleteState,
			boolean insideNoSchema) throws IOException {
		checkState(1, 5);
		// A changed row must be paired with a new row before the upload can end, so a dangling
		// update fails the whole sync.
		if (_updatePending) {
			setErrorState();
			throw new SyncException("uploadChangedRow must be followed by uploadNewRow");
		}
		_stage = 6;
		_userState = uploadCompleteState;
		if (_properties.isPingOnly() || _properties.isDownloadOnly())
			_uploadSucceeded = true;
		else
			_uploadSucceeded = false;
		
		if (!_properties.isDownloadOnly() && !_properties.isPingOnly()) {
			// When handling a missing schema, the table data cached by the stream is sent in place
			// of the normal rowpack or direct-row ending.
			if (insideNoSchema) {
				// send the table data cached while handling the missing schema
				_protocolStream.sendCachedTableData();
			}
            else if(_directRowUpload)
                    _protocolStream.endSendRowpack();
            else {
                _protocolStream.sendRowpack(_rowpack);
                _rowpack = null;
            }
			// Set before the end of the transaction is sent, which makes the catch blocks in
			// synchronizeClient treat later failures as possibly delivered.
			_uploadMayHaveCompleted = true;
			_protocolStream.sendEndTransaction(0, _schema.getEndCookie());
			doFailPoint4();
        }
			
		_protocolStream.sendStartActions();
		if (!_properties.isPingOnly()) {
			if (!_properties.isDownloadOnly())
				_uploadCommandHandle = _protocolStream.sendDoApplyUpload();

			if (!_properties.isUploadOnly())
                _protocolStream.sendDoGenerateDownload(_properties.getAcknowledgeDownload());
		}
		_protocolStream.sendEndActions();
		_protocolStream.sendFlush();
		_need_goodbye = true;


		doFailPoint1();

		// Set before reading responses, so progress callbacks fired while responses arrive report
		// the upload-acknowledge state.
		_userState = _syncClient.getUploadAckState();
		// When called from processNoSchema, it returns true without reading responses, and the
		// caller goes on from there.
		if (!insideNoSchema) {
			_protocolStream.getResponses(this);
			return _uploadSucceeded;
		}
		return true;
	}

	public void acknowledgeDownload(int confirmAckState, int noAckState)
			throws IOException {
		checkState(10);
		if (_properties.getAcknowledgeDownload()) {
			_userState = confirmAckState;
			_protocolStream.sendAckDownload();
			// Stage 11 is reached only when an acknowledgement was actually sent; otherwise the
			// session stays at stage 10.
			_stage = 11;
		} else
			_userState = noAckState;
	}

	public void acknowledgeDownloadFailed(long errorCode, int confirmAckState,
			int noAckState) throws IOException {
		checkState(10);
		if (_properties.getAcknowledgeDownload()) {
			_userState = confirmAckState;
			_protocolStream.sendNackDownload(errorCode);
			_stage = 11;
		} else {
			_userState = noAckState;
		}
	}

	public void callSyncProgress(int state) throws SyncClientException {
		_userState = state;
		callSyncProgress();
	}

	private void callSyncProgress() throws SyncClientException {
		// After an error, progress is no longer reported, so a failed sync cannot be cancelled
		// twice.
		if (_stage == 12) {
            return;
        }
		boolean abort = _properties.syncProgress(_userState);
		if (abort) {
			// If cancelSync throws, the session moves to the error stage and the exception
			// propagates; a normal return leaves the stage unchanged.
			boolean caughtException = true;
			try {
				_syncClient.cancelSync(_userState);
				caughtException = false;
			} finally {
				if (caughtException) {
					setErrorState();
				}
			}
		}
	}

	public long getLastDownload() {
		return _lastDownload;
	}

	public int getMaxRowSize() {
		return _maxRowSize;
	}

	public ISyncInfo getProperties() {
		return _properties;
	}

	public SyncSchema getSchema() {
		return _schema;
	}

	public int getStage() {
		return _stage;
	}

	public boolean getUploadCompleted() {
		return _uploadMayHaveCompleted;
	}

	private void reset() throws IOException {
		if (_protocolStream != null)
			_protocolStream.closeConnection();
		// Stage 0 is the only stage beginSync accepts, so reset is what allows a new sync to
		// begin.
		_downloadingTable = null;
		_stage = 0;
	}

	public void setLastDownload(long serverTime) {
		_lastDownload = serverTime;
	}

	public void setMaxRowSize(int maxRowValueSize) {
		_maxRowSize = maxRowValueSize;
	}

	public void uploadChangedRow(SyncRow syncRow) throws IOException {
		checkState(3);
		// An update is sent as this changed row followed by a new row; the flag makes uploadNewRow
		// count the pair once as an update, not as an insert.
		_updatePending = true;
		_rowpack.append(3, syncRow);
		_data.addToSentUpdates(1);
	}

	public void uploadChangedRow(IRowReader syncRow) throws IOException {
		checkState(3);
		_updatePending = true;
		_protocolStream.continueUpload(3, syncRow);
		_data.addToSentUpdates(1);
	}

	public void uploadDeletedRow(SyncRow syncRow) throws IOException {
		checkState(3);
		if (_updatePending) {
			setErrorState();
			throw new SyncException("uploadChangedRow must be followed by uploadNewRow");
		}
		_rowpack.append(2, syncRow);
		_data.addToSentDeletes(1);
	}

	public void uploadDeletedRow(IRowReader syncRow) throws IOException {
		checkState(3);
		if (_updatePending) {
			setErrorState();
			throw new SyncException("uploadChangedRow must be followed by uploadNewRow");
		}
		_protocolStream.continueUpload(2, syncRow);
		_data.addToSentDeletes(1);
	}

	public void uploadNewRow(SyncRow syncRow) throws IOException {
		checkState(3);
		try {
            _rowpack.append(1, syncRow);
			if (!_updatePending)
                _data.addToSentInserts(1);
		} finally {
			// Cleared in finally, so a failed append still ends the update pairing.
			_updatePending = false;
		}
	}

	public void uploadNewRow(IRowReader syncRow) throws IOException {
		checkState(3);
		try {
			_protocolStream.continueUpload(1, syncRow);
			if (!_updatePending)
                _data.addToSentInserts(1);
		} finally {
			_updatePending = false;
		}
        doFailPoint3();
	}
	
	private void checkStatus(int userState) throws IOException {
		boolean schemaMatched = false;
		try {
			callSyncProgress(userState);
			beginUploadSends(_syncClient);
			schemaMatched = checkUploadStatus(_syncClient);
		} catch(IOException x) {
			// The failure is reported to the client as a failed last-status check and then
			// rethrown to synchronizeClient's handlers.
			_syncClient.doLastStatusFailed(x);
			throw x;
		}
		
		if(schemaMatched)
			_syncClient.doLastStatusOK();
		else
			_syncClient.doLastStatusFailed(null);
	}

	private void doFailPoint4() throws IOException {}
	private void enableFailPoint3() throws IOException {}
	private void doFailPoint3() throws IOException {}
	private void doFailPoint2() throws IOException {}
	private void doFailPoint1() throws IOException {}

	/**
	 * -1 marks that no apply-upload command has been sent yet.
	 */
	private long _uploadCommandHandle = -1;
	private ISyncInfo _properties;
	private ISyncProgressData _data;
	private ISyncClient _syncClient;
	private SyncSchema _schema;
	/**
	 * The current step of the session, from 0 for idle through 11 for download acknowledged; 12 is
	 * the error stage, and 14 is left unchanged by setErrorState.
	 */
	private int _stage;
	/**
	 * True between uploadChangedRow and the matching uploadNewRow.
	 */
	private boolean _updatePending;
	private boolean _uploadMayHaveCompleted;
    private boolean _uploadSucceeded;
	private int _userState;
	private int _maxRowSize;
	private boolean _protocolMismatch = false;
	private long _curVersion;
	private long _curServerMaxVersion;
	/**
	 * Stops processNoSchema from running again while it is already reading responses.
	 */
	private boolean _processingNoSchema = false;
	private boolean _need_goodbye = false;
	private boolean _directRowUpload;
	private RowpackData _rowpack;
	private SyncTable _downloadingTable;
	private RowpackReader _rowReader;
	private long _lastDownload;
	private ProtocolStream _protocolStream;
	/**
	 * Holds the download response given to processDownload until beginDownloadPhase reads it
	 * through getRowpackResponse.
	 */
	ProtocolResponse _downloadResp;
	
	public void processAuth(long requestId, int authStatus, int authValue) throws IOException {
		processAuth2(requestId, authStatus, authValue, "");
	}

	public void processAuth2(long requestId, int authStatus, int authValue, String msg)
			throws IOException {
		// Each known status is passed to doAuth unchanged; any other status is ignored.
		switch (authStatus) {
		case 4:
			_syncClient.doAuth(4, authValue, msg);
			break;

		case 2:
			_syncClient.doAuth(2, authValue, msg);
			break;

		case 3:
			_syncClient.doAuth(3, authValue, msg);
			break;

		case 1:
			_syncClient.doAuth(1, authValue, msg);
			break;

		case 5:
			_syncClient.doAuth(5, authValue, msg);
			break;
		}
	}

	public void processUpload(long requestId,
			ProtocolStream.UploadResponseData data)
			throws IOException {
		if (data != null && data.getRowsIgnored())
			_syncClient.doWarning(1);
		// A null result means the server did not apply the upload; rows ignored by the server
		// produce only a warning.
		_uploadSucceeded = data != null;
		_protocolStream.resetUploadResponse();
		if (_uploadSucceeded)
			_syncClient.doUploadOK();
		doFailPoint2();
	}
	
	public void processDownload(long handle, ProtocolResponse response) throws IOException {
		// Must be stored before beginDownloadPhase, which opens the rowpack reader on this
		// response.
		_downloadResp = response;
		beginDownloadPhase();
		if(!_properties.isUploadOnly() && !_properties.isPingOnly())
			_syncClient.doDownloadTables();
		endDownloadPhase();
	}

	public void processSubMismatch(long requestId, long[] offsets) throws IOException {
		_syncClient.doError(1, 0, null, null);
	}

	public void processNoSchema(long requestId) throws IOException {
		// Reads the remaining responses, moves to stage 4, resends the tables with the flag false,
		// and opens a new transaction before ending the upload again with the cached data.
		if (!_processingNoSchema) {
			_processingNoSchema = true;
			_protocolStream.getResponses(this);
			callSyncProgress(_syncClient.getSendingSchemaState());
			_stage = 4;
			if (!_properties.isPingOnly()) {
				_protocolStream.sendTables(_schema, false, _properties.getSendColumnNames());
				_protocolStream.sendRowPackFormat(0xffff);
			}
			if (!_properties.isDownloadOnly() && !_properties.isPingOnly())
				_protocolStream.sendStartTransaction();
			endUploadPhase(_userState, true);
			_processingNoSchema = false;
		}
	}

	public void processServInfo2(long requestId, long serverMaxVersion, long serverRequiredVersions, int i, int j,
			int k, long l3, long l4) throws IOException {
		// The server's maximum version is saved on the client only when it changed, and a later
		// beginUploadSends reads it from there.
		if (serverMaxVersion != _curServerMaxVersion) {
			_curServerMaxVersion = serverMaxVersion;
			_syncClient.setServerProtocolVersion(_curServerMaxVersion);
		}
		int i_protocol = 0;
		
		// For example, required bits 2 with _curVersion 1 give 2 & 1 = 0, which is not 2, so the
		// code is 7; a server without bit 0 gets 6 instead.
		if((serverMaxVersion & 1L ) != 1)	{
			// server does not support protocol version 1
			i_protocol = 6;
		} else if((serverRequiredVersions & _curVersion) != serverRequiredVersions) {	
			// server requires versions we are not using
			i_protocol = 7;
		}
		
		if (i_protocol != 0) 
		{
			// Any failure while aborting is ignored so that the version error still reaches
			// doError. The goodbye is skipped because the session was aborted.
			try {
				_protocolStream.getResponses(this);
				_protocolStream.sendAbortBadVersion();
			} catch (Throwable ignored) {
			}
			_need_goodbye = false;
			_syncClient.doError(i_protocol, 0, "", "");
		}
		// If the server's bit 0 differs from the version just used, the session is run again from
		// stage 0 by synchronizeClient.
		if ((serverMaxVersion & 1) != _curVersion)
			_protocolMismatch = true;
	}

	public void processUnsupportedVersion(long requestId) throws IOException {
		if (requestId == _uploadCommandHandle)
			_syncClient.doUploadFailed(null);
	}

	public void incrementRecvedCount(int bytes) throws IOException {
		_data.setReceivedByteCount(_data.getReceivedByteCount() + bytes);
		callSyncProgress();
	}

	public void incrementSentCount(int bytes) throws IOException {
		_data.setSentByteCount(_data.getSentByteCount() + bytes);
		callSyncProgress();
		enableFailPoint3();
	}

	private void setErrorState() {
		// Stage 14 is left as it is; every other stage becomes 12.
		if (_stage != 14)
			_stage = 12;
	}

	ProtocolResponse getRowpackResponse() {
		return _downloadResp;
	}
}
