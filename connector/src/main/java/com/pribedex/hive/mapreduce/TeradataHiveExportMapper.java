/*
 * Maps Hive records to object array writables for export, using a converter set up from the output
 * mapping, and writes each one with its key unchanged. setup() prepares the converter before any
 * map() call and turns on the parent's keep-alive thread only for the internal.fastload output
 * method.
 */
package com.pribedex.hive.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.mapreduce.TeradataKeepAliveMapper;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hive.data.TeradataHiveDataConverter;
import com.pribedex.hive.data.TeradataHiveRecord;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class TeradataHiveExportMapper  extends  
	TeradataKeepAliveMapper<LongWritable, TeradataHiveRecord, LongWritable, TeradataObjectArrayWritable>{

	protected TeradataHiveDataConverter converter = null;
	
	@Override
	protected void setup(
			Mapper<LongWritable, TeradataHiveRecord, LongWritable, TeradataObjectArrayWritable>.Context context)
			throws IOException, InterruptedException {
		super.setup(context);
		
		Configuration conf = context.getConfiguration();

		converter = new TeradataHiveDataConverter();
		converter.setupOutputMapping(conf);
		
		// The method name is compared ignoring case; any other output method leaves the keep-alive
		// thread off.
		super.setStartupKeepAliveThread(TeradataConfiguration.getOutputMethod(conf)
				.equalsIgnoreCase("internal.fastload"));
	}

	@Override
	protected void map(LongWritable key, TeradataHiveRecord value,
			Mapper<LongWritable, TeradataHiveRecord, LongWritable, TeradataObjectArrayWritable>.Context context)
			throws IOException, InterruptedException {
		context.write(key, converter.convert(value));
	}
}
