/*
 * Export job that reads HDFS text or Avro files and loads them into Teradata.
 * validateConfiguration accepts only textfile or avrofile, rejects any partition schema, falls
 * back to mapred.input.dir when no source paths are set, and forbids giving both an Avro schema
 * file and an inline schema. beforeJob then feeds those source paths to FileInputFormat, so the
 * fallback only reaches it if validation ran first, and for Avro resolves the schema into the
 * configuration. runJob repeats the parent's setup, run and cleanup sequence but registers the
 * Avro input key schema after the processor's setup.
 */
package com.pribedex.hadoop.job;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataAvroExportMapper;
import com.pribedex.hadoop.mapreduce.TeradataHdfsCombineFileInputFormat;
import com.pribedex.hadoop.mapreduce.TeradataOutputFormat;
import com.pribedex.hadoop.mapreduce.TeradataOutputProcessor;
import com.pribedex.hadoop.mapreduce.TeradataTextFileExportMapper;
import com.pribedex.hadoop.utils.TeradataAvroSchemaUtils;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;

public class TeradataHdfsFileExportJob extends TeradataExportJob {

	public TeradataHdfsFileExportJob(Job job) {
		super(job);
	}

	@Override
	public void beforeJob() throws TeradataHadoopException {
		// The parent call runs first, so the target table is already registered before input paths
		// and the Avro schema are configured.
		super.beforeJob();
		try {
			Configuration conf = mapreduceJob.getConfiguration();
			String sourcePaths = TeradataConfiguration.getOutputSourcePaths(conf);
			FileInputFormat.setInputPaths(mapreduceJob, sourcePaths);
			mapreduceJob.setJarByClass(TeradataHdfsFileExportJob.class);
			// Schema source precedence: a schema file path wins, otherwise an existing inline
			// schema is kept, and only when neither exists is a schema read from the input files
			// themselves; validation has already ruled out having both file path and inline
			// schema.
			if (TeradataConfiguration.getOutputFileFormat(conf).equalsIgnoreCase("avrofile")) {
				// Check avroSchemaFilePath
				if (!TeradataConfiguration.getAvroSchemaFilePath(conf).equals("")) {
					// The schema built from the file is stored as its JSON text so later steps,
					// such as setupAvroSchema, can parse it back from the configuration.
					TeradataConfiguration.setOutputSourceTableSchema(conf, (TeradataAvroSchemaUtils.BuildAvroSchemaFromFile(conf)).toString());
				}
				// Check schemaString
				else if (TeradataConfiguration.getOutputSourceTableSchema(conf).equals("")) {
					Schema schema = TeradataAvroSchemaUtils.fetchSchemaFromInputPath(conf);
					// No schema could be derived from the input path, so the job cannot interpret
					// the Avro records and stops with 17012.
					if (schema == null)
						throw new TeradataHadoopException(17012);
					else
						TeradataConfiguration.setOutputSourceTableSchema(conf, schema.toString());
				}
				// check field names
				String[] sourceFieldNamesArray = TeradataConfiguration.getOutputSourceFieldNamesArray(conf);
				// Named source fields are checked against whichever schema was resolved above; an
				// empty list skips the check.
				if (sourceFieldNamesArray.length > 0) {
					TeradataAvroSchemaUtils.checkFieldNamesInSchema(sourceFieldNamesArray, TeradataConfiguration.getOutputSourceTableSchema(conf));
				}
			}

		} catch (IOException e) {
			// Any IOException from paths or schema reading is rewrapped, keeping its message and
			// cause.
			throw new TeradataHadoopException(e.getMessage(), e);
		}

	}

