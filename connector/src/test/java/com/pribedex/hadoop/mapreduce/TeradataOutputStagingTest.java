package com.pribedex.hadoop.mapreduce;

import static org.junit.Assert.assertEquals;
import static com.pribedex.hadoop.job.TeradataHdfsFileExportJobTest.assertFailsWith;
import static com.pribedex.hadoop.job.TeradataHdfsFileExportJobTest.textFile;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.job.TeradataHdfsFileExportJobTest;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.test.StandInDatabase;


import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * When the output processors stage rows, how they name stage and error tables, and what they keep.
 */
public class TeradataOutputStagingTest {

	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static StandInDatabase db;

	@BeforeClass
	public static void setUp() throws Exception {
		db = new StandInDatabase();
	}

	private static Configuration exportConfiguration(String table, String method, String... lines) throws Exception {
		Configuration conf = TeradataHdfsFileExportJobTest.exportConfiguration(db, table, method, textFile(folder.newFolder(), "part-0", lines));
		TeradataConfiguration.setOutputSeparator(conf, ",");
		return conf;
	}

	private static long count(String sql, Object... params) throws Exception {
		return ((Number) db.queryValue(sql, params)).longValue();
	}

	private static long tables(String namePattern) throws Exception {
		return count("SELECT COUNT(*) FROM DBC.TablesV WHERE TableName LIKE ?", namePattern);
	}

	/**
	 * A target that already holds rows cannot take a FastLoad, so internal.fastload loads a stage
	 * table (named as given) and moves its rows over at the end. Rows the database rejects stay in
	 * the first error table, named after the stage table.
	 */
	@Test
	public void internalFastloadStagesIntoTableThatIsNotEmpty() throws Exception {
		db.execute("CREATE MULTISET TABLE t_full (id INTEGER, amount DECIMAL(4,2)) PRIMARY INDEX (id)");
		db.insertRows("t_full", new Object[] {0, 0});
		Configuration conf = exportConfiguration("t_full", "internal.fastload", "1,1.25", "2,123.25", "3,3.25");
		TeradataConfiguration.setOutputStageTableName(conf, "t_full_stage");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		assertEquals(3, count("SELECT COUNT(*) FROM t_full"));
		assertEquals(1, count("SELECT COUNT(*) FROM t_full_stage_ERR_1"));
		assertEquals(0, tables("T_FULL_STAGE"));
		assertEquals(0, tables("T_FULL_STAGE_ERR_2"));
	}

	/**
	 * Loaded in place, the error tables take the given name; the empty one is dropped.
	 */
	@Test
	public void internalFastloadNamesErrorTablesAsGiven() throws Exception {
		db.execute("CREATE MULTISET TABLE t_errors (id INTEGER, amount DECIMAL(4,2)) PRIMARY INDEX (id)");
		Configuration conf = exportConfiguration("t_errors", "internal.fastload", "1,1.25", "2,123.25", "3,3.25");
		TeradataConfiguration.setOutputErrorTableName(conf, "t_rejects");

		assertEquals(0, TeradataJobRunner.runExportJobFromConfiguration(conf));

		assertEquals(2, count("SELECT COUNT(*) FROM t_errors"));
		assertEquals(1, count("SELECT COUNT(*) FROM t_rejects_ERR_1"));
		assertEquals(0, tables("T_REJECTS_ERR_2"));
	}

