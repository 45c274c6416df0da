/*
 * Journal entry for deleting one row. For tables that are neither system nor temporary, the row's
 * id stays recorded while the entry holds the row; it is removed on completion or rollback, and
 * moved when newOldRow swaps rows. persist writes the shared transaction header followed by the
 * row's object id, and unpack reads them back. Unpacked and at-end rows are marked pending.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PsTransactionDelete extends TransactionDelete implements PsPersistentTransaction {

  PsTransactionDelete(JrTable table, PsRow old_row) throws ULjException {
    super(table, old_row);
    if ((table != null) && !table.isSystemOrTemporary() && (old_row != null)) {
      old_row.recordRowID();
    }
  }

  /**
   * Ignored deletes do nothing; otherwise the row is locked and brought into memory for the
   * superclass apply and unlocked in finally.
   */
  void applyTransaction(JrDatabase db, JrConnection con, JrSyncResult sync_result)
    throws ULjException {
    if (isDeleteIgnored()) {
      return;
    }
    PsRow row = (PsRow)_old_row;
    boolean lock_in_memory = row.lockInMemory();
    row.ensureInMemory();
    try {
      super.applyTransaction(db, con, sync_result);
    } finally {
      row.unlockInMemory(lock_in_memory);
    }
  }

  /**
   * Moves the recorded id from the replaced row to the new one, skipping system and temporary
   * tables.
   */
  void newOldRow(JrRow new_row, JrRow row) throws ULjException {
    if ((row != null) && !_table.isSystemOrTemporary()) {
      ((PsRow)row).removeRowID();
    }
    if ((new_row != null) && !_table.isSystemOrTemporary()) {
      ((PsRow)new_row).recordRowID();
    }
  }

  /**
   * Unlike releaseAfterRollback, this also frees the row's resources.
   */
  void releaseAfterCompletion() throws ULjException {
    if ((!_table.isSystemOrTemporary()) && (_old_row != null)) {
      ((PsRow)_old_row).removeRowID();
    }
    PsRow.releaseResources(_old_row);
    _old_row = null;
  }

  void releaseAfterRollback() throws ULjException {
    if ((!_table.isSystemOrTemporary()) && (_old_row != null)) {
      //If this is a persistent row, remove row_id.
      ((PsRow)_old_row).removeRowID();
    }
    _old_row = null;
  }

  /**
   * Notifies the persistence layer of the pending delete before the superclass rollback.
   */
  void rollback(JrDatabase db) throws ULjException {
    ((PsPersist)db.getPersistence()).pendingRowDelete((PsRow)_old_row);
    super.rollback(db);
  }

  /**
   * ensureStored runs first so the row has an object id to write after the header.
   */
  public short persist(byte[] buffer,
                       int offset,
                       int flags,
                       int agg_op,
                       JrTable for_provide_sync) throws ULjException {
    int start_offset = offset;
    offset = PsPersist.transactionPersist(buffer, offset, flags, this);
    PsRow row = (PsRow)_old_row;
    row.ensureStored();
    offset += Utility.packInt(buffer, offset, row.getObjectId());
    return (short)(offset - start_offset);
  }

  public void unpack(PsUnpack unpack) throws ULjException {
    _table = PsPersist.transactionUnpack(unpack, this);
    _old_row = unpack.unpackRow(true, false);
    if (!_table.isSystemOrTemporary()) {
      ((PsRow)_old_row).recordRowID();
    }
  }

  public void completeUnpacking(PsPersist persist) throws ULjException {
    PsRow row = (PsRow)_old_row;
    row.setPendingStatusKeepID(true);
  }

  public void transformForAtEnd() {
    _old_row.setPendingStatus(true);
  }
}
