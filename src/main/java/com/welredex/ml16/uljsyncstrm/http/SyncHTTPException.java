/*
 * Reports an HTTP status other than 200 or 204, keeping the status code, the server's message and
 * the request URL for callers, and combining all three into the exception text.
 */
package com.welredex.ml16.uljsyncstrm.http;

import com.welredex.ml16.uljsyncstrm.SyncStreamException;

public class SyncHTTPException extends SyncStreamException {

	public SyncHTTPException(int responseCode, String message, String url)
	{
		super("HTTP " + responseCode + " from " + url + " - server message: " + message);

		_responseCode = responseCode;
		_responseMessage = message;
		_url = url;
	}
	
	public int getResponseCode()
	{
		return _responseCode;
	}
	
	public String getResponseMessage()
	{
		return _responseMessage;
	}
	
	public String getURL()
	{
		return _url;
	}
	
	private int	_responseCode = 0;
	private String _responseMessage;
	private String _url;
	
}
