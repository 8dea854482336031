package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.List;

import org.apache.avro.mapreduce.AvroJob;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * A CombineFileInputFormat for combining small HDFS files into CombineFileSplits, sized by the configured number
 * of mappers.
 */
public class TeradataHdfsCombineFileInputFormat<K, V> extends CombineFileInputFormat<K, V> {
    /**
     * Upper bound on how many active hosts are given to a combined split that came back from the
     * parent format with no locations.
     */
    protected static final int SPLIT_LOCATIONS_MAX = 6;

    /**
     * Return the subclass of RecordReader which will be used in this combine inputformat
     */
    public RecordReader<K, V> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
        return new TeradataCombineFileRecordReader<K, V>((CombineFileSplit) split, context);
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException {
        // calculate what is the size we can have for each of the mappers
        long numSplits = TeradataConfiguration.getOutputNumMappers(job.getConfiguration());
        long numFileBytes = 0L;
        long splitSize = 0L;
        // A mapper count of 0 leaves the parent's split sizing untouched and avoids dividing by
        // zero. Example: 1000 input bytes and 4 mappers give 250 as both the maximum split size
        // and the per-rack minimum; integer division drops any remainder.
        if (numSplits != 0) {
            numFileBytes = getJobSize(job);
            splitSize = numFileBytes / numSplits;
            setMaxSplitSize(splitSize);
            setMinSplitSizeRack(splitSize);
        }
        // get the combined splits from the parent format
        List<InputSplit> splits = super.getSplits(job);
        // give splits without locations a set of active hosts, scanning from the end
        int n = splits.size();
        String[] hosts = null;
        // Scanning downward lets a fixed split be removed and appended at the end without being
        // visited again. The scan stops at the first split, counted from the end, that has
        // locations; earlier location-less splits are left unchanged.
        for (int i = n - 1; i >= 0; i--) {
            InputSplit s = splits.get(i);
            try {
                String[] split_locations = s.getLocations();
                if (split_locations == null || split_locations.length == 0) {
                    // need to run getActiveHosts once
                    if (hosts == null) {
                        hosts = HadoopConfigurationUtils.getAllActiveHosts(job);
                    }
                    // The parent format always produces CombineFileSplit instances.
                    CombineFileSplit c = (CombineFileSplit) s;
                    CombineFileSplit splitWithLocations = new CombineFileSplit(c.getPaths(), c.getStartOffsets(),
                            c.getLengths(), HadoopConfigurationUtils.selectUniqueActiveHosts(hosts, SPLIT_LOCATIONS_MAX));
                    // The replacement goes to the end of the list, so the order of the tail
                    // changes.
                    splits.remove(i);
                    splits.add(splitWithLocations);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // Checked failures are rethrown wrapped, keeping the original as the cause.
                throw new TeradataHadoopException(e.getMessage(), e);
            } catch (IOException e) {
                throw new TeradataHadoopException(e.getMessage(), e);
            }
        }
        return splits;
    }

    /** Returns the total length of files that we are dealing with. */
    private long getJobSize(JobContext job) throws IOException {
        // Sums the lengths of every listed input file; with no input the total is 0.
        List<FileStatus> stats = listStatus(job);
        long count = 0;
        for (FileStatus stat : stats) {
            count += stat.getLen();
        }
        return count;
    }

    /**
     * A generic RecordReader that can hand out different recordReaders for each chunk in the CombineFileSplit.
     */
    public static class TeradataCombineFileRecordReader<K, V> extends RecordReader<K, V> {

        private CombineFileSplit split;
        private TaskAttemptContext context;
        // index of the current file within the CombineFileSplit
        private int index;
        /**
         * Keys and values come straight from this reader, unlike the sequence-file variant.
         */
        private RecordReader<K, V> currentRecordReader;
        // the progress on this set of given files
        protected long progress;

        /**
         * A generic RecordReader that can hand out different recordReaders for each chunk in a CombineFileSplit. A
         * CombineFileSplit can combine data chunks from multiple files.
         * @param split
         *            : the split object defining the chunks processed by the current mapper.
         * @param context
         *            : holds the overall configuration while the job is performing
         */
        public TeradataCombineFileRecordReader(CombineFileSplit split, TaskAttemptContext context) throws IOException {
            this.split = split;
            this.context = context;
            this.index = 0;
            this.progress = 0;
            this.currentRecordReader = null;
            initNextRecordReader();
        }

        /**
         * Invoke when every new small cat file starts.
         */
        @Override
        public void initialize(InputSplit inputSplit, TaskAttemptContext context) throws IOException,
                InterruptedException {
            // Add one more FileSplit for the new cat file and increase index by
            // 1 to reflect the start of a new cat file
            FileSplit fileSplit_hdfs = new FileSplit(((CombineFileSplit) inputSplit).getPath(this.index),
                    ((CombineFileSplit) inputSplit).getOffset(this.index),
                    ((CombineFileSplit) inputSplit).getLength(this.index), inputSplit.getLocations());
            // This uses the context passed to the constructor, not the context argument.
            currentRecordReader.initialize(fileSplit_hdfs, this.context);
            this.index++;
        }

        @Override
        public void close() throws IOException {
            if (currentRecordReader != null) {
                currentRecordReader.close();
                currentRecordReader = null;
            }
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            long currentProgress = 0L;
            if (currentRecordReader != null) {
                // The chunk being read is index - 1. Example: reader at 0.25 of a 400-byte chunk
                // adds 100 bytes.
                currentProgress = (long) (currentRecordReader.getProgress() * split.getLength(this.index - 1));
            }
            // Progress is measured against the total length of the combined split and is capped at
            // 1.0.
            long length = split.getLength();
            // let currentProgress get the value approached as length which is
            // the length of all the given small cat files
            return Math.min(1.0f, (float) (this.progress + currentProgress) / (float) length);
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            while ((currentRecordReader == null) || (!currentRecordReader.nextKeyValue())) {
                // initNextRecordReader will initialize first record reader thus
                // needs to check when this small cat file is finished
                if (!initNextRecordReader()) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public K getCurrentKey() throws IOException, InterruptedException {
            // Valid only after nextKeyValue has returned true.
            return currentRecordReader.getCurrentKey();
        }

        @Override
        public V getCurrentValue() throws IOException, InterruptedException {
            return currentRecordReader.getCurrentValue();
        };

        protected boolean initNextRecordReader() throws IOException {
            if (currentRecordReader != null) {
                currentRecordReader.close();
                currentRecordReader = null;
                // index has moved past the chunk just finished
                if (index > 0) {
                    this.progress += split.getLength(this.index - 1);
                }
            }
            // if all the cat files have been read, then exit
            if (split.getNumPaths() == this.index) {
                return false;
            }
            // get a record reader for the idx-th small cat file
            try {
                Configuration configuration = context.getConfiguration();
                // The shared task configuration is overwritten for each chunk, so code reading
                // these keys sees the chunk being read.
                configuration.set("map.input.file", split.getPath(index).toString());
                configuration.setLong("map.input.start", split.getOffset(index));
                configuration.setLong("map.input.length", split.getLength(index));
                // Get the right record reader class and initialize
                Class<?> recordReaderClass = getRecordReaderClass(configuration);

                // Creates the AvroKeyRecordReader for avro files
                if (TeradataConfiguration.getOutputFileFormat(configuration).equalsIgnoreCase("avrofile")) {
                    Constructor[] constructor = null;
                    // The first public constructor is expected to be the one that takes the reader
                    // schema. The schema is read from the job configuration through AvroJob.
                    constructor = recordReaderClass.getConstructors();
                    // AvroKeyRecordReader(Schema readerSchema)
                    currentRecordReader = (RecordReader<K, V>) constructor[0].newInstance(AvroJob
                            .getInputKeySchema(context.getConfiguration()));
                } else {
                    // ReflectionUtils needs a no-argument constructor and passes the configuration
                    // to the instance if it is Configurable.
                    currentRecordReader = (RecordReader<K, V>) ReflectionUtils.newInstance(recordReaderClass,
                            configuration);
                }
                // Chunk 0 is left for initialize(), which the framework calls after
                // createRecordReader; later chunks are opened here.
                if (index > 0) {
                    // Add one more FileSplit for the new cat file and increase index by
                    // 1 to reflect the start of a new cat file
                    FileSplit fileSplit_hdfs = new FileSplit(split.getPath(index), split.getOffset(index),
                            split.getLength(index), split.getLocations());
                    currentRecordReader.initialize(fileSplit_hdfs, context);
                    index++;
                }
                return true;
            } catch (Exception e) {
                // Every failure, including reflection and IOException, surfaces unchecked.
                throw new RuntimeException(e);
            }
        }

        /**
         * Returns the record reader class for the configured file format.
         */
        protected Class<?> getRecordReaderClass(Configuration configuration) throws ClassNotFoundException {
            // The match ignores case; any format other than "avrofile" is read line by line.
            if (TeradataConfiguration.getOutputFileFormat(configuration).equalsIgnoreCase("avrofile")) {
                return Class.forName("org.apache.avro.mapreduce.AvroKeyRecordReader");
            } else {
                return Class.forName("org.apache.hadoop.mapreduce.lib.input.LineRecordReader");
            }
        }

    }
}
