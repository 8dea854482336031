/*
 * Maps each HCatalog record to the connector's object-array form for export, using a converter
 * built in setup from the output mapping in the job configuration. The parent's keep-alive thread
 * is requested only when the output method is internal.fastload.
 */
package com.pribedex.hcat.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.mapreduce.TeradataKeepAliveMapper;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hcat.data.TeradataHCatDataConverter;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.WritableComparable;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hcatalog.data.HCatRecord;

public class TeradataHCatExportMapper extends TeradataKeepAliveMapper<WritableComparable, HCatRecord, WritableComparable, TeradataObjectArrayWritable> {

	protected TeradataHCatDataConverter converter = null;

	/** {@inheritDoc} */
	@Override
	protected void setup(Mapper.Context context) throws IOException, InterruptedException {
		super.setup(context);

		Configuration conf = context.getConfiguration();

		// Must be set up before map runs, since map converts every record with it.
		converter = new TeradataHCatDataConverter();
		converter.setupOutputMapping(conf);

		// start the keep alive thread
		setStartupKeepAliveThread(TeradataConfiguration.getOutputMethod(conf).equalsIgnoreCase("internal.fastload"));
	}

	/** {@inheritDoc} */
	@Override
	protected void map(WritableComparable key, HCatRecord value, Mapper.Context context) throws IOException, InterruptedException {
		// Keys pass through unchanged; only the value is converted.
		context.write(key, converter.convert(value));
	}

}
