/*
 * Reads a CombineFileSplit chunk by chunk as Hive records, with one inner record reader per chunk.
 * Each value is converted with the converter chosen by the configured output file format, and the
 * partition values parsed from that chunk's path are appended to it. The constructor picks the
 * converter, loads the partition column mapping and creates the first inner reader. initialize()
 * then opens that reader on chunk 0, and nextKeyValue() moves on through initNextRecordReader()
 * whenever the current chunk runs dry. The index field is shared by all of these; once a reader is
 * initialized, it points one past the chunk that reader covers.
 */
package com.pribedex.hive.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hive.data.TeradataHiveOrcFileDataConverter;
import com.pribedex.hive.data.TeradataHiveRCFileDataConverter;
import com.pribedex.hive.data.TeradataHiveRecord;
import com.pribedex.hive.data.TeradataHiveTextFileDataConverter;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.FileUtils;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.input.CombineFileSplit;
import org.apache.hadoop.mapreduce.lib.input.FileSplit;
import org.apache.hadoop.util.ReflectionUtils;

public class TeradataHiveCombineFileRecordReader <K> extends RecordReader<K, TeradataHiveRecord> {

    protected CombineFileSplit split;
    protected TaskAttemptContext context;
    /**
     * Next chunk to open; after initialize() it is one past the chunk the current reader covers,
     * which is why getProgress() reads index-1.
     */
    protected int index;
    /**
     * Sum of the lengths in bytes of chunks already finished, added in initNextRecordReader() and
     * read by getProgress().
     */
    protected long progress;
	/**
	 * Key counter for the orcfile format, raised on every getCurrentKey() call.
	 */
	protected long count;
    /**
     * Reader for the current chunk; null after close() and after the last chunk has been consumed.
     */
    protected RecordReader<K, ?> currentRecordReader;
    private String fileFormat;    
    private TeradataHiveRCFileDataConverter rcFileDataConverter;
    private TeradataHiveOrcFileDataConverter orcFileDataConverter;
    private TeradataHiveTextFileDataConverter textFileDataConverter;
    private boolean partitioned = false;
	private int[] partCols;
	private String[] partColNames;
	/**
	 * Partition values for the current chunk in the order they appear in its path, refreshed when
	 * a chunk starts; they start as empty strings.
	 */
	private String[] partColValues;

	private long position;
	/**
	 * Key object returned for sequencefile input, reused for every record and set from position in
	 * nextKeyValue().
	 */
	private LongWritable longWritable;
	
	public TeradataHiveCombineFileRecordReader(CombineFileSplit split,
            TaskAttemptContext context) throws IOException {
        super();
        this.split = split;
        this.context = context;
        this.index = 0;
        this.currentRecordReader = null;
        this.progress = 0;
		this.count = 0;

        Configuration conf = context.getConfiguration();
        this.fileFormat = TeradataConfiguration.getOutputFileFormat(conf);
        
        // Format names are compared ignoring case; any value other than rcfile or orcfile,
        // sequencefile included, gets the text converter.
        if (fileFormat.equalsIgnoreCase("rcfile")) {
            this.rcFileDataConverter = new TeradataHiveRCFileDataConverter();
            this.rcFileDataConverter.setupOutputMapping(conf);
        } else if (fileFormat.equalsIgnoreCase("orcfile")) {
            this.orcFileDataConverter = new TeradataHiveOrcFileDataConverter();
            this.orcFileDataConverter.setupOutputMapping(conf);
        } else {
            this.textFileDataConverter = new TeradataHiveTextFileDataConverter();
            this.textFileDataConverter.setupOutputMapping(conf);
        }
       
        String sourceTableDesc = TeradataConfiguration.getOutputJobSourceTableDesc(conf);
        String sourcePartitionSchema = TeradataConfiguration.getOutputSourcePartitionSchema(conf);
        // Positions of the partition columns in the source table description; an empty array means
        // no partition values are appended.
        partCols = TeradataSchemaUtils.getTablePartitionMapping(sourceTableDesc, sourcePartitionSchema);
        partColNames = new String[partCols.length];
        partColValues = new String[partCols.length];
		TeradataTableDesc tableDesc = TeradataSchemaUtils.tableDescFromText(sourceTableDesc);
		for (int i = 0; i < partColNames.length; ++i) {
		    partColNames[i] = tableDesc.getColumn(partCols[i]).getName();
		    partColValues[i] = "";
		}
        if (partCols.length > 0) {
        	partitioned = true;
        }

        // Creates the reader for chunk 0 but does not initialize it, since index is still 0;
        // initialize() does that. With no chunks in the split the reader stays null.
        initNextRecordReader();
		position = 0; 
		longWritable = new LongWritable();
    }

