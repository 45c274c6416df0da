/*
 * Serializes sync rows into the compact rowpack wire format and parses them back from a protocol
 * response. On the write side, writeRowpack walks tables and rows. For each row, writeRow emits an
 * opcode byte, then a prefix of null and negative bits, then the non-blob values as 7-bit
 * variable-length integers or length-prefixed strings, and last the blob streams. Passing a null
 * stream runs the same walk only to count bytes. On the read side, receiveRow skips transaction
 * boundaries, dispatches on the opcode, and uses the prefix bits so receiveColumn can restore
 * nulls and signs. All log output is silenced at the default level of zero.
 */
package com.welredex.ml16.uljprotocol;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Row packer/unpacker component for sync.
 */
public class RowPacker {

    /**
     * Write the specified rowpack to the specified output stream.
     * With a null stream only the packed length is computed.
     *
     * @return the number of bytes of the packed rowpack
     */
    public static int writeRowpack(DataOutputStream out, RowpackData rowpack)
        throws IOException
    {
        // The byte count is built the same way whether or not out is null, so a sizing pass and a
        // real write agree; RowpackTableDataCommand.getTotalSize relies on this.
        int len = 0;
        for (int t = 0, numTables = rowpack.getNumTables(); t < numTables; t++) {
            for (int r = 0, numRows = rowpack.getNumRows(t); r < numRows; r++) {
                len += writeRow(out, rowpack.getRow(t, r));
            }

            // end of table marker
            if (out != null) {
                // A zero byte closes every table, including one with no rows, so a rowpack of two
                // empty tables is exactly two bytes.
                out.writeByte(0);
            }
            len++;
        }
        return len;
    }

