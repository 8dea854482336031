/*
 * Maps between JDBC column types and Hive: Hive type names and TeradataHiveDataType values for
 * table description columns, SerDe and struct inspector setup from a Hive schema text, and the
 * choice of value converters for import and export. Schema text is split by
 * TeradataSchemaUtils.parseColumns, then parseColumnNames and parseColumnTypes give lists paired
 * by position; getColumnsProperties feeds both SerDe initializers. Converter lookup resolves field
 * names to column indices in both table descriptions, pairs them by position, and dispatches on
 * the source type, then on the target type through per-family helpers. A pair with no converter
 * fails with a schema exception instead of returning null, and the input flag picks which value
 * types the source side is taken to deliver.
 */
package com.pribedex.hive.utils;

import com.pribedex.hadoop.datatype.TeradataDataTypeConverter;
import com.pribedex.hadoop.datatype.TeradataTypeDefinition;
import com.pribedex.hadoop.db.TeradataColumnDesc;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSchemaException;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hive.datatype.TeradataHiveDataType;
import com.pribedex.hive.exception.TeradataHiveSchemaException;

import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.ql.io.RCFileOutputFormat;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.SerDe;
import org.apache.hadoop.hive.serde2.SerDeException;
import org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspector;
import org.apache.hadoop.hive.serde2.objectinspector.ObjectInspectorFactory;
import org.apache.hadoop.hive.serde2.objectinspector.StructObjectInspector;
import org.apache.hadoop.hive.serde2.typeinfo.TypeInfoUtils;

/**
 * Hive schema helpers: Hive data types of a table description, the SerDes and the struct object
 * inspector for a Hive schema text ("name type,name type"), and the field converters between
 * database columns and Hive columns.
 */
public class TeradataHiveSchemaUtils {

	/**
	 * One Hive data type per column of the table description, in column order.
	 */
	public static TeradataHiveDataType[] lookupHiveDataTypes(String tableDescText) {
		// The text is parsed into a table description, and the result array follows its column
		// order.
		TeradataTableDesc tableDesc = TeradataSchemaUtils.tableDescFromText(tableDescText);
		TeradataColumnDesc[] columnDescs = tableDesc.getColumns();

		TeradataHiveDataType[] fieldDataTypes = new TeradataHiveDataType[columnDescs.length];
		for (int i = 0; i < columnDescs.length; i++) {
			// Only the JDBC type decides; size, precision and format are ignored, and types with
			// no case below, such as REAL, CHAR, DECIMAL or DATE, give OTHER.
			fieldDataTypes[i] = lookupHiveDataTypeByType(columnDescs[i].getType());
		}
		return fieldDataTypes;
	}

	/**
	 * Hive column type name for a JDBC type, e.g. INTEGER gives "INT" and DECIMAL gives "STRING";
	 * types Hive cannot hold as such become STRING.
	 */
	public static String lookupHiveDataType(int type) {
		// This name mapping and lookupHiveDataTypeByType are kept apart, so they can disagree:
		// REAL gives "DOUBLE" here but OTHER there, and VARBINARY gives "BINARY" here but OTHER
		// there.
		switch (type) {
			case Types.BIGINT:		return "BIGINT";
			case Types.INTEGER:		return "INT";
			case Types.SMALLINT:	return "SMALLINT";
			case Types.TINYINT:		return "TINYINT";
			// All three floating types become DOUBLE, so a single-precision column is widened in
			// Hive.
			case Types.FLOAT:
			case Types.REAL:
			case Types.DOUBLE:		return "DOUBLE";
			case Types.BOOLEAN:		return "BOOLEAN";
			case Types.TIMESTAMP:	return "TIMESTAMP";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.BLOB:		return "BINARY";
			// DECIMAL, NUMERIC, CHAR, VARCHAR, DATE, TIME, CLOB and any other code fall through to
			// STRING.
			default:				return "STRING";
		}
	}

