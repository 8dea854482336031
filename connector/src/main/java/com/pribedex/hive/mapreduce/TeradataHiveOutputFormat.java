package com.pribedex.hive.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hive.data.TeradataHiveRecord;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.SequenceFileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;
import org.apache.hive.hcatalog.rcfile.RCFileMapReduceOutputFormat;

/**
 * Output format of the Hive import job: TeradataHiveRecordWriter writes the records through the
 * base output format of the configured file format, one per partition directory when the target
 * is partitioned.
 */
public class TeradataHiveOutputFormat<K> extends FileOutputFormat<K, TeradataHiveRecord> {

	@Override
	public RecordWriter<K, TeradataHiveRecord> getRecordWriter(TaskAttemptContext context)
			throws IOException, InterruptedException {
		return new TeradataHiveRecordWriter<K>(context);
	}

	/**
	 * A new base output format for the input file format: text lines for textfile (also the
	 * default), Text values for sequencefile, BytesRefArrayWritable rows for rcfile and
	 * TeradataOrcOutputFormat for orcfile.
	 */
	public static OutputFormat getBaseOutputFormat(Configuration conf) {
		String fileFormat = TeradataConfiguration.getInputFileFormat(conf);
		if (fileFormat.equalsIgnoreCase("rcfile")) {
			return new RCFileMapReduceOutputFormat();
		} else if (fileFormat.equalsIgnoreCase("orcfile")) {
			return new TeradataOrcOutputFormat();
		} else if (fileFormat.equalsIgnoreCase("sequencefile")) {
			return new SequenceFileOutputFormat<NullWritable, Text>();
		} else {
			return new TextOutputFormat<NullWritable, Text>();
		}
	}
}
