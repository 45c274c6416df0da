/*
 * Builds a sample database through the library, then runs the info, unload, load and
 * export-builder tools as child java processes and checks what they print, the XML and blob files
 * they write, and the rows of the databases they create or change. Each test works in its own
 * temporary folder, which run makes the working directory, so tools resolve names such as a.udb
 * there. rows and uploads open the databases directly, so a tool's result can be compared with
 * what the library itself reads.
 */
package com.welredex.ultralitej.pgmsutility;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welredex.ultralitej16.ConfigFile;
import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.DatabaseManager;
import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.implementation.J2SEEncryption;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The command-line tools. Each tool runs as its README command does: its main in a
 * separate java process, in the temporary folder. The tools keep state in static fields,
 * ULjExportBuilder calls System.exit, and an argument starting with '/'
 * is a switch, so every path given to a tool is relative to that folder.
 */
class ToolsTest {

	/**
	 * Minimal schema document written to x.xml before the overwrite checks; its text is compared
	 * at the end to show the refused runs left it untouched.
	 */
	private static final String XML = "<ul:ulschema xmlns:ul=\"urn:ultralite\"/>";
	/**
	 * Columns compared between an original and a reloaded database; ORDER BY id gives both lists
	 * of rows the same order.
	 */
	private static final String ROWS = "SELECT id, si, us, ub, n, v, lv, ts, u FROM t1 ORDER BY id";

	@TempDir
	Path dir;

	/**
	 * Runs after every test, passed or failed, so library state held in this JVM is released
	 * before the next test.
	 */
	@AfterEach
	void releaseAll() throws ULjException {
		DatabaseManager.release();
	}

