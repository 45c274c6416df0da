// Part of the stand-in sync server for tests and local runs (see SyncServer): the in-memory
// consolidated database - users, consolidated tables with change stamps and deleted keys, and
// per remote id and publication the last committed upload.
package syncserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

final class SyncStore {
    static final class Table {
        final RowCodec.Column[] cols;
        final LinkedHashMap<String, Stamped> rows = new LinkedHashMap<>();
        final LinkedHashMap<String, Stamped> deleted = new LinkedHashMap<>();

        Table(RowCodec.Column[] cols) {
            this.cols = cols;
        }
    }

    static final class Stamped {
        final RowCodec.Row row;
        final long stamp;

        Stamped(RowCodec.Row row, long stamp) {
            this.row = row;
            this.stamp = stamp;
        }
    }

    /** One uploaded operation: 1 insert or new image (old set for an update), 2 delete. */
    static final class Change {
        Table table;
        int op;
        RowCodec.Row row, old;
    }

    private final Map<String, String[]> _users = new HashMap<>(); // name -> {password, state}
    private final Map<String, Table> _tables = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private final Map<String, Long> _progress = new HashMap<>();
    private long _lastStamp;

    /** user:password[:expired|:expiring] */
    synchronized void addUser(String spec) {
        String[] p = spec.split(":", 3);
        _users.put(p[0], new String[] {p.length > 1 ? p[1] : "", p.length > 2 ? p[2] : ""});
    }

    /** Returns {status, message}: 1 valid, 2 valid but expires soon, 3 expired, 4 invalid. */
    synchronized Object[] authenticate(String user, String password, String newPassword) {
        String[] u = _users.get(user);
        if (u == null || !u[0].equals(password == null ? "" : password)) {
            return new Object[] {4, "invalid user id or password"};
        }
        if (newPassword != null) {
            u[0] = newPassword;
            u[1] = "";
            return new Object[] {1, "password changed"};
        }
        if (u[1].equals("expired")) {
            return new Object[] {3, "password expired"};
        }
        return u[1].equals("expiring") ? new Object[] {2, "password expires soon"} : new Object[] {1, ""};
    }

    /** Creates the consolidated table, or checks that the client's description matches it. */
    synchronized Table defineTable(String name, RowCodec.Column[] cols) throws IOException {
        Table t = _tables.get(name);
        if (t == null) {
            t = new Table(cols);
            _tables.put(name, t);
            return t;
        }
        boolean same = t.cols.length == cols.length;
        for (int i = 0; same && i < cols.length; i++) {
            same = t.cols[i].sameAs(cols[i]);
        }
        if (!same) {
            throw new IOException("table " + name + " does not match the consolidated table");
        }
        return t;
    }

    /** A new download time: minutes<<32 | microseconds, local time, always increasing. */
    synchronized long now() {
        LocalDateTime n = LocalDateTime.now();
        long mins = RowCodec.BASE_MINUTES + Duration.between(RowCodec.BASE, n).toMinutes();
        long stamp = mins << 32 | (n.getSecond() * 1000000L + n.getNano() / 1000);
        _lastStamp = Math.max(stamp, _lastStamp + 1);
        return _lastStamp;
    }

    /** Applies an upload at once; returns {stamp, rowsIgnored}. */
    synchronized long[] apply(List<Change> changes, String remoteId, List<String> pubs, long cookie) {
        long stamp = now();
        long ignored = 0;
        for (Change c : changes) {
            Table t = c.table;
            if (c.op == 2) {
                if (t.rows.remove(c.row.key) == null) {
                    ignored = 1;
                }
                t.deleted.put(c.row.key, new Stamped(c.row, stamp));
                continue;
            }
            if (c.old != null && !c.old.key.equals(c.row.key) && t.rows.remove(c.old.key) != null) {
                t.deleted.put(c.old.key, new Stamped(c.old, stamp));
            }
            t.deleted.remove(c.row.key);
            t.rows.put(c.row.key, new Stamped(c.row, stamp));
        }
        for (String pub : pubs) {
            _progress.put(remoteId + '\0' + pub, cookie);
        }
        return new long[] {stamp, ignored};
    }

    /** The last committed upload of this remote id and publication, or otherwise. */
    synchronized long committed(String remoteId, String pub, long otherwise) {
        Long v = _progress.get(remoteId + '\0' + pub);
        return v == null ? otherwise : v;
    }

    /**
     * The DOWNLOAD payload: the new download time, then per table the rows changed after
     * since[i] (op 1) and the keys deleted after it (op 2), skipping the changes stamped skip.
     */
    synchronized byte[] download(List<Table> tables, long[] since, long skip) throws IOException {
        ByteArrayOutputStream rows = new ByteArrayOutputStream();
        long count = 0;
        for (int i = 0; i < tables.size(); i++) {
            Table t = tables.get(i);
            for (Stamped s : t.deleted.values()) {
                if (s.stamp > since[i] && s.stamp != skip) {
                    rows.write(2);
                    rows.write(s.row.keyBytes);
                    count++;
                }
            }
            for (Stamped s : t.rows.values()) {
                if (s.stamp > since[i] && s.stamp != skip) {
                    rows.write(1);
                    rows.write(s.row.basic);
                    rows.write(s.row.lobs);
                    count++;
                }
            }
            rows.write(0);
        }
        long now = now();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.writeInt((int)(now >>> 32));
        out.writeInt((int)now);
        out.writeInt(0);
        out.writeLong(count);
        rows.writeTo(out);
        return b.toByteArray();
    }

    /** The decoded rows of a consolidated table (null if there is no such table). */
    synchronized List<Object[]> rows(String table) {
        Table t = _tables.get(table);
        if (t == null) {
            return null;
        }
        List<Object[]> list = new ArrayList<>();
        for (Stamped s : t.rows.values()) {
            list.add(s.row.values);
        }
        return list;
    }
}
