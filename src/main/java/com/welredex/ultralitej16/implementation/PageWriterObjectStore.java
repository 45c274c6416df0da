/*
 * Page writer that hands its base class an object-store physical store for the database.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;

/**
* Object store implementation of PageWriter
*/
public class PageWriterObjectStore extends PageWriter 
{
	public PageWriterObjectStore(String dbName, EncryptionControl encrypt) 
	{
		// The store is built with a static page size of zero.
		super( dbName, encrypt, new PsObjectStore( 0 ) );
	}
}
