/*
 * Writes Hive records as files of the configured input file format, converting each with that
 * format's converter and passing it to a writer from the base output format. A non-partitioned
 * table uses one base writer, made in the constructor, for every record. For a partitioned table,
 * write() derives the partition directory from the record's partition columns. It lazily sets up a
 * committer, task context and writer for each distinct combination, and removes the partition
 * columns before converting, since their values live in the directory name. close() closes each
 * cached writer and commits its task and job.
 */
package com.pribedex.hive.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hive.data.TeradataHiveOrcFileDataConverter;
import com.pribedex.hive.data.TeradataHiveRCFileDataConverter;
import com.pribedex.hive.data.TeradataHiveRecord;
import com.pribedex.hive.data.TeradataHiveTextFileDataConverter;
import com.pribedex.hive.exception.TeradataHiveException;
import com.pribedex.hive.utils.TeradataHiveUtils;
import com.pribedex.hive.utils.TeradataMapRedUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.FileUtils;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.OutputCommitter;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;

public class TeradataHiveRecordWriter <K> extends RecordWriter<K, TeradataHiveRecord> {
	
	private Log logger = LogFactory.getLog(TeradataHiveRecordWriter.class);
    protected long startTimestamp = 0;
    private TaskAttemptContext context;
    private OutputFormat baseOutputFormat;
    private RecordWriter baseRecordWriter;
    private Map<String, RecordWriter> baseRecordWriters;
    private Map<String, OutputFormat> baseOutputFormats;
    private Map<String, TaskAttemptContext> taskContexts;
    private TeradataHiveRCFileDataConverter rcFileDataConverter;
    private TeradataHiveOrcFileDataConverter orcFileDataConverter;
    private TeradataHiveTextFileDataConverter textFileDataConverter;
    private boolean partitioned = false;
	private int[] partCols;
	private int[] partColTypes;
	private int[] partColsToDel;
	private String[] partColNames;
    private String fileFormat;
    private Path outputPath;
    private String targetPartitionSchema;
    private Configuration conf;
	
    public TeradataHiveRecordWriter(TaskAttemptContext context) throws IOException, InterruptedException {
        super();

        startTimestamp = System.currentTimeMillis();
        logger.info("TeradataHiveRecordWriter starts at " + startTimestamp);

        this.context = context;
        conf = context.getConfiguration();
        // The format comes from the input-side settings; rcfile and orcfile get their own
        // converters, anything else the text converter.
        this.fileFormat = TeradataConfiguration.getInputFileFormat(conf);
        this.outputPath = FileOutputFormat.getOutputPath(context);
        
        try {
            if (fileFormat.equalsIgnoreCase("rcfile")) {
                this.rcFileDataConverter = new TeradataHiveRCFileDataConverter();
                this.rcFileDataConverter.setupInputMapping(conf);
            } else if (fileFormat.equalsIgnoreCase("orcfile")) {
                this.orcFileDataConverter = new TeradataHiveOrcFileDataConverter();
                this.orcFileDataConverter.setupInputMapping(conf);
            } else {
                this.textFileDataConverter = new TeradataHiveTextFileDataConverter();
                this.textFileDataConverter.setupInputMapping(conf);
            }

            String targetTableDesc = TeradataConfiguration.getInputJobTargetTableDesc(conf);
            targetPartitionSchema = TeradataConfiguration.getInputTargetPartitionSchema(conf);
            // Positions of the partition columns in the target table description; an empty array
            // means the table is written unpartitioned.
            partCols = TeradataSchemaUtils.getTablePartitionMapping(targetTableDesc, targetPartitionSchema);
            // Sorted copy used by write() to drop partition columns from the highest position
            // down.
            partColsToDel = Arrays.copyOf(partCols, partCols.length);
            Arrays.sort(partColsToDel);
            partColNames = new String[partCols.length];
            partColTypes = new int[partCols.length];
        	TeradataTableDesc tableDesc = TeradataSchemaUtils.tableDescFromText(targetTableDesc);
        	for (int i = 0; i < partColNames.length; ++i) {
        		partColNames[i] = tableDesc.getColumn(partCols[i]).getName();
        		partColTypes[i] = tableDesc.getColumn(partCols[i]).getType();
        	}
	        if (partCols.length > 0) {
	        	partitioned = true;
	        }
        } catch (Exception e) {
        	// Any setup failure, including an unreadable table description, surfaces as an
        	// IOException.
        	throw new IOException(e);
        }
              
        // The maps are filled lazily by write(); a non-partitioned table gets its single writer
        // here, on the task's own context.
        if (partitioned) {
            baseOutputFormats = new HashMap<String, OutputFormat>();
            baseRecordWriters = new HashMap<String, RecordWriter>();
            taskContexts = new HashMap<String, TaskAttemptContext>();
        } else {
            baseOutputFormat = TeradataHiveOutputFormat.getBaseOutputFormat(conf); 
            baseRecordWriter = baseOutputFormat.getRecordWriter(context);
        }
    }

