/*
 * Records an update of one row as its old and new versions, and carries them through applying,
 * committing, rolling back and uploading. For downloaded changes, applyTransaction first looks the
 * row up by primary key. If nothing is found, the update becomes an insert and _old_row is left
 * null, and commit, rollback, sharesRowWith and removeBlobFiles each check or pass _old_row with
 * that case in mind. The static createUpdate methods fold two earlier transactions on the same row
 * into one update, from the first one's old row to the second one's new row.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.SyncSession;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

/** An UPDATE.
**/
class TransactionUpdate  extends Transaction {
    TransactionUpdate
        (
        JrTable table,
        JrRow old_row,
        JrRow new_row
        )
    {
        super( table );
        _old_row = old_row;
        _new_row = new_row;
    }

    final void  applyTransaction
        (
        JrDatabase database,
        JrConnection conn,
        JrSyncResult result
        )
        throws ULjException
    {
        DbPersistence persistence = database.getPersistence();

        // Finds the stored row whose primary key matches the downloaded new row. Null means the
        // row is not in the local table.
        JrRow old_row = _table.getPrimaryIndex().findEquiv( persistence, _new_row );
        if( old_row == null ) {
            // Transform the update into an insert, so the row will appear as if
            // it's been insert into an empty table.
            database.verifyRowNotLockedOrUploading( conn, _table, _new_row, false );
            // Clearing the old row makes commit skip the delete and makes sharesRowWith report
            // that nothing is shared.
            _old_row = null;
            setDeleteIgnored();
            _table.insertIntoIndexes( _new_row );
            result.addToReceivedInserts( 1 ); 
        } else {
            database.verifyRowNotLockedOrUploading( conn, _table, old_row, true );
            // A row that a connection has locked cannot take a downloaded update, so the apply
            // fails before the table is changed.
            if( 0 != old_row.getConnLock() ) {
                JrException.throwException( -193,  _table.getName(), "" );
            }
            _old_row = old_row;
            // Hook that runs once the old row is known and before the table is updated. It is
            // empty here and, being non-final, can be overridden.
            newOldRow();
            applyTransaction();
            result.addToReceivedUpdates( 1 );
        }
    }

    final void applyTransaction() throws ULjException
    {
        // For downloads, this uses the old row found by the three-argument applyTransaction;
        // otherwise it uses the row given to the constructor.
        _table.update( _old_row, _new_row );
    }

    final void    commit( JrDatabase database )
        throws ULjException
    {
        // The old row is absent when a downloaded update was turned into an insert; in that case
        // only the new row is written.
        if( _old_row != null ) {
            database.getPersistence().commitDelete( _table, _old_row );
        }
        database.getPersistence().commitInsert( _table, _new_row );
        this.setCheckpointed();
        // Clears bit 0x40 of _flags once the commit is written.
        _flags &= ~0x40;
    }

    final JrRow getNewRow() { return _new_row; }
    final JrRow getOldRow() { return _old_row; }

    final byte getType() { return 1; }

    static Transaction createUpdate
        (
        DbPersistence persistence,
        TransactionDelete first_delete,
        TransactionInsert first_insert
        )
        throws ULjException
    {
        // A delete followed by an insert of the same row becomes one update, from the deleted row
        // to the inserted row. Both original transactions are passed to propogateCoalesceInfo.
        return persistence.createTransactionUpdate
            ( first_delete.getTable(), first_delete._old_row, first_insert._new_row)
            .propogateCoalesceInfo( first_delete, first_insert );
    }

    static Transaction createUpdate
        (
        DbPersistence persistence,
        TransactionUpdate first_update,
        TransactionInsert first_insert
        )
        throws ULjException
    {
        // An update followed by an insert keeps the update's old row and takes the insert's new
        // row.
        return persistence.createTransactionUpdate
            ( first_update.getTable(), first_update._old_row, first_insert._new_row)
            .propogateCoalesceInfo( first_update, first_insert );
    }

    static Transaction createUpdate
        (
        DbPersistence persistence,
        TransactionUpdate first_update,
        TransactionUpdate second_update
        )
        throws ULjException
    {
        // Two updates in a row collapse into one. For example, A to B and then B to C gives a
        // single update from A to C.
        return persistence.createTransactionUpdate
            ( first_update.getTable(), first_update._old_row, second_update._new_row )
            .propogateCoalesceInfo( first_update, second_update );
    }

