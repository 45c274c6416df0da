// Part of the stand-in sync server for tests and local runs (see SyncServer): reads the
// database's packed rows as the client uploads them and keeps their bytes for the download.
package syncserver;

import com.welredex.ml16.uljprotocol.HexSupport;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.time.LocalDateTime;
import java.util.UUID;

/**
 * Unlike a real sync server, which stores uploaded values in its consolidated database, this stub
 * decodes values only as far as rows() and row keys need them. It keeps the packed bytes it read
 * so that the download can send them again unchanged. Numeric, zoned timestamp and geometry values
 * become descriptive strings, and one timestamp type becomes a packed number rather than a typed
 * value.
 */
final class RowCodec {
    /** Minutes of 1900-01-01 00:00 in the client's timestamp encoding. */
    static final long BASE_MINUTES = 0x3B8EDEC0L;
    static final LocalDateTime BASE = LocalDateTime.of(1900, 1, 1, 0, 0);

    /** A column of a consolidated table, as the TABLES command describes it. */
    static final class Column {
        int domain, size, scale;
        boolean pk, nullable;

        boolean sameAs(Column c) {
            return domain == c.domain && size == c.size && scale == c.scale && pk == c.pk && nullable == c.nullable;
        }
    }

    /** One packed row: the basic row, the LOB chunk streams after it, its key and its values. */
    static final class Row {
        byte[] basic;
        byte[] lobs;
        /** prefix + primary key values: what a download delete carries. */
        byte[] keyBytes;
        String key;
        Object[] values;
    }

    static int prefixBits(Column c) {
        int d = c.domain;
        boolean bit = d == 1 || d == 2 || d == 20 || d == 16 || d == 26 || d == 24;
        return (c.nullable ? 1 : 0) + (bit ? 1 : 0);
    }

    static boolean isLob(Column c) {
        return c.domain == 10 || c.domain == 12 || c.domain == 17;
    }

