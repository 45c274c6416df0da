/*
 * Holds one table's committed transactions in commit-ID order, each possibly forward-linked to the
 * later transaction that changes the same row. The first _checkpoint_count entries are already
 * committed to the database. checkpoint, cleanUpLog and saveOnlyUnsyncedTransactions drop synced
 * transactions that no earlier one links to, clearing the successor's back link found through
 * findCommittedTransaction. For upload, uploadBegin resets a cursor, and uploadNext walks entries
 * up to an upload ID while uploadCoalesceTransaction folds each row's chain of changes into one
 * transaction.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class TransactionLogTable extends TransactionLog
{
    private JrTable _table;
    /**
     * Leading entries already committed; checkpoint and cleanUpLog keep these as a prefix of the
     * log.
     */
    private int     _checkpoint_count;
    /**
     * Set when a delete or truncate is appended and never cleared; while false,
     * addCommittedTransaction skips the row-link search for inserts.
     */
    private boolean _has_deletes;
    private int     _uploadNext;

    TransactionLogTable( JrTable aTable )
    {
        super(); 
        _table = aTable;
    }

    /**
     * {@inheritDoc}
     */
    void append( Transaction aTransaction )
    {
        super.append( aTransaction );

        switch( aTransaction.getType() )
        {
        case Transaction.DELETE:
        case Transaction.TRUNCATE:
            _has_deletes = true;
            break;
        }
    }

    /**
     * Commits the entries past the checkpoint prefix first, so each is applied to the database
     * before copyOrDeleteTransaction may release it, then returns a new log of the kept
     * transactions, all counting as checkpointed.
     */
    TransactionLogTable checkpoint( JrDatabase db )
        throws ULjException
    {
        int count = count();
        int i;
        TransactionLogTable     tmpLog;

        // First, commit the entries in the original log which have
        // not been checkpointed yet.

        for( i = _checkpoint_count; i < count; i ++ )
        {
            getTransaction( i ).commit( db );
        }

        tmpLog = new TransactionLogTable( _table );

        // Now create a new log containing only the transactions
        // which are still needed.
        for( i = 0; i < count; i ++ )
        {
            copyOrDeleteTransaction( tmpLog, getTransaction( i ), i);
        }

        tmpLog._checkpoint_count = tmpLog.count();
        return tmpLog;
    }

    TransactionLogTable cleanUpLog()
        throws ULjException
    {
        Transaction     t;
        int             i;
        int             count = count();
        TransactionLogTable     tmpLog = new TransactionLogTable( _table );
        int             newCheckpointCount = 0;
        // Commit IDs at or below the table's last uploaded cookie were in the last upload:
        // unsynced ones still marked syncing become synced, while unsynced ones above it stop
        // syncing.
        long            uploadID = _table.getLastUploadedCookie();
    
        for( i = 0; i < count; i ++ )
        {
            t = getTransaction( i );
            if( !t.isSynced() )
            {
                if( t.getCommitId() <= uploadID )
                {
                    // If this is a sync in progress and this is within
                    // the last uploaded point, consider it synchronized.
                    if( t.isSyncing() )
                    {
                        t.setSynced( true ); 
                    }
                }
                else
                {
                    // Not a full sync? This is no longer being uploaded
                    t.setSyncing( false );
                }
            }

            // Only checkpointed entries may be dropped; later ones are always kept and land after
            // the surviving prefix, so the new checkpoint count is just the number of prefix
            // survivors.
            if( i < _checkpoint_count)
            {
                if( copyOrDeleteTransaction( tmpLog, t, i) )
                {
                    newCheckpointCount ++;;
                }
            }
            else
            {
                tmpLog.append( t );
            }
        }

        tmpLog._checkpoint_count = newCheckpointCount;
        return tmpLog;
    }

    /**
     * Only the last transaction of a row chain (no forward link) with a pending new row is
     * touched; findOldRow scans the connection log from its newest entry for a delete, update or
     * truncate row with the same object ID, and that row object replaces the new row so both logs
     * share one copy.
     */
    final void coalesceLogs( TransactionLogConnection aLog )
        throws ULjException
    {
        Transaction     t;
        int             i;
        int             count;
        JrRow           r;
    
        count = count();
        i = count;
        while( i > 0 )
        {
            t = getTransaction(-- i );
            if( t.getCommitIdForward() != -1 ||
                !t.hasPendingNewRow() )
            {
                continue;
            }
            // Ask the upload log to find a copy of the new row
            r = aLog.findOldRow( t.getNewRow() );
            // If one is found, set the new row for this transaction to that row
            if( r != null )
            {
                t.setNewRow( r );
            }
        }
    }

    /**
     * Keeps a transaction that an earlier one links to or that is not yet synced; otherwise
     * unlinks its successor, removes its blob files and releases it. Returns true when kept.
     */
    private boolean copyOrDeleteTransaction(TransactionLogTable log, Transaction t, int index)
        throws ULjException
    {
        boolean doCopy = t.isLinkedPrevious() || !t.isSynced();
        if( !doCopy )
        {
            int nid = t.getCommitIdForward();
            if( nid != -1 )
            {
                // We are getting rid of this transaction, so the one which
                // follows it no longer has a previous link.
                nid = findCommittedTransaction( index, nid );
                getTransaction( nid ).removeLinkedPrevious();
            }
            t.removeBlobFiles();
            t.releaseAfterCompletion();
        }
        else
        {
            // Simply put a reference to the transaction in the new log.
            log.append( t );
        }

        return doCopy;
    }

    int countRowsToUpload()
    {
        int count = count();
        int unsyncedCount = 0;

        while( count > 0 )
        {
            if( !getTransaction(-- count ).isSynced() )
            {
                unsyncedCount ++;
            }
        }

        return unsyncedCount;
    }

    /**
     * Binary search over indexes start+1 to count()-1 for a commit ID, relying on IDs rising along
     * the log; -1 when absent. For IDs 10, 12, 15, 20, start 0 and target 15: blo is 1, bhi 3, mid
     * 2 matches at once.
     */
    int findCommittedTransaction( int start, int commitId )
    {
        int bhi = count() - 1;
        int blo = start + 1;
        int mid;
        Transaction t;
        int tid;
        int dx;

        do
        {
            mid = (bhi+blo)/2;
            t = getTransaction( mid );
            // Slots nulled by saveOnlyUnsyncedTransactions before removeNulls are skipped by
            // probing mid-1, mid+1, mid-2, mid+2 and so on within the bounds.
            if( t == null )
            {
                // This means finding a transaction isn't trivial
                // Search from the mid index outward
                for( dx = 1; ; dx ++ )
                {
                    if( mid - dx >= blo &&
                    (t = getTransaction( mid - dx )) != null )
                    {
                        mid -= dx;
                        break;
                    }
                    if( mid + dx <= bhi &&
                    (t = getTransaction( mid + dx )) != null )
                    {
                        mid += dx;
                        break;
                    }
                }
            }
            tid = t.getCommitId();
            if( tid == commitId )
            {
                return mid;
            }
            if( tid > commitId )
            {
                // The target is between blo and mid-1
                bhi = mid - 1;
            }
            else
            {
                // The target is between mid+1 and bhi
                blo = mid + 1;
            }
        } while( bhi >= blo );

        return -1;
    }

    int getCheckpointCount() { return _checkpoint_count; }

    boolean hasDeletes() { return _has_deletes; }

    boolean isForTable( JrTable aTable )
    { return aTable == _table; }

    void saveOnlyUnsyncedTransactions()
        throws ULjException
    {
        int count = count();
        int i;
        Transaction t;
        int lid;
    
        // Every entry is marked checkpointed; synced entries that nothing links back to are nulled
        // rather than removed so indexes stay stable for findCommittedTransaction during the loop,
        // and removeNulls compacts once at the end.
        for( i = 0; i < count; i ++ )
        {
            t = getTransaction( i );
            // Mark this transaction as checkpointed, so the log is started fresh at the
            // next sync.
            t.setCheckpointed();
    
            if( !t.isSynced() ||
                t.isLinkedPrevious() )
            {
                continue;
            }
    
            // Remove this unused transaction
            lid = t.getCommitIdForward();
            if( lid != -1 )
            {
                lid = findCommittedTransaction( i, lid );
                getTransaction( lid ).removeLinkedPrevious();
            }
            t.removeBlobFiles();
            setElementAt( null, i );
        }
    
        removeNulls();
    }

    public final void setCanonicalRows()
        throws ULjException
    {
        int count = count();
        Transaction t, n;
        JrRow row;
        int i;
        int nid;

        // From the newest entry back, each forward-linked transaction takes its row from its
        // successor, or, when the successor is a truncate, from the truncate's copy matching its
        // new row; afterwards the whole log counts as checkpointed.
        while( count > 0 )
        {
            t = getTransaction( i = -- count );
            nid = t.getCommitIdForward();
            if( nid == -1 )
            {
                continue;
            }

            n = getTransaction( findCommittedTransaction( i, nid ) );
            if( n.getType() != Transaction.TRUNCATE )
            {
                t.useLaterRow( n );
                continue;
            }

            row = ((TransactionTruncate)n).findOldRow( t.getNewRow() );
            t.setNewRow( row );
        }

        _checkpoint_count = count();
    }

    void setNotSyncing()
    {
        int count = count();
        while( count > 0 )
        {
            getTransaction(-- count ).setSyncing( false );
        }
    }

    void sortInsert( Transaction aTransaction ) throws ULjException
    {
        TransactionLog.sortInsertTransaction( this, aTransaction );
    }

    void uploadBegin() { _uploadNext = 0; }

    /**
     * Follows the forward-link chain while the next commit ID is at most the upload ID, marking
     * each unsynced step syncing and merging it into lastTran. Returns the merged transaction, or
     * null if the changes cancel out and nothing follows.
     */
    private Transaction uploadCoalesceTransaction(
        Transaction lastTran, int tranno, int anUploadID,
        DbPersistence persistence )
        throws ULjException
    {
        Transaction tran = lastTran;
        int trx;
        int nextinschain;

        tran.setSyncing( true );

        nextinschain = tran.getCommitIdForward();
        while( nextinschain != -1 &&
            nextinschain <= anUploadID )
        {
            trx = findCommittedTransaction( tranno, nextinschain );
            tran = getTransaction( trx );
            nextinschain = tran.getCommitIdForward();
            tranno = trx;

            // Skip transactions which are already synced
            if( tran.isSynced() )
            {
                continue;
            }

            tran.setSyncing( true );

            if( lastTran == null )
            {
                // The earlier changes cancelled out; start again from this one
                lastTran = tran;
                continue;
            }

            // Type pairs not listed, such as delete then update, leave lastTran unchanged.
            // Example: insert, update, delete of one row merge to an insert, then to null, so
            // nothing is uploaded for that row.
            switch( lastTran.getType() * 10 + tran.getType() )
            {
            case Transaction.INSERT*10+Transaction.INSERT:
                // Only the later insert is kept
                lastTran = tran;
                break;

            case Transaction.INSERT*10+Transaction.UPDATE:
                // Merge the update into the insert
                lastTran = TransactionInsert.createInsert( persistence, 
                (TransactionInsert)lastTran, (TransactionUpdate)tran );
                break;

            case Transaction.INSERT*10+Transaction.DELETE:
                // An inserted row which is deleted again needs no upload
                lastTran = null;
                break;

            case Transaction.DELETE*10+Transaction.INSERT:
                // Make the deletion lead to an update
                lastTran = TransactionUpdate.createUpdate( persistence, 
                (TransactionDelete)lastTran, (TransactionInsert)tran );
                break;

            case Transaction.UPDATE*10+Transaction.DELETE:
                // Create a delete from the later row but with the old values
                // remaining.
                lastTran = TransactionDelete.createDelete( persistence, 
                (TransactionUpdate)lastTran, (TransactionDelete)tran );
                break;

            case Transaction.UPDATE*10+Transaction.INSERT:
                // Combine the update with the following insert
                lastTran = TransactionUpdate.createUpdate( persistence, 
                (TransactionUpdate)lastTran, (TransactionInsert)tran );
                break;

            case Transaction.UPDATE*10+Transaction.UPDATE:
                // Merge the updates.
                lastTran = TransactionUpdate.createUpdate( persistence, 
                (TransactionUpdate)lastTran, (TransactionUpdate)tran );
                break;
            }
        }

        return lastTran;
    }

    /**
     * Each call starts one past where the previous call started; entries already marked syncing by
     * earlier calls are skipped, and the scan stops at the first commit ID above the upload ID
     * since IDs ascend. Returns null when nothing remains.
     */
    Transaction uploadNext(
        int anUploadID, DbPersistence persistence )
        throws ULjException
    {
        int count = count();
        int i = _uploadNext ++;
        Transaction tran;
        Transaction result;

        for( ; i < count; i ++ )
        {
            tran = getTransaction( i );
            if( tran == null )
            {
                continue;
            }
            if( tran.getCommitId() > anUploadID )
            {
                break;
            }

            if( tran.isSynced() ||
                tran.isSyncing() )
            {
                continue;
            }

            if( (result = uploadCoalesceTransaction(
            tran, i, anUploadID, persistence )) != null )
            {
                return result;
            }
        }

        return null;
    }

    void verifyRowNotLockedOrUploading(
        JrTable aTableConflict, JrRow aRow, int anUploadID )
        throws ULjException
    {
        int i;
        Transaction t;

        // Only this table's log is checked; for each unsynced transaction a row lock or download
        // conflict is rethrown as -839 with the table name and the row's primary key string.
        if( aTableConflict == _table )
        {
            i = count();
            while( i > 0 )
            {
                t = getTransaction(-- i );
                try
                {
                    // No one can access a row that is being uploaded
                    if( !t.isSynced() )
                    {
                        t.verifyRowNotLocked( aTableConflict, aRow );
                        t.verifyNoDownloadConflict( aRow );
                    }
                }
                catch( ULjException se )
                {
                    JrException.throwException( -839,
                    _table.getName(), aRow.getPrimaryKeyString( _table ) );
                }
            }
        }
    }
}