	/**
	 * With staging forced, a failed job leaves its stage table only when keeping it was asked for;
	 * the target gets no row either way.
	 */
	@Test
	public void failedJobKeepsStageTableOnlyWhenAsked() throws Exception {
		db.execute("CREATE MULTISET TABLE t_failed (id INTEGER, name VARCHAR(20)) PRIMARY INDEX (id)");
		String[] lines = {"1,a", "two,b"};

		Configuration conf = exportConfiguration("t_failed", "batch.insert", lines);
		conf.setBoolean("teradata.db.stage.forced", true);
		TeradataConfiguration.setOutputStageTableName(conf, "t_failed_dropped");
		assertEquals(1, TeradataJobRunner.runExportJobFromConfiguration(conf));
		assertEquals(0, tables("T_FAILED_DROPPED"));

		conf = exportConfiguration("t_failed", "batch.insert", lines);
		conf.setBoolean("teradata.db.stage.forced", true);
		TeradataConfiguration.setOutputStageTableName(conf, "t_failed_kept");
		TeradataConfiguration.setOutputStageTableKept(conf, true);
		assertEquals(1, TeradataJobRunner.runExportJobFromConfiguration(conf));
		assertEquals(1, tables("T_FAILED_KEPT"));

		assertEquals(0, count("SELECT COUNT(*) FROM t_failed"));
	}

	/**
	 * multiple.fastload: a retried task attempt whose first attempt never made its stage table
	 * makes it, and cleanup merges and drops only this job's stage tables (the given name, "_" and
	 * a task id), not another job's whose name starts the same.
	 */
	@Test
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void multipleFastloadRetriesIntoOwnStageTables() throws Exception {
		db.execute("CREATE MULTISET TABLE t_retry (id INTEGER, name VARCHAR(20)) PRIMARY INDEX (id)",
				"CREATE MULTISET TABLE t_stg_x_0 (id INTEGER, name VARCHAR(20)) NO PRIMARY INDEX");
		db.insertRows("t_stg_x_0", new Object[] {99, "other job"});
		Configuration conf = exportConfiguration("t_retry", "multiple.fastload", "1,a");
		conf.setBoolean("teradata.db.stage.forced", true);
		TeradataConfiguration.setOutputStageTableName(conf, "t_stg");
		TeradataMultipleFastloadOutputProcessor processor = new TeradataMultipleFastloadOutputProcessor(conf);
		processor.setup();

		TaskAttemptContext retry = new TaskAttemptContextImpl(conf, TaskAttemptID.forName("attempt_local1_0001_m_000000_1"));
		RecordWriter writer = processor.getRecordWriter(retry);
		TeradataObjectArrayWritable row = new TeradataObjectArrayWritable(2);
		row.set(0, 1);
		row.set(1, "a");
		writer.write(null, row);
		writer.close(retry);
		processor.cleanup(true);

		assertEquals(1, count("SELECT COUNT(*) FROM t_retry"));
		assertEquals(0, tables("T_STG_0"));
		assertEquals(1, count("SELECT COUNT(*) FROM t_stg_x_0"));
	}

	/**
	 * Stage and error table names leave room for what is appended to them: internal.fastload and
	 * multiple.fastload allow 10 characters less than a table name, batch.insert the full length.
	 */
	@Test
	public void rejectsStageAndErrorTableNamesTooLong() throws Exception {
		db.execute("CREATE MULTISET TABLE t_names (id INTEGER, name VARCHAR(20)) PRIMARY INDEX (id)");
		String longest = StringUtils.repeat("s", 118);

		Configuration conf = exportConfiguration("t_names", "internal.fastload", "1,a");
		TeradataConfiguration.setOutputErrorTableName(conf, longest + "e");
		assertFailsWith(13018, conf);

		conf = exportConfiguration("t_names", "internal.fastload", "1,a");
		conf.setBoolean("teradata.db.stage.forced", true);
		TeradataConfiguration.setOutputStageTableName(conf, longest + "s");
		assertFailsWith(13014, conf);

		conf = exportConfiguration("t_names", "multiple.fastload", "1,a");
		TeradataConfiguration.setOutputNumMappers(conf, 2);
		TeradataConfiguration.setOutputStageTableName(conf, longest + "s");
		assertFailsWith(13014, conf);

		conf = exportConfiguration("t_names", "batch.insert", "1,a");
		conf.setBoolean("teradata.db.stage.forced", true);
		TeradataConfiguration.setOutputStageTableName(conf, longest + "1234567890s");
		assertFailsWith(13014, conf);

		assertEquals(0, count("SELECT COUNT(*) FROM t_names"));
	}
}
