/*
 * Exercises the SQL dialect by preparing and running statements on an in-memory database built in
 * setUp. setUp creates dept (Sales 1, Dev 2, Ops 3) and emp, whose autoincrement ids 1 to 4 follow
 * insert order: Ann, Bob, Cid and Dan, with Dan having no department or salary. tearDown rolls
 * back and releases everything, and LibraryTest shows that this discards a non-persistent
 * database, so each test starts from the same rows. Expected results are lists built by rows().
 * Errors are compared as raw codes, at prepare time through prepareError or at run time through
 * code.
 */
package com.welredex.ultralitej16;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** SQL statements and grammar through Connection.prepareStatement. */
class ParserTest {

	/**
	 * The single connection that setUp opens and every helper uses.
	 */
	private Connection c;

	@BeforeEach
	void setUp() throws ULjException {
		c = DatabaseManager.createDatabase(DatabaseManager.createConfigurationNonPersistent("parser"));
		exec("CREATE TABLE dept (id INTEGER NOT NULL, name VARCHAR(20) NOT NULL, PRIMARY KEY (id))");
		// hired defaults to CURRENT DATE, so all four employees share today's date. That is why
		// the hired = CURRENT DATE query counts 4.
		exec("CREATE TABLE emp (SYNCHRONIZE ON, id INTEGER NOT NULL DEFAULT AUTOINCREMENT, name VARCHAR(30) NOT NULL,"
				+ " dept_id INTEGER NULL, salary NUMERIC(10,2) NULL, hired DATE NULL DEFAULT CURRENT DATE,"
				+ " CONSTRAINT emp_pk PRIMARY KEY (id ASC) WITH MAX HASH SIZE 4,"
				+ " FOREIGN KEY fk_dept (dept_id) REFERENCES dept (id) CHECK ON COMMIT)");
		exec("INSERT INTO dept (id, name) VALUES (1, 'Sales')");
		exec("INSERT INTO dept VALUES (2, 'Dev')");
		exec("INSERT INTO dept VALUES (3, 'Ops')");
		exec("INSERT INTO emp (name, dept_id, salary) VALUES ('Ann', 1, 5000.00)");
		exec("INSERT INTO emp (name, dept_id, salary) VALUES ('Bob', 1, 4000)");
		exec("INSERT INTO emp (name, dept_id, salary) VALUES ('Cid', 2, 6000)");
		exec("INSERT INTO emp (name, dept_id, salary) VALUES (?, NULL, NULL)", "Dan");
		c.commit();
	}

	@AfterEach
	void tearDown() throws ULjException {
		// Rolling back first discards whatever a test left uncommitted before release.
		c.rollback();
		DatabaseManager.release();
	}

