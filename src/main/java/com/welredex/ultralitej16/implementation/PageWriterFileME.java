/*
 * J2ME page writer that hands its base class a file-based physical store.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;

/**
* J2ME implementation of PageWriter
*/
public class PageWriterFileME extends PageWriter 
{
	public PageWriterFileME( String fileName, EncryptionControl encrypt ) 
	{
		// The store is built with a static page size of zero.
		super( fileName, encrypt, new PsFileStoreME( 0 ) );
	}
}
