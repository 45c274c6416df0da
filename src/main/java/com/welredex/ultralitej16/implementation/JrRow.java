/*
 * Holds one table row as an array of JrValue objects plus an object id and flag bits, and converts
 * it to and from the packed storage form and the download stream form. pack and the byte-array
 * unpack step through columns by pack order 0 and then 1, keeping a bit index into a presence map
 * at the start of the record, and handle BLOB and CLOB data in a final pass in column order. The
 * stream unpack reads the presence map and ordinary values, leaving BLOB, CLOB and file values for
 * unpackBlobsAndClobs, which reports each finished download to DbPersistence. A row whose array is
 * null is a proxy, and getPrimaryKeyString calls the overridable ensureInMemory before it reads
 * the array.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

class JrRow {
    /**
     * Zero means no id yet: assignObjectId only assigns when this is zero, and setRowForReuse puts
     * it back to zero.
     */
    protected int _object_id;

    protected JrValue[] _contents;  // if null, then this is a proxy row.
    protected int _conn_lock_id;

    /**
     * Bit set of the row flag constants below, read and changed by hasPendingStatus, isWorkRow,
     * setPendingStatus and setAsWorkRow.
     */
    int _flags;
    /**
     * Counter shared by all JrRow instances for assignObjectId; the pre-increment makes the first
     * generated id 1 rather than the unassigned marker 0.
     */
    static private int _global_row_id = 0;

    //
// Row flags.
//
    protected static final int LOCK_IN_MEMORY = 0x0001;
    private static final int PENDING_ROW = 0x0002;
    private static final int DOWNLOADED_ROW = 0x0004;
    private static final int WORK_ROW = 0x0008;

    JrRow() {
// do nothing, set later.
        return;
    }
    
    JrRow(JrValue[] contents) {
        _contents = contents;
    }

    JrRow(JrValue[] contents, int objectID) {
        this(contents);
        try {
           setObjectId(objectID);
        } 
        catch (ULjException e) { }
    }

    JrRow(int objectID) {
        try {
           setObjectId(objectID);
        } 
        catch (ULjException e) { }
    }

    /**
     * A row that already has a non-zero id keeps it, so calling this twice gives one id; the first
     * row to get an id here gets 1, the next 2, and so on.
     */
    final void assignObjectId() {
        if ( _object_id == 0 ) {
            _object_id = ++_global_row_id;
        }
    }

    final int getConnLock() {
          return _conn_lock_id;
    }

    final void setConnLock(int conn_lock_id) {
        _conn_lock_id = conn_lock_id;
    }

    final int getObjectId() {
        return _object_id;
    }

    void setObjectId(int object_id) throws ULjException {
        _object_id = object_id;
    }

    private static String PRINT_PKEY_NULL = "<null>";
    private static String PRINT_PKEY_CONV_ERROR = "<conversion-error>";

    /**
     * Builds a comma-separated list of the primary key columns in column order. Keys 5 and null
     * give "5,<null>"; a BLOB or CLOB key column still adds its comma but no text, because
     * printed_one is set before the type check, so keys 5 and a BLOB give "5,".
     */
    final String getPrimaryKeyString(JrTable table) throws ULjException {
// If this row is a proxy row, load its contents first.
        ensureInMemory();
        StringBuffer printer = new StringBuffer();

        int column_count = table.getNumCols();
        boolean printed_one = false;

        for (int i = 0; i < column_count; ++i) {
            JrColumn column = table.getColumn(i);
            if (column.inPrimaryKey()) {
                // _contents is indexed by table column position, so the array has to line up with
                // the table's columns.
                JrValue field_value = _contents[i];
                if (printed_one) {
                    printer.append(',');
                }
                printed_one = true;

                if (field_value.isNull()) {
                    printer.append(PRINT_PKEY_NULL);
                    continue;
                }

                switch (field_value.getDomain().getType()) {
                    case 10: // CLOB
                    case 12: // BLOB
// BLOB and CLOB values are not printed.
                        continue;

                    default: {
                        // A value that cannot be turned into a string shows the conversion-error
                        // placeholder instead of failing the whole key string.
                        try {
                            printer.append(field_value.getStringInternal());
                        } catch (ULjException e) {
                            printer.append(PRINT_PKEY_CONV_ERROR);
                        };
                    }
                }
            }
        }
        return printer.toString();
    }

    /**
     * Only the id is cleared; values and flags stay, and a later assignObjectId gives the reused
     * row a fresh id.
     */
    final void setRowForReuse() {
        _object_id = 0;
    }

    /**
     * Walks the values from last to first and ends the update phase only on values whose own
     * domain is BLOB or CLOB; other values are left as they are.
     */
    void endBlobUpdatePhase() throws ULjException {
        JrValue[] row_values = _contents;
        for (int i = row_values.length; --i >= 0;) {
            JrValue v = row_values[i];
            JrDomain column_domain = v.getJrDomain();
            if (column_domain.isBLOB() || column_domain.isCLOB()) {
                v.endUpdatePhase();
            }
        }
    }

