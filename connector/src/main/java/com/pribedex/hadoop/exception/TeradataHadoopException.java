/*
 * Defines the connector's error codes and their message texts and gives the exception that carries
 * them. When the class is first initialised, a static block pairs each public static int in
 * ErrorCode with the String of the same name in ErrorMessage and puts the pairs into a static map.
 * The code-only constructor looks its text up in that map. The constructor with a message and
 * cause takes the text as given and keeps the cause. getMessage returns whichever text the
 * constructor stored.
 */
package com.pribedex.hadoop.exception;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of every exception of the connector. It is thrown where only IOException is declared, so it
 * extends IOException. Each error code maps to a message; subclasses add their own codes through
 * loadMessages in a static block.
 */
public class TeradataHadoopException extends IOException {

	/**
	 * Fixed, so the serialized form of this exception keeps the same identifier across builds.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Codes by range: 11xxx connection and database, 12xxx import settings, 13xxx export settings,
	 * 14xxx schema and data conversion, 15xxx fastload and split processing, 16xxx output stage
	 * tables, 17xxx files and Avro.
	 */
	public static class ErrorCode {
		// 11xxx connection and database
		public static final int DATABASE_NOT_SUPPORTED = 11000;
		/**
		 * Each name here needs a field of the same name in ErrorMessage. A code without one is
		 * still valid, but its message becomes "Error " plus the number.
		 */
		public static final int JDBC_NOT_SUPPORTED = 11001;
		public static final int JDBC_URL_INVALID = 11004;
		public static final int JDBC_URL_TYPE_NOT_ALLOWED = 11007;
		public static final int OUTPUT_TARGET_TABLE_NOT_FOUND = 11008;
		public static final int QUERY_BAND_INVALID = 11010;
		public static final int QUERY_BAND_TOO_LONG = 11011;
		public static final int QUERY_BAND_NAME_NOT_UNIQUE = 11012;
		public static final int QUERY_BAND_NAME_TOO_LONG = 11013;
		public static final int QUERY_BAND_VALUE_TOO_LONG = 11014;
		// 12xxx import settings
		public static final int INPUT_JOB_TYPE_INVALID = 12002;
		public static final int INPUT_TARGET_PATHS_MISSING = 12003;
		public static final int INPUT_TARGET_TABLE_MISSING = 12004;
		public static final int INPUT_SOURCE_TABLE_REQUIRED = 12005;
		public static final int INPUT_SOURCE_TABLE_QUERY_BOTH_MISSING = 12007;
		public static final int INPUT_SOURCE_TABLE_QUERY_BOTH_PRESENT = 12008;
		public static final int INPUT_METHOD_INVALID = 12010;
		public static final int INPUT_SPLIT_BY_AMP_DATABASE_VERSION = 12014;
		public static final int INPUT_SOURCE_TABLE_NOT_FOUND = 12015;
		public static final int INPUT_FILE_FORMAT_UNSUPPORTED = 12016;
		public static final int INPUT_SOURCE_QUERY_METHOD_INVALID = 12017;
		public static final int INPUT_NUM_MAPPERS_INVALID = 12019;
		// 13xxx export settings
		public static final int OUTPUT_JOB_TYPE_INVALID = 13002;
		public static final int OUTPUT_METHOD_INVALID = 13004;
		public static final int OUTPUT_SOURCE_PATHS_MISSING = 13005;
		public static final int OUTPUT_SOURCE_TABLE_MISSING = 13006;
		public static final int OUTPUT_TARGET_TABLE_MISSING = 13007;
		public static final int OUTPUT_TARGET_FIELD_COUNT_INVALID = 13010;
		public static final int OUTPUT_TARGET_TABLE_NAME_TOO_LONG = 13012;
		public static final int OUTPUT_STAGE_TABLE_NAME_TOO_LONG = 13014;
		public static final int OUTPUT_TARGET_FIELD_NAMES_MISS_PRIMARY_INDEX = 13015;
		public static final int OUTPUT_FILE_FORMAT_UNSUPPORTED = 13016;
		public static final int OUTPUT_ERROR_TABLE_NAME_TOO_LONG = 13018;
		public static final int OUTPUT_NUM_MAPPERS_INVALID = 13019;
		// 14xxx schema and data conversion
		public static final int HCAT_SCHEMA_MISSING = 14000;
		public static final int AVRO_SCHEMA_MISSING = 14001;
		public static final int PARTITION_SCHEMA_UNSUPPORTED = 14003;
		public static final int FIELD_NAME_NOT_FOUND = 14005;
		public static final int DATA_TYPE_UNSUPPORTED = 14006;
		public static final int DATA_TYPE_CONVERSION_UNSUPPORTED = 14007;
		public static final int FIELD_COUNTS_DIFFER = 14009;
		public static final int AVRO_FIELD_NEEDS_DEFAULT = 14012;
		// 15xxx fastload and split processing
		public static final int FASTLOAD_LSN_MISSING = 15000;
		public static final int FASTLOAD_UNEXPECTED_COORDINATOR_MESSAGE = 15001;
		public static final int FASTLOAD_TASK_FAILED = 15002;
		public static final int FASTLOAD_CONNECT_TIMEOUT = 15003;
		public static final int FASTLOAD_MAP_TASKS_EXCEED_CAPACITY = 15004;
		public static final int FASTLOAD_REDUCE_TASKS_EXCEED_CAPACITY = 15005;
		public static final int FASTLOAD_TASKS_EXCEED_AMPS = 15006;
		public static final int SPLIT_COLUMN_MISSING = 15101;
		public static final int SPLIT_COLUMN_RANGE_MISSING = 15102;
		public static final int SPLIT_COLUMN_RANGE_NULL = 15103;
		public static final int SPLIT_COLUMN_TYPE_UNSUPPORTED = 15104;
		// 16xxx output stage tables
		public static final int OUTPUT_STAGE_TABLES_NOT_FOUND = 16005;
		// 17xxx files and Avro
		public static final int AVRO_SCHEMA_FILE_NOT_FOUND = 17008;
		public static final int AVRO_SCHEMA_FILE_NOT_FILE = 17009;
		public static final int OUTPUT_AVRO_SCHEMA_FILE_STRING_BOTH_PRESENT = 17010;
		public static final int INPUT_AVRO_SCHEMA_FILE_STRING_BOTH_PRESENT = 17011;
		public static final int AVRO_SCHEMA_NOT_FOUND_IN_INPUT = 17012;
		public static final int AVRO_FIELD_NAMES_NOT_FOUND = 17013;
	}

