package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class TransactionLogConnection extends TransactionLog
                                     implements TransactionLogLoader
{
    static TransactionLogConnection allocate() { return new TransactionLogConnection(); }

    void applyDownload( JrDatabase db, JrConnection conn, JrSyncResult sr )
        throws ULjException
    {
        int     count = count();
        Transaction t;

        for( int i = 0; i < count; i ++ )
        {
            t = getTransaction( i );
            if( t.isDownloaded() )
            {
                // Downloaded transactions are applied while holding the database list lock
                synchronized( DbMgr._databases )
                {
                    t.applyTransaction( db, conn, sr );
                    t.setDownloadApplied();
                }
            }
        }
    }

    void checkAllCommitted( JrTable aTable )
        throws ULjException
    {
        int             count = count();
        boolean         conflict = false;
        Transaction     t;

        if( count != 0 )
        {
            t = getTransaction( 0 );
            if( aTable != null )
            {
                for( int i = 0; i < count; i ++ )
                {
                    t = getTransaction( i );
                    if( aTable == t.getTable() )
                    {
                        conflict = true;
                        break;
                    }
                }
            }
            else
            {
                conflict = true;
            }
            if( conflict )
            {
                JrException.throwException( -755, t.getTable().getName() );
            }
        }
    }

    void commitCheckpoint( boolean doCheckpoint, JrConnection conn )
        throws ULjException
    {
        JrDatabase      db = conn.getDatabase();
        DbPersistence   persistence = db.getPersistence();
        boolean         active = persistence.hasActivePersistence();
        int             count = count();
        int             itid = db.getCommitCount();
        int             oldid = itid;
        int             oldestChange = Integer.MAX_VALUE;
        Transaction     t;
        int             newid;
        int             lid = conn.getLockID();

        for( int i = 0; i < count; i ++ )
        {
            t = getTransaction( i );
            t.setConnLock( lid, 0 );
            if( t.getTable().isSystemTable() ||
                conn.isSchemaChanger() )
            {
                t.commit( db );
                t.removeBlobFiles();
                if( active )
                {
                    // After the commit, the transaction is no longer needed except
                    // for relinking
                    t.releaseAfterCompletion();
                }
                continue;
            }

            t.setCommitId( itid ++ );
            // Add one transaction and link it appropriately
            newid = db.addCommittedTransaction( t );
            if( newid < oldestChange )
            {
                oldestChange = newid;
            }
        }
        db.setCommitCount( itid );

        // If any change is older than all the previously committed changes, the
        // old log is no longer valid.  Lock it out by setting its ID to zero
        if( oldestChange < oldid )
        {
            oldid = 0;
        }

        // If persistence is active, then save off the transactions
        if( active )
        {
            if( doCheckpoint )
            {
                db.checkpoint( oldid );
            }
            else
            {
                db.checkPointTables( true );
                db.persistTransactions( oldid );
                persistence.storeUncommittedTransactions();
                persistence.commit();
            }
        }
        else
        {
            // The transactions stored should be just the ones not yet synced
            db.saveOnlyUnsyncedTransactions();
        }
    }

    final JrRow findOldRow( JrRow row )
    {
        int     objectID = row.getObjectId();
        int     count = count();
        Transaction t;
        JrRow   oldRow;

        while( count > 0 )
        {
            t = getTransaction(-- count );
            switch( t.getType() )
            {
            case Transaction.DELETE:
            case Transaction.UPDATE:
                oldRow = t.getOldRow();
                if( oldRow != null &&
                    oldRow.getObjectId() == objectID )
                {
                    return oldRow;
                }
                break;

            case Transaction.TRUNCATE:
                if( (oldRow = ((TransactionTruncate)t).findOldRow( row )) != null )
                {
                    return oldRow;
                }
                break;
            }
        }
        
        return null;
    }

    TransactionLog populateUncommittedTransactions( TransactionLog aLog )
        throws ULjException
    {
        int count = count();
        int i;

        if( count > 0 )
        {
            if( aLog == null )
            {
                aLog = allocate();
            }

            for( i = 0; i < count; i ++ )
            {
                aLog.append( getTransaction( i ) );
            }
        }

        return aLog;
    }

    void pruneTransactionsForTable( JrTable aTable )
    {
        int count = count();

        while( count > 0 )
        {
            if( getTransaction(-- count ).getTable() == aTable )
            {
                setElementAt( null, count );
            }
        }

        removeNulls();
    }

    void rollback( JrDatabase db )
        throws ULjException
    {
        int count = count();
        Transaction t;

        while( count > 0 )
        {
            t = getTransaction(-- count );
            t.rollback( db );
            t.releaseAfterRollback();
        }
    }

    /**
     * setCanonicalRows
     *
     * It can happen that a log will contain a row which changes many times. Each
     * transaction in the log contains a copy of the row.  This is true for the
     * pre-image (shown in transactions which delete or update rows) or the
     * post-image (shown in transactions which insert or update the rows).  In case
     * these rows compare for equality but are in fact different, it is required
     * to ensure that these rows are actually the same object.  In other words,
     * you must set the old pointer for the old row of an update or delete
     * transaction to point to the post image of the row in the prior transaction
     * which modified it.  And you must set the new row to point to the TRANSACTION's
     * post-image.
     */
    public final void setCanonicalRows()
        throws ULjException
    {
        int count = count();
        Transaction t, n;
        JrRow row;
        int nid;

        for( int i = 0; i < count; i ++ )
        {
            t = getTransaction( i );

            nid = t.getCommitIdForward();
            if( nid == -1 )
            {
                continue;
            }

            n = getTransaction( nid );

            row = (n.getType() == Transaction.INSERT) ? ((TransactionInsert)n).getRow() :
                                                        n.getOldRow();

            if( t.getType() == Transaction.DELETE )
            {
                ((TransactionDelete)t).setRow( row );
            }
            else
            {
                t.setNewRow( row );
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    public void sortInsert( Transaction aTransaction ) throws ULjException
    {
        sortInsertTransaction( this, aTransaction );
    }

    void verifyRowNotLocked( JrTable aTableConflict, JrRow aRow )
        throws ULjException
    {
        int count = count();

        while( count > 0 )
        {
            count --;
            getTransaction( count ).
            verifyRowNotLocked( aTableConflict, aRow );
        }
    }
}
