/*
 * Reads SequenceFiles through combined splits sized so the job's bytes divide roughly evenly
 * across the configured number of mappers. getSplits fixes the split size from the total input
 * length, lets CombineFileInputFormat group the files, then gives trailing splits that have no
 * locations a bounded set of active hosts. The nested reader walks the chunks of one
 * CombineFileSplit in order, using a fresh SequenceFileRecordReader for each chunk. nextKeyValue,
 * getProgress and initNextRecordReader share a chunk index and a byte count of finished chunks.
 * The constructor prepares the first reader, initialize opens chunk 0, and later chunks open as
 * earlier ones run dry; keys are a running record count, not the file keys.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader;

/**
 * CombineFileInputFormat for SequenceFiles.
 *
 */
public class TeradataCombineSequenceFileInputFormat<K, V> extends CombineFileInputFormat<K, V> {

    /**
     * Upper bound on the hosts attached to a split that came back from the parent with no
     * locations.
     */
    public static final int SPLIT_LOCATIONS_MAX = 6;

    @SuppressWarnings("unchecked")
    public RecordReader<K, V> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException {
        // The constructor already creates the reader for the first chunk; the framework's later
        // initialize call opens it.
        return new TeradataCombineSequenceFileRecordReader<K, V>((CombineFileSplit) split, context);
    }

    @Override
    public List<InputSplit> getSplits(JobContext job) throws IOException {

        // calculate what is the size we can have for each of the mappers
        long numSplits = TeradataConfiguration.getOutputNumMappers(job.getConfiguration());
        long numFileBytes = 0;
        long splitSize = 0;
        // With zero mappers configured, the parent's default sizing is kept. Otherwise, 1000 input
        // bytes over 4 mappers gives 250, used as both the maximum split size and the per-rack
        // minimum.
        if (numSplits != 0) {
            numFileBytes = getJobSize(job);
            splitSize = numFileBytes / numSplits;
            setMaxSplitSize(splitSize);
            setMinSplitSizeRack(splitSize);
        }

        // get the combined splits from the parent format
        List<InputSplit> splits = super.getSplits(job);

        // give splits without locations a set of active hosts, scanning from the end
        String[] hosts = null;
        // Scanning stops at the first split that has locations, so only a trailing run of
        // location-less splits is rewritten; the host list is fetched at most once.
        for (int i = splits.size() - 1; i >= 0; i--) {
            InputSplit inputSplit = splits.get(i);
            try {
                String[] split_locations = inputSplit.getLocations();
                if (split_locations == null || split_locations.length == 0) {
                    if (hosts == null) {
                        hosts = HadoopConfigurationUtils.getAllActiveHosts(job);
                    }
                    CombineFileSplit combineFileSplit = (CombineFileSplit) inputSplit;
                    CombineFileSplit splitWithLocations = new CombineFileSplit(combineFileSplit.getPaths(),
                            combineFileSplit.getStartOffsets(), combineFileSplit.getLengths(),
                            HadoopConfigurationUtils.selectUniqueActiveHosts(hosts, SPLIT_LOCATIONS_MAX));
                    // The replacement is appended after removing index i, so it lands beyond the
                    // scan position and is not visited again; [A,B,C] with B and C lacking hosts
                    // ends as [A,C',B'].
                    splits.remove(i);
                    splits.add(splitWithLocations);
                } else {
                    break;
                }
            } catch (InterruptedException e) {
                // Failures from reading locations or listing hosts are rethrown wrapped in
                // TeradataHadoopException.
                throw new TeradataHadoopException(e.getMessage(), e);
            } catch (IOException e) {
                throw new TeradataHadoopException(e.getMessage(), e);
            }
        }

        return splits;
    }

    /** Returns the total length of files that we are dealing with. */
    private long getJobSize(JobContext job) throws IOException {
        // Sums the lengths of the files that listStatus returns for the job's input paths.
        List<FileStatus> stats = listStatus(job);

        long count = 0;
        for (FileStatus stat : stats) {
            count += stat.getLen();
        }

        return count;
    }

    public static class TeradataCombineSequenceFileRecordReader<K, V> extends RecordReader<K, V> {