	protected static TeradataHiveDataType lookupHiveDataTypeByType(int type) {
		switch (type) {
			case Types.BOOLEAN:		return TeradataHiveDataType.BOOLEAN;
			case Types.INTEGER:		return TeradataHiveDataType.INTEGER;
			case Types.BIGINT:		return TeradataHiveDataType.BIGINT;
			case Types.SMALLINT:	return TeradataHiveDataType.SMALLINT;
			case Types.TINYINT:		return TeradataHiveDataType.TINYINT;
			case Types.FLOAT:		return TeradataHiveDataType.FLOAT;
			case Types.BINARY:		return TeradataHiveDataType.BINARY;
			case Types.TIMESTAMP:	return TeradataHiveDataType.TIMESTAMP;
			case Types.VARCHAR:		return TeradataHiveDataType.STRING;
			case Types.DOUBLE:		return TeradataHiveDataType.DOUBLE;
			// These TeradataTypeDefinition codes share one switch with java.sql.Types constants,
			// so a code equal to any other case label would not compile.
			case TeradataTypeDefinition.TYPE_MAP:	return TeradataHiveDataType.MAP;
			case TeradataTypeDefinition.TYPE_ARRAY:	return TeradataHiveDataType.ARRAY;
			case TeradataTypeDefinition.TYPE_STRUCT:	return TeradataHiveDataType.STRUCT;
			default:				return TeradataHiveDataType.OTHER;
		}
	}

	/**
	 * LazySimpleSerDe for the Hive schema, writing fields with the input separator and the null
	 * string.
	 */
	public static SerDe initializeLazySimpleSerde(Configuration configuration, String schema) throws TeradataHadoopException {
		try {
			LazySimpleSerDe serde = new LazySimpleSerDe();
			// The properties are read from the configuration at this moment; a separator or null
			// string set later does not reach this SerDe.
			serde.initialize(configuration, getTextSerdeProperties(configuration, schema));
			return serde;
		} catch (SerDeException e) {
			// The SerDeException is rethrown as TeradataHiveSchemaException, keeping its message
			// and cause.
			throw new TeradataHiveSchemaException(e.getMessage(), e);
		}
	}

	/**
	 * ColumnarSerDe for the Hive schema. The RCFile column count is set in the configuration too,
	 * as RCFile writers made from it need it.
	 */
	public static SerDe initializeColumnarSerde(Configuration configuration, String schema) throws TeradataHadoopException {
		// The column count is taken from the schema as given; letter case does not change how many
		// columns there are.
		List<String> columnNames = TeradataSchemaUtils.parseColumnNames(TeradataSchemaUtils.parseColumns(schema));
		// Set before the SerDe is built: for "id int,name string" the column number is 2.
		RCFileOutputFormat.setColumnNumber(configuration, columnNames.size());
		try {
			ColumnarSerDe serde = new ColumnarSerDe();
			// Only column names and types go in; unlike the text SerDe, no separator or null
			// string is given.
			serde.initialize(configuration, getColumnsProperties(schema));
			return serde;
		} catch (SerDeException e) {
			throw new TeradataHiveSchemaException(e.getMessage(), e);
		}
	}

	/**
	 * Struct inspector over standard Java objects (Integer, String, Timestamp, byte[], List, Map,
	 * ...) with one field per column of the Hive schema.
	 */
	public static StructObjectInspector createStructObjectInspector(String schema) {
		// The schema is parsed in its own case here, and names and types are lowercased one by one
		// below: "ID INT,Name STRING" gives fields id and name with types int and string.
		List<String> columns = TeradataSchemaUtils.parseColumns(schema);
		List<String> columnNames = TeradataSchemaUtils.parseColumnNames(columns);
		List<String> columnTypes = TeradataSchemaUtils.parseColumnTypes(columns);

		List<ObjectInspector> fieldInspectors = new ArrayList<ObjectInspector>();
		for (String columnType : columnTypes) {
			// Lowercasing first means "INT" and "int" yield the same inspector.
			fieldInspectors.add(TypeInfoUtils.getStandardJavaObjectInspectorFromTypeInfo(
					TypeInfoUtils.getTypeInfoFromTypeString(columnType.toLowerCase())));
		}
		List<String> fieldNames = new ArrayList<String>();
		for (String columnName : columnNames) {
			fieldNames.add(columnName.toLowerCase());
		}
		// Field order follows schema order; the name and inspector lists must have the same
		// length, which holds when both parsers return one entry per column.
		return ObjectInspectorFactory.getStandardStructObjectInspector(fieldNames, fieldInspectors);
	}

