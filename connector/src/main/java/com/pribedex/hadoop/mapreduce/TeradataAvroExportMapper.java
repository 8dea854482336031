/*
 * Converts each Avro record read from the input into a TeradataObjectArrayWritable row for export.
 * setup builds a TeradataAvroDataConverter from the job's Avro input key schema and sets up its
 * output mapping, then map writes one converted row per record with a null key.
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

public class TeradataAvroExportMapper extends
        TeradataKeepAliveMapper<AvroKey<GenericRecord>, NullWritable, LongWritable, TeradataObjectArrayWritable> {
    private TeradataAvroDataConverter converter = null;

    @Override
    public void setup(Mapper.Context context) throws IOException, InterruptedException {
        super.setup(context);
        Configuration conf = context.getConfiguration();
        Schema schema = AvroJob.getInputKeySchema(conf);
        converter = new TeradataAvroDataConverter(schema);
        converter.setupOutputMapping(conf, schema);
    }

    @Override
    public void map(AvroKey<GenericRecord> key, NullWritable value, Context context) throws IOException,
            InterruptedException {
        // The NullWritable input value carries nothing; the record is the key's datum.
        context.write(null, converter.convert(key.datum()));
    }
}
