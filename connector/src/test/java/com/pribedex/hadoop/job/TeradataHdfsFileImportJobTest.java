/*
 * Runs import jobs from a ten-row emp table into local files through TeradataJobRunner, using the
 * local runner and file system. Every target path sits under one temporary directory, and each
 * test uses its own subfolder. readLines gathers the lines of all part files and sorts them by
 * their leading id, because rows spread over several tasks come in no fixed order. The Avro test
 * reads its records back and sorts them the same way. The last test passes bad source, method and
 * format combinations to assertRejected, each with the error it expects.
 */
package com.pribedex.hadoop.job;

import static com.pribedex.hadoop.tool.TeradataJobRunnerTest.assertRejected;
import static org.junit.Assert.assertEquals;

import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.test.StandInDatabase;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.avro.file.DataFileReader;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericRecord;
import org.apache.hadoop.conf.Configuration;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Imports of a stand-in table into HDFS text and Avro files through TeradataJobRunner, and the
 * configuration errors of bad import settings.
 */
public class TeradataHdfsFileImportJobTest {

	private static StandInDatabase db;
	/**
	 * Parent of every target path; the tests that run a job write into different subfolders of it.
	 */
	private static File dir;

	@BeforeClass
	public static void createTable() throws Exception {
		db = new StandInDatabase();
		db.execute("CREATE MULTISET TABLE emp (id INTEGER, name VARCHAR(20)) PRIMARY INDEX (id)");
		// ids 1 to 10 with names name1 to name10, the pattern that expectedLines rebuilds.
		Object[][] rows = new Object[10][];
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new Object[] { i + 1, "name" + (i + 1) };
		}
		db.insertRows("emp", rows);
		dir = Files.createTempDirectory("hdfs-import-").toFile();
	}

	private static Configuration configuration(String target) {
		// Unlike the bare configurations in other tests, this one loads the default resources.
		Configuration conf = new Configuration();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		db.configure(conf);
		conf.set("teradata.db.input.target.paths", new File(dir, target).getAbsolutePath());
		return conf;
	}

	private static List<String> expectedLines(int rows) {
		List<String> lines = new ArrayList<String>();
		for (int i = 1; i <= rows; i++) {
			// Expects tab-separated lines even though no separator is set, so tab is what the
			// import writes by default.
			lines.add(i + "\t" + "name" + i);
		}
		return lines;
	}

	/** The lines of all part files, sorted by their leading number. */
	private static List<String> readLines(String target) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (File part : new File(dir, target).listFiles()) {
			// Only part- files hold rows, so other files a job leaves, such as a success marker,
			// are skipped.
			if (part.getName().startsWith("part-")) {
				lines.addAll(Files.readAllLines(part.toPath(), StandardCharsets.UTF_8));
			}
		}
		// Sorts numerically on the leading id, so 10 follows 9 instead of 1, as a string sort
		// would place it.
		Collections.sort(lines, (a, b) -> Integer.valueOf(a.split("\t")[0]).compareTo(Integer.valueOf(b.split("\t")[0])));
		return lines;
	}

	@Test
	public void tableToTextWithTheDefaultMethod() throws Exception {
		Configuration conf = configuration("table");
		conf.set("teradata.db.input.source.table", "emp");
		// Three mappers over ten rows, with no method set, so the default method runs.
		conf.setInt("teradata.db.input.num.mappers", 3);

		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));
		assertEquals(expectedLines(10), readLines("table"));
	}

	@Test
	public void queryToTextThroughAStageTable() throws Exception {
		Configuration conf = configuration("query");
		// The WHERE clause keeps ids 1 to 6, so six lines are expected.
		conf.set("teradata.db.input.source.query", "SELECT id, name FROM emp WHERE id <= 6");
		conf.setInt("teradata.db.input.num.mappers", 3);

		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));
		assertEquals(expectedLines(6), readLines("query"));
		// the stage table of split.by.partition is dropped after the job
		assertEquals(1L, ((Number) db.queryValue("SELECT COUNT(*) FROM DBC.TablesV WHERE DatabaseName = ?", db.getDatabase())).longValue());
	}

	@Test
	public void tableToAvroWithASchemaFile() throws Exception {
		File schema = new File(dir, "emp.avsc");
		// Both fields are unions with null, so a null column value can be written.
		Files.write(schema.toPath(), ("{\"type\":\"record\",\"name\":\"emp\",\"fields\":["
				+ "{\"name\":\"id\",\"type\":[\"null\",\"int\"]},{\"name\":\"name\",\"type\":[\"null\",\"string\"]}]}").getBytes(StandardCharsets.UTF_8));
		Configuration conf = configuration("avro");
		conf.set("teradata.db.input.source.table", "emp");
		conf.set("teradata.db.input.file.format", "avrofile");
		conf.set("teradata.db.avro.schema.file", schema.getAbsolutePath());

		assertEquals(0, TeradataJobRunner.runImportJobFromConfiguration(conf));
		List<String> lines = new ArrayList<String>();
		for (File part : new File(dir, "avro").listFiles()) {
			// Only files ending in .avro are read.
			if (part.getName().endsWith(".avro")) {
				DataFileReader<GenericRecord> reader = new DataFileReader<GenericRecord>(part, new GenericDatumReader<GenericRecord>());
				for (GenericRecord record : reader) {
					// Builds the same tab-joined text as the text tests, so expectedLines serves
					// both.
					lines.add(record.get("id") + "\t" + record.get("name"));
				}
				reader.close();
			}
		}
		Collections.sort(lines, (a, b) -> Integer.valueOf(a.split("\t")[0]).compareTo(Integer.valueOf(b.split("\t")[0])));
		assertEquals(expectedLines(10), lines);
	}

	@Test
	public void badSettingsEndWithTheirConfigErrors() throws Exception {
		// neither table nor query
		assertRejected(configuration("bad"), false, TeradataHadoopException.ErrorMessage.INPUT_SOURCE_TABLE_QUERY_BOTH_MISSING);

		Configuration conf = configuration("bad");
		conf.set("teradata.db.input.source.table", "emp");
		conf.set("teradata.db.input.source.query", "SELECT id FROM emp");
		assertRejected(conf, false, TeradataHadoopException.ErrorMessage.INPUT_SOURCE_TABLE_QUERY_BOTH_PRESENT);

		conf = configuration("bad");
		conf.set("teradata.db.input.source.table", "emp");
		conf.set("teradata.db.input.method", "split.by.row");
		// split.by.row is not an accepted import method.
		assertRejected(conf, false, TeradataHadoopException.ErrorMessage.INPUT_METHOD_INVALID);

		conf = configuration("bad");
		conf.set("teradata.db.input.source.table", "emp");
		conf.set("teradata.db.input.file.format", "rcfile");
		// rcfile is not an accepted import format.
		assertRejected(conf, false, TeradataHadoopException.ErrorMessage.INPUT_FILE_FORMAT_UNSUPPORTED);

		// a query is only split by partition
		conf = configuration("bad");
		conf.set("teradata.db.input.source.query", "SELECT id FROM emp");
		conf.set("teradata.db.input.method", "split.by.hash");
		assertRejected(conf, false, TeradataHadoopException.ErrorMessage.INPUT_SOURCE_QUERY_METHOD_INVALID);
	}

}
