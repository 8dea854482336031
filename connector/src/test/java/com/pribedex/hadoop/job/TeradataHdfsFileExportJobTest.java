/*
 * Runs whole export jobs through TeradataJobRunner, using the local MapReduce runner and the local
 * file system. Text or Avro files are written into a class-wide temporary folder and loaded into
 * tables of one shared StandInDatabase. Each test starts from exportConfiguration, adds the
 * options it checks, runs the job and compares the table's rows, ordered by the first column, with
 * strings from expectedRows. The public helpers exportConfiguration, textFile and assertFailsWith
 * are also used by TeradataOutputStagingTest. rejectsInvalidConfiguration checks that each bad
 * setting ends the job with its code and leaves the target table empty.
 */
package com.pribedex.hadoop.job;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.test.StandInDatabase;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileWriter;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Exports of HDFS text and Avro files into a table, run through TeradataJobRunner in local mode.
 */
public class TeradataHdfsFileExportJobTest {

	/**
	 * A class rule, so one folder serves every test and is deleted after the last one. Each test
	 * takes its own subfolder through newFolder.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Shared by every test, so each test creates a table under its own name.
	 */
	private static StandInDatabase db;

	@BeforeClass
	public static void setUp() throws Exception {
		db = new StandInDatabase();
	}

	public static Configuration exportConfiguration(StandInDatabase db, String table, String method, File source) {
		Configuration conf = new Configuration();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		db.configure(conf);
		TeradataConfiguration.setOutputTargetTable(conf, table);
		TeradataConfiguration.setOutputMethod(conf, method);
		// The source is usually the folder that textFile returns, so every file in it is read.
		TeradataConfiguration.setOutputSourcePaths(conf, source.getAbsolutePath());
		TeradataConfiguration.setOutputNumMappers(conf, 1);
		TeradataConfiguration.setOutputFastloadSocketHost(conf, "127.0.0.1");
		return conf;
	}

