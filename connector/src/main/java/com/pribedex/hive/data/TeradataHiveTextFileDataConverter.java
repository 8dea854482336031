/*
 * Converts rows between Hive text-file lines and the connector's Hive records, one direction per
 * setup method. setupInputMapping builds a LazySimpleSerDe and a struct inspector from the target
 * table schema, and convertToText uses both to turn a record's values into one Text line.
 * setupOutputMapping builds serde parameters from the source schema and configuration, plus one
 * reusable LazyStruct. convertToHiveRecord reloads that LazyStruct for each line and passes each
 * field through its source column's data type. Each convert method needs its matching setup call
 * to have run first.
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
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.lazy.ByteArrayRef;
import org.apache.hadoop.hive.serde2.lazy.LazyFactory;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazyStruct;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.io.Text;

/**
 * Transform between hive record and teradata record for hive TEXTFILE, the tables whose SerDe is
 * LazySimpleSerDe
 */
public class TeradataHiveTextFileDataConverter extends TeradataHiveDataConverter {

	/**
	 * Holds the most recent result of convertToText and is overwritten on every call.
	 */
	protected Text text = null;
	/**
	 * Sized in setupInputMapping to one null slot per target schema field.
	 */
	protected List<Object> targetObjects = null;
	protected SerDe serde = null;
	private StructObjectInspector objectInspector = null;
	/**
	 * Built by this converter's setupOutputMapping, so each converter parses with its own schema.
	 */
	protected LazyStruct cachedLazyStruct = null;
	
	/**
	 * One data type per source column, in column order; convertToHiveRecord reads them by field
	 * position.
	 */
	protected TeradataHiveDataType[] sourceFieldDataTypes = null;
	
	/**
	 * call super function setupInputMapping and Initialize object inspector
	 */
	@Override
	public void setupInputMapping(Configuration configuration) 
			throws TeradataHadoopException {
		super.setupInputMapping(configuration);
		
		targetObjects = new ArrayList<Object>();
		for (int i = 0; i < targetSchemaFieldCount; i++) {
			targetObjects.add(null);
		}
		
		// create lazysimpleSerde and init the serde params
		String targetTableSchema = TeradataConfiguration.getInputTargetTableSchema(configuration);
		// The serde and the inspector are both built from the same target schema string, so the
		// inspector passed to serialize matches the serde's column layout.
		serde = TeradataHiveSchemaUtils.initializeLazySimpleSerde(configuration, targetTableSchema);
		
		objectInspector = TeradataHiveSchemaUtils.createStructObjectInspector(targetTableSchema);
	}
	
	/**
	 * create LazyStruct
	 */
	@Override
	public void setupOutputMapping(Configuration configuration) 
			throws TeradataHadoopException {
		super.setupOutputMapping(configuration);
		
		// get sourceTypes
		String sourceTableDescText = TeradataConfiguration.getOutputJobSourceTableDesc(configuration);
		sourceFieldDataTypes = TeradataHiveSchemaUtils.lookupHiveDataTypes(sourceTableDescText);
		
		// get source columns
		String sourceTableSchema = TeradataConfiguration.getOutputSourceTableSchema(configuration).toLowerCase();
		List<String> columns = TeradataSchemaUtils.parseColumns(sourceTableSchema);
		List<String> columnNames = TeradataSchemaUtils.parseColumnNames(columns);
		List<String> columnTypes = TeradataSchemaUtils.parseColumnTypes(columns);

		Properties props = new Properties();
		props.setProperty(serdeConstants.LIST_COLUMNS, TeradataHiveUtils.listToString(columnNames));
		props.setProperty(serdeConstants.LIST_COLUMN_TYPES, TeradataHiveUtils.listToString(columnTypes));
		props.setProperty(serdeConstants.FIELD_DELIM, TeradataConfiguration.getOutputSeparator(configuration));
		props.setProperty(serdeConstants.LINE_DELIM, TeradataConfiguration.getOutputLineSeparator(configuration));

		// An explicit Hive null format in the configuration takes precedence, and the connector's
		// null string is the fallback. If both are missing or empty, the property stays unset and
		// the serde uses its own default.
		String value = configuration.get(serdeConstants.SERIALIZATION_NULL_FORMAT);
		if (value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.SERIALIZATION_NULL_FORMAT, value);
		} else {
			value = TeradataConfiguration.getNullString(configuration);
			if (value != null && !value.isEmpty()) {
				// similar to hive's serialization.null.format
				props.setProperty(serdeConstants.SERIALIZATION_NULL_FORMAT, value);
			}
		}

