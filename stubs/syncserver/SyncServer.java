// Stand-in sync server for tests and local runs: it speaks the client's sync protocol
// (ml16/uljprotocol, see the wire format in ProtocolStream/ProtocolCommand) over HTTP or HTTPS on
// localhost and keeps the consolidated database in memory (SyncStore).
//   java -cp target/classes syncserver.SyncServer [--tls keystore.p12 storepass] [--files dir] port user:password[:expired|:expiring] ...
// Port 0 picks a free port; the port used is printed.
package syncserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Unlike a real sync server, this one listens on localhost only. It holds its sessions and
 * consolidated data in this process alone, so everything is lost when it stops.
 */
public final class SyncServer {
    private final HttpServer _http;
    private final SyncStore _store = new SyncStore();
    private final FileTransferService _files;
    private final Map<String, Session> _sessions = new ConcurrentHashMap<>();

    /** Starts a server on localhost; tls null for plain HTTP, files null for no file transfer. */
    public static SyncServer start(int port, SSLContext tls, File files, String... users) throws IOException {
        return new SyncServer(port, tls, files, users);
    }

    private SyncServer(int port, SSLContext tls, File files, String[] users) throws IOException {
        for (String u : users) {
            _store.addUser(u);
        }
        _files = new FileTransferService(files);
        InetSocketAddress address = new InetSocketAddress("localhost", port);
        if (tls != null) {
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(tls));
            _http = https;
        } else {
            _http = HttpServer.create(address, 0);
        }
        _http.createContext("/", this::exchange);
        _http.start();
    }

    public int getPort() {
        return _http.getAddress().getPort();
    }

    public void stop() {
        _http.stop(0);
    }

    /** The decoded rows of a consolidated table, null if there is none. */
    public List<Object[]> rows(String table) {
        return _store.rows(table);
    }

    /** An SSL context from a PKCS12 or JKS key store holding the server key. */
    public static SSLContext tls(File keyStore, String password) throws Exception {
        KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, password.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    public static void main(String[] args) throws Exception {
        SSLContext tls = null;
        File files = null;
        int a = 0;
        for (; a < args.length && args[a].startsWith("--"); a++) {
            if (args[a].equals("--tls")) {
                tls = tls(new File(args[a + 1]), args[a + 2]);
                a += 2;
            } else if (args[a].equals("--files")) {
                files = new File(args[++a]);
            } else {
                a = args.length;
            }
        }
        if (a >= args.length) {
            System.err.println("usage: syncserver.SyncServer [--tls keystore storepass] [--files dir] port user:password[:expired|:expiring] ...");
            System.exit(2);
        }
        String[] users = java.util.Arrays.copyOfRange(args, a + 1, args.length);
        SyncServer server = start(Integer.parseInt(args[a]), tls, files, users);
        System.out.println("sync server listening on localhost:" + server.getPort() + (tls != null ? " (https)" : ""));
    }

    // ------------------------------------------------------------------
    // HTTP
    // ------------------------------------------------------------------

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String id = ex.getRequestHeaders().getFirst("ml-session-id");
            if (id == null) {
                id = ex.getRequestHeaders().getFirst("ml-session-id-from-client");
            }
            if (id == null) {
                id = UUID.randomUUID().toString();
            }
            Session s = _sessions.computeIfAbsent(id, k -> new Session());
            byte[] answer;
            synchronized (s) {
                s.feed(ex.getRequestBody().readAllBytes());
                answer = s.outbox.toByteArray();
                s.outbox.reset();
                if (s.ended) {
                    _sessions.remove(id);
                }
            }
            ex.getResponseHeaders().set("ml-session-id", id);
            String requestNo = ex.getRequestHeaders().getFirst("ml-request-no");
            if (requestNo != null) {
                ex.getResponseHeaders().set("ml-request-no", requestNo);
            }
            ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
            ex.sendResponseHeaders(200, answer.length > 0 ? answer.length : -1);
            if (answer.length > 0) {
                try (OutputStream out = ex.getResponseBody()) {
                    out.write(answer);
                }
            }
        } finally {
            ex.close();
        }
    }

    // ------------------------------------------------------------------
    // protocol types shared with FileTransferService
    // ------------------------------------------------------------------

    /** A complete command: id, handle and a reader over its payload. */
    static final class Command extends DataInputStream {
        final int id, handle;

        Command(int id, int handle, byte[] payload) {
            super(new ByteArrayInputStream(payload));
            this.id = id;
            this.handle = handle;
        }

        int u8() throws IOException { return readUnsignedByte(); }
        int u16() throws IOException { return readUnsignedShort(); }
        long u32() throws IOException { return readInt() & 0xffffffffL; }
        long u64() throws IOException { return readLong(); }
        String str() throws IOException { return readUTF(); }

        byte[] bin() throws IOException {
            byte[] b = new byte[readInt()];
            readFully(b);
            return b;
        }
    }

    /** A response payload under construction. */
    static final class Payload extends DataOutputStream {
        Payload() {
            super(new ByteArrayOutputStream());
        }

        Payload str(String s) throws IOException {
            writeUTF(s);
            return this;
        }

        Payload bin(byte[] b, int len) throws IOException {
            writeInt(len);
            write(b, 0, len);
            return this;
        }

        byte[] bytes() {
            return ((ByteArrayOutputStream)out).toByteArray();
        }
    }

    /** The response frames of the current batch. */
    static final class Reply {
        private final ByteArrayOutputStream _frames = new ByteArrayOutputStream();

        void add(int code, int handle, Payload p) throws IOException {
            add(code, handle, p == null ? new byte[0] : p.bytes());
        }

        void add(int code, int handle, byte[] payload) throws IOException {
            DataOutputStream out = new DataOutputStream(_frames);
            out.writeShort(code);
            out.writeShort(handle);
            out.writeInt(payload.length);
            out.write(payload);
        }
    }

    /** One client session (one ml-session-id). */
    final class Session {
        String user, password, newPassword, remoteId;
        /** 0 until USER_INFO is checked, then the auth status sent. */
        int authStatus;
        boolean authPending, ended, failed;
        /** Free for FileTransferService's per-session state. */
        Object xfer;
        final ByteArrayOutputStream outbox = new ByteArrayOutputStream();
        private Reply _batch = new Reply();
        private byte[] _in = new byte[0];
        private final Map<Integer, Object[]> _partial = new HashMap<>(); // handle -> {id, bytes}
        private String _authMessage = "";
        private int _authHandle;
        private final List<SyncStore.Table> _tables = new ArrayList<>();
        private final List<String> _subs = new ArrayList<>();
        private final Map<Integer, Long> _ldts = new HashMap<>();
        private final List<Object[]> _progress = new ArrayList<>(); // {name, lastConfirmed}
        private ByteArrayOutputStream _rowpack;
        private long _endCookie, _uploadStamp;

        /** Takes a POST body: reassembles command pieces and runs each complete command. */
        void feed(byte[] body) throws IOException {
            byte[] in = new byte[_in.length + body.length];
            System.arraycopy(_in, 0, in, 0, _in.length);
            System.arraycopy(body, 0, in, _in.length, body.length);
            int pos = 0;
            while (in.length - pos >= 2) {
                int size = (in[pos] & 0xff) << 8 | (in[pos + 1] & 0xff);
                if (in.length - pos - 2 < size) {
                    break;
                }
                DataInputStream piece = new DataInputStream(new ByteArrayInputStream(in, pos + 2, size));
                int handle = piece.readUnsignedShort();
                int flags = piece.readUnsignedByte();
                Object[] cmd = _partial.get(handle);
                if ((flags & 1) != 0) {
                    cmd = new Object[] {piece.readUnsignedShort(), new ByteArrayOutputStream()};
                    _partial.put(handle, cmd);
                } else {
                    piece.readInt();
                }
                if (cmd != null) {
                    ((ByteArrayOutputStream)cmd[1]).write(piece.readAllBytes());
                    if ((flags & 2) != 0) {
                        _partial.remove(handle);
                        run(new Command((Integer)cmd[0], handle, ((ByteArrayOutputStream)cmd[1]).toByteArray()));
                    }
                }
                pos += 2 + size;
            }
            _in = java.util.Arrays.copyOfRange(in, pos, in.length);
        }

        private void run(Command c) throws IOException {
            if (c.id == 23) { // FLUSH: the batch's answers, then END_BATCH
                checkAuth(c);
                if (authStatus > 2 && _authHandle == 0) {
                    sendAuth(c.handle);
                }
                _batch.add(1, c.handle, new byte[0]);
                _batch._frames.writeTo(outbox);
                _batch = new Reply();
                _authHandle = 0;
                return;
            }
            if (c.id == 21 || c.id == 22) { // GOODBYE, ABORT_BAD_VERSION
                ended = true;
                return;
            }
            if (failed || c.id == 31) { // after a failure only FLUSH and GOODBYE count
                return;
            }
            try {
                command(c);
            } catch (IOException | RuntimeException e) {
                failed = true;
                Payload error = new Payload();
                error.writeInt(-1); // ERROR: u32 sqlcode, str message
                _batch.add(2, c.handle, error.str(e.getMessage() == null ? e.toString() : e.getMessage()));
            }
        }

        private void checkAuth(Command c) throws IOException {
            if (authPending) {
                authPending = false;
                Object[] r = _store.authenticate(user, password, newPassword);
                authStatus = (Integer)r[0];
                _authMessage = (String)r[1];
                sendAuth(c.handle);
                failed |= authStatus > 2;
            }
        }

        private void sendAuth(int handle) throws IOException {
            Payload p = new Payload();
            p.writeByte(authStatus);
            p.writeInt(authStatus);
            _batch.add(18, handle, p.str(_authMessage));
            _authHandle = handle;
        }

        private void command(Command c) throws IOException {
            switch (c.id) {
                case 1: { // HELLO3
                    c.u32();
                    c.u16();
                    if (c.u16() == 10) {
                        Payload p = new Payload();
                        p.writeInt(1);
                        p.writeInt(1);
                        p.writeShort(0);
                        p.writeShort(0);
                        p.writeShort(0);
                        p.writeLong(0);
                        p.writeLong(0);
                        _batch.add(19, c.handle, p);
                    }
                    return;
                }
                case 2: // USER_INFO
                    user = c.str();
                    password = c.u8() != 0 ? c.str() : null;
                    c.str();
                    remoteId = c.str();
                    authPending = true;
                    return;
                case 3: // SET_AUTH_PARMS: accepted, not used
                case 5: // SET_TIMEOUT: no liveness checks here
                    return;
                case 4: // CHANGE_PASS
                    newPassword = c.str();
                    return;
            }
            checkAuth(c);
            if (failed) {
                return;
            }
            if (authStatus == 0) {
                throw new IOException("command " + c.id + " before USER_INFO");
            }
            switch (c.id) {
                case 11: // ROWPACK_FORMAT
                case 14: // START_ACTIONS
                case 15: // END_ACTIONS
                // Unlike a real server, this stub does nothing on NACK_DOWNLOAD, because the
                // download already counts as committed.
                case 18: // ACK_DOWNLOAD: the download is committed as it is sent
                case 20: // NACK_DOWNLOAD
                    return;
                case 6: // SUBSCRIPTIONS
                    _subs.clear();
                    for (int n = c.u16(); n > 0; n--) {
                        c.u16();
                        _subs.add(c.str());
                    }
                    return;
                case 7: // SUBS_PROGRESS
                    _progress.clear();
                    for (int n = c.u16(); n > 0; n--) {
                        c.u16();
                        String name = c.str();
                        c.u32();
                        _progress.add(new Object[] {name, c.u32()});
                    }
                    return;
                case 8: // EXPLICIT_SUB_LDT
                    _ldts.clear();
                    for (int n = c.u16(); n > 0; n--) {
                        int phys = c.u16();
                        c.str();
                        _ldts.put(phys, c.u64());
                    }
                    return;
                case 9: { // CHECK_SUB_OFFSETS
                    Payload p = new Payload();
                    p.writeShort(_progress.size());
                    for (Object[] pub : _progress) {
                        p.writeLong(_store.committed(remoteId, (String)pub[0], (Long)pub[1]));
                    }
                    _batch.add(3, c.handle, p);
                    return;
                }
                case 10: // TABLES
                    tables(c);
                    return;
                case 12: // START_TRANSACTION
                    _rowpack = new ByteArrayOutputStream();
                    return;
                case 19: // ROWPACK
                    c.transferTo(_rowpack);
                    return;
                case 13: // END_TRANSACTION
                    c.u32();
                    _endCookie = c.u32();
                    return;
                case 16: { // DO_APPLY_UPLOAD
                    long[] r = _store.apply(changes(), remoteId, _subs, _endCookie);
                    _uploadStamp = r[0];
                    Payload p = new Payload();
                    p.writeByte((int)r[1]);
                    _batch.add(9, c.handle, p);
                    return;
                }
                case 17: { // DO_GENERATE_DOWNLOAD
                    c.u8();
                    long[] since = new long[_tables.size()];
                    for (int i = 0; i < since.length; i++) {
                        since[i] = Long.MAX_VALUE;
                        long mask = _pubMasks.get(i);
                        for (Map.Entry<Integer, Long> e : _ldts.entrySet()) {
                            if ((mask & (1L << e.getKey())) != 0) {
                                since[i] = Math.min(since[i], e.getValue());
                            }
                        }
                        since[i] = since[i] == Long.MAX_VALUE ? 0 : since[i];
                    }
                    _batch.add(10, c.handle, _store.download(_tables, since, _uploadStamp));
                    return;
                }
                case 24: case 25: case 27: case 28: case 29: case 30:
                    _files.handle(this, c, _batch);
                    return;
                default:
                    throw new IOException("unsupported command " + c.id);
            }
        }

        private final List<Long> _pubMasks = new ArrayList<>();

        private void tables(Command c) throws IOException {
            c.u8();
            boolean names = c.u8() != 0;
            _tables.clear();
            _pubMasks.clear();
            for (int t = c.u16(); t > 0; t--) {
                String name = c.str();
                _pubMasks.add(c.u64());
                RowCodec.Column[] cols = new RowCodec.Column[c.u16()];
                for (int i = 0; i < cols.length; i++) {
                    RowCodec.Column col = cols[i] = new RowCodec.Column();
                    if (names) {
                        c.str();
                    }
                    col.domain = c.u8();
                    col.size = c.u16();
                    col.scale = c.u8();
                    int flags = c.u8();
                    col.pk = (flags & 1) != 0;
                    col.nullable = (flags & 2) != 0;
                }
                _tables.add(_store.defineTable(name, cols));
            }
        }

        /** Parses the uploaded rowpack: per table {op row}* 0. */
        private List<SyncStore.Change> changes() throws IOException {
            List<SyncStore.Change> list = new ArrayList<>();
            if (_rowpack == null) {
                return list;
            }
            InputStream in = new ByteArrayInputStream(_rowpack.toByteArray());
            _rowpack = null;
            for (SyncStore.Table t : _tables) {
                RowCodec.Row old = null;
                for (int op; (op = in.read()) != 0;) {
                    if (op < 0) {
                        throw new IOException("upload ends early");
                    }
                    RowCodec.Row row = RowCodec.read(in, t.cols, op != 2);
                    if (op == 3) {
                        old = row;
                        continue;
                    }
                    SyncStore.Change ch = new SyncStore.Change();
                    ch.table = t;
                    ch.op = op;
                    ch.row = row;
                    ch.old = op == 1 ? old : null;
                    old = null;
                    list.add(ch);
                }
            }
            return list;
        }
    }
}
