package com.pribedex.hcat.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hcatalog.mapreduce.HCatSplit;

/**
 * An input split that combines several HCatSplits, with their total length
 * and the union of their locations.
 */
@InterfaceAudience.Public
@InterfaceStability.Stable
class TeradataCombineHCatSplit extends InputSplit implements Writable {

	/** The combined splits. */
	private HCatSplit[] splits;

	/**
	 * Union of the sub-split hosts without duplicates, in HashSet order.
	 */
	private String[] locations;
	
	private long totalLength;
	

	/**
	 * Needed for Writable deserialization; readFields must fill the fields before use.
	 */
	public TeradataCombineHCatSplit() {
	}

	/**
	 * Stores the given array itself, so later changes to it show through.
	 */
	public TeradataCombineHCatSplit(HCatSplit[] splits) {
		this.splits = splits;
		Set<String> locations = new HashSet<String>();
		for (HCatSplit split : splits) {
			this.totalLength += split.getLength();
			locations.addAll(Arrays.asList(split.getLocations()));
		}
		this.locations = locations.toArray(new String[0]);
	}
	
	
	
	public int length() {
		return splits.length;
	}
	
	public HCatSplit get(int index) {
		return splits[index];
	}

	/**
	 * Gets the length.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws InterruptedException
	 *             the interrupted exception
	 * @see org.apache.hadoop.mapreduce.InputSplit#getLength()
	 */
	@Override
	public long getLength() throws IOException, InterruptedException {
		// A total of zero is recomputed on every call, so an empty total costs one pass over the
		// sub-splits each time.
		if (totalLength == 0){
			for(HCatSplit split : splits){
				totalLength += split.getLength();
			}
		}
		return totalLength;
	}

	/**
	 * Gets the locations.
	 * 
	 * @throws IOException
	 *             Signals that an I/O exception has occurred.
	 * @throws InterruptedException
	 *             the interrupted exception
	 * @see org.apache.hadoop.mapreduce.InputSplit#getLocations()
	 */
	@Override
	public String[] getLocations() throws IOException, InterruptedException {
		// Locations are not written out, so after readFields they are rebuilt from the sub-splits
		// on first use.
		if (this.locations == null) {
			Set<String> locations = new HashSet<String>();
			for (HCatSplit split : splits) {
				locations.addAll(Arrays.asList(split.getLocations()));
			}
	
			this.locations = locations.toArray(new String[0]);
		}
		return locations;
	}


	public void write(DataOutput out) throws IOException {
		// Layout is total length, sub-split count, then each HCatSplit; readFields must read in
		// the same order.
		out.writeLong(totalLength);
		out.writeInt(splits.length);
		for (HCatSplit split : splits) {
			split.write(out);
		}
	}

	public void readFields(DataInput in) throws IOException {
		totalLength = in.readLong();
		int arrLength = in.readInt();
		splits = new HCatSplit[arrLength];

		for (int i = 0; i < arrLength; i++) {
			splits[i] = new HCatSplit();
			splits[i].readFields(in);

		}
	}
}
