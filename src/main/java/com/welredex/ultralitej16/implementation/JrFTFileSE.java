package com.welredex.ultralitej16.implementation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class JrFTFileSE extends JrFTFile {
	private File _file;

	public JrFTFileSE(String filename) {
		_file = new File(filename);
	}

	public JrFTFileSE(String path, String file) {
		_file = new File(path, file);
	}

	/**
	 * Returns an input stream for reading bytes from the file.
	 * 
	 * @return input stream
	 */
	public InputStream openInputStream() throws IOException {
		return new FileInputStream(_file);
	}

	/**
	 * Returns an output stream for writing bytes to the file.
	 * 
	 * @param append
	 *            true if we want the ouput stream to append to the file;
	 *            otherwise false.
	 * @return output stream
	 */
	public java.io.OutputStream openOutputStream(boolean append)
			throws IOException {
		if (!exists())
			_file.createNewFile();
		return new FileOutputStream(_file, append);
	}

	/**
	 * Tests whether the file exists.
	 * 
	 * @see java.io.File#exists()
	 */
	public boolean exists() {
		return _file.exists();
	}

	/**
	 * Tests whether the file is a directory.
	 * 
	 * @see java.io.File#isDirectory()
	 */
	public boolean isDirectory() {
		return _file.isDirectory();
	}

	/**
	 * Renames the current file to the filename passed in.
	 * 
	 * @see java.io.File#renameTo
	 */
	public boolean rename(String newFilename) throws IOException {
		String canonicalPath = _file.getCanonicalFile().getParent();

		File destinationFile = new File(canonicalPath, newFilename);
		return _file.renameTo(destinationFile);
	}

	/**
	 * Deletes the current file.
	 * 
	 * @return a boolean indicating whether the file was successfully deleted.
	 */
	public boolean delete() {
		return _file.delete();
	}

	/**
	 * Creates a new, empty file named by this abstract pathname if and only if
	 * a file with this name does not yet exist. The check for the existence of
	 * the file and the creation of the file if it does not exist are a single
	 * operation that is atomic with respect to all other filesystem activities
	 * that might affect the file.
	 */
	public boolean create() throws IOException {
		return _file.createNewFile();
	}

	/**
	 * Returns the fileSize in bytes.
	 * 
	 * @see java.io.File#length
	 */
	public long fileSize() throws IOException {
		if (_file.isDirectory()) {
			throw new IOException();
		}
		return _file.length();
	}

	public void close() {
		// no-op
	}
}
