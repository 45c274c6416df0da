package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

import net.rim.device.api.system.PersistentObject;

/**
* BlackBerry implementation of PhysicalStore.
* Object store where each database page is stored as a PersistentObject.
*/
final class PsObjectStore extends PhysicalStore
{
    /**
    * Initialize connection.
    */
	PsObjectStore(int static_page_size)
    {
	}

    /**
     * Construct the storage key for a particular page.
     */
    native private long keyForPage(int page_number);
    
    /**
    * Key for the object storing the number of pages written
    *  to the store, so far
    */
    native private long numPagesKey();
    native private long hashCodeEx(String name);
    
    /**
    * Read persistent store pointer to the logical database (used during opening).
    */
    native void readStorePtr() throws ULjException;

    /**
    * Save persistent store pointer to the logical database.
    */
    native void saveStorePointer() throws ULjException;

    /**
    * Set the page count to the provided page count.
    */
    native private void setNumPages(int num);

    /**
    * Close connection and free all resources
    */
    native void close() throws ULjException;

    /**
    * Create a database
    */
    native void create() throws ULjException;

	
    /**
    * Open a database for read-write access.
    */
    native void open() throws ULjException;

    /**
    * Read a page into fixed size buffer
    */
    native void read(byte buffer[], int page, EncryptionControl crypt) throws ULjException;

    /**
    * Read a page into fixed size buffer
    */
    native void read(byte buffer[], int page) throws ULjException;
	
    /**
    * Returns a specific page of the database.
    */
    public native byte[] getPage(int page, EncryptionControl crypt) throws ULjException;

    /**
    * Internal method, reads a page from the database.
    */
    native byte[] internalRead(byte buffer[], int page, EncryptionControl crypt) throws ULjException;
		
    /**
    * Write a page to the database.
    */
    native void write(byte buffer[], int page, EncryptionControl crypt) throws ULjException;

    /**
    * Write a page to the database.
    */
    native void write(byte buffer[], int page) throws ULjException;
	
    /**
    * Specify the base name for the database store.
    */
    native void setDbName(String db_name);
    /**
    * Return the number of pages in the store.
    */
    native int getPageCount();

    /**
    * Return canonical name of database.
    */
    native String getCanonicalName(String name) throws ULjException;
	
    /**
    * Create a temp store for writes.
    */
    native void saveTempFile() throws ULjException;
	
    /**
    * Switch the read store and the temp store.
    */
    native void switchToTempFile() throws ULjException;
	
	
    /**
    * Delete all records from database
    */
    native void dropDatabaseContents() throws ULjException;
	
    /**
    * Delete the database store.
    */
    native void dropDatabaseStore() throws ULjException;

    private String _store_ptr_string;
    private boolean _open;
    private boolean _write_to_temp;
    private int _numPages;
    private byte _store_ptr;
    private long _numPgsKey;	// Key of obj holding num of pgs written to store
    private PersistentObject _persistNumPages;
}
