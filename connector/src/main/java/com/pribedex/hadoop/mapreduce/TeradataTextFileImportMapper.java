/*
 * Map side of a text file import: turns each record of objects into one line of UTF-8 text,
 * written as the key with a NullWritable value. setup reads the separator and builds the
 * converter, plus a CSV printer in custom parse mode. map then builds the line either through that
 * printer or by joining the converted fields with the separator. One Text instance is reused for
 * every record.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.data.TeradataHdfsTextFileDataConverter;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.utils.TeradataCSVPrinter;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;

public class TeradataTextFileImportMapper extends TeradataKeepAliveMapper<LongWritable, TeradataObjectArrayWritable, Text, NullWritable> {
    /**
     * Overwritten in setup from the configured input separator.
     */
    protected String separator = "\t"; // default separator
    protected byte[] separatorBytes = null;
    protected int separatorLength = 0;
    protected Text textWritable = null;
    protected TeradataHdfsTextFileDataConverter converter = null;
    /**
     * Holds the current record's converted fields; it is replaced on each map call.
     */
    protected String[] textRecord = null;
    protected TeradataCSVPrinter csvPrinter = null;
    protected boolean customParse = false;

    @Override
    protected void setup(Context context) throws IOException, InterruptedException {

        super.setup(context);

        Configuration configuration = context.getConfiguration();

        separator = TeradataConfiguration.getInputSeparator(configuration);
        // Text holds UTF-8. separatorLength is a byte count, which can exceed the character count
        // for a multibyte separator.
        separatorBytes = separator.getBytes(StandardCharsets.UTF_8);
        separatorLength = separatorBytes.length;

        converter = new TeradataHdfsTextFileDataConverter();
        converter.setupInputMapping(configuration);

        // custom parse mode: using "converter.convertToStrings(value, context.getConfiguration(), csvPrinter)"
        customParse = TeradataConfiguration.getCustomParseMode(configuration);
        // The CSV printer is created only in custom parse mode, so map must not use it otherwise.
        if (customParse) {
            String enclosedByString = TeradataConfiguration.getInputEnclosedByString(configuration);
            String escapedByString = TeradataConfiguration.getInputEscapedByString(configuration);
            csvPrinter = new TeradataCSVPrinter(separator, enclosedByString, escapedByString);
        }

        textWritable = new Text();
    }

    @Override
    protected void map(LongWritable key, TeradataObjectArrayWritable value, Context context) throws IOException, InterruptedException {

        // The reused Text still holds the previous line and must be emptied before appending.
        textWritable.clear();

        if (customParse) {
            byte[] b = converter.convertToStrings(value, context.getConfiguration(), csvPrinter).getBytes(StandardCharsets.UTF_8);
            textWritable.append(b, 0, b.length);
        } else {
            textRecord = converter.convertToStrings(value, context.getConfiguration());

            for (int i = 0; i < textRecord.length; ++i) {

                // The separator goes only between fields: three fields give two separators and
                // none trailing.
                if (i > 0)
                    textWritable.append(separatorBytes, 0, separatorLength);

                Object object = textRecord[i];

                // A null field appends nothing, so it becomes an empty field. For example, ["a",
                // null, "c"] with a tab separator becomes "a\t\tc".
                if (object != null) {
                    byte[] b = textRecord[i].getBytes(StandardCharsets.UTF_8);
                    textWritable.append(b, 0, b.length);
                }
            }
        }
        // The same Text object is written each time, so its content is only valid until the next
        // map call clears it.
        context.write(textWritable, NullWritable.get());
    }

}
