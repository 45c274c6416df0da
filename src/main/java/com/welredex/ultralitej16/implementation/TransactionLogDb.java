/*
 * Keeps a database's committed transactions split into one TransactionLogTable per table, with
 * totals across all of them: _count for every transaction held and _checkpoint_count for those
 * counted as checkpointed, so isCheckpointNeeded turns true as soon as a transaction arrives after
 * a checkpoint. A connection commit passes each transaction to addCommittedTransaction, which
 * chains it to the earlier change of the same row. checkpoint and cleanUpLog build replacement
 * logs rather than editing this one, and MyIterator walks the table logs for transactions from a
 * given commit ID onward. Stored transactions come back through sortInsert and then
 * setCanonicalRows.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class TransactionLogDb implements TransactionLogLoader
{
    /**
     * addCommittedTransaction and sortInsert create a table log only when tableLogFindLog finds
     * none, so each table has at most one entry here and lookups can stop at the first match.
     */
    private JrArray _table_logs = new JrArray();
    private int     _count;
    private int     _checkpoint_count;
    private int     _checkpoint_id;
    private boolean _force_save;
    
    /**
     * Returns Integer.MAX_VALUE unless the new transaction was linked to an earlier one, in which
     * case it returns that earlier commit ID; commitCheckpoint in the connection log keeps the
     * smallest result to decide whether the previously saved log is still valid.
     */
    int addCommittedTransaction( Transaction aTransaction )
        throws ULjException
    {
        JrTable         table = aTransaction.getTable();
        TransactionLogTable log = tableLogFindLog( table );
        int             oldestAffected = Integer.MAX_VALUE;
        int             count;
        Transaction     prev;

        //
        // If this table has no transactions, then this is the easy case
        //
        if( log == null )
        {
            log = new TransactionLogTable( table );
            log.append( aTransaction );
            _table_logs.append( log );
            _count ++;
            return oldestAffected;
        }
        // Here is the more complicated case.  We need to search back until we
        // find a transaction which refers to the same row in the database.  
        // And if the IDs differ, we need to link this transaction to that one.
        log.append( aTransaction );
        _count ++;
        // Downloaded transactions are never linked. An insert into a table log that has never held
        // a delete or truncate cannot share a row with an earlier entry, so the search is skipped.
        if( !aTransaction.isDownloaded() )
        {
            // There might be no work to do here
            if( aTransaction.getType() != Transaction.INSERT ||
                log.hasDeletes() )
            {
                // Starts one below the entry just appended: with three entries, count becomes 2
                // and indexes 1 then 0 are checked, newest first. Only a transaction without a
                // forward link can take one, so each row keeps a single chain.
                count = log.count() - 1;
                while( count -- > 0 )
                {
                    prev = log.getTransaction( count );
                    if( prev.getCommitIdForward() == -1 &&
                        aTransaction.sharesRowWith( prev ) )
                    {
                        // Found one.  Set up a forward link from the previous to 
                        // the current.  Then finish.
                        prev.setForwardLink( aTransaction );
                        return prev.getCommitId();
                    }
                }
            }
        }
    
        // If the oldestAffected is still MAX_INT, this is consistent with no 
        // operation needing a forward link. No operation needed.
        return oldestAffected;
    }

    /**
     * Commits and trims every table log into a new TransactionLogDb; table logs left empty are
     * dropped, and because the list is walked from the end the new list holds the table logs in
     * reverse order.
     */
    TransactionLogDb checkpoint( JrDatabase db )
        throws ULjException
    {
        int             i = _table_logs.count();
        TransactionLogTable srcLog;
        int             newMaxID = 0;
        int             newCount = 0;
        int             t;
        TransactionLogDb    newLog = new TransactionLogDb();

        for( ; i > 0; )
        {
            srcLog = ((TransactionLogTable)_table_logs.elementAt( -- i )).checkpoint( db );
            if( srcLog.count() == 0 )
            {
                continue;
            }
            newLog._table_logs.append( srcLog );
            // Check for the new checkpoint ID
            newCount += srcLog.count();
            // The last entry of each trimmed log supplies that table's highest commit ID; the
            // largest over all tables becomes the checkpoint ID, and every kept transaction counts
            // as checkpointed.
            t = srcLog.getTransaction( srcLog.count() - 1 ).getCommitId();
            if( t > newMaxID )
            {
                newMaxID = t;
            }
        }

        newLog._checkpoint_id = newMaxID;
        newLog._checkpoint_count = newCount;
        newLog._count = newCount;

        return newLog;
    }

    /**
     * Builds a replacement log from each table's cleanUpLog; the checkpoint ID is carried over
     * unchanged while both counts are summed from the surviving table logs.
     */
    TransactionLogDb cleanUpLog()
        throws ULjException
    {
        int             i = _table_logs.count();
        TransactionLogTable srcLog;
        int             newCount = 0;
        int             newCheckpointCount = 0;
        TransactionLogDb    newLog = new TransactionLogDb();
    
        while( i > 0 )
        {
            srcLog = ((TransactionLogTable)_table_logs.elementAt( -- i )).cleanUpLog();
            if( srcLog.count() == 0 )
            {
                // The transaction log is now empty
                continue;
            }
            newLog._table_logs.append( srcLog );
            newCheckpointCount += srcLog.getCheckpointCount();
            newCount += srcLog.count();
        }
    
        newLog._checkpoint_id = _checkpoint_id; 
        newLog._checkpoint_count = newCheckpointCount;
        newLog._count = newCount;
    
        return newLog;
    }
    
    /**
     * Each table log swaps pending new rows for matching old-row copies from the connection's
     * upload log, so an empty upload log leaves nothing to match.
     */
    final void coalesceLogs(TransactionLogConnection aUpload)
        throws ULjException
    {
        int i;

        if( aUpload.count() == 0 )
        {
            // Nothing to coalesce
            return;
        }
        
        i = _table_logs.count();
        while( i > 0 )
        {
            ((TransactionLogTable)_table_logs.elementAt( -- i )).coalesceLogs(
            aUpload );
        }
    }

    int count() { return _count; }

    int countRowsToUpload()
    {
        int             i = _table_logs.count();
        int             count = 0;

        while( i > 0 )
        {
            count += ((TransactionLogTable)_table_logs.elementAt( -- i )).countRowsToUpload();
        }

        return count;
    }

    final void forceSave() { _force_save = true; }
    int getCheckpointID() { return _checkpoint_id; }
    TransactionLog.Iterator getIterator( int commitid ) { return new MyIterator( commitid ); }
    boolean isCheckpointNeeded() { return _checkpoint_count < _count; }
    boolean isForcedSaveRequired() { return true; }

    /**
     * Drops the whole log of one table and takes its entries out of both totals; one match ends
     * the loop since a table has at most one log.
     */
    void pruneTransactionsForTable( JrTable aTable )
    {
        TransactionLogTable log;
        int i = _table_logs.count();

        while( i > 0 )
        {
            log = (TransactionLogTable)_table_logs.elementAt( -- i );
            if( !log.isForTable( aTable ) )
            {
                continue;
            }
            // Found it.
            _count -= log.count();
            _checkpoint_count -= log.getCheckpointCount();
            log.clear();
            _table_logs.delete( i );
            _force_save = true;
            break;
        }
    }

    /**
     * Each table log drops synced transactions that nothing links back to; everything left is then
     * treated as checkpointed, and the checkpoint ID becomes the highest last commit ID among the
     * table logs, or 0 if every log emptied.
     */
    final void saveOnlyUnsyncedTransactions()
        throws ULjException
    {
        int             count;
        int             itid = 0;
        int             i;
        TransactionLogTable log;
        int             count_unsynced;
        int             lastid;
    
        count = 0;
        i = _table_logs.count();
        while( i > 0 )
        {
            log = (TransactionLogTable)_table_logs.elementAt( -- i );
            log.saveOnlyUnsyncedTransactions();
            count_unsynced = log.count();
    
            count += count_unsynced;
            if( count_unsynced != 0 )
            {
                // Keep the highest of the last IDs in the logs
                lastid = log.getTransaction( count_unsynced - 1 ).getCommitId();
                if( lastid > itid )
                {
                    itid = lastid;
                }
            }
        }
    
        _count = count; 
        _checkpoint_count = count; 
        _checkpoint_id = itid;
    }

    void setNotSyncing()
    {
        int i = _table_logs.count();
        while( i > 0 )
        {
            ((TransactionLogTable)_table_logs.elementAt( -- i )).setNotSyncing();
        }
    }

    private TransactionLogTable tableLogFindLog( JrTable aTable )
    {
        int i = _table_logs.count();
        TransactionLogTable table;
        
        while( i > 0 )
        {
            table = (TransactionLogTable)_table_logs.elementAt( -- i );
            if( table.isForTable( aTable ) )
            {
                return table;
            }
        }
        
        return null;
    }

    /**
     * Resets the table log's upload cursor and returns the log; null means the table has nothing
     * logged to upload.
     */
    TransactionLogTable uploadBegin( JrTable aTable )
    {
        TransactionLogTable log = tableLogFindLog( aTable );
        if( log != null )
        {
            log.uploadBegin();
        }

        return log;
    }

    void verifyRowNotLockedOrUploading(
        JrTable aTableConflict, JrRow aRow, int anUploadID )
        throws ULjException
    {
        TransactionLogTable log;

        if( (log = tableLogFindLog( aTableConflict )) != null )
        {
            log.verifyRowNotLockedOrUploading(
            aTableConflict, aRow, anUploadID );
        }
    }

    void verifyNoTransactions( JrTable aTable )
        throws ULjException
    {
        TransactionLogTable log = tableLogFindLog( aTable );

        if( log != null &&
            log.count() != 0 )
        {
            // Thrown while the table's log holds any transaction at all, synced or not.
            JrException.throwException( -121, "unsynced transactions" );
        }
    }

    /**
     * {@inheritDoc}
     */
    public void setCanonicalRows() throws ULjException
    {
        // Each table log relinks its rows and counts all its entries as checkpointed, so the
        // checkpoint total becomes the sum of the table log sizes; _count stays as sortInsert
        // built it.
        int i = _table_logs.count();
        int newCount = 0;
        TransactionLogTable log;

        while( i > 0 )
        {
            log = (TransactionLogTable)_table_logs.elementAt( -- i );
            log.setCanonicalRows();
            newCount += log.getCheckpointCount();
        }

        _checkpoint_count = newCount;
    }

    /**
     * {@inheritDoc}
     */
    public void sortInsert( Transaction aTransaction ) throws ULjException
    {
        // The transaction goes into its table's log in sorted position, creating the log on first
        // use; only _count grows here, so loaded entries count as checkpointed only after
        // setCanonicalRows.
        JrTable table = aTransaction.getTable();
        TransactionLogTable log = tableLogFindLog( table );

        if( log == null )
        {
            log = new TransactionLogTable( table );
            log.append( aTransaction );
            _table_logs.append( log );
        }
        else
        {
            log.sortInsert( aTransaction );
        }
        
        _count ++;
    }

    // Inner Class //////////////////////////////////////////////////////////////
    private final class MyIterator implements TransactionLog.Iterator
    {
        /**
         * State persists between next() calls: _tableNo starts at -1 so the first call moves to
         * table log 0, and _trNo and _trBound are the position and size within the current log.
         */
        private int _commitID;
        private TransactionLogTable _tableLog;
        private int _tableNo;
        private int _trBound;
        private int _trNo;

        MyIterator( int id )
        {
            _commitID = id;
            _tableNo = -1;
            _trNo = 0;
            _trBound = 0;
        }

        /**
         * Yields transactions whose commit ID is at least the starting ID, table log by table log
         * in list order, so results are ordered within a table but not across tables; null once
         * all logs are exhausted. For a start of 5 and one log with IDs 3, 6, 8, calls return 6,
         * 8, then null.
         */
        public Transaction next()
        {
            int             count = _table_logs.count();
            Transaction     t;

            for( ;; )
            {
                while( _trNo >= _trBound )
                {
                    if( ++ _tableNo >= count )
                    {
                        return null;
                    }
                    _tableLog = (TransactionLogTable)_table_logs.elementAt( _tableNo );
                    _trBound = _tableLog.count();
                    _trNo = 0;
                }

                for( ; _trNo < _trBound; )
                {
                    t = _tableLog.getTransaction( _trNo ++ );

                    if( t.getCommitId() >= _commitID )
                    {
                        return t;
                    }
                }
            }
        }
    }
}
