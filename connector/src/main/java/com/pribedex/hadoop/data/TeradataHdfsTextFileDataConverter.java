/*
 * Converts delimited text rows to and from the writable rows used with the database. On output, a
 * line is split into fields, and each mapped field is run through its source data type's transform
 * and then its converter into a reused writable. On input, a writable row is turned back into
 * strings placed by target schema position. The matching setup method must run before any convert
 * method, because it builds the converters, data types and buffers those methods index. Configured
 * null markers are attached to the data types, which supply the text written for null values.
 */
package com.pribedex.hadoop.data;

import com.pribedex.hadoop.datatype.TeradataDataType;
import com.pribedex.hadoop.datatype.TeradataDataTypeConverter;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hadoop.utils.TeradataCSVPrinter;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hadoop.utils.TeradataStringUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;

public class TeradataHdfsTextFileDataConverter extends TeradataDataConverter {

    protected TeradataDataTypeConverter[] converters = null;
    /**
     * Row buffer reused by convertToStrings(value, conf). It is sized to the target schema on
     * input and to the source schema on output.
     */
    protected String[] textRecord = null;
    protected TeradataDataType[] targetFieldDataTypes = null;
    protected TeradataDataType[] sourceFieldDataTypes = null;

    protected int targetMappedFieldCount = 0;
    protected int targetSchemaFieldCount = 0;

    public void setupInputMapping(Configuration conf) throws TeradataHadoopException {
        super.setupInputMapping(conf);
        // Note that target/source have been changed
        // source table would be the table in Teradata Database
        // target would be from HDFS, could be text, RC, orc, ...
        targetFieldDataTypes = TeradataSchemaUtils.lookupDataTypes(targetTableDescText);

        targetSchemaFieldCount = targetFieldDataTypes.length;

        String nullString = TeradataConfiguration.getNullString(conf);
        String nullnonString = TeradataConfiguration.getNullNonString(conf);

        // Runs only when at least one marker is configured. VARCHAR takes nullString and every
        // other type takes nullnonString; either may be null if only the other was set.
        if(nullString != null || nullnonString != null) {
            for(TeradataDataType fieldDataType : targetFieldDataTypes) {
                if(fieldDataType == TeradataDataType.VARCHAR) {
                    fieldDataType.setNullString(nullString);
                } else {
                    fieldDataType.setNullString(nullnonString);
                }
            }
        }

        converters = TeradataSchemaUtils.lookupInputMappingConverters(
                sourceTableDescText,
                targetTableDescText,
                sourceFields,
                targetFields
        );

        targetMappedFieldCount = converters.length;

        textRecord = new String[targetSchemaFieldCount];
    }

    public void setupOutputMapping(Configuration conf) throws TeradataHadoopException {
        super.setupOutputMapping(conf);
        // source table would be from HDFS, could be text, RC, orc, ...
        // target would be the table in Teradata Database
        sourceFieldDataTypes = TeradataSchemaUtils.lookupDataTypes(sourceTableDescText);

        String nullString = TeradataConfiguration.getNullString(conf);
        String nullnonString = TeradataConfiguration.getNullNonString(conf);

        if(nullString != null || nullnonString!= null) {
            for(TeradataDataType fieldDataType : sourceFieldDataTypes) {
                // On output, CLOB is treated like VARCHAR and shares nullString with it.
                if(fieldDataType == TeradataDataType.VARCHAR || fieldDataType == TeradataDataType.CLOB) {
                    fieldDataType.setNullString(nullString);
                } else {
                    fieldDataType.setNullString(nullnonString);
                }
            }
        }
        sourceSchemaFieldCount = sourceFieldDataTypes.length;

        converters = TeradataSchemaUtils.lookupOutputMappingConverters(
                sourceTableDescText,
                targetTableDescText,
                sourceFields,
                targetFields
        );

        // The converter count fixes how many writable slots convert fills for each row.
        sourceMappedFieldCount = converters.length;

        textRecord = new String[sourceSchemaFieldCount];

        int[] fieldTypes = TeradataSchemaUtils.lookupFieldsSQLDataTypes(targetTableDescText, targetFields);
        int[] fieldScales = TeradataSchemaUtils.lookupFieldsSQLDataScales(targetTableDescText, targetFields);

        objectArrayWritable = new TeradataObjectArrayWritable(sourceMappedFieldCount);
        objectArrayWritable.setNullJdbcTypes(fieldTypes);
        objectArrayWritable.setNullJdbcScales(fieldScales);

        // Disable regex pattern matching since it can cause confusion of delimiter
        if (!customParse && TeradataStringUtils.isRegexSpecialChar(separator)) {
            separator = "\\" + separator;
        }
    }

