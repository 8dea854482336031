/*
 * Base export job that sends rows from Hadoop to a Teradata table through TeradataOutputFormat.
 * validateConfiguration rejects a non-positive mapper count or an unknown source job type, and
 * beforeJob registers the target table with either explicit field names or a field count. runJob
 * wraps the MapReduce run between the output processor's setup and cleanup, always calling cleanup
 * and rethrowing the first error seen. The getters fill in LongWritable keys,
 * TeradataObjectArrayWritable values and TeradataOutputFormat only when no class has been assigned
 * yet.
 */
package com.pribedex.hadoop.job;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hadoop.mapreduce.TeradataOutputFormat;
import com.pribedex.hadoop.mapreduce.TeradataOutputProcessor;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.OutputFormat;

public class TeradataExportJob extends TeradataJobBase {

	public TeradataExportJob() {

	}

	public TeradataExportJob(Job job) {
		super(job);
	}

	/**
	 * Checks run in order, so a config with zero mappers and an unknown job type reports 13019,
	 * not 13002; accepted job types are hive, hcat and hdfs, compared case-insensitively.
	 */
	@Override
	public void validateConfiguration() throws TeradataHadoopException {
		Configuration conf = mapreduceJob.getConfiguration();

		// jobtype
		String jobType = TeradataConfiguration.getOutputJobType(conf);
		// mappers
		int numMappers = TeradataConfiguration.getOutputNumMappers(conf);

		if (numMappers <= 0) {
			throw new TeradataHadoopConfigException(13019);
		} else if (!jobType.equalsIgnoreCase("hive") && !jobType.equalsIgnoreCase("hcat") && !jobType.equalsIgnoreCase("hdfs")) {
			throw new TeradataHadoopConfigException(13002);
		}

	}

	@Override
	public void beforeJob() throws TeradataHadoopException {
		super.beforeJob();
		Configuration conf = mapreduceJob.getConfiguration();

		String tableName = TeradataConfiguration.getOutputTargetTable(conf);
		String[] fieldArray = TeradataConfiguration.getOutputTargetFieldNamesArray(conf);
		int fieldCount = TeradataConfiguration.getOutputTargetFieldCount(conf);

		// Explicit field names win over the count: with names a,b,c the table is set up by name,
		// and only an empty array falls back to the plain field count.
		if (fieldArray.length > 0) {
			TeradataOutputFormat.setOutput(mapreduceJob, tableName, fieldArray);
		} else {
			TeradataOutputFormat.setOutput(mapreduceJob, tableName, fieldCount);
		}
	}

	@Override
	public boolean runJob() throws TeradataHadoopException {

		boolean jobSucceed = false;
		TeradataHadoopException exception = null;
		Configuration conf = mapreduceJob.getConfiguration();

		TeradataOutputProcessor outputProcessor = TeradataOutputFormat.getOutputProcessor(conf);

		// Setup runs before the try, so a setup failure propagates at once and cleanup is not
		// reached.
		outputProcessor.setup();

		try {
			// Run Job
			jobSucceed = outputProcessor.run(mapreduceJob);
		} catch (TeradataHadoopException err) {
			jobSucceed = false;
			exception = err;
		}

		try {
			// Cleanup always runs and is told whether the run succeeded; a cleanup error is kept
			// only when the run itself did not fail, so the first failure is the one thrown.
			outputProcessor.cleanup(jobSucceed);
		} catch (TeradataHadoopException err) {
			jobSucceed = false;
			if (exception == null) {
				exception = err;
			}
		} finally {
			if (exception != null) {
				throw exception;
			}
		}

		return jobSucceed;
	}

	/**
	 * Each getter defaults its class lazily and keeps any class already assigned, so subclasses or
	 * callers can override it beforehand.
	 */
	@Override
	public Class<? extends Object> getOutputKeyClass() {

		if (outputKeyClass == null) {
			outputKeyClass = LongWritable.class;
		}

		return outputKeyClass;
	}

	@Override
	public Class<? extends Object> getOutputValueClass() {

		if (outputValueClass == null) {
			outputValueClass = TeradataObjectArrayWritable.class;
		}

		return outputValueClass;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class<? extends OutputFormat> getOutputFormatClass() {

		if (outputFormatClass == null) {
			outputFormatClass = TeradataOutputFormat.class;
		}

		return outputFormatClass;
	}
}
