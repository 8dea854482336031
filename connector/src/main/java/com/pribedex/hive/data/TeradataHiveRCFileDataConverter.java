/*
 * Converts rows between Hive's RCFile columnar byte form and TeradataHiveRecord, building on the
 * parent's field mappings and converters. setupInputMapping prepares a columnar SerDe and a struct
 * inspector from the target schema, and convertToBytesRefArrayWritable uses them to serialize a
 * record's field list. setupOutputMapping builds a lazily parsed ColumnarStruct from the source
 * schema and serde properties and keeps it in a static field. convertToHiveRecord rebinds that
 * struct to each incoming row and reads it column by column. Each conversion method depends on its
 * matching setup method having run first.
 */
package com.pribedex.hive.data;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hive.datatype.TeradataHiveDataType;
import com.pribedex.hive.exception.TeradataHiveSchemaException;
import com.pribedex.hive.utils.TeradataHiveSchemaUtils;
import com.pribedex.hive.utils.TeradataHiveUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.ql.session.SessionState;
import org.apache.hadoop.hive.serde2.ColumnProjectionUtils;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.columnar.BytesRefArrayWritable;
import org.apache.hadoop.hive.serde2.columnar.ColumnarStruct;
import org.apache.hadoop.hive.serde2.columnar.ColumnarStructBase;
import org.apache.hadoop.hive.serde2.lazy.LazyFactory;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;

/**
 * convert records between TeradataHiveRecord and BytesRefArrayWritable based on the table schemas
 */
public class TeradataHiveRCFileDataConverter extends TeradataHiveDataConverter {

    // BytesRefArrayWritable for output
    protected BytesRefArrayWritable bytesRefArrayWritable = null;

    // list object for converted target records
    protected List<Object> targetObjects = null;

    // ColumnarSerde for bytes serialization
    protected SerDe serde = null;

    /**
     * Built from the same target schema as serde, so the field list handed to serialize must
     * follow that column order.
     */
    private StructObjectInspector objectInspector = null;

    // Cached ColumnarStruct for resolving source table records
    protected static ColumnarStructBase cachedLazyStruct = null;

    // hive data types for source fields
    protected TeradataHiveDataType[] sourceFieldDataTypes = null;

    /**
     * {@inheritDoc}
     *
     * @throws TeradataHadoopException
     */
    @Override
    public void setupInputMapping(Configuration configuration) throws TeradataHadoopException {
        // The parent call must come first because it sets targetSchemaFieldCount, which sizes the
        // list below.
        super.setupInputMapping(configuration);

        // container for storing converted record
        targetObjects = new ArrayList<Object>();
        // One null slot per target schema column gives the list the target's full width from the
        // start.
        for (int i = 0; i < targetSchemaFieldCount; i++) {
            targetObjects.add(null);
        }

        String targetTableSchema = TeradataConfiguration.getInputTargetTableSchema(configuration);

        // initialize ColumnarSerde
        serde = TeradataHiveSchemaUtils.initializeColumnarSerde(configuration, targetTableSchema);

        // create ColumnarStruct ObjectInspector
        objectInspector = TeradataHiveSchemaUtils.createStructObjectInspector(targetTableSchema);
    }

