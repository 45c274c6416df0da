/*
 * Copies a database file into an export file whose page-table entries are renumbered and whose
 * data pages are written one after another. build runs fixed steps in order: parse the two paths,
 * open and lock the database, read the 128-byte header, load the chain of page-table pages while
 * marking table pages in a bitmask, assign new page numbers, then write the signed header, the
 * renumbered table and the data pages. The steps share state through instance fields, and each
 * needs values set by the earlier ones, so their order cannot change. Both files are closed at the
 * end whether or not a step failed.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

public class ExportBuilder
{
    private String _db_name;
    private RandomAccessFile _db;
    private FileChannel _fc;
    private String _export_name;
    private FileOutputStream _export;
    /**
     * Header read from offset 0; only these 128 bytes are read and written back, not a full page.
     */
    private byte[] _page_0 = new byte[128];
    private int _page_size;
    private int _page_count;
    /**
     * Page-table pages in chain order, as read from the database except for the high bits cleared
     * in header bytes 3 and 7.
     */
    private byte[][] _page_table;
    /**
     * Copies of _page_table whose entries receive the new physical numbers; flags and original
     * numbers are still read from _page_table.
     */
    private byte[][] _page_table_remapped;
    private int _pt_entries_per_page;
    /**
     * One bit per page number, most significant bit first: page n is bit 128 >> (n % 8) of byte n
     * / 8. Set for the pages of both table chains.
     */
    private byte[] _system_table_mask;
    /**
     * Buffer of one page, reused for each data page copied.
     */
    private byte[] _work_page;

    public void build( String[] args ) throws ULjException
    {
        // The first error from any step or close is kept and rethrown after both files are closed.
        ULjException exception = null;
        
        try
        {
            processArgs( args );
            openFiles( );
            readPage0( );
            readPageTable( );
            remapPages( );
            writePage0( );
            writePageTable( );
            writePages( );
        }
        catch ( ULjException e )
        {
            exception = e;
        }
        finally
        {
            try
            {
                // _db is null when argument parsing or the open failed before it was assigned.
                if ( null != _db )
                {
                    _db.close( );
                }
            }
            catch ( Exception e )
            {
                // A close error is reported only when no earlier step failed.
                if ( null == exception )
                {
                    try
                    {
                        throwIoError( _db_name );
                    }
                    catch ( ULjException ex )
                    {
                        exception = ex;
                    }
                }
            }
            
            try
            {
                if ( null != _export )
                {
                    _export.close( );
                }
            }
            catch ( Exception e )
            {
                if ( null == exception )
                {
                    // Throws straight out of finally; the database was already closed above.
                    throwIoError( _export_name );
                }
            }
        }
        
        if (null != exception)
        {
            throw exception;
        }
    }

    private static void invalidArg( int argNum ) throws ULjException
    {
        throw new JrException( -735 );
    }

    /**
     * Opens the database read/write with synchronous writes, takes an exclusive lock on it and
     * creates or truncates the export file. tryLock returns null when another program holds an
     * overlapping lock; that and a lock I/O error both give error -816. The lock is released when
     * build closes _db.
     */
    private void openFiles(  ) throws ULjException
    {
        try
        {
            _db = new RandomAccessFile( _db_name, "rws" );
        }
        catch ( Exception e )
        {
            throwIoError( _db_name );
        }
        
        try
        {
            _fc = _db.getChannel( );
            if ( null == _fc.tryLock( ) )
            {
                JrException.throwException( -816 );
            }
        }
        catch ( IOException e )
        {
            JrException.throwException( -816 );
        }
        
        try
        {
            _export = new FileOutputStream( _export_name );
        }
        catch ( Exception e )
        {
            throwIoError( _export_name );
        }
    }

    /**
     * Arguments are positional: the first is the database path, the second the export path. An
     * empty string or a third argument gives -735, a null array -72, fewer than two arguments
     * -154. Every first character falls to the default branch, so no argument is read as an
     * option.
     */
    private void processArgs( String[] args ) throws ULjException
    {
        if ( null == args )
        {
            throw new JrException( -72 );
        }

        int argNum = 0;
        for ( String str : args )
        {
            if ( 0 == str.length( ) )
            {
                invalidArg( argNum );
            }

            switch ( str.charAt( 0 ) )
            {
            default:
                switch( argNum )
                {
                case 0:
                    _db_name = str;
                    argNum++;
                    break;
                case 1:
                    _export_name = str;
                    argNum++;
                    break;
                default:
                    invalidArg( argNum );
                    break;
                }
                break;
            }
        }
        
        if ( argNum < 2 )
        {
            throw new JrException( -154 );
        }
        
     }
    
    /**
     * readFully throws on a short file, so a truncated database surfaces as error -974 with its
     * path.
     */
    private void read( int filePos, byte[] buffer ) throws ULjException
    {
        try
        {
            _db.seek( filePos );
            _db.readFully( buffer );
        }
        catch ( Exception e )
        {
            throwIoError( _db_name );
        }
    }
    
    private void readPage0(  ) throws ULjException
    {
        read( 0, _page_0 );
        // Page size is stored in units of 32 bytes: a stored 128 gives 4096.
        _page_size = ( Utility.unpackShort( _page_0, 40 ) * 32 );
        _page_count = Utility.unpackInt( _page_0, 32 );
        // page table pages: 8-byte header, 10-byte entries
        _pt_entries_per_page = ( ( _page_size - 8 ) / 10 );
        _work_page = new byte[ _page_size ];
    }

    /**
     * Follows the chain of page-table pages from the header, one page per step, and records the
     * page numbers of both chains in _system_table_mask.
     */
    private void readPageTable(  ) throws ULjException
    {
        // Rounds up: 1000 pages at 408 entries each need (1000 + 407) / 408 = 3 table pages.
        int ptPageCount = ( _page_count + _pt_entries_per_page - 1 ) / _pt_entries_per_page;
        _system_table_mask = new byte[ ( _page_count + 7 ) / 8 ];

        // Header offset 38 selects which 4-byte link is followed; the other link's chain is only
        // marked in the mask, never loaded.
        int ofsSysTabPage = Utility.unpackShort( _page_0, 38 ) * 4;
        int otherPageOfs = ( 0 == ofsSysTabPage ) ? 4 : 0;

        int pageNum = Utility.unpackInt( _page_0, 42 + ofsSysTabPage );
        int otherPageNum = Utility.unpackInt( _page_0, 42 + otherPageOfs );

        _page_table = new byte[ ptPageCount ][  ];

        int maskState = 127;
        for ( int i=0; i<ptPageCount; i++ )
        {
            byte[] currentPage = new byte[ _page_size ];
            _page_table[ i ] = currentPage;
            readPhysicalPage( currentPage, pageNum );
            // Clears the top bit of header bytes 3 and 7 before the links are unpacked below, so
            // both the next page numbers and the copies written out carry those bits cleared.
            currentPage[ 3 ] &= maskState;
            currentPage[ 7 ] &= maskState;

            // Example: page 10 sets bit 128 >> 2 = 0x20 in byte 1.
            int maskNum = 128 >> ( pageNum % 8 );
            _system_table_mask[ pageNum / 8 ] |= maskNum;
            maskNum = 128 >> ( otherPageNum % 8 );
            _system_table_mask[ otherPageNum / 8 ] |= maskNum;
            pageNum = Utility.unpackInt( currentPage, ofsSysTabPage );
            otherPageNum = Utility.unpackInt( currentPage, otherPageOfs );
        }
    }

    private void readPhysicalPage( byte[] buffer, int page ) throws ULjException
    {
        try
        {
            // The long cast keeps page * _page_size from overflowing int for large files.
            _db.seek( ( long )page * _page_size );
            _db.readFully( buffer );
        }
        catch ( Exception e )
        {
            throwIoError( _db_name );
        }
    }

    /**
     * Reads the first three entry bytes as a little-endian 24-bit page number: bytes 0x34, 0x12,
     * 0x00 give 0x1234.
     */
    private int getPhysicalPageNumber( byte[] buffer, int entryOfs )
    {
        return ( buffer[ entryOfs ] & 0xff )
            | ( ( buffer[ entryOfs + 1 ] & 0xff ) << 8 )
            | ( ( buffer[ entryOfs + 2 ] & 0xff ) << 16 );
    }

    /**
     * Assigns new consecutive physical numbers to page-table entries in two walks over indices 1
     * to _page_count - 1: first entries whose flags low nibble is not 1, then those equal to 1.
     * Numbers count up from 0 and skip every number marked in the mask, and indices marked in the
     * mask are not renumbered. Index 0 and skipped entries keep their original numbers in the
     * copy.
     */
    private void remapPages(  )
    {
        int currentFreePage = 0;
        int nextPageIndex;
        int currentPageIndex;
        byte[] currentPageTable;
        int currentEntryOfs;
        byte[] currentSysTabPage;
        byte currentSysTabMask;
        short currentSysTabMaskBit;

        {
            int ptPageCount = _page_table.length;
            _page_table_remapped = new byte[ ptPageCount ][  ];
            for ( int i=0; i<ptPageCount; i++ )
            {
                byte[] pt_cpy = new byte[ _page_size ];
                _page_table_remapped[ i ] = pt_cpy;
                System.arraycopy( _page_table[ i ], 0, pt_cpy, 0, _page_size );
            }

            currentSysTabPage = _page_table_remapped[0];
            currentFreePage = 0x00;
            currentSysTabMask = _system_table_mask[0];
            currentSysTabMaskBit = 128;
            currentPageTable = _page_table[currentPageIndex = 0];
            // Index 0 sits at offset 8; the loop advances before its first use, so index 0 itself
            // is never renumbered.
            currentEntryOfs = 8;
        }

        nextPageIndex = 1;
        while ( nextPageIndex < _page_count )
        {
            // The mask bit for index n is 128 >> (n % 8); when the shift reaches 0 the mask byte n
            // / 8 is loaded.
            currentSysTabMaskBit = ( short )( currentSysTabMaskBit >> 1 );
            if ( 0 == currentSysTabMaskBit )
            {
                currentSysTabMaskBit = 128;
                currentSysTabMask = _system_table_mask[ nextPageIndex / 8 ];
            }

            currentEntryOfs += 10;
            // Moves to the next table page when another 10-byte entry would not fit: with
            // 4096-byte pages the last entry is at 4078 and the next would start at 4088.
            if ( ( currentEntryOfs + 10 ) > _page_size )
            {
                currentPageTable = _page_table[ ++currentPageIndex ];
                currentSysTabPage = _page_table_remapped[ currentPageIndex ];
                currentEntryOfs = 8;
            }

            // The byte cast turns 128 into -128, which still tests bit 7 of the mask byte.
            if ( 0 == ( ( byte )currentSysTabMaskBit & currentSysTabMask ) )
            {
                int currentEntryCmpr = currentPageTable[ currentEntryOfs + 3 ] & 0xf;
                if ( 1 != currentEntryCmpr )
                {
                    // Example with pages 1 and 3 marked: index 2 gets number 2 because 1 is
                    // skipped, and index 4 gets 4 because 3 is skipped.
                    do
                    {
                        currentFreePage++;
                    } while ( 0 != ( _system_table_mask[ currentFreePage / 8 ] & ( byte )( 128 >> ( currentFreePage % 8 ) ) ) );
                    // Written into the remapped copy only; writePages reads the original numbers
                    // from _page_table.
                    storePhysicalPageNumber( currentSysTabPage, currentEntryOfs, currentFreePage );
                }
            }
            ++nextPageIndex;
        }

        // second pass: free page numbering continues after the first pass
        {
            currentSysTabPage = _page_table_remapped[0];
            currentSysTabMask = _system_table_mask[0];
            currentSysTabMaskBit = 128;
            currentPageTable = _page_table[currentPageIndex = 0];
            currentEntryOfs = 8;
        }

        nextPageIndex = 1;
        while ( nextPageIndex < _page_count )
        {
            currentSysTabMaskBit = ( short )( currentSysTabMaskBit >> 1 );
            if ( 0 == currentSysTabMaskBit )
            {
                currentSysTabMaskBit = 128;
                currentSysTabMask = _system_table_mask[ nextPageIndex / 8 ];
            }

            currentEntryOfs += 10;
            if ( ( currentEntryOfs + 10 ) > _page_size )
            {
                currentPageTable = _page_table[ ++currentPageIndex ];
                currentSysTabPage = _page_table_remapped[ currentPageIndex ];
                currentEntryOfs = 8;
            }

            if ( 0 == ( ( byte )currentSysTabMaskBit & currentSysTabMask ) )
            {
                int currentEntryCmpr = currentPageTable[ currentEntryOfs + 3 ] & 0xf;
                if ( 1 == currentEntryCmpr )
                {
                    // Numbering continues from the first walk, so these entries get numbers above
                    // all pages that writePages copies; no content is written for them.
                    do
                    {
                        currentFreePage++;
                    } while ( 0 != ( _system_table_mask[ currentFreePage / 8 ] & ( byte )( 128 >> ( currentFreePage % 8 ) ) ) );
                    storePhysicalPageNumber( currentSysTabPage, currentEntryOfs, currentFreePage );
                }
            }
            ++nextPageIndex;
        }
    }

    /**
     * Every I/O failure becomes error -974 carrying the path of the file involved.
     */
    private static void throwIoError( String filePath ) throws ULjException
    {
        throw new JrException( -974, filePath, ( String )null, ( ULjException )null );
    }

    private void write( byte[] buffer, int ofs, int size ) throws ULjException
    {
        try
        {
            _export.write( buffer, ofs, size );
        }
        catch ( Exception e )
        {
            throwIoError( _export_name );
        }
    }

    /**
     * Writes the low 24 bits little-endian into the first three entry bytes; the flags byte at
     * entryOfs + 3 is untouched and higher bits of physical are dropped.
     */
    private void storePhysicalPageNumber( byte[] buffer, int entryOfs, int physical )
    {
        buffer[ entryOfs ] = ( byte )physical;
        buffer[ entryOfs + 1 ] = ( byte )( physical >> 8 );
        buffer[ entryOfs + 2 ] = ( byte )( physical >> 16 );
    }

    private void writePage( byte[] buffer ) throws ULjException
    {
        write( buffer, 0, buffer.length );
    }

    /**
     * The 16 signature characters, each cast to one byte, overwrite the start of the header; the
     * page count and size at offsets 32 and 40 stay as read.
     */
    private void writePage0(  ) throws ULjException
    {
        for ( int i=0, n=_export_sig.length( ); i<n; i++ )
        {
            byte ch = ( byte )_export_sig.charAt( i );
            _page_0[ i ] = ch;
        }

        writePage( _page_0 );
    }

    /**
     * Walks the entries in the same order and with the same skip rules as the first walk of
     * remapPages, so pages are written in the order of their new numbers; keeping the two walks in
     * step keeps that match. Each page is read at its original number.
     */
    private void writePages(  ) throws ULjException
    {
        short currentSystemTableMaskBit = 128;
        byte currentSystemTableMask = _system_table_mask[ 0 ];
        int currentSystemTableIndex = 0;
        byte[] currentPageTable = _page_table[ 0 ];
        int currentPageTableIndex = 0;
        int currentEntryOfs = 8;
        int ix = 1;

        while ( ix < _page_count )
        {
            currentSystemTableMaskBit = ( short )( currentSystemTableMaskBit >> 1 );
            currentEntryOfs += 10;
            if ( 0 == currentSystemTableMaskBit )
            {
                currentSystemTableMaskBit = 128;
                // The mask byte index is counted here rather than computed as ix / 8; both give
                // the same byte.
                currentSystemTableMask = _system_table_mask[ ++currentSystemTableIndex ];
            }
            if ( ( currentEntryOfs + 10 ) > _page_size )
            {
                currentPageTable = _page_table[ ++currentPageTableIndex ];
                currentEntryOfs = 8;
            }

            if ( 0 == ( currentSystemTableMaskBit & currentSystemTableMask ) )
            {
                byte flags = currentPageTable[ currentEntryOfs + 3 ];
                int compression = flags & 0xf;
                if ( compression != 1 )
                {
                    int physicalPageNum = getPhysicalPageNumber( currentPageTable, currentEntryOfs );
                    readPhysicalPage( _work_page, physicalPageNum );
                    // The flags high nibble picks the copy format: 0x10 pages are compacted, every
                    // other value is written whole.
                    switch ( ( byte )( flags & ~0xf ) )
                    {
                    case 16:
                        {
                            // drop the unused tail of the index slot array and the free gap
                            int idxOfs = 8 + ( Utility.unpackShort( _work_page, 4 ) * 2 );
                            short entry;
                            // Steps back over trailing slots whose top bit is set and stops at the
                            // last slot with it clear, keeping that slot's value in entry.
                            do
                            {
                                idxOfs -= 2;
                                entry = Utility.unpackShort( _work_page, idxOfs );
                            } while ( 0 != ( entry & ~0x7fff ) );
                            // Example: slots at 16 and 14 set, slot at 12 holding 3000: idxOfs
                            // ends at 14, the count becomes 3, and bytes 0 to 13 then 3000 to the
                            // page end are written.
                            idxOfs += 2;
                            short nextFree = ( short )( ( idxOfs - 8 ) / 2 );
                            Utility.packShort( _work_page, 4, nextFree );
                            write( _work_page, 0, idxOfs );
                            // The kept slot's value serves as the start offset of the data that
                            // runs to the page end.
                            write( _work_page, entry, _page_size - entry );
                        }
                        break;
                    default:
                        writePage( _work_page );
                        break;
                    }
                }
            }
            ++ix;
        }
    }

    /**
     * Writes the remapped table pages in chain order, each a full page, right after the header.
     */
    private void writePageTable(  ) throws ULjException
    {
        for ( int i=0, n=_page_table.length; i<n; i++ )
        {
            writePage( _page_table_remapped[ i ] );
        }
    }

    private static final String _export_sig = "UL/J Export File";

};
