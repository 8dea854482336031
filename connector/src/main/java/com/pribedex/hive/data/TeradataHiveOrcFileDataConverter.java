package com.pribedex.hive.data;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hive.datatype.TeradataHiveDataType;
import com.pribedex.hive.exception.TeradataHiveSchemaException;
import com.pribedex.hive.utils.TeradataHiveSchemaUtils;
import com.pribedex.hive.utils.TeradataHiveUtils;

import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.io.orc.OrcSerde;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorUtils;
import org.apache.hadoop.hive.serde2.objectinspector.StructField;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.ObjectWritable;
import org.apache.hadoop.io.Writable;

/**
 * Transform between hive record and teradata record for hive ORCFILE, the tables whose SerDe is
 * OrcSerde
 */
public class TeradataHiveOrcFileDataConverter extends TeradataHiveDataConverter {

	protected OrcSerde serde = null;

	// inspector of the hive record fields (standard java objects) for writing
	private StructObjectInspector objectInspector = null;

	// inspector of the rows read from ORC files
	private StructObjectInspector orcObjectInspector = null;

	private List<? extends StructField> orcFields = null;

	/**
	 * call super function setupInputMapping, then initialize the OrcSerde and the object
	 * inspector of the target table schema
	 */
	@Override
	public void setupInputMapping(Configuration configuration) throws TeradataHadoopException {
		super.setupInputMapping(configuration);

		String targetTableSchema = TeradataConfiguration.getInputTargetTableSchema(configuration);
		serde = initializeOrcSerde(configuration, targetTableSchema);
		objectInspector = TeradataHiveSchemaUtils.createStructObjectInspector(targetTableSchema);
	}

	/**
	 * call super function setupOutputMapping, then get the ORC row inspector of the source table
	 * schema
	 */
	@Override
	public void setupOutputMapping(Configuration configuration) throws TeradataHadoopException {
		super.setupOutputMapping(configuration);

		String sourceTableSchema = TeradataConfiguration.getOutputSourceTableSchema(configuration);
		try {
			orcObjectInspector = (StructObjectInspector) initializeOrcSerde(configuration, sourceTableSchema).getObjectInspector();
		} catch (SerDeException e) {
			throw new TeradataHiveSchemaException(e.getMessage(), e);
		}
		orcFields = orcObjectInspector.getAllStructFieldRefs();
	}

	protected static OrcSerde initializeOrcSerde(Configuration configuration, String schema) {
		List<String> columns = TeradataSchemaUtils.parseColumns(schema.toLowerCase());
		Properties props = new Properties();
		props.setProperty(serdeConstants.LIST_COLUMNS, TeradataHiveUtils.listToString(TeradataSchemaUtils.parseColumnNames(columns)));
		props.setProperty(serdeConstants.LIST_COLUMN_TYPES, TeradataHiveUtils.listToString(TeradataSchemaUtils.parseColumnTypes(columns)));
		OrcSerde orcSerde = new OrcSerde();
		orcSerde.initialize(configuration, props);
		return orcSerde;
	}

	/**
	 * serialize hive record into the row writable of the ORC writer
	 */
	public Writable convertToWritable(TeradataHiveRecord value) {
		return serde.serialize(value.getAll(), objectInspector);
	}

	/**
	 * convert an ORC row (held by the ObjectWritable) to Teradata hive record; partition columns
	 * are not read from the row
	 */
	public TeradataHiveRecord convertToHiveRecord(ObjectWritable value) {
		Object row = value.get();
		TeradataHiveRecord record = new TeradataDefaultHiveRecord();

		int fieldCount = sourceSchemaFieldCount - sourcePartitionCount;
		for (int i = 0; i < fieldCount; i++) {
			StructField field = orcFields.get(i);
			Object data = orcObjectInspector.getStructFieldData(row, field);
			TeradataHiveDataType dataType = sourceFieldDataTypes[i];
			// ORC holds maps, lists and structs as plain collections, not lazy binary objects
			if (dataType == TeradataHiveDataType.MAP || dataType == TeradataHiveDataType.ARRAY
					|| dataType == TeradataHiveDataType.STRUCT) {
				record.add(ObjectInspectorUtils.copyToStandardJavaObject(data, field.getFieldObjectInspector()));
			} else {
				record.add(dataType.transformWritable(data));
			}
		}
		return record;
	}
}
