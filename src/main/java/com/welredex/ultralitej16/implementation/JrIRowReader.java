/*
 * Writes one row for upload into an output stream and returns the number of bytes written. The
 * packed row bytes are copied straight from a locked persistence page, less the row's blob size.
 * Then each non-null clob, blob or file column is streamed through its own reader, except for
 * delete uploads. initialize must be called before read, because read works only from the
 * database, table, row and upload type it stores.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljprotocol.IRowReader;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.OutputStream;

final class JrIRowReader implements IRowReader {
    private JrDatabase _db;
    private JrTable _table;
    private JrRow _row;
    private byte _upload_type;

    /**
     * Upload kinds given to initialize; read only checks for the delete kind, which skips the
     * per-column blob, clob and file streams.
     */
    static final byte UPLOAD_TYPE_ROW_INSERT = 0;
    static final byte UPLOAD_TYPE_ROW_DELETE = 1;
    static final byte UPLOAD_TYPE_ROW_UPDATE_NEW = 2;
    static final byte UPLOAD_TYPE_ROW_UPDATE_OLD = 3;

    ///////////////////////////////////
    // initialize
    //

    void initialize(JrDatabase db, JrTable table, JrRow row, byte upload_type) {
        _db = db;
        _table = table;
        _row = row;
        _upload_type = upload_type;
    }

    ///////////////////////////////////
    // read
    //

    public int read(OutputStream dest_stream) throws IOException {
        byte[] page;
        int offset, length, blob_size, count;
        // -1 means no page is held, so the finally block unlocks only when the early unlock below
        // was not reached.
        int local_row_page_id = -1;

        try {
            count = 0;
            DbPersistence persist = _db.getPersistence();
            local_row_page_id = persist.packedRowPageLock(_row, _table);
            try {
                blob_size = 0;
                if (_table.hasBlobOrClob()) {
                    blob_size = _row.getSizeOfBlobs();
                }
                page = persist.packedRowPage(local_row_page_id);
                offset = persist.packedRowOffset(_row, local_row_page_id);
                // The blob size is subtracted from the packed length so only the rest is copied
                // here; blob and clob contents go out through the per-column streams below.
                length = persist.packedRowLength(_row, local_row_page_id) - blob_size;
                dest_stream.write(page, offset, length);
                count += length;
                // The page is released as soon as its bytes are copied, before any column stream
                // is read.
                persist.packedRowPageUnlock(local_row_page_id);
                local_row_page_id = -1; // unlocked

                // no need to handle blob and file if there are no blobs
                // or this row is an upload_delete row
                if (0 < blob_size || _table.hasBlobFile()) {
                    if (JrIRowReader.UPLOAD_TYPE_ROW_DELETE != _upload_type) {
                        int columnCount = _table.getNumCols();
                        JrValue[] columnValues = _row.getValues();
                        for (int i = 0; i < columnCount; i++) {
                            JrValue value = columnValues[i];
                            if (!value.isNull()) {
                                JrSyncInputStream in;
                                switch (value.getJrDomain().getType()) {
                                case 10: // clob
                                    in = ClobReader.getSyncInputRdr((ClobValue)value);
                                    break;
                                case 12: // blob
                                    in = BlobBinaryInputStream.getSyncInputRdr((BlobValue)value);
                                    break;
                                case 17: // file
                                    in = BlobFileInputStream.getSyncInputRdr((BlobFileValue)value);
                                    break;
                                default:
                                    // Columns of other types need no separate stream.
                                    continue; // jump to next item in for-loop
                                }

                                // Each stream reports its byte count, so count ends as the total
                                // written for this row.
                                count += in.readSyncStream(dest_stream);
                            }
                        }
                    }
                }
            } finally {
                if (-1 != local_row_page_id) {
                    persist.packedRowPageUnlock(local_row_page_id);
                }
            }
        } catch (ULjException e) {
            // Database errors become an IOException, keeping only the message, to fit the
            // IRowReader signature.
            throw new IOException(e.getMessage());
        }

        return count;
    }

}
