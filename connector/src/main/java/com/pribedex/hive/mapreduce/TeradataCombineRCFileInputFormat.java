/*
 * Groups RC file inputs into combined splits sized from the configured mapper count, and reads
 * each combined split by chaining a TeradataRCFileRecordReader over its chunks. getSplits sets the
 * maximum split size and the minimum rack split size to total input bytes divided by the mapper
 * count, lets CombineFileInputFormat build the splits, then assigns random active hosts to
 * location-less splits at the end of the list. The nested reader walks chunks by index: initialize
 * opens chunk 0, initNextRecordReader opens each later chunk, and a running byte total of finished
 * chunks drives progress.
 */
package com.pribedex.hive.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;

public class TeradataCombineRCFileInputFormat<K,V> extends CombineFileInputFormat<K,V>{

    /**
     * Upper bound on how many hosts are given to a split that has no locations.
     */
    public static final int SPLIT_LOCATIONS_MAX = 6;
	
	@Override
    public RecordReader<K, V> createRecordReader(InputSplit split,
            TaskAttemptContext context) throws IOException {

        // Splits from CombineFileInputFormat are CombineFileSplits, so the cast matches what
        // getSplits returns.
        return new TeradataCombineRCFileRecordReader<K, V>((CombineFileSplit) split, context);
    }
	
	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException {
		// A mapper count of zero leaves the parent's split sizes unchanged.
		long numSplits = TeradataConfiguration.getOutputNumMappers(job.getConfiguration());
		long totalLength = 0;
		long goalLength = 0;

		if (numSplits != 0) {
			totalLength = this.getJobSize(job);
			// Integer division, e.g. 1,000,000,000 bytes over 4 mappers gives 250,000,000 per
			// split.
			goalLength = totalLength/numSplits;

			this.setMaxSplitSize(goalLength);
			this.setMinSplitSizeRack(goalLength);
		}		
		List<InputSplit> splits = super.getSplits(job);
		int numberOfSplits = splits.size();
		
		// splits without locations (from the end of the list) get randomly selected active hosts
		String[] hosts = null;
		// Only the trailing run is handled: the loop stops at the first split, counting from the
		// end, that has locations.
		for(int i=numberOfSplits-1; i >=0; i--) {
			InputSplit split = splits.get(i);

			try {				
				String[] splitLocations = split.getLocations();
				if (splitLocations == null || splitLocations.length == 0) {
					if (hosts == null) {						
						// The active host list is fetched once, and only if some split needs it.
						hosts = HadoopConfigurationUtils.getAllActiveHosts(job);
					}

					String[] randomSelectedHosts = HadoopConfigurationUtils.selectUniqueActiveHosts(hosts, SPLIT_LOCATIONS_MAX);
					
					CombineFileSplit oldCombineFileSplit = (CombineFileSplit) split;
					CombineFileSplit newCombineFileSplit = new CombineFileSplit(oldCombineFileSplit.getPaths(), 
							oldCombineFileSplit.getStartOffsets(),
							oldCombineFileSplit.getLengths(),
							randomSelectedHosts);
					
					splits.remove(i);
					// Removing index i and appending keeps unvisited splits below i; e.g.
					// [A,B,C,D] with C and D location-less becomes [A,B,C,D'] and then
					// [A,B,D',C'].
					splits.add(newCombineFileSplit);
				} else {
					break;
				}
			} catch (InterruptedException e) {
				// Interruption or I/O failure while reading locations or hosts is rethrown as
				// TeradataHadoopException.
				throw new TeradataHadoopException(e.getMessage(), e);
			} catch (IOException e) {
				throw new TeradataHadoopException(e.getMessage(), e);				
			} 
		}
		
		return splits;
	}
	
	private long getJobSize(JobContext job) throws IOException {
		// Sums the lengths of all listed input files; this total is divided by the mapper count.
		List<FileStatus> stats = listStatus(job);
		long count = 0;
		for (FileStatus stat : stats) {
			count += stat.getLen();
		}
		
		return count;
	}
	
	public static class TeradataCombineRCFileRecordReader<K, V> extends RecordReader<K,V>{
		
	    protected CombineFileSplit split;
	    protected TaskAttemptContext context;
	    /**
	     * Index of the next chunk to open; after chunk k is opened it is k+1, so the current chunk
	     * is index - 1.
	     */
	    protected int index;
	    /**
	     * Bytes of chunks already fully read.
	     */
	    protected long progress;
	    protected TeradataRCFileRecordReader currentRecordReader;