    /**
     *  Write the specified row to the specified output stream.
     *  With a null stream only the packed length is computed.
     *
     *  @return the number of bytes of the packed row
     */
    private static int writeRow(DataOutputStream out, SyncRow row)
        throws IOException
    {
        // Starts at 1 to count the opcode byte written below.
        int len = 1;
        int cmd = row.getOpcode();
        if (out != null) {
            out.writeByte(cmd);
        }

        int cols = row.getColumnCount();
        // The prefix has one bit per nullable column and one per signed column whose value is
        // present, packed low bit first; len counts it even on a sizing pass, where it is never
        // built.
        int prefixLen = row.getPrefixSize();
        len += prefixLen;

        if (prefixLen > 0 && out != null) {
            // A fresh array is all zero, so bitSet with false only moves the bit index forward;
            // what matters is that this bit order matches the order receiveInsertRow reads back.
            byte[] prefix = new byte[prefixLen];
            int bit = 0;
            debug("prefix size = " + prefixLen);

            for (int i = 0; i < cols; i++) {
                SyncColumn c = row.getColumn(i);

                boolean delim = false;
                if (c.isNullable()) {
                    delim = row.isNull(i);

                    debug("Column " + i +" isNull=" + delim);
                    bitSet(prefix, bit++, delim);
                }

                // A null column gets no sign bit, so a nullable signed column uses one bit when
                // null and two when present; for -5 the null bit is 0, the sign bit is 1, and the
                // magnitude 5 is written later.
                if (!delim && c.getType().isSigned()) {
                    delim = (row.getLong(i) < 0);

                    debug("Column " + i +" isNeg=" + delim);
                    bitSet(prefix, bit++, delim);
                }
            }
            out.write(prefix, 0, prefixLen);
        }

        for (int i = 0; i < cols; i++) {
            SyncColumn c = row.getColumn(i);
            // A null column adds nothing to the body; its only trace is its prefix bit.
            if (!c.isNullable() || !row.isNull(i)) {
                SyncType t = c.getType();
                if (t.isBlob()) {
                    // blobs are written after all other columns
                }
                else if (t.isString()) {
                    debug("Sending column " + i + " string " + row.getString(i));
                    len += writePackedString(out, row.getString(i));
                }
                else if (t.isInteger()) {
                    debug("Sending column " + i + " long " + row.getLong(i));
                    len += writePackedLong(out, row.getLong(i));
                }
                else if (t.isTimestamp()) {
                    long time = row.getLong(i);

                    debug("Sending column " + i + " timestamp " + time);
                    // The 64-bit value goes out as two packed 32-bit halves. Subtracting (int)time
                    // before the shift offsets the reader's sign extension of the low half: for
                    // time 0x80000000 the halves are 0x80000000 and 1, and receiveColumn computes
                    // -2^31 + 2^32, which gives back 0x80000000.
                    len += writePackedLong(out, time & 0xFFFFFFFFL);
                    len += writePackedLong(out, ((time - (int)time) >>> 32) & 0xFFFFFFFFL);
                }
                else if (t.isBinary()) {
                    byte[] binary = row.getBytes(i);
                    int bytelen = (binary != null) ? binary.length : 0;
                    debug("Sending column " + i + " binary of length " + len);
                    // The length goes first; a null array is sent as length 0 with no bytes after
                    // it.
                    len += writePackedLong(out, bytelen);
                    if (out != null && bytelen > 0) {
                        out.write(binary, 0, bytelen);
                    }
                    len += bytelen;
                }
                else if (t.isUUID()) {
                    byte[] uuid = row.getBytes(i);
                    int bytelen = (uuid != null) ? uuid.length : 0;
                    debug("Sending column " + i + " uuid of length " + len);
                    // UUID bytes are written raw with no length, while receiveColumn always reads
                    // exactly 16, so the value has to be 16 bytes long for the stream to stay
                    // aligned.
                    if (out != null && bytelen > 0) {
                        out.write(uuid, 0, bytelen);
                    }
                    len += bytelen;
                }
                else {
                    throw new IOException("Unsupported type " + t.getDomain());
                }
            }
        }

        int blobs = row.getBlobCount();
        // Blob data follows all other column values. Delete rows never carry blob data, but the
        // else branch still closes their blob streams.
        if (cmd != SyncRow.SS_OPCODE_DELETE && blobs != 0) {
            debug("Writing blobs");

            // blobs is decremented at every blob column, null or not, so the loop ends right after
            // the last blob column instead of scanning the rest.
            for (int i = 0; blobs > 0 && i < cols; i += 1) {
                SyncColumn c = row.getColumn(i);
                boolean isBlob = c.getType().isBlob();
                if (isBlob) --blobs;

                if (c.isNullable() && row.isNull(i)) {
                    debug("Column " + i + " is null, skipping");
                }
                else if (isBlob) {
                    DBBlobInputStream is = (DBBlobInputStream)row.getObject(i);
                    try {
                        if (out == null) {
                            // On a sizing pass only the stream's reported sync length is added.
                            len += is.getSyncLength();
                        }
                        else {
                            len += is.read(out);
                        }
                    }
                    catch (IOException e) {
                        // When one blob fails, the streams of the later non-null blob columns are
                        // closed before the exception is rethrown; the finally block closes the
                        // current one, and earlier ones were closed in their own iterations.
                        for (int j = i + 1; j < cols; j++) {
                            SyncColumn cj = row.getColumn(j);
                            if (cj.getType().isBlob() && (!cj.isNullable() || !row.isNull(j))) {
                                ((DBBlobInputStream)row.getObject(j)).close();
                            }
                        }
                        throw e;
                    }
                    finally {
                        is.close();
                    }
                }
            }
        }
        else {
            // blobs is not decremented here, so a row with any blobs has every column checked;
            // with zero blobs the loop does not run.
            for (int i = 0; blobs > 0 && i < cols; i += 1) {
                SyncColumn c = row.getColumn(i);
                if (c.getType().isBlob() && (!c.isNullable() || !row.isNull(i))) {
                    DBBlobInputStream is = (DBBlobInputStream)row.getObject(i);
                    is.close();
                }
            }
        }
        return len;
    }