    /** Reads one row; LOB chunk streams follow the basic row unless the row is an upload delete. */
    static Row read(InputStream src, Column[] cols, boolean withLobs) throws IOException {
        int bits = 0;
        for (Column c : cols) {
            bits += prefixBits(c);
        }
        Recorder in = new Recorder(src);
        byte[] prefix = in.bytes((bits + 7) / 8);
        Row row = new Row();
        row.values = new Object[cols.length];
        boolean[] present = new boolean[cols.length];
        int bit = 0, keyBits = 0, keyEnd = 0;
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < cols.length; i++) {
                Column c = cols[i];
                if (c.pk != (pass == 0)) {
                    continue;
                }
                if (c.nullable && bit(prefix, bit++)) {
                    continue;
                }
                present[i] = true;
                switch (c.domain) {
                    case 10: case 12: case 17:
                        break;
                    case 1: case 2: case 20: {
                        long v = in.varint();
                        row.values[i] = bit(prefix, bit++) ? -v : v;
                        break;
                    }
                    case 19: case 21: case 22: case 23:
                        row.values[i] = in.varint();
                        break;
                    case 24:
                        row.values[i] = bit(prefix, bit++);
                        break;
                    case 4:
                        row.values[i] = Float.intBitsToFloat((int)in.fixed(4));
                        break;
                    case 5:
                        row.values[i] = Double.longBitsToDouble(in.fixed(8));
                        break;
                    case 3: {
                        int count = in.u8();
                        int expSign = in.u8();
                        row.values[i] = "numeric:" + expSign + ":" + HexSupport.hex(in.bytes(count), count);
                        break;
                    }
                    case 9:
                        row.values[i] = utf8(in.bytes((int)in.varint()));
                        break;
                    case 11:
                        row.values[i] = in.bytes((int)in.varint());
                        break;
                    case 6:
                        row.values[i] = BASE.plusMinutes(in.varint() - BASE_MINUTES).toLocalDate();
                        break;
                    case 13: {
                        long micros = in.varint();
                        row.values[i] = BASE.plusMinutes(in.varint() - BASE_MINUTES).plusNanos(micros * 1000);
                        break;
                    }
                    case 14:
                    case 26: {
                        long zone = c.domain == 26 ? in.varint() : 0;
                        if (c.domain == 26 && bit(prefix, bit++)) {
                            zone = -zone;
                        }
                        long micros = in.varint();
                        long mins = in.varint();
                        row.values[i] = c.domain == 14 ? (Object)(mins << 32 | micros)
                            : BASE.plusMinutes(mins - BASE_MINUTES).plusNanos(micros * 1000) + " zone " + zone;
                        break;
                    }
                    case 29: {
                        byte[] b = in.bytes(16);
                        row.values[i] = new UUID(be(b, 0), be(b, 8));
                        break;
                    }
                    case 16: {
                        long srid = in.varint();
                        srid = bit(prefix, bit++) ? -srid : srid;
                        in.varint();
                        in.varint();
                        in.bytes(21);
                        row.values[i] = "geometry srid " + srid;
                        break;
                    }
                    default:
                        throw new IOException("unsupported column type " + c.domain);
                }
            }
            if (pass == 0) {
                keyBits = bit;
                keyEnd = in.recorded.size();
            }
        }
        row.basic = in.recorded.toByteArray();
        row.keyBytes = java.util.Arrays.copyOf(row.basic, keyEnd);
        StringBuilder key = new StringBuilder();
        for (int b = 0; b < keyBits; b++) {
            key.append(bit(prefix, b) ? '1' : '0');
        }
        row.key = key.append(':').append(HexSupport.hex(row.basic, keyEnd, prefix.length)).toString();
        in.recorded.reset();
        if (withLobs) {
            for (int i = 0; i < cols.length; i++) {
                if (isLob(cols[i]) && present[i]) {
                    ByteArrayOutputStream content = new ByteArrayOutputStream();
                    for (int len; (len = (int)in.fixed(2)) != 0;) {
                        content.write(in.bytes(len));
                    }
                    row.values[i] = cols[i].domain == 10 ? (Object)utf8(content.toByteArray()) : content.toByteArray();
                }
            }
        }
        row.lobs = in.recorded.toByteArray();
        return row;
    }

    private static boolean bit(byte[] prefix, int bit) {
        return (prefix[bit / 8] & (1 << (bit & 7))) != 0;
    }

    private static long be(byte[] b, int off) {
        long v = 0;
        for (int i = 0; i < 8; i++) {
            v = v << 8 | (b[off + i] & 0xff);
        }
        return v;
    }

    /** Decodes the one to three byte UTF-8 the database writes. */
    static String utf8(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < b.length;) {
            int c = b[i++] & 0xff;
            if (c >= 0xe0) {
                c = (c & 0x0f) << 12 | (b[i++] & 0x3f) << 6 | (b[i++] & 0x3f);
            } else if (c >= 0x80) {
                c = (c & 0x1f) << 6 | (b[i++] & 0x3f);
            }
            s.append((char)c);
        }
        return s.toString();
    }

    /** Reads from the row stream and keeps what it read. */
    private static final class Recorder {
        final InputStream in;
        final ByteArrayOutputStream recorded = new ByteArrayOutputStream();

        Recorder(InputStream in) {
            this.in = in;
        }

        int u8() throws IOException {
            int b = in.read();
            if (b < 0) {
                throw new EOFException("row ends early");
            }
            recorded.write(b);
            return b;
        }

        byte[] bytes(int n) throws IOException {
            byte[] b = in.readNBytes(n);
            if (b.length < n) {
                throw new EOFException("row ends early");
            }
            recorded.write(b, 0, n);
            return b;
        }

        long fixed(int n) throws IOException {
            long v = 0;
            for (int i = 0; i < n; i++) {
                v = v << 8 | u8();
            }
            return v;
        }

        long varint() throws IOException {
            long v = 0;
            for (int shift = 0;; shift += 7) {
                int b = u8();
                v |= (long)(b & 0x7f) << shift;
                if ((b & 0x80) == 0) {
                    return v;
                }
            }
        }
    }
}