	    public TeradataCombineRCFileRecordReader(CombineFileSplit split, TaskAttemptContext context)
	            throws IOException {

	        this.split = split;
	        this.context = context;
	        this.index = 0;
	        this.currentRecordReader = null;
	        this.progress = 0;

	        // Creates the reader for chunk 0 without initializing it; initialize does that with
	        // the task's split and context.
	        initNextRecordReader();
	    }

	    @Override
	    public void initialize(InputSplit curSplit, TaskAttemptContext curContext)
	            throws IOException, InterruptedException {
	        this.split = (CombineFileSplit) curSplit;
	        this.context = curContext;

	        // Opens chunk 0 (index is still 0 here) with the split's locations, then advances
	        // index to 1.
	        FileSplit fileSplit = new FileSplit(((CombineFileSplit) curSplit).getPath(index),
	                ((CombineFileSplit) curSplit).getOffset(index),
	                ((CombineFileSplit) curSplit).getLength(index),
	                curSplit.getLocations());

	        currentRecordReader.initialize(fileSplit, context);
	        index++;
	    }

	    @Override
	    public boolean nextKeyValue() throws IOException, InterruptedException {
	        // Drains the current reader, then moves to the next chunk; returns false once
	        // initNextRecordReader reports no chunks left.
	        do {
	            if (currentRecordReader != null) {
	            	if (currentRecordReader.nextKeyValue()){
	                    return true;
	            	}
	            }
	        } while(initNextRecordReader());
	        return false;
	    }

	    @SuppressWarnings("unchecked")
	    @Override
	    public K getCurrentKey() throws IOException, InterruptedException {

	        return (K)currentRecordReader.getCurrentKey();
	    }

	    @SuppressWarnings("unchecked")
	    @Override
	    public V getCurrentValue() throws IOException, InterruptedException {

	        return (V)currentRecordReader.getCurrentValue();
	    }

	    @Override
	    public float getProgress() throws IOException, InterruptedException {
	    	long currentProgress = 0;
	        if (currentRecordReader != null) {
	            // Scales the current reader's fraction by its chunk length, e.g. chunks of 100 and
	            // 300 bytes with the first done and the second half read give (100 + 150) / 400 =
	            // 0.625.
	            currentProgress = (long)(currentRecordReader.getProgress() * split.getLength(index - 1));
	        }
	        long splitLength = split.getLength();
	        
	        // Capped at 1.
	        return Math.min(1, (float)(progress + currentProgress) / (float) splitLength );
	    }

	    @Override
	    public void close() throws IOException {
	        if (currentRecordReader != null) {
	        	currentRecordReader.close();
	            currentRecordReader = null;
	        }
	    }

	    /**
	     * Closes the current reader, credits its chunk length to progress, and opens the next
	     * chunk, returning false when none remain.
	     */
	    protected boolean initNextRecordReader() throws IOException {

	        // close the exist record reader
	        if (currentRecordReader != null) {
	            currentRecordReader.close();
	            currentRecordReader = null;

	            // the finished chunk is the one before index
	            if (index > 0) {
	                // After chunk k is opened index is k+1, so index - 1 names the chunk just
	                // closed.
	                progress += split.getLength(index - 1);
	            }
	        }

	        // if all chunks have been read
	        if (split.getNumPaths() == index) {
	            // index equal to the path count means every chunk has been opened.
	            return false;
	        }

	        // init a new record reader
	        try {
	        	
				Configuration conf = context.getConfiguration();

				// The chunk's path, offset and length are published in the task configuration
				// under the map.input keys before its reader is created.
				conf.set("map.input.file", split.getPath(index).toString());
				conf.setLong("map.input.start", split.getOffset(index));
				conf.setLong("map.input.length", split.getLength(index));
				
	            currentRecordReader = new TeradataRCFileRecordReader<K, V>();
	            // the first chunk is initialized in initialize()
	            if (index > 0) {
	                FileSplit fileSplit = new FileSplit(split.getPath(index),
	                        split.getOffset(index),
	                        split.getLength(index),
	                        split.getLocations());

	                currentRecordReader.initialize(fileSplit, context);
	                index++;
	            }
	            
	            return true;
	        } catch (Exception e) {
	            // Any failure while opening a chunk, including initialize, surfaces as an
	            // unchecked RuntimeException.
	            throw new RuntimeException (e);
	        }
	    }	
	}	
}
