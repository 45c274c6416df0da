package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * An implementation of a BLOB that is entirely in memory.
 *
 * The pages are stored in an array.  The array is referenced
 * while the BLOB is referenced.
 */
class JrBlob extends BlobValue
{
  //  Buffers for blob data.
  private JrArray    _pages;
  private int        _length;

  //Package Access

  //Return the number of bytes we may put on a page.
  final int getPageSize()
    {
      return _domain.getTable().getDatabase().getConfiguration().getPageSize();
    }

  JrBlob(JrDomain domain) throws ULjException
    {
      super(domain);
      _length = 0;
    }

  //  Allocate a BLOB of the same storage type as this BLOB.
  final BlobValue allocNewBlob() throws ULjException
    {
      return new JrBlob(_domain);
    }

  //  Blob input and output streams
  InputStream createInputStream() throws ULjException
    {
      prepareForInput();
      return new InmemBlobInputStream(this);
    }
  BlobBinaryOutputStream createOutputStream() throws ULjException
    {
      prepareForOutput();
      if (_pages == null)
        _pages = new JrArray();
      else
        _pages.clear();
      return new InmemBlobOutputStream(this);
    }

  int getBlobId()
    { return 0; }

  /*
   * Packing and Unpacking JrBlobs.
   */
  final void prepareForOutput() throws ULjException
    {
      if (_blob_id_copied == true)
        _pages = null;
      _length = 0;
      super.prepareForOutput();
    }
  int pack(byte[] data, int offset, int startPage, int endPage)
      throws ULjException
    {
      offset = offset + Utility.packInt(data, offset, 0);
      return (offset);
    }
  int unpack(byte[] data, int offset, int length, int firstpage )
      throws ULjException
    { return offset; }

  final void setNull() throws ULjException
    {
      release();
      super.setNull();
    }

  /*
   * Release (free) the current BLOB value (if any). Uses _pages.
   */
  final void release() throws ULjException
    {
      if (_pages != null)
        {
          if (_blob_id_copied == false)
            _pages.clear();
          _pages = null;
        }
      super.release();
      _blob_id_copied = false;
    }

  /*
   * Returns the number of bytes in the BLOB (if any).
   */
  final int getSize()
    { return _length; }

  /*
   * Does a shallow copy from one BLOB to another. After this, both BLOBs
   * share the same _pages array and _length; this BLOB is marked as copied
   * so releasing it does not clear the shared pages.
   */
  final void shallowCopy(JrValue to)
    {
      JrBlob my_to = (JrBlob) to;
      my_to._pages = _pages;
      my_to._length = _length;
      _blob_id_copied = true;
      my_to.setNotNull();
      my_to._blob_id_copied = false;
    }

  /*
   * The BLOB InputStream.
   */
  private static final class InmemBlobInputStream extends BlobBinaryInputStream
    {
      /*
       * Instance variables for the input stream
       */
      private JrBlob _blob;

      /*
       * Instance variables to tell us where we are in the stream
       */
      private byte[] _current_page;
      private short _page_number;
      private int   _byte_offset;
      private int   _position;

      InmemBlobInputStream(JrBlob blob) throws ULjException
        {
          _blob = blob;
          _blob.prepareForInput();
          _blob._input_streams.append(this);
          _position = 0;

          /*
           * Forces us to read the first page on the first read()
           */
          _page_number = -1;
          _byte_offset = _blob.getPageSize();
          _current_page = null;
        }

      /*
       * Page is empty now.  We have read all the data off the page.
       * Go get a new page from the Array.
       *
       * caller should be sync(_databases)
       */
      private void fetchNewPage()
        {
          _page_number++;
          _current_page = (byte[])_blob._pages.elementAt(_page_number);
          _byte_offset = 0;
        }

