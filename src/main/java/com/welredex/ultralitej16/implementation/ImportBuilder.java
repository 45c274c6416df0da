package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

public class ImportBuilder
{
    private InputStream _import_stream;
    private PageWriter _page_writer;
    private byte[] _page_0; // page 0 of the database.
    private int _page_size; // db page size.
    private int _page_count; // number of db pages.
    private int _pt_entries_per_page; // # of page table entries in one page.
    private byte[][] _page_table; // page table of table pages
    private byte[] _system_table_mask; // bitmask for system table pages.
    private byte[] _work_page; // work page used to assemble db file to write.

    public ImportBuilder( InputStream import_stream, PageWriter page_writer ) {
	_import_stream = import_stream;
	_page_writer = page_writer;
    }

    public void build() throws ULjException {
	readPage0();
	_page_writer.createDatabase( _page_size );
	try {
	    writePage0();
	    readPageTable();
	    readWritePages();
	} finally {
	    _page_writer.close();
	}
    }

    private byte[] findPageTablePage( int page_number ) {
	int lowp = Utility.unpackInt( _page_0, 42 );
	int highp = Utility.unpackInt( _page_0, 46 );
	byte[] page = null;

	for( int i = 0; i < _page_table.length; ++i ) {
	    page = _page_table[i];
	    if( lowp == page_number || highp == page_number )
		return page;
	    lowp = Utility.unpackInt( page, 0 );
	    highp = Utility.unpackInt( page, 4 );
	}
	return page;
    }

    void read( byte[] buffer, int byte_offset, int bytes_to_read )
	throws ULjException 
    {
        try {
	    while( true ) {
		int bytes_read = _import_stream.read( buffer, byte_offset, bytes_to_read );
		if( bytes_to_read == bytes_read ) {
		    break;
		}
		if ( -1 == bytes_read ) {
		    JrException.throwException( -974, "InputStream" );
		}
		byte_offset += bytes_read;
		bytes_to_read -= bytes_read;
	    }
	} catch( IOException ex ) {
	    JrException.throwException( -974, "InputStream" );
	}
    }

    private void readPage0() throws ULjException {
	_page_0 = new byte[128];
	read( _page_0, 0, _page_0.length ); // read one page 0
	StringBuffer test = new StringBuffer();
	for( int i = 0; i < 32; ++i ) {
	  char c = (char) _page_0[i];
	  if( ( char ) 0 == c )
		break;
	  test.append( c );
          _page_0[i] = ( byte ) 0;
	}
	if( ! test.toString().equals( ImportExportConstants.EXPORT_MARKER ) )
	    throw new JrException( -602, "InputStream", "format", ( ULjException ) null );
	_page_size = Utility.unpackShort( _page_0, 40 ) * 32;
	_page_count = Utility.unpackInt( _page_0, 32 );
	checkFormat( _page_size >= _page_0.length );
	_pt_entries_per_page = ( _page_size - 8 ) / 10;
	checkFormat( _page_count > 0
		     && _page_count <= Integer.MAX_VALUE - _pt_entries_per_page );
	_work_page = new byte[_page_size];
	_system_table_mask = new byte[( _page_count + 7 ) / 8];
    }

