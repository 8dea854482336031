/*
 * Converts each object array writable to a Hive record with a converter set up from the input
 * mapping in setup(), and writes it under a NullWritable key, so the input key is dropped.
 */
package com.pribedex.hive.mapreduce;

import com.pribedex.hadoop.mapreduce.TeradataKeepAliveMapper;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hive.data.TeradataHiveDataConverter;
import com.pribedex.hive.data.TeradataHiveRecord;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class TeradataHiveImportMapper extends
    TeradataKeepAliveMapper<LongWritable, TeradataObjectArrayWritable, NullWritable, TeradataHiveRecord>{
	protected TeradataHiveDataConverter converter = null;
	
	@Override
	protected void setup(
			Mapper<LongWritable, TeradataObjectArrayWritable, NullWritable, TeradataHiveRecord>.Context context)
			throws IOException, InterruptedException {
		super.setup(context);
		
		Configuration conf = context.getConfiguration();

		converter = new TeradataHiveDataConverter();
		// Uses the input mapping, whereas the export mapper sets up the output mapping.
		converter.setupInputMapping(conf);
	}

	@Override
	protected void map(LongWritable key, TeradataObjectArrayWritable value,
			Mapper<LongWritable, TeradataObjectArrayWritable, NullWritable, TeradataHiveRecord>.Context context)
			throws IOException, InterruptedException {
		// NullWritable.get() returns a shared singleton, so no key object is created per record.
		context.write(NullWritable.get(), converter.convertToHiveRecord(value));
	}
}
