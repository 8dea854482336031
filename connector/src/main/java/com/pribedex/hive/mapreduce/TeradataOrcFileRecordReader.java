/*
 * Adapts Hive's old-API ORC reader to the new MapReduce RecordReader contract. initialize turns
 * the new-API FileSplit into an old-API split over the same path, start and length, then opens the
 * reader with a JobConf copied from the task configuration. nextKeyValue fills one reused
 * OrcStruct and wraps it in one reused ObjectWritable, so a caller that keeps a value past the
 * next call must copy it. initialize must run before nextKeyValue, and close ends use of the
 * reader.
 */
package com.pribedex.hive.mapreduce;

import java.io.IOException;

import org.apache.hadoop.hive.ql.io.orc.OrcInputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcStruct;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.Reporter;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

/**
 * Reads the rows of one ORC file split through Hive's OrcInputFormat reader. Each value is an
 * ObjectWritable that holds the row's OrcStruct; keys are NullWritable.
 */
public class TeradataOrcFileRecordReader extends RecordReader<NullWritable, ObjectWritable> {

	private org.apache.hadoop.mapred.RecordReader<NullWritable, OrcStruct> reader = null;
	private NullWritable key = NullWritable.get();
	/**
	 * Created once by the reader in initialize and overwritten in place for every row.
	 */
	private OrcStruct row = null;
	private ObjectWritable value = new ObjectWritable();

	@Override
	public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		FileSplit fileSplit = (FileSplit) split;
		// A null host list leaves locality out; only path, start and length matter for reading.
		org.apache.hadoop.mapred.FileSplit orcSplit = new org.apache.hadoop.mapred.FileSplit(fileSplit.getPath(),
				fileSplit.getStart(), fileSplit.getLength(), (String[]) null);
		reader = new OrcInputFormat().getRecordReader(orcSplit, new JobConf(context.getConfiguration()), Reporter.NULL);
		row = reader.createValue();
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		if (!reader.next(key, row)) {
			return false;
		}
		value.set(row);
		return true;
	}

	@Override
	public NullWritable getCurrentKey() throws IOException, InterruptedException {
		return key;
	}

	@Override
	public ObjectWritable getCurrentValue() throws IOException, InterruptedException {
		return value;
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		// Reports 0 before initialize and after close.
		return reader == null ? 0 : reader.getProgress();
	}

	@Override
	public void close() throws IOException {
		if (reader != null) {
			reader.close();
			// Clearing the field makes a second close a no-op.
			reader = null;
		}
	}
}
