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
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.serdeConstants;
import org.apache.hadoop.hive.serde2.lazy.ByteArrayRef;
import org.apache.hadoop.hive.serde2.lazy.LazyFactory;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazyStruct;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.Text;

/**
 * 
 * The Class TeradataHiveTextFileDataConverter extends TeradataHiveDataConverter to
 * handle text file hive tables whose SerDe is "LazySimpleSerDe"
 * 
 * 
 */
public class TeradataHiveTextFileDataConverter extends TeradataHiveDataConverter {

	protected Text text = null;

	protected List<Object> targetObjects = null;

	protected SerDe serde = null;

	private StructObjectInspector objectInspector = null;

	/**
	 * Static, so one parser is shared by every converter in the JVM. Each setupOutputMapping call
	 * replaces it, and convertToHiveRecord re-initializes it for every record, so its fields are
	 * valid only until the next call.
	 */
	protected static LazyStruct cachedLazyStruct = null;

	protected TeradataHiveDataType[] sourceFieldDataTypes = null;

	@Override
	public void setupInputMapping(Configuration conf) throws TeradataHadoopException {
		super.setupInputMapping(conf);

		// initialize an empty object data list
		targetObjects = new ArrayList<Object>();
		// One null slot per target schema field, so the list has its full size from the start.
		// With a field count of zero the list stays empty.
		for(int i = 0; i < targetSchemaFieldCount; i++) {
			targetObjects.add(null);
		}
		String targetTableSchema = TeradataConfiguration.getInputTargetTableSchema(conf);
		// get hive SerDe object
		this.serde = TeradataHiveSchemaUtils.initializeLazySimpleSerde(conf, targetTableSchema);
		// create StructObjectInspector only for target fields
		this.objectInspector = TeradataHiveSchemaUtils.createStructObjectInspector(targetTableSchema);
	}

