/*
 * IOException that either wraps a cause and copies its message, or carries an integer code with
 * its own message.
 */
package com.welredex.ml16.uljclient.sync;

import java.io.IOException;

public class SyncClientException
    extends IOException
{

    public SyncClientException( Throwable cause )
    {
        // A null cause gives an empty message instead of failing on `getMessage()`.
        super( cause != null ? cause.getMessage() : "" );
        _cause = cause;
    }

    public SyncClientException( int code, String msg )
    {
        super( msg );
        _code = code;
    }

    public int getCode() { return _code; }

    @Override
    public Throwable getCause() { return _cause == this ? null : _cause; }

    private Throwable _cause;
    private int _code;
}
