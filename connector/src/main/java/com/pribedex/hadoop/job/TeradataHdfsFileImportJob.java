/*
 * Import job that writes Teradata rows to HDFS as text or Avro files. validateConfiguration
 * accepts only textfile or avrofile, rejects any partition schema, falls back to mapred.output.dir
 * for the target path, and for Avro requires exactly one of a schema file path or an inline
 * schema. beforeJob sets the output path and turns a schema file into an inline schema string,
 * which setupAvroSchema later parses inside runJob. The key, value, mapper and output format
 * getters pick Avro or text classes from the same file format setting, so they must agree with it.
 */
package com.pribedex.hadoop.job;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataAvroImportMapper;
import com.pribedex.hadoop.mapreduce.TeradataInputFormat;
import com.pribedex.hadoop.mapreduce.TeradataInputProcessor;
import com.pribedex.hadoop.mapreduce.TeradataTextFileImportMapper;
import com.pribedex.hadoop.utils.TeradataAvroSchemaUtils;

import org.apache.avro.Schema;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.avro.mapreduce.AvroKeyOutputFormat;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.mapreduce.lib.output.TextOutputFormat;

public class TeradataHdfsFileImportJob extends TeradataImportJob {

	public TeradataHdfsFileImportJob(Job job) {
		super(job);
	}

	@Override
	public void validateConfiguration() throws TeradataHadoopException {
		super.validateConfiguration();
		Configuration conf = mapreduceJob.getConfiguration();

		String fileFormat = TeradataConfiguration.getInputFileFormat(conf);
		String partitionSchema = TeradataConfiguration.getInputTargetPartitionSchema(conf);

		// Case-insensitive format check; anything other than textfile or avrofile fails with
		// 12016.
		if (fileFormat.equalsIgnoreCase("textfile") || fileFormat.equalsIgnoreCase("avrofile")) {
		} else {
			throw new TeradataHadoopConfigException(12016);
		}

		// Any non-empty partition schema is rejected with 14003.
		if (!partitionSchema.isEmpty())
			throw new TeradataHadoopConfigException(14003);

		String targetPathString = TeradataConfiguration.getInputTargetPaths(conf);
		if (targetPathString.isEmpty()) {
			// Configuration.get without a default returns null when the key is unset, hence the
			// null check alongside the empty check; a found value is written back as the target
			// paths.
			targetPathString = conf.get("mapred.output.dir");
			if (targetPathString == null || targetPathString.isEmpty()) {
				throw new TeradataHadoopConfigException(12003);
			} else
				TeradataConfiguration.setInputTargetPaths(conf, targetPathString);
		}

		if (fileFormat.equalsIgnoreCase("avrofile")) {
			// Avro needs exactly one schema source: both set fails with 17011, neither set fails
			// with 14001, so after beforeJob an inline schema string always exists for Avro.
			if (!TeradataConfiguration.getAvroSchemaFilePath(conf).equals("") && !TeradataConfiguration.getInputTargetTableSchema(conf).equals(""))
				throw new TeradataHadoopConfigException(17011);
			else if (TeradataConfiguration.getAvroSchemaFilePath(conf).equals("") && TeradataConfiguration.getInputTargetTableSchema(conf).equals(""))
				throw new TeradataHadoopConfigException(14001);
		}

	}