// virtual
    void ensureInMemory() throws ULjException {
// do nothing.
        return;
    }

    /**
     * Counts 4 bytes for each non-null BLOB or CLOB value, whatever its data length: two non-null
     * BLOBs and one null CLOB give 8. This is the same 4-byte step by which unpackBlobsAndClobs
     * advances save_id after each registered download.
     */
    final int getSizeOfBlobs() {
        int total_bytes = 0;
        JrValue[] values = _contents;
        for (int i = values.length; --i >= 0;) {
            JrValue v = values[i];
            if (v.isNull()) {
                continue;
            }
            switch (v.getDomain().getType()) {
                case 10: // CLOB
                case 12: { // BLOB
                    total_bytes += 4;
                }
            }
        }
        return total_bytes;
    }

    /**
     * Hands back the row's own JrValue object from the array, so changes made through it change
     * the row.
     */
    JrValue getValue(int index) throws ULjException {
        return _contents[index];
    }

    JrValue getValueInternal(int index) {
        return _contents[index];
    }

    int getValueCount() throws ULjException {
        return _contents.length;
    }
    
    JrValue[] getValues() throws ULjException {
        return _contents;
    }

    final boolean hasPendingStatus() {
        return 0 != (_flags & PENDING_ROW);
    }

    final boolean isProxy() {
        return null == _contents;
    }

    final boolean isWorkRow() {
        return 0 != (_flags & WORK_ROW);
    }

    /**
     * Writes the row at buffer_offset and returns the number of bytes used, presence map included.
     * When byte_buffer is null this method writes nothing itself but still advances the offset
     * through each value's pack call.
     */
    final int pack(byte[] byte_buffer, int buffer_offset, JrTable table)
            throws ULjException {
        int current_offset = buffer_offset;
        JrValue[] row_values = getValues();
        int column_count = row_values.length;

        // The presence map takes getPrefixSize bytes at the start of the record, and value data
        // begins right after it.
        int presence_map_size = table.getPrefixSize();
        int presence_map_offset = buffer_offset;
        int presence_bit_index = 0;

// Zero the presence map.
        if (null != byte_buffer) {
            for (int n = presence_map_size; --n >= 0;) {
                byte_buffer[presence_map_offset + n] = 0;
            }
        }
        current_offset += presence_map_size;

// Columns are packed in two pack orders; BLOB and CLOB data follows at the end.
        final int BLOBS_PENDING = 0x02;
        int flags = 0;
        // order runs 0 and then 1, with BLOBS_PENDING serving as the loop bound, so a column whose
        // pack order is outside 0..1 is not packed in this loop.
        for (int order = flags; order < BLOBS_PENDING; ++order) {

            for (int column_index = 0; column_index < column_count; column_index++) {
                final int NULL_MAP_BIT_WIDTH = 1;

                JrColumn column = table.getColumn(column_index);
                if (order != column.getPackOrder())
                {
                    continue;
                }

                JrValue v = row_values[column_index];

                int column_packed_bits_prefix_size;
                // Bit accounting: a null value takes one presence bit. A non-null nullable value
                // whose domain has a prefix bit size of 2 skips its null bit, packs at the next
                // index and then advances by 2, so it takes 3 bits; unpack has to step through the
                // same counts.
                if (v.isNull()) {
// Set the bit in the presence map.
                    if (null != byte_buffer) {
                        byte_buffer[presence_map_offset + (presence_bit_index / 8)] |= 
                                1 << (presence_bit_index & 7);
                    }
                    column_packed_bits_prefix_size = NULL_MAP_BIT_WIDTH;

                } else {
                    boolean is_nullable = column.isNullable();
                    column_packed_bits_prefix_size = (byte) ((is_nullable) ? NULL_MAP_BIT_WIDTH : 0);

                    JrDomain domain = column.getDomain();
                    short domain_type = domain.getType();

                    switch (domain_type) {
                        case 10: // CLOB
                        case 12: { // BLOB
// BLOB and CLOB data is packed after all other columns.
                                    flags |= BLOBS_PENDING;
                                    break;
                        }
                        // A non-null file value writes no data in either pass and moves the bit
                        // index only by its null bit, if the column is nullable.
                        case 17: { // file
                                    break;
                        }
                        default: {
                           column_packed_bits_prefix_size = domain.getPrefixBitSize();
                           if ( v.isNullable()) {
// Skip the null bit of a nullable value.
                                    ++presence_bit_index;
                            }
                            // The returned offset becomes the write position for the next column
                            // in pack order.
                            current_offset = v.pack(byte_buffer, current_offset, presence_map_offset, presence_bit_index);
                        }
                    }
                }
                presence_bit_index += column_packed_bits_prefix_size;
            }
        }
// pack those Blobs now.
        if (0 != (flags & BLOBS_PENDING)) {
            for (int column_index = 0; column_index < column_count; ++column_index) {
                short domain_type = table.getColumn(column_index).getDomain().getType();

                switch (domain_type) {
                    case 10: // CLOB
                    case 12: { // BLOB
                                JrValue v = row_values[column_index];
                                if (!v.isNull()) {
                                    current_offset = v.pack(byte_buffer, current_offset, 0, 0);
                                }
                    }
                };
            }
        }
        // Returns a length, while the byte-array unpack returns an end offset and the stream
        // unpack returns a count.
        return current_offset - buffer_offset;
    }

    /**
     * Reads the layout written by pack and returns the absolute offset after the last byte read,
     * not a length. Presence bits are read relative to buffer_offset, so this needs the same start
     * offset that pack used.
     */
    final int unpack(byte[] byte_buffer, int buffer_offset, JrTable row_table) throws ULjException {
        int offset = buffer_offset;
        int header_bit = 0;

// Skip the presence map.
        offset += row_table.getPrefixSize();

        JrValue[] some_values = _contents;
        int column_count = some_values.length;

// BLOB and CLOB values are unpacked after all other columns.
        final int BLOBS_PENDING = 0x02;
        int packing_order_byte = 0;
        for (int order = packing_order_byte; order < BLOBS_PENDING; ++order) {
            for (int column_index = 0; column_index < column_count; column_index++) {

                JrColumn column = row_table.getColumn(column_index);
                if (order != column.getPackOrder()) {
                    continue;
                }

                JrValue v = some_values[column_index];

                // header_bit advances by these bits after the column, as presence_bit_index does
                // in pack.
                int bookkeeping_bits = v.getJrDomain().getPrefixBitSize();

                boolean is_unpack_reqd = true;

                // Only nullable values own a presence bit; a non-nullable value is always
                // unpacked.
                if(v.isNullable() ) {
                    int bitmap_byte = header_bit / 8 ;
                    int bit_in_byte = header_bit & 7;

                    ++header_bit;

                    // A clear bit in the presence map means the value is not null.
                    boolean null_column_bit = (byte_buffer[buffer_offset + bitmap_byte] & 1<< bit_in_byte) == 0;

                    is_unpack_reqd = null_column_bit;
                    if (!null_column_bit) {
                        v.setNull();
// A null value has no prefix bits.
                        bookkeeping_bits = 0;
                    }
                }
                if (is_unpack_reqd) {
                    v.setNotNull();

                    short domain_type = column.getDomain().getType();
                    switch (domain_type) {
                        case 10: // CLOB
                        case 12: { // BLOB
                            break;
                        }
                        case 17: { // file
                                    break;
                        }
                        default: {
                          // Only values that are not BLOB, CLOB or file read data here, and the
                          // returned offset is where the next column reads.
                          offset = v.unpack(byte_buffer, offset, buffer_offset, header_bit);
                        }
                    }
                }

                header_bit += bookkeeping_bits;
            }
        }
// unpack the BLOB and CLOB values.
        for (int column_index = 0; column_index < column_count;
                ++column_index) {
            JrValue v = some_values[column_index];
            // BLOB and CLOB data is read in column order from where the ordinary values ended, the
            // order pack wrote it in; null values take no bytes here.
            if (v.isNull()) {
                continue;
            }
            short domain_type = v.getDomain().getType();
            if (12 == domain_type || 
                10 == domain_type) {
                offset = v.unpack(byte_buffer, offset, 0, 0);
            }
        }
        return offset;
    }

