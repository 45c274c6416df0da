/*
 * Records the insertion of one row, held as _new_row. During a download apply, the row lock is
 * checked before the row enters the table's indexes. Commit persists the row and clears the
 * pending flag, and rollback deletes the row from the table. Lock and conflict checks compare row
 * objects, while sharesRowWith compares primary keys.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.SyncSession;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

class TransactionInsert extends Transaction 
{
    protected JrRow _new_row;

    TransactionInsert(JrTable t, JrRow row) { super(t); _new_row = row; }

    final void applyTransaction(JrDatabase db, JrConnection conn, JrSyncResult result) throws ULjException
    {
        // The lock check runs first, so a row locked elsewhere raises an error before it enters
        // any index.
        db.verifyRowNotLocked(conn, _new_row, false, _table);
        applyTransaction();
    }

    final void applyTransaction() throws ULjException
    {
        _table.insertIntoIndexes(_new_row);	
    }


    /** coalesce an insert followed by an update into one insert of the updated row. **/
    static Transaction createInsert(DbPersistence database, TransactionInsert insert, 
            TransactionUpdate pointy) throws ULjException 
    {
        // Example: an insert of row A followed by an update to A' becomes one insert of A'. It
        // keeps the insert's linked-previous flag and the update's synced flag and commit ids.
        return database.createTransactionInsert(insert.getTable(), pointy._new_row).
            propogateCoalesceInfo(insert, pointy);
    }

    final void commit(JrDatabase db) throws ULjException
    {
        db.getPersistence().commitInsert(_table, _new_row);
        setCheckpointed();
        // The pending flag is cleared only after commitInsert returns. If that call throws, the
        // row stays marked as pending.
        _flags &= ~NEW_ROW_IS_PENDING;
    }

    final JrRow getNewRow() { return _new_row; }

    final JrRow getOldRow() { return null; }

    JrRow getRow() { return _new_row; }

    final byte getType() { return INSERT; }

    /**
     * Undoes the insert by deleting the new row from the table.
     */
    final void rollback(JrDatabase db) throws ULjException { getTable().delete(_new_row); }

    final void setConnLock(int idlock, int conn_id) throws ULjException
    {
        // The lock moves to conn_id only if the row currently holds idlock. Otherwise -210 is
        // raised with the current lock and the table name.
        if (idlock != _new_row.getConnLock())
            JrException.throwException(-210, Integer.toString(_new_row.getConnLock()),_table.getName());
        _new_row.setConnLock(conn_id);
    }

    void setNewRow(JrRow row) throws ULjException
    {
        _new_row = row;
    }

    final boolean sharesRowWith(Transaction t) throws ULjException
    {
        // Rows are compared by primary key with the new row of an insert or update, or with the
        // old row of a delete.
        switch (t.getType())
        {
            case INSERT:
                return _table.rowsHaveSamePrimaryKey(_new_row, ((TransactionInsert) t)._new_row);
            case UPDATE:
                return _table.rowsHaveSamePrimaryKey(_new_row, ((TransactionUpdate) t)._new_row);
            case DELETE:
                return _table.rowsHaveSamePrimaryKey(_new_row, ((TransactionDelete) t)._old_row);
            default:
                return false;
        }
    }

    final boolean syncUpload(SyncSession session, JrSyncTable table) throws IOException, ULjException
    {
        if (!table.acceptsRow(_new_row))
            return false;

        JrIRowReader reader = new JrIRowReader();
        reader.initialize(_table.getDatabase(), _table, _new_row, (byte) 0);
        session.uploadNewRow(reader);
        return true;
    }

    final void verifyNoDownloadConflict(JrRow row) throws ULjException
    {
        // Only the identical row object counts as a conflict. Another row with an equal key
        // passes.
        if (row != _new_row) return;
        JrException.throwException(-839, _table.getName(), row.getPrimaryKeyString(_table));
    }

    final void verifyRowNotLocked(JrTable table, JrRow row)
        throws ULjException
    {
        // Like verifyNoDownloadConflict, this matches by object identity only. The table argument
        // is not used.
        if (row != _new_row) return;
        JrException.throwException(-1281,_table.getName());
    }
}