    void newOldRow() throws ULjException
    {
        // Nothing to do here.
    }

    final void removeBlobFiles() throws ULjException
    {
        _table.deleteBlobFilesFromRow( _old_row, _new_row );
    }

    void rollback( JrDatabase db )
        throws ULjException
    {
        // A downloaded row whose download has not been applied is only
        // removed from persistent storage.
        if( ! this.isDownloaded() || this.isDownloadApplied() ) {
            _table.delete( _new_row );
        } else {
            db.getPersistence().commitDelete( _table, _new_row );
        }
        if( _old_row != null ) {
            // Runs after the new row has been removed. It is skipped when the update was turned
            // into an insert.
            _table.insertIntoIndexes( _old_row );
        }
        if( this.isDownloaded() ) {
            // Only a downloaded update removes blob files here, and it passes the old row as the
            // second argument.
            _table.deleteBlobFilesFromRow( _new_row, _old_row );
        }
    }

    final void setConnLock( int old_id, int new_id ) throws ULjException
    {
        // The caller must name the lock that the new row holds now. On a mismatch it throws -210
        // with the current lock and the table name, and the lock is not changed.
        if( old_id != _new_row.getConnLock() ) {
            JrException.throwException
                ( -210, Integer.toString(_new_row.getConnLock()), _table.getName() );
        }
        _new_row.setConnLock( new_id );
    }

    void setNewRow( JrRow new_row )
        throws ULjException
    {
        _new_row = new_row; 
    }
    
    final boolean sharesRowWith( Transaction sibling ) throws ULjException
    {
        // An update that was turned into an insert has no old row, so it shares nothing.
        if( _old_row == null ) {
            return false;
        }
        boolean shares = false;
        // Compares the old row's primary key with the new row of a type 0 (insert) or type 1
        // (update) sibling. Siblings of any other type never share a row.
        switch( sibling.getType() ) {
            case 0:{
                TransactionInsert  insert_sibling = (TransactionInsert)  sibling;
                if ( _table.rowsHaveSamePrimaryKey( _old_row, insert_sibling._new_row) ) {
                    shares = true;
                }
            } break;

            case 1:{
                TransactionUpdate  update_sibling = (TransactionUpdate)  sibling;
                if ( _table.rowsHaveSamePrimaryKey( _old_row, update_sibling._new_row) ) {
                    shares = true;
                }
            } break;
        }
        return shares;
    }

    final boolean syncUpload( SyncSession session, JrSyncTable sync_table )
                                            throws IOException, ULjException
    {
        // Uploads the old row followed by the new row, reusing one reader.
        boolean   sent = false;

        // When the sync table does not accept the new row, nothing is sent and false is returned.
        if( sync_table.acceptsRow( _new_row ) ) {
            JrIRowReader reader = new JrIRowReader();
            // One reader is reused: it is initialized for the old row and uploaded, then
            // reinitialized for the new row and uploaded again.
            reader.initialize( _table.getDatabase(), _table, _old_row, (byte) 3 );
            session.uploadChangedRow(reader);

            reader.initialize( _table.getDatabase(), _table, _new_row, (byte) 2 );
            session.uploadNewRow(reader);

            sent = true;
        }
        return sent;
    }

    final void verifyNoDownloadConflict( JrRow old_row ) throws ULjException
    {
        // Only the identical new-row object counts as a conflict. The error carries the table name
        // and the row's primary key string.
        if( old_row == _new_row ) {
            JrException.throwException
                ( -839, _table.getName(), old_row.getPrimaryKeyString(_table) ); 
        }
    }

    final void verifyRowNotLocked( JrTable table, JrRow old_row )
                                        throws ULjException
    {
        // Checks identity against both rows. Unlike the truncate check, it ignores the table
        // argument and compares no keys.
        if( old_row == _new_row
         || old_row == _old_row )
        {
            JrException.throwException( -1281, _table.getName() );
        }
    }

   /** The row before the update. **/
    protected JrRow _old_row;

   /** The row after the update. */
    protected JrRow _new_row;
}
