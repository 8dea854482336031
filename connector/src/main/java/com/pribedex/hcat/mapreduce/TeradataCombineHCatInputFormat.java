/*
 * Groups the HCatSplits that HCatInputFormat returns into a configured number of combined splits,
 * so a job can run fewer mappers than HCatalog would give it. getSplits sorts the splits by length
 * and deals them over the lanes in a snake order, which evens out the total bytes each combined
 * split holds. createRecordReader returns a combining reader, which calls back into
 * createBaseRecordReader to open the parent format's reader for each sub-split in turn.
 */
package com.pribedex.hcat.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hcatalog.data.HCatRecord;
import org.apache.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hcatalog.mapreduce.HCatSplit;

public class TeradataCombineHCatInputFormat extends HCatInputFormat {
	
	private static Log logger = LogFactory.getLog(TeradataCombineHCatInputFormat.class);

	@Override
	public List<InputSplit> getSplits(JobContext job) throws IOException,
			InterruptedException {
		List<InputSplit> splits = super.getSplits(job);
		int actualSize = splits.size();
		// A configured count of zero falls back to the HCatalog split count, so each split ends up
		// in its own combined split.
		int numSplits = TeradataConfiguration.getOutputNumMappers(job.getConfiguration());
		if(numSplits == 0){
			numSplits = actualSize;
		}
		
		// largest splits first
		Collections.sort(splits,new Comparator<InputSplit>() {
			@Override
			public int compare(InputSplit o1, InputSplit o2) {				
				try {
					// If a length can't be read, the pair counts as equal, so the sort still
					// completes.
					return Long.compare(o2.getLength(), o1.getLength());
				} catch (Exception e) {
					return 0;
				}
			}			
		});
		
		logger.info("expected split number is "+numSplits); 
		logger.info("hcat split number is "+splits.size());
		List<InputSplit> combinedSplits = new ArrayList<InputSplit>();

		// combine only when there are more splits than expected; otherwise wrap each one
		if(actualSize <= numSplits){
			for(InputSplit split : splits){
				combinedSplits.add(new TeradataCombineHCatSplit(new HCatSplit[]{(HCatSplit)split}));
			}
		}else{
			// distribute the sorted splits over the lanes in alternating (snake) order
			boolean odd = true;
			List<List<HCatSplit>> packageSplits = new ArrayList<List<HCatSplit>>();
			for(int i=0;i<numSplits;i++){
				packageSplits.add(new ArrayList<HCatSplit>());
			}
			int lastRound = 0;
			// With 5 sorted splits and 2 lanes: round 0 puts splits 0 and 1 in lanes 0 and 1.
			// Round 1 flips direction and puts 2 and 3 in lanes 1 and 0. Round 2 flips back and
			// puts 4 in lane 0. Lane 0 ends with {0,3,4} and lane 1 with {1,2}.
			for(int i=0;i<actualSize;i++){
				int lane = i % numSplits;
				int round = i /numSplits;
				if(round != lastRound){
					odd = !odd;
				}
				if(odd){
					packageSplits.get(lane).add((HCatSplit) splits.get(i));
				}else{
					packageSplits.get(numSplits-1-lane).add((HCatSplit) splits.get(i));
				}
				
				lastRound = round;
				
			}

			// Here actualSize exceeds numSplits, so the first round alone fills every lane and no
			// combined split is empty.
			for(int i=0;i<numSplits;i++){
				TeradataCombineHCatSplit combineSplit = new TeradataCombineHCatSplit(packageSplits.get(i).toArray(new HCatSplit[0]));
				combinedSplits.add(combineSplit);
			}

		}
		
		logger.info("final split number is "+combinedSplits.size());

		return combinedSplits;
	}

	@Override
	public RecordReader<WritableComparable, HCatRecord> createRecordReader(
			InputSplit split, TaskAttemptContext taskContext)
			throws IOException, InterruptedException {
		// Passes this format so the reader can open the parent's reader for each sub-split through
		// createBaseRecordReader.
		return new TeradataCombineHCatRecordReader(split,taskContext,this);
	}
	
	public RecordReader<WritableComparable, HCatRecord> createBaseRecordReader(
			InputSplit split, TaskAttemptContext taskContext)
			throws IOException, InterruptedException {
		return super.createRecordReader(split, taskContext);
	}
}