	/**
	 * "columns" and "columns.types" of a Hive schema text, lowercased as Hive keeps them.
	 */
	static Properties getColumnsProperties(String schema) {
		// The whole text is lowercased before parsing, so "ID INT,Name STRING" yields columns id
		// and name with types int and string.
		List<String> columns = TeradataSchemaUtils.parseColumns(schema.toLowerCase());
		Properties props = new Properties();
		// TeradataHiveUtils.listToString joins each list into the single property value the SerDe
		// reads.
		props.setProperty(serdeConstants.LIST_COLUMNS, TeradataHiveUtils.listToString(TeradataSchemaUtils.parseColumnNames(columns)));
		props.setProperty(serdeConstants.LIST_COLUMN_TYPES, TeradataHiveUtils.listToString(TeradataSchemaUtils.parseColumnTypes(columns)));
		return props;
	}

	/**
	 * Text SerDe settings of an import: the columns, the input separator as field delimiter and
	 * the null string (when set) as null format. A table the import creates gets the same ones.
	 */
	static Properties getTextSerdeProperties(Configuration configuration, String schema) {
		Properties props = getColumnsProperties(schema);
		// The same separator is set under both keys, so whichever the SerDe consults gives the
		// same delimiter.
		props.setProperty(serdeConstants.FIELD_DELIM, TeradataConfiguration.getInputSeparator(configuration));
		props.setProperty(serdeConstants.SERIALIZATION_FORMAT, TeradataConfiguration.getInputSeparator(configuration));
		String nullString = TeradataConfiguration.getNullString(configuration);
		// A null or empty null string leaves the SerDe's own null format in place.
		if (nullString != null && !nullString.isEmpty()) {
			props.setProperty(serdeConstants.SERIALIZATION_NULL_FORMAT, nullString);
		}
		return props;
	}

	/**
	 * Converters from database values to Hive values, one per mapped field pair.
	 */
	public static TeradataDataTypeConverter[] lookupInputMappingConverters(String sourceTableDescText, String targetTableDescText,
			String[] sourceFields, String[] targetFields) throws TeradataHadoopException {
		// With input true, SMALLINT and TINYINT sources use the integer converters and FLOAT
		// sources the double converters.
		return lookupMappingConverters(sourceTableDescText, targetTableDescText, sourceFields, targetFields, true);
	}

	/**
	 * Converters from Hive values to database values, one per mapped field pair.
	 */
	public static TeradataDataTypeConverter[] lookupOutputMappingConverters(String sourceTableDescText, String targetTableDescText,
			String[] sourceFields, String[] targetFields) throws TeradataHadoopException {
		// With input false, SMALLINT, TINYINT and FLOAT sources use the short, tiny-int and float
		// converters, and DECIMAL, NUMERIC and DATE sources go through the string converters.
		return lookupMappingConverters(sourceTableDescText, targetTableDescText, sourceFields, targetFields, false);
	}

	protected static TeradataDataTypeConverter[] lookupMappingConverters(String sourceTableDescText, String targetTableDescText,
			String[] sourceFields, String[] targetFields, boolean input) throws TeradataHadoopException {
		// The descriptions supply column metadata; the mapping lookups below work on the same
		// texts by field name.
		TeradataTableDesc sourceTableDesc = TeradataSchemaUtils.tableDescFromText(sourceTableDescText);
		TeradataTableDesc targetTableDesc = TeradataSchemaUtils.tableDescFromText(targetTableDescText);

		// Each field name becomes a column index in its own table, so field list order, not table
		// column order, decides the pairs.
		int[] sourceMappings = TeradataSchemaUtils.lookupMappingFromTableDescText(sourceTableDescText, sourceFields);
		int[] targetMappings = TeradataSchemaUtils.lookupMappingFromTableDescText(targetTableDescText, targetFields);

		// Fields are paired by position, so both lists must resolve to the same count.
		if (sourceMappings.length != targetMappings.length) {
			// For example, three source fields against two target fields fail here before any
			// converter is built.
			throw new TeradataHadoopSchemaException(14009);
		}

		TeradataDataTypeConverter[] converters = new TeradataDataTypeConverter[sourceMappings.length];
		for (int i = 0; i < sourceMappings.length; i++) {
			// Converter i turns values of source column sourceMappings[i] into target column
			// targetMappings[i].
			converters[i] = lookupDataTypeConverter(sourceTableDesc.getColumn(sourceMappings[i]),
					targetTableDesc.getColumn(targetMappings[i]), input);
		}
		return converters;
	}

