/*
 * Runs the HCatalog import and export jobs end to end against an embedded Hive metastore and the
 * database built in setup. One class-wide temporary folder holds the metastore and warehouse. The
 * shared client creates the Hive tables, and each test builds a fresh configuration that points at
 * the same folder with both job types set to hcat. Import tests read back the files written under
 * a table or partition location. Export tests write text files into the warehouse and query the
 * target table in the database. The last two tests check that bad settings are rejected before any
 * work starts.
 */
package com.pribedex.hcat.job;

import static com.pribedex.hadoop.tool.TeradataJobRunnerTest.assertRejected;
import static org.junit.Assert.assertEquals;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.hive.HiveMetastoreSupport;
import com.pribedex.hive.exception.TeradataHiveException;
import com.pribedex.test.StandInDatabase;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The HCatalog import and export jobs on the embedded metastore and the database stand-in. The
 * tables are text tables with comma-separated fields.
 */
public class TeradataHCatJobTest {

	/**
	 * The metastore database and the warehouse both live here, so tables created through the
	 * client are visible to every job in the class.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static StandInDatabase db;
	private static HiveMetaStoreClient client;

	@BeforeClass
	public static void setUp() throws Exception {
		db = new StandInDatabase();
		db.execute("CREATE MULTISET TABLE src (id INTEGER, name VARCHAR(20), dept VARCHAR(10)) PRIMARY INDEX (id)");
		for (int i = 1; i <= 10; i++) {
			// Even ids get dept y and odd ids get x, giving five rows of each; the partitioned
			// tests rely on this.
			db.insertRows("src", new Object[] {i, "name " + i, i % 2 == 0 ? "y" : "x"});
		}
		// A single client serves all tests and is closed in tearDown.
		client = HiveMetastoreSupport.client(HiveMetastoreSupport.configure(new Configuration(), folder.getRoot()));
	}

	@AfterClass
	public static void tearDown() {
		if (client != null) {
			client.close();
		}
	}

	/**
	 * A new Configuration for each test, aimed at the same folder, so settings made by one test do
	 * not leak into the next.
	 */
	private static Configuration configuration() {
		Configuration conf = HiveMetastoreSupport.configure(new Configuration(), folder.getRoot());
		db.configure(conf);
		conf.set("teradata.db.input.job.type", "hcat");
		conf.set("teradata.db.output.job.type", "hcat");
		return conf;
	}

	/**
	 * Builds a managed text table with comma-separated fields. An empty partitionKeys string gives
	 * an unpartitioned table. The table is fetched again after creation, because the location the
	 * tests read comes from the stored copy; the descriptor built here sets none.
	 */
	private static Table createTable(String name, String columns, String partitionKeys) throws Exception {
		StorageDescriptor sd = new StorageDescriptor();
		sd.setCols(fields(columns));
		sd.setInputFormat("org.apache.hadoop.mapred.TextInputFormat");
		sd.setOutputFormat("org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat");
		Map<String, String> serdeParams = new HashMap<String, String>();
		serdeParams.put("field.delim", ",");
		serdeParams.put("serialization.format", ",");
		sd.setSerdeInfo(new SerDeInfo(null, "org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe", serdeParams));
		Table table = new Table();
		table.setDbName("default");
		table.setTableName(name);
		table.setTableType("MANAGED_TABLE");
		table.setSd(sd);
		table.setPartitionKeys(fields(partitionKeys));
		client.createTable(table);
		return client.getTable("default", name);
	}

	/**
	 * For example, "id int, name string" becomes (id, int) and (name, string). Each entry must be
	 * exactly a name, one space, and a type with no comma inside, and an empty string gives no
	 * fields.
	 */
	private static List<FieldSchema> fields(String schema) {
		List<FieldSchema> fields = new ArrayList<FieldSchema>();
		for (String field : schema.isEmpty() ? new String[0] : schema.split(",")) {
			String[] nameType = field.trim().split(" ");
			fields.add(new FieldSchema(nameType[0], nameType[1], null));
		}
		return fields;
	}

	/** The data lines below a table or partition location, sorted. */
	private static List<String> readLines(String location) throws Exception {
		List<String> lines = new ArrayList<String>();
		// Only files directly under the location are read, not subdirectories. Names starting with
		// '.' or '_' are skipped so that job marker files are not counted as data.
		for (File file : new File(new Path(location).toUri()).listFiles()) {
			if (file.isFile() && !file.getName().startsWith(".") && !file.getName().startsWith("_")) {
				lines.addAll(FileUtils.readLines(file, "UTF-8"));
			}
		}
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void importsIntoTable() throws Exception {
		Table table = createTable("imp", "id int, name string, dept string", "");
		Configuration conf = configuration();
		TeradataConfiguration.setInputSourceTable(conf, "src");
		conf.set("teradata.db.input.target.table", "imp");

		// The runner returns 0 when the job succeeds.
		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));

