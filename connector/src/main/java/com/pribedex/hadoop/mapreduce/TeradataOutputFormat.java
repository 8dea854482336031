/*
 * Hadoop OutputFormat that records a job's target table and delegates output checks and record
 * writers to a processor chosen by the configured output method. The static setOutput methods
 * store the table and fields and turn off speculative map execution. getOutputProcessor maps the
 * method name to the batch-insert, multiple-fastload or internal-fastload processor, and each call
 * builds a new processor from the given configuration.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;
import org.apache.hadoop.mapreduce.lib.output.FileOutputCommitter;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class TeradataOutputFormat<K, V extends DBWritable, Writable> extends OutputFormat<K, V> {


    public static void setOutput(Job job, String tableName, String... fieldNames) {
        Configuration configuration = job.getConfiguration();

        // Speculative map execution is disabled for the job, so a task does not get an extra
        // concurrent attempt that would also write rows.
        HadoopConfigurationUtils.configureMapSpeculative(configuration, false);

        TeradataConfiguration.setOutputTargetTable(configuration, tableName);
        // Names and count are stored only when names are given; a call with no field names leaves
        // both unset.
        if (fieldNames != null && fieldNames.length > 0) {
            TeradataConfiguration.setOutputTargetFieldNamesArray(configuration, fieldNames);
            TeradataConfiguration.setOutputTargetFieldCount(configuration, fieldNames.length);
        }
    }

    public static void setOutput(Job job, String tableName, int fieldCount) {
        Configuration configuration = job.getConfiguration();

        HadoopConfigurationUtils.configureMapSpeculative(configuration, false);

        TeradataConfiguration.setOutputTargetTable(configuration, tableName);
        // This variant stores only the column count, with no field names.
        TeradataConfiguration.setOutputTargetFieldCount(configuration, fieldCount);
    }

    @Override
    public void checkOutputSpecs(JobContext context) throws IOException, InterruptedException {

        getOutputProcessor(context.getConfiguration()).checkOutputSpecs(context);
    }

    @Override
    public OutputCommitter getOutputCommitter(TaskAttemptContext context) throws IOException, InterruptedException {

        // Committing is left to a file-based committer on the job's output path, and the record
        // writers write into the database.
        return new FileOutputCommitter(FileOutputFormat.getOutputPath(context), context);
    }

    @Override
    public RecordWriter<K, V> getRecordWriter(TaskAttemptContext context) throws IOException {

        // The processor's writer is cast unchecked to the caller's key and value types.
        return (RecordWriter<K, V>) getOutputProcessor(context.getConfiguration()).getRecordWriter(context);
    }



    public static TeradataOutputProcessor getOutputProcessor(Configuration configuration) throws TeradataHadoopException {
        String outputMethod = TeradataConfiguration.getOutputMethod(configuration);

        // Matching ignores case, so "Multiple.FastLoad" selects the multiple-fastload processor;
        // any other name raises config error 13004.
        if (outputMethod.equalsIgnoreCase("batch.insert")) {
            return new TeradataBatchInsertOutputProcessor(configuration);
        } else if (outputMethod.equalsIgnoreCase("multiple.fastload")) {
            return new TeradataMultipleFastloadOutputProcessor(configuration);
        } else if (outputMethod.equalsIgnoreCase("internal.fastload"))
        {
            return new TeradataInternalFastloadOutputProcessor(configuration);
        } else {
            throw new TeradataHadoopConfigException(13004);
        }
    }
}
