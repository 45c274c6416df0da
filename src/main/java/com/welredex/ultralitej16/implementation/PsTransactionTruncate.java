/*
 * Journal entry for truncating a table, holding all of its old rows. For tables that are neither
 * system nor temporary, each row's id stays recorded until completion or rollback. persist writes
 * the header, a row count and each row's object id, and unpack reads them back in the same order.
 * Unpacked and at-end rows are all marked pending.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PsTransactionTruncate extends TransactionTruncate implements PsPersistentTransaction {

  PsTransactionTruncate(JrTable table, PsRow[] old_rows) throws ULjException {
    super(table, old_rows);
    if ((table != null) && !table.isSystemOrTemporary() && (old_rows != null)) {
      for (int i = _old_rows.length; i > 0; ) {
	PsRow old_row = (PsRow)_old_rows[--i];
	old_row.recordRowID();
      }
    }
  }

  /**
   * Completion frees each row's resources; rollback only removes the recorded ids.
   */
  void releaseAfterCompletion() throws ULjException {
    if (_old_rows != null) {
      int row_count = _old_rows.length;
      for (int i = row_count; i > 0; ) {
	PsRow old_row = (PsRow)_old_rows[--i];
	if (!_table.isSystemOrTemporary()) {
	  old_row.removeRowID();
	}
	PsRow.releaseResources(old_row);
      }
    }
    _old_rows = null;
  }

  void releaseAfterRollback() throws ULjException {
    if (_old_rows != null) {
      int row_count = _old_rows.length;
      for (int i = row_count; i > 0; ) {
	PsRow old_row = (PsRow)_old_rows[--i];
	if (!_table.isSystemOrTemporary()) {
	  old_row.removeRowID();
	}
      }
    }
    _old_rows = null;
  }

  /**
   * Layout: header, then the count, then one int per row in array order. For example, 3 rows give
   * the header plus four ints. Each row is stored first so that it has an object id.
   */
  public short persist(byte[] buffer,
                       int offset,
                       int flags,
                       int agg_op,
                       JrTable for_provide_sync) throws ULjException {
    int start_offset = offset;
    offset = PsPersist.transactionPersist(buffer, offset, flags, this);
    offset += Utility.packInt(buffer, offset, _old_rows.length);
    for (int i = 0; i < _old_rows.length; i++) {
      PsRow row = (PsRow)_old_rows[i];
      row.ensureStored();
      int object_id = row.getObjectId();
      offset += Utility.packInt(buffer, offset, object_id);
    }
    return (short)(offset - start_offset);
  }

  /**
   * Reads the count, then that many rows, each unpacked as pending.
   */
  public void unpack(PsUnpack unpack) throws ULjException {
    _table = PsPersist.transactionUnpack(unpack, this);
    int num_rows_to_unpack = unpack.unpackInt();
    _old_rows = new JrRow[num_rows_to_unpack];
    for (int i = 0; i < num_rows_to_unpack; i++) {
      _old_rows[i] = unpack.unpackRow(true, false);
      if (!_table.isSystemOrTemporary()) {
	((PsRow)_old_rows[i]).recordRowID();
      }
    }
  }

  public void completeUnpacking(PsPersist persist) throws ULjException {
    for (int i = _old_rows.length; i > 0; ) {
      PsRow row = (PsRow)_old_rows[--i];
      row.setPendingStatusKeepID(true);
    }
  }

  public void transformForAtEnd() {
    int i = _old_rows.length;
    while (i > 0) {
      _old_rows[--i].setPendingStatus(true);
    }
  }
}
