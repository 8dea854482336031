/*
 * Converts rows between Avro GenericRecord and TeradataObjectArrayWritable, using per-field
 * converters chosen in a setup call. On input, setupInputMapping runs first, then each
 * convertToAvroRecord call writes into one record that the constructor built. On output,
 * setupOutputMapping runs first, then each convert call fills one shared writable. Both directions
 * return the same container on every call, so a caller that keeps a result must copy it before the
 * next conversion.
 */
package com.pribedex.hadoop.data;

import com.pribedex.hadoop.datatype.TeradataAvroDataType;
import com.pribedex.hadoop.datatype.TeradataDataTypeConverter;
import com.pribedex.hadoop.datatype.TeradataTypeDefinition;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hadoop.utils.TeradataAvroSchemaUtils;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;

import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.Schema.Field;
import org.apache.avro.generic.GenericRecord;
import org.apache.avro.generic.GenericRecordBuilder;
import org.apache.avro.mapreduce.AvroJob;
import org.apache.hadoop.conf.Configuration;

public class TeradataAvroDataConverter extends TeradataDataConverter {

    /**
     * One converter per mapped field, in mapping order. Its length becomes targetMappedFieldCount
     * on input and sourceMappedFieldCount on output.
     */
    protected TeradataDataTypeConverter[] converters = null;
    protected TeradataAvroDataType[] targetFieldDataTypes = null;
    protected int targetSchemaFieldCount = 0;
    protected int targetMappedFieldCount = 0;

    /**
     * Record built once and changed in place by convertToAvroRecord. Positions outside the mapping
     * keep the values set in the constructor.
     */
    protected GenericRecord record;
    protected List<Field> fields;

    public TeradataAvroDataConverter(Schema schema) {
        GenericRecordBuilder recordBuilder = new GenericRecordBuilder(schema);
        fields = schema.getFields();

        // Gives every field a starting value. A declared default is left to the builder, a
        // non-nullable field without a default gets the placeholder from AvroDefaultNullValue, and
        // a nullable field gets null.
        for (int i = 0; i < fields.size(); ++i) {
            Field field = fields.get(i);
            if (field.defaultValue() != null) {
                recordBuilder.clear(field);
            } else if (!TeradataAvroSchemaUtils.AvroSchemaIsNullable(field)) {
                recordBuilder.set(field, TeradataTypeDefinition.AvroDefaultNullValue(field.schema()));
            } else {
                recordBuilder.set(field, null);
            }
        }
        record = recordBuilder.build();
    }

    // For input
    public void setupInputMapping(Configuration conf) throws TeradataHadoopException {
        super.setupInputMapping(conf);
        // Note that target/source have been changed
        // source table would be the table in Teradata Database
        // target would be Avro data to convert to
        targetFieldDataTypes = TeradataAvroSchemaUtils.lookupAvroDataTypes(targetTableDescText);
        targetSchemaFieldCount = targetFieldDataTypes.length;

        // Input converters are matched against the Avro output key schema stored in the job
        // configuration, not the schema passed to the constructor.
        converters = TeradataAvroSchemaUtils.lookupInputMappingConverters(
                sourceTableDescText,
                targetTableDescText,
                sourceFields,
                targetFields,
                AvroJob.getOutputKeySchema(conf)
        );
        targetMappedFieldCount = converters.length;
    }

    // For output
    public void setupOutputMapping(Configuration conf ,Schema schema) throws TeradataHadoopException {
        super.setupOutputMapping(conf);
        // source would be the Avro data
        // target would be the table in Teradata Database
        targetFieldDataTypes = TeradataAvroSchemaUtils.lookupAvroDataTypes(targetTableDescText);
        targetSchemaFieldCount = targetFieldDataTypes.length;

        converters = TeradataAvroSchemaUtils.lookupOutputMappingConverters(
                sourceTableDescText,
                targetTableDescText,
                sourceFields,
                targetFields,
                schema
        );
        targetMappedFieldCount = converters.length;

        // Rebuilds the writable at the converter count, replacing the one super.setupOutputMapping
        // made from the earlier sourceMappedFieldCount. It then attaches the target JDBC types and
        // scales used for null values.
        int[] fieldTypes = TeradataSchemaUtils.lookupFieldsSQLDataTypes(targetTableDescText, targetFields);
        int[] fieldScales = TeradataSchemaUtils.lookupFieldsSQLDataScales(targetTableDescText, targetFields);

        sourceMappedFieldCount = converters.length;
        objectArrayWritable = new TeradataObjectArrayWritable(sourceMappedFieldCount);
        objectArrayWritable.setNullJdbcTypes(fieldTypes);
        objectArrayWritable.setNullJdbcScales(fieldScales);
    }

    // Convert TeradataObjectArrayWritable data to an Avro record
    public GenericRecord convertToAvroRecord(TeradataObjectArrayWritable value) {
        for (int i = 0; i < targetMappedFieldCount; ++i) {
            // Reads the writable at the source schema index and writes the Avro field at the
            // target schema index. Both mapping arrays line up with converters by index i.
            int sourcePosition = sourceFieldMapping[i];
            int targetPosition = targetFieldMapping[i];
            Object object = converters[i].convert(value.get(sourcePosition));

            // A null result for a column declared not nullable is replaced by that field's
            // placeholder, so no null is stored there.
            if (object == null && !converters[i].getTargetColumnSchema().isNullable()) {
                object = TeradataTypeDefinition.AvroDefaultNullValue(fields.get(targetPosition).schema());
            }

            record.put(targetPosition, object);
        }
        return record;
    }

    // Convert Avro data to TeradataObjectArrayWritable data
    public TeradataObjectArrayWritable convert(GenericRecord avroRecord) {
        for (int i = 0; i < sourceMappedFieldCount; i++) {
            // Avro fields are read by schema position, and writable slot i always holds the output
            // of converters[i].
            int position = sourceFieldMapping[i];
            objectArrayWritable.set(i, converters[i].convert(avroRecord.get(position)));
        }
        return objectArrayWritable;
    }
}
