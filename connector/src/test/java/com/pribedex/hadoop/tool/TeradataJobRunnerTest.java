package com.pribedex.hadoop.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;

import org.apache.hadoop.conf.Configuration;
import org.junit.Test;

/**
 * The runner's choice of job class and the checks every import or export job makes before any
 * database or MapReduce work.
 */
public class TeradataJobRunnerTest {

	private static Configuration localConfiguration() {
		Configuration conf = new Configuration();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		return conf;
	}

	/** Runs the job and expects it to fail with the message. */
	public static void assertRejected(Configuration conf, boolean export, String message) {
		try {
			if (export) {
				TeradataJobRunner.runExportJobFromConfiguration(conf);
			} else {
				TeradataJobRunner.runImportJobFromConfiguration(conf);
			}
			fail("expected: " + message);
		} catch (TeradataHadoopException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void unknownJobTypeIsRejected() {
		Configuration conf = localConfiguration();
		conf.set("teradata.db.input.job.type", "pig");
		conf.set("teradata.db.output.job.type", "pig");
		assertRejected(conf, false, TeradataHadoopException.ErrorMessage.INPUT_JOB_TYPE_INVALID);
		assertRejected(conf, true, TeradataHadoopException.ErrorMessage.OUTPUT_JOB_TYPE_INVALID);
	}

	@Test
	public void mapperCountMustBePositive() {
		Configuration conf = localConfiguration();
		conf.setInt("teradata.db.input.num.mappers", 0);
		conf.setInt("teradata.db.output.num.mappers", -1);
		assertRejected(conf, false, TeradataHadoopException.ErrorMessage.INPUT_NUM_MAPPERS_INVALID);
		assertRejected(conf, true, TeradataHadoopException.ErrorMessage.OUTPUT_NUM_MAPPERS_INVALID);
	}

	/**
	 * With no job type set, an export is an HDFS file export: it asks for source paths.
	 */
	@Test
	public void exportWithoutJobTypeRunsTheHdfsFileExport() throws Exception {
		try {
			TeradataJobRunner.runExportJobFromConfiguration(localConfiguration());
			fail("expected 13005");
		} catch (TeradataHadoopConfigException e) {
			assertEquals(TeradataHadoopException.ErrorMessage.OUTPUT_SOURCE_PATHS_MISSING, e.getMessage());
		}
	}
}