		// Each optional serde property below is copied only when it is set and non-empty, so the
		// serde otherwise keeps its defaults.
		value = configuration.get(serdeConstants.SERIALIZATION_FORMAT);
		if (value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.SERIALIZATION_FORMAT, value);
		}

		value = configuration.get(serdeConstants.COLLECTION_DELIM);
		if (value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.COLLECTION_DELIM, value);
		}

		value = configuration.get(serdeConstants.MAPKEY_DELIM);
		if (value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.MAPKEY_DELIM, value);
		}

		value = configuration.get(serdeConstants.SERIALIZATION_LAST_COLUMN_TAKES_REST);
		if (value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.SERIALIZATION_LAST_COLUMN_TAKES_REST, value);
		}

		value = configuration.get(serdeConstants.ESCAPE_CHAR);
		if (value != null && !value.isEmpty()) {
			props.setProperty(serdeConstants.ESCAPE_CHAR, value);
		}
		
		// Wrapping the job configuration lets initSerdeParams read Hive settings from the same
		// configuration.
		HiveConf hiveConf = new HiveConf(configuration, SessionState.class);
		// create LazyObject
		try {
			LazySimpleSerDe.SerDeParameters serdeParams = LazySimpleSerDe.initSerdeParams(hiveConf, props, this.getClass().getName());
			ObjectInspector cachedObjectInspector = LazyFactory.createLazyStructInspector(
					serdeParams.getColumnNames(), 
					serdeParams.getColumnTypes(), 
					serdeParams.getSeparators(), 
					serdeParams.getNullSequence(), 
					serdeParams.isLastColumnTakesRest(), 
					serdeParams.isEscaped(), 
					serdeParams.getEscapeChar());
			// A struct inspector yields a LazyStruct here; the cast depends on the inspector being
			// built as a struct inspector.
			cachedLazyStruct = (LazyStruct) LazyFactory.createLazyObject(cachedObjectInspector);
		} catch (SerDeException e) {
			// The SerDe failure is rethrown as the connector's schema exception, with the cause
			// kept.
			throw new TeradataHiveSchemaException(e.getMessage(), e);
		}
		
		// Init objectArrayWritable null data types and scales
		String targetTableDescText = TeradataConfiguration.getOutputJobTargetTableDesc(configuration);
		// JDBC types and scales of the target fields let the writable carry typed nulls for empty
		// values.
		int[] fieldTypes = TeradataSchemaUtils.lookupFieldsSQLDataTypes(targetTableDescText, targetFields);
		int[] fieldScales = TeradataSchemaUtils.lookupFieldsSQLDataScales(targetTableDescText, targetFields);

		objectArrayWritable = new TeradataObjectArrayWritable(sourceMappedFieldCount);
		objectArrayWritable.setNullJdbcTypes(fieldTypes);
		objectArrayWritable.setNullJdbcScales(fieldScales);
	}
	
	/**
	 * serialize hive record to text
	 */
	public Text convertToText(TeradataHiveRecord value) throws TeradataHiveSchemaException {
		try {
			// The record's values must follow the target table's column order, because the
			// inspector was built from the target schema.
			text = (Text) serde.serialize(value.getAll(), objectInspector);
		} catch (SerDeException e) {
			throw new TeradataHiveSchemaException(e.getMessage(), e);
		}
			
		return text;
				
	}

	/**
	 * convert to Teradata hive record
	 */
	public TeradataHiveRecord convertToHiveRecord(Text t) {
		// A Text's backing array can be longer than its content, which is why init below gets
		// t.getLength() rather than the array length.
		ByteArrayRef byteArrayRef = new ByteArrayRef();
	    byteArrayRef.setData(t.getBytes());
	    
	    // Re-initialising the cached struct points it at the new bytes, so the one instance is
	    // reused for every line and its fields are parsed only when read.
	    cachedLazyStruct.init(byteArrayRef, 0, t.getLength());
	    
	    TeradataHiveRecord record = new TeradataDefaultHiveRecord();
		// Partition columns are not read from the line. For example, 5 schema fields with 2
		// partition columns gives fieldCount 3, so only positions 0 to 2 are read.
		int fieldCount = this.sourceSchemaFieldCount - sourcePartitionCount;
	    
	    for (int i = 0; i < fieldCount; i++) {
	    	// The lazy field is converted into the value form the record stores, using the data
	    	// type of the source column at the same position.
	    	Object object = sourceFieldDataTypes[i].transform(cachedLazyStruct.getField(i));
	    	record.add(object);
	    }
	    
		return record;
	}
		
}
