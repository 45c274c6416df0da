/*
 * Encodes sync and file-transfer requests as ProtocolCommand frames, writes them to the
 * ISyncStream's output under its write lock, and reads the server's answer frames under its read
 * lock before routing them to a ProtocolResponseHandler. _pending counts flushed batches whose
 * END_BATCH has not been read: sendFlush raises it, getResponses lowers it once per batch, and
 * closeConnection zeroes it. ERROR and SUB_OFFSETS answers are handled here, as a
 * ServerErrorException and as the array behind getMismatchedSubs. _lastTime records the last send
 * or read so a liveness task can decide when to call checkLiveness. That task reports failures
 * through sendException, and the next send rethrows them.
 */
package com.welredex.ml16.uljprotocol;

import com.welredex.ml16.uljsyncstrm.IBytesSentRecvedListener;
import com.welredex.ml16.uljsyncstrm.ISyncStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

/**
 * The client end of the sync protocol over an ISyncStream.
 *
 * Every send method writes one command (see ProtocolCommand for the
 * framing). sendFlush() ends a batch: it writes a FLUSH command and flushes
 * the stream. The server answers each batch with its response frames (see
 * ProtocolResponse) followed by an END_BATCH frame. getResponses() reads
 * each outstanding batch whole before it hands its frames to the handler,
 * so a handler may send and flush again. Callback frames read with no
 * handler, such as the AUTH answer, are held for the next handler.
 */
public class ProtocolStream {
    // command ids
    static final int CMD_HELLO3 = 1;
    /**
     * Each id is written by ProtocolCommand.writeHeader as the u16 that follows the flags byte of
     * a command's first piece.
     */
    static final int CMD_USER_INFO = 2;
    static final int CMD_SET_AUTH_PARMS = 3;
    static final int CMD_CHANGE_PASS = 4;
    static final int CMD_SET_TIMEOUT = 5;
    static final int CMD_SUBSCRIPTIONS = 6;
    static final int CMD_SUBS_PROGRESS = 7;
    static final int CMD_EXPLICIT_SUB_LDT = 8;
    static final int CMD_CHECK_SUB_OFFSETS = 9;
    static final int CMD_TABLES = 10;
    static final int CMD_ROWPACK_FORMAT = 11;
    static final int CMD_START_TRANSACTION = 12;
    static final int CMD_END_TRANSACTION = 13;
    static final int CMD_START_ACTIONS = 14;
    static final int CMD_END_ACTIONS = 15;
    static final int CMD_DO_APPLY_UPLOAD = 16;
    static final int CMD_DO_GENERATE_DOWNLOAD = 17;
    static final int CMD_ACK_DOWNLOAD = 18;
    static final int CMD_NACK_DOWNLOAD = 20;
    static final int CMD_GOODBYE = 21;
    static final int CMD_ABORT_BAD_VERSION = 22;
    static final int CMD_FLUSH = 23;
    static final int CMD_XFER_AUTH = 24;
    static final int CMD_XFER = 25;
    static final int CMD_XFER_UPLOAD_AUTH = 27;
    static final int CMD_XFER_CHECK_UPLOAD_STATE = 28;
    static final int CMD_XFER_UPLOAD = 29;
    static final int CMD_XFER_UPLOAD_COMPLETE = 30;
    static final int CMD_HEARTBEAT = 31;

    // response codes that are not handler callbacks
    static final int RESP_END_BATCH = 1;
    /**
     * ERROR and SUB_OFFSETS are decoded in dispatch itself, and END_BATCH only ends readBatch's
     * loop.
     */
    static final int RESP_ERROR = 2;
    static final int RESP_SUB_OFFSETS = 3;
    static final int RESP_DOWNLOAD = 10;

    /**
     * What the server says about an applied upload.
     */
    public static class UploadResponseData {
        /**
         * Taken from the u8 that opens an UPLOAD payload; any nonzero byte gives true.
         */
        private final boolean _rowsIgnored;

        public UploadResponseData(boolean rowsIgnored) {
            _rowsIgnored = rowsIgnored;
        }

        public boolean getRowsIgnored() {
            return _rowsIgnored;
        }
    }

