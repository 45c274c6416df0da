/*
 * Applies rows downloaded during synchronization to one table at a time. setTable must be called
 * before write, to pick the table, size the prefix scratch buffer and count its clob and blob
 * columns. write reads one operation from the stream. An insert or update row is unpacked, its
 * geometry is checked, it is stored and it becomes an update transaction. A delete finds the local
 * row and records a delete transaction unless the row is held by a connection. A truncate empties
 * the table. Each transaction made is marked downloaded and added to the database.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljprotocol.IRowWriter;
import com.welredex.ml16.uljutil.BufferedInputStream;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

final class JrIRowWriter implements IRowWriter {
    private JrDatabase _db;
    private JrTable _table;
    private byte[] _prefix_bytes;
    private int _blob_count; // count of blob/clob columns, set in setTable
    /**
     * True for NonPersist and PsPersistAtEnd persistence; such rows are built with createRow
     * instead of as download upsert rows, and no proxy row replaces them afterwards.
     */
    private boolean _must_unpack; // rows must be fully unpacked
    private JrSyncResult _result;

    ///////////////////////////////////
    // constructor

    JrIRowWriter(JrDatabase db, JrSyncResult result) {
        _db = db;
        _result = result;

        DbPersistence persistence = _db.getPersistence();
        // set up shortcut for unpacking
        if (persistence instanceof NonPersist
            || persistence instanceof PsPersistAtEnd) {
            _must_unpack = true;
        } else {
            _must_unpack = false;
        }
    }

    ///////////////////////////////////
    // setTable
    //
    // sets up a scratch space for 1) the prefix and
    // 2) counting the occurrence of blobs and clobs

    void setTable(JrTable table) {
        _table = table;
        _prefix_bytes = new byte[table.getPrefixSize()];
        _blob_count = 0;
        if (table.hasBlobOrClob()) {
            int columnCount, domainType;

            columnCount = table.getNumCols();
            // Counts down from the last column index to 0; only the total matters.
            while (columnCount-- > 0) {
                domainType = table.getColumn(columnCount).getDomain().getType();
                if ((domainType == 10) // clob
                    || (domainType == 12)) { // blob
                    ++_blob_count;
                }
            }
        }
    }

    ///////////////////////////////////
    // write
    //
    // Applies one downloaded row operation (insert/update, delete or
    // truncate) and records the resulting transaction as downloaded.

    public int write(byte type, BufferedInputStream in) throws IOException {
        // The type byte is returned unchanged whatever branch runs, including unknown types, which
        // are ignored.
        int ret = type;
        JrRow download_row;

        try {
            Transaction downloaded_trx = null;
            DbPersistence persistence = _db.getPersistence();

            switch (type) {
            case 1: // row insert
                if (_must_unpack)
                    download_row = _table.createRow();
                else download_row = _table.createDownloadUpsertRow();
                int multi_statement_pos = download_row.unpack(in, _table, 2, _must_unpack, _prefix_bytes);
                // The marked length is taken right after unpacking and passed with
                // multi_statement_pos to the later download steps.
                int marked_length = in.markedLength();

                if (_table.hasGeometry()) {
                    JrValue colValues[] = download_row.getValues();

                    for (int i = 0; i < colValues.length; i++) {
                        if (colValues[i].getDomain().getType() == 16) { // geometry
                            GeometryValue geomValue = (GeometryValue) colValues[i];
                            int domainsize = geomValue.getDomainSize();

                            // 32767: any SRID allowed
                            if (!GeometryStream.verifyWKB(geomValue) ||
                                    (domainsize != 32767
                                      && domainsize != geomValue.getSRID()))
                            {
                                // A geometry fails if its WKB does not verify, or if the column
                                // fixes an SRID that differs from the value's; e.g. domain size
                                // 4326 with SRID 0 throws, while domain size 32767 accepts any
                                // SRID.
                                JrException.throwException(-1382);
                            }
                        }
                    }
                }

                persistence.completeBasicRowDownload(in, _table, download_row, marked_length, _blob_count, multi_statement_pos);

                // Blob and clob contents are read only after completeBasicRowDownload, and also
                // for tables with file columns even when _blob_count is 0.
                if (0 < _blob_count || _table.hasBlobFile()) {
                    download_row.unpackBlobsAndClobs(in, persistence, marked_length, _table);
                }

                // When rows are not fully unpacked, the transaction is built on a proxy row looked
                // up by object id, not on the upsert row.
                if (!_must_unpack) {
                    int object_id = download_row.getObjectId();
                    download_row = _table.createProxyRow(object_id, false);
                }

                // add transaction after we performed insert
                downloaded_trx = persistence.createTransactionUpdate(_table, null, download_row);
                break;
            case 2: // row delete
                download_row = _table.createDownloadDeleteRow();
                download_row.unpack(in, _table, 1, true, _prefix_bytes);

                JrRow deleted_row = _table.deleteDownloadPrep(_db, _db.getDownloadConnection(), download_row);
                if (null != deleted_row) {
                    // A lock value of 0 lets the download connection take the row and record its
                    // delete; any other value counts the delete as ignored.
                    if (0 == deleted_row.getConnLock()) {
                        deleted_row.setConnLock(_db.getDownloadConnection().getLockID());
                        downloaded_trx = persistence.createTransactionDelete(_table, deleted_row);
                    } else {
                        _result.addToReceivedIgnoredDeletes(1);
                    }
                } else {
                    // No matching local row: the row is still checked against locks and uploads
                    // before the delete is counted as ignored.
                    _db.verifyRowNotLockedOrUploading(_db.getDownloadConnection(), _table, download_row, false);
                    _result.addToReceivedIgnoredDeletes(1);
                }
                break;
            case 10: // truncate table
                // Truncate makes no transaction, so nothing is added to the downloaded list.
                _table.truncateDownload(_db.getDownloadConnection());
                break;
            default:
                break;
            }

            if (null != downloaded_trx) {
                downloaded_trx.setDownloaded();
                _db.addDownloadedTransaction(downloaded_trx);
            }
        } catch (ULjException e) {
            // Database errors are rethrown through JrException.throwIOException to fit the
            // IRowWriter signature.
            JrException.throwIOException(e);
        }

        return ret;
    }

    public int getMaxSize() {
        // The result is the configured page size minus 10; e.g. a 4096-byte page gives 4086.
        return _db.getConfiguration().getPageSize() - 2 - 8;
    }
}
