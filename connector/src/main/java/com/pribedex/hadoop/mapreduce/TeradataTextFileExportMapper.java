/*
 * Map side of a text file export. Each input line is parsed by TeradataHdfsTextFileDataConverter
 * into a record of objects and written under the same key. The converter's output mapping must be
 * set up in setup before map runs.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.data.TeradataHdfsTextFileDataConverter;
import com.pribedex.hadoop.db.TeradataConfiguration;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

public class TeradataTextFileExportMapper extends TeradataKeepAliveMapper<LongWritable, Text, LongWritable, TeradataObjectArrayWritable> {
	
	protected TeradataHdfsTextFileDataConverter converter = null;
	
	@Override
	protected void setup(Context context) throws IOException, InterruptedException {
		super.setup(context);
		Configuration configuration = context.getConfiguration();
		converter = new TeradataHdfsTextFileDataConverter();
		converter.setupOutputMapping(configuration);
		// The keep-alive thread is started only when the output method equals "internal.fastload",
		// ignoring case.
		setStartupKeepAliveThread(TeradataConfiguration.getOutputMethod(configuration).equalsIgnoreCase("internal.fastload"));
	}
	
	@Override
	protected void map(LongWritable key, Text value, Context context) throws IOException, InterruptedException {
		// The line's key is passed through unchanged; only the value is converted.
		context.write(key,  converter.convert(value.toString()));
	}

}