    @Override
    public void setupOutputMapping(Configuration configuration) throws TeradataHadoopException {
        // The parent setup fills sourceSchemaFieldCount, sourcePartitionCount and
        // sourceMappedFieldCount, which convertToHiveRecord and the writable sizing below read.
        super.setupOutputMapping(configuration);

        // calculate hive data types
        String sourceTableDescText = TeradataConfiguration.getOutputJobSourceTableDesc(configuration);
        // This fills this class's own sourceFieldDataTypes, which is the array convertToHiveRecord
        // indexes, rather than the parent's field of the same name.
        sourceFieldDataTypes = TeradataHiveSchemaUtils.lookupHiveDataTypes(sourceTableDescText);

        // read schema from configuration
        String sourceTableSchema = TeradataConfiguration.getOutputSourceTableSchema(configuration);

        // parse column names and types from the source schema
        List<String> columns = TeradataSchemaUtils.parseColumns(sourceTableSchema.toLowerCase());
        // Names and types are split from the same lowercased column list, so index i in both lists
        // describes the same column.
        List<String> columnNames = TeradataSchemaUtils.parseColumnNames(columns);
        List<String> columnTypes = TeradataSchemaUtils.parseColumnTypes(columns);

        // create the properties for lazy struct
        Properties props = new Properties();
        // columns and columns.types are the keys LazySimpleSerDe.initSerdeParams reads to learn
        // the source column names and types.
        props.setProperty("columns", TeradataHiveUtils.listToString(columnNames));
        props.setProperty("columns.types", TeradataHiveUtils.listToString(columnTypes));

        // get customized serde properties
        String value = configuration.get("serialization.null.format");
        // A serialization.null.format set in the job configuration wins; the connector's null
        // string is only a fallback, and with neither set the property stays absent.
        if (value != null && !value.isEmpty()) {
            props.setProperty("serialization.null.format", value);
        } else {
            // get null-string from TDCH user input
            value = TeradataConfiguration.getNullString(configuration);
            if (value != null && !value.isEmpty()) {
                props.setProperty("serialization.null.format", value);
            }
        }

        // Each remaining serde property is copied only when present and non-empty; otherwise the
        // serde's own default applies.
        value = configuration.get("serialization.format");
        if (value != null && !value.isEmpty()) {
            props.setProperty("serialization.format", value);
        }

        value = configuration.get("colelction.delim");
        if (value != null && !value.isEmpty()) {
            props.setProperty("colelction.delim", value);
        }

        value = configuration.get("mapkey.delim");
        if (value != null && !value.isEmpty()) {
            props.setProperty("mapkey.delim", value);
        }

        value = configuration.get("serialization.last.column.takes.rest");
        if (value != null && !value.isEmpty()) {
            props.setProperty("serialization.last.column.takes.rest", value);
        }

        value = configuration.get("escape.delim");
        if (value != null && !value.isEmpty()) {
            props.setProperty("escape.delim", value);
        }

        HiveConf hiveConf = new HiveConf(configuration, SessionState.class);

        try {
            LazySimpleSerDe.SerDeParameters serdeParams = LazySimpleSerDe
                    .initSerdeParams(hiveConf, props, this.getClass().getName());

            // create a lazy struct
            ObjectInspector cachedObjectInspector = LazyFactory.createColumnarStructInspector(
                    serdeParams.getColumnNames(),
                    serdeParams.getColumnTypes(),
                    serdeParams.getSeparators(),
                    serdeParams.getNullSequence(),
                    serdeParams.isEscaped(),
                    serdeParams.getEscapeChar());

            // Holds the column indexes to materialize; columns left out of this list are not
            // parsed by the ColumnarStruct.
            List<Integer> notSkipIDs = ColumnProjectionUtils.getReadColumnIDs(hiveConf);
            // Since Hive 0.13 an empty id list skips every column; reading all is a flag of its own.
            if (ColumnProjectionUtils.isReadAllColumns(hiveConf)) {
                // For five source columns this rebuilds the list as [0, 1, 2, 3, 4], so every
                // column is read.
                notSkipIDs = new ArrayList<Integer>();
                for (int i = 0; i < serdeParams.getColumnNames().size(); i++) {
                    notSkipIDs.add(i);
                }
            }
            // Because the field is static, this struct is shared by every converter instance in
            // the JVM, and the latest setupOutputMapping call replaces it.
            cachedLazyStruct = new ColumnarStruct(cachedObjectInspector, notSkipIDs, serdeParams.getNullSequence());

        } catch (SerDeException e) {
            throw new TeradataHiveSchemaException(e.getMessage(), e);
        }

        // calculate jdbc type and scale from target table descriptor
        String targetTableDescText = TeradataConfiguration.getOutputJobTargetTableDesc(configuration);
        int[] fieldTypes = TeradataSchemaUtils.lookupFieldsSQLDataTypes(targetTableDescText, targetFields);
        int[] fieldScales = TeradataSchemaUtils.lookupFieldsSQLDataScales(targetTableDescText, targetFields);

        // This replaces the writable the parent setup created, sizing it to the mapped source
        // field count and giving it per-field JDBC types and scales from the target descriptor.
        objectArrayWritable = new TeradataObjectArrayWritable(sourceMappedFieldCount);
        objectArrayWritable.setNullJdbcTypes(fieldTypes);
        objectArrayWritable.setNullJdbcScales(fieldScales);
    }

    /**
     * serialize the hive record into a BytesRefArrayWritable
     *
     * @throws TeradataHiveSchemaException
     */
    public BytesRefArrayWritable convertToBytesRefArrayWritable(TeradataHiveRecord value) throws TeradataHiveSchemaException {
        try {
            // This must run after setupInputMapping; the record's live field list is serialized
            // with the target-schema inspector, so its order and width must match the target
            // columns.
            bytesRefArrayWritable = (BytesRefArrayWritable) serde
                    .serialize(value.getAll(), objectInspector);
        } catch (SerDeException e) {
            throw new TeradataHiveSchemaException(e.getMessage(), e);
        }

        return bytesRefArrayWritable;
    }

    /**
     * resolve the non-partition fields of a BytesRefArrayWritable into a hive record
     */
    public TeradataHiveRecord convertToHiveRecord(BytesRefArrayWritable value) {
        // Rebinds the shared struct to this row's bytes; fields are parsed lazily when getField is
        // called, so setupOutputMapping must have run first.
        cachedLazyStruct.init(value);
        // create hive record
        TeradataHiveRecord record = new TeradataDefaultHiveRecord();

        // Only the leading non-partition columns are read: with 10 schema fields and 2 partition
        // columns, fields 0 to 7 are read, while an unpartitioned source keeps
        // sourcePartitionCount at 0 and reads all fields.
        int fieldCount = sourceSchemaFieldCount - sourcePartitionCount;

        for (int i = 0; i < fieldCount; i++) {
            // Each lazy value is turned into a plain object by the Hive data type of the same
            // source column, then appended in column order.
            Object object = sourceFieldDataTypes[i].transform(cachedLazyStruct.getField(i));
            record.add(object);
        }

        return record;
    }

}