	/**
	 * On input the source values are what the database driver returns (Integer for INTEGER,
	 * SMALLINT and TINYINT, Double for FLOAT), the target is a Hive column. On output the source
	 * values are what TeradataHiveDataType gives for a Hive column (Short, Byte, Float, ...; the
	 * text of a decimal or date).
	 */
	protected static TeradataDataTypeConverter lookupDataTypeConverter(TeradataColumnDesc sourceColumnSchema,
			TeradataColumnDesc targetColumnSchema, boolean input) throws TeradataHadoopException {
		// Helpers return null for a target they do not handle; the null check after the switch
		// turns that into one error for all cases.
		int sourceType = sourceColumnSchema.getType();
		int targetType = targetColumnSchema.getType();
		// Text-like targets are the fallback: most source families that have no typed match still
		// convert into CHAR, VARCHAR, LONGVARCHAR or CLOB.
		boolean stringTarget = targetType == Types.VARCHAR || targetType == Types.CHAR
				|| targetType == Types.LONGVARCHAR || targetType == Types.CLOB;

		TeradataDataTypeConverter converter = null;
		switch (sourceType) {
			case Types.SMALLINT:
				// Integer values on input, Short on output, so different helper families.
				converter = input ? lookupIntegerConverter(targetType) : lookupShortConverter(targetType);
				break;
			case Types.TINYINT:
				// The same split as SMALLINT, with Byte values on output.
				converter = input ? lookupIntegerConverter(targetType) : lookupTinyIntConverter(targetType);
				break;
			case Types.INTEGER:
				converter = lookupIntegerConverter(targetType);
				break;
			case Types.BIGINT:
				converter = lookupLongConverter(targetType);
				break;
			case Types.FLOAT:
				converter = input ? lookupDoubleConverter(targetType) : lookupFloatConverter(targetType);
				break;
			case Types.REAL:
			case Types.DOUBLE:
				// REAL and DOUBLE use the double converters in both directions.
				converter = lookupDoubleConverter(targetType);
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Hive decimals are read as their text
				converter = input ? lookupBigDecimalConverter(targetType) : lookupStringConverter(targetType, sourceColumnSchema, input);
				break;
			case Types.BOOLEAN:
				converter = lookupBooleanConverter(targetType);
				break;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
				// On output with a source format, a DATE, TIME or TIMESTAMP target gets the
				// WithFormat converter.
				converter = lookupStringConverter(targetType, sourceColumnSchema, input);
				break;
			case Types.DATE:
				// Hive dates are read as their text
				if (!input) {
					// The break skips the input-only switch below.
					converter = lookupStringConverter(targetType, sourceColumnSchema, input);
					break;
				}
				switch (targetType) {
					case Types.BIGINT:		converter = new TeradataDataTypeConverter.DateToLong(); break;
					case Types.DATE:		converter = new TeradataDataTypeConverter.DateToDate(); break;
					case Types.TIMESTAMP:	converter = new TeradataDataTypeConverter.DateToTimestamp(); break;
					// Only text-like targets get DateToString; DATE into INTEGER, for example,
					// leaves the converter null and fails below.
					default: if (stringTarget) converter = new TeradataDataTypeConverter.DateToString();
				}
				break;
			case Types.TIME:
				// Handled the same in both directions: only a TIME target or a text target.
				switch (targetType) {
					case Types.TIME:		converter = new TeradataDataTypeConverter.TimeToTime(); break;
					default: if (stringTarget) converter = new TeradataDataTypeConverter.TimeToString();
				}
				break;
			case Types.TIMESTAMP:
				switch (targetType) {
					// BIGINT, DATE, TIME and TIMESTAMP targets each have their own converter; any
					// other target needs to be text.
					case Types.BIGINT:		converter = new TeradataDataTypeConverter.TimestampToLong(); break;
					case Types.DATE:		converter = new TeradataDataTypeConverter.TimestampToDate(); break;
					case Types.TIME:		converter = new TeradataDataTypeConverter.TimestampToTime(); break;
					case Types.TIMESTAMP:	converter = new TeradataDataTypeConverter.TimestampToTimestamp(); break;
					default: if (stringTarget) converter = new TeradataDataTypeConverter.TimestampToString();
				}
				break;
			case Types.BINARY:
			case Types.VARBINARY:
				switch (targetType) {
					case Types.BINARY:
					case Types.VARBINARY:
					// Any binary-like target, including BLOB, copies the bytes through
					// BinaryToBinary.
					case Types.BLOB:		converter = new TeradataDataTypeConverter.BinaryToBinary(); break;
					default: if (stringTarget) converter = new TeradataDataTypeConverter.BinaryToString();
				}
				break;
			case Types.BLOB:
				switch (targetType) {
					// A BLOB source reaches only BINARY among binary targets; VARBINARY or BLOB
					// targets fail unless text.
					case Types.BINARY:		converter = new TeradataDataTypeConverter.BlobToBinary(); break;
					default: if (stringTarget) converter = new TeradataDataTypeConverter.BlobToString();
				}
				break;
			case Types.CLOB:
				// CLOB, interval and period sources accept only text targets.
				if (stringTarget) converter = new TeradataDataTypeConverter.ClobToString();
				break;
			case TeradataTypeDefinition.TYPE_INTERVAL:
				if (stringTarget) converter = new TeradataDataTypeConverter.IntervalToString();
				break;
			case TeradataTypeDefinition.TYPE_PERIOD:
				if (stringTarget) converter = new TeradataDataTypeConverter.PeriodToString();
				break;
			case TeradataTypeDefinition.TYPE_MAP:
			case TeradataTypeDefinition.TYPE_ARRAY:
			case TeradataTypeDefinition.TYPE_STRUCT:
				// Hive maps, arrays and structs go into a text column as JSON.
				if (stringTarget) converter = new TeradataDataTypeConverter.ObjectToJsonString();
				break;
			default:
				// Any other source code, such as OTHER-like types, goes only into text through
				// ObjectToString.
				if (stringTarget) converter = new TeradataDataTypeConverter.ObjectToString();
		}
		if (converter == null) {
			// The message names both columns, e.g. " for c1 to c2" appended to the error for code
			// 14007.
			throw new TeradataHadoopSchemaException(14007, " for " + sourceColumnSchema.getName() + " to " + targetColumnSchema.getName());
		}
		// Both column descriptions are attached to the new converter after it is chosen, so it has
		// them when converting.
		converter.setSourceColumnSchema(sourceColumnSchema);
		converter.setTargetColumnSchema(targetColumnSchema);
		return converter;
	}

