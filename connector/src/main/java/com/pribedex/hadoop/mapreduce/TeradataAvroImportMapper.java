/*
 * Turns each TeradataObjectArrayWritable row read from Teradata into an Avro GenericRecord. setup
 * builds a converter from the job's map output value schema and sets up its input mapping; map
 * then wraps each converted record in one AvroKey and writes it with a NullWritable value.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.data.TeradataAvroDataConverter;

import java.io.IOException;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.mapred.AvroKey;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.mapreduce.Mapper;

public class TeradataAvroImportMapper extends
        TeradataKeepAliveMapper<LongWritable, TeradataObjectArrayWritable, AvroKey<GenericRecord>, NullWritable> {
    private TeradataAvroDataConverter converter = null;
    private Schema schema;
    /**
     * One AvroKey is reused across map calls instead of allocating per record.
     */
    private AvroKey<GenericRecord> key = new AvroKey<GenericRecord>();

    @Override
    public void setup(Mapper.Context context) throws IOException, InterruptedException {
        super.setup(context);
        Configuration conf = context.getConfiguration();
        schema = AvroJob.getMapOutputValueSchema(context.getConfiguration());
        converter = new TeradataAvroDataConverter(schema);
        converter.setupInputMapping(conf);
    }

    @Override
    protected void map(LongWritable inputKey, TeradataObjectArrayWritable inputValue, Mapper.Context context)
            throws IOException, InterruptedException {
        // Each call replaces the reused key's datum before writing it.
        key.datum(converter.convertToAvroRecord(inputValue));
        context.write(key, NullWritable.get());
    }
}
