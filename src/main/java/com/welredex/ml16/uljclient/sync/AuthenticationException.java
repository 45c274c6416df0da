/*
 * IOException for authentication results. It carries an integer status and an accompanying value,
 * both stored exactly as given, and it has no message text.
 */
package com.welredex.ml16.uljclient.sync;

import java.io.IOException;

public class AuthenticationException
    extends IOException
{


    public AuthenticationException( int status, int value )
    {
        _status = status;
        _value = value;
    }

    public int getStatus()
    {
        return _status;
    }

    public int getValue()
    {
        return _value;
    }

    private int _status;
    private int _value;

}
