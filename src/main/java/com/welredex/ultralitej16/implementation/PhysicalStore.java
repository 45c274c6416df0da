package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

abstract class PhysicalStore {
    /**
     * Number of page reads encountered.
     */
    protected int _read_ctr;
    /**
     * Number of page writes encountered.
     */
    protected int _write_ctr;
    /**
     * Size of a page.
     */
    protected int _page_size;
    /**
     * Name of the database file associated with the physical store.
     */
    protected String _db_name;
    /**
     * Buffer used for page encryption.
     */
    protected byte[] _crypt_buff;

    /**
     * Creates a store with the given page size.
     * 
     * @param page_size size of a page in bytes
     */
    PhysicalStore(int page_size) {
        _page_size = page_size;
        _db_name = "";
    }

    abstract void close() throws ULjException;

    abstract void create() throws ULjException;

    /**
     * Delete all contents of the database.
     */
    abstract void dropDatabaseContents() throws ULjException;

    /**
     * Delete the database.
     */
    abstract void dropDatabaseStore() throws ULjException;

    abstract String getCanonicalName(String db_name) throws ULjException;

    final void dbNotFound() throws ULjException {
        JrException.throwException(-954, _db_name);
    }

    /**
     * Returns the correct page size buffer for reading a database page.
     * Manages the allocation of a single buffer used for encryption and
     * decryption.
     * 
     * @param page buffer returned when there is no encryption object
     * @param encryption_obj encryption control object
     * @return A suitably sized buffer.
     */
    final byte[] decryptionPage(byte[] page, EncryptionControl encryption_obj) {
        if (encryption_obj != null) {
            if (_crypt_buff == null) {
                _crypt_buff = new byte[_page_size];
            }
            page = _crypt_buff;
        }
        return page;
    }

    /**
     * Decrypt a page read from the database.
     * 
     * @param page_no the page's page number in the database
     * @param srcPage encrypted page
     * @param dstPage non-encrypted page
     * @param encryption_obj encryption control object
     * @throws ULjException
     */
    protected final void decryptPage(int page_no, byte[] srcPage, byte[] dstPage,
            EncryptionControl encryption_obj) throws ULjException {
        if (encryption_obj != null) {
            encryption_obj.decrypt(page_no, srcPage, dstPage,  dstPage.length);
        }
    }

    /**
     * Encrypt the given page buffer.
     * 
     * @param page a page buffer
     * @param page_no the page's page number in the database
     * @param encryption_obj encryption control object
     * @return buffer with the encrypted page, normally <i>page</i>
     */
    protected final byte[] encryptPage(byte[] page, int page_no,
            EncryptionControl encryption_obj) throws ULjException {
        return encryptPage(page, page_no, encryption_obj,
                decryptionPage(page, encryption_obj));
    }

    /**
     * Encrypt the given page buffer.
     * 
     * @param page a page buffer
     * @param page_no the page's page number in the database
     * @param encryption_obj encryption control object
     * @param encrypted_buff buffer to hold the encrypted buffer
     * @return buffer with the encrypted page, normally <i>page</i>
     * @throws ULjException
     */
    protected final byte[] encryptPage(byte[] page,
            int page_no, EncryptionControl encryption_obj,
            byte[] encrypted_buff) throws ULjException {
        if (encryption_obj != null) {
            encryption_obj.encrypt(page_no, page, encrypted_buff);
            return encrypted_buff;
        }
        return page;
    }

    final void ioError() throws ULjException {
        JrException.throwException(-974, _db_name);
    }

    final int getPageReads() {
        return _read_ctr;
    }

    /**
     * Returns the name of the database file associated with this physical
     * store.
     * 
     * @return the database file name
     */
    final String getDBName() {
        return _db_name;
    }

    final int getPageWrites() {
        return _write_ctr;
    }

    /**
     * Sets the name of the database.
     */
    void setDbName(String new_name) {
        _db_name = new_name;
    }

    final void setPageSize(int new_size) {
        _page_size = new_size;
        _crypt_buff = null; // Wipe out in case it changed sizes.
    }

    /**
     * default implementation 
     * 
     * @param size
     */
    void setStaticHeaderSize(int size){
    }

    abstract void open() throws ULjException;

    /**
     * read a page from the database
     * 
     * @param page the page buffer
     * @param page_no the page's page number in the database
     */
    abstract void read(byte[] page, int page_no) throws ULjException;

    /**
     * read a page from the database, and decrypt it
     * 
     * @param page the page buffer
     * @param page_no the page's page number in the database
     */
    void read(byte[] page, int page_no,
            EncryptionControl encryption_obj) throws ULjException {
        byte[] dstPage = decryptionPage(page, encryption_obj);
        read(dstPage, page_no);
        decryptPage(page_no, dstPage, page, encryption_obj);
        ++_read_ctr;
    }

    /**
     * Switches to the temp file.
     */
    abstract void switchToTempFile() throws ULjException;

    /**
     * Saves the contents of the current database to the temp file.
     */
    abstract void saveTempFile() throws ULjException;

    /**
     * write a page to the database
     * 
     * @param page the page buffer
     * @param page_no the page's page number in the database
     */
    abstract void write(byte[] page, int page_no) throws ULjException;

    /**
     * write a page to the database, and encrypt it
     * 
     * @param page the a page buffer
     * @param page_no the page's page number in the database
     * @param encryption_obj encryption control object
     */
    void write(byte[] page, int page_no,
            EncryptionControl encryption_obj) throws ULjException {
        write(encryptPage(page, page_no, encryption_obj), page_no);
        ++_write_ctr;
    }

    /**
     * Writes the first page; the default implementation does nothing.
     * 
     * @param buff
     * @param Encryption_obj
     * @throws ULjException
     */
    void writeFirstPage0(byte[] buff, EncryptionControl Encryption_obj) throws ULjException{
    }

}