    private void readPageTable() throws ULjException {
	int page_table_count = ( _page_count + _pt_entries_per_page - 1 ) / _pt_entries_per_page;
	_page_table = new byte[page_table_count][];
	// offset of first page table (i.e. 0 or 4):
	int offset1 = Utility.unpackShort( _page_0, 38 ) * 4; 
	checkFormat( 0 == offset1 || 4 == offset1 );
	// offset of second page table
	int offset2 = ( 0 == offset1 ) ? 4 : 0; 
	int lowp = Utility.unpackInt( _page_0, 42 + offset1 );
	int highp = Utility.unpackInt( _page_0, 42 + offset2 );

	for( int i = 0; i < page_table_count; i++ ) {
	    checkFormat( lowp >= 0 && lowp < _page_count
			 && highp >= 0 && highp < _page_count );
	    _system_table_mask[lowp / 8] |= ( byte ) ( 128 >> ( lowp % 8 ) );
	    _system_table_mask[highp / 8] |= ( byte ) ( 128 >> ( highp % 8 ) );
	    byte[] page = new byte[_page_size];
	    _page_table[i] = page;
	    read( page, 0, _page_size ); // read page
	    lowp = Utility.unpackInt( page, 0 + offset1 );
	    highp = Utility.unpackInt( page, 0 + offset2 );
	}
    }
    private int getPhysicalPageNumber( byte[] page, int offset ) {
	return ( page[offset + 0] & 0xff )
	  + ( ( page[offset + 1] & 0xff ) << 8 )
	  + ( ( page[offset + 2] & 0xff ) << 16 );
    }

    /**
     * Iterates over all the pages in the export file, writing them into the
     * destination database file. For table heap pages the space between the
     * page header and the first row is set to zeros. Pages are read from the
     * source one at a time and written individually into the destination.
     * System table pages are written from the page table.
     */
    private void readWritePages() throws ULjException {
	int mask_index = 0;
	short bit = 128;
	byte mask = _system_table_mask[mask_index];
	int page_table_index = 0;
	byte[] page_table = _page_table[page_table_index];
	int page_table_offset = 8;

	int physical_page_number;
	for( int virtual_page_number = 1; 
		    virtual_page_number < _page_count; 
		    virtual_page_number++ ) {

	    if( 0 == ( bit >>= 1 ) ) {
		mask = _system_table_mask[++mask_index];
		bit = 128;
	    }
	    page_table_offset += 10;
	    if( page_table_offset + 10 > _page_size ) {
		page_table = _page_table[++page_table_index];
		page_table_offset = 8;
	    }

	    if( 0 != ( bit & mask ) ) {
		byte[] page = findPageTablePage( virtual_page_number );
		_page_writer.write( virtual_page_number, page, false, 0 );
		continue;
	    }

	    byte page_type = page_table[page_table_offset + 3];
	    if( ( page_type & 0x0F ) != 1 ) {
		physical_page_number = getPhysicalPageNumber( page_table, page_table_offset );
		int mask_bits = page_type & ~0x0F;
		boolean page_cleaned = false;
		switch( mask_bits ) {
		    case 16: {
			// table heap page: zero the gap between the header and the first row
			read( _work_page, 0, 8 );
			short header_bytes = ( short ) ( Utility.unpackShort( _work_page, 4 ) * 2 );
			checkFormat( header_bytes >= 0 && header_bytes + 8 <= _page_size );
			read( _work_page, 8, header_bytes );
			short header_end = ( short ) ( header_bytes + 8 );
			short first_row = Utility.unpackShort( _work_page, header_end - 2 );
			checkFormat( first_row >= header_end && first_row <= _page_size );
			zeroPage( header_end, first_row );
			read( _work_page, first_row, _page_size - first_row );
			page_cleaned = true;
			break;
		    }
		    case 32:
		    case 64:
			page_cleaned = true;
			/*no break*/
		    default: 
			read( _work_page, 0, _page_size );
			break;
		}
		_page_writer.write( physical_page_number, _work_page, page_cleaned,
			Utility.unpackShort( page_table, page_table_offset + PsPageTable.PT_IV_COUNTER ) & 0xFFFF );
	    }
	}
    }

    private void writePage0() throws ULjException {
	System.arraycopy( _page_0, 0, _work_page, 0, 128 );
	_page_writer.write( 0, _work_page, true, 0 );
    }

    private void checkFormat( boolean valid ) throws ULjException {
	if( ! valid )
	    throw new JrException( -602, "InputStream", "format", ( ULjException ) null );
    }

    private void zeroPage( int i, int after_last_index ) {
	while( i < after_last_index )
	    _work_page[i++] = (byte) 0;
    }
}
