/*
 * Exercises the embedded database library end to end through DatabaseManager, the configuration
 * objects, Connection, PreparedStatement and ResultSet. Each test works on its own database file
 * in a JUnit temporary directory or on a named in-memory database. The helpers bind arguments by
 * ordinal, run a statement and close it, or flatten query rows into comma-joined strings, so
 * expectations are plain lists. Tests release what they open, and an after-each hook calls
 * DatabaseManager.release so a test that fails midway leaves no connection open. Failures are
 * checked by the ULjException error code, compared against SQLCode constants.
 */
package com.welredex.ultralitej16;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welredex.ultralitej16.implementation.JrConfigFile;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

/** The library's jobs through DatabaseManager and Connection. */
class LibraryTest {

	/**
	 * Shared two-column table with an integer primary key, used by createT and by the tests that
	 * need only a small table.
	 */
	private static final String T = "CREATE TABLE t (id INT NOT NULL PRIMARY KEY, s VARCHAR(20))";

	/**
	 * JUnit supplies a fresh directory for every test, so tests can reuse the same file names
	 * without clashing.
	 */
	@TempDir
	Path dir;

	@AfterEach
	void releaseAll() {
		// A ULjException from release is swallowed, so this hook can never be the thing that fails
		// a test.
		try {
			DatabaseManager.release(); // cleanup after a failed test
		} catch (ULjException ignored) {
		}
	}

	/**
	 * Builds a file configuration whose path is resolved inside the temporary directory. The name
	 * may contain a subfolder, as "x.temp.d/w.ulj" does.
	 */
	private ConfigFile cfg(String name) throws ULjException {
		return DatabaseManager.createConfigurationFile(dir.resolve(name).toString());
	}

	/**
	 * Passes only when e throws a ULjException and returns that exception's error code. No
	 * exception, or an exception of another type, fails the test.
	 */
	private static int code(Executable e) {
		return assertThrows(ULjException.class, e).getErrorCode();
	}

	/**
	 * Ordinals are 1-based, so args[0] binds to parameter 1. Integer and String arguments are
	 * bound by type; anything else, including null, is bound as SQL NULL. A Long or Double passed
	 * here therefore becomes NULL, so tests that need those types call set directly.
	 */
	private static void bind(PreparedStatement ps, Object... args) throws ULjException {
		for (int i = 0; i < args.length; i++) {
			if (args[i] instanceof Integer) ps.set(i + 1, (Integer) args[i]);
			else if (args[i] instanceof String) ps.set(i + 1, (String) args[i]);
			else ps.setNull(i + 1);
		}
	}

