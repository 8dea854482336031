/*
 * Reads a combined split by running the parent HCatalog reader over its sub-splits one after
 * another and passing keys and values straight through. The constructor opens the reader for
 * sub-split 0 and initialize initializes it; initNextRecordReader opens and initializes every
 * later reader once nextKeyValue exhausts the current one. index counts the readers opened so far,
 * so the active sub-split is index - 1. progress holds the summed length of the sub-splits already
 * finished.
 */
package com.pribedex.hcat.mapreduce;

import java.io.IOException;

import org.apache.hadoop.classification.InterfaceAudience;
import org.apache.hadoop.classification.InterfaceStability;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hcatalog.data.HCatRecord;

@InterfaceAudience.Public
@InterfaceStability.Stable
class TeradataCombineHCatRecordReader extends RecordReader<WritableComparable, HCatRecord> {

    static final Class[] constructorSignature = new Class[] {
        CombineFileSplit.class,
        TaskAttemptContext.class,
        Integer.class};

    protected TeradataCombineHCatInputFormat hcatInputFormat;
    protected TeradataCombineHCatSplit split;
    protected TaskAttemptContext context;
    protected int index;
    protected long progress;
    protected RecordReader<WritableComparable, HCatRecord> currentRecordReader;

    /**
     * Creates a reader over the sub-splits of a combined split and opens the
     * base record reader for the first sub-split.
     *
     * @param split
     * @param context
     * @param hcatInputFormat
     * @throws IOException
     */
    public TeradataCombineHCatRecordReader(InputSplit split, TaskAttemptContext context,
    								TeradataCombineHCatInputFormat hcatInputFormat) throws IOException {
        this.split = (TeradataCombineHCatSplit) split;
        this.context = context;
        this.index = 0; //init
        this.currentRecordReader = null;
        this.progress = 0;
        
        this.hcatInputFormat = hcatInputFormat;
        // Opens the first reader without initializing it; initialize does that for sub-split 0.
        initNextRecordReader();
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context)
        throws IOException, InterruptedException {
        this.split = (TeradataCombineHCatSplit) split;
        this.context = context;
        if (null == currentRecordReader) {
            return;
        }
        // Only sub-split 0 is initialized here; initNextRecordReader initializes later readers
        // itself because index is above zero by then.
        this.currentRecordReader.initialize(((TeradataCombineHCatSplit) split).get(0), context);
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
    	// Loops so that sub-splits with no records are skipped, and returns false only after the
    	// last sub-split's reader is used up and closed.
    	do{
    		if(currentRecordReader != null && currentRecordReader.nextKeyValue())
    			return true;
    	}while(initNextRecordReader());
    	return false;
        
    }

    @Override
    public WritableComparable getCurrentKey() throws IOException, InterruptedException {
        // Valid only after nextKeyValue returned true; once all sub-splits are read, the current
        // reader is null.
        return this.currentRecordReader.getCurrentKey();
    }

    @Override
    public HCatRecord getCurrentValue() throws IOException, InterruptedException {
        return this.currentRecordReader.getCurrentValue();
    }

    @Override
    public void close() throws IOException {
    	if(currentRecordReader != null){
    		currentRecordReader.close();
    		currentRecordReader = null;
    	}
    }

    @Override
    public float getProgress() throws IOException, InterruptedException {
    	long currentProgress = 0;
        if (null !=this.currentRecordReader) {
        	// Scales the active reader's fraction by its sub-split's length. With sub-splits of
        	// 100 and 300 bytes, the first done and the second half read, this gives (100 +
        	// 0.5*300)/400 = 0.625.
        	currentProgress = (long) (this.currentRecordReader.getProgress() * this.split.get(index - 1).getLength());
        } 
        long splitLength = this.split.getLength();
        // Capped at 1.0 in case the summed amounts exceed the total length.
        return Math.min(1.0f,(float)(progress + currentProgress) / splitLength);
    }

    /**
     * Closes the current record reader, if any, and opens a record reader
     * for the next sub-split.
     *
     * @return false if all sub-splits have been processed
     * @throws IOException
     */
    protected boolean initNextRecordReader() throws IOException {
        if (null != this.currentRecordReader) {
            this.currentRecordReader.close(); //close previous record reader
            this.currentRecordReader = null;
            if (index > 0) {
                // Adds the finished sub-split's full length, so getProgress counts it as
                // completely read.
                progress += split.get(index-1).getLength(); //get the progress
            }
        }

        //if all chunks have been processed
        if (split.length() == index) {
            return false;
        }

        //get a record reader for the idx-th chunk
        try {
            this.currentRecordReader = this.hcatInputFormat.createBaseRecordReader(this.split.get(index), this.context);
            // Sub-split 0 is initialized by initialize; every later reader must be initialized
            // here because nothing else does it.
            if (index > 0) {
                this.currentRecordReader.initialize(this.split.get(index), this.context);
            }
        } catch (Exception e) {
            // Any failure is rethrown unchecked, so callers see a RuntimeException instead of an
            // IOException.
            throw new RuntimeException (e);
        }

        // Advanced only after a reader was opened, which keeps the active sub-split at index - 1.
        index++;
        return true;
    }
}