    public ProtocolStream(ISyncStream stream, LivenessTaskFactory liveness, String defaultSyntax)
        throws IOException {
        // defaultSyntax is kept and sent as the last string of every HELLO3 command.
        _stream = stream;
        _syntax = defaultSyntax;
        // This instance is passed to the stream when it hands out each end.
        _out = stream.getOutputStream(this);
        _in = stream.getInputStream(this);
    }

    public void registerBytesSentRecvedListener(IBytesSentRecvedListener listener) {
        _stream.registerBytesSentRecvedListener(listener);
    }

    // ------------------------------------------------------------------
    // sync commands
    // ------------------------------------------------------------------

    public void sendHello3(long version, short a, short mode, long flags, String charset)
        throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_HELLO3);
        // Payload: u32 version, u16 a, u16 mode, u32 flags, then the charset and syntax strings;
        // appendString writes a null charset as an empty string.
        cmd.appendUInt32(version);
        cmd.appendUInt16(a);
        cmd.appendUInt16(mode);
        cmd.appendUInt32(flags);
        cmd.appendString(charset);
        cmd.appendString(_syntax);
        sendCommand(cmd);
    }

    public void sendHello3(long version, short a, short mode) throws IOException {
        // Same command with flags 0 and an empty charset.
        sendHello3(version, a, mode, 0L, "");
    }

    public void sendUserInfo(String user, String password, String scriptVersion, String remoteId)
        throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_USER_INFO);
        cmd.appendString(user);
        // The presence byte lets the server tell a null password (0, no string follows) from an
        // empty one (1, then a zero-length string).
        cmd.appendUInt8(password == null ? 0 : 1);
        if (password != null) {
            cmd.appendString(password);
        }
        cmd.appendString(scriptVersion);
        cmd.appendString(remoteId);
        sendCommand(cmd);
    }

    public void sendSetAuthParms(String[] parms) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_SET_AUTH_PARMS);
        // The count comes first, then one string per entry; appendString writes a null entry as an
        // empty string.
        cmd.appendUInt16(parms.length);
        for (int i = 0; i < parms.length; i++) {
            cmd.appendString(parms[i]);
        }
        sendCommand(cmd);
    }

    public void sendChangePass(String newPassword) throws IOException {
        sendStringCommand(CMD_CHANGE_PASS, newPassword);
    }

    public void sendSetTimeout(int seconds) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_SET_TIMEOUT);
        // appendUInt32 writes the low 32 bits, so a negative int goes out as its two's-complement
        // pattern, e.g. -1 as ffffffff.
        cmd.appendUInt32(seconds);
        sendCommand(cmd);
    }

    /** The publications being synchronized: u16 n, n x (u16 physId, str name). */
    public void sendSubscriptions(SyncSchema schema) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_SUBSCRIPTIONS);
        SyncPublication[] pubs = schema.getPublications();
        int n = schema.getPublicationCount();
        // The count and the loop test the same sync mask bits 0..n-1, so the number announced
        // always equals the number of entries written.
        cmd.appendUInt16(countBits(schema.getSyncMask(), n));
        for (int i = 0; i < n; i++) {
            if ((schema.getSyncMask() & (1L << i)) != 0) {
                cmd.appendUInt16(pubs[i].phys_id);
                cmd.appendString(pubs[i].name);
            }
        }
        sendCommand(cmd);
    }

    /**
     * The publications whose last upload is unconfirmed, in getConfirmPub
     * order: u16 n, n x (u16 physId, str name, u32 lastSent, u32 lastConfirmed).
     */
    public void sendSubsProgress(SyncSchema schema) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_SUBS_PROGRESS);
        SyncPublication[] pubs = schema.getPublications();
        int n = schema.getPublicationCount();
        // Same counting rule as sendSubscriptions, applied to the confirm mask.
        cmd.appendUInt16(countBits(schema.getConfirmMask(), n));
        for (int i = 0; i < n; i++) {
            if ((schema.getConfirmMask() & (1L << i)) != 0) {
                cmd.appendUInt16(pubs[i].phys_id);
                cmd.appendString(pubs[i].name);
                cmd.appendUInt32(pubs[i].last_sync_sent);
                cmd.appendUInt32(pubs[i].last_sync_confirmed);
            }
        }
        sendCommand(cmd);
    }

    /** Last download times: u16 n, n x (u16 physId, str name, u64 timestamp). */
    public void sendExplicitSubLDT(SyncSchema schema) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_EXPLICIT_SUB_LDT);
        SyncPublication[] pubs = schema.getPublications();
        int n = schema.getPublicationCount();
        cmd.appendUInt16(countBits(schema.getSyncMask(), n));
        for (int i = 0; i < n; i++) {
            if ((schema.getSyncMask() & (1L << i)) != 0) {
                cmd.appendUInt16(pubs[i].phys_id);
                cmd.appendString(pubs[i].name);
                cmd.appendUInt64(pubs[i].download_timestamp);
            }
        }
        sendCommand(cmd);
    }

    public void sendCheckSubOffsets() throws IOException {
        // Cleared before sending, so once the answer batch is read a null result means the server
        // reported no mismatches and is not left over from an earlier check.
        _mismatchedSubs = null;
        sendCommand(new ProtocolCommand(CMD_CHECK_SUB_OFFSETS));
    }

    /** The offsets of the last SUB_OFFSETS response; null when it had none. */
    public long[] getMismatchedSubs() {
        return _mismatchedSubs;
    }

    /**
     * The table descriptions: u8 flag, u8 withNames, u16 nTables; per table
     * str name, u64 publication mask, u16 nCols; per column [str name],
     * u8 domain, u16 size, u8 scale, u8 flags (1 primary key, 2 nullable).
     */
    public void sendTables(SyncSchema schema, boolean flag, boolean sendColumnNames)
        throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_TABLES);
        cmd.appendUInt8(flag ? 1 : 0);
        cmd.appendUInt8(sendColumnNames ? 1 : 0);
        // The table count comes before the loop, and column names are present only when
        // sendColumnNames is set, so the server needs the withNames byte to parse each column.
        cmd.appendUInt16(schema.getTableCount());
        for (int t = 0; t < schema.getTableCount(); t++) {
            SyncTable table = schema.getTable(t);
            cmd.appendString(table.getName());
            cmd.appendUInt64(table.getId());
            cmd.appendUInt16(table.getColumnCount());
            for (int c = 0; c < table.getColumnCount(); c++) {
                SyncColumn column = table.getColumn(c);
                SyncType type = column.getType();
                if (sendColumnNames) {
                    cmd.appendString(column.getName());
                }
                cmd.appendUInt8(type.getDomain());
                cmd.appendUInt16(type.getSize());
                cmd.appendUInt8(type.getScale());
                // Flags are ORed: a nullable key column gives 3, a non-null key 1, a nullable
                // plain column 2, a non-null plain column 0.
                cmd.appendUInt8((column.isPrimaryKey() ? 1 : 0) | (column.isNullable() ? 2 : 0));
            }
        }
        sendCommand(cmd);
    }

    public void sendRowPackFormat(int format) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_ROWPACK_FORMAT);
        cmd.appendUInt16(format);
        sendCommand(cmd);
    }

    public void sendStartTransaction() throws IOException {
        sendCommand(new ProtocolCommand(CMD_START_TRANSACTION));
    }

    public void beginSendRowpack() throws IOException {
        // A new capture buffer for each rowpack; sendCommandSimple copies into it the pieces
        // written by _rp, so sendCachedTableData can replay them.
        _lastRowpack = new ByteArrayOutputStream();
        _rp = new RowpackCommand(this);
    }

    public void continueUpload(int op, IRowReader row) throws IOException {
        // Requires beginSendRowpack first, because _rp is null before that call and after
        // endSendRowpack.
        _rp.write(op, row);
    }

    public void startNextTableUpload() throws IOException {
        _rp.endTable();
    }

    public void endSendRowpack() throws IOException {
        _rp.fini();
        // _rp is cleared only after fini returns, while _lastRowpack keeps the bytes captured
        // while it was in use.
        _rp = null;
    }

    public RowpackData createRowpack() {
        return new RowpackData();
    }

    public void sendRowpack(RowpackData rows) throws IOException {
        // This rowpack is framed and sent through the normal sendCommand path and is not captured
        // for replay.
        sendCommand(new RowpackTableDataCommand(rows));
    }

    /** Sends again the rowpack sent by the last beginSendRowpack/endSendRowpack. */
    public void sendCachedTableData() throws IOException {
        // Nothing is sent until a rowpack has been started. The captured bytes go straight to the
        // output under the write lock, past sendCommand, so no pending liveness error is thrown
        // here and _lastTime is not updated.
        if (_lastRowpack != null) {
            synchronized (_stream.writeLock()) {
                _lastRowpack.writeTo(_out);
            }
        }
    }

    public void sendEndTransaction(int a, int endCookie) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_END_TRANSACTION);
        cmd.appendUInt32(a);
        cmd.appendUInt32(endCookie);
        sendCommand(cmd);
    }

    public void sendStartActions() throws IOException {
        sendCommand(new ProtocolCommand(CMD_START_ACTIONS));
    }

    public void sendEndActions() throws IOException {
        sendCommand(new ProtocolCommand(CMD_END_ACTIONS));
    }

    public long sendDoApplyUpload() throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_DO_APPLY_UPLOAD);
        sendCommand(cmd);
        // The handle lets the caller match the UPLOAD answer, since processUpload receives the
        // handle carried in that response frame.
        return cmd.getHandle();
    }

    public void sendDoGenerateDownload(boolean ackRequired) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_DO_GENERATE_DOWNLOAD);
        cmd.appendUInt8(ackRequired ? 1 : 0);
        sendCommand(cmd);
    }

    public void sendAckDownload() throws IOException {
        sendCommand(new ProtocolCommand(CMD_ACK_DOWNLOAD));
    }

    public void sendNackDownload(long errorCode) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_NACK_DOWNLOAD);
        cmd.appendUInt64(errorCode);
        sendCommand(cmd);
    }

    public void sendAbortBadVersion() throws IOException {
        sendCommand(new ProtocolCommand(CMD_ABORT_BAD_VERSION));
    }

    public void sendGoodbye() throws IOException {
        sendCommand(new ProtocolCommand(CMD_GOODBYE));
        // GOODBYE is flushed but not counted in _pending, so getResponses waits for no answer to
        // it.
        _stream.flush();
    }

    /** Ends a batch: the server answers it with its responses and END_BATCH. */
    public void sendFlush() throws IOException {
        sendCommand(new ProtocolCommand(CMD_FLUSH));
        _stream.flush();
        // The count rises only after the flush succeeds; if the flush throws, getResponses will
        // not wait for this batch.
        _pending++;
    }

    public RowpackReader getRowpackReader(ProtocolResponse response) throws IOException {
        return new RowpackReader(this, response);
    }

    public void resetUploadResponse() {
    }

    public void closeConnection() throws IOException {
        // Zeroing _pending keeps a later getResponses from blocking on batches the closed
        // connection cannot answer; dropping _rp means continueUpload fails until beginSendRowpack
        // is called again.
        _pending = 0;
        _rp = null;
        _stream.closeConnection();
    }

    // ------------------------------------------------------------------
    // file transfer commands
    // ------------------------------------------------------------------

    public void sendXferAuth(String serverFile) throws IOException {
        sendStringCommand(CMD_XFER_AUTH, serverFile);
    }

    public void sendXfer(String serverFile, long localSize, byte[] md5) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_XFER);
        cmd.appendString(serverFile);
        cmd.appendUInt64(localSize);
        // The hash goes out as a u32 length followed by its raw bytes, as appendBinary writes
        // them.
        cmd.appendBinary(md5, md5.length);
        sendCommand(cmd);
    }

    public void sendXferUploadAuth(String remoteKey, String serverFile, long fileSize)
        throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_XFER_UPLOAD_AUTH);
        cmd.appendString(remoteKey);
        cmd.appendString(serverFile);
        cmd.appendUInt64(fileSize);
        sendCommand(cmd);
    }

    public void sendXferCheckUploadState() throws IOException {
        sendCommand(new ProtocolCommand(CMD_XFER_CHECK_UPLOAD_STATE));
    }

    public void sendXferUpload(long offset, int len, byte[] buf) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_XFER_UPLOAD);
        cmd.appendUInt64(offset);
        // Only the first len bytes of buf are sent, after the u64 file offset.
        cmd.appendBinary(buf, len);
        sendCommand(cmd);
    }

    public void sendXferUploadComplete(long fileSize, byte[] md5) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(CMD_XFER_UPLOAD_COMPLETE);
        cmd.appendUInt64(fileSize);
        cmd.appendBinary(md5, md5.length);
        sendCommand(cmd);
    }

    // ------------------------------------------------------------------
    // responses
    // ------------------------------------------------------------------

    /** Reads and dispatches the answers to every outstanding batch. */
    public void getResponses(ProtocolResponseHandler handler) throws IOException {
        // Frames held while no handler was given are delivered first, oldest first, and only when
        // a handler is present; with a null handler they stay held.
        while (handler != null && !_held.isEmpty()) {
            ProtocolResponse held = (ProtocolResponse)_held.elementAt(0);
            _held.removeElementAt(0);
            dispatch(held, handler);
        }
        while (_pending > 0) {
            // Each batch is read in full, up to its END_BATCH, before any of its frames is
            // dispatched, so a callback that sends and flushes raises _pending, and this same loop
            // then reads that new batch.
            Vector batch = readBatch();
            // Decremented before dispatch, so an exception while dispatching, such as the
            // ServerErrorException from an ERROR frame, leaves the batch counted as read and drops
            // its remaining frames.
            _pending--;
            for (int i = 0; i < batch.size(); i++) {
                dispatch((ProtocolResponse)batch.elementAt(i), handler);
            }
        }
    }

    public void getResponses() throws IOException {
        // With no handler, callback frames go to _held, UPLOAD and DOWNLOAD frames are read past,
        // and ERROR still throws.
        getResponses(null);
    }

    /** Reads one response frame from in and dispatches it. */
    public void processResponse(long handle, int expected, ProtocolResponseHandler handler,
                                InputStream in) throws IOException {
        // Reads from the given stream without taking the read lock and without changing _pending.
        dispatch(readFrame(in), handler);
    }

    void processDoGenerateDownloadResponse(ProtocolResponse response, ProtocolResponseHandler handler)
        throws IOException {
        if (response.getId() == RESP_ERROR) {
            dispatch(response, handler);
        }
        throw new IOException("unexpected response " + response.getId() + " to the download request");
    }

    private Vector readBatch() throws IOException {
        Vector batch = new Vector();
        // The read lock is held for the whole batch, so no other reader can take frames from the
        // middle of it.
        synchronized (_stream.readLock()) {
            for (;;) {
                ProtocolResponse response = readFrame(_in);
                // END_BATCH is not added to the batch; readFrame has already consumed its payload.
                if (response.getId() == RESP_END_BATCH) {
                    return batch;
                }
                batch.addElement(response);
            }
        }
    }

    private ProtocolResponse readFrame(InputStream in) throws IOException {
        byte[] header = new byte[8];
        readFully(in, header, 8);
        // Header fields are u16 code, u16 handle and u32 length, all big-endian; e.g. bytes 00 0A
        // 00 05 00 00 00 10 give code 10 (DOWNLOAD), handle 5 and a 16-byte payload.
        int id = (header[0] & 0xff) << 8 | (header[1] & 0xff);
        int handle = (header[2] & 0xff) << 8 | (header[3] & 0xff);
        int len = (header[4] & 0xff) << 24 | (header[5] & 0xff) << 16 | (header[6] & 0xff) << 8 | (header[7] & 0xff);
        byte[] payload = new byte[len];
        readFully(in, payload, len);
        // Receiving a frame counts as activity for the liveness task, just as sending a command
        // does.
        _lastTime = System.currentTimeMillis();
        return new ProtocolResponse(id, handle, payload);
    }

    /** The stream returns 0 (not -1) when the server has nothing more to send. */
    private static void readFully(InputStream in, byte[] buf, int len) throws IOException {
        for (int off = 0; off < len;) {
            int n = in.read(buf, off, len - off);
            // A read of 0 or -1 before len bytes have arrived means the server stopped, and is
            // reported as ServerDownException.
            if (n <= 0) {
                throw new ServerDownException();
            }
            off += n;
        }
    }

    private void dispatch(ProtocolResponse r, ProtocolResponseHandler h) throws IOException {
        long handle = r.getHandle();
        switch (r.getId()) {
            case RESP_ERROR:
                {
                    // ERROR carries a u32 code and then a string, and it ends dispatch with a
                    // ServerErrorException whatever handler is given.
                    int code = (int)r.readUInt32();
                    throw new ServerErrorException(code, r.readSmallString());
                }
            case RESP_SUB_OFFSETS:
                {
                    int n = r.readUInt16();
                    // An empty list is stored as null, matching getMismatchedSubs; any new array
                    // replaces the previous result.
                    _mismatchedSubs = n == 0 ? null : new long[n];
                    for (int i = 0; i < n; i++) {
                        _mismatchedSubs[i] = r.readUInt64();
                    }
                    return;
                }
            case ProtocolResponseHandler.UPLOAD:
                {
                    // The payload byte is read whether or not the handler wants UPLOAD.
                    UploadResponseData data = new UploadResponseData(r.readUInt8() != 0);
                    if (enabled(h, ProtocolResponseHandler.UPLOAD)) {
                        h.processUpload(handle, data);
                    }
                    return;
                }
            case RESP_DOWNLOAD:
                // Download frames arrive with code 10 but are gated by the handler's DOWNLOAD bit
                // (11); the handler gets the response with its payload unread.
                if (enabled(h, ProtocolResponseHandler.DOWNLOAD)) {
                    h.processDownload(handle, r);
                }
                return;
            case ProtocolResponseHandler.UNSUPPORTED_VERSION:
            case ProtocolResponseHandler.NO_SCHEMA:
            case ProtocolResponseHandler.XFER_UPLOAD_ACK:
            case ProtocolResponseHandler.XFER:
            case ProtocolResponseHandler.AUTH:
            case ProtocolResponseHandler.AUTH2:
            case ProtocolResponseHandler.SUB_MISMATCH:
            case ProtocolResponseHandler.SERV_INFO2:
            case ProtocolResponseHandler.XFER_AUTH:
            case ProtocolResponseHandler.XFER_UPLOAD_STATE:
                // An enabled callback is called; with no handler the frame is kept in _held for
                // the next getResponses that has one; with a handler whose bit is clear the frame
                // is dropped unread.
                if (enabled(h, r.getId())) {
                    dispatchCallback(r, h, handle);
                } else if (h == null) {
                    _held.addElement(r);
                }
                return;
            default:
                // Any other code, including an END_BATCH reaching here through processResponse,
                // raises an IOException.
                throw new IOException("unknown response " + r.getId());
        }
    }

    private static boolean enabled(ProtocolResponseHandler h, int bit) {
        // A null handler counts as disabled for every bit.
        return h != null && h.isEnabled(bit);
    }

    private static void dispatchCallback(ProtocolResponse r, ProtocolResponseHandler h, long handle)
        throws IOException {
        switch (r.getId()) {
            case ProtocolResponseHandler.AUTH:
                // Java evaluates arguments left to right, which matches payload order: u8 status,
                // then u32 value.
                h.processAuth(handle, r.readUInt8(), (int)r.readUInt32());
                break;
            case ProtocolResponseHandler.AUTH2:
                h.processAuth2(handle, r.readUInt8(), (int)r.readUInt32(), r.readSmallString());
                break;
            case ProtocolResponseHandler.SUB_MISMATCH:
                {
                    // The u16 count sizes the array, and one u64 offset per entry follows.
                    long[] offsets = new long[r.readUInt16()];
                    for (int i = 0; i < offsets.length; i++) {
                        offsets[i] = r.readUInt64();
                    }
                    h.processSubMismatch(handle, offsets);
                    break;
                }
            case ProtocolResponseHandler.NO_SCHEMA:
                h.processNoSchema(handle);
                break;
            case ProtocolResponseHandler.SERV_INFO2:
                // Seven fields in argument order: two u32, three u16, two u64.
                h.processServInfo2(handle, r.readUInt32(), r.readUInt32(), r.readUInt16(),
                                   r.readUInt16(), r.readUInt16(), r.readUInt64(), r.readUInt64());
                break;
            case ProtocolResponseHandler.UNSUPPORTED_VERSION:
                h.processUnsupportedVersion(handle);
                break;
            case ProtocolResponseHandler.XFER_AUTH:
                h.processXferAuth(handle, (int)r.readUInt32());
                break;
            case ProtocolResponseHandler.XFER:
                // The payload is left unread for processXfer to consume.
                h.processXfer(handle, r);
                break;
            case ProtocolResponseHandler.XFER_UPLOAD_STATE:
                {
                    long anchor = r.readUInt64();
                    int error = r.readUInt16();
                    // A flag byte says whether a 16-byte hash follows; when the flag is 0 the
                    // callback gets null.
                    byte[] hash = r.readUInt8() != 0 ? r.readBytes(16) : null;
                    h.processXferUploadState(handle, anchor, error, hash);
                    break;
                }
            case ProtocolResponseHandler.XFER_UPLOAD_ACK:
                h.processXferUploadAck(handle);
                break;
        }
    }

    // ------------------------------------------------------------------
    // command output
    // ------------------------------------------------------------------

    private void sendCommand(ProtocolCommand cmd) throws IOException {
        // A failure recorded by the liveness task is thrown before anything is written, so this
        // command is not sent.
        checkException();
        // The write lock keeps one command's header and payload together when another caller
        // writes at the same time.
        synchronized (_stream.writeLock()) {
            cmd.serialize(_out);
        }
        _lastTime = System.currentTimeMillis();
    }

    private void sendStringCommand(int id, String value) throws IOException {
        ProtocolCommand cmd = new ProtocolCommand(id);
        cmd.appendString(value);
        sendCommand(cmd);
    }

    /** Writes one piece of a command that frames itself (RowpackCommand). */
    void sendCommandSimple(ProtocolCommand cmd, boolean firstPiece) throws IOException {
        checkException();
        synchronized (_stream.writeLock()) {
            cmd.serialize(_out);
            // Pieces of the current rowpack (cmd is _rp) are also copied into _lastRowpack while a
            // capture buffer exists, for sendCachedTableData.
            if (_lastRowpack != null && cmd == _rp) {
                cmd.serialize(_lastRowpack);
            }
        }
        _lastTime = System.currentTimeMillis();
    }

    private static int countBits(long mask, int n) {
        // Counts only bits 0..n-1 and ignores higher bits; e.g. mask 0b1011 with n 3 gives 2.
        int count = 0;
        for (int i = 0; i < n; i++) {
            if ((mask & (1L << i)) != 0) {
                count++;
            }
        }
        return count;
    }

    // ------------------------------------------------------------------
    // liveness
    // ------------------------------------------------------------------

    long getLastTime() {
        // Time of the last command sent or frame read, in milliseconds, which the liveness task
        // uses to judge idleness.
        return _lastTime;
    }

    /** Sends a heartbeat to the idle server. */
    void checkLiveness() throws IOException {
        // The heartbeat is flushed at once and not counted in _pending, so no answer batch is
        // awaited for it.
        sendCommand(new ProtocolCommand(CMD_HEARTBEAT));
        _stream.flush();
    }

    /** Keeps an error of the liveness task; the next send throws it. */
    void sendException(IOException exc) {
        // The field is volatile so the sending thread sees the value; a newer error overwrites an
        // unthrown older one.
        _livenessException = exc;
    }

    private void checkException() throws IOException {
        IOException exc = _livenessException;
        if (exc != null) {
            // Cleared before throwing, so each recorded error is thrown once.
            _livenessException = null;
            throw exc;
        }
    }

    final Object busy_monitor = new Object();
    int busy_count = 0;

    private final ISyncStream _stream;
    private final String _syntax;
    private final OutputStream _out;
    private final InputStream _in;
    private int _pending = 0;
    private RowpackCommand _rp;
    /**
     * Bytes of the last rowpack, kept after endSendRowpack for replay; null until the first
     * beginSendRowpack.
     */
    private ByteArrayOutputStream _lastRowpack;
    private long[] _mismatchedSubs;
    /**
     * Callback frames read while no handler was given, in arrival order.
     */
    private final Vector _held = new Vector();
    /**
     * Starts at construction time, so idleness is measured from then until the first traffic.
     */
    private long _lastTime = System.currentTimeMillis();
    private volatile IOException _livenessException;
}
