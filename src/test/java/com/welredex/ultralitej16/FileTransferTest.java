/*
 * Starts a sync server for each test with port 0, serving a server folder for user u with password
 * pw, and points FileTransfer objects at the port it reports to move files between that folder and
 * a local one. The tests check file contents, the progress reports gathered by listener, resuming
 * from a partial copy whose name ends in ~, and the errors for a wrong password and a missing
 * file. The server is stopped after every test.
 */
package com.welredex.ultralitej16;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syncserver.SyncServer;

/** File transfer through the stand-in sync server. */
class FileTransferTest {

	@TempDir
	Path dir;

	private Path files, local;
	private SyncServer server;

	/** Progress reports seen: {bytes transferred, resumed at}. */
	private final List<long[]> seen = new ArrayList<>();
	/**
	 * Returning false lets the transfer continue, as the completed downloads show; each report
	 * records the bytes so far and the resume offset.
	 */
	private final FileTransferProgressListener listener = d -> {
		seen.add(new long[] {d.getBytesTransferred(), d.getResumedAtSize()});
		return false;
	};

	@BeforeEach
	void start() throws Exception {
		files = Files.createDirectory(dir.resolve("server"));
		local = Files.createDirectory(dir.resolve("local"));
		server = SyncServer.start(0, null, files.toFile(), "u:pw");
	}

	@AfterEach
	void stop() {
		server.stop();
	}

	private FileTransfer transfer(String serverFile, String password) throws ULjException {
		FileTransfer ft = DatabaseManager.createFileTransfer(serverFile, 0, "u", "v1");
		ft.setPassword(password);
		// Host and port aim at this test's server; the local path is where downloads land and
		// uploads are read from.
		ft.getStreamParms().setHost("localhost");
		ft.getStreamParms().setPort(server.getPort());
		ft.setLocalPath(local.toString());
		return ft;
	}

	/**
	 * A seeded Random gives the same bytes on every run, and each seed gives a file different
	 * content.
	 */
	private static byte[] bytes(int n, long seed) {
		byte[] b = new byte[n];
		new Random(seed).nextBytes(b);
		return b;
	}

	/**
	 * Resume offset from the latest report; callers only use it after a transfer has reported at
	 * least once.
	 */
	private long resumedAt() {
		return seen.get(seen.size() - 1)[1];
	}

	@Test
	void downloadWholeThenResumeOnlyWhenThePartialCopyMatches() throws Exception {
		byte[] data = bytes(10000, 1);
		Files.write(files.resolve("f.bin"), data);
		FileTransfer ft = transfer("f.bin", "pw");
		assertTrue(ft.downloadFile(listener));
		assertTrue(ft.isTransferredFile());
		assertArrayEquals(data, Files.readAllBytes(local.resolve("f.bin")));
		// The first report is at 0 bytes and the last at all 10000, and the counts never go down.
		assertEquals(0, seen.get(0)[0]);
		assertEquals(data.length, seen.get(seen.size() - 1)[0]);
		for (int i = 1; i < seen.size(); i++)
			assertTrue(seen.get(i)[0] >= seen.get(i - 1)[0]);

		// a partial name~ copy: only the rest comes when its bytes match the server's, else the whole file
		ft.setResumePartialTransfer(true);
		// With match the 6000-byte copy equals the server's first 6000 bytes and the transfer
		// resumes at 6000; without it, byte 10 has one bit flipped by XOR 1, so it starts at 0.
		for (boolean match : new boolean[] {true, false}) {
			byte[] part = Arrays.copyOf(data, 6000);
			part[10] ^= match ? 0 : 1;
			// The f.bin from the earlier download is removed, so only the partial copy is present.
			Files.delete(local.resolve("f.bin"));
			Files.write(local.resolve("f.bin~"), part);
			seen.clear();
			assertTrue(ft.downloadFile(listener));
			assertEquals(match ? 6000 : 0, resumedAt());
			assertArrayEquals(data, Files.readAllBytes(local.resolve("f.bin")));
			// After success the partial ~ file is gone.
			assertFalse(Files.exists(local.resolve("f.bin~")));
		}
	}

	@Test
	void uploadUnderRemoteKeyThenResume() throws Exception {
		byte[] data = bytes(9000, 2);
		Files.write(local.resolve("up.bin"), data);
		FileTransfer ft = transfer("up.bin", "pw");
		// With remote key key1 the upload lands in the key1 subfolder of the server folder.
		ft.setRemoteKey("key1");
		assertTrue(ft.uploadFile());
		assertTrue(ft.isTransferredFile());
		assertArrayEquals(data, Files.readAllBytes(files.resolve("key1/up.bin")));

		// the server already holds the first 5000 bytes (remote key defaults to the user name)
		byte[] data2 = bytes(9000, 3);
		Files.write(local.resolve("up.bin"), data2);
		// The server-side partial copy u/up.bin~ equals data2's first 5000 bytes, so the upload
		// resumes at 5000.
		Files.createDirectory(files.resolve("u"));
		Files.write(files.resolve("u/up.bin~"), Arrays.copyOf(data2, 5000));
		ft.setRemoteKey(null);
		ft.setResumePartialTransfer(true);
		assertTrue(ft.uploadFile(listener));
		assertTrue(ft.isTransferredFile());
		assertEquals(5000, resumedAt());
		assertArrayEquals(data2, Files.readAllBytes(files.resolve("u/up.bin")));
		assertFalse(Files.exists(files.resolve("u/up.bin~")));
	}

	@Test
	void wrongPasswordAndMissingServerFileFail() throws Exception {
		Files.write(files.resolve("f.bin"), bytes(100, 4));
		FileTransfer bad = transfer("f.bin", "wrong");
		// A wrong password throws -857 with auth status 4 and writes nothing locally.
		assertEquals(-857, assertThrows(ULjException.class, bad::downloadFile).getErrorCode());
		assertEquals(4, bad.getAuthStatus());
		assertFalse(bad.isTransferredFile());
		assertFalse(Files.exists(local.resolve("f.bin")));

		FileTransfer missing = transfer("none.bin", "pw");
		ULjException e = assertThrows(ULjException.class, missing::downloadFile);
		assertEquals(-857, e.getErrorCode());
		assertTrue(e.getMessage().endsWith("server: 1"), e.getMessage()); // XFER error NO_SUCH_FILE
		// A missing file also throws -857, but with auth status 1.
		assertEquals(1, missing.getAuthStatus());
		// Not even a partial file is left in the local folder.
		assertEquals(0, local.toFile().list().length);
	}
}