	/**
	 * One message for each code, under the same field name as in ErrorCode.
	 */
	public static class ErrorMessage {
		// 11xxx connection and database
		public static final String DATABASE_NOT_SUPPORTED = "The database product or version is not supported";
		public static final String JDBC_NOT_SUPPORTED = "The JDBC driver version is not supported";
		public static final String JDBC_URL_INVALID = "The JDBC URL is malformed: parameters must be NAME=VALUE pairs separated by commas";
		public static final String JDBC_URL_TYPE_NOT_ALLOWED = "The JDBC URL of an export must not set a TYPE parameter";
		public static final String OUTPUT_TARGET_TABLE_NOT_FOUND = "The output target table does not exist";
		public static final String QUERY_BAND_INVALID = "The query band must be a list of name=value; pairs";
		/**
		 * The limits in these texts only describe the rule; nothing in this class measures a query
		 * band.
		 */
		public static final String QUERY_BAND_TOO_LONG = "The query band is longer than 2046 characters";
		public static final String QUERY_BAND_NAME_NOT_UNIQUE = "A query band name occurs more than once";
		public static final String QUERY_BAND_NAME_TOO_LONG = "A query band name is longer than 128 characters";
		public static final String QUERY_BAND_VALUE_TOO_LONG = "A query band value is longer than 256 characters";
		// 12xxx import settings
		public static final String INPUT_JOB_TYPE_INVALID = "The input job type must be hdfs, hive or hcat";
		public static final String INPUT_TARGET_PATHS_MISSING = "The input target paths are not provided";
		public static final String INPUT_TARGET_TABLE_MISSING = "The input target table is not provided";
		public static final String INPUT_SOURCE_TABLE_REQUIRED = "The input methods split.by.hash and split.by.value need an input source table";
		public static final String INPUT_SOURCE_TABLE_QUERY_BOTH_MISSING = "Neither an input source table nor an input source query is provided";
		public static final String INPUT_SOURCE_TABLE_QUERY_BOTH_PRESENT = "Both an input source table and an input source query are provided";
		public static final String INPUT_METHOD_INVALID = "The input method must be split.by.hash, split.by.value, split.by.partition or split.by.amp";
		public static final String INPUT_SPLIT_BY_AMP_DATABASE_VERSION = "The input method split.by.amp needs database version 14.10 or later";
		public static final String INPUT_SOURCE_TABLE_NOT_FOUND = "The input source table does not exist";
		public static final String INPUT_FILE_FORMAT_UNSUPPORTED = "The input file format is not supported by this job type";
		public static final String INPUT_SOURCE_QUERY_METHOD_INVALID = "An input source query can only be used with the input method split.by.partition";
		public static final String INPUT_NUM_MAPPERS_INVALID = "The input number of mappers must be greater than 0";
		// 13xxx export settings
		public static final String OUTPUT_JOB_TYPE_INVALID = "The output job type must be hdfs, hive or hcat";
		public static final String OUTPUT_METHOD_INVALID = "The output method must be batch.insert, multiple.fastload or internal.fastload";
		public static final String OUTPUT_SOURCE_PATHS_MISSING = "The output source paths are not provided";
		public static final String OUTPUT_SOURCE_TABLE_MISSING = "The output source table is not provided";
		public static final String OUTPUT_TARGET_TABLE_MISSING = "The output target table is not provided";
		public static final String OUTPUT_TARGET_FIELD_COUNT_INVALID = "The output field count is larger than the number of columns of the target table";
		public static final String OUTPUT_TARGET_TABLE_NAME_TOO_LONG = "The output target table name is too long";
		public static final String OUTPUT_STAGE_TABLE_NAME_TOO_LONG = "The output stage table name is too long";
		public static final String OUTPUT_TARGET_FIELD_NAMES_MISS_PRIMARY_INDEX = "The output target field names must include every primary index column of the target table";
		public static final String OUTPUT_FILE_FORMAT_UNSUPPORTED = "The output file format is not supported by this job type";
		public static final String OUTPUT_ERROR_TABLE_NAME_TOO_LONG = "The output error table name is too long";
		public static final String OUTPUT_NUM_MAPPERS_INVALID = "The output number of mappers must be greater than 0";
		// 14xxx schema and data conversion
		public static final String HCAT_SCHEMA_MISSING = "The HCatalog table schema is missing";
		public static final String AVRO_SCHEMA_MISSING = "An Avro schema file or an Avro schema string is needed";
		public static final String PARTITION_SCHEMA_UNSUPPORTED = "A partition schema is not supported for HDFS files";
		public static final String FIELD_NAME_NOT_FOUND = "A field name is not found in the schema";
		public static final String DATA_TYPE_UNSUPPORTED = "The data type is not supported";
		/**
		 * Nothing in this class replaces the {0} in this text, so the code-only constructor
		 * returns it as stored.
		 */
		public static final String DATA_TYPE_CONVERSION_UNSUPPORTED = "The data type conversion is not supported{0}";
		public static final String FIELD_COUNTS_DIFFER = "The source and target field counts differ";
		public static final String AVRO_FIELD_NEEDS_DEFAULT = "Every Avro field outside the target field names must have a default value or be nullable";
		// 15xxx fastload and split processing
		public static final String FASTLOAD_LSN_MISSING = "The fastload task got no logon sequence number";
		public static final String FASTLOAD_UNEXPECTED_COORDINATOR_MESSAGE = "The fastload task got an unexpected message from the coordinator";
		public static final String FASTLOAD_TASK_FAILED = "A fastload task failed or sent an unexpected message";
		public static final String FASTLOAD_CONNECT_TIMEOUT = "Not every fastload task connected within the fastload socket timeout";
		public static final String FASTLOAD_MAP_TASKS_EXCEED_CAPACITY = "The fastload needs more map tasks than can run at the same time";
		public static final String FASTLOAD_REDUCE_TASKS_EXCEED_CAPACITY = "The fastload needs more reduce tasks than can run at the same time";
		public static final String FASTLOAD_TASKS_EXCEED_AMPS = "The fastload needs more tasks than the database has AMPs";
		public static final String SPLIT_COLUMN_MISSING = "No split column is given and the source table has no primary index";
		public static final String SPLIT_COLUMN_RANGE_MISSING = "The minimum and maximum of the split column could not be read";
		public static final String SPLIT_COLUMN_RANGE_NULL = "The split column has no minimum or maximum: the table is empty or the column is all null";
		public static final String SPLIT_COLUMN_TYPE_UNSUPPORTED = "The split column type is not supported by split.by.value";
		// 16xxx output stage tables
		public static final String OUTPUT_STAGE_TABLES_NOT_FOUND = "No output stage table is found";
		// 17xxx files and Avro
		public static final String AVRO_SCHEMA_FILE_NOT_FOUND = "The Avro schema file does not exist";
		public static final String AVRO_SCHEMA_FILE_NOT_FILE = "The Avro schema file path is not a file";
		public static final String OUTPUT_AVRO_SCHEMA_FILE_STRING_BOTH_PRESENT = "Both an Avro schema file and an output source table schema are provided";
		public static final String INPUT_AVRO_SCHEMA_FILE_STRING_BOTH_PRESENT = "Both an Avro schema file and an input target table schema are provided";
		public static final String AVRO_SCHEMA_NOT_FOUND_IN_INPUT = "No Avro schema could be read from the output source paths";
		public static final String AVRO_FIELD_NAMES_NOT_FOUND = "A field name is not found in the Avro schema";
	}

