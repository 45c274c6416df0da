/*
 * Records a truncate of one table as the array of rows it removed. The same transaction uses that
 * array to delete the rows, to put them back after a failure or rollback, to commit them to
 * persistence, and to answer lock and row-sharing checks from other transactions. applyTransaction
 * removes the rows one at a time, starting from the last, and stores in each array slot the row
 * that the table's delete returned; commit and rollback then work from that array. The transaction
 * is marked synced when it is built and syncUpload sends nothing, so a truncate adds nothing to
 * the upload stream.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.SyncSession;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

class TransactionTruncate extends Transaction {

    TransactionTruncate( JrTable table, JrRow[] old_rows ) {
        super( table );
        _old_rows = old_rows;
        // Marked synced straight away, because syncUpload writes nothing to the session for a
        // truncate.
        this.setSynced( true );
    }

    final void  applyTransaction
        (
        JrDatabase database,
        JrConnection conn,
        JrSyncResult result
        )
        throws ULjException
    {
        applyTransaction();
        // The truncate is recorded as deleting all the rows in the table.
        result.addToReceivedTruncateDeletes( _old_rows.length );
    }

    final void applyTransaction() throws ULjException
    {
        // Walks from the last row down. If an exception is thrown, ix is the index of the row
        // whose delete failed, and every slot above it already holds a deleted row.
        int ix = _old_rows.length;
        try {
            while( ix > 0 ) {
                ix--;
                JrRow old_row = _old_rows[ ix ];
                old_row.ensureInMemory();
                JrRow returned_row = _table.delete( old_row );
                // The array keeps the row that delete returned, so commit, rollback and findOldRow
                // all see that row, not the one passed in.
                _old_rows[ ix ] = returned_row;
            }
        } catch( ULjException e ) {
            // Put the rows from the failing one onward back into the indexes.
            for( ; ix < _old_rows.length; ix++ ) {
                JrRow old_row = _old_rows[ ix ];
                old_row.ensureInMemory();
                _table.insertIntoIndexes( old_row );
            }
            // Rethrown after the restore so the caller still sees the original failure. Example:
            // with four rows and a failure at index 1, rows 1, 2 and 3 go back into the indexes
            // before the throw.
            throw e;
        }
    }

    final void  commit( JrDatabase db )
        throws ULjException
    {
        JrTable table = this.getTable();
        // Passes the whole array, which now holds the rows returned by delete, to persistence in
        // one call, and only then marks the transaction checkpointed.
        db.getPersistence().commitTruncate( table, _old_rows );
        this.setCheckpointed();
    }

    final JrRow findOldRow( JrRow row )
    {
        // Searches linearly from the end by object id and skips empty slots. It returns null when
        // there is no array or no row matches.
        if( _old_rows != null ) {
            int object_id = row.getObjectId();
            int ix = _old_rows.length;
            while( ix > 0 ) {
                ix--;
                if( _old_rows[ ix ] != null ) {
                    if ( _old_rows[ ix ].getObjectId() == object_id) {
                        return _old_rows[ ix ];
                    }
                }
            }
        }
        return null;
    }

    /**
     * A truncate has no single old or new row, so lookups for one row go through findOldRow
     * instead.
     */
    final JrRow getNewRow(){ return null; }
    final JrRow getOldRow(){ return null; }

    final byte getType() { return 3; }

    final void removeBlobFiles() throws ULjException
    {
        if( _old_rows != null ) {
            for( int i = 0; i < _old_rows.length; i++ ) {
                // Passes null as the second row for every removed row.
                _table.deleteBlobFilesFromRow( _old_rows[ i ], null );
            }
        }
    }

    final void rollback( JrDatabase db )
        throws ULjException
    {
        // Rows are restored unless they were downloaded and the download
        // has not been applied yet.
        if( ! this.isDownloaded() || this.isDownloadApplied() ) {
            JrTable table = this.getTable();
            int ix = _old_rows.length;
            // Restores the rows from the last slot to the first.
            while( --ix >= 0 ) {
                table.rollbackDeletedRow( _old_rows[ ix ] );
            }
        }
    }

    final void setConnLock( int old_id, int new_id ) throws ULjException
    {
    }

    final void setNewRow( JrRow row )
    {
    }

    final boolean sharesRowWith( Transaction sibling ) throws ULjException
    {
        boolean shares = false;
        // Only siblings of type 0 and type 1 are compared; the code casts these to
        // TransactionInsert and TransactionUpdate. A sibling shares a row when its new row has the
        // object id of one of the truncated rows. Any other sibling type reports no shared row.
        switch( sibling.getType() )
        {
            case 0:{
                TransactionInsert  insert_sibling = (TransactionInsert)  sibling;
                JrRow old_row = findOldRow( insert_sibling._new_row );
                if( old_row != null ) {
                    shares = true;
                }
            } break;

            case 1:{
                TransactionUpdate  update_sibling = (TransactionUpdate)  sibling;
                JrRow old_row = findOldRow( update_sibling._new_row );
                if( old_row != null ) {
                    shares = true;
                }
            } break;
        }
        return shares;
    }

    final boolean syncUpload( SyncSession session, JrSyncTable sync_table ) throws IOException
    {
        // Returns true without writing anything to the session.
        return true;
    }

    final void verifyNoDownloadConflict( JrRow old_row ) throws ULjException
    {
        // A TRUNCATE is not uploaded, so there's no download conflict.
    }

    final void verifyRowNotLocked( JrTable table, JrRow old_row ) throws ULjException
    {
        // Rows of any other table cannot clash with this truncate.
        if ( table != _table) {
            return;
        }

        int ix = _old_rows.length;
        while( ix > 0 ) {
            --ix;
            JrRow row = _old_rows[ ix ];
            // Matches by identity or by primary key, so a row that carries the key of a truncated
            // row is refused as well. The first match throws.
            if( old_row == row || _table.rowsHaveSamePrimaryKey( row, old_row ) ) {
                // A truncated row is the given row or has the same primary key.
                JrException.throwException
                    ( -1281, _table.getName() );
            }
        }
    }

   /** The rows to be deleted. */
    protected JrRow[] _old_rows;
}
