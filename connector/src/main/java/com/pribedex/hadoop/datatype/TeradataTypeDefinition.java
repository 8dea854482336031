/*
 * Holds the int type codes used by the type enums, fallback values for each kind of column, and a
 * routine that builds a zero-like default object for an Avro schema. The standard codes equal the
 * java.sql.Types values, while TYPE_MAP through TYPE_UNION are this class's own codes for Avro's
 * complex kinds. AvroDefaultNullValue walks a schema recursively, so records and unions get
 * defaults built from their nested schemas.
 */
package com.pribedex.hadoop.datatype;

import java.math.BigDecimal;
import java.nio.ByteBuffer;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;

@SuppressWarnings("unchecked")
public final class TeradataTypeDefinition {
	public static final int TYPE_INTEGER = 4;
	public static final int TYPE_BIGINT = -5;
	public static final int TYPE_SMALLINT = 5;
	public static final int TYPE_TINYINT = -6;
	public static final int TYPE_FLOAT = 6;
	public static final int TYPE_REAL = 7;
	public static final int TYPE_DOUBLE = 8;
	public static final int TYPE_BOOLEAN = 16;
	public static final int TYPE_NUMERIC = 2;
	public static final int TYPE_DECIMAL = 3;
	public static final int TYPE_CLOB = 2005;
	public static final int TYPE_BLOB = 2004;
	public static final int TYPE_CHAR = 1;
	public static final int TYPE_VARCHAR = 12;
	public static final int TYPE_LONGVARCHAR = -1;
	public static final int TYPE_BINARY = -2;
	public static final int TYPE_VARBINARY = -3;
	public static final int TYPE_DATE = 91;
	public static final int TYPE_TIME = 92;
	public static final int TYPE_TIMESTAMP = 93;
	/**
	 * TYPE_ARRAY_TD, TYPE_PERIOD and TYPE_INTERVAL reuse the java.sql.Types values for ARRAY,
	 * STRUCT and OTHER, so they are not distinct from those JDBC codes.
	 */
	public static final int TYPE_ARRAY_TD = 2003;
	public static final int TYPE_PERIOD = 2002;
	public static final int TYPE_INTERVAL = 1111;
	/**
	 * These eight codes run 1879 to 1886 and differ from every other code in this class.
	 */
	public static final int TYPE_MAP = 1879;
	public static final int TYPE_ARRAY = 1880;
	public static final int TYPE_STRUCT = 1881;
	public static final int TYPE_OTHER = 1882;
	public static final int TYPE_NULL = 1883;
	public static final int TYPE_ENUM = 1884;
	public static final int TYPE_FIXED = 1885;
	public static final int TYPE_UNION = 1886;

	public static final Integer INTEGER_NULL_VALUE = 0;
	public static final Long    BIGINT_NULL_VALUE  = 0L;
	public static final Short   SMALLINT_NULL_VALUE = (short) 0;
	public static final Byte    TINYINT_NULL_VALUE = (byte) 0;
	public static final byte[]  BINARY_NULL_VALUE  = new byte[0];
	public static final byte[]  BYTE_NULL_VALUE  = new byte[0];
	public static final Boolean BOOLEAN_NULL_VALUE = false;
	public static final Float   FLOAT_NULL_VALUE   = 0.0f;
	public static final Double  DOUBLE_NULL_VALUE  = 0.0;
	public static final BigDecimal BIGDECIMAL_NULL_VALUE = new BigDecimal(0);
	public static final Date     DATE_NULL_VALUE = Date.valueOf("1999-12-31");
	public static final Time     TIME_NULL_VALUE = Time.valueOf("00:00:00");
	public static final Timestamp TIMESTAMP_NULL_VALUE = Timestamp.valueOf("1999-12-31 00:00:00");
	public static final String  STRING_NULL_VALUE = "";
	/**
	 * The map and list fallbacks are single mutable instances shared by all callers, so adding to
	 * one changes it for every later user.
	 */
	public static final Map<Object, Object> MAP_NULL_VALUE = new HashMap<Object, Object>();
	public static final ArrayList<Object>    ARRAY_NULL_VALUE = new ArrayList<Object>();	
	public static final List<Object> STRUCT_NULL_VALUE = new ArrayList<Object>();
	public static final String PERIOD_TD_NULL_VALUE = "";
	public static final String INTERVAL_TD_NULL_VALUE = "";
	public static final String ARRAY_TD_NULL_VALUE = "";
	