    @Override
    public void initialize(InputSplit split, TaskAttemptContext context)
            throws IOException, InterruptedException {
        // Builds a FileSplit for the chunk at index, which is 0 on this call, opens the reader
        // made in the constructor on it and moves index past it.
        FileSplit fileSplit = new FileSplit(((CombineFileSplit)split).getPath(index),
                ((CombineFileSplit)split).getOffset(index), ((CombineFileSplit)split).getLength(index),
                split.getLocations());
        currentRecordReader.initialize(fileSplit, context);
        index++;
    }

    @Override
    public boolean nextKeyValue() throws IOException, InterruptedException {
        // A failed read closes the finished reader and opens the next chunk, so chunks with no
        // records are skipped; the loop returns true on the first record found and false once no
        // chunk is left.
        do {
            if (currentRecordReader != null && currentRecordReader.nextKeyValue()) {
				longWritable.set(position); 
                return true;
            }
        } while (initNextRecordReader());
            
        return false;
    }

    @Override
    public K getCurrentKey() throws IOException, InterruptedException {
		// The key depends on format: the shared LongWritable for sequencefile, a fresh running
		// count for orcfile (1, 2, 3 on successive calls), and otherwise the inner reader's own
		// key, such as the byte offset from LineRecordReader.
		if (fileFormat.equalsIgnoreCase("sequencefile")) {
			return (K)longWritable;
		} else if (fileFormat.equalsIgnoreCase("orcfile")) {
			++count;
			return (K)new LongWritable(count);
		} else {
        	return currentRecordReader.getCurrentKey();
		}
    }

    @Override
    public TeradataHiveRecord getCurrentValue() throws IOException, InterruptedException {
		TeradataHiveRecord result;
		// The inner value is cast to the type its format's reader yields: BytesRefArrayWritable
		// for rcfile, ObjectWritable for orcfile, Text for the rest.
		if (fileFormat.equalsIgnoreCase("rcfile")) {
			result = rcFileDataConverter.convertToHiveRecord((BytesRefArrayWritable)currentRecordReader.getCurrentValue());
		} else if (fileFormat.equalsIgnoreCase("orcfile")) {
			result = orcFileDataConverter.convertToHiveRecord((ObjectWritable)currentRecordReader.getCurrentValue());
		} else {
			result = textFileDataConverter.convertToHiveRecord((Text)currentRecordReader.getCurrentValue());
		}
        // Partition values go after the data columns, so every record of one chunk carries the
        // same trailing values.
        for (int i=0; i<partColValues.length; i++)
        {
        	result.add(partColValues[i]);        	
         }
         return result;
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
        long subprogress = 0;    // bytes processed in current file
        if(null != this.currentRecordReader) {
            // bytes processed under current recordreader 
        	long currentRecordReaderLength = (this.split.getLength(this.index-1));
            // Example: with chunks of 100 and 300 bytes in a 400-byte split, progress is 100 while
            // the second chunk is read; at half way subprogress is 150, giving 250/400 = 0.625.
            // The min caps the ratio at 1.
            subprogress = (long)(this.currentRecordReader.getProgress()*currentRecordReaderLength);
        }

        long splitLen = this.split.getLength();
        return Math.min(1.0f , (this.progress+subprogress) / (float)(splitLen));
    }