	@Override
	public void setupOutputMapping(Configuration conf) throws TeradataHadoopException {
		super.setupOutputMapping(conf);

		// the source table rows are in TextFile format, and that is handled by this class
		// here need to get source field data types for further transforming object during row processing
		String sourceTableDescText = TeradataConfiguration.getOutputJobSourceTableDesc(conf);
		sourceFieldDataTypes = TeradataHiveSchemaUtils.lookupHiveDataTypes(sourceTableDescText);

		// create LazySimpleSerDe to get LazyStruct cachedLazyStruct, which can parse source record
		String sourceTableSchema = TeradataConfiguration.getOutputSourceTableSchema(conf).toLowerCase();
		// The lowercased source schema supplies the column names and types, in order, that the
		// source SerDe parses.
		List<String> columns = TeradataSchemaUtils.parseColumns(sourceTableSchema);
		List<String> columnNames = TeradataSchemaUtils.parseColumnNames(columns);
		List<String> columnTypes = TeradataSchemaUtils.parseColumnTypes(columns);

		Properties props = new Properties();
		props.setProperty(serdeConstants.LIST_COLUMNS, TeradataHiveUtils.listToString(columnNames));
		props.setProperty(serdeConstants.LIST_COLUMN_TYPES, TeradataHiveUtils.listToString(columnTypes));
		props.setProperty(serdeConstants.FIELD_DELIM, TeradataConfiguration.getOutputSeparator(conf));
		props.setProperty(serdeConstants.LINE_DELIM, TeradataConfiguration.getOutputLineSeparator(conf));
		// The Hive null-format key in the job configuration takes precedence over the connector's
		// null string. If both are null or empty, the property stays unset and the SerDe uses its
		// own default.
		String value = conf.get(serdeConstants.SERIALIZATION_NULL_FORMAT);
		if(value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.SERIALIZATION_NULL_FORMAT, value);
		} else {
			value = TeradataConfiguration.getNullString(conf);
			if(value != null && !value.isEmpty()) {
				props.setProperty(serdeConstants.SERIALIZATION_NULL_FORMAT, value);
			}
		}
		// Optional SerDe settings are copied only when present, and an empty value counts as
		// absent.
		value = conf.get(serdeConstants.SERIALIZATION_FORMAT);
		if(value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.SERIALIZATION_FORMAT, value);
		}
		value = conf.get(serdeConstants.COLLECTION_DELIM);
		if(value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.COLLECTION_DELIM, value);
		}
		value = conf.get(serdeConstants.MAPKEY_DELIM);
		if(value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.MAPKEY_DELIM, value);
		}
		value = conf.get(serdeConstants.SERIALIZATION_LAST_COLUMN_TAKES_REST);
		if(value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.SERIALIZATION_LAST_COLUMN_TAKES_REST, value);
		}
		value = conf.get(serdeConstants.ESCAPE_CHAR);
		if(value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.ESCAPE_CHAR, value);
		}
		// initialize the SerDe
		HiveConf hiveConf = new HiveConf(conf, SessionState.class);
		try {
			LazySimpleSerDe.SerDeParameters serdeParams = LazySimpleSerDe.initSerdeParams(hiveConf, props, this.getClass().getName());
			ObjectInspector cachedObjectInspector = LazyFactory.createLazyStructInspector(
					serdeParams.getColumnNames(), serdeParams.getColumnTypes(), 
					serdeParams.getSeparators(), serdeParams.getNullSequence(),
					serdeParams.isLastColumnTakesRest(), serdeParams.isEscaped(), serdeParams.getEscapeChar());
			// The cast holds because the inspector was built as a lazy struct inspector.
			cachedLazyStruct = (LazyStruct) LazyFactory.createLazyObject(cachedObjectInspector);
		} catch (SerDeException e) {
			throw new TeradataHiveSchemaException(e.getMessage(), e);
		}

		String targetTableDescText = TeradataConfiguration.getOutputJobTargetTableDesc(conf);
		int[] fieldTypes = TeradataSchemaUtils.lookupFieldsSQLDataTypes(targetTableDescText, targetFields);
		int[] fieldScales = TeradataSchemaUtils.lookupFieldsSQLDataScales(targetTableDescText, targetFields);
		// Sized by the number of mapped source fields. The null JDBC types and scales come from
		// the target table description for the target fields.
		objectArrayWritable = new TeradataObjectArrayWritable(sourceMappedFieldCount);
		objectArrayWritable.setNullJdbcTypes(fieldTypes);
		objectArrayWritable.setNullJdbcScales(fieldScales);
	}

	public Text convertToText(TeradataHiveRecord value) throws TeradataHiveSchemaException {

		// serialize to text data in output format
		try {
			// Requires setupInputMapping to have run, since it sets both the serde and the
			// target-field inspector.
			text = (Text)serde.serialize(value.getAll(), objectInspector);
		} catch (SerDeException e) {
			throw new TeradataHiveSchemaException(e.getMessage(), e);
		}
		// return serialized text object
		return text;
	}

	/**
	 * Requires setupOutputMapping to have run for some instance, since it sets the static parser
	 * and the source data types.
	 */
	public TeradataHiveRecord convertToHiveRecord(Text t) {
		ByteArrayRef byteArrayRef = new ByteArrayRef();
		// The backing array can be longer than the content, so the parse below is bounded by
		// getLength, not the array length.
		byteArrayRef.setData(t.getBytes());
		// use LazySerDe
		cachedLazyStruct.init(byteArrayRef, 0, t.getLength());
		TeradataHiveRecord record = new TeradataDefaultHiveRecord();
		// Partition columns are not parsed. For example, 5 schema fields with 2 partitions give
		// fields 0 to 2.
		int fieldCount = sourceSchemaFieldCount - sourcePartitionCount;
		for(int i = 0; i < fieldCount; i++) {
			// Copies each lazy field into a plain Java value, so the record keeps no reference
			// into the reused struct.
			Object object = sourceFieldDataTypes[i].transform(cachedLazyStruct.getField(i));
			record.add(object);
		}
		return record;
	}

}