	/**
	 * Returns the folder rather than the file, so repeated calls can fill one folder that is then
	 * given as the source path.
	 */
	public static File textFile(File dir, String name, String... lines) throws IOException {
		dir.mkdirs();
		File file = new File(dir, name);
		// Every line, the last one included, ends with a newline.
		Files.write(file.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
		return dir;
	}

	/** Ten lines "i,name i,i.25" with the given separator. */
	static String[] tenLines(String separator) {
		String[] lines = new String[10];
		for (int i = 1; i <= 10; i++) {
			// With "," as the separator, i = 3 gives 3,name 3,3.25.
			lines[i - 1] = i + separator + "name " + i + separator + i + ".25";
		}
		return lines;
	}

	static List<String> rows(StandInDatabase db, String table) throws Exception {
		List<String> rows = new ArrayList<String>();
		// ORDER BY 1 sorts on the first column, so the list order does not depend on which task
		// loaded which row.
		for (Object[] row : db.query("SELECT * FROM " + table + " ORDER BY 1")) {
			// Arrays.toString gives the same shape that expectedRows builds, for example [1, name
			// 1, 1.25], and prints a SQL null as null.
			rows.add(Arrays.toString(row));
		}
		return rows;
	}

	static List<String> expectedRows(int count) {
		List<String> rows = new ArrayList<String>();
		for (int i = 1; i <= count; i++) {
			rows.add("[" + i + ", name " + i + ", " + i + ".25]");
		}
		return rows;
	}

	/**
	 * Compares messages rather than codes, because a new exception for the expected code yields
	 * the message the job's exception must carry.
	 */
	public static void assertFailsWith(int code, Configuration conf) {
		try {
			TeradataJobRunner.runExportJobFromConfiguration(conf);
			// Reached only when the job returns instead of throwing.
			fail("expected error " + code);
		} catch (TeradataHadoopException e) {
			assertEquals(new TeradataHadoopException(code).getMessage(), e.getMessage());
		}
	}

	@Test
	public void exportsTextWithBatchInsert() throws Exception {
		db.execute("CREATE MULTISET TABLE t_batch (id INTEGER, name VARCHAR(20), amount DECIMAL(10,2)) PRIMARY INDEX (id)");
		String[] lines = tenLines(",");
		// The fourth line has NULL in the string column and - in the numeric one, each matched by
		// its own null setting below.
		lines[3] = "4,NULL,-";
		Configuration conf = exportConfiguration(db, "t_batch", "batch.insert", textFile(folder.newFolder(), "part-0", lines));
		TeradataConfiguration.setOutputSeparator(conf, ",");
		TeradataConfiguration.setNullString(conf, "NULL");
		TeradataConfiguration.setNullNonString(conf, "-");

		// A return value of 0 means the job succeeded.
		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		List<String> expected = expectedRows(10);
		// Index 3 holds id 4, where both markers became SQL nulls.
		expected.set(3, "[4, null, null]");
		assertEquals(expected, rows(db, "t_batch"));
	}

	/** The null marker stands for null in a FLOAT column as in the others. */
	@Test
	public void exportsNullMarkerIntoFloatColumn() throws Exception {
		db.execute("CREATE MULTISET TABLE t_float (id INTEGER, rate FLOAT) PRIMARY INDEX (id)");
		// These lines are tab-separated and no separator is set, so the job splits on tab by
		// default.
		Configuration conf = exportConfiguration(db, "t_float", "batch.insert", textFile(folder.newFolder(), "part-0", "1\t1.5", "2\t-"));
		TeradataConfiguration.setNullNonString(conf, "-");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		assertEquals(Arrays.asList("[1, 1.5]", "[2, null]"), rows(db, "t_float"));
	}

	/** Two files on two tasks that load one table together, in place (the table is empty). */
	@Test
	public void exportsTextWithInternalFastload() throws Exception {
		db.execute("CREATE MULTISET TABLE t_internal (id INTEGER, name VARCHAR(20), amount DECIMAL(10,2)) PRIMARY INDEX (id)");
		String[] lines = tenLines("\t");
		File dir = folder.newFolder();
		// Two files of five lines each supply the two tasks' input.
		textFile(dir, "part-0", Arrays.copyOfRange(lines, 0, 5));
		textFile(dir, "part-1", Arrays.copyOfRange(lines, 5, 10));
		Configuration conf = exportConfiguration(db, "t_internal", "internal.fastload", dir);
		TeradataConfiguration.setOutputNumMappers(conf, 2);
		// Lets the local runner run two map tasks at once, so both tasks can be active during the
		// shared load.
		conf.setInt("mapreduce.local.map.tasks.maximum", 2);

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		assertEquals(expectedRows(10), rows(db, "t_internal"));
		// the error tables stayed empty, so they are gone
		assertEquals(0L, ((Number) db.queryValue("SELECT COUNT(*) FROM DBC.TablesV WHERE TableName LIKE 'T_INTERNAL_ERR%'")).longValue());
	}

	/** Quoted fields with the separator inside, into named columns of a wider table, from two tasks. */
	@Test
	public void exportsTextWithMultipleFastload() throws Exception {
		db.execute("CREATE MULTISET TABLE t_multiple (id INTEGER, name VARCHAR(20), amount DECIMAL(10,2), note VARCHAR(10)) PRIMARY INDEX (id)");
		String[] lines = tenLines(",");
		// This field contains the separator. With custom parse mode and the enclosing quote set,
		// it stays one field: name, 5.
		lines[4] = "5,\"name, 5\",5.25";
		Configuration conf = exportConfiguration(db, "t_multiple", "multiple.fastload", textFile(folder.newFolder(), "part-0", lines));
		TeradataConfiguration.setOutputNumMappers(conf, 2);
		TeradataConfiguration.setOutputSeparator(conf, ",");
		TeradataConfiguration.setCustomParseMode(conf, true);
		TeradataConfiguration.setOutputEnclosedByString(conf, "\"");
		// Only three of the four columns are named, so note gets null in every row.
		TeradataConfiguration.setOutputTargetFieldNames(conf, "id,name,amount");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		List<String> expected = new ArrayList<String>();
		for (String row : expectedRows(10)) {
			// Adds note's null to each expected row, so [1, name 1, 1.25] becomes [1, name 1,
			// 1.25, null].
			expected.add(row.replace("]", ", null]"));
		}
		// Row 5's name holds a comma, so its printed form looks like two values.
		expected.set(4, "[5, name, 5, 5.25, null]");
		assertEquals(expected, rows(db, "t_multiple"));
		// the stage tables of both tasks were merged and dropped
		assertEquals(0L, ((Number) db.queryValue("SELECT COUNT(*) FROM DBC.TablesV WHERE TableName LIKE 'TDCMFSTAGE%'")).longValue());
	}

	/** The schema is read from the Avro file itself. */
	@Test
	public void exportsAvroFile() throws Exception {
		// amount is FLOAT here, to receive the Avro double.
		db.execute("CREATE MULTISET TABLE t_avro (id INTEGER, name VARCHAR(20), amount FLOAT) PRIMARY INDEX (id)");
		Schema schema = new Schema.Parser().parse("{\"type\":\"record\",\"name\":\"row\",\"fields\":["
				+ "{\"name\":\"id\",\"type\":\"int\"},"
				+ "{\"name\":\"name\",\"type\":[\"null\",\"string\"]},"
				+ "{\"name\":\"amount\",\"type\":\"double\"}]}");
		File dir = folder.newFolder();
		DataFileWriter<GenericRecord> writer = new DataFileWriter<GenericRecord>(new GenericDatumWriter<GenericRecord>(schema));
		writer.create(schema, new File(dir, "rows.avro"));
		for (int i = 1; i <= 10; i++) {
			GenericRecord record = new GenericData.Record(schema);
			record.put("id", i);
			// The name field is a union with null, which lets row 4 carry no name.
			record.put("name", i == 4 ? null : "name " + i);
			record.put("amount", i + 0.25);
			writer.append(record);
		}
		writer.close();
		Configuration conf = exportConfiguration(db, "t_avro", "batch.insert", dir);
		// No schema setting is given, so the schema comes from the file the writer created.
		TeradataConfiguration.setOutputFileFormat(conf, "avrofile");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		List<String> expected = expectedRows(10);
		expected.set(3, "[4, null, 4.25]");
		assertEquals(expected, rows(db, "t_avro"));
	}

	/** Settings checked before any row moves, each ending the job with its code. */
	@Test
	public void rejectsInvalidConfiguration() throws Exception {
		db.execute("CREATE MULTISET TABLE t_checked (id INTEGER, name VARCHAR(20), amount DECIMAL(10,2)) PRIMARY INDEX (id)");
		File source = textFile(folder.newFolder(), "part-0", tenLines("\t"));

		// The target table does not exist.
		assertFailsWith(11008, exportConfiguration(db, "t_missing", "batch.insert", source));
		// The target table name is empty.
		assertFailsWith(13007, exportConfiguration(db, "", "batch.insert", source));
		// bulk.load is not an accepted method name.
		assertFailsWith(13004, exportConfiguration(db, "t_checked", "bulk.load", source));

		Configuration conf = exportConfiguration(db, "t_checked", "batch.insert", source);
		// The source path list is empty.
		TeradataConfiguration.setOutputSourcePaths(conf, "");
		assertFailsWith(13005, conf);

		conf = exportConfiguration(db, "t_checked", "batch.insert", source);
		// orcfile is refused as an export format.
		TeradataConfiguration.setOutputFileFormat(conf, "orcfile");
		assertFailsWith(13016, conf);

		// an Avro schema comes from a file or a string, not both
		conf = exportConfiguration(db, "t_checked", "batch.insert", source);
		TeradataConfiguration.setOutputFileFormat(conf, "avrofile");
		// A schema file set together with a schema string gives 17010.
		conf.set("teradata.db.avro.schema.file", new File(source, "part-0").getAbsolutePath());
		TeradataConfiguration.setOutputSourceTableSchema(conf, "{\"type\":\"record\",\"name\":\"r\",\"fields\":[]}");
		assertFailsWith(17010, conf);

		conf = exportConfiguration(db, "t_checked", "batch.insert", source);
		// A field count of 4, where the table and the lines both have three fields.
		TeradataConfiguration.setOutputTargetFieldCount(conf, 4);
		assertFailsWith(13010, conf);

		// the named fields must hold the primary index
		conf = exportConfiguration(db, "t_checked", "batch.insert", source);
		// Leaves out id, the table's primary index column.
		TeradataConfiguration.setOutputTargetFieldNames(conf, "name,amount");
		assertFailsWith(13015, conf);

		// None of the rejected jobs loaded a row.
		assertEquals(0L, ((Number) db.queryValue("SELECT COUNT(*) FROM t_checked")).longValue());
	}
}
