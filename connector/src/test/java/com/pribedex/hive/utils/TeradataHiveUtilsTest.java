/*
 * Checks the validation helpers of TeradataHiveUtils by the exact message of the exception they
 * throw. It covers field names against the table and partition schemas, partition columns against
 * the table schema, loading a Hive configuration file named by a job setting, and the path string
 * of a partition value. Each failing case is wrapped in a Check and passed to assertFails. The
 * configuration-file test reuses one Configuration and changes only the file setting between
 * cases.
 */
package com.pribedex.hive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pribedex.hive.exception.TeradataHiveException;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TeradataHiveUtilsTest {

	/**
	 * The setting from which loadHiveConf takes the file path.
	 */
	private static final String HIVE_CONFIGURATION_FILE = "teradata.db.hive.configuration.file";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Unlike Runnable, a Check may throw checked exceptions.
	 */
	private interface Check {
		void run() throws Exception;
	}

	/**
	 * fail throws an AssertionError, which is not an Exception, so a call that returns normally
	 * escapes the catch and fails the test; a thrown exception passes only if its message equals
	 * the expected one exactly.
	 */
	private static void assertFails(String message, Check check) {
		try {
			check.run();
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void checksFieldAndPartitionNames() throws Exception {
		final String schema = "id int, name string, m map<string,int>";
		// Does not throw: "ID" matches id despite its case, "m" matches a column whose map type
		// holds a comma of its own, and "region" is found in the partition schema.
		TeradataHiveUtils.checkFieldNamesInSchema(new String[] { "ID", "m", "region" }, schema, "region string");
		assertFails(TeradataHiveException.ErrorMessage.FIELD_NAME_NOT_IN_HIVE_TABLE, new Check() {
			public void run() throws Exception {
				// "city" is in neither the table schema nor the partition schema.
				TeradataHiveUtils.checkFieldNamesInSchema(new String[] { "id", "city" }, schema, "region string");
			}
		});

		assertFails(TeradataHiveException.ErrorMessage.INPUT_TARGET_TABLE_SCHEMA_CONTAIN_PARTITION_SCHEMA, new Check() {
			public void run() throws Exception {
				// "Name" clashes with the table column name even though the case differs.
				TeradataHiveUtils.checkPartitionNamesInSchema(schema, "Name string");
			}
		});

		// Both partition columns are present, in the reverse order of the partition schema.
		TeradataHiveUtils.checkFieldNamesContainPartitions(new String[] { "id", "dt", "region" }, "region string, dt string");
		assertFails(TeradataHiveException.ErrorMessage.INPUT_TARGET_PARTITION_FIELDS_MISSING, new Check() {
			public void run() throws Exception {
				// Only one of the two partition columns is given.
				TeradataHiveUtils.checkFieldNamesContainPartitions(new String[] { "id", "region" }, "region string, dt string");
			}
		});
		assertFails(TeradataHiveException.ErrorMessage.INPUT_TARGET_FIELD_NAMES_NOT_INCLUDE_PARTITION_COLUMNS, new Check() {
			public void run() throws Exception {
				// With no partition column given at all, a different message is expected.
				TeradataHiveUtils.checkFieldNamesContainPartitions(new String[] { "id" }, "region string, dt string");
			}
		});
	}

	@Test
	public void loadsHiveConfigurationFile() throws Exception {
		// With false, no default resources are loaded, so the property read back can only come
		// from the file.
		final Configuration conf = new Configuration(false);
		File site = folder.newFile("hive-site.xml");
		FileUtils.writeStringToFile(site, "<configuration><property><name>hive.metastore.warehouse.dir</name>"
				+ "<value>file:///tmp/wh</value></property></configuration>", "UTF-8");
		conf.set(HIVE_CONFIGURATION_FILE, site.getAbsolutePath());
		TeradataHiveUtils.loadHiveConf(conf);
		assertEquals("file:///tmp/wh", conf.get("hive.metastore.warehouse.dir"));

		conf.set(HIVE_CONFIGURATION_FILE, new File(folder.getRoot(), "missing.xml").getAbsolutePath());
		assertFails(TeradataHiveException.ErrorMessage.INPUT_HIVE_CONF_FILE_NOT_FOUND, new Check() {
			public void run() throws Exception {
				TeradataHiveUtils.loadHiveConf(conf);
			}
		});

		conf.set(HIVE_CONFIGURATION_FILE, folder.getRoot().getAbsolutePath());
		assertFails(TeradataHiveException.ErrorMessage.INPUT_HIVE_CONF_FILE_IS_DIR, new Check() {
			public void run() throws Exception {
				TeradataHiveUtils.loadHiveConf(conf);
			}
		});

		File bad = folder.newFile("bad-site.xml");
		// The XML is cut off after an open tag, so it cannot be parsed.
		FileUtils.writeStringToFile(bad, "<configuration><property>", "UTF-8");
		conf.set(HIVE_CONFIGURATION_FILE, bad.getAbsolutePath());
		assertFails(TeradataHiveException.ErrorMessage.HIVE_CONF_FILE_BAD_FORMAT, new Check() {
			public void run() throws Exception {
				TeradataHiveUtils.loadHiveConf(conf);
			}
		});
	}

	@Test
	public void rejectsEmptyPartitionValue() throws Exception {
		// A SQL date becomes its yyyy-MM-dd text.
		assertEquals("2024-01-31", TeradataHiveUtils.getHivePathString(java.sql.Date.valueOf("2024-01-31")));
		assertFails(TeradataHiveException.ErrorMessage.HIVE_PARTITION_COLUMN_VALUE_NULL, new Check() {
			public void run() throws Exception {
				// An empty value is rejected with the same message as a null partition value.
				TeradataHiveUtils.getHivePathString("");
			}
		});
	}
}
