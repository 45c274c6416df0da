/*
 * Reports a failed HTTPS certificate check, keeping an error code and the URL, and building the
 * exception text from the code.
 */
package com.welredex.ml16.uljsyncstrm.http;

import com.welredex.ml16.uljsyncstrm.SyncStreamException;

public class SyncHTTPSException extends SyncStreamException
{
	public final static int NULL_CERTIFICATE = 0;
    public final static int CERTIFICATE_CHECK = 1;

	public SyncHTTPSException(int errorCode, String url)
	{
		super(getMessage(errorCode, url));

		_errorCode = errorCode;
		_url = url;
	}

	public int getErrorCode()
	{
		return _errorCode;
	}

	public String getURL()
	{
		return _url;
	}

	/**
	 * Maps each known code to its message, e.g. CERTIFICATE_CHECK gives "Unauthorized certificate
	 * from HTTPS connection to " plus the URL; any other code falls through to a generic text that
	 * includes the number.
	 */
	private static String getMessage(int errorCode, String url)
	{
		switch (errorCode) {
			case NULL_CERTIFICATE :
				 return "No certificate from HTTPS connection to " + url;
            case CERTIFICATE_CHECK:
                return "Unauthorized certificate from HTTPS connection to " + url;
        }
		return "Unknown HTTPS error " + errorCode + " while connecting to " + url;
	}

	private int	_errorCode;
	private String _url;
}