      /*
       * read() for a blob reads one byte
       */
      public int read() throws IOException
        {
          int my_read = -1;
          synchronized (DbMgr._databases)
            {
              verifyNotClosed();
              if (_position >= _blob._length)
                return -1;
              if (_byte_offset == _blob.getPageSize())
                fetchNewPage();
              my_read = ((int)_current_page[_byte_offset]) & 0x00FF;
              _byte_offset++;
              _position++;
            }
          return my_read;
        }
      int blobLength()
        { return _blob._length; }

      /*
       * read() for blob may request more data than remains in the blob;
       * the request is clipped to the remaining length.
       */
      public int read(byte[] buffer, int start, int length) throws IOException
        {
          int size = length;
          int pos = start;
          synchronized (DbMgr._databases)
            {
              verifyNotClosed();
              if (size == 0)
                  return 0;
              if (_position >= _blob._length)
                return -1;

              //  Clip off the end so we can end when all the data is read.
              size = Math.min(size, _blob._length - _position);
              int return_value = size;

              int pSize = _blob.getPageSize();
              while (size > 0)
                {
                  if (_byte_offset == pSize)
                    fetchNewPage();
                  int copy = Math.min(size, pSize - _byte_offset);
                  System.arraycopy(_current_page, _byte_offset, buffer, pos, copy);
                  pos += copy;
                  size -= copy;
                  _byte_offset += copy;
                  _position += copy;
                }
              return return_value;
            }
        }
      /*
       * readSyncStream() writes the blob to an OutputStream for synchronization.
       * Each chunk is a length field followed by that many bytes.
       */
      public int readSyncStream(OutputStream os) throws IOException
        {
          int written = 0;
          try
            {
              int pSize = _blob.getPageSize();
              while (true)
                {
                  int remaining = _blob._length - _position;
                  if (remaining <= 0)
                    break;
                  if (_byte_offset == pSize)
                    fetchNewPage();
                  int size = pSize - _byte_offset;
                  int write_len = remaining;
                  if (size < remaining)
                    write_len = size;
                  written = written + writeLength(os, write_len);
                  os.write(_current_page, _byte_offset, write_len);
                  written = written + write_len;
                  _byte_offset = _byte_offset + write_len;
                  _position = _position + write_len;
                }

              //  A zero length ends the stream.
              written = written + writeLength(os, 0);
            }
          finally
            {
              close();
            }
          return written;
        }

      private int writeLength(OutputStream os, int len) throws IOException
        {
          os.write((byte)(len >> 8));
          os.write((byte)len);
          return 2;
        }

      /*
       * Get the first 4 bytes to find out how big the CLOB is in
       * chars.
       */
      int getClobCharCount() throws ULjException
        {
          try {
            read();
            read();
            read();
            read();
          }
          catch (IOException ex)
          {
            JrException.throwIOException(-974, ex);
          }
          return Utility.unpackInt(_current_page, 0);
        }

      protected BlobValue getBlob()
        { return(_blob); }
    }

  /*
   * The BLOB OutputStream. Pages are allocated in memory as data is written.
   */
  private static final class InmemBlobOutputStream extends BlobBinaryOutputStream
    {
      private JrBlob _blob;
      private byte[] _current_page;
      private int    _bytes_remaining;

      InmemBlobOutputStream( JrBlob blob ) throws ULjException
        {
          super();
          _blob = blob;
          _blob._ostream = this;
          _bytes_remaining = 0;
          _current_page = null;
        }

      /*
       * Allocate a new page, append it to the blob's pages and make it
       * the current page. Returns the index of the new page.
       */
      private int allocateNextPage()
        {
          byte[] array = new byte[_blob.getPageSize()];

          int my_page_num = _blob._pages.count();
          _blob._pages.append(array);

          _current_page = array;
          _bytes_remaining = _current_page.length;
          return my_page_num;
        }

      public final void close() throws IOException
        {
          synchronized ( DbMgr._databases )
            {
              if ( !_closed )
                {
                  _blob.setNotNull();
                  _blob._ostream = null;
                  _closed = true;
                }
            }
        }

