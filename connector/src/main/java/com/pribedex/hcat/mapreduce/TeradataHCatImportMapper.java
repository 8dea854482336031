/*
 * Turns each object-array row into an HCatalog record, using a converter that setup builds from
 * the input mapping in the job configuration; keys pass through unchanged.
 */
package com.pribedex.hcat.mapreduce;

import com.pribedex.hadoop.mapreduce.TeradataKeepAliveMapper;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hcat.data.TeradataHCatDataConverter;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hcatalog.data.HCatRecord;

public class TeradataHCatImportMapper extends TeradataKeepAliveMapper<LongWritable, TeradataObjectArrayWritable, LongWritable, HCatRecord> {

	protected TeradataHCatDataConverter converter = null;

	/** {@inheritDoc} */
	@Override
	protected void setup(Mapper.Context context) throws IOException, InterruptedException {
		super.setup(context);

		Configuration conf = context.getConfiguration();

		converter = new TeradataHCatDataConverter();
		// Must complete before map runs, since map calls convertToHCatRecord on every value.
		converter.setupInputMapping(conf);
	}

	/** {@inheritDoc} */
	@Override
	protected void map(LongWritable key, TeradataObjectArrayWritable value, Mapper.Context context) throws IOException, InterruptedException {
		context.write(key, converter.convertToHCatRecord(value));
	}

}
