/*
 * Journal entry for inserting one row. The row's id stays recorded while the entry holds the row,
 * for tables that are neither system nor temporary, and is removed again on completion or
 * rollback. persist writes the header with flag 0x40 reflecting the row's pending status, then the
 * object id. unpack uses that flag when restoring the row.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PsTransactionInsert extends TransactionInsert implements PsPersistentTransaction {

  PsTransactionInsert(JrTable table, JrRow new_row) throws ULjException {
    super(table, new_row);
    if (table != null) {
      if (new_row != null) {
        if (!table.isSystemOrTemporary()) {
          ((PsRow)_new_row).recordRowID();
        }
      }
    }
  }

  void releaseAfterCompletion() throws ULjException {
    if (!_table.isSystemOrTemporary()) {
      ((PsRow)_new_row).removeRowID();
    }
    _new_row = null;           //Don't delete actual table row
  }

  /**
   * On rollback the inserted row's resources are freed as well, unlike on completion.
   */
  void releaseAfterRollback() throws ULjException {
    if (!_table.isSystemOrTemporary()) {
      ((PsRow)_new_row).removeRowID();
    }
    ((PsRow)_new_row).releaseResources();
    _new_row = null;
  }

  /**
   * Setting the same row is a no-op; for persistent tables the recorded id moves from the old row
   * to the new one.
   */
  void setNewRow(JrRow row) throws ULjException {
    if (_new_row != row) {
      if (!_table.isSystemOrTemporary()) {
	if (_new_row != null) {
	  ((PsRow)_new_row).removeRowID();
	}
	super.setNewRow(row);
	((PsRow)_new_row).recordRowID(); //Could be a new row id
      } else {
	super.setNewRow(row);
      }
    }
  }

  public short persist(byte[] buffer,
                       int offset,
                       int flags,
                       int agg_op,
                       JrTable for_provide_sync) throws ULjException {
    int start_offset = offset;
    PsRow row = (PsRow)_new_row;
    // Storing first gives the row a pending status and object id to write. For example, a pending
    // row sets 0x40, so unpack passes true to unpackRow.
    row.ensureStored();
    // 0x40 marks a row with pending status
    _flags &= ~0x40;
    if (row.hasPendingStatus()) {
       _flags |= 0x40;
    }
    offset = PsPersist.transactionPersist(buffer, offset, flags, this);
    offset += Utility.packInt(buffer, offset, row.getObjectId());
    return (short)(offset - start_offset);
  }

  public void unpack(PsUnpack unpack) throws ULjException {
    _table = PsPersist.transactionUnpack(unpack, this);
    _new_row = unpack.unpackRow(0 != (_flags & 0x40), false);
    if (!_table.isSystemOrTemporary()) {
      ((PsRow)_new_row).recordRowID();
    }
  }

  /**
   * The persistence layer may substitute another row object for the one unpacked.
   */
  public void completeUnpacking(PsPersist persist) throws ULjException {
    _new_row = persist.completeUnpacking(_new_row, this);
  }

  public void transformForAtEnd() {}
}
