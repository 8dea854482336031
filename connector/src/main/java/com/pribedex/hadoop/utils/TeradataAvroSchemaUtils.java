/*
 * Turns column descriptions into per-column value converters for moving rows between table columns
 * and Avro records, and adds Avro schema helpers around that work. lookupMappingConverters parses
 * the source and target table descriptions, resolves the requested field names to column indices,
 * and pairs them by position. For each pair, lookupDataTypeConverter switches first on the source
 * type and then on the target type, and its input flag picks between two converter families for
 * some source types. Avro union columns get one converter per union branch; each branch is wrapped
 * in a one-field record so that the same switch can be reused recursively. Other methods map a
 * type code to an Avro type tag, test whether record fields may be left unset, check field names
 * against a schema, and load a schema from a configured file or from the first readable Avro data
 * file under the job's input directories. Every method is static, and a static logger is the only
 * shared state.
 */
package com.pribedex.hadoop.utils;

import com.pribedex.hadoop.datatype.TeradataAvroDataType;
import com.pribedex.hadoop.datatype.TeradataAvroDataTypeConverter;
import com.pribedex.hadoop.datatype.TeradataDataTypeConverter;
import com.pribedex.hadoop.datatype.TeradataTypeDefinition;
import com.pribedex.hadoop.db.TeradataColumnDesc;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSchemaException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.avro.file.DataFileReader;
import org.apache.avro.file.SeekableInput;
import org.apache.avro.mapred.FsInput;
import org.apache.avro.reflect.ReflectDatumReader;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.IOUtils;
import org.apache.hadoop.util.StringUtils;

/**
 * Holds no instance state and is used only through its static methods.
 */
public class TeradataAvroSchemaUtils {

	/**
	 * Used only by the two schema-loading methods: BuildAvroSchemaFromFile logs the resolved
	 * schema path at info level, and fetchSchemaFromInputPath logs skipped files at debug level.
	 */
	private static Log logger = LogFactory.getLog(TeradataAvroSchemaUtils.class);

	/**
	 * Parses the text with TeradataSchemaUtils.tableDescFromText and returns the same result as
	 * the overload below, including null when the description has no columns.
	 */
	public static TeradataAvroDataType[] lookupAvroDataTypes(String tableDescText) {
		return lookupAvroDataTypes(TeradataSchemaUtils.tableDescFromText(tableDescText));
	}

	public static TeradataAvroDataType[] lookupAvroDataTypes(TeradataTableDesc tableDesc) {
		TeradataColumnDesc[] columnDescs = tableDesc.getColumns();
		int fieldCount = columnDescs.length;

		// Yields null rather than an empty array when the table has no columns, so callers must
		// check for null before they index the result. For example, columns typed INTEGER, VARCHAR
		// and DATE give INTEGER, STRING and OTHER, because DATE has no case in lookupAvroDataType.
		TeradataAvroDataType[] fieldDataTypes = fieldCount > 0 ? new TeradataAvroDataType[fieldCount] : null;
		for(int i = 0; i < fieldCount; ++i) {
			fieldDataTypes[i] = lookupAvroDataType(columnDescs[i].getType());
		}

		return fieldDataTypes;
	}

	/**
	 * Only the listed codes get a specific tag, and every other code maps to OTHER. That includes
	 * closely related codes such as CHAR, SMALLINT, DECIMAL, DATE and VARBINARY, so VARCHAR gives
	 * STRING while CHAR gives OTHER, and BINARY gives BYTES while VARBINARY gives OTHER.
	 */
	public static TeradataAvroDataType lookupAvroDataType(int type) {
		switch (type) {
			case Types.BIGINT:     return TeradataAvroDataType.BIGINT;
			case Types.INTEGER:    return TeradataAvroDataType.INTEGER;
			case Types.FLOAT:      return TeradataAvroDataType.FLOAT;
			case Types.DOUBLE:     return TeradataAvroDataType.DOUBLE;
			case Types.BOOLEAN:    return TeradataAvroDataType.BOOLEAN;
			case Types.VARCHAR:    return TeradataAvroDataType.STRING;
			case Types.BINARY:     return TeradataAvroDataType.BYTES;
			case TeradataTypeDefinition.TYPE_MAP:    return TeradataAvroDataType.MAP;
			case TeradataTypeDefinition.TYPE_ARRAY:  return TeradataAvroDataType.ARRAY;
			case TeradataTypeDefinition.TYPE_STRUCT: return TeradataAvroDataType.RECORD;
			case TeradataTypeDefinition.TYPE_NULL:   return TeradataAvroDataType.NULL;
			case TeradataTypeDefinition.TYPE_ENUM:   return TeradataAvroDataType.ENUM;
			case TeradataTypeDefinition.TYPE_FIXED:  return TeradataAvroDataType.FIXED;
			case TeradataTypeDefinition.TYPE_UNION:  return TeradataAvroDataType.UNION;
			default: 		       return TeradataAvroDataType.OTHER;
		}
	}

	public static TeradataDataTypeConverter[] lookupInputMappingConverters(String sourceSchemaJson, String targetSchemaJson, String[] sourceFields, String[] targetFields, Schema avroSchema) throws TeradataHadoopException {
		// Passing input as true makes TINYINT and SMALLINT sources use the Integer-named
		// converters and FLOAT sources use the Double-named ones. It also makes string-to-date,
		// time and timestamp conversions ignore the source column format.
		return lookupMappingConverters(sourceSchemaJson, targetSchemaJson, sourceFields, targetFields, avroSchema, true);
	}

	public static TeradataDataTypeConverter[] lookupOutputMappingConverters(String sourceSchemaJson, String targetSchemaJson, String[] sourceFields, String[] targetFields, Schema avroSchema) throws TeradataHadoopException {
		// Passing input as false selects the TinyInt-, Short- and Float-named converters for those
		// sources, and selects the WithFormat string converters whenever the source column has a
		// non-empty format.
		return lookupMappingConverters(sourceSchemaJson, targetSchemaJson, sourceFields, targetFields, avroSchema, false);
	}