        protected CombineFileSplit split;
        protected TaskAttemptContext context;
        /**
         * After initialize this sits one past the chunk being read, so the current chunk is index
         * - 1.
         */
        protected int index;
        /**
         * Bytes of chunks already fully read, added in initNextRecordReader when a reader is
         * closed.
         */
        protected long progress;

        protected SequenceFileRecordReader<K, V> currentRecordReader;
        /**
         * Records returned so far across all chunks; it becomes the key.
         */
        protected int pos;
        protected LongWritable key;

        @Override
        public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
            this.split = (CombineFileSplit) split;
            this.context = context;
            // Opens chunk 0 with the reader the constructor created, then advances index so later
            // chunks start at 1.
            FileSplit fileSplit = new FileSplit(((CombineFileSplit) split).getPath(this.index),
                    ((CombineFileSplit) split).getOffset(this.index), ((CombineFileSplit) split).getLength(this.index),
                    split.getLocations());
            currentRecordReader.initialize(fileSplit, context);
            this.index++;
        }

        @Override
        public boolean nextKeyValue() throws IOException, InterruptedException {
            // An exhausted chunk is replaced by the next one until a record is found or every
            // chunk is used.
            while ((currentRecordReader == null) || (!currentRecordReader.nextKeyValue())) {
                if (!initNextRecordReader()) {
                    return false;
                }
            }
            this.pos++;
            return true;
        }

        @Override
        public K getCurrentKey() throws IOException, InterruptedException {
            // The one LongWritable is reused, so the first record has key 1 and keys keep counting
            // across chunk boundaries.
            this.key.set(this.pos);
            return (K) this.key;
        }

        @Override
        public V getCurrentValue() throws IOException, InterruptedException {
            return this.currentRecordReader.getCurrentValue();
        }

        @Override
        public void close() throws IOException {
            if (this.currentRecordReader != null) {
                this.currentRecordReader.close();
                this.currentRecordReader = null;
            }
        }

        @Override
        public float getProgress() throws IOException, InterruptedException {
            long currentProgress = 0L;
            if (this.currentRecordReader != null) {
                // With chunks of 100 and 300 bytes, the first finished (progress 100) and the
                // second half read, this is 150, giving (100 + 150) / 400 = 0.625.
                currentProgress = (long) (currentRecordReader.getProgress() * split.getLength(this.index - 1));
            }
            long splitLength = split.getLength();

            // progress relative to the total length of the combined split
            return Math.min(1.0f, (float) (progress + currentProgress) / (float) splitLength);
        }

        public TeradataCombineSequenceFileRecordReader(CombineFileSplit split, TaskAttemptContext context)
                throws IOException {
            this.split = split;
            this.context = context;
            this.index = 0;
            this.currentRecordReader = null;
            this.progress = 0;
            this.pos = 0;
            this.key = new LongWritable();
            // Prepares, but does not open, a reader for chunk 0 and sets the map.input keys for
            // it.
            initNextRecordReader();
        }

        protected boolean initNextRecordReader() throws IOException {
            if (currentRecordReader != null) {
                currentRecordReader.close();
                currentRecordReader = null;
                // index has moved past the chunk just finished
                if (index > 0) {
                    progress += split.getLength(index - 1);
                }
            }

            // Every chunk has been handed out, so reading ends here.
            if (split.getNumPaths() == index) {
                return false;
            }

            try {
                Configuration configuration = context.getConfiguration();
                // These keys describe the chunk about to be read and are overwritten for each new
                // chunk.
                configuration.set("map.input.file", split.getPath(index).toString());
                configuration.setLong("map.input.start", split.getOffset(index));
                configuration.setLong("map.input.length", split.getLength(index));

                // This will create the typed record reader
                currentRecordReader = new SequenceFileRecordReader<K, V>();

                // Chunk 0 is opened by initialize instead, which the framework calls after the
                // constructor; later chunks are opened here and index moves past them.
                if (index > 0) {
                    FileSplit fileSplit = new FileSplit(split.getPath(index), split.getOffset(index),
                            split.getLength(index), split.getLocations());
                    currentRecordReader.initialize(fileSplit, context);
                    index++;
                }

                return true;

            } catch (Exception ex) {
                // Any failure, including an IOException from opening the chunk, surfaces as an
                // unchecked RuntimeException.
                throw new RuntimeException(ex);
            }
        }

    }
}
