/*
 * IOException that keeps the server's numeric error code and its text apart, while getMessage
 * joins them as "[code] text".
 */
package com.welredex.ml16.uljprotocol;

import java.io.IOException;

/**
 * Exception carrying an error code and message reported by the server.
 */
public class ServerErrorException extends IOException {
    public ServerErrorException(int errorCode, String errorString) {
        super();
        _errorCode = errorCode;
        _errorString = errorString;
    }

    public int getErrorCode() {
        return _errorCode;
    }

    public String getErrorString() {
        return _errorString;
    }

    public String getMessage() {
        return "[" + _errorCode + "] " + _errorString;
    }

    private int _errorCode;
    private String _errorString;
}
