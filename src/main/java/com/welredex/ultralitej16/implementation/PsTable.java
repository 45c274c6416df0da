/*
 * Keeps a table's rows on storage pages through the database's PsPersist layer. It tracks the page
 * that new rows are written to (_row_store) and an 8-byte schema-data chunk that holds the
 * autoincrement counter. Insert, update and delete lock the row in memory, write it to or remove
 * it from a page, and hand index work to the superclass; if that work fails, the page write is
 * undone. Removing a row from a page may return a different page, which then becomes the row
 * store. A changed counter is marked volatile and written back at the next checkPoint.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PsTable extends JrTable implements PsPersistent {

  /**
   * Zero means the table has no row page yet; insert creates one on first use.
   */
  private int _row_store;	// page index for this table
  /**
   * Pool of spare row-value arrays, created only when the persistence layer does row limiting and
   * set to null again by release.
   */
  private JrArray _cached_row_values;
  /**
   * True when the counter or the schema location has changed since it was last written; checkPoint
   * writes the counter only when this is set.
   */
  private boolean _write_volatile;
  /**
   * Offset of this table's schema-data chunk; the counter lives at this offset plus
   * OFFSET_TABLE_AUTOINCR.
   */
  private int _schema_data;

  static final int OFFSET_TABLE_AUTOINCR = 0;

  /**
   * Byte offsets and size within an index's schema-data chunk, as opposed to the table chunk
   * above.
   */
  static final int OFFSET_INDEX_ROOT = 0;
  static final int OFFSET_INDEX_LEVEL = 4;

  static final int SIZE_OF_TABLE_SCHEMA_DATA = 8;
  static final int SIZE_OF_INDEX_SCHEMA_DATA = 8;
  static final int SIZE_OF_SCHEMA_DATA = 16;

  /**
   * Client tables take schemaData as a new chunk, and only when persistence is active; other
   * tables with a non-zero schemaData reload the stored counter and choose their row page.
   */
  PsTable(JrDatabase db, String name, boolean bClientTable, int tableNumber, int schemaData) throws ULjException {
    super(db, tableNumber, name, 0);
    PsPersist persist = (PsPersist)db.getPersistence();
    if (persist.rowLimiting()) _cached_row_values = new JrArray();
    if (bClientTable) {
      if (persist.hasActivePersistence()) initializeSchemaData(schemaData);
    } else {
      if (schemaData != 0) setExistingRowStore(schemaData);
    }
  }

  /**
   * New table: when persistence is active, allocates a fresh schema chunk, which also marks the
   * counter for writing.
   */
  PsTable(JrDatabase db) throws ULjException {
    super(db);
    PsPersist persist = (PsPersist)db.getPersistence();
    if (persist.rowLimiting()) _cached_row_values = new JrArray();
    if (persist.hasActivePersistence()) allocateSchemaData();
  }

  /**
   * Scans the foreign keys from last to first and stops at the one whose id equals fkey_id, so
   * that key must already be in _foreign_keys.
   */
  void addForeignKeyColumn(int fkey_id, int foreign_col, int primary_col) throws ULjException {
    JrForeignKey foreignKey = null;
    int foreignKeyCount = _foreign_keys.count();
    // walk the list backwards by index until the key with the given id is found
    int index = foreignKeyCount;
    do {
      foreignKey = (JrForeignKey)_foreign_keys.elementAt(--index);
    } while (foreignKey.getId() != fkey_id);
    foreignKey.addColumnReference(foreign_col, primary_col);
  }

  /**
   * Reuses a cached array when the pool is non-empty and lowers the persistence layer's cached
   * total by this table's row-handle score; otherwise the superclass allocates a new array.
   */
  JrValue[] allocateRowValuesArray() {
    JrValue[] value_array = null;
    if (_cached_row_values != null) {
      PsPersist persist = (PsPersist)_db.getPersistence();
      value_array = (JrValue[])_cached_row_values.pop();
      if (value_array != null) {
        persist.decrementRowValuesCached(getRowHandleScore());
      }
    }
    if (value_array == null) {
      value_array = super.allocateRowValuesArray();
    }
    return value_array;
  }

  void allocateSchemaData() throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    initializeSchemaData(persist.allocateSchemaData(SIZE_OF_TABLE_SCHEMA_DATA));
  }

  /**
   * Only valid when row limiting is on, since the pool is null otherwise.
   */
  void cacheRowValues(JrValue[] values) throws ULjException {
    _cached_row_values.append(values);
  }

  /**
   * Each persistent index checkpoints itself, last to first, only when checkPointIndexes is set;
   * the counter is written independently, and only if it is volatile.
   */
  void checkPoint(boolean checkPointIndexes) throws ULjException {
    if (checkPointIndexes) {
      PsPersist persist = (PsPersist)_db.getPersistence();
      for (int index = _indexes.count(); index > 0;) {
	PsIndex checkPointIndex = (PsIndex)_indexes.elementAt(--index);
	if (checkPointIndex.isPersistent()) {
	  checkPointIndex.checkPoint(persist);
	}
      }
    }
    if (_write_volatile) checkPointWrite();
  }

  void checkPointWrite() throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    persist.writeStoreLong(_schema_data + OFFSET_TABLE_AUTOINCR, _autoinc_ctr);
    _write_volatile = false;
  }

  /**
   * Clears the volatile flag and lets each persistent index finish its checkpoint, but only when
   * indexes took part in the checkpoint.
   */
  void checkPointComplete(boolean checkPointIndexes) {
    if (checkPointIndexes) {
      _write_volatile = false;
      for (int index = _indexes.count(); index > 0;) {
	PsIndex checkPointIndex = (PsIndex)_indexes.elementAt(--index);
	if (checkPointIndex.isPersistent()) {
	  checkPointIndex.checkPointComplete();
	}
      }
    }
  }

  /**
   * Reuse the download/delete row for each row deleted.
   */
  JrRow createDownloadDeleteRow() throws ULjException {
    // The first call creates the shared row and marks it as a work row; later calls reset that
    // same row, so a row returned earlier is overwritten.
    if (_downloadDeleteRow == null) {
      _downloadDeleteRow = createRow();
      ((PsRow)_downloadDeleteRow).setAsWorkRow();
    } else {
      setRowForReuse((PsRow)_downloadDeleteRow);
    }
    return _downloadDeleteRow;
  }

  private JrRow createPlaceHolderRow() throws ULjException {
    return createDownloadDeleteRow();
  }

  JrRow createRow() throws ULjException {
    JrValue[] values = createRowValues();
    return new PsRow(this, values);
  }

  /**
   * When boldRow is true, the row is marked pending but keeps its id.
   */
  JrRow createProxyRow(int proxyObject, boolean boldRow) {
    PsRow row = new PsRow(this, proxyObject);
    if (boldRow) {
      row.setPendingStatusKeepID(true);
    }
    return row;
  }

  JrRow deleteDownloadPrep(JrDatabase db, JrConnection con, JrRow delete_row)
    throws ULjException {
    JrRow net_delete_row = super.deleteDownloadPrep(db, con, delete_row);
    ((PsPersist)_db.getPersistence()).consolidateIndexPageCache();
    return net_delete_row;
  }

  /**
   * The row stays locked in memory for the whole delete and is unlocked in finally, even on
   * failure. If its page reports a new page (anything but -1), that page becomes the row store,
   * unless the row is already pending.
   */
  JrRow delete(JrRow old_row_delete) throws ULjException {
    JrRow new_delete_row;
    ensureLoaded();
    PsRow delete_row = (PsRow)old_row_delete;
    boolean load_modify = delete_row.lockInMemory();
    try {
      new_delete_row = super.delete(old_row_delete);
      int new_page = ((PsPersist)_db.getPersistence()).deleteFromPage(new_delete_row);
      if (new_page != -1) {
	if (!new_delete_row.hasPendingStatus()) {
	  //Only change the _row_store pointer if not rolling back.
	  if (_row_store != new_page) setRowStore(new_page);
	}
      }
      // The returned row is always left pending, whichever page outcome occurred.
      new_delete_row.setPendingStatus(true);
    } finally {
      ((PsRow)old_row_delete).unlockInMemory(load_modify);
    }
    return new_delete_row;
  }

  /**
   * A row-limited row goes through the full delete and is then dropped from row limiting; any
   * other row only has its data removed from its page. The input row is returned in both cases.
   */
  JrRow deleteTempTableRow(JrRow delete_row, boolean row_limited)
    throws ULjException {
    PsRow old_delete_row = (PsRow)delete_row;
    boolean load_modify = old_delete_row.lockInMemory();
    try {
      PsPersist persist = ((PsPersist)_db.getPersistence());
      if (row_limited) {
	delete(delete_row);
	persist.rowLimitingRemove((PsRow)delete_row);
      } else {
	int new_page = persist.deleteFromPage(delete_row);
	if (new_page != -1) {
	  if (_row_store != new_page) setRowStore(new_page);
	}
      }
    } finally {
      old_delete_row.unlockInMemory(load_modify);
    }
    return delete_row;
  }

  void drop(JrConnection con) throws ULjException {
    super.drop(con);
    // Frees this table's pages, ids, caches and schema chunk after the superclass has dropped it.
    release();
  }

  void dropIndex(JrConnection connection, JrIndex index) throws ULjException {
    super.dropIndex(connection, index);
    PsIndex psindex = (PsIndex)index;
    PsPersist persist = (PsPersist)connection.getDatabase().getPersistence();
    psindex.releaseIndexPages(persist);
  }

  /**
   * Bit 1 of _flags is set before loading, so a nested call during loadTableRows returns at once;
   * it is cleared if loading throws, so a later call retries.
   */
  void ensureLoaded() throws ULjException {
    if (0 == (_flags & 1)) {
      try {
	_flags |= 1;
	_db.getPersistence().loadTableRows(this);
      } catch (ULjException ex) {
	_flags &= ~1;
	throw ex;
      }
    }
  }

  JrArray getCachedRowValues() {
    return _cached_row_values;
  }

  /**
   * Reads the stored row for row_id into the shared placeholder row, then looks up the row with
   * the same primary-key values through the primary index and returns what that lookup finds.
   */
  PsRow getExistingRow(int row_id) throws ULjException {
    PsRow row = (PsRow)createPlaceHolderRow();
    row.setObjectId(row_id);
    readRow(row);
    JrIndex primaryIndex = getPrimaryIndex();
    int numColumns = primaryIndex.getNumberColumns();
    PsRow existingRow = (PsRow)primaryIndex.createPosition().lookUpRow(row, 1, numColumns);
    return existingRow;
  }

  /**
   * A newly assigned chunk has no row page yet, and its counter is marked volatile so the next
   * checkpoint writes it.
   */
  void initializeSchemaData(int schemaData) throws ULjException {
    _schema_data = schemaData;
    setRowStore(0);
    _write_volatile = true;
  }

  void insert(JrRow row, boolean[] old_flags) throws ULjException {
    PsRow the_row = (PsRow)row;
    boolean load_modify = the_row.lockInMemory();
    try {
      PsPersist persist = ((PsPersist)_db.getPersistence());
      // The first insert into an empty table creates its row page.
      if (_row_store == 0) setRowStore(persist.createRowPage(_table_id));
      persist.rowUseSubsequent(the_row);
      super.insert(the_row, old_flags);
    } finally {
      the_row.unlockInMemory(load_modify);
    }
  }

  /**
   * Writes the row to a page if it has no object id yet, then indexes it; if indexing throws, the
   * page copy is removed before the exception is rethrown.
   */
  final void insertIntoIndexes(JrRow row) throws ULjException {
    PsPersist ps = (PsPersist) _db.getPersistence();
    PsRow the_row = (PsRow) row;
    boolean load_modify = the_row.lockInMemory();
    try {
      storeRowOnInsert(the_row);
      try {
        super.insertIntoIndexes(row);
      } catch (ULjException ex) {
        rollbackStoreRowOnInsert(the_row);
        throw ex;
      }
    } finally {
      the_row.unlockInMemory(load_modify);
    }
  }

  /**
  * Overriding so the stored row is removed from its page again when the unique insert fails
  */
  final JrRow insertUnique(JrRow row) throws ULjException {
    // Same store-then-index pattern as insertIntoIndexes, returning the superclass result.
    PsPersist ps = (PsPersist) _db.getPersistence();
    PsRow the_row = (PsRow) row;
    boolean load_modify = the_row.lockInMemory();
    try {
      storeRowOnInsert(the_row);
      try {
        return super.insertUnique(row);
      } catch (ULjException ex) {
        rollbackStoreRowOnInsert(the_row);
        throw ex;
      }
    } finally {
      the_row.unlockInMemory(load_modify);
    }
  }

  void setExistingPrimaryIndex() throws ULjException {
    JrIndex index = getPrimaryIndex();
    index.setPrimaryIndexColumns();
  }

  int getSchemaDataOffset() {
    return _schema_data;
  }

  /**
   * When rows are ordered by object id, each index loads on its own. Otherwise the primary index
   * loads first, and every other index loads with its help, all sharing one unpacker and one
   * scratch row. In both cases the table is marked loaded at the end.
   */
  void loadIndexes(PsPersist persist, boolean loaded_ordered_by_object_id) throws ULjException {
    int i;
    int num_indexes = _indexes.count();
    if (loaded_ordered_by_object_id) {
      for (i = 0; i < num_indexes; i++) {
	((PsIndex)_indexes.elementAt(i)).load(persist, this);
      }
    } else {
      PsIndex primaryIndex = null;
      PsUnpack unpack = new PsUnpack(null);
      PsRow row = (PsRow)createRow();
      primaryIndex = (PsIndex)getPrimaryIndex();
      primaryIndex.load(persist, this, null, unpack, row);
      for (i = 0; i < num_indexes; i++) {
	PsIndex index = (PsIndex)_indexes.elementAt(i);
	if (index != primaryIndex) {
	  index.load(persist, this, primaryIndex, unpack, row);
	}
      }
    }
    setLoaded();
  }

  /**
   * Loads through the first index using tableId, clears bit 4 of _flags and marks the primary
   * index columns and the table as loaded.
   */
  void loadSystemTable(int tableId) throws ULjException {
    ((PsIndex)_indexes.elementAt(0)).loadUsingSystemIndex(this, tableId);
    _flags &= ~4;
    setExistingPrimaryIndex();
    setLoaded();
  }

  void readRow(PsRow row_in) throws ULjException {
    PsDatabase db = (PsDatabase)_db;
    PsUnpack unpack = new PsUnpack(db);
    int row_id = row_in.getObjectId();
    PsPersist persist = (PsPersist)db.getPersistence();
    persist.loadPsRow(row_id, row_in, unpack, this);
  }

  /**
   * Tells the persistence layer about the pending delete before the superclass restores the row.
   */
  void rollbackDeletedRow(JrRow old_delete_row) throws ULjException {
    ((PsPersist)((PsDatabase)_db).getPersistence()).pendingRowDelete((PsRow)old_delete_row);
    super.rollbackDeletedRow(old_delete_row);
  }

  /**
   * Acts only on rows that received an object id while persistence is active. Any ULjException
   * here is discarded, so the caller's original exception is the one that propagates.
   */
  private void rollbackStoreRowOnInsert(PsRow row) {
    try {
      int row_id = row.getObjectId();
      if ((row_id != 0) && _db.getPersistence().hasActivePersistence()) {
        int new_page =
          ((PsPersist)_db.getPersistence()).deleteFromPage(row);
        if (new_page != -1) {
          if (!row.hasPendingStatus()) {
            if (_row_store != new_page) setRowStore(new_page);
          }
        }
      }
    } catch (ULjException ex) {
    }
  }

  /**
   * Cheap checks come first: the same object, or equal non-zero object ids. For example, two rows
   * with ids 0 and 0 skip the id test and are loaded into memory and compared by key in the
   * superclass.
   */
  boolean rowsHaveSamePrimaryKey(JrRow r1, JrRow r2) throws ULjException {
    if (r1 == r2) return true;
    int r1_id = r1.getObjectId();
    if ((r1_id != 0) && (r1_id == r2.getObjectId())) {
      return true;
    }
    PsRow.ensureInMemory(r1);
    PsRow.ensureInMemory(r2);
    return super.rowsHaveSamePrimaryKey(r1, r2);
  }

  int getRowStore() {
    return _row_store;
  }

  /**
   * Pages, node and row ids, the schema chunk and LRU rows are released before the row store is
   * reset. For example, 3 cached arrays with score s lower the cached total by 3*s before the pool
   * is discarded. System tables keep their row ids.
   */
  void release() throws ULjException {
    PsPersist persist = (PsPersist)_db.getPersistence();
    persist.releaseNodeIDsForTable(this);
    persist.removeCachedNodesForTable(this);
    persist.releasePagesForTable(_table_id);
    setRowStore(0);
    persist.freeSchemaChunk(_schema_data, SIZE_OF_TABLE_SCHEMA_DATA);
    persist.pruneLruRows(this);
    if (_cached_row_values != null) {
      int num_cached = _cached_row_values.count();
      persist.decrementRowValuesCached(num_cached * getRowHandleScore());
      _cached_row_values.clear();
      _cached_row_values = null;
    }
    if (!isSystemTable()) persist.releaseRowIDsForTable(this);
    releaseIndexVolatileData(persist);
    super.release();
  }

  /**
   * Marks the counter volatile so the next checkpoint persists it.
   */
  void setAutoincCounter(long autoincCtr) {
    super.setAutoincCounter(autoincCtr);
    _write_volatile = true;
  }

  /**
   * Restores the counter from storage, then scans the page table from the last page down to page 1
   * (page 0 is never chosen). The first page owned by this table, compared as a short, whose type
   * is 16 and whose state is not 1, 3 or 4 becomes the row store. For example, if pages 5 and 9
   * qualify, 9 is chosen; if none qualify, _row_store keeps its current value.
   */
  void setExistingRowStore(int schemaData) throws ULjException {
    _schema_data = schemaData;
    PsPersist persist = (PsPersist)_db.getPersistence();
    PsPageTable pageTable = persist.getPageTable();
    _autoinc_ctr = persist.readStoreLong(schemaData + OFFSET_TABLE_AUTOINCR);
    // use the last usable row page of this table as the row store
    for (int i = pageTable.getPageCount() - 1; i > 0; i--) {
      if (pageTable.getTableNumber(i) == (short)_table_id) {
	byte page_state = pageTable.getState(i);
	if ((pageTable.getType(i) == 16) &&
	    (page_state != 1) &&
	    (page_state != 3) &&
	    (page_state != 4)) {
	  _row_store = i;
	  break;
	}
      }
    }
  }

  void setRowForReuse(PsRow row) throws ULjException {
    // Only tables with blob or clob columns reset each value before the row itself is reset.
    if (hasBlobOrClob()) {
      for (int i = _columns.count(); i > 0; ) {
        JrValue value = row.getValue(--i);
        value.setForReuse();
      }
    }
    row.setRowForReuse();
  }

  void setRowStore(int row_store) {
    _row_store = row_store;
  }

  /**
   * A moved schema chunk must be rewritten, so the counter is marked volatile.
   */
  void setSchemaData(int offset_in_page) {
    _schema_data = offset_in_page;
    _write_volatile = true;
  }

  /**
   * Writes the row to the current row page; the offset returned becomes the row's object id.
   */
  void storeRow(PsRow row) throws ULjException {
    int out_offset = ((PsPersist)_db.getPersistence()).writeNewObject(_row_store, row, 0, 0, this, _table_id);
    row.setObjectId(out_offset);
  }

  /**
   * Skips rows that already have a non-zero object id and does nothing when persistence is
   * inactive.
   */
  private void storeRowOnInsert(PsRow row) throws ULjException {
    int row_id = row.getObjectId();
    if (row_id == 0) {
      if (_db.getPersistence().hasActivePersistence()) {
        storeRow(row);
      }
    }
  }

  /**
   * Both rows stay locked for the whole update and are unlocked in finally. With active
   * persistence, the new row is stored first. On success, the old row's page space is freed and
   * the old row is marked pending. On failure, the new row's page copy is removed, the old row is
   * left intact and the exception is rethrown. Either removal can move the row store to the page
   * it returns.
   */
  JrRow update(JrRow old_row_to_update, JrRow row_to_update) throws ULjException {
    PsRow new_row = (PsRow)row_to_update;
    PsRow old_row = (PsRow)old_row_to_update;
    JrRow updated_row = null;
    boolean load_modify_new = new_row.lockInMemory();
    boolean load_modify_old = old_row.lockInMemory();
    try {
      PsPersist persist = (PsPersist)_db.getPersistence();
      if (persist.hasActivePersistence()) {
        storeRowOnInsert(new_row);
        try {
          updated_row = (PsRow)super.update(old_row, new_row);
          //At this point the update was successful.  Try to free up space used by old row.
          int new_page = persist.deleteFromPage(old_row);
          if (new_page != -1) {
            if (_row_store != new_page) setRowStore(new_page);
          }
          old_row.setPendingStatus(true);
        } catch (ULjException ex) {
          //Update has failed.  We remove the new row that was written to page and leave old row intact.
          int new_page = persist.deleteFromPage(new_row);
          if (new_page != -1) {
            if (_row_store != new_page) setRowStore(new_page);
          }
          throw ex;
        }
      } else {
         updated_row = (PsRow)super.update(old_row, new_row);
      }
    } finally {
      new_row.unlockInMemory(load_modify_new);
      old_row.unlockInMemory(load_modify_old);
    }
    return updated_row;
  }

  private void releaseIndexVolatileData(PsPersist persist) throws ULjException {
    int num_indexes = _indexes.count();
    for (int i = num_indexes; i > 0;) {
      ((PsIndex)_indexes.elementAt(--i)).freeSchemaChunk(persist);
    }
  }

  /**
   * Writes the table id, other_id and schema offset as row-packed longs, then the primary index's
   * temp-table data, and returns the byte count as a short. unpack reads the fields back in this
   * same order.
   */
  public short persist(byte[] buffer,
                       int offset,
                       int type,
                       int other_id,
                       JrTable for_provide_sync) throws ULjException {
    int start_offset = offset;
    offset += Utility.packRowpackedLong(buffer, offset, _table_id, false);
    offset += Utility.packRowpackedLong(buffer, offset, other_id, false);
    offset += Utility.packRowpackedLong(buffer, offset, _schema_data, false);
    JrIndex primaryIndex= (JrIndex)_indexes.elementAt(0);
    offset = ((PsIndex)primaryIndex).packForTempTable(buffer, offset, this);
    return (short)(offset - start_offset);
  }

  /**
   * Utility.getNextOffset gives the position after the last value unpacked. setExistingRowStore
   * restores the counter and row page, and the unpacked primary index replaces slot 0.
   */
  public void unpack(PsUnpack unpack) throws ULjException {
    byte[] buffer = unpack.getPage();
    int offset = unpack.getOffset();
    _table_id = (int)Utility.unpackRowpackedLong(buffer, offset);
    offset = Utility.getNextOffset();
    // skip the other id
    Utility.unpackRowpackedLong(buffer, offset);
    offset = Utility.getNextOffset();
    int schema_data = (int)Utility.unpackRowpackedLong(buffer, offset);
    offset = Utility.getNextOffset();
    setExistingRowStore(schema_data);
    PsIndex primary = PsIndex.unpackForTempTable(buffer, offset, this);
    _indexes.setElementAt(primary, 0);
  }
}