	/** Runs a tool's main in the folder (English messages), checks its exit code, returns its output. */
	private String run(int exit, String tool, String... args) throws Exception {
		// The child uses the same java binary as the test, with the classpath set to where the
		// tool classes were loaded from; -Duser.language=en keeps messages in English so the text
		// assertions match.
		List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"-Duser.language=en", "-cp", Path.of(ULjInfo.class.getProtectionDomain().getCodeSource().getLocation().toURI()).toString(),
				"com.welredex.ultralitej.pgmsutility." + tool));
		cmd.addAll(List.of(args));
		// Stderr is merged into stdout, so error text is part of the returned output.
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		// All output is read before waiting, so a child that prints a lot cannot stall on a full
		// pipe.
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// The output is the failure message, so a wrong exit code shows what the tool printed.
		assertEquals(exit, p.waitFor(), out);
		return out;
	}

	private String read(String file) throws Exception {
		return Files.readString(dir.resolve(file));
	}

	private Connection connect(String db, String key) throws ULjException {
		ConfigFile cf = DatabaseManager.createConfigurationFile(dir.resolve(db).toString());
		// A key turns on AES encryption in the configuration; null opens the database unencrypted.
		if (key != null) {
			cf.enableAesDBEncryption();
			cf.setEncryptionKey(key);
		}
		return DatabaseManager.connect(cf);
	}

	private static void exec(Connection c, String sql, Object... args) throws ULjException {
		PreparedStatement ps = c.prepareStatement(sql);
		for (int i = 0; i < args.length; i++) {
			// Only byte[] and String parameters are handled, and any other argument is cast to
			// String; parameter positions count from 1.
			if (args[i] instanceof byte[]) ps.set(i + 1, (byte[]) args[i]);
			else ps.set(i + 1, (String) args[i]);
		}
		ps.execute();
		ps.close();
	}

	/** Each row of the query on db, its columns read by getString and joined with '|'. */
	private List<String> rows(String db, String key, String sql) throws ULjException {
		Connection c = connect(db, key);
		try {
			PreparedStatement ps = c.prepareStatement(sql);
			ResultSet rs = ps.executeQuery();
			// The column count comes from the result metadata, so any select list works.
			int n = rs.getResultSetMetadata().getColumnCount();
			List<String> out = new ArrayList<>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// Every value is followed by '|', so an id and v row reads for example 2|it's|
				// with a trailing bar.
				for (int i = 1; i <= n; i++) row.append(rs.getString(i)).append('|');
				out.add(row.toString());
			}
			ps.close();
			return out;
		} finally {
			// Released in finally, so the connection is freed even when the query throws.
			c.release();
		}
	}

	/**
	 * a.udb: every column type the tools name, a STORE AS FILE column, an autoincrement and a NEWID
	 * default, a default and a publication predicate that need XML escaping, a download-only and a
	 * no-sync table, indexes, a foreign key, a publication and a sync profile. 3 rows in t1.
	 */
	private void makeDb() throws Exception {
		// Three bytes that row 1 stores through its fn path, giving the STORE AS FILE column f
		// some content; rows 0 and 2 get a null fn.
		Path stored = Files.write(dir.resolve("stored.bin"), new byte[] {7, 0, 7});
		Connection c = DatabaseManager.createDatabase(DatabaseManager.createConfigurationFile(dir.resolve("a.udb").toString()));
		exec(c, "CREATE TABLE t1 (id INT NOT NULL DEFAULT AUTOINCREMENT, si SMALLINT, ti TINYINT, bi BIGINT,"
				+ " ui UNSIGNED INT, us UNSIGNED SMALLINT, ub UNSIGNED BIGINT, r REAL, d DOUBLE, n NUMERIC(10,2),"
				+ " v VARCHAR(20) DEFAULT 'a<b\"&', lv LONG VARCHAR, b BINARY(8), lb LONG BINARY, bt BIT, dt DATE,"
				+ " tm TIME, ts TIMESTAMP, tz TIMESTAMP WITH TIME ZONE, u UNIQUEIDENTIFIER DEFAULT NEWID(),"
				+ " f LONG BINARY STORE AS FILE (fn), fn VARCHAR(200) DEFAULT AUTOFILENAME('b', 'bin'),"
				+ " CONSTRAINT pk1 PRIMARY KEY (id))");
		exec(c, "CREATE TABLE t2 (SYNCHRONIZE DOWNLOAD, id INT NOT NULL, t1id INT, PRIMARY KEY (id DESC),"
				+ " FOREIGN KEY fk12 (t1id) REFERENCES t1 (id))");
		exec(c, "CREATE TABLE t3 (SYNCHRONIZE OFF, k VARCHAR(10) NOT NULL, PRIMARY KEY (k))");
		exec(c, "CREATE UNIQUE INDEX ix2 ON t2 (t1id DESC) WITH MAX HASH SIZE 4");
		exec(c, "CREATE INDEX ix1 ON t1 (v, si)");
		// Row i gets si -i, us 6000i and a v ending in i; lv is 'text ' plus i*100 L's and lb is
		// i*100+1 zero bytes. For i = 2 that is 205 characters and 201 bytes, over the 150 used by
		// -b later, while rows 0 and 1 stay under it. us near 60000 and ub at 18000000000000000000
		// only fit the unsigned types.
		for (int i = 0; i < 3; i++) {
			exec(c, "INSERT INTO t1 (si, ti, bi, ui, us, ub, r, d, n, v, lv, b, lb, bt, dt, tm, ts, tz, fn)"
					+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					"-" + i, "200", "1099511627776", "4000000000", "6000" + i, "18000000000000000000", "1.5", "2.25",
					"12.34", "x<y & \"z\" \u00e9" + i, "text " + "L".repeat(i * 100), new byte[] {1, 2, (byte) i},
					new byte[i * 100 + 1], "1", "2021-06-15", "12:34:56", "2021-06-15 12:34:56.123456",
					"2021-06-15 12:34:56.123456+02:00", i == 1 ? stored.toString() : null);
		}
		exec(c, "INSERT INTO t2 (id, t1id) VALUES (?, ?)", "1", "1");
		exec(c, "INSERT INTO t2 (id, t1id) VALUES (?, ?)", "2", "2");
		exec(c, "INSERT INTO t3 (k) VALUES (?)", "k");
		c.commit();
		// The publication's predicate contains '<', which the unload must escape as &lt;.
		exec(c, "CREATE PUBLICATION p1 (TABLE t1 WHERE id < 5, TABLE t2)");
		exec(c, "CREATE SYNCHRONIZATION PROFILE prof1 'ScriptVersion=v1;Publications=p1'");
		c.commit();
		c.release();
	}

	@Test
	void info() throws Exception {
		makeDb();
		String out = run(0, "ULjInfo", "-c", "a.udb");
		// Each line is checked as a substring of the output, so entries such as 'Last download
		// occurred on ' are matched by their prefix only.
		for (String line : new String[] {"Database name: a.udb", "Disk file: 'a.udb'", "Database ID: null",
				"Page size: 1024", "3 rows for next upload", "Date format: YYYY-MM-DD", "Number of tables: 3",
				"Number of columns: 25", "Number of publications: 1",
				"Number of tables that are in publications: 2", "never synchronized: 1", "Number of primary keys: 3",
				"Number of foreign keys: 1", "Number of indexes: 2", "Last download occurred on ", "Upload OK: "}) {
			assertTrue(out.contains(line), line + " in\n" + out);
		}
		// Without -a the analysis section is not printed.
		assertFalse(out.contains("Blob and Clob Analysis"), out);
		out = run(0, "ULjInfo", "-c", "a.udb", "-a");
		assertTrue(out.contains("Table \"t1\" has 2 indexes, 3 rows, tip="), out);
		assertTrue(out.contains("Minimum recommended cache size: "), out);
		// lv values are at most 205 characters, so all 3 count as short strings (<=256).
		assertTrue(out.contains("Col \"t1\".\"lv\" has 0 NULLs, 0 blanks, 3 short strings (<=256)"), out);
		// A wrong password still exits 0, but only error -103 is printed, with no database
		// details.
		out = run(0, "ULjInfo", "-c", "a.udb", "-p", "wrong");
		assertFalse(out.contains("Number of tables"), out);
		assertTrue(out.contains("[-103]"), out); // invalid user ID or password
	}

	@Test
	void unloadSwitches() throws Exception {
		makeDb();
		String out = run(0, "ULjUnload", "-c", "a.udb", "-v", "all.xml");
		assertTrue(out.contains("Successfully unloaded 3 rows into table 't1'."), out);
		String xml = read("all.xml");
		// Row 0's v shows <, &, and quotes as entities and é as a hex character reference;
		// f.isNull comes from the rows whose fn was null.
		for (String s : new String[] {"<column name=\"us\" type=\"unsigned smallint\"",
				"<column name=\"ub\" type=\"unsigned bigint\"", "<column name=\"n\" type=\"numeric(10,2)\"",
				"<column name=\"f\" type=\"long binary\" filename_col=\"fn\"", "default_value = \"a&lt;b&quot;&amp;\"",
				"<pubtable name=\"t1\" predicate=\"id &lt; 5\"/>", "<profile name=\"prof1\"",
				"<index name=\"ix2\" unique=\"yes\" max_hash_size=\"4\">", "<foreignkey name=\"fk12\" reftable=\"t1\">",
				"<table name=\"t2\" sync=\"download\">", "<table name=\"t3\" sync=\"norows\">",
				"v=\"x&lt;y &amp; &quot;z&quot; &#xe9;0\"", "f.File=\"t1-f-1.bin\"", "f.isNull=\"1\"", "<table name=\"t3\">"}) {
			assertTrue(xml.contains(s), s + " in\n" + xml);
		}
		// -y lets the tool overwrite all.xml; -n writes only the schema, <tables> without
		// <uldata>.
		run(0, "ULjUnload", "-c", "a.udb", "-q", "-y", "-n", "all.xml");
		assertTrue(read("all.xml").contains("<tables>") && !read("all.xml").contains("<uldata>"));
		// -q makes the output empty; -d writes only the data.
		assertTrue(run(0, "ULjUnload", "-c", "a.udb", "-q", "-y", "-d", "all.xml").isEmpty());
		assertTrue(!read("all.xml").contains("<tables>") && read("all.xml").contains("<uldata>"));
		run(0, "ULjUnload", "-c", "a.udb", "-y", "-t", "t2,t3", "all.xml");
		xml = read("all.xml");
		assertTrue(xml.contains("<table name=\"t2\">") && xml.contains("<table name=\"t3\">") && !xml.contains("<table name=\"t1\">"));
		// Excluding t1 leaves the same tables that -t t2,t3 kept, so the file equals the previous
		// one exactly.
		run(0, "ULjUnload", "-c", "a.udb", "-y", "-e", "t1", "all.xml");
		assertEquals(xml, read("all.xml"));
		Files.createDirectory(dir.resolve("blobs"));
		// -b 150 sends longer values to separate files in blobs: only row 2's lv and lb pass it,
		// row 1's 105-character lv stays inline, and the STORE AS FILE content goes out at 3
		// bytes.
		run(0, "ULjUnload", "-c", "a.udb", "-y", "-b", "150", "-f", "blobs", "all.xml");
		xml = read("all.xml");
		assertTrue(xml.contains("lv.File=\"t1-lv-2.bin\"") && xml.contains("lb.File=\"t1-lb-2.bin\"")
				&& xml.contains(" lv=\"text LL"), xml);
		assertEquals("text " + "L".repeat(200), read("blobs/t1-lv-2.bin"));
		assertEquals(201, Files.size(dir.resolve("blobs/t1-lb-2.bin")));
		assertArrayEquals(new byte[] {7, 0, 7}, Files.readAllBytes(dir.resolve("blobs/t1-f-1.bin")));
	}

	@Test
	void loadSwitchesAndRoundTrip() throws Exception {
		makeDb();
		Files.createDirectory(dir.resolve("blobs"));
		Files.createDirectory(dir.resolve("blobs2"));
		// a.xml refers to files in blobs, so every later load of it is given -f blobs.
		run(0, "ULjUnload", "-c", "a.udb", "-b", "150", "-f", "blobs", "a.xml");
		// round trip, through an encrypted database with another page size
		String out = run(0, "ULjLoad", "-c", "b.udb", "-ek", "k3y", "-z", "2048", "-f", "blobs", "-v", "a.xml");
		assertTrue(out.contains("Successfully loaded 3 rows into table 't1'.") && out.contains("Done loading."), out);
		assertTrue(run(0, "ULjInfo", "-c", "b.udb", "-ek", "k3y").contains("Page size: 2048"));
		run(0, "ULjUnload", "-c", "b.udb", "-ek", "k3y", "-b", "150", "-f", "blobs2", "b.xml");
		// The two unloads must match byte for byte, so neither the encryption nor the page size
		// shows in the XML.
		assertEquals(read("a.xml"), read("b.xml"));
		for (String f : new String[] {"t1-lv-2.bin", "t1-lb-2.bin", "t1-f-1.bin"}) {
			assertArrayEquals(Files.readAllBytes(dir.resolve("blobs/" + f)), Files.readAllBytes(dir.resolve("blobs2/" + f)), f);
		}
		List<String> expected = rows("a.udb", null, ROWS);
		assertEquals(expected, rows("b.udb", "k3y", ROWS));
		// -n: schema only (publications included)
		out = run(0, "ULjLoad", "-c", "n.udb", "-q", "-n", "a.xml");
		assertTrue(out.isEmpty(), out);
		// One row of two counts, t1's and the publication catalog's, read as 0|2|.
		assertEquals(List.of("0|2|"), rows("n.udb", null, "SELECT COUNT(*), (SELECT COUNT(*) FROM syspublications) FROM t1"));
		// -y replaces the existing database; -i keeps the loaded rows of t1 marked for upload
		assertTrue(run(0, "ULjLoad", "-c", "n.udb", "-q", "-y", "-i", "-f", "blobs", "a.xml").isEmpty());
		assertEquals(expected, rows("n.udb", null, ROWS));
		// d.udb gets 0 below without -i, so -i is what leaves t1's 3 rows pending upload.
		assertEquals(3, uploads("n.udb"));
		// a file unloaded with -n has no <uldata>, but brings back the publication all the same
		run(0, "ULjUnload", "-c", "a.udb", "-q", "-n", "s.xml");
		assertTrue(run(0, "ULjLoad", "-c", "d.udb", "-q", "s.xml").isEmpty());
		assertEquals(List.of("2|"), rows("d.udb", null, "SELECT COUNT(*) FROM syspublications"));
		// -a -d: data into that schema. -d alters each table's SYNCHRONIZE setting, which the
		// engine refuses (-281) for a table in a publication, so the publication goes first.
		Connection c = connect("d.udb", null);
		exec(c, "DROP PUBLICATION p1");
		c.commit();
		c.release();
		// -a adds to the existing d.udb instead of making a new one, and -d loads only the data
		// part of a.xml.
		assertTrue(run(0, "ULjLoad", "-c", "d.udb", "-q", "-a", "-d", "-f", "blobs", "a.xml").isEmpty());
		assertEquals(expected, rows("d.udb", null, ROWS));
		assertEquals(0, uploads("d.udb"));
	}

	/**
	 * Opens db unencrypted and returns the count of rows pending upload, releasing the connection
	 * even if the read throws.
	 */
	private int uploads(String db) throws ULjException {
		Connection c = connect(db, null);
		try {
			return c.getDatabaseInfo().getNumberRowsToUpload();
		} finally {
			c.release();
		}
	}

	@Test
	void exportImport() throws Exception {
		makeDb();
		// The builder takes the database and the export file as plain positional arguments and
		// prints nothing on success.
		assertEquals("", run(0, "ULjExportBuilder", "a.udb", "a.exp").trim());
		List<String> expected = rows("a.udb", null, ROWS);
		try (InputStream in = Files.newInputStream(dir.resolve("a.exp"))) {
			// A null encryption control makes an unencrypted c.udb.
			DatabaseManager.importDatabaseFile(in, dir.resolve("c.udb").toString(), null);
		}
		assertEquals(expected, rows("c.udb", null, ROWS));
		// Initialized with k3y, the key later given to connect, so d.udb is written encrypted and
		// read back with it.
		EncryptionControl aes = new J2SEEncryption();
		aes.initialize("k3y");
		try (InputStream in = Files.newInputStream(dir.resolve("a.exp"))) {
			DatabaseManager.importDatabaseFile(in, dir.resolve("d.udb").toString(), aes);
		}
		assertEquals(expected, rows("d.udb", "k3y", ROWS));
		// t2 is counted too, so more than t1 is shown to come through the export.
		assertEquals(List.of("2|"), rows("d.udb", "k3y", "SELECT COUNT(*) FROM t2"));
	}

	@Test
	void usageAndErrors() throws Exception {
		makeDb();
		Files.writeString(dir.resolve("x.xml"), XML);
		assertTrue(run(0, "ULjInfo", "-?").contains("Options:"));
		assertTrue(run(0, "ULjUnload", "-?").contains("Usage: uljunload [options] <XML file>"));
		assertTrue(run(0, "ULjLoad", "-?").contains("-a\tAdd to existing database."));
		// The export builder exits 1, with -154 for no arguments and -735 for one too many; the
		// other tools exit 0 and only print Error[n].
		assertTrue(run(1, "ULjExportBuilder").contains("-154"));
		assertTrue(run(1, "ULjExportBuilder", "a.udb", "e.exp", "more").contains("-735"));
		assertTrue(run(0, "ULjInfo", "o.xml").contains("Error[-6]: Required switch missing: c"));
		assertTrue(run(0, "ULjUnload", "-c", "a.udb", "o.xml", "-x").contains("Error[-2]: Illegal switch found: x"));
		assertTrue(run(0, "ULjUnload", "-c", "a.udb", "-d", "-n", "o.xml").contains("Error[-8]: Conflicting switches: -d and -n"));
		// -e and -t conflict just as -d and -n do.
		assertTrue(run(0, "ULjUnload", "-c", "a.udb", "-e", "t1", "-t", "t2", "o.xml").contains("Error[-8]"));
		assertTrue(run(0, "ULjLoad", "-c", "m.udb", "-d", "-n", "x.xml").contains("Error[-8]: Conflicting switches: -d and -n"));
		// Without -y neither tool overwrites: unload refuses an existing XML file, and load
		// refuses an existing database.
		assertTrue(run(0, "ULjUnload", "-c", "a.udb", "x.xml").contains("Error[-10]: Would overwrite 'x.xml'"));
		assertTrue(run(0, "ULjLoad", "-c", "a.udb", "x.xml").contains("Error[-10]: Would overwrite 'a.udb'"));
		// Leaving out the XML file name gives -7, and a missing input file gives -12.
		assertTrue(run(0, "ULjUnload", "-c", "a.udb").contains("Error[-7]"));
		assertTrue(run(0, "ULjLoad", "-c", "l.udb", "nosuch.xml").contains("Error[-12]"));
		assertEquals(XML, read("x.xml"));
	}

	@Test
	void roundTripOfQuotedNamesAndUnusualText() throws Exception {
		Connection c = DatabaseManager.createDatabase(DatabaseManager.createConfigurationFile(dir.resolve("a.udb").toString()));
		// order is a reserved word, so the table name must stay quoted through unload and load;
		// the default holds a doubled quote.
		exec(c, "CREATE TABLE \"order\" (id INT NOT NULL PRIMARY KEY, v VARCHAR(20) DEFAULT 'it''s')");
		// The value holds a surrogate pair, one character outside the basic plane.
		exec(c, "INSERT INTO \"order\" (id, v) VALUES (?, ?)", "1", "a\uD83D\uDE00b");
		exec(c, "INSERT INTO \"order\" (id) VALUES (?)", "2");
		c.commit();
		c.release();
		assertTrue(run(0, "ULjUnload", "-c", "a.udb", "-q", "a.xml").isEmpty());
		assertTrue(run(0, "ULjLoad", "-c", "b.udb", "-q", "a.xml").isEmpty());
		c = connect("b.udb", null);
		// Row 3 is inserted after the load, so its v shows the column default it's survived, not
		// only the stored values.
		exec(c, "INSERT INTO \"order\" (id) VALUES (?)", "3");
		c.commit();
		c.release();
		assertEquals(List.of("1|a\uD83D\uDE00b|", "2|it's|", "3|it's|"), rows("b.udb", null, "SELECT id, v FROM \"order\" ORDER BY id"));
	}
}
