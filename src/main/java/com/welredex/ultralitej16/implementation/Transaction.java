/*
 * Describes one logged change to a row of a table, which subclasses make concrete as insert,
 * update or delete. Each transaction keeps a commit id and a forward link (_later_trans) to the
 * commit id of a later transaction on the same row. It also keeps a bitmask of sync states that
 * the setters change together. Subclasses provide commit, rollback, download apply and upload. The
 * coalescing helpers merge two transactions while keeping their sync data.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.SyncSession;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

abstract class Transaction 
{
    protected JrTable _table;
    /**
     * _commit_id is the transaction's id. _later_trans holds the id of the next transaction on the
     * same row. Both start as INVALID_COMMIT_ID (-1).
     */
    protected int    _commit_id;
    protected int    _later_trans;
    /**
     * _flags is a bitmask of the FLAG_ constants and NEW_ROW_IS_PENDING, read through the is...
     * accessors.
     */
    protected short  _flags;
    
    static final byte INSERT    = 0;
    static final byte UPDATE    = 1;
    static final byte DELETE    = 2;
    static final byte TRUNCATE  = 3;

    static final short FLAG_SYNCED         = 1;        
    //currently in sync upload operations
    static final short FLAG_SYNCING        = 2;       
    static final short FLAG_DOWNLOADED              = 4;  
    static final short FLAG_DELETE_IGNORED          = 8;
    static final short FLAG_LINKED_PREVIOUS       = 0x10;
    //new row (for insert/update statement) was not committed yet
    static final short NEW_ROW_IS_PENDING           = 0x40; 
    static final short FLAG_DOWNLOAD_APPLIED    = 0x80;  
    static final int INVALID_COMMIT_ID = -1;

    
    Transaction(JrTable t)
    {
        _table = t;
        _commit_id = INVALID_COMMIT_ID;
        _later_trans = INVALID_COMMIT_ID;
        _flags = 0x00;
        // A null table is allowed. For a table whose noUpload() is true, the transaction starts
        // with FLAG_SYNCED set, so isSynced() is true from the start.
        if (t != null && t.noUpload()) this._flags |= Transaction.FLAG_SYNCED;
    }

    abstract void applyTransaction(JrDatabase db, JrConnection conn, JrSyncResult result) throws ULjException;

    abstract void commit(JrDatabase db) throws ULjException;

    final int getCommitId() { return _commit_id; }

    final int getCommitIdForward() { return _later_trans; }

    final short getFlags() { return _flags; }

    abstract JrRow getNewRow();

    abstract JrRow getOldRow();

    final JrTable getTable() { return _table; }

    abstract byte getType();

    final boolean hasPendingNewRow() { return (_flags & NEW_ROW_IS_PENDING) != 0; }

    final boolean isDeleteIgnored() { return (_flags & FLAG_DELETE_IGNORED) != 0; }

    final boolean isDownloadApplied() { return (_flags & FLAG_DOWNLOAD_APPLIED) != 0; }

    final boolean isDownloaded() { return (_flags & FLAG_DOWNLOADED) != 0; }

    final boolean isSynced() { return (_flags & FLAG_SYNCED) != 0; }

    final boolean isSyncing() { return (_flags & FLAG_SYNCING) != 0; }

    final boolean isLinkedPrevious() { return 0 != (_flags & FLAG_LINKED_PREVIOUS); }
    
    final void markLinkedPrevious() { _flags |= FLAG_LINKED_PREVIOUS; }

    /**
     * transfer info from the transactions a and b to this coalesced transaction.
     *
     * @param a    earlier input transaction to be coalesced.
     *
     * @param b    later input transaction to be coalesced.
     *
     * @return this transaction with additional sync info transferred
     *                    from a, b.
     */
    protected final Transaction propogateCoalesceInfo(Transaction a, Transaction b)
    {
        // The linked-previous flag is taken from the earlier transaction and the synced flag from
        // the later one. Flags are only added here, never cleared.
        if (a.isLinkedPrevious()) _flags |= Transaction.FLAG_LINKED_PREVIOUS;
        if (b.isSynced()) _flags |= Transaction.FLAG_SYNCED;

        // The merged transaction takes b's commit id and forward link, so it sits where b sat in
        // the chain of transactions on the row.
        _commit_id = b.getCommitId();
        _later_trans = b.getCommitIdForward();
        return this;
    }


    void releaseAfterCompletion() throws ULjException {}

    void removeBlobFiles() throws ULjException {}
    void releaseAfterRollback() throws ULjException {}

    final void removeLinkedPrevious() { _flags &= ~FLAG_LINKED_PREVIOUS; }

    abstract void rollback(JrDatabase db) throws ULjException;

    final void setCommitId(int id) { _commit_id = id; }

    final void setCommitIdForward(int id) { _later_trans = id; }

    abstract void setConnLock(int idlock, int conn_id)
        throws ULjException;

    final void setDownloadApplied() { _flags |= FLAG_DOWNLOAD_APPLIED; }

    void setDownloaded() throws ULjException { 
        // A downloaded row counts as synced, so the syncing bit is cleared and the downloaded and
        // synced bits are set together.
        _flags &= ~(FLAG_SYNCING);
        _flags |= (FLAG_DOWNLOADED | FLAG_SYNCED);
    }

    void setCheckpointed() {}

    final void setDeleteIgnored() { _flags |= FLAG_DELETE_IGNORED; }

    final void setFlags(short flags) { _flags = flags; }

    final void setForwardLink(Transaction forwardTransaction)
    {
        forwardTransaction.markLinkedPrevious();
        // The forward transaction must already have a commit id. Otherwise INVALID_COMMIT_ID (-1)
        // is stored as the link.
        _later_trans = forwardTransaction.getCommitId(); 
    }

    abstract void setNewRow(JrRow row) throws ULjException;

    final void setSynced(boolean isSynced)
    { 
        // Both branches clear FLAG_SYNCING. Passing false also clears FLAG_SYNCED.
        if (isSynced) { _flags &= ~(FLAG_SYNCING); _flags |= (FLAG_SYNCED); }
        else { _flags &= ~(FLAG_SYNCED | FLAG_SYNCING); }
    }
    final void setSyncing(boolean isSyncing)
    { 
        if (isSyncing) _flags |= (FLAG_SYNCING); 
        else _flags &= ~(FLAG_SYNCING); 
    }

    /**
     * By default no row is shared. The insert and delete subclasses override this to compare
     * primary keys.
     */
    boolean sharesRowWith(Transaction t) throws ULjException { return false; }

    abstract boolean syncUpload(SyncSession session, JrSyncTable table) throws IOException, ULjException;

    void useLaterRow(Transaction later) throws ULjException
    {
        // By default this transaction's new row becomes the later transaction's old row, which
        // joins the two steps of a coalesced pair.
        setNewRow(later.getOldRow());
    }

    abstract void verifyNoDownloadConflict(JrRow row) throws ULjException;

    abstract void verifyRowNotLocked(JrTable table, JrRow row)
        throws ULjException;
}