	protected static TeradataDataTypeConverter[] lookupMappingConverters(String sourceTableDescText, String targetTableDescText, String[] sourceFields, String[] targetFields, Schema avroSchema, boolean input) throws TeradataHadoopException {
		// The public entry points name these parameters as schema JSON, but both strings are
		// parsed here as table-description text. The same text is parsed again below to resolve
		// field names.
		TeradataTableDesc sourceSchemaDesc = TeradataSchemaUtils.tableDescFromText(sourceTableDescText);
		TeradataTableDesc targetSchemaDesc = TeradataSchemaUtils.tableDescFromText(targetTableDescText);

		// Each array holds column indices into its own table description and is later passed to
		// getColumn. The two arrays are paired by position, so index i of the result converts
		// source column sourceMappings[i] into target column targetMappings[i].
		int[] sourceMappings = TeradataSchemaUtils.lookupMappingFromTableDescText(sourceTableDescText, sourceFields);
		int[] targetMappings = TeradataSchemaUtils.lookupMappingFromTableDescText(targetTableDescText, targetFields);

		// The pairing is positional, so the two arrays must have equal length. If the lookups
		// yield two source indices but only one target index, error 14009 is thrown before any
		// converter is built.
		if(sourceMappings.length != targetMappings.length) {
			throw new TeradataHadoopSchemaException(14009);
		}

		TeradataDataTypeConverter[] converters = new TeradataDataTypeConverter[sourceMappings.length];
		for(int i = 0; i < sourceMappings.length; ++i) {
			// Each pair is resolved on its own against the same avroSchema. If any pair is
			// unsupported, lookupDataTypeConverter throws and no array is returned.
			converters[i] = lookupDataTypeConverter(sourceSchemaDesc.getColumn(sourceMappings[i]), targetSchemaDesc.getColumn(targetMappings[i]), avroSchema, input);
		}

		return converters;
	}

