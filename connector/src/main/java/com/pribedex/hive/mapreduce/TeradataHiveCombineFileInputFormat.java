/*
 * Builds combined splits for Hive record input in the same way as the RC file format: split size
 * is total input bytes divided by the configured mapper count, and trailing location-less splits
 * are given randomly chosen active hosts. Each combined split is read by a
 * TeradataHiveCombineFileRecordReader, with values typed as TeradataHiveRecord.
 */
package com.pribedex.hive.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;
import com.pribedex.hive.data.TeradataHiveRecord;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileInputFormat;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;

public class TeradataHiveCombineFileInputFormat<K> extends CombineFileInputFormat<K, TeradataHiveRecord> {
	
	/**
	 * Upper bound on hosts assigned to a split that has no locations.
	 */
	public static final int SPLIT_LOCATIONS_MAX = 6;
	
	@Override
    public RecordReader<K, TeradataHiveRecord> createRecordReader(InputSplit split,
            TaskAttemptContext context) throws IOException {

        return new TeradataHiveCombineFileRecordReader<K>((CombineFileSplit) split, context);
    }
	
	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException {
		long numSplits = TeradataConfiguration.getOutputNumMappers(job.getConfiguration());
		long totalLength = 0;
		long goalLength = 0;

		if (numSplits != 0) {
			totalLength = this.getJobSize(job);
			// Integer division, e.g. 900 bytes over 4 mappers gives 225; a count of zero leaves
			// the parent's sizes.
			goalLength = totalLength/numSplits;

			this.setMaxSplitSize(goalLength);
			this.setMinSplitSizeRack(goalLength);
		}		
		List<InputSplit> splits = super.getSplits(job);
		int numberOfSplits = splits.size();
		
		// splits without locations (from the end of the list) get randomly selected active hosts
		String[] hosts = null;
		// Scans from the end and stops at the first split with locations, so only the trailing run
		// gets random hosts.
		for(int i=numberOfSplits-1; i >=0; i--) {
			InputSplit split = splits.get(i);

			try {				
				String[] splitLocations = split.getLocations();
				if (splitLocations == null || splitLocations.length == 0) {
					if (hosts == null) {						
						hosts = HadoopConfigurationUtils.getAllActiveHosts(job);
					}

					String[] randomSelectedHosts = HadoopConfigurationUtils.selectUniqueActiveHosts(hosts, SPLIT_LOCATIONS_MAX);
					
					CombineFileSplit oldCombineFileSplit = (CombineFileSplit) split;
					CombineFileSplit newCombineFileSplit = new CombineFileSplit(oldCombineFileSplit.getPaths(), 
							oldCombineFileSplit.getStartOffsets(),
							oldCombineFileSplit.getLengths(),
							randomSelectedHosts);
					
					splits.remove(i);
					// Appending after removing index i keeps unvisited splits in place; [A,B,C,D]
					// with C and D location-less ends as [A,B,D',C'].
					splits.add(newCombineFileSplit);
				} else {
					break;
				}
			} catch (InterruptedException e) {
				throw new TeradataHadoopException(e.getMessage(), e);
			} catch (IOException e) {
				throw new TeradataHadoopException(e.getMessage(), e);				
			} 
		}
		
		return splits;
	}
	
	private long getJobSize(JobContext job) throws IOException {
		// Total bytes of all listed input files.
		List<FileStatus> stats = listStatus(job);
		long count = 0;
		for (FileStatus stat : stats) {
			count += stat.getLen();
		}
		
		return count;
	}
}
