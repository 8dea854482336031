/*
 * Runs Hive imports end to end against shared class state. setUp seeds a ten-row source table in a
 * StandInDatabase and opens a metastore client over a configuration rooted in the class's
 * temporary folder. Each test builds its own job configuration with importConfiguration, adds
 * target settings and runs it through TeradataJobRunner.runImportJobFromConfiguration. It then
 * checks the resulting table, partitions or files through that client and the file system. Because
 * the database, metastore and folder are shared, each test writes to its own target table name.
 */
package com.pribedex.hive.job;

import static com.pribedex.hadoop.tool.TeradataJobRunnerTest.assertRejected;
import static org.junit.Assert.assertEquals;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.hive.HiveMetastoreSupport;
import com.pribedex.hive.exception.TeradataHiveException;
import com.pribedex.test.StandInDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.orc.OrcFile;
import org.apache.hadoop.security.UserGroupInformation;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TeradataHiveImportJobTest {

	/**
	 * Created once for the class and removed after it; the metastore, its warehouse directory and
	 * any target paths live under it.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static StandInDatabase db;
	private static HiveMetaStoreClient client;

	@BeforeClass
	public static void setUp() throws Exception {
		db = new StandInDatabase();
		db.execute("CREATE TABLE src (id INTEGER, name VARCHAR(20), region VARCHAR(10))");
		// Ids run 1 to 10; even ids get region "east" and odd ids "a/b", so each region holds five
		// rows, and "a/b" carries a slash into any partition directory built from it.
		Object[][] rows = new Object[10][];
		for (int i = 1; i <= 10; i++) {
			rows[i - 1] = new Object[] { i, "name " + i, i % 2 == 0 ? "east" : "a/b" };
		}
		db.insertRows("src", rows);

		// an import into a table only stages its files under the user's home directory
		Configuration conf = HiveMetastoreSupport.configure(new Configuration(), folder.getRoot());
		FileSystem.get(conf).mkdirs(new Path("/user/" + UserGroupInformation.getCurrentUser().getShortUserName()));
		client = HiveMetastoreSupport.client(conf);
	}

	@AfterClass
	public static void tearDown() {
		// The client is null if setUp failed before opening it, so it is only closed when present.
		if (client != null) {
			client.close();
		}
	}

	/**
	 * Each call returns a new Configuration, so target settings made by one test never reach
	 * another; the target table or path is left to the caller.
	 */
	private static Configuration importConfiguration() {
		Configuration conf = HiveMetastoreSupport.configure(new Configuration(), folder.getRoot());
		db.configure(conf);
		conf.set("teradata.db.input.job.type", "hive");
		TeradataConfiguration.setInputSourceTable(conf, "src");
		TeradataConfiguration.setInputNumMappers(conf, 2);
		return conf;
	}

	private static List<String> readLines(String location) throws Exception {
		List<String> lines = new ArrayList<String>();
		// The location is turned into a java.io.File, so this works only for a local file URI.
		for (File file : new File(new Path(location).toUri()).listFiles()) {
			// Names starting with "." or "_" are skipped so that hidden and marker files add no
			// lines.
			if (!file.getName().startsWith(".") && !file.getName().startsWith("_")) {
				lines.addAll(FileUtils.readLines(file, "UTF-8"));
			}
		}
		// Sorting makes the result independent of which mapper wrote which file.
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void importsIntoNewTextfileTable() throws Exception {
		Configuration conf = importConfiguration();
		conf.set("teradata.db.input.target.table", "t_text");
		TeradataConfiguration.setInputTargetTableSchema(conf, "id int, name string, region string");

		// An exit code of 0 means the import succeeded.
		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));

		Table table = client.getTable("default", "t_text");
		// No file format is set in this test, so the table gets the text input format.
		assertEquals("org.apache.hadoop.mapred.TextInputFormat", table.getSd().getInputFormat());
		assertEquals(3, table.getSd().getColsSize());
		List<String> lines = readLines(table.getSd().getLocation());
		assertEquals(10, lines.size());
		// Fields are tab separated; "1\t..." sorts before "10\t..." because a tab sorts before the
		// digit '0', so the first line is id 1, whose region is "a/b".
		assertEquals("1\tname 1\ta/b", lines.get(0));
	}

	/**
	 * One partition per region value; the value "a/b" stands escaped in the directory name.
	 */
	@Test
	public void importsIntoPartitionedOrcfileTable() throws Exception {
		Configuration conf = importConfiguration();
		conf.set("teradata.db.input.target.table", "t_orc");
		TeradataConfiguration.setInputFileFormat(conf, "orcfile");
		// The table schema leaves out region, which the partition schema supplies, so the ORC
		// files hold only id and name.
		TeradataConfiguration.setInputTargetTableSchema(conf, "id int, name string");
		TeradataConfiguration.setInputTargetPartitionSchema(conf, "region string");

		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));

		List<Partition> partitions = client.listPartitions("default", "t_orc", (short) 10);
		assertEquals(2, partitions.size());
		long rows = 0;
		List<String> values = new ArrayList<String>();
		for (Partition partition : partitions) {
			values.addAll(partition.getValues());
			Path location = new Path(partition.getSd().getLocation());
			FileSystem fs = location.getFileSystem(conf);
			for (FileStatus status : fs.listStatus(location)) {
				// Files whose names start with "." are skipped; the rest are read as ORC files.
				if (!status.getPath().getName().startsWith(".")) {
					// The row count comes from each ORC file's own metadata, not from reading the
					// rows.
					rows += OrcFile.createReader(fs, status.getPath()).getNumberOfRows();
				}
			}
		}
		Collections.sort(values);
		assertEquals(Arrays.asList("a/b", "east"), values);
		// Five odd and five even ids add up to all ten source rows.
		assertEquals(10, rows);
		// "%2F" is the escaped slash; unescaped, the value would make a directory region=a with a
		// subdirectory b.
		assertEquals(true, new File(folder.getRoot(), "warehouse/t_orc/region=a%2Fb").isDirectory());
	}

	/**
	 * Two partition columns: each combination of values gets its own directory, also where the
	 * values hold ", ".
	 */
	@Test
	public void importsEachPartitionCombinationApart() throws Exception {
		db.execute("CREATE TABLE pairs (id INTEGER, p1 VARCHAR(10), p2 VARCHAR(10))");
		// The values are chosen so that joining them with ", " gives "a, b, c" for both rows; the
		// two rows must still land in two different partitions.
		db.insertRows("pairs", new Object[] { 1, "a, b", "c" }, new Object[] { 2, "a", "b, c" });
		Configuration conf = importConfiguration();
		TeradataConfiguration.setInputSourceTable(conf, "pairs");
		TeradataConfiguration.setInputNumMappers(conf, 1);
		conf.set("teradata.db.input.target.table", "t_pairs");
		TeradataConfiguration.setInputTargetTableSchema(conf, "id int");
		TeradataConfiguration.setInputTargetPartitionSchema(conf, "p1 string, p2 string");

		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));

		// Each partition is looked up by its exact list of values and must hold only its own row's
		// id.
		assertEquals(Arrays.asList("1"), readLines(client.getPartition("default", "t_pairs", Arrays.asList("a, b", "c")).getSd().getLocation()));
		assertEquals(Arrays.asList("2"), readLines(client.getPartition("default", "t_pairs", Arrays.asList("a", "b, c")).getSd().getLocation()));
	}


	/**
	 * Target settings checked before the job runs.
	 */
	@Test
	public void rejectsInvalidTargets() throws Exception {
		Configuration conf = importConfiguration();
		conf.set("teradata.db.input.target.table", "t_both");
		TeradataConfiguration.setInputTargetPaths(conf, new File(folder.getRoot(), "both").getAbsolutePath());
		TeradataConfiguration.setInputTargetTableSchema(conf, "id int");
		// A target path and a target table are both set.
		assertRejected(conf, false, TeradataHiveException.ErrorMessage.INPUT_TARGET_PATH_TABLE_BOTH_PRESENT);

		conf = importConfiguration();
		// Neither a target path nor a target table is set.
		assertRejected(conf, false, TeradataHiveException.ErrorMessage.INPUT_TARGET_PATH_TABLE_BOTH_MISSING);

		conf = importConfiguration();
		conf.set("teradata.db.input.target.table", "t_none");
		// A target table is named without a column schema.
		assertRejected(conf, false, TeradataHiveException.ErrorMessage.INPUT_TARGET_COLUMN_SCHEMA_MISSING);

		conf = importConfiguration();
		TeradataConfiguration.setInputTargetPaths(conf, new File(folder.getRoot(), "paths").getAbsolutePath());
		TeradataConfiguration.setInputTargetTableSchema(conf, "id int, name string, region string");
		TeradataConfiguration.setInputTargetPartitionSchema(conf, "region string");
		// The table schema repeats region, which is also the partition column.
		assertRejected(conf, false, TeradataHiveException.ErrorMessage.INPUT_TARGET_TABLE_SCHEMA_CONTAIN_PARTITION_SCHEMA);
	}
}
