package com.pribedex.hive.data;

import com.pribedex.hadoop.data.TeradataDataConverter;
import com.pribedex.hadoop.datatype.TeradataDataTypeConverter;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hive.datatype.TeradataHiveDataType;
import com.pribedex.hive.utils.TeradataHiveSchemaUtils;

import org.apache.hadoop.conf.Configuration;

/**
 * Maps fields between Hive records and TeradataObjectArrayWritable using the source and target
 * table descriptors. Input and output setup each assign converters, so one instance serves one
 * direction.
 */
public class TeradataHiveDataConverter extends TeradataDataConverter {

    // field converters
    protected TeradataDataTypeConverter[] converters = null;

    // hive data types for target fields
    protected TeradataHiveDataType[] targetFieldDataTypes = null;

    // hive data types for source fields
    protected TeradataHiveDataType[] sourceFieldDataTypes = null;

    // partition data converters
    protected TeradataDataTypeConverter[] partitionColumnConverters = null;

    // source partition flag
    protected boolean partitioned = false;

    // source partition columns schema
    protected String sourcePartitionSchema = null;

    // source partition columns position
    protected int[] sourcePartitionMapping = null;

    // source partition count
    protected int sourcePartitionCount = 0;

    // target partition schema
    protected String targetPartitionSchema = null;

    // target partition columns position
    protected int[] targetPartitionMapping = null;

    // target partition count
    protected int targetPartitionCount = 0;

    // target non-partition field count need to map
    protected int targetMappedFieldCount = 0;

    // target schema field count
    protected int targetSchemaFieldCount = 0;

    @Override
    public void setupInputMapping(Configuration configuration) throws TeradataHadoopException {
        super.setupInputMapping(configuration);

        targetPartitionSchema = TeradataConfiguration.getInputTargetPartitionSchema(configuration);

        // calculate target partition mapping from target table descriptor
        targetPartitionMapping = TeradataSchemaUtils.getTablePartitionMapping(targetTableDescText,
                targetPartitionSchema);
        // Number of target partition columns found in the target descriptor.
        targetPartitionCount = targetPartitionMapping.length;

        // target field data types
        targetFieldDataTypes = TeradataHiveSchemaUtils.lookupHiveDataTypes(targetTableDescText);
        targetSchemaFieldCount = targetFieldDataTypes.length;

        // calculate data converters based on table descriptor of source and target table
        converters = TeradataHiveSchemaUtils.lookupInputMappingConverters(sourceTableDescText,
                targetTableDescText,
                sourceFields,
                targetFields);

        // One converter per mapped target field. convertToHiveRecord loops over exactly this many
        // pairs.
        targetMappedFieldCount = converters.length;
    }

    @Override
    public void setupOutputMapping(Configuration configuration) throws TeradataHadoopException {
        super.setupOutputMapping(configuration);

        sourcePartitionSchema = TeradataConfiguration.getOutputSourcePartitionSchema(configuration);
        // A null or blank partition schema leaves partitioned false. The partition pass in convert
        // is then skipped, and partitionColumnConverters stays null.
        if (sourcePartitionSchema != null && sourcePartitionSchema.trim().length() > 0) {
            // if has source partition column, partition data
            partitioned = true;
            // calculate source partition mapping from source table descriptor
            sourcePartitionMapping = TeradataSchemaUtils.getTablePartitionMapping(sourceTableDescText,
                    sourcePartitionSchema);
            sourcePartitionCount = sourcePartitionMapping.length;

            // calculate partition data converters
            TeradataTableDesc sourceSchemaDesc = TeradataSchemaUtils.tableDescFromText(sourceTableDescText);
            // Converter i applies to the source column at sourcePartitionMapping[i], so the two
            // arrays line up by index.
            partitionColumnConverters = TeradataSchemaUtils.lookupOutputPartitionMappingConverters(sourceSchemaDesc,
                    sourcePartitionMapping);
        }

        // source field data types
        sourceFieldDataTypes = TeradataHiveSchemaUtils.lookupHiveDataTypes(sourceTableDescText);
        sourceSchemaFieldCount = sourceFieldDataTypes.length;

        // calculate field converters
        converters = TeradataHiveSchemaUtils.lookupOutputMappingConverters(sourceTableDescText,
                targetTableDescText,
                sourceFields,
                targetFields);
        // One converter per mapped source field. This count sizes the output writable and bounds
        // the field loop in convert.
        sourceMappedFieldCount = converters.length;

        // calculate jdbc type and scale from target table descriptor
        int[] fieldTypes = TeradataSchemaUtils.lookupFieldsSQLDataTypes(targetTableDescText, targetFields);
        int[] fieldScales = TeradataSchemaUtils.lookupFieldsSQLDataScales(targetTableDescText, targetFields);

        // Sized to the mapped source fields, with the target fields' SQL types and scales set for
        // null values.
        objectArrayWritable = new TeradataObjectArrayWritable(sourceMappedFieldCount);
        objectArrayWritable.setNullJdbcTypes(fieldTypes);
        objectArrayWritable.setNullJdbcScales(fieldScales);
    }

    /**
     * Partition columns of the passed record are overwritten in place with their converted values
     * before the other fields are read. The same writable instance is returned on every call, and
     * each call overwrites it.
     */
    public TeradataObjectArrayWritable convert(TeradataHiveRecord record) {
        // partition
        if (partitioned) {
            for (int i = 0; i < sourcePartitionMapping.length; i++) {
                int sourcePosition = sourcePartitionMapping[i];
                record.set(sourcePosition, partitionColumnConverters[i].convert(record.get(sourcePosition)));
            }
        }

        // other fields
        for (int i = 0; i < sourceMappedFieldCount; i++) {
            // Output slot i is fed from record position sourceFieldMapping[i].
            int position = sourceFieldMapping[i];
            Object object = record.get(position);
            objectArrayWritable.set(i, converters[i].convert(object));
        }

        return objectArrayWritable;
    }

    /**
     * The new record starts with targetSchemaFieldCount null slots. Target fields outside the
     * mapping stay null.
     */
    public TeradataHiveRecord convertToHiveRecord(TeradataObjectArrayWritable value) {
        // create hive record
        TeradataHiveRecord record = new TeradataDefaultHiveRecord(targetSchemaFieldCount);

        for (int i = 0; i < targetMappedFieldCount; i++) {
            // Pair i copies source position sourceFieldMapping[i] into target position
            // targetFieldMapping[i]. For example, mappings {2,0} and {0,3} copy source 2 into
            // target 0 and source 0 into target 3.
            int sourcePosition = sourceFieldMapping[i];
            int targetPosition = targetFieldMapping[i];
            record.set(targetPosition, converters[i].convert(value.get(sourcePosition)));
        }

        return record;
    }

}
