// Part of the stand-in sync server for tests and local runs (see SyncServer): the file-transfer
// commands (XFER_AUTH 24, XFER 25, XFER_UPLOAD_AUTH 27, XFER_CHECK_UPLOAD_STATE 28,
// XFER_UPLOAD 29, XFER_UPLOAD_COMPLETE 30) of an authenticated session, on files in a folder.
// Downloads come from <folder>/<server file>; uploads go to <folder>/<remote key>/<server file>,
// growing in <server file>~ until XFER_UPLOAD_COMPLETE checks size and MD5 (a partial upload stays
// there for a later resume). See ProtocolStream/ProtocolCommand (ml16/uljprotocol)
// for the payloads and the answers the client expects.
package syncserver;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

final class FileTransferService {
    /** XFER error code: the server file does not exist. */
    static final int NO_SUCH_FILE = 1;

    /** The folder the server's files live in (--files); null when none was given. */
    private final File _folder;

    /** The session's upload under way (Session.xfer). */
    private static final class Upload {
        File dest, part;
    }

    FileTransferService(File folder) {
        _folder = folder;
    }

    /** Runs one file-transfer command of session s and adds its answers to out. */
    void handle(SyncServer.Session s, SyncServer.Command c, SyncServer.Reply out) throws IOException {
        SyncServer.Payload p = new SyncServer.Payload();
        switch (c.id) {
            case 24: // XFER_AUTH: every authenticated user may fetch files (code 0)
                file(c.str());
                p.writeInt(0);
                out.add(14, c.handle, p);
                return;
            case 25: { // XFER: the whole file, or its tail when the client holds its first bytes
                File f = file(c.str());
                long held = c.u64();
                byte[] hash = c.bin();
                if (!f.isFile()) {
                    p.writeShort(NO_SUCH_FILE);
                    p.writeByte(0);
                    p.writeLong(0);
                } else {
                    byte[] data = Files.readAllBytes(f.toPath());
                    boolean resumed = held > 0 && held <= data.length && Arrays.equals(md5(data, (int)held), hash);
                    int from = resumed ? (int)held : 0;
                    p.writeShort(0);
                    p.writeByte(resumed ? 1 : 0);
                    p.writeLong(data.length - from);
                    p.write(data, from, data.length - from);
                }
                out.add(15, c.handle, p);
                return;
            }
            case 27: { // XFER_UPLOAD_AUTH: remote key, server file, size
                Upload u = new Upload();
                String key = c.str();
                u.dest = file(key + File.separator + c.str());
                u.part = new File(u.dest.getPath() + "~");
                u.dest.getParentFile().mkdirs();
                s.xfer = u;
                p.writeInt(0);
                out.add(14, c.handle, p);
                return;
            }
            case 28: { // XFER_CHECK_UPLOAD_STATE: the bytes held of the partial upload and their MD5
                File part = upload(s).part;
                byte[] data = part.isFile() ? Files.readAllBytes(part.toPath()) : null;
                p.writeLong(data == null ? 0 : data.length);
                p.writeShort(0);
                p.writeByte(data == null ? 0 : 1);
                if (data != null) {
                    p.write(md5(data, data.length));
                }
                out.add(16, c.handle, p);
                return;
            }
            case 29: { // XFER_UPLOAD: offset, bytes; the partial upload is cut at offset
                long offset = c.u64();
                byte[] data = c.bin();
                try (RandomAccessFile f = new RandomAccessFile(upload(s).part, "rw")) {
                    if (offset > f.length()) {
                        throw new IOException("upload piece at " + offset + " after the " + f.length() + " bytes held");
                    }
                    f.setLength(offset);
                    f.seek(offset);
                    f.write(data);
                }
                return;
            }
            case 30: { // XFER_UPLOAD_COMPLETE: size and MD5 of the whole file
                Upload u = upload(s);
                long size = c.u64();
                byte[] hash = c.bin();
                byte[] data = u.part.isFile() ? Files.readAllBytes(u.part.toPath()) : new byte[0];
                u.part.delete();
                s.xfer = null;
                if (data.length != size || !Arrays.equals(md5(data, data.length), hash)) {
                    throw new IOException("upload of " + u.dest.getName() + " does not match: "
                        + data.length + " bytes, " + size + " expected, or MD5 differs");
                }
                Files.write(u.dest.toPath(), data);
                out.add(17, c.handle, p);
                return;
            }
        }
    }

    /** The file of that name within the folder. */
    private File file(String name) throws IOException {
        if (_folder == null) {
            throw new IOException("file transfer is not served (no --files folder)");
        }
        File f = new File(_folder, name);
        if (!f.getCanonicalPath().startsWith(_folder.getCanonicalPath() + File.separator)) {
            throw new IOException("not within the files folder: " + name);
        }
        return f;
    }

    private static Upload upload(SyncServer.Session s) throws IOException {
        if (!(s.xfer instanceof Upload)) {
            throw new IOException("upload command before XFER_UPLOAD_AUTH");
        }
        return (Upload)s.xfer;
    }

    private static byte[] md5(byte[] data, int len) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data, 0, len);
            return md.digest();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
