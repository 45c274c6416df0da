package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

import java.io.InputStream;

import javax.microedition.io.file.FileConnection;

/**
* J2ME implementation of PhysicalStore.
*/
final class PsFileStoreME extends PhysicalStore
{
    /**
    * Initialize connection.
    */
    PsFileStoreME(int static_page_size)
    {
    }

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
    * Read a fixed size buffer
    */
    native void read(byte buffer[], int buffer_size) throws ULjException;

    /**
    * Write a fixed size buffer.
    */
    native void write(byte buffer[], int buffer_size) throws ULjException;

    /**
    * Write changes to page 0.
    */
    native void writeFirstPage0(
        byte buffer[],
        EncryptionControl crypt)
    throws ULjException;
	
    /**
    * Delete all records from database
    */
    native void dropDatabaseContents();

    /**
    * Delete the database store.
    */
    native void dropDatabaseStore() throws ULjException;
	
    /**
    * Create a temp file for writes.
    */
    native void saveTempFile() throws ULjException;

    /**
    * Switch the read file and the temp file.
    */
    native void switchToTempFile() throws ULjException;
	
    /**
    * Return canonical name of database such that all case variants correspond to the same
    * store.
    */
    native String getCanonicalName(String name) throws ULjException;
		
    /**
    * Set the static header size.
    */
    native void setStaticHeaderSize(int page_size);
	
    native private void open(boolean pending_acquire) throws ULjException;
    native private void acquireFileLock() throws ULjException;
    native private void releaseFileLock();	
    native private long hashCodeEx(String name);
	
    native private void rename(String oldName, String newName, String tempName) throws ULjException;
	
    private int _header_size;	// static header size
    private boolean _open;
	
    private FileConnection _fconn;  	// connection to file 
    private InputStream _istream;		// input stream on the file 
}
