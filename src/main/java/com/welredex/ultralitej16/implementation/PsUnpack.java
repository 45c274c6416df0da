package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * Used to unpack the persistent image of a database.
 */
final class PsUnpack
{
    ////////////////////////////////////////////////////////////////////////
    // INSTANCE VARIABLES
    ////////////////////////////////////////////////////////////////////////

    private short               _offset;                // offset being unpacked from
    private byte[]              _page;                  // page being unpacked from
    private PsDatabase          _db;                    // database being unpacked
    private PsTable             _table;                 // latest table unpacked
    private int                 _object_id;             // object_id of latest object unpacked
    private boolean             _proxy_rows;            // unpack rows as proxy
    private boolean             _proxy_downloads;       // unpack downloaded rows as proxy

    ////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////

    PsUnpack( PsDatabase db )
    {
        _db = db;
        
        if( _db != null )
        {
            _proxy_downloads = true;
        }
    }

    ////////////////////////////////////////////////////////////////////////
    // METHODS
    ////////////////////////////////////////////////////////////////////////

    PsDatabase  getDatabase()   { return _db; }
    int         getObjectId()   { return _object_id; }
    short       getOffset()     { return _offset; }
    byte[]      getPage()       { return _page; }
    PsTable     getTable()      { return _table; }
    void        setObjectId( int id )   { _object_id = id; }
    void        setOffset( short offset )   { _offset = offset; }
    void        setPage( byte[] page )  { _page = page; }
    void        setTable( PsTable table )   { _table = table; }

    void setUnpackRowsAsProxy()
    {
        PsPersist   persist = (PsPersist) _db.getPersistence();

        if ( persist.rowLimiting() )    { _proxy_rows = true; }
    }
    
    /**
     * Unpack a byte and update the offset.
     */
    byte  unpackByte()
    {
        byte    result = Utility.unpackByte( _page, _offset );

        _offset++;
        
        return result;
    }

    /**
     * Unpack an int and update the offset.
     */
    int  unpackInt()
    {
        int    result = Utility.unpackInt( _page, _offset );

        _offset += 4;
        
        return result;
    }

    /** Unpack a (possibly zero) row address and return the relevant PsRow */
    PsRow unpackRow( boolean isPending, boolean forcePermanentProxy )  throws ULjException
    {
        PsRow   result = null;
        int rowId = unpackInt();

        if ( rowId != 0 )
        {
            PsPersist   persist = (PsPersist) _db.getPersistence();

            result = persist.searchRowID( rowId );

            if ( result == null )
            {
                if (  (_proxy_rows) || (forcePermanentProxy) )
                {
                    result = (PsRow) _table.createProxyRow( rowId, isPending );
                }
                else if ( isPending )
                {
                    // Read this row from the pending tree.
                    result = PsPersist.pendingRowRead( _table, rowId );
                }
                else    // row must be in the table's permanent tree 
                {
                    result = _table.getExistingRow( rowId );
                }
            }
        }

        return result;
    }

    /**
     * Unpack a short and update the offset.
     */
    short  unpackShort()
    {
        short  result = Utility.unpackShort( _page, _offset );

        _offset += 2;
        
        return result;
    }

}   // end of class PsUnpack