	/**
	 * Picks a converter by source type and then by target type. A known source type paired with an
	 * unsupported target type throws 14007, with a suffix naming the source kind. When a target
	 * (or, for Avro-complex and union sources, the source) is an Avro union or complex type,
	 * avroSchema must hold a field with that column's name, because its schema is fetched with
	 * getField(...).schema().
	 */
	protected static TeradataDataTypeConverter lookupDataTypeConverter(TeradataColumnDesc sourceColumnSchema, TeradataColumnDesc targetColumnSchema, Schema avroSchema, boolean input) throws TeradataHadoopException {
		int sourceType = sourceColumnSchema.getType();
		int targetType = targetColumnSchema.getType();

		// This default is kept whenever the source type matches none of the outer cases, for
		// example a TYPE_NULL source or any code not listed. Such a source returns an
		// ObjectToString converter instead of throwing.
		TeradataDataTypeConverter converter = new TeradataDataTypeConverter.ObjectToString();
		switch(sourceType) {
			case Types.TINYINT : {
				// In the input direction a TINYINT source uses the same Integer-named converters
				// as an INTEGER source. The else branch uses TinyInt-named ones instead.
				if (input) {
					switch(targetType) {
						case Types.BIGINT: 		converter = new TeradataDataTypeConverter.IntegerToLong(); break;
						case Types.INTEGER: 	converter = new TeradataDataTypeConverter.IntegerToInteger(); break;
						case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.IntegerToShort(); break;
						case Types.TINYINT: 	converter = new TeradataDataTypeConverter.IntegerToTinyInt(); break;
						case Types.FLOAT: 		converter = new TeradataDataTypeConverter.IntegerToFloat(); break;
						case Types.DOUBLE:		converter = new TeradataDataTypeConverter.IntegerToDouble(); break;
						case Types.REAL: 		converter = new TeradataDataTypeConverter.IntegerToDouble(); break;
						case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.IntegerToString(); break;
						case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.IntegerToString(); break;
						case Types.CHAR:		converter = new TeradataDataTypeConverter.IntegerToString(); break;
						case Types.CLOB:		converter = new TeradataDataTypeConverter.IntegerToString(); break;
						case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.IntegerToBigDecimal(); break;
						case Types.NUMERIC:		converter = new TeradataDataTypeConverter.IntegerToBigDecimal(); break;
						case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.IntegerToBoolean(); break;
						case TeradataTypeDefinition.TYPE_UNION:		{
							// The union schema is taken from avroSchema by the target column name,
							// and each of its branches is then resolved against this same source
							// column.
							Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
							converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
							break;
						}
						// A target typed as Avro null gets a converter that produces null whatever
						// the source value is. The same case appears under almost every source
						// type.
						case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
						default: 	throw new TeradataHadoopSchemaException(
								14007, " for TinyInt");
					}
					// This break, and the one in the else branch, is needed because the if and
					// else sit inside the TINYINT case. Without it, control would fall through
					// into the BIGINT case, which would overwrite the converter or throw.
					break;
				} else {
					switch(targetType) {
						case Types.BIGINT: 		converter = new TeradataDataTypeConverter.TinyIntToLong(); break;
						case Types.INTEGER: 	converter = new TeradataDataTypeConverter.TinyIntToInteger(); break;
						case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.TinyIntToShort(); break;
						case Types.TINYINT: 	converter = new TeradataDataTypeConverter.TinyIntToTinyInt(); break;
						case Types.FLOAT: 		converter = new TeradataDataTypeConverter.TinyIntToFloat(); break;
						case Types.DOUBLE:		converter = new TeradataDataTypeConverter.TinyIntToDouble(); break;
						case Types.REAL: 		converter = new TeradataDataTypeConverter.TinyIntToDouble(); break;
						case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.TinyIntToString(); break;
						case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.TinyIntToString(); break;
						case Types.CHAR:		converter = new TeradataDataTypeConverter.TinyIntToString(); break;
						case Types.CLOB:		converter = new TeradataDataTypeConverter.TinyIntToString(); break;
						case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.TinyIntToBigDecimal(); break;
						case Types.NUMERIC:		converter = new TeradataDataTypeConverter.TinyIntToBigDecimal(); break;
						case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.TinyIntToBoolean(); break;
						case TeradataTypeDefinition.TYPE_UNION:		{
							Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
							converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
							break;
						}
						case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
						default: 	throw new TeradataHadoopSchemaException(
								14007, " for TinyInt");
					}
					break;
				}
			}
			// Among the numeric sources, only BIGINT also accepts DATE and TIMESTAMP targets,
			// through LongToDate and LongToTimestamp. Any other numeric source paired with a date
			// target throws 14007.
			case Types.BIGINT  : {
				switch(targetType) {
					case Types.BIGINT: 		converter = new TeradataDataTypeConverter.LongToLong(); break;
					case Types.INTEGER: 	converter = new TeradataDataTypeConverter.LongToInteger(); break;
					case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.LongToShort(); break;
					case Types.TINYINT: 	converter = new TeradataDataTypeConverter.LongToTinyInt(); break;
					case Types.FLOAT: 		converter = new TeradataDataTypeConverter.LongToFloat(); break;
					case Types.DOUBLE:		converter = new TeradataDataTypeConverter.LongToDouble(); break;
					case Types.REAL: 		converter = new TeradataDataTypeConverter.LongToDouble(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.LongToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.LongToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.LongToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.LongToString(); break;
					case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.LongToBigDecimal(); break;
					case Types.NUMERIC:		converter = new TeradataDataTypeConverter.LongToBigDecimal(); break;
					case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.LongToBoolean(); break;
					case Types.DATE:		converter = new TeradataDataTypeConverter.LongToDate(); break;
					case Types.TIMESTAMP:	converter = new TeradataDataTypeConverter.LongToTimestamp(); break;
					case TeradataTypeDefinition.TYPE_UNION:		{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for BigInt");
				}
				break;
			}
			// BINARY and VARBINARY sources share one table: binary and BLOB targets copy the
			// bytes, and all four string-like targets get the AvroBinaryToString converter.
			case Types.BINARY     :
			case Types.VARBINARY  :  {
				switch(targetType) {
					case Types.BINARY     :
					case Types.VARBINARY  :
					case Types.BLOB       : converter = new TeradataAvroDataTypeConverter.AvroBinaryToBytes(); break;
					case Types.CHAR       :
					case Types.LONGVARCHAR:
					case Types.VARCHAR    :
					case Types.CLOB       : 	converter = new TeradataAvroDataTypeConverter.AvroBinaryToString(); break;
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					case TeradataTypeDefinition.TYPE_UNION:		{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					default: 	throw new TeradataHadoopSchemaException(14007, " for Binary");
				}
				break;
			}
			// CHAR, VARCHAR and LONGVARCHAR sources share the widest target table. It covers every
			// numeric type, the date and time types, interval, period, every Avro complex type and
			// unions.
			case Types.CHAR       :
			case Types.VARCHAR    :
			case Types.LONGVARCHAR: {
				switch(targetType) {
					case Types.BIGINT: 		converter = new TeradataDataTypeConverter.StringToLong(); break;
					case Types.INTEGER: 	converter = new TeradataDataTypeConverter.StringToInteger(); break;
					case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.StringToShort(); break;
					case Types.TINYINT: 	converter = new TeradataDataTypeConverter.StringToTinyInt(); break;
					case Types.FLOAT: 		converter = new TeradataDataTypeConverter.StringToFloat(); break;
					case Types.DOUBLE:		converter = new TeradataDataTypeConverter.StringToDouble(); break;
					case Types.REAL: 		converter = new TeradataDataTypeConverter.StringToDouble(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.StringToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.StringToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.StringToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.StringToString(); break;
					case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.StringToBigDecimal(); break;
					case Types.NUMERIC:		converter = new TeradataDataTypeConverter.StringToBigDecimal(); break;
					case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.StringToBoolean(); break;
					case Types.DATE:		{
						// In the input direction the source format is never consulted. In the
						// output direction getFormat() must not return null, since its length is
						// read; an empty format selects StringToDate and any non-empty format
						// selects StringToDateWithFormat.
						if(input) converter = new TeradataDataTypeConverter.StringToDate();
						else {
							converter = sourceColumnSchema.getFormat().length() > 0 ? 
									new TeradataDataTypeConverter.StringToDateWithFormat() : new TeradataDataTypeConverter.StringToDate();
						}
						break;
					}
					case Types.TIME:		{
						// Uses the same input and format rule as the DATE case above, applied to
						// TIME targets.
						if(input) converter = new TeradataDataTypeConverter.StringToTime();
						else {
							converter = sourceColumnSchema.getFormat().length() > 0 ? 
									new TeradataDataTypeConverter.StringToTimeWithFormat() : new TeradataDataTypeConverter.StringToTime();
						}
						break;
					}
					case Types.TIMESTAMP:	{
						// Uses the same input and format rule again, applied to TIMESTAMP targets.
						if(input) converter = new TeradataDataTypeConverter.StringToTimestamp();
						else {
							converter = sourceColumnSchema.getFormat().length() > 0 ?
									new TeradataDataTypeConverter.StringToTimestampWithFormat() : new TeradataDataTypeConverter.StringToTimestamp();
						}
						break;
					}
					case TeradataTypeDefinition.TYPE_INTERVAL:	converter = new TeradataDataTypeConverter.StringToInterval(); break;
					case TeradataTypeDefinition.TYPE_PERIOD:	converter = new TeradataDataTypeConverter.StringToPeriod(); break;
					case TeradataTypeDefinition.TYPE_MAP:
					case TeradataTypeDefinition.TYPE_ARRAY:
					case TeradataTypeDefinition.TYPE_STRUCT:
					case TeradataTypeDefinition.TYPE_ENUM:
					case TeradataTypeDefinition.TYPE_FIXED: {
						// Map, array, record, enum and fixed targets all get
						// JsonStringToAvroObject, built with the target field's own Avro schema
						// taken from avroSchema by the target column name.
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = new TeradataAvroDataTypeConverter.JsonStringToAvroObject(s);
						break;
					}
					case TeradataTypeDefinition.TYPE_UNION:		{
						Schema unionSch = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(unionSch, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for String");
				}
				break;
			}
			case Types.DECIMAL    :
			// DECIMAL and NUMERIC sources cover numeric, string and boolean targets only. Date,
			// time and binary targets throw 14007.
			case Types.NUMERIC	  : {
				switch(targetType) {
					case Types.BIGINT: 		converter = new TeradataDataTypeConverter.BigDecimalToLong(); break;
					case Types.INTEGER: 	converter = new TeradataDataTypeConverter.BigDecimalToInteger(); break;
					case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.BigDecimalToShort(); break;
					case Types.TINYINT: 	converter = new TeradataDataTypeConverter.BigDecimalToTinyInt(); break;
					case Types.FLOAT: 		converter = new TeradataDataTypeConverter.BigDecimalToFloat(); break;
					case Types.DOUBLE:		converter = new TeradataDataTypeConverter.BigDecimalToDouble(); break;
					case Types.REAL: 		converter = new TeradataDataTypeConverter.BigDecimalToDouble(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.BigDecimalToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.BigDecimalToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.BigDecimalToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.BigDecimalToString(); break;
					case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.BigDecimalToBigDecimal(); break;
					case Types.NUMERIC:		converter = new TeradataDataTypeConverter.BigDecimalToBigDecimal(); break;
					case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.BigDecimalToBoolean(); break;
					case TeradataTypeDefinition.TYPE_UNION:		{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for BigDecimal");
				}
				break;
			}
			case Types.INTEGER 	  : {
				// INTEGER sources use the same converters in both directions, so the input flag
				// only matters here when it is passed on to a union lookup.
				switch(targetType) {
					case Types.BIGINT: 		converter = new TeradataDataTypeConverter.IntegerToLong(); break;
					case Types.INTEGER: 	converter = new TeradataDataTypeConverter.IntegerToInteger(); break;
					case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.IntegerToShort(); break;
					case Types.TINYINT: 	converter = new TeradataDataTypeConverter.IntegerToTinyInt(); break;
					case Types.FLOAT: 		converter = new TeradataDataTypeConverter.IntegerToFloat(); break;
					case Types.DOUBLE:		converter = new TeradataDataTypeConverter.IntegerToDouble(); break;
					case Types.REAL: 		converter = new TeradataDataTypeConverter.IntegerToDouble(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.IntegerToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.IntegerToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.IntegerToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.IntegerToString(); break;
					case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.IntegerToBigDecimal(); break;
					case Types.NUMERIC:		converter = new TeradataDataTypeConverter.IntegerToBigDecimal(); break;
					case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.IntegerToBoolean(); break;
					case TeradataTypeDefinition.TYPE_UNION:		{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Integer");
				}
				break;
			}
			case Types.SMALLINT   : {
				// Like TINYINT, a SMALLINT source uses the Integer-named converters in the input
				// direction and the Short-named ones in the output direction. Each branch ends
				// with its own break so that control does not fall into the FLOAT case.
				if (input) {
					switch(targetType) {
						case Types.BIGINT: 		converter = new TeradataDataTypeConverter.IntegerToLong(); break;
						case Types.INTEGER: 	converter = new TeradataDataTypeConverter.IntegerToInteger(); break;
						case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.IntegerToShort(); break;
						case Types.TINYINT: 	converter = new TeradataDataTypeConverter.IntegerToTinyInt(); break;
						case Types.FLOAT: 		converter = new TeradataDataTypeConverter.IntegerToFloat(); break;
						case Types.DOUBLE:		converter = new TeradataDataTypeConverter.IntegerToDouble(); break;
						case Types.REAL: 		converter = new TeradataDataTypeConverter.IntegerToDouble(); break;
						case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.IntegerToString(); break;
						case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.IntegerToString(); break;
						case Types.CHAR:		converter = new TeradataDataTypeConverter.IntegerToString(); break;
						case Types.CLOB:		converter = new TeradataDataTypeConverter.IntegerToString(); break;
						case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.IntegerToBigDecimal(); break;
						case Types.NUMERIC:		converter = new TeradataDataTypeConverter.IntegerToBigDecimal(); break;
						case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.IntegerToBoolean(); break;
						case TeradataTypeDefinition.TYPE_UNION:		{
							Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
							converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
							break;
						}
						case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
						default: 	throw new TeradataHadoopSchemaException(
								14007, " for SmallInt");
					}
					break;
				} else {
					switch(targetType) {
						case Types.BIGINT: 		converter = new TeradataDataTypeConverter.ShortToLong(); break;
						case Types.INTEGER: 	converter = new TeradataDataTypeConverter.ShortToInteger(); break;
						case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.ShortToShort(); break;
						case Types.TINYINT: 	converter = new TeradataDataTypeConverter.ShortToTinyInt(); break;
						case Types.FLOAT: 		converter = new TeradataDataTypeConverter.ShortToFloat(); break;
						case Types.DOUBLE:		converter = new TeradataDataTypeConverter.ShortToDouble(); break;
						case Types.REAL: 		converter = new TeradataDataTypeConverter.ShortToDouble(); break;
						case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.ShortToString(); break;
						case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.ShortToString(); break;
						case Types.CHAR:		converter = new TeradataDataTypeConverter.ShortToString(); break;
						case Types.CLOB:		converter = new TeradataDataTypeConverter.ShortToString(); break;
						case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.ShortToBigDecimal(); break;
						case Types.NUMERIC:		converter = new TeradataDataTypeConverter.ShortToBigDecimal(); break;
						case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.ShortToBoolean(); break;
						case TeradataTypeDefinition.TYPE_UNION:		{
							Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
							converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
							break;
						}
						case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
						default: 	throw new TeradataHadoopSchemaException(
								14007, " for SmallInt");
					}
					break;
				}
			}
			case Types.FLOAT      : {
				// A FLOAT source in the input direction reuses the Double-named converters, the
				// same table as a DOUBLE source. The output direction uses Float-named converters,
				// and both branches break so that control does not fall into the DOUBLE case.
				if (input) {
					switch(targetType) {
						case Types.BIGINT: 		converter = new TeradataDataTypeConverter.DoubleToLong(); break;
						case Types.INTEGER: 	converter = new TeradataDataTypeConverter.DoubleToInteger(); break;
						case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.DoubleToShort(); break;
						case Types.TINYINT: 	converter = new TeradataDataTypeConverter.DoubleToTinyInt(); break;
						case Types.FLOAT: 		converter = new TeradataDataTypeConverter.DoubleToFloat(); break;
						case Types.DOUBLE:		converter = new TeradataDataTypeConverter.DoubleToDouble(); break;
						case Types.REAL: 		converter = new TeradataDataTypeConverter.DoubleToDouble(); break;
						case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.DoubleToString(); break;
						case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.DoubleToString(); break;
						case Types.CHAR:		converter = new TeradataDataTypeConverter.DoubleToString(); break;
						case Types.CLOB:		converter = new TeradataDataTypeConverter.DoubleToString(); break;
						case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.DoubleToBigDecimal(); break;
						case Types.NUMERIC:		converter = new TeradataDataTypeConverter.DoubleToBigDecimal(); break;
						case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.DoubleToBoolean(); break;
						case TeradataTypeDefinition.TYPE_UNION:		{
							Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
							converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
							break;
						}
						case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
						default: 	throw new TeradataHadoopSchemaException(
								14007, " for Float");
					}
					break;
				} else {
					switch(targetType) {
						case Types.BIGINT: 		converter = new TeradataDataTypeConverter.FloatToLong(); break;
						case Types.INTEGER: 	converter = new TeradataDataTypeConverter.FloatToInteger(); break;
						case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.FloatToShort(); break;
						case Types.TINYINT: 	converter = new TeradataDataTypeConverter.FloatToTinyInt(); break;
						case Types.FLOAT: 		converter = new TeradataDataTypeConverter.FloatToFloat(); break;
						case Types.DOUBLE:		converter = new TeradataDataTypeConverter.FloatToDouble(); break;
						case Types.REAL: 		converter = new TeradataDataTypeConverter.FloatToDouble(); break;
						case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.FloatToString(); break;
						case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.FloatToString(); break;
						case Types.CHAR:		converter = new TeradataDataTypeConverter.FloatToString(); break;
						case Types.CLOB:		converter = new TeradataDataTypeConverter.FloatToString(); break;
						case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.FloatToBigDecimal(); break;
						case Types.NUMERIC:		converter = new TeradataDataTypeConverter.FloatToBigDecimal(); break;
						case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.FloatToBoolean(); break;
						case TeradataTypeDefinition.TYPE_UNION:		{
							Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
							converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
							break;
						}
						case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
						default: 	throw new TeradataHadoopSchemaException(
								14007, " for Float");
					}
					break;
				}
			}
			case Types.DOUBLE     :
			// DOUBLE and REAL sources share one table, and REAL targets map to the same
			// DoubleToDouble converter as DOUBLE targets.
			case Types.REAL       : {
				switch(targetType) {
					case Types.BIGINT: 		converter = new TeradataDataTypeConverter.DoubleToLong(); break;
					case Types.INTEGER: 	converter = new TeradataDataTypeConverter.DoubleToInteger(); break;
					case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.DoubleToShort(); break;
					case Types.TINYINT: 	converter = new TeradataDataTypeConverter.DoubleToTinyInt(); break;
					case Types.FLOAT: 		converter = new TeradataDataTypeConverter.DoubleToFloat(); break;
					case Types.DOUBLE:		converter = new TeradataDataTypeConverter.DoubleToDouble(); break;
					case Types.REAL: 		converter = new TeradataDataTypeConverter.DoubleToDouble(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.DoubleToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.DoubleToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.DoubleToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.DoubleToString(); break;
					case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.DoubleToBigDecimal(); break;
					case Types.NUMERIC:		converter = new TeradataDataTypeConverter.DoubleToBigDecimal(); break;
					case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.DoubleToBoolean(); break;
					case TeradataTypeDefinition.TYPE_UNION:		{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Double");
				}
				break;
			}
			// BOOLEAN sources convert to every numeric, string and boolean target. Date, time and
			// binary targets throw.
			case Types.BOOLEAN    : {
				switch(targetType) {
					case Types.BIGINT: 		converter = new TeradataDataTypeConverter.BooleanToLong(); break;
					case Types.INTEGER: 	converter = new TeradataDataTypeConverter.BooleanToInteger(); break;
					case Types.SMALLINT: 	converter = new TeradataDataTypeConverter.BooleanToShort(); break;
					case Types.TINYINT: 	converter = new TeradataDataTypeConverter.BooleanToTinyInt(); break;
					case Types.FLOAT: 		converter = new TeradataDataTypeConverter.BooleanToFloat(); break;
					case Types.DOUBLE:		converter = new TeradataDataTypeConverter.BooleanToDouble(); break;
					case Types.REAL: 		converter = new TeradataDataTypeConverter.BooleanToDouble(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.BooleanToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.BooleanToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.BooleanToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.BooleanToString(); break;
					case Types.DECIMAL: 	converter = new TeradataDataTypeConverter.BooleanToBigDecimal(); break;
					case Types.NUMERIC:		converter = new TeradataDataTypeConverter.BooleanToBigDecimal(); break;
					case Types.BOOLEAN:		converter = new TeradataDataTypeConverter.BooleanToBoolean(); break;
					case TeradataTypeDefinition.TYPE_UNION:		{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Boolean");
				}
				break;
			}
			case Types.DATE       : {
				// DATE sources accept BIGINT, the string types, DATE and TIMESTAMP. A TIME target
				// is not listed and throws 14007.
				switch(targetType) {
					case Types.BIGINT: 		converter = new TeradataDataTypeConverter.DateToLong(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.DateToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.DateToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.DateToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.DateToString(); break;
					case Types.DATE: 		converter = new TeradataDataTypeConverter.DateToDate(); break;
					case Types.TIMESTAMP: 	converter = new TeradataDataTypeConverter.DateToTimestamp(); break;
					case TeradataTypeDefinition.TYPE_UNION:	{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Date");
				}
				break;
			}
			case Types.TIME       : {
				// TIME sources accept only the string types, TIME itself, unions and null. Even a
				// TIMESTAMP target throws.
				switch(targetType) {
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.TimeToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.TimeToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.TimeToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.TimeToString(); break;
					case Types.TIME: 		converter = new TeradataDataTypeConverter.TimeToTime(); break;
					case TeradataTypeDefinition.TYPE_UNION:	{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Time");
				}
				break;
			}
			case Types.TIMESTAMP  : {
				// TIMESTAMP sources can narrow to DATE or TIME, widen to BIGINT, or become a
				// string.
				switch(targetType) {
					case Types.BIGINT: 		converter = new TeradataDataTypeConverter.TimestampToLong(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.TimestampToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.TimestampToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.TimestampToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.TimestampToString(); break;
					case Types.DATE: 		converter = new TeradataDataTypeConverter.TimestampToDate(); break;
					case Types.TIME: 		converter = new TeradataDataTypeConverter.TimestampToTime(); break;
					case Types.TIMESTAMP:	converter = new TeradataDataTypeConverter.TimestampToTimestamp(); break;
					case TeradataTypeDefinition.TYPE_UNION:	{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Timestamp");
				}
				break;
			}
			case TeradataTypeDefinition.TYPE_INTERVAL: {
				// Interval sources can only become strings, or go into a union or null target.
				switch(targetType) {
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.IntervalToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.IntervalToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.IntervalToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.IntervalToString(); break;
					case TeradataTypeDefinition.TYPE_UNION:	{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Interval");
				}
				break;
			}
			case TeradataTypeDefinition.TYPE_MAP:
			case TeradataTypeDefinition.TYPE_ARRAY:
			case TeradataTypeDefinition.TYPE_STRUCT:
			case TeradataTypeDefinition.TYPE_ENUM:
			// For Avro complex sources, the schema is fetched by the source column name, because
			// the value being read is the Avro object itself. Each string-like target receives it
			// serialised as JSON text. No union case exists here, so a complex source paired with
			// a union target throws 14007.
			case TeradataTypeDefinition.TYPE_FIXED: {
				switch(targetType) {
					case Types.LONGVARCHAR: {
						Schema s = avroSchema.getField(sourceColumnSchema.getName()).schema();
						converter = new TeradataAvroDataTypeConverter.AvroObjectToJsonString(s);
						break;
					}
					case Types.VARCHAR: 	{
						Schema s = avroSchema.getField(sourceColumnSchema.getName()).schema();
						converter = new TeradataAvroDataTypeConverter.AvroObjectToJsonString(s);
						break;
					}
					case Types.CLOB: 		{
						Schema s = avroSchema.getField(sourceColumnSchema.getName()).schema();
						converter = new TeradataAvroDataTypeConverter.AvroObjectToJsonString(s);
						break;
					}
					case Types.CHAR:		{
						Schema s = avroSchema.getField(sourceColumnSchema.getName()).schema();
						converter = new TeradataAvroDataTypeConverter.AvroObjectToJsonString(s);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Avro type");
				}
				break;
			}
			case TeradataTypeDefinition.TYPE_UNION: {
				// A union source is not switched on its target type here. Instead, each branch of
				// the union is resolved against the target column, and the target type only takes
				// effect inside that per-branch lookup.
				Schema unionSch = avroSchema.getField(sourceColumnSchema.getName()).schema();
				converter = lookupAvroUnionToSimpleTypeConverter(unionSch, targetColumnSchema, input);
				break;
			}
			case TeradataTypeDefinition.TYPE_PERIOD: {
				// Period sources mirror interval sources: they can become strings, or go into a
				// union or null target.
				switch(targetType) {
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.PeriodToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.PeriodToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.PeriodToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.PeriodToString(); break;
					case TeradataTypeDefinition.TYPE_UNION:	{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Period");
				}
				break;
			}

			case Types.BLOB:  {
				// Only a BINARY target gets the byte converter. VARBINARY and BLOB targets are not
				// listed and throw 14007.
				switch(targetType) {
					case Types.BINARY:  	converter = new TeradataAvroDataTypeConverter.BlobToAvroBinary(); break;
					case Types.LONGVARCHAR: converter = new TeradataDataTypeConverter.BlobToString(); break;
					case Types.VARCHAR: 	converter = new TeradataDataTypeConverter.BlobToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.BlobToString(); break;
					case Types.CLOB:		converter = new TeradataDataTypeConverter.BlobToString(); break;
					case TeradataTypeDefinition.TYPE_UNION:	{
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(s, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Blob");
				}
				break;
			}
			case Types.CLOB:     {
				switch(targetType) {
					// CLOB sources become strings for every string-like target. They also feed
					// complex Avro targets through ClobToAvroObject, built with the target field's
					// schema.
					case Types.CLOB: 		converter = new TeradataDataTypeConverter.ClobToString(); break;
					case Types.VARCHAR	: 	converter = new TeradataDataTypeConverter.ClobToString(); break;
					case Types.LONGVARCHAR: 	converter = new TeradataDataTypeConverter.ClobToString(); break;
					case Types.CHAR:		converter = new TeradataDataTypeConverter.ClobToString(); break;
					case TeradataTypeDefinition.TYPE_MAP:
					case TeradataTypeDefinition.TYPE_ARRAY:
					case TeradataTypeDefinition.TYPE_STRUCT:
					case TeradataTypeDefinition.TYPE_ENUM:
					case TeradataTypeDefinition.TYPE_FIXED: {
						Schema s = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = new TeradataAvroDataTypeConverter.ClobToAvroObject(s);
						break;
					}
					case TeradataTypeDefinition.TYPE_UNION:	{
						Schema unionSch = avroSchema.getField(targetColumnSchema.getName()).schema();
						converter = lookupSimpleTypeToAvroUnionConverter(unionSch, sourceColumnSchema, input);
						break;
					}
					case TeradataTypeDefinition.TYPE_NULL:		converter = new TeradataAvroDataTypeConverter.ToAvroNull(); break;
					default: 	throw new TeradataHadoopSchemaException(
							14007, " for Clob");
				}
				break;
			}
		}
		// Both descriptions are attached only after the switch, so every converter returned from
		// this method carries the real column pair. That includes the ObjectToString default and
		// the union wrappers, whose inner converters instead carry the placeholder column built by
		// the union lookups.
		converter.setSourceColumnSchema(sourceColumnSchema);
		converter.setTargetColumnSchema(targetColumnSchema);

		return converter;
	}

	/**
	 * Builds one converter per union branch, each from that branch's type to the target column.
	 * Branches are skipped if they are null, if their type name has no known code, or if their
	 * converter lookup fails. At least one branch must succeed, or 14007 is thrown. For a union
	 * ["null","string","int"], slot 0 stays null and slots 1 and 2 hold whatever converters the
	 * string and int branches resolve to.
	 */
	protected static TeradataAvroDataTypeConverter.AvroUnionToSimpleType lookupAvroUnionToSimpleTypeConverter(Schema unionSchema , TeradataColumnDesc targetColDesc, boolean input) throws TeradataHadoopSchemaException {
		// A single placeholder column is reused for every branch, and its type is reset on each
		// pass. Its name must match the field name in the one-field record built below, so that
		// the recursive lookup can find the branch schema by name.
		TeradataColumnDesc dummyCol = new TeradataColumnDesc();
		boolean foundConverters = false;
		dummyCol.setName("dummy_col");  //name of field doesn't matter here, could put any string as field name
		dummyCol.setNullable(true);
		List<Schema> schema = unionSchema.getTypes();
		// The array is sized to the full branch count, so its slots line up with the union's
		// branch positions. Skipped branches leave null entries.
		TeradataDataTypeConverter[] converters = new TeradataDataTypeConverter[schema.size()];
		for(int i = 0; i < schema.size(); ++i) {
			Schema s = schema.get(i);
			TeradataDataTypeConverter converter = null;
			try {
				// The Avro type enum name, such as STRING, INT or RECORD, is translated to a
				// connector type code. A name with no code throws, and that branch is then
				// skipped.
				int avroType = TeradataSchemaUtils.lookupDataTypeByTypeName(s.getType().name());
				if (avroType == TeradataTypeDefinition.TYPE_NULL) continue;
				dummyCol.setType(avroType);
			}catch(TeradataHadoopSchemaException e) {
				continue;
			}
			List<Schema.Field> fields =  new ArrayList<Schema.Field>();
			// The one-field record exists so that the recursive lookupDataTypeConverter, which
			// fetches schemas by column name, finds this branch's schema under the placeholder
			// name whenever the branch is a map, array, record, enum, fixed or union.
			Schema.Field f = new Schema.Field("dummy_col", s, null, null);
			fields.add(f);
			Schema record = Schema.createRecord("dummy_record", null, null, false);
			record.setFields(fields);
			try {
				// The branch plays the source role and the real column the target role, and input
				// is passed on unchanged so that direction-dependent choices stay consistent.
				converter = lookupDataTypeConverter(dummyCol, targetColDesc, record, input);
			} catch(TeradataHadoopException e) {
				continue;
			}
			converters[i] = converter;
			foundConverters = true;
		}
		// Error 14007 is raised only when every branch was null, had an unknown type name, or had
		// no converter to the target.
		if(!foundConverters) {
			throw new TeradataHadoopSchemaException(14007, " for Avro type");
		}

		// The wrapper receives the position-aligned array, including null slots for skipped
		// branches.
		TeradataAvroDataTypeConverter.AvroUnionToSimpleType unionConvert = new TeradataAvroDataTypeConverter.AvroUnionToSimpleType();
		unionConvert.setConverter(converters);
		return unionConvert;
	}

	/**
	 * Mirrors the method above with the roles swapped: the real column is the fixed source and
	 * each union branch becomes a placeholder target. For an INTEGER source into
	 * ["null","long","string"], slot 0 stays null and the long and string slots take the
	 * converters that the INTEGER case picks for those branch type codes.
	 */
	protected static TeradataAvroDataTypeConverter.NonStringToAvroUnion lookupSimpleTypeToAvroUnionConverter(Schema unionSchema, TeradataColumnDesc sourceCol, boolean input) throws TeradataHadoopSchemaException  {
		TeradataColumnDesc dummyCol = new TeradataColumnDesc();
		boolean foundConverters = false;
		dummyCol.setName("dummy_col");  //name of field doesn't matter here, could put any string as field name
		dummyCol.setNullable(true);
		List<Schema> schema = unionSchema.getTypes();
		TeradataDataTypeConverter[] converters = new TeradataDataTypeConverter[schema.size()];
		for(int i = 0; i < schema.size(); ++i) {
			Schema s = schema.get(i);
			TeradataDataTypeConverter converter = null;
			try {
				int avroType = TeradataSchemaUtils.lookupDataTypeByTypeName(s.getType().name());
				if (avroType == TeradataTypeDefinition.TYPE_NULL) continue;
				dummyCol.setType(avroType);
			}catch(TeradataHadoopSchemaException e) {
				continue;
			}
			List<Schema.Field> fields =  new ArrayList<Schema.Field>();
			Schema.Field f = new Schema.Field("dummy_col", s, null, null);
			fields.add(f);
			Schema record = Schema.createRecord("dummy_record", null, null, false);
			record.setFields(fields);
			try {
				// Here the placeholder column is passed as the target, so the INTEGER-style table
				// for the real source decides what each branch can accept.
				converter = lookupDataTypeConverter(sourceCol, dummyCol, record, input);
			} catch(TeradataHadoopException e) {
				continue;
			}
			converters[i] = converter;
			foundConverters = true;
		}
		if(!foundConverters) {
			throw new TeradataHadoopSchemaException(14007, " for Avro type");
		}

		TeradataAvroDataTypeConverter.NonStringToAvroUnion unionConvert = new TeradataAvroDataTypeConverter.NonStringToAvroUnion();
		unionConvert.setConverter(converters);
		return unionConvert;
	}

	/**
	 * Returns false at the first schema field that is not named in fieldNames, has no default, and
	 * is not nullable; otherwise it returns true. For fields id (int, no default) and note
	 * (["null","string"]), the names {" id "} give true, while an empty array gives false because
	 * id is unnamed and required. getFields requires s to be a record schema.
	 */
	public static boolean AvroFieldsSetDefaultOrNull(Schema s, String[] fieldNames) {
		List<Schema.Field> fields = s.getFields();
		for(int i = 0; i < fields.size(); ++i) {
			Schema.Field field = fields.get(i);
			int j;
			// The loop has an empty body and stops at the first matching name, so j equals
			// fieldNames.length only when no name matched. Only the supplied names are trimmed;
			// schema field names are compared as they are.
			for(j = 0; j < fieldNames.length
					&& !field.name().equals(fieldNames[j].trim()); ++j);
			if((j == fieldNames.length) //not in specified field names
					&& (field.defaultValue() == null)
					&& (!AvroSchemaIsNullable(field))) {
				return false;
			}
		}
		return true;
	}


	/**
	 * A field counts as nullable when its schema is the null type or a union with a null branch
	 * anywhere in it, so both ["string","null"] and ["null","string"] qualify. Unions nested
	 * inside other types are not inspected.
	 */
	public static boolean AvroSchemaIsNullable(Schema.Field field) {
		if(field.schema().getType().equals(Schema.Type.NULL)) {
			return true;
		} else if(field.schema().getType().equals(Schema.Type.UNION)) {
			List<Schema> types = field.schema().getTypes();
			for(int k = 0; k < types.size(); ++k) {
				Schema subSchema = types.get(k);
				if(subSchema.getType().equals(Schema.Type.NULL)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns null when no schema file is configured, which is signalled by an empty path.
	 * getAvroSchemaFilePath must not return null, since equals is called on its result. The file
	 * system comes from the path's scheme, a missing path throws 17008, and a path that is not a
	 * plain file throws 17009.
	 */
	public static Schema BuildAvroSchemaFromFile(Configuration configuration) throws TeradataHadoopException{
		String file = TeradataConfiguration.getAvroSchemaFilePath(configuration);
		if(file.equals("")) {
			return null;
		}
		StringBuffer sb = new StringBuffer();
		// IOExceptions from resolving, checking or reading the file are printed and rethrown
		// wrapped, with their message kept.
		try {
			Path filePath = new Path(file);
			FileSystem fs = filePath.getFileSystem(configuration);
			logger.info("Using avro schema in file : " + fs.makeQualified(filePath));
			if(!fs.exists(filePath))
				throw new TeradataHadoopException(17008);
			if(!fs.isFile(filePath))
				throw new TeradataHadoopException(17009);
			// try-with-resources closes the reader and the underlying file stream even when
			// reading fails partway through.
			try (BufferedReader in = new BufferedReader(new InputStreamReader(fs.open(filePath)))) {
				String tmp;
				while ((tmp = in.readLine()) != null) {
					// readLine strips line terminators, so a newline is appended to keep the text
					// on separate lines before it is parsed.
					sb.append(tmp + "\n");
				}
			}
		} catch(IOException e) {
			e.printStackTrace();
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		// Parsing happens outside the try block, so a malformed schema surfaces as the parser's
		// own unchecked exception rather than a TeradataHadoopException.
		return (new Schema.Parser()).parse(sb.toString());
	}

	/**
	 * Returns the writer schema from the header of the first file under the configured input paths
	 * that opens as an Avro data file. It returns null when no such file is found, and it never
	 * throws for unreadable paths or files.
	 */
	public static Schema fetchSchemaFromInputPath(Configuration configuration) {
		String inputDir = configuration.get("mapred.input.dir", "");
		// Hadoop's StringUtils.split breaks the value at unescaped commas, and each piece is
		// unescaped before it becomes a Path.
		String[] paths = StringUtils.split(inputDir);
		Path[] inputPath = new Path[paths.length];
		Schema s = null;
		FileSystem fileSystem = null;
		for(int i = 0; i < inputPath.length; ++i) {
			Path path = new Path(StringUtils.unEscapeString(paths[i]));
			FileStatus[] statuses = null;
			try {
				// The file system is resolved once, from the first path whose lookup succeeds, and
				// reused for every later path. If a lookup throws, it stays null and the next path
				// tries again.
				if(fileSystem == null) {
					fileSystem = path.getFileSystem(configuration);
				}
				// Listing a directory yields its direct children, and listing a file yields the
				// file itself. A listing failure skips the whole path.
				statuses = fileSystem.listStatus(path);
			} catch (IOException e) {
				e.printStackTrace();
				continue;
			}
			for(int j = 0; j < statuses.length; ++j) {
				SeekableInput si = null;
				try {
					Path filepath = statuses[j].getPath();
					si = new FsInput(filepath, configuration);
					// Opening the reader reads only the container header, which is enough to get
					// the schema. A file that is not an Avro container, or a subdirectory, throws
					// IOException here and is skipped.
					DataFileReader<Object> dfr = new DataFileReader<Object>(si, new ReflectDatumReader<Object>());
					s = dfr.getSchema();
					dfr.close();
					si.close();
				} catch (IOException e) {
					logger.debug(TeradataStringUtils.getExceptionStack(e));
					// Only the input is closed on failure, since the reader may never have been
					// created. Hadoop's closeStream ignores null and swallows errors on close.
					IOUtils.closeStream(si);
					continue;
				}
				// The first file that opens wins, in listing order, and later files and paths are
				// not read.
				if(s != null) {
					return s;
				}
			}
		}
		return s;
	}

	/**
	 * Parses the JSON schema and collects its top-level field names. It throws 17013 if any
	 * requested name is missing. Matching is exact, with no trimming, unlike
	 * AvroFieldsSetDefaultOrNull; an empty fieldNames array always passes, and duplicate names are
	 * harmless. For fields a and b, {"a"} passes and {"a","c"} throws.
	 */
	public static void checkFieldNamesInSchema(String[] fieldNames, String avroSchema) throws TeradataHadoopException {
		Schema s = (new Schema.Parser()).parse(avroSchema);
		List<Schema.Field> fields = s.getFields();
		List<String> avroFields = new ArrayList<String>(fields.size());
		for(int i = 0; i < fields.size(); ++i) {
			avroFields.add(fields.get(i).name());
		}
		if(!avroFields.containsAll(Arrays.asList(fieldNames))) {
			throw new TeradataHadoopException(17013);
		}
	}
}