		List<String> lines = readLines(table.getSd().getLocation());
		assertEquals(10, lines.size());
		assertEquals("1,name 1,x", lines.get(0));
		// The sort is by string, so "10,name 10,y" comes second and index 9 holds row 9.
		assertEquals("9,name 9,x", lines.get(9));
	}

	/**
	 * The partition column comes last in each row, and each of its values becomes a partition.
	 */
	@Test
	public void importsIntoPartitionedTable() throws Exception {
		createTable("imp_p", "id int, name string", "dept string");
		Configuration conf = configuration();
		TeradataConfiguration.setInputSourceTable(conf, "src");
		conf.set("teradata.db.input.target.table", "imp_p");

		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));

		// The partition values come from the dept column of the source rows, limited to at most 10
		// names.
		assertEquals(Arrays.asList("dept=x", "dept=y"), client.listPartitionNames("default", "imp_p", (short) 10));
		List<String> lines = readLines(client.getPartition("default", "imp_p", Arrays.asList("y")).getSd().getLocation());
		// The dept value is not stored in the lines themselves, and in string order row 10 comes
		// first.
		assertEquals(Arrays.asList("10,name 10", "2,name 2", "4,name 4", "6,name 6", "8,name 8"), lines);
	}

	@Test
	public void exportsTable() throws Exception {
		Table table = createTable("exp", "id int, name string, dept string", "");
		// \N is LazySimpleSerDe's default null marker, so row 3 reaches the database with a null
		// name.
		FileUtils.writeStringToFile(new File(new Path(table.getSd().getLocation()).toUri().getPath(), "data"),
				"1,one,x\n2,two,y\n3,\\N,x\n", "UTF-8");
		db.execute("CREATE MULTISET TABLE exp_back (id INTEGER, name VARCHAR(20), dept VARCHAR(10)) PRIMARY INDEX (id)");
		Configuration conf = configuration();
		conf.set("teradata.db.output.source.table", "exp");
		TeradataConfiguration.setOutputTargetTable(conf, "exp_back");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		List<Object[]> rows = db.query("SELECT id, name, dept FROM exp_back ORDER BY id");
		assertEquals(3, rows.size());
		assertEquals("[2, two, y]", Arrays.toString(rows.get(1)));
		assertEquals("[3, null, x]", Arrays.toString(rows.get(2)));
	}

	/**
	 * The partition values (text in the partition spec) arrive as the integers of their column,
	 * and three files in two partitions are read by the one mapper asked for.
	 */
	@Test
	public void exportsPartitionedTableThroughOneMapper() throws Exception {
		Table table = createTable("exp_p", "k int, v string", "p int");
		// Each entry gives a partition value, a file name and the file's text: two files under
		// p=10 and one under p=20, for four rows in all.
		String[][] files = {{"10", "a", "1,a\n2,b\n"}, {"10", "b", "3,c\n"}, {"20", "a", "4,d\n"}};
		for (String[] file : files) {
			File dir = new File(new Path(table.getSd().getLocation()).toUri().getPath(), "p=" + file[0]);
			FileUtils.writeStringToFile(new File(dir, file[1]), file[2], "UTF-8");
		}
		for (String value : new String[] {"10", "20"}) {
			// Writing the directories does not register them, so each partition is added with a
			// copy of the table's descriptor pointed at its own directory.
			StorageDescriptor sd = new StorageDescriptor(table.getSd());
			sd.setLocation(table.getSd().getLocation() + "/p=" + value);
			client.add_partition(new Partition(Arrays.asList(value), "default", "exp_p", 0, 0, sd, null));
		}
		db.execute("CREATE MULTISET TABLE exp_p_back (k INTEGER, v VARCHAR(20), p INTEGER) PRIMARY INDEX (k)");
		Configuration conf = configuration();
		conf.set("teradata.db.output.source.table", "exp_p");
		TeradataConfiguration.setOutputTargetTable(conf, "exp_p_back");
		// A single mapper has to read all three files across both partitions.
		TeradataConfiguration.setOutputNumMappers(conf, 1);

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		List<Object[]> rows = db.query("SELECT k, v, p FROM exp_p_back ORDER BY k");
		assertEquals(4, rows.size());
		// p is compared as the Integer 10, not the text "10" from the partition spec.
		assertEquals(Arrays.asList(1, "a", 10), Arrays.asList(rows.get(0)));
		assertEquals(Arrays.asList(4, "d", 20), Arrays.asList(rows.get(3)));
	}


	/**
	 * A missing target table, and a target field list without the table's partition column.
	 */
	@Test
	public void rejectsInvalidImportSettings() throws Exception {
		// The partition column dept is needed for the second check.
		createTable("imp_bad", "id int, name string", "dept string");
		Configuration conf = configuration();
		TeradataConfiguration.setInputSourceTable(conf, "src");
		// The target table is not set yet, so this check fails first.
		assertRejected(conf, false, TeradataHadoopException.ErrorMessage.INPUT_TARGET_TABLE_MISSING);

		conf.set("teradata.db.input.target.table", "imp_bad");
		TeradataConfiguration.setInputSourceFieldNames(conf, "id,name");
		// The field list leaves out dept, the table's partition column.
		conf.set("teradata.db.input.target.field.names", "id,name");
		assertRejected(conf, false, TeradataHiveException.ErrorMessage.INPUT_TARGET_FIELD_NAMES_NOT_INCLUDE_PARTITION_COLUMNS);
	}

	@Test
	public void rejectsMissingExportSourceTable() throws Exception {
		Configuration conf = configuration();
		TeradataConfiguration.setOutputTargetTable(conf, "exp_back");
		// Only the target is given; no source table is set.
		assertRejected(conf, true, TeradataHadoopException.ErrorMessage.OUTPUT_SOURCE_TABLE_MISSING);
	}
}