      /*
       * write(buf, start, size) writes an entire buffer to a blob.
       */
      public void write( byte[] array, int offset, int length )
        throws IOException
        {
          synchronized ( DbMgr._databases )
            {
              verifyNotClosed();
              int buffer_pos = offset;
              int remaining = length;
              while ( remaining > 0 )
                {
                  if (_bytes_remaining==0)
                    allocateNextPage();
                  int chunksize = 0;
                  chunksize = Math.min( remaining, _bytes_remaining );
                  System.arraycopy( array, buffer_pos,
                    _current_page, _current_page.length-_bytes_remaining,
                    chunksize );
                  remaining -= chunksize;
                  buffer_pos += chunksize;
                  _bytes_remaining -= chunksize;
                  _blob._length += chunksize;
                }
            }
        }

      /*
       * write(int) writes a single byte to a blob.
       */
      public void write( int val ) throws IOException
        {
          synchronized ( DbMgr._databases )
            {
              verifyNotClosed();
              if ( _bytes_remaining == 0 )
                allocateNextPage();
              _current_page[_current_page.length - _bytes_remaining]
                = (byte)val;
              _bytes_remaining--;
              _blob._length++;
            }
        }

      /*
       * Stores the char count in the first 4 bytes of the first page,
       * which writeInitialClobCharCount() reserved.
       */
      void writeFinalClobCharCount( int count )
        {
          byte[] array;
          array = (byte[])_blob._pages.elementAt(0);
          Utility.packInt( array, 0, count );
        }

      void writeInitialClobCharCount() throws ULjException
        {
          try {
            write( 0 );
            write( 0 );
            write( 0 );
            write( 0 );
          }
          catch (IOException ex)
          {
            JrException.throwIOException(-974, ex);
          }
        }

      /*
       * Fills the BLOB from the InputStream, which contains chunks of a
       * 2 byte length followed by that many bytes of data. A length of
       * zero ends the data.
       */
      void writeFromSyncStream( InputStream is, boolean count_chars )
          throws ULjException,
                 IOException
        {
          int page_size = _blob.getPageSize();
          int len = 0;
          boolean missing_end = true;
          int charBytesLeft = 0;
          int total_chars_counted = 0;
          while (true)
            {
              if (len == 0)
                {
                  int nextbyte = 0;
                  nextbyte = is.read();
                  if ( nextbyte == -1 )
                    break;
                  int nextbyte2;
                  nextbyte2 = is.read();
                  if ( nextbyte2 == -1 )
                    break;
                  nextbyte = nextbyte<<8;
                  nextbyte = nextbyte + nextbyte2;
                  nextbyte = nextbyte & 0xFFFF;
                  len = nextbyte;
                  if ( len == 0 )
                    {
                      missing_end = false;
                      break;
                    }
                }

              if ( _bytes_remaining == 0 )
                allocateNextPage();

              int write_len = len;
              write_len = Math.min( write_len, _bytes_remaining );

              int write_pos = page_size - _bytes_remaining;
              int bytes_copied = is.read(_current_page, write_pos, write_len );
              if ( bytes_copied == -1 )
                break;

              len = len - bytes_copied;
              _bytes_remaining = _bytes_remaining - bytes_copied;
              _blob._length += bytes_copied;
              if ( count_chars )
                {
                  //  Count UTF-8 lead bytes; charBytesLeft holds the bytes of a
                  //  character that continue past the end of the previous chunk.
                  int end = write_pos + bytes_copied;
                  while (true)
                    {
                      write_pos += charBytesLeft;
                      if (write_pos >= end)
                        {
                          charBytesLeft = write_pos - end;
                          break;
                        }
                      total_chars_counted++;
                      charBytesLeft = UTF8Support.Utf8Size(_current_page[write_pos]);
                    }
                }
            }
          if (missing_end)
            JrException.communicationError();
          if ( count_chars )
            {
              writeFinalClobCharCount( total_chars_counted );
            }
        }

    }
}