	/**
	 * Numeric forms of true and false, 1 and 0, in each boxed type.
	 */
	public static final Integer INTEGER_TRUE_VALUE = 1;
	public static final Integer INTEGER_FALSE_VALUE = 0;
	public static final Long    LONG_TRUE_VALUE = 1L;
	public static final Long    LONG_FALSE_VALUE = 0L;
	public static final Short   SHORT_TRUE_VALUE = (short) 1;
	public static final Short   SHORT_FALSE_VALUE = (short) 0;
	public static final Byte    BYTE_TRUE_VALUE = (byte) 1;
	public static final Byte    BYTE_FALSE_VALUE = (byte) 0;
	public static final Float   FLOAT_TRUE_VALUE = 1f;
	public static final Float   FLOAT_FALSE_VALUE = 0f;
	public static final Double  DOUBLE_TRUE_VALUE = 1.0;
	public static final Double  DOUBLE_FALSE_VALUE = 0.0;
	public static final BigDecimal BIGDECIMAL_TRUE_VALUE = BigDecimal.valueOf(1);
	public static final BigDecimal BIGDECIMAL_FALSE_VALUE = BigDecimal.valueOf(0);
	public static final int FLOAT_PRECISION = 6;
	
	public static Object AvroDefaultNullValue(Schema schema) {
		// Lower-casing with Locale.ROOT keeps the names matchable under any default locale, e.g.
		// "INT" still becomes "int" under a Turkish locale.
		String dataType = schema.getType().name().toLowerCase(Locale.ROOT);

		if(dataType.equals("enum")) {
			// An enum default is its first declared symbol.
			return new GenericData.EnumSymbol(schema, schema.getEnumSymbols().get(0));
		} else if(dataType.equals("array")) {
			return new GenericData.Array(0, schema);
		} else if(dataType.equals("map")) {
			// Maps get a plain HashMap, while arrays get a GenericData.Array sized for zero
			// elements.
			return new HashMap<String, Object>(0);
		} else if(dataType.equals("union")) {
			// A union takes the default of its first branch, so ["null", "string"] gives null
			// through the final return, while ["string", "null"] gives "".
			return AvroDefaultNullValue(schema.getTypes().get(0));
		} else if(dataType.equals("fixed")) {
			return new GenericData.Fixed(schema);
		} else if(dataType.equals("string")) {
			return STRING_NULL_VALUE;
		} else if(dataType.equals("bytes")) {
			// A fresh empty ByteBuffer is made on each call, unlike the shared constant arrays.
			return ByteBuffer.allocate(0);
		} else if(dataType.equals("int")) {
			return INTEGER_NULL_VALUE;
		} else if(dataType.equals("long")) {
			return BIGINT_NULL_VALUE;
		} else if(dataType.equals("float")) {
			return FLOAT_NULL_VALUE;
		} else if(dataType.equals("double")) {
			return DOUBLE_NULL_VALUE;
		} else if(dataType.equals("boolean")) {
			return BOOLEAN_NULL_VALUE;
		} 
		else if(dataType.equals("record")) {
			// Each field is filled by recursion on its own schema, so a nested record gets a
			// nested default record.
			GenericData.Record defaultValue = new GenericData.Record(schema);
			List<Schema.Field> fields = schema.getFields();
			for(int index = 0; index < fields.size(); index++) {
				Schema.Field field = fields.get(index);
				defaultValue.put(field.name(), AvroDefaultNullValue(field.schema()));
			}
			return defaultValue;
		} 
		// Reached for the null kind and any kind not matched above.
		return null;
	}
}
