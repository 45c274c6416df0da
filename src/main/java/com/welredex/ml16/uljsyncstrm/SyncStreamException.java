/*
 * An IOException that can carry a wrapped IOException, which getCause returns.
 */
package com.welredex.ml16.uljsyncstrm;

import java.io.IOException;

public class SyncStreamException extends IOException
{
	public SyncStreamException()
	{
		super();
	}
	
	/**
	 * Sets no message and stores only the wrapped exception.
	 */
	public SyncStreamException( IOException ex )
	{
		_cause = ex;
	}

	public SyncStreamException( String message )
	{
		super( message );
	}
	
	public IOException getCause()
	{
		return _cause;
	}

	IOException _cause;
}
