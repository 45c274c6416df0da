package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * This subclass of TransactionUpdate is the persistent form of a transaction
 * that represents an UPDATE of a row.
 */
final class PsTransactionUpdate extends TransactionUpdate
    implements PsPersistentTransaction
{
    //----------------------------------------------------------------------
    // Constructor.
    //----------------------------------------------------------------------

    PsTransactionUpdate( JrTable table, PsRow old_row, PsRow new_row ) throws ULjException
    {
        super( table, old_row, new_row );

        // We have to store the object id's of _old_row and _new_row so that
        // we can unpack and reconstruct the transaction later. However, if
        // this transaction represents an UPDATE to a system or temporary
        // table then we don't have to store them.

        if ( table != null  &&  !table.isSystemOrTemporary() )
        {
            if ( new_row != null )  { new_row.recordRowID(); }
            if ( old_row != null )  { old_row.recordRowID(); }
        }
    }


    /** Does the delete representation cause us to ignore the delete?. */
    private boolean isDeleteNotPersisted()
    {
        return( isDeleteIgnored() || (isDownloaded() && !isDownloadApplied()) );
    }

    
    //----------------------------------------------------------------------
    // Implementation of package-private abstract methods.
    //----------------------------------------------------------------------
    
    void newOldRow() throws ULjException
    {
        if ( (_old_row != null) && !_table.isSystemOrTemporary() )
        {
            ((PsRow) _old_row).recordRowID();
        }
    }

    void releaseAfterCompletion() throws ULjException
    {
        // We don't have to remove the row IDs of _new_row and _old_row
        // for a system or temporary table since they were never recorded.

        if ( !_table.isSystemOrTemporary() )
        {
            if ( _new_row != null ) { ((PsRow) _new_row).removeRowID(); }
            if ( _old_row != null ) { ((PsRow) _old_row).removeRowID(); }
        }

        PsRow.releaseResources( _old_row );
        _new_row = null;
        _old_row = null;
    }

    // Release the new row of this transaction.
    void releaseAfterRollback() throws ULjException
    {
        // We don't have to remove the row IDs of _new_row and _old_row
        // for a system or temporary table since they were never recorded.

        if ( !_table.isSystemOrTemporary() )
        {
            if ( _new_row != null ) { ((PsRow) _new_row).removeRowID(); }
            if ( _old_row != null ) { ((PsRow) _old_row).removeRowID(); }
        }

        PsRow row = (PsRow) _new_row;
        if ( row != null ) { row.releaseResources(); }
        _new_row = null;
        _old_row = null;
    }

    void rollback( JrDatabase database ) throws ULjException
    {
        if ( _old_row != null )
        {
            PsPersist persist = (PsPersist) database.getPersistence();
            persist.pendingRowDelete( (PsRow) _old_row );
        }
        
        super.rollback( database );
    }

    final void setDownloaded() throws ULjException
    {
        super.setDownloaded();

        PsRow newRow = (PsRow) _new_row;
        newRow.ensureInMemory();
    }


    //----------------------------------------------------------------------
    // Implementation of package-private methods.
    //----------------------------------------------------------------------
    
    /**
     * Assign a new row value. This also removes the row ID associated with
     * the previous row value and records the row ID associated with newRow.
     */
    void setNewRow( JrRow newRow ) throws ULjException
    {
        if ( _new_row != newRow )
        {
            if ( !_table.isSystemOrTemporary() )
            {
                if ( _new_row != null ) { ((PsRow) _new_row).removeRowID(); }
                super.setNewRow( newRow );
                ((PsRow) _new_row).recordRowID();
            }
            else
            {
                super.setNewRow( newRow );
            }
        }
    }
    
    
    //----------------------------------------------------------------------
    // Implementation of interface PsPersistentTransaction.
    //----------------------------------------------------------------------
    
    // Pack this persistent transaction.
    public short persist
    (
        byte[]  page,
        int     offset,
        int     length,
        int     next_page,
        JrTable metadata_table
    )
        throws ULjException
    {
        int     begin_offset = offset;
        PsRow   newRow = (PsRow) _new_row;

        // Record in the flags whether the new row has pending status.
        
        _flags &= ~0x40;
        if ( newRow.hasPendingStatus() )
        {
            _flags |= 0x40;
        }

        // Pack the persistent version of this transaction.

        offset = PsPersist.transactionPersist( page, offset, length, this );

        // Pack the object_id of _old_row unless the delete is not persisted.
        if ( !isDeleteNotPersisted() )
        {
            ((PsRow) _old_row).ensureStored();
            offset += Utility.packInt( page, offset, _old_row.getObjectId() );
        }

        // Pack the object_id of _new_row.
        ((PsRow) _new_row).ensureStored();
        offset += Utility.packInt( page, offset, _new_row.getObjectId() );

        length = (short) (offset - begin_offset);

        return (short) length;
    }

    // Unpack this persistent transaction.
    public void unpack( PsUnpack pu ) throws ULjException
    {
        // Unpack the persistent version of this transaction. This also
        // gives us the value for field _table of this PsTransactionUpdate.

        _table = PsPersist.transactionUnpack( pu, this );
        
        // Unpack the PsRow of _old_row, but only if it is not to be ignored.
        
        if ( isDeleteNotPersisted() )
        {
            _old_row = null;
        }
        else
        {
            _old_row = pu.unpackRow( true, false );
            if ( !_table.isSystemOrTemporary() )
            {
                ((PsRow) _old_row).recordRowID();
            }
        }

        // Unpack the PsRow of _new_row.
        
        _new_row = pu.unpackRow( (0 != (_flags & 0x40)),
                (isDownloaded() && ! isDownloadApplied())  );

        if ( !_table.isSystemOrTemporary() )
        {
            ((PsRow) _new_row).recordRowID();
        }
    }

    // Finish the unpacking of this object; this may replace _new_row.
    public void completeUnpacking( PsPersist persist ) throws ULjException
    {
        // Mark the old row as pending, keeping its row ID.

        if ( !isDeleteNotPersisted() )
        {
            ((PsRow) _old_row).setPendingStatusKeepID( true );
        }
        
        // If _new_row is a work row then the persistence layer completes it.

        if ( _new_row.isWorkRow() )
        {
            _new_row = persist.completeUnpacking( _new_row, this );
        }
    }

    public void transformForAtEnd()
    {
        // Mark the old row as pending.

        if ( _old_row != null ) { _old_row.setPendingStatus( true ); }
    }

}   // end of class PsTransactionUpdate
