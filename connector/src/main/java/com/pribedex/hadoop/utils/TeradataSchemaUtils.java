package com.pribedex.hadoop.utils;

import com.pribedex.hadoop.datatype.TeradataDataType;
import com.pribedex.hadoop.datatype.TeradataDataTypeConverter;
import com.pribedex.hadoop.datatype.TeradataTypeDefinition;
import com.pribedex.hadoop.db.TeradataColumnDesc;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSchemaException;

import java.io.IOException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.avro.Schema;
import org.apache.hadoop.conf.Configuration;
import org.codehaus.jackson.annotate.JsonAutoDetect.Visibility;
import org.codehaus.jackson.annotate.JsonMethod;
import org.codehaus.jackson.map.DeserializationConfig;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * Static helpers for table descriptions: their JSON form in the job configuration, field name to
 * column position mappings, type lookups and the converters between the database side and the
 * Hadoop side of a job.
 */
public class TeradataSchemaUtils {

	/**
	 * Table descriptions are written field by field, so the JSON holds every field of the
	 * description classes whatever getters they offer.
	 */
	private static final ObjectMapper mapper = new ObjectMapper();

	static {
		mapper.setVisibility(JsonMethod.GETTER, Visibility.NONE);
		mapper.setVisibility(JsonMethod.IS_GETTER, Visibility.NONE);
		mapper.setVisibility(JsonMethod.SETTER, Visibility.NONE);
		mapper.setVisibility(JsonMethod.FIELD, Visibility.ANY);
		mapper.configure(DeserializationConfig.Feature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	}

	// -----------------------
	// Table description text
	// -----------------------

	public static String tableDescToJson(TeradataTableDesc tableDesc) {
		try {
			return mapper.writeValueAsString(tableDesc);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * Every call builds new description objects, so callers may change what they get.
	 */
	public static TeradataTableDesc tableDescFromText(String tableDescText) {
		try {
			return mapper.readValue(tableDescText, TeradataTableDesc.class);
		} catch (IOException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	// -----------------------
	// Field names and mappings
	// -----------------------

	/**
	 * Returns the column position of each field name; names match ignoring case and surrounding
	 * double quotes. With no field names every column is mapped, in column order. A name that is
	 * not a column fails with 14005.
	 */
	public static int[] lookupMappingFromTableDescText(String tableDescText, String[] fieldNames) throws TeradataHadoopException {
		return lookupMapping(tableDescFromText(tableDescText), fieldNames);
	}

	protected static int[] lookupMapping(TeradataTableDesc tableDesc, String[] fieldNames) throws TeradataHadoopException {
		TeradataColumnDesc[] columns = tableDesc.getColumns();
		if (fieldNames == null || fieldNames.length == 0) {
			int[] mapping = new int[columns.length];
			for (int i = 0; i < mapping.length; ++i) {
				mapping[i] = i;
			}
			return mapping;
		}

		int[] mapping = new int[fieldNames.length];
		for (int i = 0; i < fieldNames.length; ++i) {
			mapping[i] = lookupColumnPosition(columns, fieldNames[i]);
			if (mapping[i] < 0) {
				throw new TeradataHadoopSchemaException(14005);
			}
		}
		return mapping;
	}

	protected static int lookupColumnPosition(TeradataColumnDesc[] columns, String fieldName) {
		String name = unquote(fieldName);
		for (int i = 0; i < columns.length; ++i) {
			if (unquote(columns[i].getName()).equalsIgnoreCase(name)) {
				return i;
			}
		}
		return -1;
	}

	private static String unquote(String name) {
		name = name.trim();
		if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
			name = name.substring(1, name.length() - 1);
		}
		return name;
	}

	/**
	 * SQL types of the named fields, or of all columns when no names are given.
	 */
	public static int[] lookupFieldsSQLDataTypes(String tableDescText, String[] fieldNames) throws TeradataHadoopException {
		TeradataTableDesc tableDesc = tableDescFromText(tableDescText);
		int[] mapping = lookupMapping(tableDesc, fieldNames);
		int[] types = new int[mapping.length];
		for (int i = 0; i < mapping.length; ++i) {
			types[i] = tableDesc.getColumn(mapping[i]).getType();
		}
		return types;
	}

	/**
	 * Scales of the named fields, or of all columns when no names are given.
	 */
	public static int[] lookupFieldsSQLDataScales(String tableDescText, String[] fieldNames) throws TeradataHadoopException {
		TeradataTableDesc tableDesc = tableDescFromText(tableDescText);
		int[] mapping = lookupMapping(tableDesc, fieldNames);
		int[] scales = new int[mapping.length];
		for (int i = 0; i < mapping.length; ++i) {
			scales[i] = tableDesc.getColumn(mapping[i]).getScale();
		}
		return scales;
	}

	/**
	 * Column positions of the partition columns named in a schema such as "dt string,hr int". An
	 * empty schema gives no positions.
	 */
	public static int[] getTablePartitionMapping(String tableDescText, String partitionSchema) throws TeradataHadoopException {
		if (partitionSchema == null || partitionSchema.trim().isEmpty()) {
			return new int[0];
		}
		List<String> names = parseColumnNames(parseColumns(partitionSchema));
		return lookupMapping(tableDescFromText(tableDescText), names.toArray(new String[names.size()]));
	}

	/**
	 * True when every primary index column is among the field names, compared ignoring case.
	 */
	public static boolean isPrimaryIndexInFieldNames(String[] primaryIndices, String[] fieldNames) {
		for (String index : primaryIndices) {
			boolean found = false;
			for (String fieldName : fieldNames) {
				if (unquote(fieldName).equalsIgnoreCase(unquote(index))) {
					found = true;
					break;
				}
			}
			if (!found) {
				return false;
			}
		}
		return true;
	}

	public static String[] quoteFieldNamesArray(String[] fieldNames) {
		String[] quoted = new String[fieldNames.length];
		for (int i = 0; i < fieldNames.length; ++i) {
			quoted[i] = TeradataConnection.getQuotedName(unquote(fieldNames[i]));
		}
		return quoted;
	}

	/**
	 * Joins the names with ", ", e.g. for a select list.
	 */
	public static String concatFieldNamesArray(String[] fieldNames) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < fieldNames.length; ++i) {
			if (i > 0) {
				builder.append(", ");
			}
			builder.append(fieldNames[i]);
		}
		return builder.toString();
	}

	// -----------------------
	// Schema text such as "id int, name string, m map<string,int>"
	// -----------------------

	/**
	 * Splits a schema at the commas that are not inside &lt;&gt; or (), giving one trimmed
	 * "name type" entry per column.
	 */
	public static List<String> parseColumns(String schema) {
		List<String> columns = new ArrayList<String>();
		int depth = 0;
		int start = 0;
		for (int i = 0; i < schema.length(); ++i) {
			char c = schema.charAt(i);
			if (c == '<' || c == '(') {
				++depth;
			} else if (c == '>' || c == ')') {
				--depth;
			} else if (c == ',' && depth == 0) {
				addColumn(columns, schema.substring(start, i));
				start = i + 1;
			}
		}
		addColumn(columns, schema.substring(start));
		return columns;
	}

	private static void addColumn(List<String> columns, String column) {
		column = column.trim();
		if (!column.isEmpty()) {
			columns.add(column);
		}
	}

	public static List<String> parseColumnNames(List<String> columns) {
		List<String> names = new ArrayList<String>();
		for (String column : columns) {
			names.add(column.trim().split("\\s+", 2)[0]);
		}
		return names;
	}

	/**
	 * The type of each entry is everything after its name; an entry with no type gives "".
	 */
	public static List<String> parseColumnTypes(List<String> columns) {
		List<String> types = new ArrayList<String>();
		for (String column : columns) {
			String[] parts = column.trim().split("\\s+", 2);
			types.add(parts.length > 1 ? parts[1].trim() : "");
		}
		return types;
	}

	/**
	 * SQL type code of an Avro or Hive type name, ignoring case and any type parameters, e.g.
	 * "INT", "bigint", "varchar(20)" or "map&lt;string,int&gt;". Codes from 1879 up stand for
	 * the complex types (see TeradataTypeDefinition). An unknown name fails with 14006.
	 */
	public static int lookupDataTypeByTypeName(String typeName) throws TeradataHadoopSchemaException {
		String name = typeName.trim().toLowerCase().split("[<(\\s]", 2)[0];
		if (name.equals("int") || name.equals("integer")) return Types.INTEGER;
		if (name.equals("long") || name.equals("bigint")) return Types.BIGINT;
		if (name.equals("smallint")) return Types.SMALLINT;
		if (name.equals("tinyint")) return Types.TINYINT;
		if (name.equals("float")) return Types.FLOAT;
		if (name.equals("double")) return Types.DOUBLE;
		if (name.equals("decimal")) return Types.DECIMAL;
		if (name.equals("boolean")) return Types.BOOLEAN;
		if (name.equals("string") || name.equals("varchar") || name.equals("char")) return Types.VARCHAR;
		if (name.equals("bytes") || name.equals("binary")) return Types.BINARY;
		if (name.equals("date")) return Types.DATE;
		if (name.equals("timestamp")) return Types.TIMESTAMP;
		if (name.equals("map")) return TeradataTypeDefinition.TYPE_MAP;
		if (name.equals("array")) return TeradataTypeDefinition.TYPE_ARRAY;
		if (name.equals("record") || name.equals("struct")) return TeradataTypeDefinition.TYPE_STRUCT;
		if (name.equals("null")) return TeradataTypeDefinition.TYPE_NULL;
		if (name.equals("enum")) return TeradataTypeDefinition.TYPE_ENUM;
		if (name.equals("fixed")) return TeradataTypeDefinition.TYPE_FIXED;
		if (name.equals("union") || name.equals("uniontype")) return TeradataTypeDefinition.TYPE_UNION;
		throw new TeradataHadoopSchemaException(14006);
	}

	/**
	 * Text parsers of the columns, by SQL type.
	 */
	public static TeradataDataType[] lookupDataTypes(String tableDescText) {
		TeradataColumnDesc[] columns = tableDescFromText(tableDescText).getColumns();
		TeradataDataType[] dataTypes = new TeradataDataType[columns.length];
		for (int i = 0; i < columns.length; ++i) {
			dataTypes[i] = lookupDataType(columns[i].getType());
		}
		return dataTypes;
	}

	protected static TeradataDataType lookupDataType(int type) {
		switch (type) {
			case Types.INTEGER:		return TeradataDataType.INTEGER;
			case Types.BIGINT:		return TeradataDataType.BIGINT;
			case Types.SMALLINT:	return TeradataDataType.SMALLINT;
			case Types.TINYINT:		return TeradataDataType.TINYINT;
			case Types.DECIMAL:
			case Types.NUMERIC:		return TeradataDataType.DECIMAL;
			case Types.DATE:		return TeradataDataType.DATE;
			case Types.TIME:		return TeradataDataType.TIME;
			case Types.TIMESTAMP:	return TeradataDataType.TIMESTAMP;
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:	return TeradataDataType.VARCHAR;
			case Types.DOUBLE:
			case Types.REAL:		return TeradataDataType.DOUBLE;
			case Types.FLOAT:		return TeradataDataType.FLOAT;
			case Types.BINARY:
			case Types.VARBINARY:	return TeradataDataType.BINARY;
			case Types.BLOB:		return TeradataDataType.BLOB;
			case Types.CLOB:		return TeradataDataType.CLOB;
			case Types.BOOLEAN:		return TeradataDataType.BOOLEAN;
			case TeradataTypeDefinition.TYPE_PERIOD:	return TeradataDataType.PERIOD;
			case TeradataTypeDefinition.TYPE_INTERVAL:	return TeradataDataType.INTERVAL;
			case TeradataTypeDefinition.TYPE_ARRAY_TD:	return TeradataDataType.ARRAY;
			default:				return TeradataDataType.OTHER;
		}
	}

	// -----------------------
	// Converters
	// -----------------------

	/**
	 * Input direction: source is the database row, target the text fields.
	 */
	public static TeradataDataTypeConverter[] lookupInputMappingConverters(String sourceTableDescText, String targetTableDescText, String[] sourceFields, String[] targetFields) throws TeradataHadoopException {
		return lookupMappingConverters(sourceTableDescText, targetTableDescText, sourceFields, targetFields, true);
	}

	/**
	 * Output direction: source is the parsed text fields, target the database table.
	 */
	public static TeradataDataTypeConverter[] lookupOutputMappingConverters(String sourceTableDescText, String targetTableDescText, String[] sourceFields, String[] targetFields) throws TeradataHadoopException {
		return lookupMappingConverters(sourceTableDescText, targetTableDescText, sourceFields, targetFields, false);
	}

	/**
	 * Source column i of the mapping is paired with target column i, so both field lists must
	 * resolve to the same count, or 14009 is thrown.
	 */
	protected static TeradataDataTypeConverter[] lookupMappingConverters(String sourceTableDescText, String targetTableDescText, String[] sourceFields, String[] targetFields, boolean input) throws TeradataHadoopException {
		TeradataTableDesc sourceDesc = tableDescFromText(sourceTableDescText);
		TeradataTableDesc targetDesc = tableDescFromText(targetTableDescText);
		int[] sourceMapping = lookupMapping(sourceDesc, sourceFields);
		int[] targetMapping = lookupMapping(targetDesc, targetFields);
		if (sourceMapping.length != targetMapping.length) {
			throw new TeradataHadoopSchemaException(14009);
		}

		TeradataDataTypeConverter[] converters = new TeradataDataTypeConverter[sourceMapping.length];
		for (int i = 0; i < sourceMapping.length; ++i) {
			converters[i] = lookupDataTypeConverter(sourceDesc.getColumn(sourceMapping[i]), targetDesc.getColumn(targetMapping[i]), input);
		}
		return converters;
	}

	/**
	 * Converters from the partition values, which are text, to the types of the partition columns.
	 */
	public static TeradataDataTypeConverter[] lookupOutputPartitionMappingConverters(TeradataTableDesc tableDesc, int[] partitionMapping) throws TeradataHadoopException {
		TeradataDataTypeConverter[] converters = new TeradataDataTypeConverter[partitionMapping.length];
		for (int i = 0; i < partitionMapping.length; ++i) {
			TeradataColumnDesc column = tableDesc.getColumn(partitionMapping[i]);
			TeradataColumnDesc textColumn = new TeradataColumnDesc();
			textColumn.setName(column.getName());
			textColumn.setType(Types.VARCHAR);
			converters[i] = lookupDataTypeConverter(textColumn, column, true);
		}
		return converters;
	}

	/**
	 * Picks the converter class named after the Java value of the source and the target type, e.g.
	 * IntegerToLong or StringToDate. The value of a source type depends on the direction: on input
	 * it is what the JDBC driver returns (Integer for SMALLINT and TINYINT, Double for FLOAT, Clob,
	 * Blob), on output what TeradataDataType parsed from text. String sources with a format get the
	 * WithFormat variant on output. A pair with no converter fails with 14007.
	 */
	protected static TeradataDataTypeConverter lookupDataTypeConverter(TeradataColumnDesc sourceColumn, TeradataColumnDesc targetColumn, boolean input) throws TeradataHadoopException {
		String sourceName = lookupValueName(sourceColumn.getType(), input);
		String targetName = lookupTargetName(targetColumn.getType());
		if (targetName == null) {
			throw new TeradataHadoopSchemaException(14007, " for " + sourceName);
		}

		String className = sourceName + "To" + targetName;
		if (!input && sourceName.equals("String") && sourceColumn.getFormat() != null && sourceColumn.getFormat().length() > 0
				&& (targetName.equals("Date") || targetName.equals("Time") || targetName.equals("Timestamp"))) {
			className += "WithFormat";
		}

		TeradataDataTypeConverter converter;
		try {
			converter = (TeradataDataTypeConverter) Class.forName(TeradataDataTypeConverter.class.getName() + "$" + className).newInstance();
		} catch (Exception e) {
			throw new TeradataHadoopSchemaException(14007, " for " + sourceName);
		}
		converter.setSourceColumnSchema(sourceColumn);
		converter.setTargetColumnSchema(targetColumn);
		return converter;
	}

	private static String lookupValueName(int type, boolean input) {
		switch (type) {
			case Types.INTEGER:		return "Integer";
			case Types.BIGINT:		return "Long";
			case Types.SMALLINT:	return input ? "Integer" : "Short";
			case Types.TINYINT:		return input ? "Integer" : "TinyInt";
			case Types.FLOAT:		return input ? "Double" : "Float";
			case Types.DOUBLE:
			case Types.REAL:		return "Double";
			case Types.DECIMAL:
			case Types.NUMERIC:		return "BigDecimal";
			case Types.BOOLEAN:		return "Boolean";
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:	return "String";
			case Types.DATE:		return "Date";
			case Types.TIME:		return "Time";
			case Types.TIMESTAMP:	return "Timestamp";
			case Types.BINARY:
			case Types.VARBINARY:	return "Binary";
			case Types.BLOB:		return input ? "Blob" : "Binary";
			case Types.CLOB:		return input ? "Clob" : "String";
			case TeradataTypeDefinition.TYPE_PERIOD:	return input ? "Period" : "String";
			case TeradataTypeDefinition.TYPE_INTERVAL:	return input ? "Interval" : "String";
			default:				return "Object";
		}
	}

	private static String lookupTargetName(int type) {
		switch (type) {
			case Types.INTEGER:		return "Integer";
			case Types.BIGINT:		return "Long";
			case Types.SMALLINT:	return "Short";
			case Types.TINYINT:		return "TinyInt";
			case Types.FLOAT:		return "Float";
			case Types.DOUBLE:
			case Types.REAL:		return "Double";
			case Types.DECIMAL:
			case Types.NUMERIC:		return "BigDecimal";
			case Types.BOOLEAN:		return "Boolean";
			case Types.CHAR:
			case Types.VARCHAR:
			case Types.LONGVARCHAR:
			case Types.CLOB:		return "String";
			case Types.DATE:		return "Date";
			case Types.TIME:		return "Time";
			case Types.TIMESTAMP:	return "Timestamp";
			case Types.BINARY:
			case Types.VARBINARY:
			case Types.BLOB:		return "Binary";
			case TeradataTypeDefinition.TYPE_PERIOD:	return "Period";
			case TeradataTypeDefinition.TYPE_INTERVAL:	return "Interval";
			default:				return null;
		}
	}

	// -----------------------
	// Job schemas
	// -----------------------

	/**
	 * Describes the Hadoop side of an import as the target table description: the Hive or HCat
	 * table schema (with the partition columns), the Avro schema, or for text the selected source
	 * columns under the target field names.
	 */
	public static void setupInputSchema(Configuration configuration) throws TeradataHadoopException {
		String jobType = TeradataConfiguration.getInputJobType(configuration);
		TeradataTableDesc targetDesc;
		if ("hive".equalsIgnoreCase(jobType) || "hcat".equalsIgnoreCase(jobType)) {
			targetDesc = tableDescFromSchema(TeradataConfiguration.getInputTargetTableSchema(configuration),
					TeradataConfiguration.getInputTargetPartitionSchema(configuration));
		} else if (TeradataConfiguration.getInputFileFormat(configuration).equalsIgnoreCase("avrofile")) {
			targetDesc = tableDescFromAvroSchema(TeradataConfiguration.getInputTargetTableSchema(configuration));
		} else {
			targetDesc = textTableDesc(tableDescFromText(TeradataConfiguration.getInputJobSourceTableDesc(configuration)),
					TeradataConfiguration.getInputSourceFieldNamesArray(configuration),
					TeradataConfiguration.getInputTargetFieldNamesArray(configuration), true);
		}
		TeradataConfiguration.setInputJobTargetTableDesc(configuration, tableDescToJson(targetDesc));
	}

	/**
	 * Describes the Hadoop side of an export as the source table description, the same way as
	 * setupInputSchema does for an import.
	 */
	public static void setupOutputSchema(Configuration configuration) throws TeradataHadoopException {
		String jobType = TeradataConfiguration.getOutputJobType(configuration);
		TeradataTableDesc sourceDesc;
		if ("hive".equalsIgnoreCase(jobType) || "hcat".equalsIgnoreCase(jobType)) {
			sourceDesc = tableDescFromSchema(TeradataConfiguration.getOutputSourceTableSchema(configuration),
					TeradataConfiguration.getOutputSourcePartitionSchema(configuration));
		} else if (TeradataConfiguration.getOutputFileFormat(configuration).equalsIgnoreCase("avrofile")) {
			sourceDesc = tableDescFromAvroSchema(TeradataConfiguration.getOutputSourceTableSchema(configuration));
		} else {
			sourceDesc = textTableDesc(tableDescFromText(TeradataConfiguration.getOutputJobTargetTableDesc(configuration)),
					TeradataConfiguration.getOutputTargetFieldNamesArray(configuration),
					TeradataConfiguration.getOutputSourceFieldNamesArray(configuration), false);
		}
		TeradataConfiguration.setOutputJobSourceTableDesc(configuration, tableDescToJson(sourceDesc));
	}

	/**
	 * Columns of a schema text, followed by the partition columns it does not already name.
	 */
	protected static TeradataTableDesc tableDescFromSchema(String schema, String partitionSchema) throws TeradataHadoopException {
		List<String> columns = parseColumns(schema);
		List<String> names = parseColumnNames(columns);
		if (partitionSchema != null) {
			for (String partition : parseColumns(partitionSchema)) {
				String name = parseColumnNames(Collections.singletonList(partition)).get(0);
				boolean found = false;
				for (String columnName : names) {
					found = found || columnName.equalsIgnoreCase(name);
				}
				if (!found) {
					columns.add(partition);
					names.add(name);
				}
			}
		}
		List<String> types = parseColumnTypes(columns);

		TeradataTableDesc tableDesc = new TeradataTableDesc();
		for (int i = 0; i < columns.size(); ++i) {
			TeradataColumnDesc column = new TeradataColumnDesc();
			column.setName(names.get(i));
			column.setType(lookupDataTypeByTypeName(types.get(i)));
			column.setTypeName(types.get(i));
			column.setNullable(true);
			// decimal(p,s) keeps its precision and scale for the decimal converters
			String[] decimal = types.get(i).replaceAll("\\s", "").toLowerCase().split("[(),]");
			if (column.getType() == Types.DECIMAL && decimal.length == 3) {
				column.setPrecision(Integer.parseInt(decimal[1]));
				column.setScale(Integer.parseInt(decimal[2]));
			}
			tableDesc.addColumn(column);
		}
		return tableDesc;
	}

	/**
	 * One column per Avro field: a union is typed as a union and is nullable when it has a null
	 * branch.
	 */
	protected static TeradataTableDesc tableDescFromAvroSchema(String avroSchema) throws TeradataHadoopException {
		Schema schema = new Schema.Parser().parse(avroSchema);
		TeradataTableDesc tableDesc = new TeradataTableDesc();
		for (Schema.Field field : schema.getFields()) {
			TeradataColumnDesc column = new TeradataColumnDesc();
			column.setName(field.name());
			column.setType(lookupDataTypeByTypeName(field.schema().getType().getName()));
			column.setTypeName(field.schema().getType().getName());
			column.setNullable(TeradataAvroSchemaUtils.AvroSchemaIsNullable(field));
			tableDesc.addColumn(column);
		}
		return tableDesc;
	}

	/**
	 * The text side of a job: the columns selected by the table side field names, named by the
	 * text side field names when those are given. On input, types without a text parser of their
	 * own are described as VARCHAR (binary as hex, LOBs, periods, intervals) and FLOAT as DOUBLE,
	 * so each column is written with its full value.
	 */
	protected static TeradataTableDesc textTableDesc(TeradataTableDesc tableDesc, String[] tableFields, String[] textFields, boolean input) throws TeradataHadoopException {
		int[] mapping = lookupMapping(tableDesc, tableFields);
		if (textFields != null && textFields.length > 0 && textFields.length != mapping.length) {
			throw new TeradataHadoopSchemaException(14009);
		}

		TeradataTableDesc textDesc = new TeradataTableDesc();
		for (int i = 0; i < mapping.length; ++i) {
			TeradataColumnDesc column = tableDesc.getColumn(mapping[i]);
			if (textFields != null && textFields.length > 0) {
				column.setName(unquote(textFields[i]));
			}
			if (input) {
				switch (column.getType()) {
					case Types.FLOAT:
					case Types.REAL:
						column.setType(Types.DOUBLE);
						break;
					case Types.INTEGER: case Types.BIGINT: case Types.SMALLINT: case Types.TINYINT:
					case Types.DOUBLE: case Types.DECIMAL: case Types.NUMERIC: case Types.BOOLEAN:
					case Types.DATE: case Types.TIME: case Types.TIMESTAMP: case Types.VARCHAR:
						break;
					default:
						column.setType(Types.VARCHAR);
				}
			}
			textDesc.addColumn(column);
		}
		return textDesc;
	}
}
