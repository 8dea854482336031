package com.pribedex.hive.job;

import static org.junit.Assert.assertArrayEquals;
import static com.pribedex.hadoop.tool.TeradataJobRunnerTest.assertRejected;
import static org.junit.Assert.assertEquals;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.hive.HiveMetastoreSupport;
import com.pribedex.hive.exception.TeradataHiveException;
import com.pribedex.test.StandInDatabase;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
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

	/**
	 * Text files under paths: a binary field gives its own bytes only, and the boolean elements
	 * of an array keep their values.
	 */
	@Test
	public void exportsTextBinaryAndBooleanArray() throws Exception {
		db.execute("CREATE TABLE t_bin (id INTEGER, b VARBYTE(10), flags VARCHAR(40))");
		File dir = folder.newFolder();
		Files.write(new File(dir, "part-0").toPath(), "1\tAQID\ttrue\u0002false\n2\tBAUGBw==\tfalse\n".getBytes(StandardCharsets.UTF_8));
		Configuration conf = exportConfiguration();
		TeradataConfiguration.setOutputTargetTable(conf, "t_bin");
		TeradataConfiguration.setOutputSourcePaths(conf, dir.getAbsolutePath());
		TeradataConfiguration.setOutputSourceTableSchema(conf, "id int, b binary, flags array<boolean>");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		List<Object[]> rows = db.query("SELECT b, flags FROM t_bin ORDER BY id");
		assertArrayEquals(new byte[] { 1, 2, 3 }, (byte[]) rows.get(0)[0]);
		assertEquals("[true,false]", rows.get(0)[1]);
		assertArrayEquals(new byte[] { 4, 5, 6, 7 }, (byte[]) rows.get(1)[0]);
	}

	/** Two tasks that parse text files at the same time each read their own lines. */
	@Test
	public void exportsTextFromTasksRunningTogether() throws Exception {
		db.execute("CREATE TABLE t_together (id INTEGER, name VARCHAR(20))");
		File dir = folder.newFolder();
		for (int file = 0; file < 2; file++) {
			StringBuilder lines = new StringBuilder();
			for (int i = file * 20000; i < (file + 1) * 20000; i++) {
				lines.append(i).append('\t').append("name ").append(i).append('\n');
			}
			Files.write(new File(dir, "part-" + file).toPath(), lines.toString().getBytes(StandardCharsets.UTF_8));
		}
		Configuration conf = exportConfiguration();
		TeradataConfiguration.setOutputTargetTable(conf, "t_together");
		TeradataConfiguration.setOutputSourcePaths(conf, dir.getAbsolutePath());
		TeradataConfiguration.setOutputSourceTableSchema(conf, "id int, name string");
		conf.setInt("mapreduce.local.map.tasks.maximum", 2);

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		assertEquals(40000L, ((Number) db.queryValue("SELECT COUNT(*) FROM t_together WHERE name = 'name ' || id")).longValue());
	}

	/** Every partition of a table with more than 2000 is read; here 20 of them hold a row. */
	@Test
	public void exportsEveryPartition() throws Exception {
		db.execute("CREATE TABLE t_parts (id INTEGER, p INTEGER)");
		Configuration conf = configuration();
		HiveMetaStoreClient client = HiveMetastoreSupport.client(conf);
		Table table = client.getTable("default", "t_rc").deepCopy();
		table.setTableName("h_parts");
		table.getSd().setCols(Arrays.asList(new FieldSchema("id", "int", null)));
		table.getSd().setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
		table.getSd().setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
		table.getSd().getSerdeInfo().setSerializationLib("org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe");
		table.setPartitionKeys(Arrays.asList(new FieldSchema("p", "int", null)));
		table.getSd().setLocation(new File(folder.getRoot(), "h_parts").toURI().toString());
		client.createTable(table);
		List<Partition> partitions = new ArrayList<Partition>();
		for (int i = 0; i < 2001; i++) {
			File dir = new File(folder.getRoot(), "h_parts/p=" + i);
			dir.mkdirs();
			if (i % 100 == 99) {
				Files.write(new File(dir, "part-0").toPath(), (i + "\n").getBytes(StandardCharsets.UTF_8));
			}
			StorageDescriptor sd = table.getSd().deepCopy();
			sd.setLocation(dir.toURI().toString());
			partitions.add(new Partition(Arrays.asList(String.valueOf(i)), "default", "h_parts", 0, 0, sd, null));
		}
		client.add_partitions(partitions);
		client.close();
		conf = exportConfiguration();
		TeradataConfiguration.setOutputTargetTable(conf, "t_parts");
		conf.set("teradata.db.output.source.table", "h_parts");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		assertEquals(20L, ((Number) db.queryValue("SELECT COUNT(*) FROM t_parts WHERE id = p")).longValue());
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
		assertRejected(conf, true, TeradataHiveException.ErrorMessage.OUTPUT_SOURCE_PATH_TABLE_BOTH_PRESENT);

		conf = exportConfiguration();
		assertRejected(conf, true, TeradataHiveException.ErrorMessage.OUTPUT_SOURCE_PATH_TABLE_BOTH_MISSING);

		conf = exportConfiguration();
		TeradataConfiguration.setOutputSourcePaths(conf, paths);
		assertRejected(conf, true, TeradataHiveException.ErrorMessage.OUTPUT_SOURCE_COLUMN_SCHEMA_MISSING);

		conf = exportConfiguration();
		conf.set("teradata.db.output.source.table", "t_rc");
		TeradataConfiguration.setOutputSourceTableSchema(conf, "id int");
		assertRejected(conf, true, TeradataHiveException.ErrorMessage.OUTPUT_SOURCE_TABLE_SCHEMA_BOTH_PRESENT);

		conf = exportConfiguration();
		conf.set("teradata.db.output.source.table", "t_missing");
		assertRejected(conf, true, TeradataHiveException.ErrorMessage.HIVE_TABLE_INVALID);
	}
}