    /**
     * Writes an unsigned 16-bit byte count followed by the UTF8Support encoding and returns that
     * count plus 2; the size loop runs even for a null stream, so sizing and writing return the
     * same value.
     */
    public static int writeName(DataOutputStream out, String s)
        throws IOException
    {
        int len = 0;
        for (int j = 0; j < s.length(); j++) {
            len += UTF8Support.size(s.charAt(j));
        }

        if (out != null) {
            char[] c = s.toCharArray();
            int n = s.length();

            byte[] buffer = new byte[len];

            // len is reset to 0 and reused as the write offset, so after the loop it again holds
            // the encoded length written by writeShort.
            for (int i = len = 0; i < n; i++) {
                len = UTF8Support.encode(c[i], buffer, len);
            }

            out.writeShort(len);
            out.write(buffer, 0, len);
        }

        return 2 + len;
    }

    /**
     * Writes the magnitude seven bits at a time, lowest group first, setting the high bit on every
     * byte but the last; the sign travels in the row prefix instead. For 300 the bytes are 0xAC
     * and 0x02, and 2 is returned.
     */
    public static int writePackedLong(DataOutputStream out, long value)
        throws IOException
    {

        int size = 0;

        if (value < 0) {
            value = -value;
        }

        // The do-while still writes zero as a single 0x00 byte.
        do {
            ++size;
            byte b = (byte)(value & 0x7F);
            value >>>= 7;

            if (value != (long)0) {
                b |= 128;
            }

            if (out != null) {
                out.write(b);
            }
        }
        while (value != (long)0);

        return size;
    }

    public static int writePackedString(DataOutputStream out, String s)
        throws IOException
    {
        int size = UTF8Support.size(s);
        // A string is its packed UTF-8 byte count followed by the bytes, and the returned length
        // counts both.
        int len  = size + writePackedLong(out, size);
        if (out != null) {
            UTF8Support.encode(s, out);
        }

        return len;
    }


    // Packet opcodes
    static final int OPCODE_ROW_INSERT = 1;
    static final int OPCODE_ROW_DELETE = 2;
    static final int OPCODE_RETURN_CODE = 5;
    /**
     * A boundary opcode is followed by a four-byte value that both readers skip.
     */
    static final int OPCODE_XID_BOUNDARY = 4;
    static final int OPCODE_LOG_PUBLISH = 7;

    /**
     * Returns the opcode so the caller can tell inserts and deletes from other records. An opcode
     * missing from the switch is returned without reading anything after it, and a return code
     * never returns because readSQLError throws.
     */
    public static int receiveRow(SyncRow row, SyncTable table, ProtocolResponse response) throws IOException {
        byte cmd = 0;

        // Any run of boundary records is consumed here, so the returned opcode is never 4.
        while ((cmd = response.readByte()) == OPCODE_XID_BOUNDARY) {
            response.readUInt32();
        }

        switch (cmd) {
        case OPCODE_ROW_INSERT:
            receiveInsertRow(response, row, table);
            break;

        case OPCODE_ROW_DELETE:
            receiveDeleteRow(response, row, table);
            break;

        case OPCODE_RETURN_CODE:
            readSQLError(response);
            break;

        case OPCODE_LOG_PUBLISH:
            {
                int warn = response.readUInt16();
                warn("warning = " + warn);
            }
            break;
        }

        return cmd;
    }

