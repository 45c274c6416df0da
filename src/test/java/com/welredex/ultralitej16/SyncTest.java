/*
 * Exercises two-way synchronization between local databases and an in-process sync server, each
 * test building fresh databases in a temporary directory and checking both the returned result
 * counts and the rows the server holds. The helpers share one pattern: db creates a database and
 * runs its DDL, exec binds arguments and commits, parms builds parameters for the server's port,
 * and sync runs synchronize and returns the result stored on those same parameters. A server is
 * started before and stopped after every test, and the database manager is released after every
 * test.
 */
package com.welredex.ultralitej16;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import syncserver.SyncServer;

/** Synchronization through Connection against the stand-in sync server. */
class SyncTest {

	/**
	 * Small table for tests that only count rows; its s column width matters in
	 * serverErrorsAndServerNotRunning, where a second database declares it one character wider.
	 */
	private static final String T1 = "CREATE TABLE t1 (id INT NOT NULL PRIMARY KEY, s VARCHAR(10))";
	/**
	 * Wide table covering decimal, floating, timestamp, bigint, long binary and long character
	 * columns, so one round trip checks value conversion for each type.
	 */
	private static final String T = "CREATE TABLE t (id INT NOT NULL PRIMARY KEY, s VARCHAR(20), n NUMERIC(10,2),"
			+ " d DOUBLE, ts TIMESTAMP, big BIGINT, b LONG BINARY, c LONG VARCHAR)";

	@TempDir
	Path dir;

	private SyncServer server;

	@BeforeEach
	void startServer() throws Exception {
		// Port 0 is passed and the real port is read back through getPort, so no test hard-codes
		// one; the user "u1" with password "pw" matches parms, and "old" is used only by the
		// expired-password test.
		server = SyncServer.start(0, null, null, "u1:pw", "old:pw:expired");
	}

	@AfterEach
	void stop() throws ULjException {
		server.stop();
		// Releasing after every test means the next test's createDatabase calls start from a clean
		// manager state.
		DatabaseManager.release();
	}

	private Connection db(String name, String... ddl) throws ULjException {
		Connection c = DatabaseManager.createDatabase(DatabaseManager.createConfigurationFile(dir.resolve(name).toString()));
		for (String sql : ddl) {
			exec(c, sql);
		}
		return c;
	}

