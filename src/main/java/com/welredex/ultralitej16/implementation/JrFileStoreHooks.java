package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.ULjException;

/**
* This class provides hooks enabling read access to a file or
* object store database.
*
* Methods screen Exceptions to return default values in case nothing has
* been opened. Caller must check return values to determine if request
* has worked.
*/
public class JrFileStoreHooks 
{
	/**
	* Open a database for read access.
	*/
	public JrFileStoreHooks(String name, String mode) throws ULjException 
	{
	}

	/**
        * Open a database using configuration parameters passed in.
	*/
	public JrFileStoreHooks(Configuration config) throws ULjException 
	{
		_config = (JrConfigPersistent)config;
		_conn = (JrConnection)DbMgr.Connect(_config);
	}

	/**
        * Open a database using configuration parameters and connection passed in.
	*/
	public JrFileStoreHooks(Configuration config, Connection conn) throws ULjException 
	{
		_config = (JrConfigPersistent)(config);
		_conn = (JrConnection)(conn);
	}

	/**
	* Caller should check that returned buffer is of length matching current page size.
	*/
	public native void getPage(byte page_data[], int page) throws ULjException; 

	public native int getPageSize();

	public native int getPageCount();

	public native byte getDbType();

	public static final byte DB_TYPE_UNKNOWN = 0;
	public static final byte DB_TYPE_SHADOW = 1;
	public static final byte DB_TYPE_NO_SHADOW = 2;
	public static final byte DB_TYPE_WRITE_AT_END = 3;
						

	// fields
	private JrConfigPersistent _config;
	private JrConnection _conn;
	private PsPersist _persist;
	private int _pageSize, _pageCount;

	// native functions

	public native void close() throws ULjException;

}