    private static void receiveDeleteRow(ProtocolResponse response, SyncRow row, SyncTable table) throws IOException {
        // A delete carries only primary key values, stored at the table positions given by
        // getPrimaryColumns; other columns keep whatever reset gave them.
        row.reset(table.getColumns());
        int cols = table.getPrimaryColumnCount();
        int prefixLen = row.getPrefixSize();
        int[] pcols = table.getPrimaryColumns();

        debug("Receiving row with " + cols + " columns (delete)");
        int b = 0;

        // Primary key columns are never nullable, so these prefix bits are sign bits only, one per
        // signed key column in key order.
        byte[] prefix = row.getPrefix(prefixLen);
        if (prefixLen > 0) {
            response.readBytes(prefixLen, prefix);
        }

        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < cols; i += 1) {
            SyncColumn c = table.getColumn(pcols[i]);
            boolean delim = false;

            SyncType t = c.getType();
            if (t.isSigned()) {
                delim = bitIsOn(prefix, b++);
            }

            receiveColumn(response, row, pcols[i], t, delim, buffer);
        }
    }

    private static void receiveColumn(ProtocolResponse response, SyncRow row, int i, SyncType t,
                                      boolean delim, StringBuffer buffer)
        throws IOException
    {
        // Clearing first lets one StringBuffer serve every string column of the row.
        if (t.isString()) {
            buffer.setLength(0);
            row.setObject(i, readPackedString(response, buffer).toString());

            debug("Setting column " + i + " to string " + row.getString(i));
        }
        else if (t.isInteger()) {
            long value = readPackedLong(response);
            // delim is the prefix sign bit; the packed value is always the magnitude.
            if (delim) {
                value = -value;
            }
            row.setLong(i, value);

            debug("Setting column " + i + " to long " + value);
        }
        else if (t.isTimestamp()) {
            // Casting each half to int sign-extends it, which the high half written by writeRow
            // already allows for.
            long low  = (long)((int)readPackedLong(response));
            long high = (long)((int)readPackedLong(response));

            low += high << 32;
            row.setLong(i, low);

            debug("Setting column " + i + " to timestamp " + low);
        }
        else if (t.isBinary()) {
            int bytelen = (int)readPackedLong(response);
            byte[] binary = null;
            // A zero length leaves the column null rather than an empty array.
            if (bytelen > 0) {
                binary = readByteArray(response, bytelen);
            }
            row.setObject(i, binary);

            debug("Setting column " + i + " to byte array of length " + ((binary != null) ? binary.length : 0));
        }
        else if (t.isUUID()) {
            // A UUID is always read as exactly 16 bytes with no length before it.
            row.setObject(i, response.readBytes(16));
            debug("Setting column " + i + " to uuid ");
        }
        else {
            throw new IOException("Unsupported type " + t.getDomain());
        }
    }

    private static void receiveInsertRow(ProtocolResponse response, SyncRow row, SyncTable table) throws IOException {
        row.reset(table.getColumns());
        int cols = table.getColumnCount();
        int prefixLen = row.getPrefixSize();

        debug("Receiving row with " + cols + " columns (insert)");
        int b = 0;
        // The whole prefix comes before any value, so it is read first.
        byte[] prefix = response.readBytes(prefixLen);
        StringBuffer buffer = new StringBuffer();

        for (int i = 0; i < cols; i += 1) {
            SyncColumn c = table.getColumn(i);
            boolean delim = false;
            // This assigns delim as well as testing it; a null column uses one bit and skips its
            // sign bit, as in writeRow.
            if (c.isNullable() && (delim = bitIsOn(prefix, b++) == true)) {
                debug("Setting column " + i + " to null");
                row.setObject(i, null);
                continue;
            }

            SyncType t = c.getType();
            if (t.isSigned()) {
                delim = bitIsOn(prefix, b++);
            }
            else {
                delim = false;
            }

            // Blob columns are skipped here, but their bits were still consumed above, so the bit
            // index stays in step with the writer.
            if (!t.isBlob()) {
                receiveColumn(response, row, i, t, delim, buffer);
            }
        }

        int blobs = table.getBlobCount();
        if (blobs == 0) {
            // no blobs to read
        } else {
            debug("Reading blobs");
            // The prefix is walked again from bit 0 only to find which blob columns are null; a
            // present signed column's sign bit is stepped over with ++b.
            b = 0;
            for (int i = 0; blobs > 0 && i < cols; i += 1) {
                SyncColumn c = table.getColumn(i);

                SyncType t = c.getType();
                boolean isBlob = t.isBlob();
                if (isBlob) --blobs;

                if (c.isNullable() && bitIsOn(prefix, b++)) {
                    debug("Column " + i + " is null, skipping");
                }
                else {
                    if (t.isSigned()) {
                        ++b;
                    }

                    if (isBlob) {
                        // A present blob column is given the response input stream rather than a
                        // byte array; the blob bytes after the column values are not read here.
                        row.setObject(i, response.getResponseInputStream());
                    }
                }
            }
        }
    }

    private static final int READ_CHUNK_SIZE = 4096;

    /**
     * Read a byte array of the given length, growing the result as the
     * bytes arrive rather than allocating the full length up front.
     */
    private static byte[] readByteArray(ProtocolResponse response, int len) throws IOException {
        // Lengths up to 4096 are read in one call; larger ones go in 4096-byte pieces, so 10000
        // bytes arrive as 4096, 4096 and 1808.
        if (len <= READ_CHUNK_SIZE) {
            return response.readBytes(len);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(READ_CHUNK_SIZE);
        byte[] chunk = new byte[READ_CHUNK_SIZE];
        while (len > 0) {
            int n = Math.min(len, READ_CHUNK_SIZE);
            response.readBytes(n, chunk);
            bytes.write(chunk, 0, n);
            len -= n;
        }
        return bytes.toByteArray();
    }

    /**
     * Always throws: reads a 16-bit SQL code and a short string and reports them as an IOException
     * with the message "[code] msg".
     */
    static void readSQLError(ProtocolResponse response) throws IOException {
        int sqlCode = response.readUInt16();
        String msg = response.readSmallString();

        error("sqlCode = " + sqlCode);
        error("msg = " + msg);
        throw new IOException("[" + sqlCode + "] " + msg);
    }

    /**
     * Inverse of writePackedLong: it adds each byte's low seven bits at shifts growing by 7 and
     * stops at the first byte without its high bit, so 0xAC 0x02 gives 44 + (2 << 7) = 300.
     */
    public static long readPackedLong(ProtocolResponse response) throws IOException {
        long value = 0;
        int shift = 0;
        for (;;) {
            byte b = response.readByte();
            byte b2 = (byte)(b & 127);
            value += (long)b2 << shift;

            // b equals b2 exactly when the continuation bit was clear.
            if (b == b2) {
                break;
            }

            shift += 7;
        }

        return value;
    }

    public static StringBuffer readPackedString(ProtocolResponse response, StringBuffer buffer)
        throws IOException
    {
        long len = readPackedLong(response);
        // len is the UTF-8 byte count written by writePackedString, not a character count.
        UTF8Support.decode(buffer, response.getResponseInputStream(), len);
        return buffer;
    }

    /**
     * Single-bit masks indexed by bit position within a byte; bit_clear holds their complements.
     */
    private final static byte[] bit_mask = {
        0x01, 0x02, 0x04, 0x08,  0x10, 0x20, 0x40, (byte)0x80
    };

    private final static byte[] bit_clear = {
        (byte)0xFE, (byte)0xFD, (byte)0xFB, (byte)0xF7,
        (byte)0xEF, (byte)0xDF, (byte)0xBF, 0x7F
    };

    /**
     * Bit n is in byte n / 8 at position n % 8, low bit first, so bit 10 is mask 0x04 in byte 1.
     */
    private static void bitSet(byte[] buf, int bitNumber, boolean onOrOff) {
        int byteNumber = bitNumber / 8;
        bitNumber &= 0x07;
        if (onOrOff) {
            buf[byteNumber] |= bit_mask[bitNumber];
        }
        else {
            buf[byteNumber] &= bit_clear[bitNumber];
        }
    }

    private static boolean bitIsOn(byte[] buf, int bitNumber) {
        byte b = buf[bitNumber / 8];
        return (0 != (b & bit_mask[bitNumber & 0x07])) ? true : false;
    }

    //=============================================================================

    private static int s_logLevel = 0;

    /**
     * Each level enables its own messages and all lower ones: 1 errors, 2 warnings, 3 info, 4
     * debug. Errors and warnings go to standard error, the rest to standard output.
     */
    private static void error(String str) {
        if (s_logLevel < 1) {
            return;
        }
        System.err.println("E.[MLSYNC] " + str);
    }

    private static void warn(String str) {
        if (s_logLevel < 2) {
            return;
        }
        System.err.println("W.[MLSYNC] " + str);
    }

    private static void info(String str) {
        if (s_logLevel < 3) {
            return;
        }
        System.out.println("I.[MLSYNC] " + str);
    }

    private static void debug(String str) {
        if (s_logLevel < 4) {
            return;
        }
        System.out.println("D.[MLSYNC] " + str);
    }

}