	/** Prepares, binds by ordinal, executes, closes; returns the update count. */
	private static int exec(Connection c, String sql, Object... args) throws ULjException {
		// The finally block closes the statement on both paths, including when execute throws
		// inside a code(...) assertion.
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			bind(ps, args);
			ps.execute();
			return ps.getUpdateCount();
		} finally {
			ps.close();
		}
	}

	/** Runs a query; each row is its columns read by getString, joined with ','. */
	private static List<String> rows(Connection c, String sql, Object... args) throws ULjException {
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			bind(ps, args);
			ResultSet rs = ps.executeQuery();
			// The column count comes from the result's metadata, so the helper works for any
			// select list.
			int n = rs.getResultSetMetadata().getColumnCount();
			List<String> out = new ArrayList<>();
			while (rs.next()) {
				// Appending "" turns a null first column into the text "null", the same way append
				// renders nulls in later columns. For example, id 3 with null i and s becomes
				// "3,null,null".
				StringBuilder row = new StringBuilder(rs.getString(1) + "");
				for (int i = 2; i <= n; i++) row.append(',').append(rs.getString(i));
				out.add(row.toString());
			}
			// The result set is closed only on the success path, while the statement is closed in
			// finally.
			rs.close();
			return out;
		} finally {
			ps.close();
		}
	}

	/**
	 * Commits the seed row (1, "one"), so it survives release, reopening and emergency shutdown.
	 */
	private Connection createT(String name) throws ULjException {
		Connection c = DatabaseManager.createDatabase(cfg(name));
		exec(c, T);
		exec(c, "INSERT INTO t VALUES (?, ?)", 1, "one");
		c.commit();
		return c;
	}

	@Test
	void fileDatabaseCreateConnectReleaseDrop() throws Exception {
		Connection c = DatabaseManager.createDatabase(cfg("a.ulj"));
		exec(c, T);
		exec(c, "INSERT INTO t VALUES (?, ?)", 1, "one");
		// Releasing a connection that holds an uncommitted insert is refused, and release succeeds
		// only after the commit.
		assertEquals(SQLCode.SQLE_UNCOMMITTED_TRANSACTIONS, code(c::release));
		c.commit();
		c.release();
		assertEquals(Connection.NOT_CONNECTED, c.getState());
		assertEquals(SQLCode.SQLE_ULTRALITE_OBJ_CLOSED, code(() -> c.prepareStatement("SELECT s FROM t")));
		assertTrue(Files.exists(dir.resolve("a.ulj")));

		// Two connections to the same file coexist. Dropping the database is refused while the
		// other connection is open, and DatabaseManager.release closes both of them.
		Connection c1 = DatabaseManager.connect(cfg("a.ulj"));
		Connection c2 = DatabaseManager.connect(cfg("a.ulj"));
		assertEquals(List.of("1,one"), rows(c2, "SELECT id, s FROM t"));
		assertEquals(SQLCode.SQLE_MUST_BE_ONLY_CONNECTION, code(c1::dropDatabase));
		DatabaseManager.release();
		assertEquals(Connection.NOT_CONNECTED, c1.getState());
		assertEquals(Connection.NOT_CONNECTED, c2.getState());

		// Dropping from the only connection deletes the file, so a later connect reports that the
		// database is not found.
		DatabaseManager.connect(cfg("a.ulj")).dropDatabase();
		assertFalse(Files.exists(dir.resolve("a.ulj")));
		assertEquals(SQLCode.SQLE_ULTRALITE_DATABASE_NOT_FOUND, code(() -> DatabaseManager.connect(cfg("a.ulj"))));
	}

	// Creating a database that is open refuses before it touches the file
	@Test
	void createDatabaseLeavesAnOpenDatabaseAlone() throws Exception {
		Connection c = createT("open.ulj");
		// The refused create leaves the open connection usable and the committed row readable,
		// both now and after reopening.
		assertEquals(SQLCode.SQLE_DATABASE_ACTIVE, code(() -> DatabaseManager.createDatabase(cfg("open.ulj"))));
		assertEquals(List.of("1,one"), rows(c, "SELECT id, s FROM t"));
		c.release();
		c = DatabaseManager.connect(cfg("open.ulj"));
		assertEquals(List.of("1,one"), rows(c, "SELECT id, s FROM t"));
		c.release();
	}

	@Test
	void inMemoryDatabaseIsGoneAfterLastRelease() throws Exception {
		ConfigNonPersistent cfg = DatabaseManager.createConfigurationNonPersistent("memdb");
		// A non-persistent database must be created before anyone can connect to it.
		assertEquals(SQLCode.SQLE_UNABLE_TO_CONNECT, code(() -> DatabaseManager.connect(cfg)));
		Connection c1 = DatabaseManager.createDatabase(cfg);
		exec(c1, T);
		exec(c1, "INSERT INTO t VALUES (?, ?)", 1, "one");
		c1.commit();
		// A separate configuration object with the same name reaches the same in-memory database.
		Connection c2 = DatabaseManager.connect(DatabaseManager.createConfigurationNonPersistent("memdb"));
		// Releasing c1 keeps the data alive because c2 is still connected. Once c2 is released as
		// well, the database is gone and a recreated one has no table t.
		c1.release();
		assertEquals(List.of("one"), rows(c2, "SELECT s FROM t"));
		c2.release();
		assertEquals(SQLCode.SQLE_UNABLE_TO_CONNECT, code(() -> DatabaseManager.connect(cfg)));
		Connection c3 = DatabaseManager.createDatabase(cfg);
		assertEquals(SQLCode.SQLE_TABLE_NOT_FOUND, code(() -> c3.prepareStatement("SELECT s FROM t")));
		c3.release();
	}

	@Test
	void configurationPageSizePasswordCacheLazyIndexes() throws Exception {
		ConfigFile cfg = cfg("c.ulj");
		// 255 and 16385 are rejected, while 4096 is accepted below. The setters return the
		// configuration, which lets the calls be chained.
		assertEquals(SQLCode.SQLE_PAGE_SIZE_INVALID, code(() -> cfg.setPageSize(255)));
		assertEquals(SQLCode.SQLE_PAGE_SIZE_INVALID, code(() -> cfg.setPageSize(16385)));
		cfg.setPageSize(4096).setPassword("secret");
		cfg.setCacheSize(65536).setLazyLoadIndexes(true);
		Connection c = DatabaseManager.createDatabase(cfg);
		// Once a connection uses the configuration, every one of these setters fails with
		// SQLE_CONFIG_IN_USE.
		for (Executable change : new Executable[] { () -> cfg.setPageSize(1024), () -> cfg.setPassword("x"),
				() -> cfg.setCacheSize(1), () -> cfg.setLazyLoadIndexes(false), () -> cfg.setDatabaseName("x") }) {
			assertEquals(SQLCode.SQLE_CONFIG_IN_USE, code(change));
		}
		exec(c, T);
		for (int i = 1; i <= 50; i++) exec(c, "INSERT INTO t VALUES (?, ?)", i, "v" + i);
		c.commit();
		c.release();

		ConfigFile again = cfg("c.ulj");
		// A wrong password is refused at connect. The page size is not set on this configuration,
		// yet it reads back as 4096 because it was stored when the database was created.
		again.setPassword("wrong");
		assertEquals(SQLCode.SQLE_INVALID_LOGON, code(() -> DatabaseManager.connect(again)));
		again.setPassword("secret");
		again.setLazyLoadIndexes(true);
		c = DatabaseManager.connect(again);
		assertEquals("4096", c.getDatabaseProperty(Connection.PROPERTY_PAGE_SIZE));
		assertEquals(List.of("v37"), rows(c, "SELECT s FROM t WHERE id = ?", 37));
		c.release();
	}

	// Shadow paging, no shadow, write at end (only on the implementation class)
	@Test
	void shadowPagingAndWriteAtEndDatabasesReopen() throws Exception {
		// Each pair is {shadow paging, write at end}: shadow paging alone, neither option, and
		// write at end without shadow paging. The file name encodes the pair, for example
		// "mtruefalse.ulj".
		for (boolean[] m : new boolean[][] { { true, false }, { false, false }, { false, true } }) {
			String name = "m" + m[0] + m[1] + ".ulj";
			// The cast is needed because setShadowPaging and setWriteAtEnd are called on
			// JrConfigFile, not on ConfigFile.
			JrConfigFile cfg = (JrConfigFile) cfg(name);
			cfg.setShadowPaging(m[0]);
			cfg.setWriteAtEnd(m[1]);
			Connection c = DatabaseManager.createDatabase(cfg);
			assertEquals(SQLCode.SQLE_CONFIG_IN_USE, code(() -> cfg.setWriteAtEnd(false)));
			exec(c, T);
			for (int i = 1; i <= 300; i++) exec(c, "INSERT INTO t VALUES (?, ?)", i, "v" + i); // index > 1 level
			c.commit();
			// Ids 201 to 300 are removed, giving an update count of 100.
			assertEquals(100, exec(c, "DELETE FROM t WHERE id > ?", 200));
			assertEquals(1, exec(c, "UPDATE t SET s = ? WHERE id = ?", "new", 7));
			c.commit();
			c.release();
			ConfigFile again = cfg(name);
			c = DatabaseManager.connect(again);
			// The reopening configuration never set shadow paging, so the value must come from the
			// database itself.
			assertEquals(m[0], again.hasShadowPaging(), name);
			// 200 rows remain. Strings run from "v1" to "v200" except id 7, which is now "new",
			// and "new" sorts before every "v..." value, so MIN(s) is "new".
			assertEquals(List.of("200,new"), rows(c, "SELECT COUNT(*), MIN(s) FROM t"), name);
			c.release();
		}
	}

	// DDL, DML with update counts, plans, host variables of every set-type
	@Test
	void preparedStatementsWithEveryHostVariableType() throws Exception {
		Connection c = DatabaseManager.createDatabase(cfg("p.ulj"));
		exec(c, "CREATE TABLE v (id INT NOT NULL PRIMARY KEY, b BIT NULL, i INT, l BIGINT, f REAL, d DOUBLE,"
				+ " s VARCHAR(20), y BINARY(8), ts TIMESTAMP, n NUMERIC(10,2), u UNIQUEIDENTIFIER)");
		byte[] bytes = { 1, 2, 3, -1 };
		// Fixed milliseconds allow the round trip to be compared with exact equality.
		Date date = new Date(1600000000000L);
		// Precision 10 and scale 2 match the column's NUMERIC(10,2).
		DecimalNumber dec = c.createDecimalNumber(10, 2, "1234.56");
		UUIDValue uuid = c.createUUIDValue();

		PreparedStatement ins = c.prepareStatement("INSERT INTO v VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)");
		assertFalse(ins.hasResultSet());
		// Each setter overload matches its column: boolean to BIT, long to BIGINT, float to REAL,
		// and so on.
		ins.set(1, 1); ins.set(2, true); ins.set(3, 7); ins.set(4, 1L << 40); ins.set(5, 1.5f); ins.set(6, 2.25);
		ins.set(7, "abc"); ins.set(8, bytes); ins.set(9, date); ins.set(10, dec); ins.set(11, uuid);
		// For this INSERT, execute returns true and the update count is 1.
		assertTrue(ins.execute());
		assertEquals(1, ins.getUpdateCount());
		// The same statement is reused: it rebinds id 3 and sets every other parameter to NULL for
		// a second row.
		ins.set(1, 3);
		for (int k = 2; k <= 11; k++) ins.setNull(k);
		ins.execute();
		// The statement has 11 parameters, so ordinal 12 is invalid.
		assertEquals(SQLCode.SQLE_INVALID_PARAMETER, code(() -> ins.set(12, 1)));
		ins.close();
		assertEquals(SQLCode.SQLE_ULTRALITE_OBJ_CLOSED, code(ins::execute));

		PreparedStatement named = c.prepareStatement("INSERT INTO v VALUES (:id, :b, :i, :l, :f, :d, :s, :y, :ts, :n, :u)");
		// Named parameters take 1-based ordinals in order of appearance, so :s is 7.
		assertEquals(7, named.getOrdinal("s"));
		named.set("id", 2); named.set("b", true); named.set("i", 7); named.set("l", 1L << 40); named.set("f", 1.5f);
		named.set("d", 2.25); named.set("s", "abc"); named.set("y", bytes); named.set("ts", date); named.set("n", dec);
		named.set("u", uuid);
		named.execute();
		// Bindings persist between executions. Row 4 reuses every earlier value except s, which
		// becomes NULL, and so gets i = 7 with a null s.
		named.set("id", 4);
		named.setNull("s");
		named.execute();
		assertEquals(SQLCode.SQLE_VARIABLE_INVALID, code(() -> named.set("nosuch", 1)));
		named.close();
		c.commit();

		PreparedStatement q = c.prepareStatement(
				"SELECT id, b, i, l, f, d, s, y, ts, n, u FROM v WHERE id = :a OR id = :b ORDER BY id DESC");
		assertFalse(q.getPlan().isEmpty());
		q.set("a", 1);
		// :b is bound through its ordinal 2, mixing the named and ordinal setters on one
		// statement.
		q.set(2, 2);
		ResultSet rs = q.executeQuery();
		// A second executeQuery is refused while the first result set is still open.
		assertEquals(SQLCode.SQLE_TOO_MANY_RESULT_SETS, code(q::executeQuery));
		// ORDER BY id DESC returns id 2 first, then id 1.
		assertTrue(rs.next());
		assertEquals(2, rs.getInt("id"));
		assertTrue(rs.getBoolean("b"));
		assertEquals(7, rs.getInt("i"));
		assertEquals(1L << 40, rs.getLong("l"));
		assertEquals(1.5f, rs.getFloat("f"));
		assertEquals(2.25, rs.getDouble("d"));
		assertEquals("abc", rs.getString("s"));
		assertArrayEquals(bytes, rs.getBytes("y"));
		assertEquals(date, rs.getDate("ts"));
		assertEquals("1234.56", rs.getDecimalNumber("n").getString());
		assertEquals(uuid.getString(), rs.getUUIDValue("u").getString());
		assertTrue(rs.next());
		assertEquals(1, rs.getInt(1));
		// Read with getString, the UUID column gives the same text as UUIDValue.getString.
		assertEquals(uuid.getString(), rs.getString(11));
		assertFalse(rs.next());
		rs.close();
		q.close();

		// Rows 3 and 4 match. Row 3's i is null, so null + 1 stays null; row 4 goes from 7 to 8.
		// The count is 2.
		assertEquals(2, exec(c, "UPDATE v SET i = i + ? WHERE id >= ?", 1, 3));
		// Only row 4 has a null s and i = 8, so one row is deleted and rows 1 to 3 remain.
		assertEquals(1, exec(c, "DELETE FROM v WHERE s IS NULL AND i = ?", 8));
		c.commit();
		assertEquals(List.of("1,7,abc", "2,7,abc", "3,null,null"), rows(c, "SELECT id, i, s FROM v ORDER BY id"));
		// The text "x1" cannot be converted to the INT id column.
		assertEquals(SQLCode.SQLE_CONVERSION_ERROR, code(() -> exec(c, "INSERT INTO v (id) VALUES (?)", "x1")));
		c.release();
	}

	// Result set navigation, getters, isNull, getSize, close; metadata
	@Test
	void resultSetNavigationAndMetadata() throws Exception {
		Connection c = DatabaseManager.createDatabase(cfg("r.ulj"));
		exec(c, "CREATE TABLE m (id INT NOT NULL PRIMARY KEY, name VARCHAR(30), amount NUMERIC(9,3), data BINARY(16))");
		// The text "12.5" is converted into NUMERIC(9,3) and later reads back as "12.500".
		exec(c, "INSERT INTO m VALUES (?, ?, ?, NULL)", 1, "alpha", "12.5");
		exec(c, "INSERT INTO m VALUES (?, ?, NULL, NULL)", 2, "be");
		c.commit();
		PreparedStatement ps = c.prepareStatement("SELECT x.id, x.name AS label, amount, data FROM m x ORDER BY x.id");
		ResultSet rs = ps.executeQuery();
		ResultSetMetadata md = rs.getResultSetMetadata();
		assertEquals(4, md.getColumnCount());
		// The alias, base column, table and correlation names are reported separately for the same
		// select list.
		assertEquals("label", md.getAliasName(2));
		assertEquals("name", md.getTableColumnName(2));
		assertEquals("m", md.getTableName(3));
		assertEquals("x", md.getCorrelationName(1));
		assertEquals("x.id", md.getQualifiedName(1));
		assertEquals(Domain.NUMERIC, md.getDomainType(3));
		assertEquals(9, md.getDomainPrecision(3));
		assertEquals(3, md.getDomainScale(3));
		assertEquals(Domain.VARCHAR, md.getDomainType(2));
		assertEquals(30, md.getDomainSize(2));
		assertEquals(Domain.BINARY, md.getDomainType(4));
		// The query has 4 columns, so column 5 is rejected.
		assertEquals(SQLCode.SQLE_INVALID_COLUMN_NUMBER, code(() -> md.getDomainType(5)));

		assertTrue(rs.next());
		assertTrue(rs.next());
		assertEquals("be", rs.getString("label"));
		assertEquals(2, rs.getSize(2));
		assertTrue(rs.isNull(3));
		assertTrue(rs.isNull("data"));
		// next past the last row returns false. Two previous calls then step back to row 2 and
		// then to row 1.
		assertFalse(rs.next());
		assertTrue(rs.previous());
		assertTrue(rs.previous());
		assertEquals(1, rs.getInt(1));
		// "alpha" has 5 characters, and "be" earlier had 2.
		assertEquals(5, rs.getSize("label"));
		assertEquals("12.500", rs.getString(3));
		assertEquals(12.5, rs.getDouble("amount"));
		assertFalse(rs.isNull(3));
		// Stepping before the first row returns false and leaves no current row to read.
		assertFalse(rs.previous());
		assertEquals(SQLCode.SQLE_NO_CURRENT_ROW, code(() -> rs.getInt(1)));
		rs.close();
		assertEquals(SQLCode.SQLE_ULTRALITE_OBJ_CLOSED, code(rs::next));
		ps.close();
		c.release();
	}

	// Blobs and clobs larger than a page, and a STORE AS FILE column
	@Test
	void blobsClobsAndStoreAsFile() throws Exception {
		Connection c = DatabaseManager.createDatabase(cfg("b.ulj"));
		exec(c, "CREATE TABLE lob (id INT NOT NULL PRIMARY KEY, bl LONG BINARY, cl LONG VARCHAR)");
		byte[] data = new byte[5000];
		// 5000 bytes with a repeating i * 31 pattern, more than the default 1024-byte page.
		for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 31);
		String text = "clob text ".repeat(400);
		// Parameter 2 is set by ordinal and :cl by name within one statement.
		PreparedStatement ins = c.prepareStatement("INSERT INTO lob VALUES (?, ?, :cl)");
		ins.set(1, 1);
		// Try-with-resources closes each stream before execute runs.
		try (OutputStream out = ins.getBlobOutputStream(2)) {
			out.write(data);
		}
		try (Writer w = ins.getClobWriter("cl")) {
			w.write(text);
		}
		ins.execute();
		ins.close();
		c.commit();
		c.release();

		c = DatabaseManager.connect(cfg("b.ulj"));
		PreparedStatement q = c.prepareStatement("SELECT bl, cl FROM lob");
		ResultSet rs = q.executeQuery();
		assertTrue(rs.next());
		assertEquals(data.length, rs.getSize(1));
		try (InputStream in = rs.getBlobInputStream("bl")) {
			assertArrayEquals(data, in.readAllBytes());
		}
		StringBuilder read = new StringBuilder();
		try (Reader r = rs.getClobReader(2)) {
			// Reads one char at a time until read returns -1.
			for (int ch; (ch = r.read()) >= 0;) read.append((char) ch);
		}
		assertEquals(text, read.toString());
		rs.close();
		q.close();

		// fn defaults to an AUTOFILENAME value, and column b is stored in the file that fn names.
		exec(c, "CREATE TABLE f (id INT NOT NULL PRIMARY KEY, fn VARCHAR(200) DEFAULT AUTOFILENAME('pic', 'bin'), b LONG BINARY STORE AS FILE (fn))");
		// The base directory is read back through getOption and created, so photo.bin sits where
		// the option points.
		c.setOption(Connection.OPTION_BLOB_FILE_BASE_DIR, dir.resolve("files").toString());
		Path file = Files.createDirectories(Path.of(c.getOption(Connection.OPTION_BLOB_FILE_BASE_DIR)))
				.resolve("photo.bin");
		Files.write(file, data);
		// Row 1 names an existing file holding data, so reading b returns that file's bytes.
		exec(c, "INSERT INTO f (id, fn) VALUES (?, ?)", 1, file.toString());
		// Row 2 has a null fn, so b is null and getBlobInputStream refuses it.
		exec(c, "INSERT INTO f (id, fn) VALUES (?, NULL)", 2);
		c.commit();
		q = c.prepareStatement("SELECT b FROM f ORDER BY id");
		ResultSet fs = q.executeQuery();
		assertTrue(fs.next());
		assertEquals(data.length, fs.getSize(1));
		try (InputStream in = fs.getBlobInputStream(1)) {
			assertArrayEquals(data, in.readAllBytes());
		}
		assertTrue(fs.next());
		assertTrue(fs.isNull(1));
		assertEquals(SQLCode.SQLE_VALUE_IS_NULL, code(() -> fs.getBlobInputStream(1)));
		fs.close();
		q.close();
		c.release();
	}

	// Commit, rollback, CHECKPOINT, last identity
	@Test
	void transactionsAndLastIdentity() throws Exception {
		Connection c = DatabaseManager.createDatabase(cfg("t.ulj"));
		exec(c, "CREATE TABLE a (id INT NOT NULL DEFAULT AUTOINCREMENT PRIMARY KEY, s VARCHAR(10))");
		// Before any autoincrement insert the last identity is 0. It then follows the inserts: 1,
		// then 2.
		assertEquals(0, c.getLastIdentity());
		exec(c, "INSERT INTO a (s) VALUES (?)", "x");
		assertEquals(1, c.getLastIdentity());
		exec(c, "INSERT INTO a (s) VALUES (?)", "y");
		assertEquals(2, c.getLastIdentity());
		c.commit();
		exec(c, "INSERT INTO a (s) VALUES (?)", "z");
		// The uncommitted "z" is visible to its own connection until rollback removes it.
		assertEquals(3, rows(c, "SELECT s FROM a").size());
		c.rollback();
		// The SQL ROLLBACK statement undoes the update just as Connection.rollback does, so "x"
		// remains.
		assertEquals(1, exec(c, "UPDATE a SET s = ? WHERE id = ?", "q", 1));
		exec(c, "ROLLBACK");
		assertEquals(List.of("x", "y"), rows(c, "SELECT s FROM a ORDER BY id"));
		exec(c, "INSERT INTO a (s) VALUES (?)", "w");
		// The assertion only requires a value above 2, not exactly 3.
		assertTrue(c.getLastIdentity() > 2);
		exec(c, "COMMIT");
		exec(c, "CHECKPOINT");
		c.release();
		c = DatabaseManager.connect(cfg("t.ulj"));
		assertEquals(List.of("x", "y", "w"), rows(c, "SELECT s FROM a ORDER BY id"));
		c.release();
	}

	// Options, database id, properties, database info
	@Test
	void optionsDatabaseIdPropertiesAndInfo() throws Exception {
		Connection c = createT("o.ulj");
		assertFalse(c.getOption(Connection.OPTION_DATE_FORMAT).isEmpty());
		// Setting the option twice overwrites it, and after reopening the connection reads "v2".
		c.setOption("my_opt", "v1");
		c.setOption("my_opt", "v2");
		exec(c, "SET OPTION date_order = 'DMY'"); // SET OPTION takes a constant, not a host variable
		c.setDatabaseId(1000);
		// The name property is the full path that was given to the configuration.
		assertEquals(dir.resolve("o.ulj").toString(), c.getDatabaseProperty(Connection.PROPERTY_DATABASE_NAME));
		// The page size was never set, so the default reported here is 1024.
		assertEquals("1024", c.getDatabaseProperty(Connection.PROPERTY_PAGE_SIZE));
		// An unknown property name yields an empty string rather than an exception.
		assertEquals("", c.getDatabaseProperty("nosuch"));

		DatabaseInfo info = c.getDatabaseInfo();
		assertEquals(1024, info.getPageSize());
		// The file size is a positive whole number of 1024-byte pages.
		assertTrue(info.getDbSize() > 0 && info.getDbSize() % 1024 == 0);
		assertTrue(info.getPageWrites() > 0);
		exec(c, "INSERT INTO t VALUES (?, ?)", 2, "two");
		c.commit();
		assertTrue(c.getDatabaseInfo().getCommitCount() > info.getCommitCount());
		// The committed inserts into t leave rows waiting for upload.
		assertTrue(c.getDatabaseInfo().getNumberRowsToUpload() > 0);
		c.release();

		c = DatabaseManager.connect(cfg("o.ulj"));
		assertEquals("v2", c.getOption("my_opt"));
		assertEquals("DMY", c.getOption(Connection.OPTION_DATE_ORDER));
		assertEquals(1000, c.getDatabaseId());
		// Setting a user option to null deletes it, so reading it afterwards fails.
		c.setOption("my_opt", null);
		Connection cc = c;
		assertEquals(SQLCode.SQLE_INVALID_OPTION, code(() -> cc.getOption("my_opt")));
		// Deleting an unknown option is refused, and so is deleting the built-in date_format.
		assertEquals(SQLCode.SQLE_INVALID_OPTION, code(() -> cc.setOption("nosuch", null)));
		assertEquals(SQLCode.SQLE_INVALID_OPTION, code(() -> cc.setOption(Connection.OPTION_DATE_FORMAT, null)));
		c.release();
	}

	private boolean fileHas(String name, String text) throws Exception {
		// ISO-8859-1 maps every byte to exactly one char, so raw file bytes can be searched for an
		// ASCII marker.
		return new String(Files.readAllBytes(dir.resolve(name)), StandardCharsets.ISO_8859_1).contains(text);
	}

	private ConfigFile aes(String name, String key) throws ULjException {
		ConfigFile cfg = cfg(name);
		cfg.enableAesDBEncryption();
		cfg.setEncryptionKey(key);
		return cfg;
	}

	// AES, obfuscation, changeEncryptionKey
	@Test
	void encryptedAndObfuscatedDatabases() throws Exception {
		Connection c = DatabaseManager.createDatabase(aes("e.ulj", "k1"));
		exec(c, T);
		exec(c, "INSERT INTO t VALUES (?, ?)", 1, "MARKERTEXT");
		c.commit();
		c.release();
		// The marker text never appears in the raw encrypted file.
		assertFalse(fileHas("e.ulj", "MARKERTEXT"));
		// A wrong key fails with some nonzero code; the exact code is not asserted.
		assertNotEquals(0, code(() -> DatabaseManager.connect(aes("e.ulj", "bad"))));
		// With AES enabled, a null key gives SQLE_BAD_ENCRYPTION_KEY. A key without AES enabled
		// gives SQLE_ENCRYPTION_NOT_ENABLED.
		assertEquals(SQLCode.SQLE_BAD_ENCRYPTION_KEY, code(() -> DatabaseManager.connect(aes("e.ulj", null))));
		ConfigFile keyOnly = cfg("e.ulj");
		keyOnly.setEncryptionKey("k1");
		assertEquals(SQLCode.SQLE_ENCRYPTION_NOT_ENABLED, code(() -> DatabaseManager.connect(keyOnly)));

		c = DatabaseManager.connect(aes("e.ulj", "k1"));
		// After the key is changed, "k1" no longer opens the file and "k2" does.
		c.changeEncryptionKey("k2");
		c.release();
		assertNotEquals(0, code(() -> DatabaseManager.connect(aes("e.ulj", "k1"))));
		c = DatabaseManager.connect(aes("e.ulj", "k2"));
		assertEquals(List.of("MARKERTEXT"), rows(c, "SELECT s FROM t"));
		c.release();

		ConfigFile obf = cfg("x.ulj");
		obf.enableObfuscation();
		c = DatabaseManager.createDatabase(obf);
		exec(c, T);
		exec(c, "INSERT INTO t VALUES (?, ?)", 1, "MARKERTEXT");
		c.commit();
		Connection co = c;
		assertEquals(SQLCode.SQLE_KEYLESS_ENCRYPTION, code(() -> co.changeEncryptionKey("k")));
		c.release();
		assertFalse(fileHas("x.ulj", "MARKERTEXT"));
		ConfigFile obf2 = cfg("x.ulj");
		obf2.enableObfuscation();
		c = DatabaseManager.connect(obf2);
		assertEquals(List.of("MARKERTEXT"), rows(c, "SELECT s FROM t"));
		c.release();
	}

	// Error language, "EN" regardless of the machine's locale
	@Test
	void errorLanguage() throws Exception {
		// The default locale is saved and restored in finally, and the error language is reset to
		// null.
		Locale saved = Locale.getDefault();
		ConfigFile cfg = cfg("l.ulj");
		try {
			// With German as the default, the null case shows that no error language falls back to
			// the default locale.
			Locale.setDefault(Locale.GERMAN);
			String[][] cases = { { "DE", "Ungültige Datenbank-Seitengröße" }, { "FR", "La taille de page" },
					{ "JA", "無効なデータベースページサイズ" }, { "ZH", "无效的数据库页面大小" },
					{ "EN", "Invalid database page size" }, { null, "Ungültige Datenbank-Seitengröße" } };
			for (String[] k : cases) {
				DatabaseManager.setErrorLanguage(k[0]);
				// A page size of 100 is invalid, so each iteration gets the same error in the
				// selected language.
				String msg = assertThrows(ULjException.class, () -> cfg.setPageSize(100)).getMessage();
				assertTrue(msg.contains(k[1]), k[0] + ": " + msg);
			}
		} finally {
			Locale.setDefault(saved);
			DatabaseManager.setErrorLanguage(null);
		}
	}

	// emergencyShutdown and getState
	@Test
	void emergencyShutdownKeepsOnlyCommittedData() throws Exception {
		Connection c = createT("s.ulj");
		assertEquals(Connection.CONNECTED, c.getState());
		// The uncommitted row 2 is lost by emergencyShutdown. After reconnecting, only the
		// committed "one" remains.
		exec(c, "INSERT INTO t VALUES (?, ?)", 2, "two");
		c.emergencyShutdown();
		assertEquals(Connection.NOT_CONNECTED, c.getState());
		assertEquals(SQLCode.SQLE_ULTRALITE_OBJ_CLOSED, code(() -> c.prepareStatement("SELECT s FROM t")));
		Connection again = DatabaseManager.connect(cfg("s.ulj"));
		assertEquals(List.of("one"), rows(again, "SELECT s FROM t"));
		again.release();
	}

	// Schema introspection through the system tables
	@Test
	void schemaIntrospection() throws Exception {
		Connection c = DatabaseManager.createDatabase(cfg("i.ulj"));
		exec(c, "CREATE TABLE p (id INT NOT NULL DEFAULT AUTOINCREMENT PRIMARY KEY, code VARCHAR(8) NOT NULL UNIQUE)");
		exec(c, "CREATE TABLE k (id INT NOT NULL PRIMARY KEY, pid INT, FOREIGN KEY fk_p (pid) REFERENCES p (id))");
		exec(c, "CREATE INDEX ix_pid ON k (pid DESC, id)");
		exec(c, "CREATE PUBLICATION pub1 (TABLE p)");
		c.commit();

		List<String> user = new ArrayList<>();
		for (String r : rows(c, "SELECT table_name, table_flags FROM " + TableSchema.SYS_TABLES)) {
			String[] f = r.split(",");
			// Flags arrive as text. A row with the masked TABLE_IS_SYSTEM bit clear is a user
			// table; any other row must be named "sys...".
			if ((Integer.parseInt(f[1]) & (TableSchema.TABLE_IS_SYSTEM & 0xFFFF)) == 0) user.add(f[0]);
			else assertTrue(f[0].startsWith("sys"), r);
		}
		// Comparing sets ignores the order of rows in the system table.
		assertEquals(Set.of("p", "k"), Set.copyOf(user));

		assertEquals(List.of("id," + ColumnSchema.COLUMN_DEFAULT_AUTOINC, "code," + ColumnSchema.COLUMN_DEFAULT_NONE),
				rows(c, "SELECT c.column_name, c.column_default FROM " + TableSchema.SYS_COLUMNS + " c, "
						+ TableSchema.SYS_TABLES + " t WHERE c.table_id = t.table_id AND t.table_name = ? ORDER BY c.column_id", "p"));

		String ix = "SELECT i.index_name, i.index_flags FROM " + TableSchema.SYS_INDEXES + " i, " + TableSchema.SYS_TABLES
				+ " t WHERE i.table_id = t.table_id AND t.table_name = ? ORDER BY i.index_name";
		// The UNIQUE constraint on code produces an index named "code" that carries all three
		// flags, while ix_pid is only persistent.
		assertTrue(rows(c, ix, "p").contains("code," + (IndexSchema.UNIQUE_KEY | IndexSchema.UNIQUE_INDEX | IndexSchema.PERSISTENT)));
		assertTrue(rows(c, ix, "k").contains("ix_pid," + IndexSchema.PERSISTENT));
		// Each of the two tables has exactly one index with the primary flag.
		for (String t : List.of("p", "k")) {
			assertEquals(1, rows(c, ix, t).stream()
					.filter(r -> (Integer.parseInt(r.split(",")[1]) & IndexSchema.PRIMARY_INDEX) != 0).count(), t);
		}
		// index_column_flags bit 0 is "forward": id ascending, pid descending
		assertEquals(List.of("0,1", "1,0"), rows(c, "SELECT ic.column_id, ic.index_column_flags FROM "
				+ TableSchema.SYS_INDEX_COLUMNS + " ic, " + TableSchema.SYS_INDEXES + " i WHERE ic.table_id = i.table_id"
				+ " AND ic.index_id = i.index_id AND i.index_name = ? ORDER BY ic.column_id", "ix_pid"));

		assertEquals(List.of("fk_p"), rows(c, "SELECT name FROM " + TableSchema.SYS_FOREIGN_KEYS));
		assertEquals(1, rows(c, "SELECT column_id FROM " + TableSchema.SYS_FKEY_COLUMNS).size());
		assertTrue(rows(c, "SELECT publication_name FROM " + TableSchema.SYS_PUBLICATIONS).contains("pub1"));
		assertEquals(1, rows(c, "SELECT table_id FROM " + TableSchema.SYS_ARTICLES).size());
		// Altering a system table is refused.
		assertEquals(SQLCode.SQLE_PERMISSION_DENIED,
				code(() -> exec(c, "ALTER TABLE " + TableSchema.SYS_TABLES + " ADD x INT")));
		c.release();
	}

	@Test
	void valuesConvertedIntoColumns() throws Exception {
		Connection c = DatabaseManager.createDatabase(cfg("cv.ulj"));
		exec(c, "CREATE TABLE n (id INT NOT NULL PRIMARY KEY, l BIGINT, u UNSIGNED BIGINT, y BINARY(8))");
		// A 20-digit value exceeds BIGINT. The minimum long, given as text, fits.
		assertEquals(SQLCode.SQLE_OVERFLOW_ERROR, code(() -> exec(c, "INSERT INTO n (id, l) VALUES (?, ?)", 1, "99999999999999999999")));
		// An empty string into BINARY(8) reads back as empty, which shows as nothing after the
		// last comma.
		exec(c, "INSERT INTO n (id, l, y) VALUES (?, ?, ?)", 2, "-9223372036854775808", "");
		PreparedStatement ins = c.prepareStatement("UPDATE n SET u = ?");
		// 1e19 is above Long.MAX_VALUE (9223372036854775807) but fits UNSIGNED BIGINT. The UPDATE
		// has no WHERE, so it sets the only row.
		ins.set(1, 1e19);
		ins.execute();
		ins.close();
		assertEquals(List.of("2,-9223372036854775808,10000000000000000000,"), rows(c, "SELECT id, l, u, y FROM n"));
		c.commit();
		c.release();
	}

	@Test
	void failedCreateTableKeepsChangesForUpload() throws Exception {
		Connection c = createT("ct.ulj");
		// Both statements are prepared before either runs, so the duplicate name is caught only
		// when p2 executes.
		PreparedStatement p1 = c.prepareStatement("CREATE TABLE u (id INT NOT NULL PRIMARY KEY)");
		PreparedStatement p2 = c.prepareStatement("CREATE TABLE u (id INT NOT NULL PRIMARY KEY)");
		p1.execute();
		assertEquals(SQLCode.SQLE_NAME_NOT_UNIQUE, code(p2::execute));
		p1.close();
		p2.close();
		exec(c, "INSERT INTO t VALUES (?, ?)", 2, "two");
		c.commit();
		// Both "one" from createT and "two" still count for upload after the failed CREATE TABLE.
		assertEquals(2, c.getDatabaseInfo().getNumberRowsToUpload());
		c.release();
	}

	@Test
	void protectedOptionNotDeletedInOtherCase() throws Exception {
		Connection c = createT("po.ulj");
		String df = c.getOption(Connection.OPTION_DATE_FORMAT);
		// Deleting with the name in upper case is refused as well, and the option keeps its value.
		assertEquals(SQLCode.SQLE_INVALID_OPTION, code(() -> c.setOption("DATE_FORMAT", null)));
		assertEquals(df, c.getOption(Connection.OPTION_DATE_FORMAT));
		c.release();
	}

	@Test
	void writeAtEndDatabaseInTempNamedFolderReopens() throws Exception {
		// The database lives in a subfolder whose name contains ".temp" and is reopened with a
		// default configuration.
		Files.createDirectories(dir.resolve("x.temp.d"));
		JrConfigFile cfg = (JrConfigFile) cfg("x.temp.d/w.ulj");
		cfg.setShadowPaging(false);
		cfg.setWriteAtEnd(true);
		Connection c = DatabaseManager.createDatabase(cfg);
		exec(c, T);
		exec(c, "INSERT INTO t VALUES (?, ?)", 1, "a");
		c.commit();
		c.release();
		c = DatabaseManager.connect(cfg("x.temp.d/w.ulj"));
		assertEquals(List.of("1,a"), rows(c, "SELECT id, s FROM t"));
		c.release();
	}
}