	/**
	 * Used for INTEGER in both directions and for SMALLINT and TINYINT on input; unlike the long
	 * helper, it has no DATE or TIMESTAMP target, so INTEGER into TIMESTAMP fails.
	 */
	private static TeradataDataTypeConverter lookupIntegerConverter(int targetType) {
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.IntegerToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.IntegerToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.IntegerToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.IntegerToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.IntegerToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.IntegerToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.IntegerToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.IntegerToBoolean();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.IntegerToString();
			default:				return null;
		}
	}

	/**
	 * Output only, for Short values from a Hive SMALLINT column.
	 */
	private static TeradataDataTypeConverter lookupShortConverter(int targetType) {
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.ShortToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.ShortToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.ShortToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.ShortToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.ShortToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.ShortToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.ShortToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.ShortToBoolean();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.ShortToString();
			default:				return null;
		}
	}

	/**
	 * Output only, for Byte values from a Hive TINYINT column.
	 */
	private static TeradataDataTypeConverter lookupTinyIntConverter(int targetType) {
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.TinyIntToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.TinyIntToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.TinyIntToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.TinyIntToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.TinyIntToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.TinyIntToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.TinyIntToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.TinyIntToBoolean();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.TinyIntToString();
			default:				return null;
		}
	}

	/**
	 * BIGINT in both directions; the only numeric helper that reaches DATE and TIMESTAMP, e.g.
	 * BIGINT into TIMESTAMP gets LongToTimestamp.
	 */
	private static TeradataDataTypeConverter lookupLongConverter(int targetType) {
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.LongToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.LongToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.LongToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.LongToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.LongToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.LongToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.LongToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.LongToBoolean();
			case Types.DATE:		return new TeradataDataTypeConverter.LongToDate();
			case Types.TIMESTAMP:	return new TeradataDataTypeConverter.LongToTimestamp();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.LongToString();
			default:				return null;
		}
	}

	/**
	 * Output only, for Float values from a Hive FLOAT column.
	 */
	private static TeradataDataTypeConverter lookupFloatConverter(int targetType) {
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.FloatToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.FloatToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.FloatToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.FloatToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.FloatToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.FloatToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.FloatToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.FloatToBoolean();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.FloatToString();
			default:				return null;
		}
	}

	/**
	 * FLOAT on input, REAL and DOUBLE in both directions.
	 */
	private static TeradataDataTypeConverter lookupDoubleConverter(int targetType) {
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.DoubleToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.DoubleToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.DoubleToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.DoubleToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.DoubleToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.DoubleToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.DoubleToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.DoubleToBoolean();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.DoubleToString();
			default:				return null;
		}
	}

	/**
	 * Input only, for DECIMAL and NUMERIC database columns.
	 */
	private static TeradataDataTypeConverter lookupBigDecimalConverter(int targetType) {
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.BigDecimalToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.BigDecimalToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.BigDecimalToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.BigDecimalToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.BigDecimalToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.BigDecimalToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.BigDecimalToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.BigDecimalToBoolean();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.BigDecimalToString();
			default:				return null;
		}
	}

	/**
	 * BOOLEAN in both directions, into any numeric, boolean or text target.
	 */
	private static TeradataDataTypeConverter lookupBooleanConverter(int targetType) {
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.BooleanToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.BooleanToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.BooleanToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.BooleanToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.BooleanToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.BooleanToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.BooleanToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.BooleanToBoolean();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.BooleanToString();
			default:				return null;
		}
	}

	/**
	 * Dates and times in text are parsed with the source column's format when it has one (output
	 * only, as on the HDFS path).
	 */
	private static TeradataDataTypeConverter lookupStringConverter(int targetType, TeradataColumnDesc sourceColumnSchema, boolean input) {
		// For example, on output a VARCHAR source with a non-empty format into a DATE target gets
		// StringToDateWithFormat; on input, or with an empty format, StringToDate.
		boolean withFormat = !input && sourceColumnSchema.getFormat() != null && sourceColumnSchema.getFormat().length() > 0;
		switch (targetType) {
			case Types.BIGINT:		return new TeradataDataTypeConverter.StringToLong();
			case Types.INTEGER:		return new TeradataDataTypeConverter.StringToInteger();
			case Types.SMALLINT:	return new TeradataDataTypeConverter.StringToShort();
			case Types.TINYINT:		return new TeradataDataTypeConverter.StringToTinyInt();
			case Types.FLOAT:		return new TeradataDataTypeConverter.StringToFloat();
			case Types.REAL:
			case Types.DOUBLE:		return new TeradataDataTypeConverter.StringToDouble();
			case Types.DECIMAL:
			case Types.NUMERIC:		return new TeradataDataTypeConverter.StringToBigDecimal();
			case Types.BOOLEAN:		return new TeradataDataTypeConverter.StringToBoolean();
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return new TeradataDataTypeConverter.StringToString();
			case Types.DATE:		return withFormat ? new TeradataDataTypeConverter.StringToDateWithFormat() : new TeradataDataTypeConverter.StringToDate();
			case Types.TIME:		return withFormat ? new TeradataDataTypeConverter.StringToTimeWithFormat() : new TeradataDataTypeConverter.StringToTime();
			case Types.TIMESTAMP:	return withFormat ? new TeradataDataTypeConverter.StringToTimestampWithFormat() : new TeradataDataTypeConverter.StringToTimestamp();
			case Types.BINARY:
			case Types.VARBINARY:
			// Text into any binary-like target uses StringToBinary.
			case Types.BLOB:		return new TeradataDataTypeConverter.StringToBinary();
			// Interval and period targets are reached only from text sources.
			case TeradataTypeDefinition.TYPE_INTERVAL:	return new TeradataDataTypeConverter.StringToInterval();
			case TeradataTypeDefinition.TYPE_PERIOD:	return new TeradataDataTypeConverter.StringToPeriod();
			// Any other target, such as a map or array code, returns null and the caller fails.
			default:				return null;
		}
	}
}
