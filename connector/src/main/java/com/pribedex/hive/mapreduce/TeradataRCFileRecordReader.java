package com.pribedex.hive.mapreduce;

import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hive.hcatalog.rcfile.RCFileMapReduceRecordReader;

/**
 * Reads the rows of one RCFile split as BytesRefArrayWritable values keyed by row number; the
 * served RCFile reader does the work. The type parameters only let the combine readers hold it
 * under their own key and value types.
 */
public class TeradataRCFileRecordReader<K, V> extends RCFileMapReduceRecordReader<LongWritable, BytesRefArrayWritable> {
}