    protected boolean initNextRecordReader() throws IOException {
        // Closing the finished reader adds its whole chunk length to progress, so getProgress()
        // counts that chunk fully from then on.
        if(null != this.currentRecordReader) {
            this.currentRecordReader.close();
            this.currentRecordReader = null;

            // index has moved past the chunk just finished
            if(this.index>0) {
                this.progress += split.getLength(this.index - 1);
            }
        }

        // index equals the chunk count once the last chunk's reader has been closed, so no reader
        // is created and the caller stops.
        if (split.getNumPaths() == this.index) {
            return false;        //we have read all chunk of CombineFileSplit into FileSplit
        }
        
        try {
            Configuration conf = this.context.getConfiguration();
            // use CombineFileSplit's paths to initialize each FileSplit's path
            // and update the map.input.file key
            conf.set("map.input.file", split.getPath(index).toString());
            conf.setLong("map.input.start", split.getOffset(index));
            conf.setLong("map.input.length", split.getLength(index));

			// The reader class follows the output file format and is created through
			// ReflectionUtils, which hands it the configuration.
			Class<?> rrClass = getRecordReaderClass(conf);
            this.currentRecordReader = (RecordReader<K, ?>) 
                    ReflectionUtils.newInstance(rrClass, conf);
            
            if (partitioned) {
            	// Partition values are taken from the new chunk's path before any of its records
            	// is returned.
            	getPartitionValues(split, index);
            }
            
            // the first reader is initialized through initialize(); later ones need their file split here
            if (index > 0) {
            	FileSplit fileSplit = new FileSplit(split.getPath(index), split.getOffset(index),
                        split.getLength(index), split.getLocations());
            	this.currentRecordReader.initialize(fileSplit, context);
            	// Moves index past the chunk just opened, as initialize() does for chunk 0.
            	index++;
            }
            
            return true;
        } catch (Exception e) {
            // Any failure, including a reader class that cannot be loaded, is rethrown unchecked.
            throw new RuntimeException (e);
        }
        
    }

    /**
     * Maps the output file format to the inner reader class; anything other than sequencefile,
     * rcfile or orcfile reads lines.
     */
    protected Class<?> getRecordReaderClass(Configuration conf) throws ClassNotFoundException {
		if (TeradataConfiguration.getOutputFileFormat(conf).equalsIgnoreCase("sequencefile")) {
			return Class.forName("org.apache.hadoop.mapreduce.lib.input.SequenceFileRecordReader");
		} else if (TeradataConfiguration.getOutputFileFormat(conf).equalsIgnoreCase("rcfile")) {
			return Class.forName("com.pribedex.hive.mapreduce.TeradataRCFileRecordReader");
		} else if (TeradataConfiguration.getOutputFileFormat(conf).equalsIgnoreCase("orcfile")) {
			return Class.forName("com.pribedex.hive.mapreduce.TeradataOrcFileRecordReader");
		} else {
			return Class.forName("org.apache.hadoop.mapreduce.lib.input.LineRecordReader");
		}
	}
    


	// reads partition values from the name=value segments of the file path
	private void getPartitionValues(CombineFileSplit split, int index) {
    	Path path = split.getPath(index);
	    String pathStr = path.toString();
	    int firstEq, nextSlash, idx = 0;
 	    // Example: for .../t/region=west/code=7/f0 the loop cuts after the first '=' and takes
 	    // west up to the next '/'. It repeats on code=7/f0 to take 7, then stops at f0, which has
 	    // no '='. A value at the end of the path, with no slash after it, is taken whole and ends
 	    // the loop. Each value is unescaped from Hive's path encoding.
 	    while ((firstEq = pathStr.indexOf('=')) >= 0) {
	    	pathStr = pathStr.substring(firstEq + 1);
	    	nextSlash = pathStr.indexOf('/');
	    	if (nextSlash < 0) {
	    		partColValues[idx++] = FileUtils.unescapePathName(pathStr);
	    	    break;
	    	}
	    	partColValues[idx++] = FileUtils.unescapePathName(pathStr.substring(0, nextSlash));
	    	pathStr = pathStr.substring(nextSlash + 1);
	    }
	}
        
	
}