    // Convert Text data to TeradataObjectArrayWritable data
    public TeradataObjectArrayWritable convert(String value) throws IOException {
        String[] valueFields = null;

        if (!customParse) {
            // String.split drops trailing empty strings. With separator "," the line "1,x,,"
            // yields two fields, not four, and takes the short-row path in convert(String[]).
            valueFields = value.split(separator);
        } else {
            valueFields = csvParser.parse(value);
        }

        return convert(valueFields);
    }

    public TeradataObjectArrayWritable convert(String[] valueFields) {
        int vlen = valueFields.length;

        // A row with at least as many fields as the source schema is indexed directly. A shorter
        // row has each position checked against its length.
        if (vlen >= sourceSchemaFieldCount) {
            for (int i = 0; i < sourceMappedFieldCount; ++i) {
                int position = sourceFieldMapping[i];
                objectArrayWritable.set(i, converters[i].convert(sourceFieldDataTypes[position].transform(valueFields[position])));
            }
        } else {
            for (int i = 0; i < sourceMappedFieldCount; ++i) {
                int position = sourceFieldMapping[i];
                if(position < vlen) {
                    objectArrayWritable.set(i, converters[i].convert(sourceFieldDataTypes[position].transform(valueFields[position])));
                } else {
                    // Positions past the end of the row convert as null. With 4 schema fields and
                    // vlen 2, the fields at positions 2 and 3 get converters[i].convert(null).
                    objectArrayWritable.set(i, converters[i].convert(null));
                }

            }
        }
        return objectArrayWritable;
    }

    // Convert TeradataObjectArrayWritable data to String data
    public String[] convertToStrings(TeradataObjectArrayWritable value, Configuration conf) {
        // Reads the writable at source positions and stores strings at target positions in the
        // shared textRecord. Positions not in the mapping keep whatever an earlier call left
        // there, which is null at first.
        for (int i = 0; i < targetMappedFieldCount; ++i) {
            int sourcePosition = sourceFieldMapping[i];
            int targetPosition = targetFieldMapping[i];

            Object object = converters[i].convert(value.get(sourcePosition));

            // A null result becomes the target type's configured null marker; any other result is
            // written with toString.
            textRecord[targetPosition] = (object == null)? targetFieldDataTypes[targetPosition].getNullString(): object.toString();
        }

        return textRecord;
    }


    public String convertToStrings(TeradataObjectArrayWritable value, Configuration conf, TeradataCSVPrinter csvPrinter) throws TeradataHadoopException {

        // One slot per target schema field, like textRecord, but a new array on each call.
        String[] objects = new String[targetSchemaFieldCount];

        for (int i = 0; i < targetMappedFieldCount; ++i) {
            int sourcePosition = sourceFieldMapping[i];
            int targetPosition = targetFieldMapping[i];

            Object object = converters[i].convert(value.get(sourcePosition));
            objects[targetPosition] = ((object == null)? targetFieldDataTypes[targetPosition].getNullString(): object.toString());
        }

        try {
            return csvPrinter.print(objects);
        } catch (IOException e) {
            // An IOException from the printer is rethrown as TeradataHadoopException with the same
            // message and cause.
            throw new TeradataHadoopException(e.getMessage(), e);
        }
    }

    public TeradataDataType[] getSourceFieldDataTypes() {
        return sourceFieldDataTypes;
    }

    public void setSourceFieldDataTypes(TeradataDataType[] sourceFieldDataTypes) {
        this.sourceFieldDataTypes = sourceFieldDataTypes;
    }

    public TeradataDataType[] getTargetFieldDataTypes() {
        return targetFieldDataTypes;
    }

    public void setTargetFieldDataTypes(TeradataDataType[] targetFieldDataTypes) {
        this.targetFieldDataTypes = targetFieldDataTypes;
    }
}