	@Override
	public void validateConfiguration() throws TeradataHadoopException {
		super.validateConfiguration();
		Configuration conf = mapreduceJob.getConfiguration();

		// file format
		String fileFormat = TeradataConfiguration.getOutputFileFormat(conf);
		String partitionSchema = TeradataConfiguration.getOutputSourcePartitionSchema(conf);

		// Format names are matched case-insensitively; anything other than textfile or avrofile
		// fails with 13016.
		if (fileFormat.equalsIgnoreCase("textfile") || fileFormat.equalsIgnoreCase("avrofile")) {

		} else {
			throw new TeradataHadoopConfigException(13016);

		}

		// Any non-empty partition schema is rejected with 14003, since file exports here take no
		// partitioning.
		if (!partitionSchema.isEmpty()) {
			throw new TeradataHadoopConfigException(14003);
		}
		// sourcepaths
		String sourcePathString = TeradataConfiguration.getOutputSourcePaths(conf);
		if (sourcePathString.isEmpty()) {
			// Falls back to the standard mapred.input.dir key, with an empty default, and writes
			// the value back so beforeJob sees it as the source paths.
			sourcePathString = conf.get("mapred.input.dir", "");
			if (sourcePathString.isEmpty()) {
				throw new TeradataHadoopConfigException(13005);
			} else
				TeradataConfiguration.setOutputSourcePaths(conf, sourcePathString);
		}

		if (fileFormat.equalsIgnoreCase("avrofile")) {
			// Both a schema file path and an inline schema string set at once is ambiguous and
			// fails with 17010; having neither is allowed because beforeJob can derive the schema
			// from the input.
			if (!TeradataConfiguration.getAvroSchemaFilePath(conf).equals("") && !TeradataConfiguration.getOutputSourceTableSchema(conf).equals(""))
				throw new TeradataHadoopConfigException(17010);
		}
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class<? extends Mapper> getMapperClass() {

		if (mapperClass == null) {
			Configuration conf = mapreduceJob.getConfiguration();

			// The Avro mapper is chosen only for avrofile; every other format, which validation
			// limits to textfile, uses the text-file mapper.
			if (TeradataConfiguration.getOutputFileFormat(conf).equalsIgnoreCase("avrofile")) {
				mapperClass = TeradataAvroExportMapper.class;
			} else {
				mapperClass = TeradataTextFileExportMapper.class;
			}
		}
		return mapperClass;
	}

	@SuppressWarnings("rawtypes")
	@Override
	public Class<? extends InputFormat> getInputFormatClass() {
		if (inputFormatClass == null) {

			Configuration conf = mapreduceJob.getConfiguration();

			if (TeradataConfiguration.getOutputFileFormat(conf).equalsIgnoreCase("avrofile")) {
				inputFormatClass = TeradataHdfsCombineFileInputFormat.class;
			} else {
				inputFormatClass = TeradataHdfsCombineFileInputFormat.class;
			}
		}
		return inputFormatClass;
	}

	/**
	 * Registers the configured schema as the Avro input key schema; nothing happens for text files
	 * or when no schema string is present, and an unparseable string makes the Avro parser throw.
	 */
	public void setupAvroSchema() {

		Configuration conf = mapreduceJob.getConfiguration();
		String schemaString = TeradataConfiguration.getOutputSourceTableSchema(conf);
		if (TeradataConfiguration.getOutputFileFormat(conf).equalsIgnoreCase("avrofile") && !schemaString.equals("")) {
			Schema schema = new Schema.Parser().parse(schemaString);
			AvroJob.setInputKeySchema(mapreduceJob, schema);
		}
	}

	@Override
	public boolean runJob() throws TeradataHadoopException {

		boolean jobSucceed = false;
		TeradataHadoopException exception = null;
		Configuration conf = mapreduceJob.getConfiguration();

		TeradataOutputProcessor outputProcessor = TeradataOutputFormat.getOutputProcessor(conf);

		outputProcessor.setup();
		// Runs after the processor's setup and before the MapReduce run, so the job has its input
		// schema when it starts.
		setupAvroSchema();
		try {
			// Run Job
			jobSucceed = outputProcessor.run(mapreduceJob);
		} catch (TeradataHadoopException err) {
			jobSucceed = false;
			exception = err;
		}

		try {
			// As in the parent, cleanup always runs with the success flag, and the run's error
			// takes priority over a cleanup error.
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
}
