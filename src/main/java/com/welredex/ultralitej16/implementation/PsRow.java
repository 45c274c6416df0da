/*
 * Holds one table row that can be written to pages and reloaded. Its value accessors call
 * ensureInMemory first, so the persistence store can reload a row whose value array was dropped by
 * setAsProxy. The LRU/MRU links let the persistence store chain rows in use order. A reference
 * count decides when the row is recorded with, or removed from, the persistence store's rowid
 * tracking, and setObjectId keeps that record in step when the id changes. Object id 0 marks a row
 * not yet stored, which ensureStored uses to send it either to pendingRowWrite or to the table's
 * storeRow.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 *  Row which can be persisted and loaded into the buffer pool.
 */
final class PsRow
    extends    JrRow
    implements PsPersistent
{
    // data fields

    /**
     * Table which created this row. Needed for persistence.
     */
    protected  PsTable  _table;
    
    /**
     * These links are only read and written through the getters and setters here; which list they
     * form is kept by the persistence store.
     */
    private PsRow         _link_lru;  // LRU neighbor
    private PsRow         _link_mru;  // MRU neighbor

    /** Reference count for the row id */
    private int _ref_count;

    // constructors
    
    /**
     * Make a table row from an integer argument passed on to JrRow.
     */
    PsRow( JrTable table, int objectID )
    {
        super( objectID );
        
        // The cast requires the table to be a PsTable, or it throws ClassCastException.
        _table = (PsTable) table;
    }

    /**
     * Make a table row holding the given values.
     */
    PsRow( JrTable table, JrValue[] values )
    {
        super( values );

        _table = (PsTable) table;
    }

    // public behaviors

    /**
     * Guarantee that this row is loaded into the buffer pool.
     */
    void ensureInMemory()
        throws ULjException
    {
        ((PsPersist) _table.getDatabase().getPersistence()).rowUseSubsequent( this );
    }

    /**
     * If this is a row that supports persistence, guarantee that it is loaded into the buffer pool.
     */
    static  void    ensureInMemory( JrRow row )
        throws ULjException
    {
        // Rows of other JrRow types are left untouched.
        if ( row instanceof PsRow ) { ((PsRow) row).ensureInMemory(); }
    }

    /**
     * Guarantee that this row is written to disk.
     */
    void    ensureStored()
        throws ULjException
    {
        ensureInMemory();
        
        // Only rows with object id 0 are written. A row that already has an id is left as is.
        if ( getObjectId() == 0 )
        {
            PsTable   table = _table;

            if ( hasPendingStatus() )
            {
                ((PsPersist) table.getDatabase().getPersistence()).pendingRowWrite( this );
            }
            else    { table.storeRow( this ); }
        }
    }

    /** Get the LRU neighbor */
    PsRow getLru()
    {
        return _link_lru;
    }

    /** Get the MRU neighbor */
    PsRow getMru()
    {
        return _link_mru;
    }

    /**
     * Get the row handle score of this row's table.
     */
    int getRowHandleScore()
    {
        return _table.getRowHandleScore();
    }

    /**
     * @return the table for which this row was made
     */
    PsTable getTable() { return _table; }

    /** Return true if the row is locked in memory */
    boolean     isLockedInMemory()
    {
        // Bit 1 of _flags is the lock bit.
        return ( 0 != ( _flags & 1 ) );
    }

    /**
     * Lock this table row in memory. Return true if it was already locked.
     */
    boolean lockInMemory()
        throws ULjException
    {
        // The lock bit is read before it is set, so the caller learns whether an earlier lock was
        // already held.
        boolean retval = isLockedInMemory();

        ensureInMemory();

        _flags |= 1;
        
        return retval;
    }

    /** Update the row's reference count for rowid. Record the row within the connection, if it is its first reference. */
    final  void    recordRowID()
        throws ULjException
    {
        // Post-increment means only the first reference, when the count goes from 0 to 1, records
        // the row, and only if it already has a nonzero object id.
        if ( _ref_count++ == 0 )
        {
            if ( _object_id != 0 )    { ((PsPersist) _table.getPersistence()).recordRowID( this ); }
        }
    }
    
    /**
     * Release any external resources held by this row.
     */
    void    releaseResources()
        throws    ULjException
    {
        PsTable   table = _table;

        if ( table.hasBlobOrClob() )
        {
            ensureInMemory();

            // Each value is released from the last index down to 0, but only for tables holding a
            // blob or clob column.
            for ( int i = getValueCount(); i > 0; ) { getValue( --i ).release(); }
        }

        PsPersist   persistenceStore = (PsPersist) table.getPersistence();
        // The row is taken out of the persistence store's pending-row and row-limiting tracking.
        persistenceStore.pendingRowDelete( this );
        persistenceStore.rowLimitingRemove( this );
    }

    /**
     * If there is a row, release its resources.
     */
    static  void    releaseResources( JrRow row )
        throws ULjException
    {
        // A null row is ignored. Any other row must be a PsRow, or the cast throws.
        if ( row != null ) { ((PsRow) row).releaseResources(); }
    }

    /** Remove an InProgressBlob entry for the row, if one exists */
    void    removeInProgressBlobs( PsDatabase database )
        throws ULjException
    {
        Object  indirect = null;
        PsPersist   persistenceStore = (PsPersist) database.getPersistence();

        for ( int i = getValueCount(); i > 0; )
        {
            JrValue  value = getValue( --i );
            BlobValue   blob;

            switch ( value.getDomain().getType() )
            {
                // Type 10 values hold a BlobValue inside a ClobValue, and type 12 values are
                // BlobValue themselves. All other types are skipped.
                case    10:
                    blob = ((ClobValue) value).getBlob();
                    break;
                    
                case    12:
                    blob = (BlobValue) value;
                    break;

                default:    continue;
            }

            // The in-progress entry is looked up by the blob's store, and it is removed only when
            // one is found.
            Integer inProgress = persistenceStore.findInProgressBlob( ((PsBlob) blob).getBlobStore() );
            if ( inProgress != null ) { persistenceStore.removeInProgressBlob( inProgress ); }
        }
    }

    /** Update the row's reference count for rowid. Unrecord the row within the connection, if it is its last reference.
     */
    final void  removeRowID()
        throws  ULjException
    {
        // Pre-decrement: a count of 1 drops to 0 and removes the row. Resetting to 0 keeps extra
        // calls from driving the count below zero.
        if ( --_ref_count <= 0 )
        {
            if ( _object_id != 0 )    { ((PsPersist) _table.getPersistence()).removeRowID( this ); }
            _ref_count = 0;
        }
    }

    /** Mark the row as a proxy. Release value array to recover memory. */
    void    setAsProxy()
    { _contents = null; }

    /** Set the LRU neighbor */
    void    setLru( PsRow neighbor )
        {  _link_lru = neighbor;    }

    /** Set the MRU neighbor */
    void    setMru( PsRow neighbor )
        {  _link_mru = neighbor;    }

    /** Set the object id of this row.
     *  Record the row in the connection if the row has a ref count. Remove and replace the row from
     *  the connection if necessary.
     */
    final void  setObjectId( int newObjectID )
        throws ULjException
    {
        boolean reinstateReferences = false;

        if ( _object_id != newObjectID )
        {
            // The finally block sets the new id even if replaceRowID throws. The exception still
            // propagates, so the reinstatement below is then skipped.
            try {
            
                if ( _table != null )
                {
                    if ( _object_id != 0 )
                    {
                        // A row that already had an id is re-keyed by the persistence store,
                        // unless it is a work row.
                        if ( !isWorkRow() )     { ((PsPersist) _table.getPersistence()).replaceRowID( this, newObjectID ); }
                    }
                    else    { if ( _ref_count > 0 ) { reinstateReferences = true; } }
                }
            }
            finally {
                super.setObjectId( newObjectID );
            }

            // A row that had id 0 but live references was never recorded. It is recorded now,
            // after the new id is in place.
            if ( reinstateReferences )  { ((PsPersist) _table.getPersistence()).recordRowID( this ); }
        }
    }

    /** Set the PENDING status of the row, and also reset its object id.*/
    void    setPendingStatus( boolean status )
    {
        super.setPendingStatus( status );
        // Clearing the id makes ensureStored treat the row as unstored, and this bypasses
        // setObjectId's rowid bookkeeping.
        _object_id = 0;
    }

    /** Set the PENDING status of the row. Leave the object id alone. */
    void    setPendingStatusKeepID( boolean status )
    {
        super.setPendingStatus( status );
    }
    
    /**
     * Unlock this table row in memory. If retain is false, then really unlock it.
     */
    void unlockInMemory( boolean retain )
    {
        // With retain true the lock bit stays set, so the call does nothing.
        if ( !retain )  { _flags &= ~1; }
    }

    // implementation of PsPersistent behavior

    /**
     * Store the row in a page of a file.
     *
     * @param file file on which to store the row
     * @param fileOffset offset within the file at which to store the row
     * @param fileSize size of chunk on which to store the row
     * @param operation persistence operation
     * @param table table for which persistence is being performed
     *
     * @return result of packing the row
     */
    public  short   persist(  byte[] file, int fileOffset, int fileSize, int operation, JrTable table )
        throws ULjException
    {
        // fileSize and operation are not used, and pack's int result is narrowed to short.
        return (short) pack(  file, fileOffset, table );
    }

    /**
	 * Restore the row from the unpacker's current position and take its object id.
	 */
    public void    unpack( PsUnpack upk )
        throws ULjException
    {
        PsTable   table = upk.getTable();

        // The row's own unpack returns the page position just past the row data.
        int position = unpack( upk.getPage(), upk.getOffset(), table );

        // The id is assigned directly, without setObjectId, so no rowid record is touched.
        _object_id = upk.getObjectId();
        
        // The unpacker is moved past this row so the next object reads from the right place.
        upk.setOffset( (short) position );
    }
    
    /**
     * Overloaded behavior which guarantees that this table row is loaded into memory.
     */
    void endBlobUpdatePhase() throws ULjException
    {
        // The row is loaded before the inherited blob handling reads its values.
        ensureInMemory();
        super.endBlobUpdatePhase();
    }
    
    /**
     * Overloaded behavior which guarantees that this table row is loaded into memory.
     */
    JrValue getValue(int idx) throws ULjException
    {
        ensureInMemory();
        return super.getValue(idx);
    }
    
    /**
     * Overloaded behavior which guarantees that this table row is loaded into memory.
     */
    int getValueCount() throws ULjException
    {
        ensureInMemory();
        return super.getValueCount();
    }
    
    /**
     * Overloaded behavior which guarantees that this table row is loaded into memory.
     */
    JrValue[] getValues() throws ULjException
    {
        ensureInMemory();
        return super.getValues();
    }
} // class PsRow
