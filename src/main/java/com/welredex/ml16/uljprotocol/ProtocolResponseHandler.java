/*
 * Defines the callbacks through which ProtocolStream hands over decoded server responses: a
 * subclass overrides only the ones it needs, since each does nothing by default. The int mask
 * given to the constructor picks which callbacks are delivered, using the response codes below as
 * bit positions. ProtocolStream checks isEnabled before it calls any callback, so a response whose
 * bit is clear reaches no method here.
 */
package com.welredex.ml16.uljprotocol;

import java.io.IOException;

/**
 * Receives the responses read by ProtocolStream.getResponses. Each callback
 * has a bit in the enable mask given to the constructor; the payload of a
 * response whose bit is clear is skipped.
 */
public abstract class ProtocolResponseHandler {
    /**
     * Response codes, each also used as a bit position in the enable mask; DOWNLOAD's bit (11) is
     * the one that gates frames arriving with code 10, RESP_DOWNLOAD in ProtocolStream.
     */
    public static final int AUTH = 6;
    public static final int UPLOAD = 9;
    public static final int DOWNLOAD = 11;
    public static final int SUB_MISMATCH = 12;
    public static final int NO_SCHEMA = 13;
    public static final int XFER_AUTH = 14;
    public static final int XFER = 15;
    public static final int XFER_UPLOAD_STATE = 16;
    public static final int XFER_UPLOAD_ACK = 17;
    public static final int AUTH2 = 18;
    public static final int SERV_INFO2 = 19;
    public static final int UNSUPPORTED_VERSION = 20;

    private final int _enableMask;

    protected ProtocolResponseHandler(int enableMask) {
        _enableMask = enableMask;
    }

    public boolean isEnabled(int bit) {
        // Example: a mask of (1 << AUTH) | (1 << UPLOAD), that is 64 + 512 = 576, makes this true
        // for 6 and 9 and false for every other code.
        return (_enableMask & (1 << bit)) != 0;
    }

    public void processAuth(long requestId, int authStatus, int authValue) throws IOException {
    }

    public void processAuth2(long requestId, int authStatus, int authValue, String msg) throws IOException {
    }

    /**
     * requestId is the handle carried in the response frame, such as the one sendDoApplyUpload
     * returned.
     */
    public void processUpload(long requestId, ProtocolStream.UploadResponseData data) throws IOException {
    }

    /**
     * resp is handed over with its payload unread, so the callback decodes it itself.
     */
    public void processDownload(long requestId, ProtocolResponse resp) throws IOException {
    }

    public void processSubMismatch(long requestId, long[] offsets) throws IOException {
    }

    public void processNoSchema(long requestId) throws IOException {
    }

    public void processServInfo2(long requestId, long serverMaxVersion, long serverRequiredVersions,
                                 int i, int j, int k, long l3, long l4) throws IOException {
    }

    public void processUnsupportedVersion(long requestId) throws IOException {
    }

    public void processXferAuth(long requestId, int fileAuthCode) throws IOException {
    }

    public void processXfer(long requestId, ProtocolResponse resp) throws IOException {
    }

    public void processXferUploadState(long requestId, long anchor, int error, byte[] remoteHash) throws IOException {
    }

    public void processXferUploadAck(long requestId) throws IOException {
    }
}