	/**
	 * Arguments must be Integer or String; any other argument is cast to String. They are bound by
	 * 1-based ordinal, and the update count is returned.
	 */
	private int exec(String sql, Object... args) throws ULjException {
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Integer) ps.set(i + 1, (Integer) args[i]);
				else ps.set(i + 1, (String) args[i]);
			}
			ps.execute();
			return ps.getUpdateCount();
		} finally {
			ps.close();
		}
	}

	/** Each row as its columns read by getString, joined with ','. */
	private List<String> rows(String sql, Object... args) throws ULjException {
		PreparedStatement ps = c.prepareStatement(sql);
		try {
			for (int i = 0; i < args.length; i++) {
				if (args[i] instanceof Integer) ps.set(i + 1, (Integer) args[i]);
				else ps.set(i + 1, (String) args[i]);
			}
			ResultSet rs = ps.executeQuery();
			int n = rs.getResultSetMetadata().getColumnCount();
			List<String> out = new ArrayList<>();
			while (rs.next()) {
				StringBuilder row = new StringBuilder();
				// Columns are joined with ',', and a null value shows as "null".
				for (int i = 1; i <= n; i++) row.append(i > 1 ? "," : "").append(rs.getString(i));
				out.add(row.toString());
			}
			return out;
		} finally {
			ps.close();
		}
	}

	private static List<String> list(String... s) {
		return Arrays.asList(s);
	}

	private static int code(Executable e) {
		return assertThrows(ULjException.class, e).getErrorCode();
	}

	private int prepareError(String sql) {
		return code(() -> c.prepareStatement(sql));
	}

	@Test
	void query() throws ULjException {
		assertEquals(list("Ann", "Cid"), rows("SELECT name FROM emp WHERE salary BETWEEN 4500 AND 6000 ORDER BY name"));
		// LEFT OUTER JOIN keeps Ops with one null-extended row, so COUNT(*) is 1 and SUM is null.
		// Sales has 5000 + 4000 = 9000.00 and Dev has 6000.00.
		assertEquals(list("Dev,1,6000.00", "Ops,1,null", "Sales,2,9000.00"),
				rows("SELECT d.name, COUNT(*), SUM(e.salary) FROM dept d LEFT OUTER JOIN emp e ON e.dept_id = d.id"
						+ " GROUP BY d.name HAVING COUNT(*) >= 1 ORDER BY 1"));
		// Ordered by id, START AT 2 skips Ann and TOP 2 keeps Bob and Cid.
		assertEquals(list("Bob", "Cid"), rows("SELECT TOP 2 START AT 2 name FROM emp ORDER BY id"));
		assertEquals(list("Ann"), rows("SELECT ALL TOP 1 name FROM emp ORDER BY id ASC FOR READ ONLY"));
		assertEquals(list("2", "1"), rows("SELECT DISTINCT dept_id FROM emp WHERE dept_id IS NOT NULL ORDER BY dept_id DESC"));
		assertEquals(list("Cid"), rows("SELECT e.name FROM emp e, dept AS d WHERE e.dept_id = d.id AND d.name = 'Dev'"));
		assertEquals(list("Cid"), rows("SELECT e.name FROM emp e INNER JOIN dept d ON e.dept_id = d.id WHERE d.id = 2 OPTION (FORCE ORDER)"));
		assertEquals(list("Ann,Sales"), rows("SELECT e.name, d.name AS dn FROM (emp AS e JOIN dept d ON e.dept_id = d.id) WHERE e.id = 1 FOR UPDATE"));
		// 3 departments times 4 employees gives 12 rows.
		assertEquals(12, rows("SELECT * FROM dept CROSS JOIN emp").size());
		// The derived table renames its columns to d and c. Department 1 has Ann and Bob, so c is
		// 2.
		assertEquals(list("2"), rows("SELECT x.c FROM (SELECT dept_id, COUNT(*) FROM emp GROUP BY dept_id) AS x (d, c) WHERE x.d = 1"));
		assertEquals(list("Bob", "Ann"), rows("SELECT name n FROM emp WHERE dept_id = 1 ORDER BY n DESC"));
	}

	@Test
	void subqueriesAndUnions() throws ULjException {
		assertEquals(list("Ann", "Bob"), rows("SELECT name FROM emp WHERE dept_id IN (SELECT id FROM dept WHERE name LIKE 'S%') ORDER BY name"));
		assertEquals(list("Ops"), rows("SELECT name FROM dept WHERE NOT EXISTS (SELECT * FROM emp WHERE emp.dept_id = dept.id)"));
		assertEquals(list("Ops"), rows("SELECT name FROM dept WHERE id NOT IN (SELECT dept_id FROM emp WHERE dept_id IS NOT NULL)"));
		// > ALL over dept 1's salaries (5000, 4000) leaves only Cid's 6000. >= ANY over dept 2's
		// 6000 also leaves only Cid.
		assertEquals(list("Cid"), rows("SELECT name FROM emp WHERE salary > ALL (SELECT salary FROM emp WHERE dept_id = 1)"));
		assertEquals(list("Cid"), rows("SELECT name FROM emp WHERE salary >= ANY (SELECT salary FROM emp WHERE dept_id = 2)"));
		assertEquals(list("Cid,Dev"), rows("SELECT name, (SELECT name FROM dept WHERE dept.id = emp.dept_id) FROM emp WHERE id = 3"));
		assertEquals(list("1", "2", "3"), rows("SELECT id FROM dept UNION SELECT dept_id FROM emp WHERE dept_id IS NOT NULL ORDER BY 1"));
		assertEquals(6, rows("SELECT id FROM dept UNION ALL SELECT dept_id FROM emp WHERE dept_id IS NOT NULL").size());
		// UNION ALL keeps duplicates, then UNION DISTINCT removes them, leaving 1, 2, 3 and 9.
		assertEquals(list("1", "2", "3", "9"), rows("SELECT id FROM dept UNION ALL (SELECT id FROM dept) UNION DISTINCT SELECT 9 ORDER BY 1"));
		// These three statements fail at prepare time, each with its own code.
		assertEquals(-152, prepareError("SELECT id FROM dept UNION SELECT dept_id FROM emp ORDER BY id"));
		assertEquals(-153, prepareError("SELECT id FROM dept UNION SELECT id, name FROM dept"));
		assertEquals(-151, prepareError("SELECT name FROM emp WHERE id IN (SELECT * FROM dept)"));
	}

	@Test
	void expressions() throws ULjException {
		assertEquals(list("Ann,S,hi", "Bob,S,lo", "Cid,D,hi", "Dan,X,null"),
				rows("SELECT name, CASE dept_id WHEN 1 THEN 'S' WHEN 2 THEN 'D' ELSE 'X' END AS code,"
						+ " IF salary > 4500 THEN 'hi' ELSE 'lo' ENDIF FROM emp ORDER BY id"));
		// Ann 5000 gives hi and Cid 6000 gives hi. Bob's 4000 matches no WHEN and there is no
		// ELSE, so it is null. Dan's null salary gives none.
		assertEquals(list("hi", "null", "hi", "none"),
				rows("SELECT CASE WHEN salary IS NULL THEN 'none' WHEN salary > 4500 THEN 'hi' END CASE FROM emp ORDER BY id"));
		// id 1 gives 1 * 2 + 1 = 3, -1, and 7 % 3 = 1. 0x10 & 3 is 0. A doubled quote yields one
		// quote, and \x41 becomes the A in "aA".
		assertEquals(list("Ann-1,3,-1,1,0,it's,aA"),
				rows("SELECT name || '-' || CAST(id AS VARCHAR(5)), id * 2 + 1, -id, 7 % 3, 0x10 & 3, 'it''s', 'a\\x41' FROM emp WHERE id = 1"));
		// 1 + 2 * 3 = 7 and (1 + 2) * 3 = 9. 6 | 1 = 7, 6 ^ 3 = 5 and ~0 = -1. 2 - -1 = 3, '7'
		// converted times 2 is 14, 1.5e1 prints as 15.0 and +2.5 as 2.5.
		assertEquals(list("7,9,7,5,-1,3,14,15.0,2.5"),
				rows("SELECT 1 + 2 * 3, (1 + 2) * 3, 6 | 1, 6 ^ 3, ~0, 2 - -1, CONVERT(INTEGER, '7') * 2, 1.5e1, +2.5"));
		assertEquals(list("2"), rows("SELECT COUNT(DISTINCT dept_id) FROM emp"));
		// AVG skips Dan's null: (5000 + 4000 + 6000) / 3 = 5000. COUNT(*) is 4 and COUNT(dept_id)
		// is 3.
		assertEquals(list("Dan,4000.00,5000.0000000000000,4,3"), rows("SELECT MAX(name), MIN(salary), AVG(salary), COUNT(*), COUNT(dept_id) FROM emp"));
		assertEquals(list("6,2021"), rows("SELECT DATEPART(mm, '2021-06-15'), YEAR('2021-06-15') FROM DUMMY"));
		// Both uses of :eid share one ordinal, so binding 2 matches Bob by id and Cid by dept_id.
		assertEquals(list("Bob", "Cid"), rows("SELECT name FROM emp WHERE id = :eid OR dept_id = :eid ORDER BY name", 2));
		// ?, :a and ? take ordinals 1, 2 and 3 in order of appearance, giving "x-y-z".
		assertEquals(list("x-y-z"), rows("SELECT ? || '-' || :a || '-' || ?", "x", "y", "z"));
		// Only Bob's comparison is false. Dan's is unknown, so IS FALSE excludes it.
		assertEquals(list("Bob"), rows("SELECT name FROM emp WHERE (salary > 4500) IS FALSE AND (salary < 0) IS NOT UNKNOWN"));
		// ? is 3, so id IN (1, 3). NOT LIKE 'C%' drops Cid, and Ann passes every other test.
		assertEquals(list("Ann"), rows("SELECT name FROM emp WHERE id IN (1, ?) AND name NOT LIKE 'C%' AND salary NOT BETWEEN 5500 AND 7000"
				+ " AND dept_id NOT IN (2, 3) AND (name <> 'x' AND name != 'y' AND id !> 4 AND id !< 1 AND id <= 4)", 3));
		assertEquals(list("4,1"), rows("SELECT COUNT(*), IF CURRENT TIMESTAMP IS NOT NULL AND CURRENT UTC TIMESTAMP IS NOT NULL"
				+ " AND CURRENT TIME IS NOT NULL THEN 1 ENDIF FROM emp WHERE hired = CURRENT DATE"));
		// ULjInfo's statements: '&' binds tighter than comparison
		assertEquals(list("2"), rows("SELECT count(*) from systable where table_flags & 16384 = 0 AND table_flags & 32768 = 0"));
		// Three-argument IFNULL here returns its third argument when name is not null. Ann and Bob
		// have 3-byte names and ids below 3, so the sum is 2; Cid fails on id.
		assertEquals(list("2"), rows("SELECT SUM( IFNULL( \"name\", 0, IF BYTE_LENGTH( \"name\" ) = 3 AND id < 3 THEN 1 ELSE 0 ENDIF ) ) FROM \"emp\""));
	}

	@Test
	void ymdCountsMonthsFromOne() throws ULjException {
		// Month 2 is February, and 2024 is a leap year, so the 29th is valid.
		assertEquals(list("2024-02-29,2023-12-31"), rows("SELECT YMD(2024, 2, 29), YMD(2023, 12, 31) FROM DUMMY"));
	}

	@Test
	void orderByAnExpressionOfAggregates() throws ULjException {
		// Dept 1's spread is 5000 - 4000 = 1000.00. Dept 2 has only Cid, so its spread is 0.00.
		// The ORDER BY uses the alias.
		assertEquals(list("1,1000.00", "2,0.00"), rows("SELECT dept_id, MAX(salary) - MIN(salary) AS spread FROM emp"
				+ " WHERE dept_id IS NOT NULL GROUP BY dept_id ORDER BY spread DESC"));
	}

	@Test
	void statementRunsAgainAfterAnErrorWhileRunning() throws ULjException {
		// "abc" || '' cannot become an integer, so the error surfaces at execute. The same
		// statement then runs with "3" and moves Dan into dept 3.
		PreparedStatement ps = c.prepareStatement("UPDATE emp SET dept_id = ? || '' WHERE id = 4");
		ps.set(1, "abc");
		assertEquals(-157, code(ps::execute));
		ps.set(1, "3");
		ps.execute();
		ps.close();
		assertEquals(list("Dan"), rows("SELECT name FROM emp WHERE dept_id = 3"));
	}

	@Test
	void dml() throws ULjException {
		// Dept 1 doubles to 10000 + 8000 = 18000.00, and MIN of the upper-cased names is "ANN".
		assertEquals(2, exec("UPDATE emp SET salary = salary * 2, name = UPPER(name) WHERE dept_id = 1"));
		assertEquals(list("18000.00,ANN"), rows("SELECT SUM(salary), MIN(name) FROM emp WHERE dept_id = 1"));
		assertEquals(1, exec("UPDATE emp AS e SET e.salary = 1 WHERE e.id = 3"));
		assertEquals(1, exec("DELETE FROM emp WHERE id = ?", 4));
		assertEquals(1, exec("DELETE emp x WHERE x.id = 3"));
		// Ids 1 and 2 become 11 "Sales2" and 12 "Dev2". The following statement shows that INTO is
		// optional.
		assertEquals(2, exec("INSERT INTO dept (id, name) SELECT id + 10, name || '2' FROM dept WHERE id < 3"));
		assertEquals(1, exec("INSERT dept SELECT 20, 'x' FROM DUMMY"));
		assertEquals(list("11,Sales2", "12,Dev2", "20,x"), rows("SELECT * FROM dept WHERE id > 10"));
		c.commit();
		// After ids 3 and 4 were deleted, TRUNCATE reports the 2 remaining rows.
		assertEquals(2, exec("TRUNCATE TABLE emp"));
		c.commit();
		exec("DROP TABLE IF EXISTS nosuch");
		exec("DROP TABLE emp");
		assertEquals(-141, prepareError("SELECT * FROM emp"));
	}

	@Test
	void createTable() throws ULjException {
		// IF NOT EXISTS leaves the existing dept unchanged, despite the different column list.
		exec("CREATE TABLE IF NOT EXISTS dept (x INT, PRIMARY KEY(x))");
		assertEquals(list("1,Sales"), rows("SELECT * FROM dept WHERE id = 1"));
		exec("CREATE TABLE types (SYNCHRONIZE ALL, a BIT NOT NULL, b TINYINT, c SMALLINT, d UNSIGNED SMALLINT, e INT PRIMARY KEY,"
				+ " f UNSIGNED INTEGER, g BIGINT DEFAULT GLOBAL AUTOINCREMENT (1000), h UNSIGNED BIGINT, i REAL, j FLOAT, k DOUBLE,"
				+ " l DECIMAL(5,1) DEFAULT -2.5, m NUMERIC, n CHAR(4), o VARCHAR(10) DEFAULT 'x', p BINARY(16) DEFAULT NEWID(),"
				+ " q VARBINARY(8) DEFAULT 0x0102, r LONG VARCHAR, s LONG BINARY, t DATE, u TIME DEFAULT CURRENT TIME,"
				+ " v TIMESTAMP DEFAULT CURRENT TIMESTAMP, w TIMESTAMP WITH TIME ZONE, x DATETIMEOFFSET, y UNIQUEIDENTIFIER DEFAULT NEWID(),"
				+ " z ST_GEOMETRY(SRID=4326), aa TIMESTAMP DEFAULT CURRENT UTC TIMESTAMP, ab INTEGER NULL DEFAULT 7 UNIQUE,"
				+ " ac VARCHAR(100) DEFAULT AUTOFILENAME('dir', 'bin'), UNIQUE (c DESC, d) WITH MAX HASH SIZE 8)");
		exec("INSERT INTO types (a, c, d, e) VALUES (1, 1, 1, 1)");
		// Defaults fill l, o and ab. NEWID and the CURRENT defaults produce non-null values, so
		// the IF yields 1.
		assertEquals(list("-2.5,x,7,1"), rows("SELECT l, o, ab, IF p IS NOT NULL AND y IS NOT NULL AND v IS NOT NULL AND u IS NOT NULL THEN 1 ENDIF FROM types"));
		// CHECK constraints and mixed SYNCHRONIZE clauses are rejected at prepare time.
		assertEquals(-134, prepareError("CREATE TABLE z (x INT NOT NULL CHECK (x > 0), PRIMARY KEY (x))"));
		assertEquals(-134, prepareError("CREATE TABLE z (x INT, CHECK (x > 0))"));
		assertEquals(-937, prepareError("CREATE TABLE z (SYNCHRONIZE ON, x INT PRIMARY KEY, SYNCHRONIZE OFF)"));
		// each statement keeps its own SYNCHRONIZE flags
		PreparedStatement off = c.prepareStatement("CREATE TABLE s1 (SYNCHRONIZE OFF, x INT PRIMARY KEY)");
		c.prepareStatement("CREATE TABLE s2 (SYNCHRONIZE DOWNLOAD, x INT PRIMARY KEY)").close();
		off.execute();
		off.close();
		// s1's flags come from its own statement even though s2 was prepared after it.
		assertEquals(list("16384"), rows("SELECT table_flags & 24576 FROM systable WHERE table_name = 's1'"));
		// foreign key columns keep their written order
		exec("CREATE TABLE p2 (a INT NOT NULL, b INT NOT NULL, PRIMARY KEY (a, b))");
		exec("CREATE TABLE c2 (x INT PRIMARY KEY, y INT, FOREIGN KEY (y, x) REFERENCES p2 (b, a))");
		// Items keep the written order: y (column 1) refers to b (column 1), then x (column 0)
		// refers to a (column 0).
		assertEquals(list("1,1", "0,0"), rows("SELECT column_id, foreign_column_id FROM sysfkcol f JOIN systable t"
				+ " ON t.table_id = f.table_id WHERE table_name = 'c2' ORDER BY item_no"));
	}

	@Test
	void alterTableAndIndex() throws ULjException {
		// tables with unsynchronized rows cannot be altered
		exec("CREATE TABLE d2 (SYNCHRONIZE OFF, id INT NOT NULL, name VARCHAR(20) NOT NULL, PRIMARY KEY (id))");
		exec("CREATE TABLE e2 (SYNCHRONIZE OFF, id INT PRIMARY KEY, dept_id INT, FOREIGN KEY fk_dept (dept_id) REFERENCES d2 (id))");
		exec("INSERT INTO d2 SELECT id, name FROM dept");
		exec("INSERT INTO e2 SELECT id, dept_id FROM emp");
		c.commit();
		// Rows added earlier receive the default 'EU' for the new column.
		exec("ALTER TABLE d2 ADD region VARCHAR(10) DEFAULT 'EU'");
		assertEquals(list("EU"), rows("SELECT region FROM d2 WHERE id = 1"));
		exec("ALTER TABLE d2 RENAME region TO area");
		exec("ALTER TABLE d2 ALTER area VARCHAR(20) NOT NULL");
		exec("ALTER TABLE d2 DROP area");
		exec("ALTER TABLE d2 ADD CONSTRAINT u_name UNIQUE (name)");
		exec("ALTER TABLE d2 RENAME CONSTRAINT u_name TO u2");
		exec("ALTER TABLE d2 DROP CONSTRAINT u2");
		exec("ALTER TABLE e2 DROP FOREIGN KEY fk_dept");
		// Quoted names and the missing space before REFERENCES are accepted.
		exec("ALTER TABLE \"e2\" ADD FOREIGN KEY (\"dept_id\")REFERENCES \"d2\"(\"id\")");
		exec("ALTER TABLE e2 ALTER SYNCHRONIZE DOWNLOAD");
		exec("ALTER TABLE e2 RENAME staff");
		assertEquals(list("4"), rows("SELECT COUNT(*) FROM staff"));
		exec("CREATE UNIQUE INDEX ux_name ON d2 (name DESC) WITH MAX HASH SIZE 4");
		exec("CREATE UNIQUE INDEX IF NOT EXISTS ux_name ON d2 (name)");
		exec("CREATE INDEX ON d2 (name ASC, id)");
		// The unique index on name rejects a second 'Dev', and the primary key rejects id 1 again;
		// each failure has a different code.
		assertEquals(-196, code(() -> exec("INSERT INTO d2 VALUES (20, 'Dev')")));
		assertEquals(-193, code(() -> exec("INSERT INTO d2 VALUES (1, 'Other')")));
		exec("DROP INDEX d2.ux_name");
		exec("DROP INDEX IF EXISTS nosuch");
		// After ux_name is dropped, only the non-unique (name, id) index remains, so 'Dev' is
		// accepted.
		assertEquals(1, exec("INSERT INTO d2 VALUES (20, 'Dev')"));
	}

	@Test
	void publications() throws ULjException {
		exec("CREATE PUBLICATION pub1 (TABLE dept, TABLE emp WHERE salary > 1000)");
		// Ordered by table_id, dept comes before emp. dept has no predicate, while emp's WHERE
		// text is stored as written.
		assertEquals(list("null", "salary > 1000"), rows("SELECT predicate FROM sysarticles ORDER BY table_id"));
		exec("ALTER PUBLICATION pub1 ALTER TABLE emp WHERE dept_id = 1");
		assertEquals(list("dept_id = 1"), rows("SELECT predicate FROM sysarticles WHERE predicate IS NOT NULL"));
		exec("ALTER PUBLICATION pub1 DELETE TABLE emp");
		exec("ALTER PUBLICATION pub1 ADD TABLE emp WHERE id > 1");
		exec("ALTER PUBLICATION pub1 RENAME pub2");
		// After emp is deleted and added again, the renamed pub2 still has 2 articles.
		assertEquals(list("pub2,2"), rows("SELECT publication_name, COUNT(*) FROM syspublications p JOIN sysarticles a"
				+ " ON a.publication_id = p.publication_id GROUP BY publication_name"));
		exec("CREATE PUBLICATION IF NOT EXISTS pub2 (TABLE dept)");
		// IF EXISTS lets a name list that includes a missing publication succeed.
		exec("DROP PUBLICATION IF EXISTS pub2, nosuch");
		assertEquals(list(), rows("SELECT * FROM syspublications WHERE publication_name = 'pub2'"));
		assertEquals(-134, prepareError("CREATE PUBLICATION p (TABLE emp (id, name))"));
	}

	@Test
	void profilesOptionsAndSimpleStatements() throws ULjException {
		exec("CREATE SYNCHRONIZATION PROFILE prof1 'ScriptVersion=v1'");
		// OR REPLACE overwrites the profile instead of adding a second sysuldata row.
		exec("CREATE OR REPLACE SYNCHRONIZATION PROFILE prof1 'ScriptVersion=v2'");
		assertEquals(list("1"), rows("SELECT COUNT(*) FROM sysuldata WHERE name = 'prof1'"));
		// The SYNCHRONIZE statement is only prepared and closed, never executed.
		c.prepareStatement("SYNCHRONIZE PROFILE prof1 MERGE 'UploadOnly=1'").close();
		exec("DROP SYNCHRONIZATION PROFILE prof1");
		exec("DROP SYNCHRONIZATION PROFILE IF EXISTS prof1");
		assertEquals(list("0"), rows("SELECT COUNT(*) FROM sysuldata WHERE name = 'prof1'"));
		exec("SET OPTION date_format = 'YYYY-MM-DD'");
		assertEquals("YYYY-MM-DD", c.getOption("date_format"));
		// Both the PUBLIC. prefix and an unquoted value are accepted.
		exec("SET OPTION PUBLIC.date_order = DMY");
		assertEquals("DMY", c.getOption("date_order"));
		for (String s : new String[] {"COMMIT", "ROLLBACK WORK", "CHECKPOINT",
				"START SYNCHRONIZATION DELETE", "STOP SYNCHRONIZATION DELETE"})
			exec(s);
	}

	@Test
	void syntaxErrors() {
		ULjException e = assertThrows(ULjException.class, () -> c.prepareStatement("SELECT FROM emp"));
		assertEquals(-131, e.getErrorCode());
		// The offset is 0-based, and 7 is where FROM stands in place of a select list. In the next
		// statement, "SELECT id FROM emp x " is 21 characters long, so 21 points at y.
		assertEquals(7, e.getSqlOffset());
		e = assertThrows(ULjException.class, () -> c.prepareStatement("SELECT id FROM emp x y"));
		assertEquals(-131, e.getErrorCode());
		assertEquals(21, e.getSqlOffset());
		// Each of these, including a trailing semicolon and the empty string, gets the same code
		// as the cases above.
		for (String s : new String[] {"SELECT *, id FROM emp", "SELECT id FROM emp WHERE id IS 1", "GRANT ALL", "SELECT e.* FROM emp e",
				"SELECT id FROM emp ORDER id", "CREATE TABLE t (x FOO)", "SELECT 'open FROM emp", "SELECT 1;", ""})
			assertEquals(-131, prepareError(s), s);
		assertEquals(-148, prepareError("SELECT nosuchfn(1)"));
		assertEquals(-156, prepareError("SELECT DATEADD(fortnight, 1, '2020-01-01')"));
		// ESCAPE, RIGHT and FULL joins, and multi-row VALUES are each rejected with one shared
		// code.
		for (String s : new String[] {"SELECT name FROM emp WHERE name LIKE 'a' ESCAPE '\\'", "SELECT * FROM emp e RIGHT JOIN dept d ON 1 = 1",
				"SELECT * FROM emp FULL OUTER JOIN dept ON 1 = 1", "INSERT INTO dept VALUES (4, 'a'), (5, 'b')"})
			assertEquals(-134, prepareError(s), s);
	}

	@Test
	void distinctCaseRerunAndBackwardQueries() throws ULjException {
		// Every name is distinct, so DISTINCT keeps all 4 rows.
		assertEquals(4, rows("SELECT DISTINCT hired, name, dept_id FROM emp ORDER BY hired").size());
		assertEquals(list("hi", "lo", "hi", "lo"), rows("SELECT x.c FROM (SELECT id, CASE WHEN salary > 4500 THEN 'hi'"
				+ " ELSE 'lo' END FROM emp) AS x (i, c) ORDER BY x.i"));
		// After the result set is closed, the same prepared query can run again and sees the newly
		// inserted row: 3, then 4.
		PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM dept");
		ResultSet rs = ps.executeQuery();
		rs.next();
		assertEquals(3, rs.getInt(1));
		rs.close();
		exec("INSERT INTO dept VALUES (4, 'Hr')");
		rs = ps.executeQuery();
		rs.next();
		assertEquals(4, rs.getInt(1));
		ps.close();
		// START AT 3 leaves Cid and Dan. Calling previous on a fresh result set starts from the
		// last row, giving Dan, then Cid.
		ps = c.prepareStatement("SELECT TOP 5 START AT 3 name FROM emp ORDER BY id");
		rs = ps.executeQuery();
		List<String> back = new ArrayList<>();
		while (rs.previous()) back.add(rs.getString(1));
		ps.close();
		assertEquals(list("Dan", "Cid"), back);
	}

	@Test
	void numericAndDateArithmetic() throws ULjException {
		// MOD(3, 7) is 3, and the result keeps scale 2.
		assertEquals(list("3.00"), rows("SELECT MOD(CAST(3 AS NUMERIC(10,2)), CAST(7 AS NUMERIC(10,2))) FROM DUMMY"));
		assertEquals(list("6.9699651875616102049674364933005"),
				rows("SELECT CAST(532184938 AS NUMERIC(30,6)) / CAST(76354031 AS NUMERIC(30,6)) FROM DUMMY"));
		// 184 days take 7910-06-30 to 7910-12-31. The remaining 216 days land on day 216 of
		// non-leap 7911, which is August 4.
		assertEquals(list("7911-08-04 00:00:00.000,7911-01-02 00:00:00.000"),
				rows("SELECT DATEADD(day, 400, CAST('7910-06-30' AS DATE)), CAST('7911-01-01' AS DATE) + 1 FROM DUMMY"));
	}

	@Test
	void dateTextAndPatternMatching() throws ULjException {
		assertEquals(list("2024-01-05"), rows("SELECT CAST('January 5 2024' AS DATE) FROM DUMMY"));
		// Hour 25 is invalid, and the error appears when the query runs.
		assertEquals(-157, code(() -> rows("SELECT CAST('2024-02-29 25:00:00' AS TIMESTAMP) FROM DUMMY")));
		// PATINDEX returns a 1-based position, so both matches at the start give 1.
		assertEquals(list("1,1"), rows("SELECT PATINDEX('ab%', 'abc'), PATINDEX('abc', 'abc') FROM DUMMY"));
	}
}