	@Override
	public void beforeJob() throws TeradataHadoopException {
		super.beforeJob();
		Configuration conf = mapreduceJob.getConfiguration();
		try {
			// Any exception from building the Path or setting the output path is rewrapped with
			// its message and cause.
			Path targetPath = new Path(TeradataConfiguration.getInputTargetPaths(conf));
			FileOutputFormat.setOutputPath(mapreduceJob, targetPath);
		} catch (Exception e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		mapreduceJob.setJarByClass(TeradataHdfsFileImportJob.class);
		String fileFormat = TeradataConfiguration.getInputFileFormat(conf);
		if (fileFormat.equalsIgnoreCase("avrofile")) {// Check avroSchemaFilePath
			if (!TeradataConfiguration.getAvroSchemaFilePath(conf).equals("")) {
				// The file-based schema is converted to JSON text and stored inline, so from here
				// on only the inline schema is consulted.
				TeradataConfiguration.setInputTargetTableSchema(conf, (TeradataAvroSchemaUtils.BuildAvroSchemaFromFile(conf)).toString());
			}

			// Named target fields are checked against the schema only when one exists; an empty
			// field list skips the check.
			if (!(TeradataConfiguration.getInputTargetTableSchema(conf).equals(""))) {

				// check field names
				String[] targetFieldNamesArray = TeradataConfiguration.getInputTargetFieldNamesArray(conf);
				if (targetFieldNamesArray.length > 0) {
					TeradataAvroSchemaUtils.checkFieldNamesInSchema(targetFieldNamesArray, TeradataConfiguration.getInputTargetTableSchema(conf));
				}
			}

		}

	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class<? extends Object> getOutputKeyClass() {

		if (outputKeyClass == null) {

			Configuration conf = mapreduceJob.getConfiguration();

			// Avro output uses AvroKey keys with NullWritable values, while text output uses Text
			// keys.
			if (TeradataConfiguration.getInputFileFormat(conf).equalsIgnoreCase("avrofile")) {
				outputKeyClass = AvroKey.class;
			} else {
				outputKeyClass = Text.class;
			}

		}

		return outputKeyClass;
	}

	@Override
	public Class<? extends Object> getOutputValueClass() {

		if (outputValueClass == null) {
			outputValueClass = NullWritable.class;
		}

		return outputValueClass;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class<? extends Mapper> getMapperClass() {

		if (mapperClass == null) {
			Configuration conf = mapreduceJob.getConfiguration();

			if (TeradataConfiguration.getInputFileFormat(conf).equalsIgnoreCase("avrofile")) {
				mapperClass = TeradataAvroImportMapper.class;
			} else {
				mapperClass = TeradataTextFileImportMapper.class;
			}
		}
		return mapperClass;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class<? extends OutputFormat> getOutputFormatClass() {

		// The output format follows the file format: AvroKeyOutputFormat for avrofile,
		// TextOutputFormat otherwise.
		if (outputFormatClass == null) {
			Configuration conf = mapreduceJob.getConfiguration();

			if (TeradataConfiguration.getInputFileFormat(conf).equalsIgnoreCase("avrofile")) {
				outputFormatClass = AvroKeyOutputFormat.class;
			} else {
				outputFormatClass = TextOutputFormat.class;
			}
		}

		return outputFormatClass;
	}

	/**
	 * Parses the inline schema and uses it both as the job's output key schema and as the map
	 * output value schema, so both carry the same record layout; for text files it does nothing.
	 */
	public void setupAvroSchema() throws TeradataHadoopConfigException {

		Configuration conf = mapreduceJob.getConfiguration();
		String fileFormat = TeradataConfiguration.getInputFileFormat(conf);
		if (fileFormat.equalsIgnoreCase("avrofile")) {
			Schema schema = new Schema.Parser().parse(TeradataConfiguration.getInputTargetTableSchema(conf));
			AvroJob.setOutputKeySchema(mapreduceJob, schema);
			AvroJob.setMapOutputValueSchema(mapreduceJob, schema);
			// Check if all the fields that are not in the give field list have defaults or are nullable
			if (!TeradataAvroSchemaUtils.AvroFieldsSetDefaultOrNull(schema, TeradataConfiguration.getInputTargetFieldNamesArray(conf))) {
				// A field outside the requested list that has neither a default nor a nullable
				// type fails with 14012.
				throw new TeradataHadoopConfigException(14012);
			}

		}
	}

	@Override
	public boolean runJob() throws TeradataHadoopException {

		boolean jobSucceed = false;
		TeradataHadoopException exception = null;
		Configuration conf = mapreduceJob.getConfiguration();

		TeradataInputProcessor inputProcessor = TeradataInputFormat.getInputProcessor(conf);

		inputProcessor.setup();
		try {
			// Runs after setup (which has parsed the schema already) and inside the try, so a
			// 14012 error still gets the cleanup below.
			setupAvroSchema();
			// Run Job
			jobSucceed = inputProcessor.run(mapreduceJob);
		} catch (TeradataHadoopException err) {
			jobSucceed = false;
			exception = err;
		}

		try {
			// Cleanup always runs with the success flag; a cleanup error is kept only if nothing
			// failed earlier, and the kept error is thrown from the finally block.
			inputProcessor.cleanup(jobSucceed);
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
}
