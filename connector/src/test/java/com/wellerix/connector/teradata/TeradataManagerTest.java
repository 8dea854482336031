package com.wellerix.connector.teradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pribedex.test.StandInDatabase;
import com.cloudera.sqoop.SqoopOptions;

import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the plug-in rests on: which URLs it takes, the $CONDITIONS rewriting of the metadata
 * queries, the primary key Sqoop splits by and the connection Sqoop uses after closing the manager.
 */
public class TeradataManagerTest {

	private static StandInDatabase db;
	private static TeradataManager manager;

	@BeforeClass
	public static void setUp() throws Exception {
		db = new StandInDatabase();
		db.execute("CREATE MULTISET TABLE emp (id INTEGER NOT NULL, name VARCHAR(20), PRIMARY KEY (id)) PRIMARY INDEX (id)",
				"CREATE MULTISET TABLE nokey (id INTEGER, name VARCHAR(20)) PRIMARY INDEX (id)",
				"CREATE MULTISET TABLE twokeys (a INTEGER NOT NULL, b INTEGER NOT NULL, PRIMARY KEY (a, b)) PRIMARY INDEX (a)");
		manager = (TeradataManager) new TeradataManagerFactory().accept(options(db.getUrl()));
	}

	@AfterClass
	public static void tearDown() throws Exception {
		manager.close();
	}

	static SqoopOptions options(String url) {
		SqoopOptions options = new SqoopOptions(new Configuration());
		options.setConnectString(url);
		options.setUsername(StandInDatabase.USER);
		options.setPassword(StandInDatabase.PASSWORD);
		return options;
	}

	/** Other URLs, and the prefix in another case, are left to Sqoop's other factories. */
	@Test
	public void acceptsTeradataUrlsOnly() {
		TeradataManagerFactory factory = new TeradataManagerFactory();

		assertNull(factory.accept(options("jdbc:mysql://127.0.0.1/testdb")));
		assertNull(factory.accept(options(db.getUrl().replace("jdbc:teradata:", "JDBC:TERADATA:"))));
		assertEquals(TeradataManager.class, manager.getClass());
	}

	/** The query is described with $CONDITIONS replaced by a condition no row meets. */
	@Test
	public void describesQueryWithConditions() {
		String query = "SELECT name, id FROM emp WHERE $CONDITIONS";

		assertEquals(Arrays.asList("name", "id"), Arrays.asList(manager.getColumnNamesForQuery(query)));
		assertEquals(2, manager.getColumnTypesForQuery(query).size());
	}

	/** Sqoop splits by the one primary key column; tables with none or two need --split-by. */
	@Test
	public void requiresSinglePrimaryKeyColumn() {
		assertEquals("ID", manager.getPrimaryKey("emp").toUpperCase());
		assertPrimaryKeyFails("nokey", "does not have primary key");
		assertPrimaryKeyFails("twokeys", "composite primary key");
	}

	/** Sqoop closes the manager once an import is set up, then asks for its connection again. */
	@Test
	public void reopensClosedConnection() throws Exception {
		TeradataManager own = (TeradataManager) new TeradataManagerFactory().accept(options(db.getUrl()));
		own.close();

		assertFalse(own.getConnection().isClosed());
		own.close();
	}

	static void assertPrimaryKeyFails(String table, String message) {
		try {
			manager.getPrimaryKey(table);
			fail("expected an error for " + table);
		} catch (RuntimeException e) {
			assertTrue(e.getMessage(), e.getMessage().contains(message) && e.getMessage().contains("--split-by"));
		}
	}
}