	/**
	 * Binds Integer and byte[] arguments natively, null through setNull, and everything else as
	 * its toString, so decimals, timestamps and bigints reach the database as strings and rely on
	 * its conversion.
	 */
	private static void exec(Connection c, String sql, Object... args) throws ULjException {
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Integer) ps.set(i + 1, (Integer) args[i]);
				else if (args[i] instanceof byte[]) ps.set(i + 1, (byte[]) args[i]);
				else if (args[i] == null) ps.setNull(i + 1);
				else ps.set(i + 1, args[i].toString());
			}
			// If execute throws, the finally block still closes the statement, but the commit
			// below is skipped.
			ps.execute();
		} finally {
			ps.close();
		}
		// Each call commits on its own, so every statement becomes a separate committed change
		// that the next synchronize treats as pending upload.
		c.commit();
	}

	/** Each row as its columns by getString, joined with '|'. */
	private static List<String> rows(Connection c, String sql) throws ULjException {
		PreparedStatement ps = c.prepareStatement(sql);
		List<String> out = new ArrayList<>();
		try {
			ResultSet rs = ps.executeQuery();
			int n = rs.getResultSetMetadata().getColumnCount();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				for (int i = 1; i <= n; i++) {
					// A SQL null is written as the text "null", so a null column and the string
					// "null" render the same; for example, row 1 of t renders as
					// "1|uno|1.50|2.5|2024-01-02 03:04:05.000|-9000000000|changed".
					row.append(i > 1 ? "|" : "").append(rs.isNull(i) ? "null" : rs.getString(i));
				}
				out.add(row.toString());
			}
		} finally {
			ps.close();
		}
		return out;
	}

	/**
	 * Leaves out the blob column b, which is compared separately through blob because getString
	 * output is not used for binary data.
	 */
	private static final String COLS = "SELECT id, s, n, d, ts, big, c FROM t";

	private static byte[] blob(Connection c, int id) throws ULjException {
		PreparedStatement ps = c.prepareStatement("SELECT b FROM t WHERE id = ?");
		try {
			ps.set(1, id);
			ResultSet rs = ps.executeQuery();
			// A missing row fails the test here rather than returning null.
			assertTrue(rs.next());
			return rs.getBytes(1);
		} finally {
			ps.close();
		}
	}

	private SyncParms parms(Connection c) throws ULjException {
		// User "u1" and version "v1" with password "pw" match the account given to the server in
		// startServer.
		SyncParms p = c.createSyncParms("u1", "v1");
		p.setPassword("pw");
		p.getStreamParms().setPort(server.getPort());
		return p;
	}

	private static SyncResult sync(Connection c, SyncParms p) throws ULjException {
		// The result is read from the parameters after synchronize returns, so the same SyncParms
		// object must be used for both steps.
		c.synchronize(p);
		return p.getSyncResult();
	}

	private static String counts(SyncResult r) {
		// Formats as "sentInserts/Updates/Deletes receivedInserts/Updates/Deletes"; for example,
		// "3/0/0 0/0/0" means three inserts uploaded and nothing downloaded.
		return r.getSentInserts() + "/" + r.getSentUpdates() + "/" + r.getSentDeletes() + " "
				+ r.getReceivedInserts() + "/" + r.getReceivedUpdates() + "/" + r.getReceivedDeletes();
	}

	@Test
	void twoDatabasesEndUpWithTheSameRows() throws Exception {
		Connection a = db("a.udb", T);
		Connection b = db("b.udb", T);
		byte[] blob = new byte[5000];
		for (int i = 0; i < blob.length; i++) blob[i] = (byte) (i * 7);
		String ins = "INSERT INTO t VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
		exec(a, ins, 1, "one", "1.50", "2.5", "2024-01-02 03:04:05", "-9000000000", blob, "clob ä");
		exec(a, ins, 2, "two", "-3.25", "-1", null, "7", null, null);
		exec(a, ins, 3, "three", "0", "0", "2023-12-31 23:59:59", "0", new byte[] {1}, "x");
		exec(b, ins, 9, "b only", null, null, null, null, null, null);
		assertEquals("3/0/0 0/0/0", counts(sync(a, parms(a))));
		exec(a, "UPDATE t SET s = 'uno', c = 'changed' WHERE id = 1");
		exec(a, "DELETE FROM t WHERE id = 2");
		// The update of row 1 and the delete of row 2 upload as one update and one delete, leaving
		// rows 1 and 3 on the server.
		assertEquals("0/1/1 0/0/0", counts(sync(a, parms(a))));

		SyncResult r = sync(b, parms(b));
		// b uploads its row 9 and downloads rows 1 and 3 from a; row 2 was already deleted, so it
		// never arrives.
		assertEquals("1/0/0 2/0/0", counts(r));
		assertEquals(3, server.rows("t").size());
		List<String> aRows = rows(a, COLS + " ORDER BY id");
		assertEquals(aRows, rows(b, COLS + " WHERE id < 9 ORDER BY id"));
		assertEquals("1|uno|1.50|2.5|2024-01-02 03:04:05.000|-9000000000|changed", aRows.get(0));
		assertEquals(2, aRows.size());
		assertArrayEquals(blob, blob(b, 1));
		assertArrayEquals(new byte[] {1}, blob(b, 3));

		// A second sync from b downloads nothing; a then receives only row 9, after which both
		// databases hold rows 1, 3 and 9.
		assertEquals(0, sync(b, parms(b)).getReceivedRowCount());
		assertEquals("0/0/0 1/0/0", counts(sync(a, parms(a))));
		assertEquals(rows(a, COLS + " ORDER BY id"), rows(b, COLS + " ORDER BY id"));
	}

	@Test
	void publicationsSendOnlyTheirTablesAndRows() throws Exception {
		String[] ddl = {T1, "CREATE TABLE t2 (id INT NOT NULL PRIMARY KEY)",
				"CREATE PUBLICATION p1 (TABLE t1 WHERE id > 1)", "CREATE PUBLICATION p2 (TABLE t2)"};
		Connection a = db("a.udb", ddl);
		Connection b = db("b.udb", ddl);
		for (int i = 1; i <= 3; i++) {
			exec(a, "INSERT INTO t1 VALUES (?, 'x')", i);
			exec(a, "INSERT INTO t2 VALUES (?)", i);
		}
		Date initial = a.getLastDownloadTime("p1");
		SyncParms p = parms(a);
		p.setPublications("p1");
		// Only p1 is synchronized and its filter keeps id > 1, so just rows 2 and 3 of t1 are
		// sent, and t2 never reaches the server.
		assertEquals("2/0/0 0/0/0", counts(sync(a, p)));
		assertEquals(2, server.rows("t1").size());
		assertNull(server.rows("t2"));
		// Only the synchronized publication's download time advances; p2 keeps its initial value,
		// and resetLastDownloadTime restores p1 to that value.
		assertTrue(a.getLastDownloadTime("p1").after(initial));
		assertEquals(initial, a.getLastDownloadTime("p2"));
		a.resetLastDownloadTime("p1");
		assertEquals(initial, a.getLastDownloadTime("p1"));

		SyncParms q = parms(b);
		q.setPublications("p1");
		assertEquals("0/0/0 2/0/0", counts(sync(b, q)));
		assertEquals(List.of("2", "3"), rows(b, "SELECT id FROM t1 ORDER BY id"));
		assertEquals(List.of(), rows(b, "SELECT id FROM t2"));
	}

	@Test
	void uploadOnlyDownloadOnlyAndPing() throws Exception {
		Connection a = db("a.udb", T1);
		Connection b = db("b.udb", T1);
		exec(b, "INSERT INTO t1 VALUES (2, 'b')");
		sync(b, parms(b));
		exec(a, "INSERT INTO t1 VALUES (1, 'a')");
		SyncParms up = parms(a);
		up.setUploadOnly(true);
		// Upload-only sends row 1 but does not download row 2 that b uploaded earlier, so a still
		// holds just id 1.
		assertEquals("1/0/0 0/0/0", counts(sync(a, up)));
		assertEquals(List.of("1"), rows(a, "SELECT id FROM t1"));

		exec(b, "INSERT INTO t1 VALUES (3, 'b')");
		SyncParms down = parms(b);
		down.setDownloadOnly(true);
		down.setAcknowledgeDownload(true);
		// Download-only receives a's row 1 while b's new row 3 stays unsent, so the server still
		// has two rows.
		assertEquals("0/0/0 1/0/0", counts(sync(b, down)));
		assertEquals(2, server.rows("t1").size());

		SyncParms ping = parms(b);
		ping.setPingOnly(true);
		SyncResult r = sync(b, ping);
		// A ping transfers no rows and leaves the server unchanged, yet still reports an
		// authentication status.
		assertEquals("0/0/0 0/0/0", counts(r));
		assertEquals(1, r.getAuthStatus());
		assertEquals(2, server.rows("t1").size());
	}

	@Test
	void authenticationFailuresAndTheUnconfirmedUploadCheck() throws Exception {
		Connection a = db("a.udb", T1);
		exec(a, "INSERT INTO t1 VALUES (1, 'a')");
		exec(a, "INSERT INTO t1 VALUES (2, 'b')");
		SyncParms bad = parms(a);
		bad.setPassword("wrong");
		// A wrong password fails with code -857 and authentication status 4, and nothing from t1
		// reaches the server.
		assertEquals(-857, assertThrows(ULjException.class, () -> a.synchronize(bad)).getErrorCode());
		assertEquals(4, bad.getSyncResult().getAuthStatus());
		assertNull(server.rows("t1"));

		List<Integer> states = new ArrayList<>();
		SyncParms p = parms(a);
		// states.add returns true, so "&& false" records each state while always telling the sync
		// to continue.
		p.setSyncObserver((state, result) -> states.add(state) && false);
		SyncResult good = sync(a, p);
		assertEquals("2/0/0 0/0/0", counts(good));
		assertEquals(1, good.getAuthStatus());
		assertTrue(states.contains(SyncObserver.States.CHECKING_LAST_UPLOAD));
		assertEquals(2, server.rows("t1").size());
		// After a confirmed upload the next sync sends nothing, and the server count stays at two.
		assertEquals("0/0/0 0/0/0", counts(sync(a, parms(a))));
		assertEquals(2, server.rows("t1").size());

		SyncParms expired = a.createSyncParms("old", "v1");
		expired.setPassword("pw");
		expired.getStreamParms().setPort(server.getPort());
		assertThrows(ULjException.class, () -> a.synchronize(expired));
		// The "old" account is flagged expired on the server, so the first attempt fails with
		// status 3; supplying a new password lets the sync succeed, after which "pw2" works as the
		// ordinary password.
		assertEquals(3, expired.getSyncResult().getAuthStatus());
		expired.setNewPassword("pw2");
		assertEquals(1, sync(a, expired).getAuthStatus());
		expired.setNewPassword(null);
		expired.setPassword("pw2");
		assertEquals(1, sync(a, expired).getAuthStatus());
	}

	@Test
	void observerSeesTheStatesAndCanCancel() throws Exception {
		Connection a = db("a.udb", T1);
		exec(a, "INSERT INTO t1 VALUES (1, 'a')");
		List<Integer> states = new ArrayList<>();
		SyncParms p = parms(a);
		p.setSyncObserver((state, result) -> {
			// Only a state that differs from the last recorded one is added, so repeated callbacks
			// for the same state collapse into one entry.
			if (states.isEmpty() || states.get(states.size() - 1) != state) states.add(state);
			return false;
		});
		sync(a, p);
		assertEquals(List.of(1, 3, 4, 5, 6, 8, 9, 11, 12), states);

		exec(a, "INSERT INTO t1 VALUES (2, 'b')");
		SyncParms cancel = parms(a);
		// Returning true at SENDING_TABLE cancels the sync with code -299; row 2 stays pending and
		// reaches the server on the next normal sync.
		cancel.setSyncObserver((state, result) -> state == SyncObserver.States.SENDING_TABLE);
		assertEquals(-299, assertThrows(ULjException.class, () -> a.synchronize(cancel)).getErrorCode());
		assertEquals(1, server.rows("t1").size());
		sync(a, parms(a));
		assertEquals(2, server.rows("t1").size());
	}

	@Test
	void sqlSynchronizeAndProfiles() throws Exception {
		Connection a = db("a.udb", T1);
		String opts = "MobiLinkUid=u1;MobiLinkPwd=pw;ScriptVersion=v1;Stream=http{port=" + server.getPort() + "}";
		exec(a, "INSERT INTO t1 VALUES (1, 'a')");
		// The connection options are given as a string in the statement itself; UploadOnly=yes
		// still sends row 1.
		exec(a, "SYNCHRONIZE USING '" + opts + ";UploadOnly=yes'");
		assertEquals(1, server.rows("t1").size());

		exec(a, "CREATE SYNCHRONIZATION PROFILE prof '" + opts + "'");
		// MERGE adds DownloadOnly to the stored options, so the next profile sync does not upload
		// row 2; REPLACE then restores the plain options and row 2 goes up.
		exec(a, "ALTER SYNCHRONIZATION PROFILE prof MERGE 'DownloadOnly=yes'");
		exec(a, "INSERT INTO t1 VALUES (2, 'b')");
		exec(a, "SYNCHRONIZE PROFILE prof");
		assertEquals(1, server.rows("t1").size());
		exec(a, "ALTER SYNCHRONIZATION PROFILE prof REPLACE '" + opts + "'");
		exec(a, "SYNCHRONIZE PROFILE prof");
		assertEquals(2, server.rows("t1").size());
		exec(a, "DROP SYNCHRONIZATION PROFILE prof");
		// After the profile is dropped, synchronizing by its name fails.
		assertThrows(ULjException.class, () -> exec(a, "SYNCHRONIZE PROFILE prof"));
	}

	@Test
	void httpsWithTrustedCertificate() throws Exception {
		// Uses keytool from the running JDK to create a key pair for localhost with a matching
		// subject alternative name and to export its certificate as PEM.
		String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
		String ks = dir.resolve("server.p12").toString();
		String cert = dir.resolve("server.pem").toString();
		run(keytool, "-genkeypair", "-alias", "s", "-keyalg", "RSA", "-keystore", ks, "-storetype", "PKCS12",
				"-storepass", "secret", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-validity", "2");
		run(keytool, "-exportcert", "-rfc", "-alias", "s", "-keystore", ks, "-storepass", "secret", "-file", cert);
		// a second certificate from the same issuer, after the server's, must not replace it
		String other = dir.resolve("other.p12").toString();
		run(keytool, "-genkeypair", "-alias", "o", "-keyalg", "RSA", "-keystore", other, "-storetype", "PKCS12",
				"-storepass", "secret", "-dname", "CN=localhost", "-validity", "2");
		run(keytool, "-exportcert", "-rfc", "-alias", "o", "-keystore", other, "-storepass", "secret", "-file", other + ".pem");
		// The trusted-certificate file ends up holding the server's certificate followed by a
		// second certificate with the same subject name.
		Files.writeString(Path.of(cert), Files.readString(Path.of(cert)) + Files.readString(Path.of(other + ".pem")));
		SyncServer https = SyncServer.start(0, SyncServer.tls(new java.io.File(ks), "secret"), null, "u1:pw");
		try {
			Connection a = db("a.udb", T1);
			exec(a, "INSERT INTO t1 VALUES (1, 'a')");
			// The leading argument 1 selects stream parameters that are later cast to
			// StreamHTTPSParms, and the cast fails if another stream type is returned.
			SyncParms p = a.createSyncParms(1, "u1", "v1");
			p.setPassword("pw");
			p.getStreamParms().setPort(https.getPort());
			((StreamHTTPSParms) p.getStreamParms()).setTrustedCertificates(cert);
			assertEquals("1/0/0 0/0/0", counts(sync(a, p)));
			assertEquals(1, https.rows("t1").size());
		} finally {
			https.stop();
		}
	}

	private static void run(String... cmd) throws Exception {
		// Output is merged and discarded, waitFor blocks until the tool exits, and any exit code
		// other than zero fails the test.
		assertEquals(0, new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
	}

	@Test
	void serverErrorsAndServerNotRunning() throws Exception {
		Connection a = db("a.udb", T1);
		// b declares s as VARCHAR(11) while the server's t1 came from a with VARCHAR(10), so b's
		// upload is rejected with code -794 and a message naming t1, and the server keeps one row.
		Connection b = db("b.udb", "CREATE TABLE t1 (id INT NOT NULL PRIMARY KEY, s VARCHAR(11))");
		exec(a, "INSERT INTO t1 VALUES (1, 'a')");
		sync(a, parms(a));
		exec(b, "INSERT INTO t1 VALUES (2, 'b')");
		ULjException e = assertThrows(ULjException.class, () -> b.synchronize(parms(b)));
		assertEquals(-794, e.getErrorCode());
		assertTrue(e.getMessage().contains("t1"));
		assertEquals(1, server.rows("t1").size());

		// Parameters are built before stopping the server because parms reads its port; the sync
		// then fails with code -85 and reports the upload as not OK.
		SyncParms p = parms(a);
		server.stop();
		assertEquals(-85, assertThrows(ULjException.class, () -> a.synchronize(p)).getErrorCode());
		assertFalse(p.getSyncResult().isUploadOK());
	}

	@Test
	void stopSynchronizationDelete() throws Exception {
		Connection a = db("a.udb", T1);
		exec(a, "INSERT INTO t1 VALUES (1, 'a')");
		exec(a, "INSERT INTO t1 VALUES (2, 'b')");
		sync(a, parms(a));
		exec(a, "STOP SYNCHRONIZATION DELETE");
		assertTrue(a.isSynchronizationDeleteDisabled());
		// This delete happens while synchronization deletes are stopped, so it is never uploaded;
		// only the update of row 2 is sent, and the server still holds two rows.
		exec(a, "DELETE FROM t1 WHERE id = 1");
		exec(a, "UPDATE t1 SET s = 'c' WHERE id = 2");
		exec(a, "START SYNCHRONIZATION DELETE");
		assertFalse(a.isSynchronizationDeleteDisabled());
		assertEquals("0/1/0 0/0/0", counts(sync(a, parms(a))));
		assertEquals(2, server.rows("t1").size());
		exec(a, "DELETE FROM t1 WHERE id = 2");
		// With deletes started again, this delete uploads, leaving one row on the server.
		assertEquals("0/0/1 0/0/0", counts(sync(a, parms(a))));
		assertEquals(1, server.rows("t1").size());
	}

	@Test
	void geometryRowDownloadsIntoMemoryDatabase() throws Exception {
		String ddl = "CREATE TABLE g (id INT NOT NULL PRIMARY KEY, p ST_GEOMETRY, k INT)";
		Connection a = db("a.udb", ddl);
		// The second database is non-persistent, which checks that a geometry row downloads into
		// an in-memory store.
		Connection b = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("mem"));
		exec(b, ddl);
		// Holds 1 + 4 + 8 + 8 = 21 bytes, one byte, one int and two doubles, written little-endian
		// to fill the buffer exactly.
		ByteBuffer point = ByteBuffer.allocate(21).order(ByteOrder.LITTLE_ENDIAN);
		point.put((byte) 1).putInt(1).putDouble(1.5).putDouble(2.5);
		exec(a, "INSERT INTO g VALUES (1, ?, -5)", point.array());
		sync(a, parms(a));
		sync(b, parms(b));
		// Only id and k are compared, checking that the geometry column did not disturb the
		// integer column after it.
		assertEquals(List.of("1|-5"), rows(b, "SELECT id, k FROM g"));
	}

	@Test
	void publicationWithoutArticlesAndCustomCookies() throws Exception {
		// After its only table is dropped, p2 is a publication with no articles, and p3 is never
		// selected.
		Connection a = db("a.udb", T1, "CREATE TABLE t2 (id INT NOT NULL PRIMARY KEY)",
				"CREATE TABLE t3 (id INT NOT NULL PRIMARY KEY)", "CREATE PUBLICATION p1 (TABLE t1)",
				"CREATE PUBLICATION p2 (TABLE t2)", "CREATE PUBLICATION p3 (TABLE t3)", "ALTER PUBLICATION p2 DROP TABLE t2");
		exec(a, "INSERT INTO t1 VALUES (1, 'x')");
		SyncParms p = parms(a);
		p.setPublications("p1");
		// The cookie value contains an empty segment between two semicolons, and the later one
		// contains a name without a value; the sync must still succeed with either.
		p.getStreamParms().addCustomHTTPHeader("Cookie", "a=1;;b=2");
		assertEquals("1/0/0 0/0/0", counts(sync(a, p)));
		p.getStreamParms().addCustomHTTPHeader("Cookie", "flag; flag=1");
		sync(a, p);
		assertEquals(1, server.rows("t1").size());
	}
}