	@Override
    public void write(K key, TeradataHiveRecord value) throws IOException, InterruptedException {
		if (partitioned) {
	        List<String> partValues = new ArrayList<String>();
	        String dirSpec = outputPath.toString();
	        // Example: with output /out and partition columns Region and Code valued west and 7,
	        // dirSpec becomes /out/region=west/code=7; names are lowercased and both names and
	        // values escaped for a path.
	        for (int i = 0; i < partCols.length; ++i) {
	        	int colToAppend = partCols[i];
	        	Object colValue = value.get(colToAppend);
	        	if (colValue == null) {
	        		// empty dynamic partition key
	        		throw new TeradataHiveException(25007);
	        	}
	        	String colValueStr = FileUtils.escapePathName(TeradataHiveUtils.getHivePathString(colValue));
	        	String partName = FileUtils.escapePathName(partColNames[i].toLowerCase());
	        	partValues.add(colValueStr);
	        	dirSpec = dirSpec + "/" + partName + "=" + colValueStr;
	        }
	        // The key is the escaped values joined by "/", e.g. 1/x for two columns, and selects the
	        // cached writer. "/" is escaped within a value, so no two combinations share a key.
	        String dynKey = String.join("/", partValues);
	        if (!baseRecordWriters.containsKey(dynKey)) {
	        	logger.info("create record writer for partition value: " + dynKey);
	        	
	        	Path path = new Path(dirSpec);
	        	Configuration partitionConf = new Configuration(context.getConfiguration());
	        	// Each new partition gets its own copy of the configuration, with the output and
	        	// work directories pointed at the partition directory and no success marker file
	        	// written there.
	        	partitionConf.setBoolean("mapreduce.fileoutputcommitter.marksuccessfuljobs", false);
	        	partitionConf.set("mapred.output.dir", path.toString());
	        	partitionConf.set("mapred.work.output.dir", path.toString());
	        	TaskAttemptContext newContext = TeradataMapRedUtil.createTaskAttemptContext(partitionConf, this.context);
	        	
	        	JobContext jobContext = TeradataMapRedUtil.createJobContext(newContext);
	        	baseOutputFormat = TeradataHiveOutputFormat.getBaseOutputFormat(conf);
	        	// No output check: another task of the job may have made this partition directory.

	            OutputCommitter baseOutputCommitter = baseOutputFormat.getOutputCommitter(newContext);
	            // Job and task setup run once per new partition, before its writer is created, so
	            // the committer is prepared before any of that partition's records are written.
	            baseOutputCommitter.setupJob(jobContext);
	        	baseOutputCommitter.setupTask(newContext);
	        	
	            baseRecordWriter = baseOutputFormat.getRecordWriter(newContext);
	        	
		        baseOutputFormats.put(dynKey, baseOutputFormat);
		        baseRecordWriters.put(dynKey, baseRecordWriter);
		        taskContexts.put(dynKey, newContext);
	        }
	        // The fields now point at this partition's format, writer and context; the context
	        // field keeps the context of the last partition written.
	        baseOutputFormat = baseOutputFormats.get(dynKey);
	        baseRecordWriter = baseRecordWriters.get(dynKey);
	        context = taskContexts.get(dynKey);		
		}
		
		// Partition columns are removed from the record in place, highest position first. With
		// partColsToDel {1, 4}, removing 4 and then 1 keeps the remaining columns in order, while
		// removing 1 first would shift column 4 to 3. Unpartitioned tables have an empty array, so
		// nothing is removed.
		for (int i = partColsToDel.length-1; i >= 0; --i) {
			int colToDel = partColsToDel[i];
			value.remove(colToDel);
		}

		// Every converted value is written under a NullWritable key, so only the value reaches the
		// file.
		if ("rcfile".equalsIgnoreCase(fileFormat)) {
			BytesRefArrayWritable result = rcFileDataConverter.convertToBytesRefArrayWritable(value);
			baseRecordWriter.write(NullWritable.get(), result);
		} else if ("orcfile".equalsIgnoreCase(fileFormat)){
            Writable result = orcFileDataConverter.convertToWritable(value);
            baseRecordWriter.write(NullWritable.get(), result);
        } else {
			Text result = textFileDataConverter.convertToText(value);
			baseRecordWriter.write(NullWritable.get(), result);
		}
    }

    @Override
    public void close(TaskAttemptContext context) throws IOException, InterruptedException {
		long e_timestamp = System.currentTimeMillis();
		logger.info("TeradataHiveRecordWriter ends at " + e_timestamp);
		// Elapsed seconds use integer division, so 4500 ms is logged as 4s.
		logger.info("TeradataHiveRecordWriter time is " + ((e_timestamp - startTimestamp) / 1000) + "s");
		if (partitioned) {
			// Each partition's writer is closed before its committer commits the task and then the
			// job, so all of that partition's records are written out before the commit.
			for(String key : taskContexts.keySet()) {
				OutputFormat<?,?> baseOutputFormat = baseOutputFormats.get(key);
				RecordWriter<?,?> baseRecordWriter = baseRecordWriters.get(key);
				TaskAttemptContext taskContext = taskContexts.get(key);
	        	baseRecordWriter.close(taskContext);
				OutputCommitter baseCommitter = baseOutputFormat.getOutputCommitter(taskContext);
	        	baseCommitter.commitTask(context);
	        	JobContext jobContext = TeradataMapRedUtil.createJobContext(taskContext);
	        	baseCommitter.commitJob(jobContext);
			}
		} else {
			// Unpartitioned output has only the single writer from the constructor to close.
			baseRecordWriter.close(context);
		}
    }
}