	/**
	 * Being static, the map is shared by this class and every subclass that merges its own codes
	 * into it. A code put twice keeps the text put last, so codes must differ across all the
	 * classes that load into it.
	 */
	protected static Map<Integer, String> messages = new HashMap<Integer, String>();

	static {
		// Runs once, when the class is initialised, so the base codes are in the map before any
		// constructor can look them up.
		messages.putAll(loadMessages(ErrorCode.class, ErrorMessage.class));
	}

	/**
	 * This field, not Throwable's detail message, is what getMessage returns. It is protected, so
	 * a subclass can set it.
	 */
	protected String message;

	/**
	 * super() is not given the text, so Throwable's own detail message stays null and there is no
	 * cause; the getMessage override supplies the text instead. For example, 15006 yields "The
	 * fastload needs more tasks than the database has AMPs", while an unmapped 12345 yields "Error
	 * 12345".
	 */
	public TeradataHadoopException(int code) {
		this.message = messages.containsKey(code) ? messages.get(code) : "Error " + code;
	}

	/**
	 * The cause is passed on so stack traces show the underlying SQL or I/O failure. The same text
	 * is stored in the field, so getMessage and Throwable agree.
	 */
	public TeradataHadoopException(String message, Throwable cause) {
		super(message, cause);
		this.message = message;
	}

