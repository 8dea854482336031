/*
 * Exercises OptionsCompatibility on SqoopOptions paired with ExtraOptions parsed from connector
 * arguments. It expects an exception with an exact message for each combination the connector
 * refuses, and no exception for the accepted ones. options() gives a bare Teradata connect string,
 * and the assert helpers pass a null third argument to checkImport or checkExport. Unknown
 * connector arguments are rejected earlier, while ExtraOptions parses them.
 */
package com.wellerix.connector.teradata.options;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cloudera.sqoop.SqoopOptions;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * Option combinations the connector cannot honour end with its message before any job starts.
 */
public class OptionsCompatibilityTest {

	static SqoopOptions options() {
		SqoopOptions options = new SqoopOptions(new Configuration());
		options.setConnectString("jdbc:teradata://127.0.0.1/DATABASE=testdb");
		return options;
	}

	static ExtraOptions extra(String... args) {
		return new ExtraOptions(args);
	}

	/**
	 * fail's AssertionError is not an Exception, so an accepted combination escapes the catch and
	 * fails the test.
	 */
	static void assertImportFails(SqoopOptions options, ExtraOptions extra, String message) {
		try {
			OptionsCompatibility.checkImport(options, extra, null);
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	static void assertExportFails(ExtraOptions extra, String message) {
		try {
			OptionsCompatibility.checkExport(options(), extra, null);
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void rejectsHCatalogTables() {
		SqoopOptions options = options();
		options.setHCatTableName("emp");
		try {
			OptionsCompatibility.check(options, extra());
			fail("expected a rejection");
		} catch (IllegalArgumentException e) {
			assertEquals("The Teradata connector does not support --hcatalog-table", e.getMessage());
		}
	}

	@Test
	public void rejectsImportCombinations() throws Exception {
		SqoopOptions query = options();
		query.setSqlQuery("SELECT * FROM emp WHERE $CONDITIONS");
		// The accepted counterpart: a query import with split.by.partition passes.
		OptionsCompatibility.checkImport(query, extra("--input-method", "split.by.partition"), null);
		assertImportFails(query, extra("--input-method", "split.by.hash"),
				"Query imports support only --input-method split.by.partition, not split.by.hash");

		SqoopOptions parquet = options();
		parquet.setFileLayout(SqoopOptions.FileLayout.ParquetFile);
		assertImportFails(parquet, extra(), "The Teradata connector does not support --as-parquetfile");

		assertImportFails(options(), extra("--error-table", "emp_err"),
				"Teradata connector argument --error-table applies to exports only");
	}

	@Test
	public void rejectsExportCombinations() throws Exception {
		// --error-table is accepted together with internal.fastload.
		OptionsCompatibility.checkExport(options(), extra("--output-method", "internal.fastload", "--error-table", "emp_err"), null);
		// With no output method given, the message names batch.insert as the method in effect.
		assertExportFails(extra("--error-table", "emp_err"),
				"Teradata connector arguments --error-table and --fastload-socket-hostname apply to --output-method internal.fastload only, not batch.insert");
		assertExportFails(extra("--access-lock"), "Teradata connector argument --access-lock applies to imports only");
	}

	@Test
	public void rejectsUnknownArguments() {
		try {
			// The constructor itself throws, so no check is reached.
			extra("--input-method", "split.by.amp", "--fast");
			fail("expected a rejection");
		} catch (IllegalArgumentException e) {
			assertEquals("Invalid Teradata connector argument: Unrecognized option: --fast", e.getMessage());
		}
	}
}