// virtual
    void releaseResources() throws ULjException {
    }

    final void setAsWorkRow() {
        _flags |= WORK_ROW;
    }

    void setPendingStatus(boolean status_option) {
        // Clears the pending bit, then sets it only if asked, keeping every other bit: _flags
        // 0x000A with false becomes 0x0008.
        _flags = (_flags & ~PENDING_ROW) | (status_option ? PENDING_ROW : 0);
    }

    final void setNull(int column_number, JrTable table)
            throws ULjException {
        // For a non-nullable column, error -195 is raised through JrException, naming the column
        // and the table.
        JrValue v = getValue(column_number);
        if (!v.isNullable()) {
            JrException.throwException(-195, table.getColumn(column_number).getName(), table.getName());
        }
        v.setNull();
    }

    final void setValue(JrValue user_buffer, int column_number, JrTable table) 
           throws ULjException {
        // A null user value goes through setNull so the nullable check applies; otherwise it is
        // handed to setInternal on the row's existing JrValue, so the row keeps its own value
        // objects.
        if (user_buffer.isNull()) {
            setNull(column_number, table);
        } else {
            JrValue internal_value_buffer = getValue(column_number);
            internal_value_buffer.setInternal(user_buffer);
        }
    }

    final void setValues(JrValue[] newValues) throws ULjException {
        // Replaces the whole array; passing null makes the row a proxy as isProxy reports it.
        _contents = newValues;
    }

    /**
     * Reads one downloaded row: the whole presence map of pmap_buffer.length bytes first, then
     * values page by page, where page n holds the columns whose pack order is n. Returns the sum
     * of what the type 9 values' unpack calls report; other values add nothing.
     */
    final int unpack(InputStream er, JrTable table, 
                     int pmap_page_count, boolean is_publication_present,
                     byte[] pmap_buffer) throws IOException, ULjException {
// Read the presence map, then the values in pack order.
        Utility.readFully(er, pmap_buffer, pmap_buffer.length);
        int char_total = 0;
        int header_bit = 0;
        int system_byte = 0;
        int table_column_count = table.getNumCols();

        for (int pmap_page = 0; pmap_page < pmap_page_count; ++pmap_page) {
            for (int column_index = 0; column_index < table_column_count; ++column_index) {

                JrColumn column = table.getColumn(column_index);
                if (column.getPackOrder() != pmap_page) {
                    continue;
                }

                JrValue v = _contents[column_index];

                boolean inhibit_get;
                if (column.isNullable()) {
                    // Each nullable column takes one bit, in page and column order; a set bit
                    // marks null and no value data is read for it.
                    inhibit_get = Utility.getBit(pmap_buffer, system_byte, header_bit++);

                    if (inhibit_get) {
                        v.setNull();
                    }
                } else {
                    inhibit_get = false;
                }

                if (!inhibit_get) {
                    v.setNotNull();
                    switch (v.getDomain().getType()) {
                        case 10: // CLOB
                        case 12: // BLOB
                        case 17: { // file
// read later by unpackBlobsAndClobs.
                                        break;
                        }
                        case 9: {
                                        char_total += ((CharValue) v).unpack(er, is_publication_present);
                                        break;
                        }
                        default: {
                                        // header_bit is replaced by the value's return, so the
                                        // value decides how far the presence map position moves
                                        // before the next nullable column.
                                        header_bit = v.unpack(er, pmap_buffer, 0,  // system-byte of presence_map
                                                header_bit);
                        }
                    }
                }
            }
        }
        return char_total;
    }

    /**
     * Runs after the stream unpack on the same stream, since the BLOB, CLOB and file data it reads
     * comes after the ordinary values. Returns true if any non-null BLOB, CLOB or file value was
     * read; a null file value still notifies persistence but does not set the result.
     */
    final boolean unpackBlobsAndClobs(InputStream er,
            DbPersistence persistence,
            int save_id,
            JrTable table) throws IOException, ULjException {
        boolean need_row_update = false;
        JrValue[] row_values = _contents;
        int column_count = row_values.length;
        for (int column_index = 0; column_index < column_count; ++column_index) {
            JrValue v = row_values[column_index];
            short domain_type = v.getDomain().getType();

            if (v.isNull()) {
                switch (domain_type) {
                        case 10: // CLOB
                        case 12: break; // BLOB
                        // A null file value gets its file name cleared and its download marked
                        // complete, so it is finished without any data.
                        case 17: { // file
                                    ((BlobFileValue) v).setNullFilename();
                                    persistence.completeBlobFileDownload(this, save_id, table);
                                    break;
                        }
                };
                continue;
            }

            int unpack_result;
            switch (domain_type) {
                case 10: { // CLOB
                            unpack_result = ((ClobValue) v).unpack(er);
                            break;
                }
                case 12: { // BLOB
                            unpack_result = ((BlobValue) v).unpack(er);
                            break;
                }
                case 17: { // file
                            // File values always finish through completeBlobFileDownload and skip
                            // the save_id step below, whatever their unpack does.
                            BlobFileValue blob_file_v = (BlobFileValue) v;
                            blob_file_v.unpack(er);
                            need_row_update = true;
                            // In this case we don't expect to ever call
                            // completeBlobDownload!
                            persistence.completeBlobFileDownload(this, save_id, table);
                            continue;
                }
                default: {
                    continue;
                }
            }
// A non-zero result is registered with the persistence layer.
            if (unpack_result != 0) {
                persistence.completeBlobDownload(this, unpack_result, save_id);
                // save_id is a local copy, so the step only affects later columns in this call:
                // with two BLOBs both returning non-zero, the first is registered at save_id and
                // the second at save_id + 4.
                save_id += 4;
            }
            need_row_update = true;
        }
        return need_row_update;
    }
}
