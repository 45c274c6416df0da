package com.welredex.ultralitej16.implementation;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Provides stream read/write capabilities, as well as other file operations like rename and delete.
 *
 */

abstract class JrFTFile {
    /**
     * Prefix of file URLs.
     */
    static String BB_FILE_PREFIX = "file://";

    /**
     * Creates a new instance of an file.
     *
     * @return new instance of an file
     */
    static JrFTFile newInstance(String filename) throws IOException {
        return new JrFTFileSE(filename);
    }

    static JrFTFile newInstance(String path, String file) throws IOException {
        return new JrFTFileSE(path, file);
    }

    /**
     * Returns the default path.
     *
     * @return default path
     */
    static String getDefaultPath() {
        return "";
    }

    /**
     * Returns the slash character.
     *
     * @return slash character
     */
    static char getSlash() {
        return '\\';
    }

    /**
     * Tests whether the file name is a relative filename; always true here.
     *
     * @return true
     */
    static boolean isFilenameRelative(String path) {
        return true;
    }

    /**
     * Creates local file.
     *
     * @return true if the local file is successfully created; false if the local file already exists.
     * @throws IOException
     */
    abstract boolean create() throws IOException;

    /**
     * Closes any streams on the file.
     *
     * @throws IOException
     */
    abstract void close() throws IOException;

    /**
     * Tests whether the file exists.
     *
     * @return whether the file exists
     */
    abstract boolean exists();

    /**
     * Tests whether the file is a directory.
     *
     * @return a boolean indicating if the file is a directory
     */
    abstract boolean isDirectory();

    /**
     * Renames the current file to the filename passed in.
     *
     * @param filename
     * @return true if the file was successfully renamed; false otherwise
     * @throws IOException
     */
    abstract boolean rename(String filename) throws IOException;

    /**
     * Deletes the current file.
     *
     * @return true if the file was successfully deleted; false otherwise
     * @throws IOException
     */
    abstract boolean delete() throws IOException;

    /**
     * Gets the file size.
     *
     * @return file size
     * @throws IOException
     */
    abstract long fileSize() throws IOException;

    /**
     * Returns an input stream for reading bytes from the file.
     *
     * @return input stream
     */
    abstract InputStream openInputStream() throws IOException;

    /**
     * Returns an output stream for writing bytes to the file.
     *
     * @param append true to append to the output stream; otherwise false.
     * @return output stream
     */
    abstract OutputStream openOutputStream(boolean append) throws IOException;
}
