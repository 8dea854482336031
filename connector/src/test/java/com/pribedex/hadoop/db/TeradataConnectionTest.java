/*
 * Runs TeradataConnection against a StandInDatabase named conntest with four AMPs. The database
 * and its three tables, emp, nopi and indexed, are built once for the whole class. Each test gets
 * a fresh connected TeradataConnection from a configuration that the database fills in, and the
 * connection is closed after the test. The tests cover dictionary lookups, primary index and key
 * rules, FastLoad eligibility, name quoting, stage table creation and merging, URL parameters and
 * the USING insert text. Tables created inside tests stay in the shared database, so their names
 * must not clash across tests.
 */
package com.pribedex.hadoop.db;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.pribedex.test.StandInDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class TeradataConnectionTest {

	/**
	 * Static and built once, so tables one test creates stay visible to every later test.
	 */
	private static StandInDatabase db;
	private TeradataConnection connection;

	@BeforeClass
	public static void createDatabase() throws Exception {
		// The second argument sets the AMP count, which dictionaryAndServerFacts reads back as 4
		// through getAMPCount.
		db = new StandInDatabase("conntest", 4);
		// The three tables have three index shapes: emp has a unique primary index, nopi has none,
		// and indexed has a non-unique primary index plus a secondary index on b. These shapes
		// drive the primary key and FastLoad assertions.
		db.execute("CREATE MULTISET TABLE emp, NO FALLBACK (id INTEGER NOT NULL, name VARCHAR(20), sal DECIMAL(10,2)) UNIQUE PRIMARY INDEX (id)",
				"CREATE MULTISET TABLE nopi (a INTEGER, b VARCHAR(5)) NO PRIMARY INDEX",
				"CREATE MULTISET TABLE indexed (a INTEGER, b INTEGER) PRIMARY INDEX (a) INDEX (b)");
		// Two rows make emp non-empty, which is why emp is not FastLoad-able and isTableNonEmpty
		// returns true.
		db.insertRows("emp", new Object[] { 1, "ann", 10.5 }, new Object[] { 2, "bob", 20 });
	}

	@Before
	public void connect() throws Exception {
		// false skips the default resources, so the connection sees only what db.configure writes.
		Configuration conf = new Configuration(false);
		db.configure(conf);
		connection = new TeradataConnection(conf);
		connection.connect();
	}

	@After
	public void close() {
		connection.close();
	}

	@Test
	public void dictionaryAndServerFacts() throws Exception {
		// Database names come back upper-cased, while table and column names keep the case they
		// were created with.
		assertTrue(Arrays.asList(connection.listDatabases()).contains("CONNTEST"));
		assertEquals("CONNTEST", connection.getCurrentDatabase());
		assertTrue(Arrays.asList(connection.listTables("conntest")).containsAll(Arrays.asList("emp", "nopi", "indexed")));
		// Although looked up as EMP, the columns come back in declared order and lower case.
		assertArrayEquals(new String[] { "id", "name", "sal" }, connection.getColumnNamesForTable("EMP"));
		assertEquals(4, connection.getAMPCount());
		assertTrue(connection.isSupportedDatabase() && connection.isSupportedJDBC() && connection.isSupportedEon());
		// isTable accepts a quoted qualified name, and an unknown table gives false rather than an
		// error.
		assertTrue(connection.isTable("\"conntest\".\"emp\""));
		assertFalse(connection.isTable("conntest.nosuch"));
	}

	@Test
	public void primaryIndexAndKey() throws Exception {
		// getPrimaryIndex takes the quoted qualified name built here as well as the bare names
		// used below.
		assertArrayEquals(new String[] { "id" }, connection.getPrimaryIndex(TeradataConnection.getQuotedEscapedName("conntest", "emp")));
		// Without a primary key the unique primary index is the key; a non-unique one is not.
		assertArrayEquals(new String[] { "id" }, connection.getPrimaryKey("emp"));
		// indexed has no unique primary index, so its key is an empty array, not null.
		assertArrayEquals(new String[0], connection.getPrimaryKey("indexed"));
		// A NO PRIMARY INDEX table yields an empty array.
		assertArrayEquals(new String[0], connection.getPrimaryIndex("nopi"));
	}

	@Test
	public void fastloadableOnlyWhenEmptyWithoutSecondaryIndex() throws Exception {
		// emp is refused for holding rows and indexed for its secondary index, while nopi is empty
		// and has no secondary index.
		assertFalse(connection.isTableFastloadable("emp"));
		assertTrue(connection.isTableFastloadable("nopi"));
		assertFalse(connection.isTableFastloadable("indexed"));
		assertTrue(connection.isTableNonEmpty("emp"));
	}

	@Test
	public void quotedNamesSurviveTheDatabase() throws Exception {
		// The quote inside the table name is doubled, so a"b becomes "a""b".
		assertEquals("\"db\".\"a\"\"b\"", TeradataConnection.getQuotedEscapedName("db", "a\"b"));
		// An empty database name drops the qualifier, but an empty table name makes the whole
		// result empty.
		assertEquals("\"t\"", TeradataConnection.getQuotedEscapedName("", "t"));
		assertEquals("", TeradataConnection.getQuotedEscapedName("db", ""));

		// A stage table built from the described columns, with a quote and a blank in its name.
		TeradataTableDesc stage = new TeradataTableDesc();
		stage.setDatabaseName("conntest");
		// The blank and the quotes in this name check that getCreateTableSQL and getQualifiedName
		// quote it in a form the database accepts.
		stage.setName("st \"1\"");
		// Only name and sal are described, so the stage table gets just these two columns with
		// emp's types.
		stage.setColumns(connection.getColumnDescsForTable("emp", new String[] { "name", "sal" }));
		stage.setHasPrimaryIndex(false);
		stage.setBlockSize(130048);
		connection.executeDDL(TeradataConnection.getCreateTableSQL(stage));
		// The finally block drops the stage table even when an assertion fails, so the shared
		// database keeps no leftover table.
		try {
			assertTrue(connection.isTable(stage.getQualifiedName()));
			assertArrayEquals(new String[0], connection.getPrimaryIndex(stage.getQualifiedName()));
			// With null instead of a name list, both copied columns come back, in the order they
			// were described.
			TeradataColumnDesc[] columns = connection.getColumnDescsForTable(stage.getQualifiedName(), null);
			assertEquals("VARCHAR(20)", columns[0].getTypeString());
			assertEquals("DECIMAL(10,2)", columns[1].getTypeString());
			// DECIMAL keeps its precision and scale in the type string and maps to
			// java.sql.Types.DECIMAL.
			assertEquals(Types.DECIMAL, columns[1].getType());

			// The source table and its columns come first, then the target and its columns: emp's
			// two rows go into the empty stage table.
			connection.executeInsertSelect("emp", new String[] { "name", "sal" }, stage.getQualifiedName(), new String[] { "name", "sal" });
			assertEquals(2L, db.queryValue("SELECT COUNT(*) FROM " + stage.getQualifiedName()));
		} finally {
			connection.dropTable(stage.getQualifiedName());
		}
		// Checked after the finally block, so the drop is seen whether or not the body passed.
		assertFalse(connection.isTable(stage.getQualifiedName()));
	}

	@Test
	public void stageTablesByPrefixAreMergedInOneInsert() throws Exception {
		// stgx matches the letters of stg_ but not its underscore, which shows the prefix is
		// matched literally.
		db.execute("CREATE MULTISET TABLE stg_0 (a INTEGER, b VARCHAR(5)) NO PRIMARY INDEX",
				"CREATE MULTISET TABLE stg_1 (a INTEGER, b VARCHAR(5)) NO PRIMARY INDEX",
				"CREATE MULTISET TABLE stgx (a INTEGER, b VARCHAR(5)) NO PRIMARY INDEX",
				"CREATE MULTISET TABLE merged (a INTEGER, b VARCHAR(5)) NO PRIMARY INDEX");
		db.insertRows("stg_0", new Object[] { 1, "x" });
		db.insertRows("stg_1", new Object[] { 2, "y" }, new Object[] { 3, "z" });
		db.insertRows("stgx", new Object[] { 9, "no" });

		// "_" in the prefix is a plain character, not a one-character wildcard.
		String[] stages = connection.getTablesOfNameStartWith("conntest", "stg_");
		// The names come back qualified and quoted in name order, ready for the union insert and
		// for dropTables.
		assertArrayEquals(new String[] { "\"conntest\".\"stg_0\"", "\"conntest\".\"stg_1\"" }, stages);

		String[] fields = { "a", "b" };
		// A single insert takes rows from both stage tables, so the sum is 1 + 2 + 3 = 6; stgx's 9
		// stays out.
		connection.executeInsertUnionSelect("merged", fields, stages, fields);
		assertEquals(6L, ((Number) db.queryValue("SELECT SUM(a) FROM merged")).longValue());
		connection.dropTables(stages);
		// After the drop the prefix finds nothing, while stgx is left untouched.
		assertEquals(0, connection.getTablesOfNameStartWith("conntest", "stg_").length);
	}

	@Test
	public void urlParametersAreReadAndAppended() throws Exception {
		// The parameters follow the slash as comma-separated KEY=value pairs.
		String url = "jdbc:teradata://host/DATABASE=d,charset=UTF8,TMODE=ANSI";
		// The key is matched regardless of case, so CHARSET finds charset=UTF8.
		assertEquals("UTF8", TeradataConnection.getURLParamValue(url, "CHARSET"));
		assertNull(TeradataConnection.getURLParamValue(url, "TYPE"));
		// A URL with no parameter part gives null, not an error.
		assertNull(TeradataConnection.getURLParamValue("jdbc:teradata://host", "CHARSET"));

		// Extra parameters follow "/" on a URL without any, and "," otherwise.
		String bare = "jdbc:teradata://127.0.0.1";
		String params = db.getUrl().substring(db.getUrl().indexOf('/', "jdbc:teradata://".length()) + 1);
		// bare has no slash, so the parameters are appended after a new "/", and the session still
		// lands in CONNTEST.
		Connection c = TeradataConnection.getConnection(StandInDatabase.DRIVER, bare, "dbc", "dbc", params);
		assertEquals("CONNTEST", currentDatabase(c));
		c.close();
		db.execute("CREATE DATABASE other FROM dbc AS PERM = 1000");
		// The URL already has parameters, so DATABASE=other is appended after a comma, and the
		// session lands in OTHER.
		c = TeradataConnection.getConnection(StandInDatabase.DRIVER, db.getUrl(), "dbc", "dbc", "DATABASE=other");
		assertEquals("OTHER", currentDatabase(c));
		c.close();
	}

	@Test
	public void usingInsertTakesTheSessionCharsetLengths() {
		TeradataColumnDesc name = new TeradataColumnDesc();
		name.setName("na me");
		name.setTypeName("VARCHAR");
		name.setLength(20);
		// In a UTF8 session, VARCHAR(20) is declared as VARCHAR(60), three times the character
		// length.
		String[] types = { name.getTypeString4Using("UTF8"), "INTEGER" };
		// Host variables are named c1, c2 by position, and column names are quoted so the blank in
		// na me survives.
		assertEquals("USING (c1 VARCHAR(60), c2 INTEGER) INSERT INTO \"d\".\"t\" (\"na me\", \"id\") VALUES (:c1, :c2)",
				TeradataConnection.getUsingSQL("\"d\".\"t\"", new String[] { "na me", "id" }, types, "UTF8"));
	}

	/**
	 * SELECT DATABASE returns the session's default database as a single row.
	 */
	private static String currentDatabase(Connection c) throws Exception {
		ResultSet rs = c.createStatement().executeQuery("SELECT DATABASE");
		rs.next();
		return rs.getString(1);
	}
}
