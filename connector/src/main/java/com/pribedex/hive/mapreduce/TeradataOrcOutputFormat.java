/*
 * Writes ORC files through Hive's old-API OrcOutputFormat behind the new MapReduce OutputFormat
 * interface. getRecordWriter() builds the target path from mapred.output.dir and a file name
 * unique to the task, then wraps the old-API writer in an adapter that forwards writes and
 * closing.
 */
package com.pribedex.hive.mapreduce;

import com.pribedex.hadoop.utils.HadoopConfigurationUtils;

import java.io.IOException;

import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class TeradataOrcOutputFormat extends FileOutputFormat<NullWritable, Writable> {

	/**
	 * Adapter from the old mapred RecordWriter to the new RecordWriter; keys are NullWritable,
	 * values already ORC-ready writables.
	 */
	private static class TeradataOrcRecordWriter extends
			RecordWriter<NullWritable, Writable> {

		org.apache.hadoop.mapred.RecordWriter writer = null;

		TeradataOrcRecordWriter(org.apache.hadoop.mapred.RecordWriter writer) {
			this.writer = writer;
		}

		@Override
		public void write(NullWritable key, Writable value) throws IOException {
			this.writer.write(key, value);
		}

		@Override
		public void close(TaskAttemptContext context) throws IOException {
			// The old-API close takes a Reporter; none is available here, so null is passed.
			this.writer.close(null);
		}
	}

	@Override
	public RecordWriter getRecordWriter(TaskAttemptContext context) throws IOException {

	    OrcOutputFormat output = new OrcOutputFormat();
	    // A JobConf of the task configuration, so the writer takes the job's ORC settings.
	    JobConf conf = new JobConf(context.getConfiguration());

	    String outputPath = null;
	    // Read from the task's configuration, where a per-partition configuration copy can point
	    // it at a partition directory.
	    String outputdir = context.getConfiguration().get("mapred.output.dir");
	    // The file name is the configured base name made unique for the task, with an empty
	    // extension.
	    String fileName = TeradataHiveOutputFormat.getUniqueFile(context,
                HadoopConfigurationUtils.getOutputBaseName(context), "");
	    if (outputdir != null) {
	        outputPath = outputdir +"/" + fileName;
        }
        
	    FileSystem fs = new Path(outputPath).getFileSystem(context.getConfiguration());
	    
	    // The old-API call takes the file system, the job configuration and the full file path;
	    // the progress argument is null.
	    org.apache.hadoop.mapred.RecordWriter recordWriter = output.getRecordWriter(fs, conf, outputPath, null);

	    return new TeradataOrcRecordWriter(recordWriter);
	}
	
}
