package com.pribedex.hive.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.hive.HiveMetastoreSupport;
import com.pribedex.hive.exception.TeradataHiveException;
import com.pribedex.test.StandInDatabase;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TeradataHiveExportJobTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static StandInDatabase db;

	@BeforeClass
	public static void setUp() throws Exception {
		db = new StandInDatabase();
		db.execute("CREATE TABLE src (id INTEGER, name VARCHAR(20), amount DECIMAL(10,2))",
				"CREATE TABLE dst (id INTEGER, name VARCHAR(20), amount DECIMAL(10,2))");
		Object[][] rows = new Object[10][];
		for (int i = 1; i <= 10; i++) {
			rows[i - 1] = new Object[] { i, "name " + i, new BigDecimal(i + ".25") };
		}
		db.insertRows("src", rows);

		// the rcfile table to export, written by an import (which stages under the home directory)
		Configuration conf = configuration();
		FileSystem.get(conf).mkdirs(new Path("/user/" + UserGroupInformation.getCurrentUser().getShortUserName()));
		HiveMetastoreSupport.client(conf).close();
		conf.set("teradata.db.input.job.type", "hive");
		TeradataConfiguration.setInputSourceTable(conf, "src");
		TeradataConfiguration.setInputNumMappers(conf, 2);
		TeradataConfiguration.setInputFileFormat(conf, "rcfile");
		conf.set("teradata.db.input.target.table", "t_rc");
		TeradataConfiguration.setInputTargetTableSchema(conf, "id int, name string, amount string");
		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));
	}

	private static Configuration configuration() {
		Configuration conf = HiveMetastoreSupport.configure(new Configuration(), folder.getRoot());
		db.configure(conf);
		return conf;
	}

	private static Configuration exportConfiguration() {
		Configuration conf = configuration();
		conf.set("teradata.db.output.job.type", "hive");
		TeradataConfiguration.setOutputTargetTable(conf, "dst");
		TeradataConfiguration.setOutputNumMappers(conf, 2);
		return conf;
	}

	@Test
	public void exportsRcfileTable() throws Exception {
		Configuration conf = exportConfiguration();
		conf.set("teradata.db.output.source.table", "t_rc");
		TeradataConfiguration.setOutputFileFormat(conf, "rcfile");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		List<String> rows = new ArrayList<String>();
		for (Object[] row : db.query("SELECT id, name, amount FROM dst ORDER BY id")) {
			rows.add(row[0] + "|" + row[1] + "|" + row[2]);
		}
		assertEquals(10, rows.size());
		assertEquals("1|name 1|1.25", rows.get(0));
		assertEquals("10|name 10|10.25", rows.get(9));
	}

	private static void assertFails(Configuration conf, String message) {
		try {
			TeradataJobRunner.runExportJobFromConfiguration(conf);
			fail("expected: " + message);
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Source settings checked before the job runs.
	 */
	@Test
	public void rejectsInvalidSources() throws Exception {
		String paths = new File(folder.getRoot(), "warehouse/t_rc").getAbsolutePath();

		Configuration conf = exportConfiguration();
		conf.set("teradata.db.output.source.table", "t_any");
		TeradataConfiguration.setOutputSourcePaths(conf, paths);
		assertFails(conf, TeradataHiveException.ErrorMessage.OUTPUT_SOURCE_PATH_TABLE_BOTH_PRESENT);

		conf = exportConfiguration();
		assertFails(conf, TeradataHiveException.ErrorMessage.OUTPUT_SOURCE_PATH_TABLE_BOTH_MISSING);

		conf = exportConfiguration();
		TeradataConfiguration.setOutputSourcePaths(conf, paths);
		assertFails(conf, TeradataHiveException.ErrorMessage.OUTPUT_SOURCE_COLUMN_SCHEMA_MISSING);

		conf = exportConfiguration();
		conf.set("teradata.db.output.source.table", "t_rc");
		TeradataConfiguration.setOutputSourceTableSchema(conf, "id int");
		assertFails(conf, TeradataHiveException.ErrorMessage.OUTPUT_SOURCE_TABLE_SCHEMA_BOTH_PRESENT);

		conf = exportConfiguration();
		conf.set("teradata.db.output.source.table", "t_missing");
		assertFails(conf, TeradataHiveException.ErrorMessage.HIVE_TABLE_INVALID);
	}
}
