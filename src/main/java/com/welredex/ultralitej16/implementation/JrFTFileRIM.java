package com.welredex.ultralitej16.implementation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.file.FileConnection;

/**
* Ultralite J BlackBerry implementation of JrFTFile.
*/
public class JrFTFileRIM extends JrFTFile
{
	/**
	* Constructor takes a URL name (file://...)
	*/
	public JrFTFileRIM(String url) throws IOException
	{
	}
	/**
        * Constructor takes a url and filename
	*/
	public JrFTFileRIM(String url, String filename) throws IOException
	{
	}

	/**
	* Close the file connection.
	*/      
        public native void close() throws IOException;

	/**
	* Create the file.
	*/
	public native boolean create() throws IOException;

        /**
            Determine if this file exists 
          */
	public native boolean exists();

	/**
	 * Is the URL a directory or a file?
	 */
	public native boolean isDirectory();
	
	/**
	 * Rename the file
	 */
	public native boolean rename(String newName) throws IOException;
        
        /**
            If the file exists, then delete the file
          */
	public native boolean delete() throws IOException;

        public native InputStream openInputStream() throws IOException;
        public native OutputStream openOutputStream(boolean overwrite) throws IOException;
        public native long fileSize() throws IOException;

	private FileConnection _fconn;
}
