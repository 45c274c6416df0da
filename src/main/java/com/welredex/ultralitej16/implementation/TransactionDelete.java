/*
 * Records the deletion of one row, held as _old_row. During a download apply, the row is deleted
 * from the table and counted, or flagged as ignored if it is no longer there. Rollback either only
 * releases the row's connection lock or puts the row back into the indexes. Upload sends the old
 * row as a deleted row when the sync table accepts it.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.SyncSession;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

class TransactionDelete extends Transaction 
{
    protected JrRow _old_row;

    TransactionDelete(JrTable t, JrRow row) { super(t); _old_row = row; }

    void applyTransaction(JrDatabase db, JrConnection conn, JrSyncResult result) throws ULjException
    {
        if (isDeleteIgnored()) return;

        // Deleting a row the table no longer holds returns null. That case sets
        // FLAG_DELETE_IGNORED, so a later apply returns at once and the row is not counted as a
        // received delete. newOldRow is called before the null check, with either row possibly
        // null.
        JrRow old_row = _table.delete(_old_row);
        newOldRow(old_row, _old_row);
        if (old_row == null) { setDeleteIgnored(); return; }
        // The row returned by the table replaces the stored row, so later steps work on the
        // table's own instance.
        this._old_row = old_row;
        result.addToReceivedDeletes(1);
    }

    static Transaction createDelete(DbPersistence database, TransactionUpdate u, Transaction previousTransaction) 
            throws ULjException 
    {
        // Builds a delete of the update's old row, then takes the flags and commit ids from u and
        // previousTransaction through propogateCoalesceInfo.
        return database.createTransactionDelete(u.getTable(), u.getOldRow()).
            propogateCoalesceInfo(u, previousTransaction);
    }


    final void commit(JrDatabase db) throws ULjException
    {
        JrTable table = getTable();
        db.getPersistence().commitDelete(table, _old_row);
        setCheckpointed();
    }

    final JrRow getNewRow() { return null; }

    final JrRow getOldRow() { return _old_row; }

    final byte getType() { return DELETE; }

    void newOldRow(JrRow old_row, JrRow row) throws ULjException {}

    final void removeBlobFiles() throws ULjException
    {
        _table.deleteBlobFilesFromRow(_old_row, null);
    }

    final void setConnLock(int idlock, int conn_id) throws ULjException {}

    final void setNewRow(JrRow row) {}

    void setRow(JrRow row)  throws ULjException {
        newOldRow(row, null);
        _old_row = row;
    }

    void rollback(JrDatabase db) throws ULjException {         
        // A downloaded delete that was never applied only releases the row's connection lock. Any
        // other delete puts the row back into the table's indexes.
        if(isDownloaded()&&!isDownloadApplied()) {
            _old_row.setConnLock(0);
        }else {
            getTable().insertIntoIndexes(_old_row);
        }
    }

    final boolean sharesRowWith(Transaction t) throws ULjException
    {
        // Rows are matched by primary key against the new row of an insert or update. Two deletes
        // never match here.
        switch (t.getType())
        {
            case INSERT:
                return _table.rowsHaveSamePrimaryKey(_old_row, ((TransactionInsert) t)._new_row);
            case UPDATE:
                return _table.rowsHaveSamePrimaryKey(_old_row, ((TransactionUpdate) t)._new_row);
            default:
                return false;
        }
    }

    final boolean syncUpload(SyncSession session, JrSyncTable table) throws IOException, ULjException
    {
        // Rows the sync table does not accept are skipped, and false tells the caller that nothing
        // was uploaded.
        if (!table.acceptsRow(_old_row))
            return false;

        JrIRowReader reader = new JrIRowReader();
        reader.initialize(_table.getDatabase(), _table, _old_row, (byte) 1);
        session.uploadDeletedRow(reader);
        return true;
    }

    final void useLaterRow(Transaction later) {}

    final void verifyNoDownloadConflict(JrRow row) throws ULjException {}

    final void verifyRowNotLocked(JrTable table, JrRow row)
        throws ULjException
    {
        // Throws -1281 when the row is the same object as the deleted row, or is in the same table
        // with the same primary key. In every other case it returns quietly.
        if (row != _old_row && (table != _table || !_table.rowsHaveSamePrimaryKey(_old_row, row))) return;
        JrException.throwException(-1281,_table.getName()); 
    }
}