	/**
	 * Pairs the public static fields of the two classes by name: the int of the first class is
	 * the code, the String of the second its message.
	 */
	protected static Map<Integer, String> loadMessages(Class<?> codes, Class<?> texts) {
		// A fresh map is returned, and the caller merges it into the shared one, so this method
		// changes no static state itself.
		Map<Integer, String> map = new HashMap<Integer, String>();
		// getFields yields only public fields, inherited ones included, in no specified order. If
		// two names share a code, which text survives is left to that order.
		for (Field field : codes.getFields()) {
			// get(null) and getInt(null) read only static fields, so instance fields are skipped
			// before either call.
			if (!Modifier.isStatic(field.getModifiers())) {
				continue;
			}
			try {
				// The message is found by name, not by value. For example,
				// ErrorCode.QUERY_BAND_TOO_LONG (11011) pairs with
				// ErrorMessage.QUERY_BAND_TOO_LONG. A text with no matching code name is never
				// loaded.
				Field text = texts.getField(field.getName());
				// getInt reads the code as a primitive int, which is then boxed as the map key.
				// The message field is cast to String.
				map.put(field.getInt(null), (String) text.get(null));
			} catch (NoSuchFieldException e) {
				// a code without a message keeps the default text
			} catch (IllegalAccessException e) {
				// Rethrown unchecked, because this method runs inside a static initialiser, where
				// checked exceptions cannot escape. The JVM then reports the failure as an
				// ExceptionInInitializerError.
				throw new IllegalStateException(e);
			}
		}
		// Holds one entry for each code whose name has a message, with the last pair winning for a
		// repeated code.
		return map;
	}

	/**
	 * Because of this override, toString and getLocalizedMessage, which go through getMessage,
	 * show the looked-up text even when Throwable's own detail message is null.
	 */
	@Override
	public String getMessage() {
		return message;
	}
}
