/*
 * Stores database pages in a single local file, where page n starts at byte n times the page size.
 * Opening creates or opens the file in "rws" mode and takes an exclusive lock on its channel, so a
 * second open of the same file fails with -816. read and write seek to a page and move one whole
 * buffer. A rebuild goes through a .temp copy: switchToTempFile appends the suffix, and
 * saveTempFile later strips it and swaps the files.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;

final class PsFileStore extends PhysicalStore {
    private RandomAccessFile _file;
    private FileChannel _fc;

    PsFileStore(int page_size) {
        super(page_size);
    }

    private void open(boolean create_new) throws ULjException {
        try {
            File file = new File(_db_name);
            if (create_new) {
                try {
                    // Any delete failure is ignored; the RandomAccessFile opened below then uses
                    // the path as it is.
                    file.delete();
                } catch (Exception e) {}
            } else {
                if (!file.exists())
                    dbNotFound();
            }
            // In "rws" mode, each write reaches the storage device, content and metadata, before
            // the call returns.
            _file = new RandomAccessFile(_db_name, "rws");
        } catch(Exception e) {
            dbNotFound();
        }
        // don't allow more than one connection to the same database
        try {
            FileChannel fc = _file.getChannel();
            _fc = fc;
            FileLock lock = fc.tryLock();
            // tryLock returns null when another program already holds a lock on the file.
            if (lock == null) {
                _file.close();
                JrException.throwException(-816);
            }
        } catch (IOException e) {
            JrException.throwException(-816);
        }
    }

    void rename(String filename1, String filename2) throws ULjException {
        File old_file = new File(filename1);
        File new_file = new File(filename2);
        // A failed delete counts as an error only when the target still exists, so a missing
        // target is accepted.
        if (!new_file.delete()) {
            if (new_file.exists())
                ioError();
        }
        if (!old_file.renameTo(new_file))
            ioError();
    }

    void close() throws ULjException {
        try {
            _file.close();
            _file = null;
        } catch (Exception e) {
            ioError();
        }
    }

    void create() throws ULjException {
        open(true);
    }

    void dropDatabaseContents() throws ULjException {
    }

    /**
     * The file is closed first if it is open, and only an exception thrown during delete raises
     * ioError.
     */
    void dropDatabaseStore() throws ULjException {
        if (_file != null)
            close();
        try {
            File file = new File(_db_name);
            file.delete();
        } catch (Exception e) {
            ioError();
        }
    }

    String getCanonicalName(String db_name) throws ULjException {
        String path;
        try {
            File db_file = new File(db_name);
            path = db_file.getCanonicalPath();
        } catch (IOException e) {
            path = null;
            dbNotFound();
        }
        return path;
    }

    void open() throws ULjException {
        open(false);
    }

    void read(byte[] buf, int page_no) throws ULjException {
        try {
            // The long casts keep the offset from overflowing: page 600000 with 4096-byte pages is
            // 2,457,600,000, beyond the int range.
            _file.seek((long)page_no * (long)_page_size);
            // readFully fills the whole buffer, so a short file throws and ends in ioError.
            _file.readFully(buf);
        } catch (Exception e) {
            ioError();
        }
    }

    void saveTempFile() throws ULjException {
        // For "a.db.temp" the name becomes "a.db". The current "a.db" is then renamed to
        // "a.db.old", and "a.db.temp" takes its place.
        _db_name = _db_name.substring(0, _db_name.lastIndexOf(".temp"));
        rename(_db_name, _db_name + ".old");
        rename(_db_name + ".temp", _db_name);
        _crypt_buff = null;
    }

    void switchToTempFile() throws ULjException {
        // Appends the .temp suffix that saveTempFile later strips.
        setDbName(_db_name + ".temp");
    }

    void write(byte[] buf, int page_no) throws ULjException {
        try {
            _file.seek((long)page_no * (long)_page_size);
            _file.write(buf);
        } catch (Exception e) {
            ioError();
        }
    }
}
