package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;

/**
 * InputFormat reading records from a Teradata database.
 */
public class TeradataInputFormat<V extends DBWritable> extends InputFormat<LongWritable, V> {

    /**
     * Set input information for accessing the Teradata Hadoop connector.
     * @param job
     *            : Input job
     * @param inputClass
     *            : Input data.
     * @param inputQuery
     *            : Select query used to create the records to be processed by the job.
     * @param inputCountQuery
     *            : Input query used to get the count of records to be processed by the job.
     */
    public static final void setInput(Job job, Class<? extends DBWritable> inputClass, String inputQuery,
            String inputCountQuery) {
        Configuration configuration = job.getConfiguration();
        // Registers this format on the job, and keeps query and count settings in the job
        // configuration for getInputProcessor.
        job.setInputFormatClass(TeradataInputFormat.class);

        // disable speculative execution for map tasks
        HadoopConfigurationUtils.configureMapSpeculative(configuration, false);

        // Input class of the mapper
        configuration.setClass("mapreduce.jdbc.input.class", inputClass, inputClass);
        TeradataConfiguration.setInputSourceQuery(configuration, inputQuery);
        // A null count query leaves any count query already configured unchanged.
        if (inputCountQuery != null) {
            TeradataConfiguration.setInputSourceCountQuery(configuration, inputCountQuery);
        }
        String method = TeradataConfiguration.getInputMethod(configuration);
        // An input method set earlier is kept. Query input defaults to split.by.partition.
        // getInputMethod must return an empty string, not null, when unset.
        if (method.isEmpty()) {
            TeradataConfiguration.setInputMethod(configuration, "split.by.partition");
        }
    }

    /**
     * Set input information for accessing the Teradata Hadoop connector.
     * @param job
     *            : Input job
     * @param inputClass
     *            : Input data.
     * @param tableName
     *            : Input table to fetch records from.
     * @param conditions
     *            : Query conditions used to filter input records from the table.
     * @param orderBy
     *            : Input order by columns.
     * @param fieldNames
     *            : Input field names of the table.
     */
    public static final void setInput(Job job, Class<? extends DBWritable> inputClass, String tableName,
            String conditions, String orderBy, String... fieldNames) {
        Configuration configuration = job.getConfiguration();
        job.setInputFormatClass(TeradataInputFormat.class);

        // disable speculative execution for map tasks
        HadoopConfigurationUtils.configureMapSpeculative(configuration, false);

        // Input class of the mapper
        configuration.setClass("mapreduce.jdbc.input.class", inputClass, inputClass);
        TeradataConfiguration.setInputSourceTable(configuration, tableName);

        // Empty field lists and empty conditions are not stored, so earlier values stay in place.
        if (fieldNames != null && fieldNames.length > 0) {
            TeradataConfiguration.setInputSourceFieldNamesArray(configuration, fieldNames);
        }
        if (conditions != null && !conditions.isEmpty()) {
            TeradataConfiguration.setInputSourceConditions(configuration, conditions);
        }

        String method = TeradataConfiguration.getInputMethod(configuration);
        if (method.isEmpty()) {
            // Table input defaults to split.by.hash.
            TeradataConfiguration.setInputMethod(configuration, "split.by.hash");
        }
    }

    @Override
    public RecordReader<LongWritable, V> createRecordReader(InputSplit split, TaskAttemptContext context)
            throws IOException, InterruptedException {
        // A fresh processor is built for every call, chosen from the current configuration.
        return (RecordReader<LongWritable, V>) getInputProcessor(context.getConfiguration()).createRecordReader(split,
                context);
    }

    @Override
    public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
        return getInputProcessor(context.getConfiguration()).getSplits(context);
    }

    /**
     * Chooses the split processor from the configured input method. Without a method, a source
     * table selects split.by.hash and its absence selects split.by.partition, the same defaults
     * setInput applies. The default is written back so later calls on this configuration resolve
     * the same method. Names match ignoring case; any other name fails with config error 12010.
     */
    public static TeradataInputProcessor getInputProcessor(Configuration conf) throws TeradataHadoopException {

        String method = TeradataConfiguration.getInputMethod(conf);
        String table = TeradataConfiguration.getInputSourceTable(conf);

        if (table.isEmpty()) {
            if (method.isEmpty()) {
                method = "split.by.partition";
                TeradataConfiguration.setInputMethod(conf, method);
            }
        } else {
            if (method.isEmpty()) {
                method = "split.by.hash";
                TeradataConfiguration.setInputMethod(conf, method);
            }
        }

        if (method.equalsIgnoreCase("split.by.hash")) {
            return new TeradataSplitByHashInputProcessor(conf);
        } else if (method.equalsIgnoreCase("split.by.partition")) {
            return new TeradataSplitByPartitionInputProcessor(conf);
        } else if (method.equalsIgnoreCase("split.by.amp")) {
            return new TeradataSplitByAmpInputProcessor(conf);
        } else if (method.equalsIgnoreCase("split.by.value")) {
            return new TeradataSplitByValueInputProcessor(conf);
        } else {
            throw new TeradataHadoopConfigException(12010);
        }
    }

    /**
     * A InputWritable to read a null (no) value.
     */
    public static class NullDBWritable implements DBWritable, Writable {

        @Override
        public void readFields(DataInput dataInput) throws IOException {

        }

        @Override
        public void readFields(ResultSet resultSet) throws SQLException {

        }

        @Override
        public void write(DataOutput dataOutput) throws IOException {

        }

        @Override
        public void write(PreparedStatement preparedStatement) throws SQLException {

        }
    }
}
