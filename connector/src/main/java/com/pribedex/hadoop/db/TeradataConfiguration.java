/*
 * Maps each connector setting to one key string and reads or writes it on the Configuration handed
 * in. The class holds no state of its own, so a setter's value is seen by getters that read that
 * same Configuration. Plain values go straight through Configuration's get, getInt, getLong and
 * getBoolean with a default. Field-name lists go through getFieldNames and setFieldNames, which
 * join and split a comma list. Separators and quoting characters go through setCharacters and
 * getCharacters, which Unicode-encode them on the way in and decode them on the way out. Several
 * keys are read here with no matching setter in this class.
 */
package com.pribedex.hadoop.db;

import com.pribedex.hadoop.utils.TeradataUnicodeCharacterConverter;

import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * Static getters and setters for the connector settings kept in a Hadoop Configuration. Every key
 * starts with "teradata.db.": "input" keys belong to import jobs (Teradata is the source),
 * "output" keys to export jobs (Teradata is the target), "job" keys are values the connector
 * works out itself while a job runs. An unset string setting reads as its default, or "" where
 * it has none; only the null strings read as null, so that an unset one is told from an empty one.
 */
public class TeradataConfiguration {

	/**
	 * Every key below is built by joining this prefix at class load. Changing it renames all of
	 * them at once, so a Configuration written with the old prefix would then read back only
	 * defaults.
	 */
	private static final String PREFIX = "teradata.db.";

	/* connection */
	private static final String JDBC_DRIVER_CLASS = PREFIX + "jdbc.driver.class";
	/**
	 * Read with a default of "", so a missing URL reaches callers as an empty string rather than
	 * null, and they must test for emptiness themselves.
	 */
	private static final String JDBC_URL = PREFIX + "jdbc.url";
	private static final String JDBC_USERNAME = PREFIX + "jdbc.username";
	private static final String JDBC_PASSWORD = PREFIX + "jdbc.password";
	/**
	 * Read with getBoolean and a default of true, so it takes the X views unless the key holds
	 * "false". Hadoop's getBoolean also falls back to the default for any text other than true or
	 * false.
	 */
	private static final String DATA_DICTIONARY_USE_XVIEWS = PREFIX + "data.dictionary.use.xviews";

	/* shared by both directions */
	private static final String CUSTOM_PARSE_MODE = PREFIX + "custom.parse";
	/**
	 * These two keys, unlike the others, are read with no default, which is what lets an unset
	 * marker come back as null.
	 */
	private static final String NULL_STRING = PREFIX + "null.string";
	private static final String NULL_NON_STRING = PREFIX + "null.non.string";
	/**
	 * This key and the Hive one below are read by getters in this class, but no setter here writes
	 * them. Their value comes from whatever else put it in the Configuration.
	 */
	private static final String AVRO_SCHEMA_FILE_PATH = PREFIX + "avro.schema.file";
	private static final String HIVE_CONFIGURATION_FILE = PREFIX + "hive.configuration.file";
	// Import and export both ask for staging to be forced through this one key.
	private static final String STAGE_FORCED = PREFIX + "stage.forced";

	/* import */
	private static final String INPUT_JOB_TYPE = PREFIX + "input.job.type";
	private static final String INPUT_FILE_FORMAT = PREFIX + "input.file.format";
	private static final String INPUT_METHOD = PREFIX + "input.method";
	private static final String INPUT_NUM_MAPPERS = PREFIX + "input.num.mappers";
	private static final String INPUT_BATCH_SIZE = PREFIX + "input.batch.size";
	private static final String INPUT_SEPARATOR = PREFIX + "input.separator";
	private static final String INPUT_ENCLOSED_BY = PREFIX + "input.enclosed.by";
	private static final String INPUT_ESCAPED_BY = PREFIX + "input.escaped.by";
	private static final String INPUT_QUERY_BAND = PREFIX + "input.query.band";
	private static final String INPUT_ACCESS_LOCK = PREFIX + "input.access.lock";
	private static final String INPUT_SOURCE_DATABASE = PREFIX + "input.source.database";
	private static final String INPUT_SOURCE_TABLE = PREFIX + "input.source.table";
	private static final String INPUT_SOURCE_QUERY = PREFIX + "input.source.query";
	private static final String INPUT_SOURCE_COUNT_QUERY = PREFIX + "input.source.count.query";
	private static final String INPUT_SOURCE_CONDITIONS = PREFIX + "input.source.conditions";
	private static final String INPUT_SOURCE_ORDER_BY = PREFIX + "input.source.order.by";
	private static final String INPUT_SOURCE_FIELD_NAMES = PREFIX + "input.source.field.names";
	private static final String INPUT_SPLIT_BY_COLUMN = PREFIX + "input.split.by.column";
	private static final String INPUT_STAGE_DATABASE = PREFIX + "input.stage.database";
	private static final String INPUT_STAGE_TABLE_NAME = PREFIX + "input.stage.table.name";
	private static final String INPUT_NUM_PARTITIONS_IN_STAGING = PREFIX + "input.num.partitions.in.staging";
	private static final String INPUT_TARGET_DATABASE = PREFIX + "input.target.database";
	private static final String INPUT_TARGET_TABLE = PREFIX + "input.target.table";
	private static final String INPUT_TARGET_PATHS = PREFIX + "input.target.paths";
	private static final String INPUT_TARGET_TABLE_SCHEMA = PREFIX + "input.target.table.schema";
	private static final String INPUT_TARGET_PARTITION_SCHEMA = PREFIX + "input.target.partition.schema";
	private static final String INPUT_TARGET_FIELD_NAMES = PREFIX + "input.target.field.names";
	/**
	 * The input.job.* keys hold values worked out while the job runs (AMP count, split SQL,
	 * staging state and table descriptions). Each one reads as 0, false or "" until the job has
	 * stored it.
	 */
	private static final String INPUT_JOB_NUM_AMPS = PREFIX + "input.job.num.amps";
	private static final String INPUT_JOB_SPLIT_SQL = PREFIX + "input.job.split.sql";
	private static final String INPUT_JOB_STAGE_ENABLED = PREFIX + "input.job.stage.enabled";
	private static final String INPUT_JOB_STAGING_AREAS = PREFIX + "input.job.staging.areas";
	/**
	 * The two table-description keys hold a description as one string. TeradataColumnDesc states
	 * such descriptions are kept as JSON of its fields, and "" means none has been stored yet.
	 */
	private static final String INPUT_JOB_SOURCE_TABLE_DESC = PREFIX + "input.job.source.table.desc";
	private static final String INPUT_JOB_TARGET_TABLE_DESC = PREFIX + "input.job.target.table.desc";

	/* export */
	private static final String OUTPUT_JOB_TYPE = PREFIX + "output.job.type";
	private static final String OUTPUT_FILE_FORMAT = PREFIX + "output.file.format";
	private static final String OUTPUT_METHOD = PREFIX + "output.method";
	private static final String OUTPUT_NUM_MAPPERS = PREFIX + "output.num.mappers";
	private static final String OUTPUT_NUM_REDUCERS = PREFIX + "output.num.reducers";
	private static final String OUTPUT_BATCH_SIZE = PREFIX + "output.batch.size";
	private static final String OUTPUT_SEPARATOR = PREFIX + "output.separator";
	private static final String OUTPUT_LINE_SEPARATOR = PREFIX + "output.line.separator";
	private static final String OUTPUT_ENCLOSED_BY = PREFIX + "output.enclosed.by";
	private static final String OUTPUT_ESCAPED_BY = PREFIX + "output.escaped.by";
	private static final String OUTPUT_QUERY_BAND = PREFIX + "output.query.band";
	private static final String OUTPUT_SOURCE_DATABASE = PREFIX + "output.source.database";
	private static final String OUTPUT_SOURCE_TABLE = PREFIX + "output.source.table";
	private static final String OUTPUT_SOURCE_PATHS = PREFIX + "output.source.paths";
	private static final String OUTPUT_SOURCE_TABLE_SCHEMA = PREFIX + "output.source.table.schema";
	private static final String OUTPUT_SOURCE_PARTITION_SCHEMA = PREFIX + "output.source.partition.schema";
	private static final String OUTPUT_SOURCE_FIELD_NAMES = PREFIX + "output.source.field.names";
	private static final String OUTPUT_TARGET_DATABASE = PREFIX + "output.target.database";
	private static final String OUTPUT_TARGET_TABLE = PREFIX + "output.target.table";
	private static final String OUTPUT_TARGET_FIELD_NAMES = PREFIX + "output.target.field.names";
	/**
	 * Read with getInt and a default of 0, so a count of 0 and an unset key cannot be told apart.
	 */
	private static final String OUTPUT_TARGET_FIELD_COUNT = PREFIX + "output.target.field.count";
	private static final String OUTPUT_STAGE_DATABASE = PREFIX + "output.stage.database";
	private static final String OUTPUT_STAGE_TABLE_NAME = PREFIX + "output.stage.table.name";
	private static final String OUTPUT_STAGE_TABLE_KEPT = PREFIX + "output.stage.table.kept";
	private static final String OUTPUT_ERROR_TABLE_NAME = PREFIX + "output.error.table.name";
	/**
	 * The three fastload socket keys drive the internal.fastload output method. The host and port
	 * have setters, but the timeout is only read here, as a long.
	 */
	private static final String OUTPUT_FASTLOAD_SOCKET_HOST = PREFIX + "output.fastload.socket.host";
	private static final String OUTPUT_FASTLOAD_SOCKET_PORT = PREFIX + "output.fastload.socket.port";
	private static final String OUTPUT_FASTLOAD_SOCKET_TIMEOUT = PREFIX + "output.fastload.socket.timeout";
	private static final String OUTPUT_JOB_NUM_AMPS = PREFIX + "output.job.num.amps";
	private static final String OUTPUT_JOB_STAGE_ENABLED = PREFIX + "output.job.stage.enabled";
	private static final String OUTPUT_JOB_STAGING_AREAS = PREFIX + "output.job.staging.areas";
	/**
	 * The two error-table names are kept as separate keys, each reading "" until set.
	 */
	private static final String OUTPUT_JOB_ERROR_TABLE1 = PREFIX + "output.job.error.table1";
	private static final String OUTPUT_JOB_ERROR_TABLE2 = PREFIX + "output.job.error.table2";
	private static final String OUTPUT_JOB_FASTLOAD_LSN = PREFIX + "output.job.fastload.lsn";
	private static final String OUTPUT_JOB_SOURCE_TABLE_DESC = PREFIX + "output.job.source.table.desc";
	private static final String OUTPUT_JOB_TARGET_TABLE_DESC = PREFIX + "output.job.target.table.desc";

	/* defaults */
	private static final String DEFAULT_JDBC_DRIVER_CLASS = "com.pribedex.jdbc.TeraDriver";
	/**
	 * This default is shared: both getInputJobType and getOutputJobType fall back to it.
	 */
	private static final String DEFAULT_JOB_TYPE = "hdfs";
	private static final String DEFAULT_FILE_FORMAT = "textfile";
	/**
	 * Only the export method has a default. The import method key reads as "" when unset, so the
	 * input format can choose a method itself.
	 */
	private static final String DEFAULT_OUTPUT_METHOD = "batch.insert";
	/**
	 * One default serves both directions: an unset mapper count for import or export each reads as
	 * 2.
	 */
	private static final int DEFAULT_NUM_MAPPERS = 2;
	/**
	 * Shared by the import fetch size and the export batch size, which each read 10000 when unset.
	 */
	private static final int DEFAULT_BATCH_SIZE = 10000;
	/**
	 * Returned by both getInputSeparator and getOutputSeparator when their key is unset or empty.
	 */
	private static final String DEFAULT_SEPARATOR = "\t";
	private static final String DEFAULT_LINE_SEPARATOR = "\n";
	// No enclosing or escaping character: the CSV parser and printer take '\0' for none, as
	// Sqoop's default delimiters do.
	private static final String DEFAULT_ENCLOSED_BY = "\0";
	private static final String DEFAULT_ESCAPED_BY = "\0";
	/**
	 * Milliseconds: 480000 / 1000 = 480 seconds, which is 8 minutes of waiting when the timeout
	 * key is unset.
	 */
	private static final long DEFAULT_FASTLOAD_SOCKET_TIMEOUT = 480000L;

	/**
	 * Field names are kept as one comma separated list; an unset or empty list gives an empty
	 * array.
	 */
	private static String[] getFieldNames(Configuration configuration, String key) {
		// An unset key becomes "" here. The trim makes a list of only spaces count as empty too.
		String value = configuration.get(key, "").trim();
		if (value.isEmpty()) {
			// A new array is returned on each call, so a caller that edits it changes nothing in
			// the Configuration.
			return new String[0];
		}
		List<String> names = new ArrayList<String>();
		// For " a, ,b ,," the trim gives "a, ,b ,,". String.split drops the trailing empty pieces,
		// leaving "a", " " and "b ". The blank is then skipped and "b " is trimmed, giving {"a",
		// "b"}.
		for (String name : value.split(",")) {
			if (!name.trim().isEmpty()) {
				names.add(name.trim());
			}
		}
		return names.toArray(new String[names.size()]);
	}

	/**
	 * Each name is trimmed and the names are joined with commas, so {" a", "b "} is stored as
	 * "a,b". A name that holds a comma itself would read back as two names, because getFieldNames
	 * splits on every comma.
	 */
	private static void setFieldNames(Configuration configuration, String key, String[] fieldNames) {
		StringBuilder value = new StringBuilder();
		for (int i = 0; i < fieldNames.length; i++) {
			if (i > 0) {
				value.append(',');
			}
			value.append(fieldNames[i].trim());
		}
		// An empty array stores "", which getFieldNames reads back as an empty array, so an empty
		// list round-trips.
		configuration.set(key, value.toString());
	}

	/**
	 * Separators, enclosing and escaping strings are kept Unicode encoded, as the Sqoop plug-in
	 * passes them, since a control character such as Hive's default field delimiter (code 1)
	 * cannot be written to the job's XML file. A value given already encoded is kept as it is.
	 */
	private static void setCharacters(Configuration configuration, String key, String value) {
		// The value is decoded first and then encoded. A raw control character and its
		// already-encoded text therefore both end up as the same stored encoding, and nothing is
		// ever encoded twice.
		configuration.set(key, TeradataUnicodeCharacterConverter.toEncodedUnicode(TeradataUnicodeCharacterConverter.fromEncodedUnicode(value)));
	}

	private static String getCharacters(Configuration configuration, String key, String defaultValue) {
		// The null and empty checks run before any decoding. An unset key and one holding "" both
		// give the default, so an empty separator can never be read back.
		String value = configuration.get(key);
		if (value == null || value.isEmpty()) {
			return defaultValue;
		}
		// The caller gets the raw characters back, for example an actual tab rather than its
		// encoded text.
		return TeradataUnicodeCharacterConverter.fromEncodedUnicode(value);
	}

	/* connection */

	public static String getJDBCDriverClass(Configuration configuration) {
		// The default driver class is used whenever no other class has been set.
		return configuration.get(JDBC_DRIVER_CLASS, DEFAULT_JDBC_DRIVER_CLASS);
	}

	public static void setJDBCDriverClass(Configuration configuration, String driverClass) {
		configuration.set(JDBC_DRIVER_CLASS, driverClass);
	}

	public static String getJDBCURL(Configuration configuration) {
		// The URL is "" when unset; the connection code has nothing to fall back on here.
		return configuration.get(JDBC_URL, "");
	}

	public static void setJDBCURL(Configuration configuration, String url) {
		configuration.set(JDBC_URL, url);
	}

	public static String getJDBCUsername(Configuration configuration) {
		return configuration.get(JDBC_USERNAME, "");
	}

	/**
	 * A null user name (none given) leaves the key unset.
	 */
	public static void setJDBCUsername(Configuration configuration, String username) {
		// Passing null leaves any user name already on the Configuration in place instead of
		// clearing it.
		if (username != null) {
			configuration.set(JDBC_USERNAME, username);
		}
	}

	public static String getJDBCPassword(Configuration configuration) {
		return configuration.get(JDBC_PASSWORD, "");
	}

	/**
	 * A null password (none given) leaves the key unset.
	 */
	public static void setJDBCPassword(Configuration configuration, String password) {
		// As with the user name, a null password keeps whatever password the Configuration already
		// holds, and getJDBCPassword then reads "" only if none was ever set.
		if (password != null) {
			configuration.set(JDBC_PASSWORD, password);
		}
	}

	/**
	 * Whether the data dictionary is read through the X views; true unless switched off.
	 */
	public static boolean getDataDictionaryUseXViews(Configuration configuration) {
		return configuration.getBoolean(DATA_DICTIONARY_USE_XVIEWS, true);
	}

	public static void setDataDictionaryUseXViews(Configuration configuration, boolean useXViews) {
		configuration.setBoolean(DATA_DICTIONARY_USE_XVIEWS, useXViews);
	}

	/* shared */

	public static boolean getCustomParseMode(Configuration configuration) {
		// Off unless set. Any text other than true or false also reads as false through
		// getBoolean's fallback.
		return configuration.getBoolean(CUSTOM_PARSE_MODE, false);
	}

	public static void setCustomParseMode(Configuration configuration, boolean customParse) {
		configuration.setBoolean(CUSTOM_PARSE_MODE, customParse);
	}

	/**
	 * The text that stands for a null string field; null when unset.
	 */
	public static String getNullString(Configuration configuration) {
		return configuration.get(NULL_STRING);
	}

	public static void setNullString(Configuration configuration, String nullString) {
		// The value is stored as given, without the Unicode encoding that separators go through.
		configuration.set(NULL_STRING, nullString);
	}

	/**
	 * The text that stands for a null field of any other type; null when unset.
	 */
	public static String getNullNonString(Configuration configuration) {
		return configuration.get(NULL_NON_STRING);
	}

	public static void setNullNonString(Configuration configuration, String nullNonString) {
		configuration.set(NULL_NON_STRING, nullNonString);
	}

	public static String getAvroSchemaFilePath(Configuration configuration) {
		// The path is "" when unset. This class only reads the key and has no setter for it.
		return configuration.get(AVRO_SCHEMA_FILE_PATH, "");
	}

	/**
	 * The hive-site.xml file whose settings Hive jobs add; "" when unset.
	 */
	public static String getHiveConfigurationFile(Configuration configuration) {
		return configuration.get(HIVE_CONFIGURATION_FILE, "");
	}

	/* import */

	/**
	 * hdfs, hive or hcat; hdfs when unset.
	 */
	public static String getInputJobType(Configuration configuration) {
		// No setter in this class writes the import job type, so it stays "hdfs" unless something
		// else sets the key.
		return configuration.get(INPUT_JOB_TYPE, DEFAULT_JOB_TYPE);
	}

	/**
	 * textfile, avrofile, rcfile, orcfile or sequencefile; textfile when unset.
	 */
	public static String getInputFileFormat(Configuration configuration) {
		return configuration.get(INPUT_FILE_FORMAT, DEFAULT_FILE_FORMAT);
	}

	public static void setInputFileFormat(Configuration configuration, String fileFormat) {
		configuration.set(INPUT_FILE_FORMAT, fileFormat);
	}

	/**
	 * split.by.hash, split.by.value, split.by.amp or split.by.partition; "" when unset, so that
	 * the input format picks one from the source.
	 */
	public static String getInputMethod(Configuration configuration) {
		return configuration.get(INPUT_METHOD, "");
	}

	public static void setInputMethod(Configuration configuration, String method) {
		configuration.set(INPUT_METHOD, method);
	}

	public static int getInputNumMappers(Configuration configuration) {
		// If the key holds text that is not a number, Hadoop's getInt throws NumberFormatException
		// instead of returning the default of 2.
		return configuration.getInt(INPUT_NUM_MAPPERS, DEFAULT_NUM_MAPPERS);
	}

	public static void setInputNumMappers(Configuration configuration, int numMappers) {
		configuration.setInt(INPUT_NUM_MAPPERS, numMappers);
	}

	/**
	 * Rows fetched per round trip.
	 */
	public static int getInputBatchSize(Configuration configuration) {
		return configuration.getInt(INPUT_BATCH_SIZE, DEFAULT_BATCH_SIZE);
	}

	public static void setInputBatchSize(Configuration configuration, int batchSize) {
		configuration.setInt(INPUT_BATCH_SIZE, batchSize);
	}

	/**
	 * Field separator of the files written; a tab when unset.
	 */
	public static String getInputSeparator(Configuration configuration) {
		// The value is passed through getCharacters, so an unset or empty key gives a tab and a
		// set one is decoded back to its raw characters.
		return getCharacters(configuration, INPUT_SEPARATOR, DEFAULT_SEPARATOR);
	}

	public static void setInputSeparator(Configuration configuration, String separator) {
		// The value is stored Unicode-encoded through setCharacters. Reading it with a plain
		// Configuration.get would return the encoded text, not the character itself.
		setCharacters(configuration, INPUT_SEPARATOR, separator);
	}

	public static String getInputEnclosedByString(Configuration configuration) {
		// An unset or empty key gives "\0", which stands for no enclosing character.
		return getCharacters(configuration, INPUT_ENCLOSED_BY, DEFAULT_ENCLOSED_BY);
	}

	public static void setInputEnclosedByString(Configuration configuration, String enclosedBy) {
		setCharacters(configuration, INPUT_ENCLOSED_BY, enclosedBy);
	}

	public static String getInputEscapedByString(Configuration configuration) {
		// An unset or empty key gives "\0", which stands for no escape character.
		return getCharacters(configuration, INPUT_ESCAPED_BY, DEFAULT_ESCAPED_BY);
	}

	public static void setInputEscapedByString(Configuration configuration, String escapedBy) {
		setCharacters(configuration, INPUT_ESCAPED_BY, escapedBy);
	}

	public static String getInputQueryBand(Configuration configuration) {
		// The query band text is "" when unset and is stored exactly as given.
		return configuration.get(INPUT_QUERY_BAND, "");
	}

	public static void setInputQueryBand(Configuration configuration, String queryBand) {
		configuration.set(INPUT_QUERY_BAND, queryBand);
	}

	public static boolean getInputAccessLock(Configuration configuration) {
		// The access lock is false unless it has been set.
		return configuration.getBoolean(INPUT_ACCESS_LOCK, false);
	}

	public static void setInputAccessLock(Configuration configuration, boolean accessLock) {
		configuration.setBoolean(INPUT_ACCESS_LOCK, accessLock);
	}

	public static String getInputSourceDatabase(Configuration configuration) {
		// This class has no setter for the import source database, which reads "" when unset.
		return configuration.get(INPUT_SOURCE_DATABASE, "");
	}

	public static String getInputSourceTable(Configuration configuration) {
		return configuration.get(INPUT_SOURCE_TABLE, "");
	}

	public static void setInputSourceTable(Configuration configuration, String tableName) {
		configuration.set(INPUT_SOURCE_TABLE, tableName);
	}

	public static String getInputSourceQuery(Configuration configuration) {
		return configuration.get(INPUT_SOURCE_QUERY, "");
	}

	public static void setInputSourceQuery(Configuration configuration, String query) {
		configuration.set(INPUT_SOURCE_QUERY, query);
	}

	public static String getInputSourceCountQuery(Configuration configuration) {
		return configuration.get(INPUT_SOURCE_COUNT_QUERY, "");
	}

	public static void setInputSourceCountQuery(Configuration configuration, String countQuery) {
		configuration.set(INPUT_SOURCE_COUNT_QUERY, countQuery);
	}

	public static String getInputSourceConditions(Configuration configuration) {
		return configuration.get(INPUT_SOURCE_CONDITIONS, "");
	}

	public static void setInputSourceConditions(Configuration configuration, String conditions) {
		configuration.set(INPUT_SOURCE_CONDITIONS, conditions);
	}

	public static String getInputSourceOrderBy(Configuration configuration) {
		// The ORDER BY text is read with a default of "" and has no setter in this class.
		return configuration.get(INPUT_SOURCE_ORDER_BY, "");
	}

	public static String[] getInputSourceFieldNamesArray(Configuration configuration) {
		// The list is split and trimmed by getFieldNames, so it is empty when the key is unset.
		return getFieldNames(configuration, INPUT_SOURCE_FIELD_NAMES);
	}

	public static void setInputSourceFieldNamesArray(Configuration configuration, String[] fieldNames) {
		setFieldNames(configuration, INPUT_SOURCE_FIELD_NAMES, fieldNames);
	}

	/**
	 * The same setting as setInputSourceFieldNamesArray, given as a comma separated list.
	 */
	public static void setInputSourceFieldNames(Configuration configuration, String fieldNames) {
		// The list is stored raw, with no trimming. getFieldNames trims and drops blanks when
		// reading, so " a , ,b" reads back as {"a", "b"}.
		configuration.set(INPUT_SOURCE_FIELD_NAMES, fieldNames);
	}

	public static String getInputSplitByColumn(Configuration configuration) {
		return configuration.get(INPUT_SPLIT_BY_COLUMN, "");
	}

	public static void setInputSplitByColumn(Configuration configuration, String column) {
		configuration.set(INPUT_SPLIT_BY_COLUMN, column);
	}

	public static String getInputStageDatabase(Configuration configuration) {
		return configuration.get(INPUT_STAGE_DATABASE, "");
	}

	public static void setInputStageDatabase(Configuration configuration, String database) {
		configuration.set(INPUT_STAGE_DATABASE, database);
	}

	public static String getInputStageTableName(Configuration configuration) {
		return configuration.get(INPUT_STAGE_TABLE_NAME, "");
	}

	public static void setInputStageTableName(Configuration configuration, String tableName) {
		configuration.set(INPUT_STAGE_TABLE_NAME, tableName);
	}

	/**
	 * The same setting as getOutputStageForced: one key asks for staging in either direction.
	 */
	public static void setInputStageForced(Configuration configuration, boolean forced) {
		// The key is shared with getOutputStageForced, so calling this also changes what the
		// export side reads.
		configuration.setBoolean(STAGE_FORCED, forced);
	}

	/**
	 * Number of partitions of the import stage table; 0 when unset.
	 */
	public static int getInputNumPartitionsInStaging(Configuration configuration) {
		return configuration.getInt(INPUT_NUM_PARTITIONS_IN_STAGING, 0);
	}

	public static void setInputNumPartitionsInStaging(Configuration configuration, int numPartitions) {
		// The value is stored as given, and 0 is also what an unset key reads as.
		configuration.setInt(INPUT_NUM_PARTITIONS_IN_STAGING, numPartitions);
	}

	public static String getInputTargetDatabase(Configuration configuration) {
		return configuration.get(INPUT_TARGET_DATABASE, "");
	}

	public static void setInputTargetDatabase(Configuration configuration, String database) {
		configuration.set(INPUT_TARGET_DATABASE, database);
	}

	public static String getInputTargetTable(Configuration configuration) {
		// Read with a default of ""; no setter in this class writes the import target table.
		return configuration.get(INPUT_TARGET_TABLE, "");
	}

	public static String getInputTargetPaths(Configuration configuration) {
		return configuration.get(INPUT_TARGET_PATHS, "");
	}

	public static void setInputTargetPaths(Configuration configuration, String paths) {
		configuration.set(INPUT_TARGET_PATHS, paths);
	}

	public static String getInputTargetTableSchema(Configuration configuration) {
		return configuration.get(INPUT_TARGET_TABLE_SCHEMA, "");
	}

	public static void setInputTargetTableSchema(Configuration configuration, String schema) {
		configuration.set(INPUT_TARGET_TABLE_SCHEMA, schema);
	}

	public static String getInputTargetPartitionSchema(Configuration configuration) {
		return configuration.get(INPUT_TARGET_PARTITION_SCHEMA, "");
	}

	public static void setInputTargetPartitionSchema(Configuration configuration, String schema) {
		configuration.set(INPUT_TARGET_PARTITION_SCHEMA, schema);
	}

	public static String[] getInputTargetFieldNamesArray(Configuration configuration) {
		// This class has no setter for the import target field list; it reads as an empty array
		// when unset.
		return getFieldNames(configuration, INPUT_TARGET_FIELD_NAMES);
	}

	public static int getInputJobNumAmps(Configuration configuration) {
		// The AMP count reads 0 until the job has stored one.
		return configuration.getInt(INPUT_JOB_NUM_AMPS, 0);
	}

	public static void setInputJobNumAmps(Configuration configuration, int numAmps) {
		configuration.setInt(INPUT_JOB_NUM_AMPS, numAmps);
	}

	public static String getInputJobSplitSql(Configuration configuration) {
		// The split SQL is "" until setInputJobSplitSql has stored it.
		return configuration.get(INPUT_JOB_SPLIT_SQL, "");
	}

	public static void setInputJobSplitSql(Configuration configuration, String splitSql) {
		configuration.set(INPUT_JOB_SPLIT_SQL, splitSql);
	}

	public static boolean isInputJobStageEnabled(Configuration configuration) {
		// Staging reads as disabled until setInputJobStageEnabled stores true.
		return configuration.getBoolean(INPUT_JOB_STAGE_ENABLED, false);
	}

	public static void setInputJobStageEnabled(Configuration configuration, boolean enabled) {
		configuration.setBoolean(INPUT_JOB_STAGE_ENABLED, enabled);
	}

	public static String getInputJobStagingAreas(Configuration configuration) {
		return configuration.get(INPUT_JOB_STAGING_AREAS, "");
	}

	public static void setInputJobStagingAreas(Configuration configuration, String stagingAreas) {
		configuration.set(INPUT_JOB_STAGING_AREAS, stagingAreas);
	}

	public static String getInputJobSourceTableDesc(Configuration configuration) {
		// The description is "" until set, so readers must treat an empty string as no
		// description.
		return configuration.get(INPUT_JOB_SOURCE_TABLE_DESC, "");
	}

	public static void setInputJobSourceTableDesc(Configuration configuration, String tableDesc) {
		configuration.set(INPUT_JOB_SOURCE_TABLE_DESC, tableDesc);
	}

	public static String getInputJobTargetTableDesc(Configuration configuration) {
		return configuration.get(INPUT_JOB_TARGET_TABLE_DESC, "");
	}

	public static void setInputJobTargetTableDesc(Configuration configuration, String tableDesc) {
		configuration.set(INPUT_JOB_TARGET_TABLE_DESC, tableDesc);
	}

	/* export */

	/**
	 * hdfs, hive or hcat; hdfs when unset.
	 */
	public static String getOutputJobType(Configuration configuration) {
		// No setter in this class writes the export job type, so it reads "hdfs" unless set
		// elsewhere.
		return configuration.get(OUTPUT_JOB_TYPE, DEFAULT_JOB_TYPE);
	}

	/**
	 * textfile, avrofile, rcfile, orcfile or sequencefile; textfile when unset.
	 */
	public static String getOutputFileFormat(Configuration configuration) {
		return configuration.get(OUTPUT_FILE_FORMAT, DEFAULT_FILE_FORMAT);
	}

	public static void setOutputFileFormat(Configuration configuration, String fileFormat) {
		configuration.set(OUTPUT_FILE_FORMAT, fileFormat);
	}

	/**
	 * batch.insert, multiple.fastload or internal.fastload; batch.insert when unset.
	 */
	public static String getOutputMethod(Configuration configuration) {
		return configuration.get(OUTPUT_METHOD, DEFAULT_OUTPUT_METHOD);
	}

	public static void setOutputMethod(Configuration configuration, String method) {
		configuration.set(OUTPUT_METHOD, method);
	}

	public static int getOutputNumMappers(Configuration configuration) {
		// Like the import count, non-numeric text in this key makes getInt throw rather than
		// return 2.
		return configuration.getInt(OUTPUT_NUM_MAPPERS, DEFAULT_NUM_MAPPERS);
	}

	public static void setOutputNumMappers(Configuration configuration, int numMappers) {
		configuration.setInt(OUTPUT_NUM_MAPPERS, numMappers);
	}

	/**
	 * 0 (a map-only job) when unset.
	 */
	public static int getOutputNumReducers(Configuration configuration) {
		return configuration.getInt(OUTPUT_NUM_REDUCERS, 0);
	}

	/**
	 * Rows sent per batch.
	 */
	public static int getOutputBatchSize(Configuration configuration) {
		return configuration.getInt(OUTPUT_BATCH_SIZE, DEFAULT_BATCH_SIZE);
	}

	public static void setOutputBatchSize(Configuration configuration, int batchSize) {
		configuration.setInt(OUTPUT_BATCH_SIZE, batchSize);
	}

	/**
	 * Field separator of the files read; a tab when unset.
	 */
	public static String getOutputSeparator(Configuration configuration) {
		// The separator is decoded through getCharacters, and an unset or empty key gives a tab.
		return getCharacters(configuration, OUTPUT_SEPARATOR, DEFAULT_SEPARATOR);
	}

	public static void setOutputSeparator(Configuration configuration, String separator) {
		setCharacters(configuration, OUTPUT_SEPARATOR, separator);
	}

	public static String getOutputLineSeparator(Configuration configuration) {
		// This getter has no setter here. Its default is "\n", which is also what an empty stored
		// value reads as, because getCharacters tests for emptiness before decoding.
		return getCharacters(configuration, OUTPUT_LINE_SEPARATOR, DEFAULT_LINE_SEPARATOR);
	}

	public static String getOutputEnclosedByString(Configuration configuration) {
		// An unset or empty key gives "\0", meaning no enclosing character.
		return getCharacters(configuration, OUTPUT_ENCLOSED_BY, DEFAULT_ENCLOSED_BY);
	}

	public static void setOutputEnclosedByString(Configuration configuration, String enclosedBy) {
		setCharacters(configuration, OUTPUT_ENCLOSED_BY, enclosedBy);
	}

	public static String getOutputEscapedByString(Configuration configuration) {
		// An unset or empty key gives "\0", meaning no escape character.
		return getCharacters(configuration, OUTPUT_ESCAPED_BY, DEFAULT_ESCAPED_BY);
	}

	public static void setOutputEscapedByString(Configuration configuration, String escapedBy) {
		setCharacters(configuration, OUTPUT_ESCAPED_BY, escapedBy);
	}

	public static String getOutputQueryBand(Configuration configuration) {
		return configuration.get(OUTPUT_QUERY_BAND, "");
	}

	public static void setOutputQueryBand(Configuration configuration, String queryBand) {
		configuration.set(OUTPUT_QUERY_BAND, queryBand);
	}

	public static String getOutputSourceDatabase(Configuration configuration) {
		return configuration.get(OUTPUT_SOURCE_DATABASE, "");
	}

	public static void setOutputSourceDatabase(Configuration configuration, String database) {
		configuration.set(OUTPUT_SOURCE_DATABASE, database);
	}

	public static String getOutputSourceTable(Configuration configuration) {
		// The export source table is read with a default of "" and has no setter in this class.
		return configuration.get(OUTPUT_SOURCE_TABLE, "");
	}

	public static String getOutputSourcePaths(Configuration configuration) {
		return configuration.get(OUTPUT_SOURCE_PATHS, "");
	}

	public static void setOutputSourcePaths(Configuration configuration, String paths) {
		configuration.set(OUTPUT_SOURCE_PATHS, paths);
	}

	public static String getOutputSourceTableSchema(Configuration configuration) {
		return configuration.get(OUTPUT_SOURCE_TABLE_SCHEMA, "");
	}

	public static void setOutputSourceTableSchema(Configuration configuration, String schema) {
		configuration.set(OUTPUT_SOURCE_TABLE_SCHEMA, schema);
	}

	public static String getOutputSourcePartitionSchema(Configuration configuration) {
		return configuration.get(OUTPUT_SOURCE_PARTITION_SCHEMA, "");
	}

	public static void setOutputSourcePartitionSchema(Configuration configuration, String schema) {
		configuration.set(OUTPUT_SOURCE_PARTITION_SCHEMA, schema);
	}

	public static String[] getOutputSourceFieldNamesArray(Configuration configuration) {
		// The names are parsed by getFieldNames from the comma list set through
		// setOutputSourceFieldNames.
		return getFieldNames(configuration, OUTPUT_SOURCE_FIELD_NAMES);
	}

	/**
	 * Comma separated; read back by getOutputSourceFieldNamesArray.
	 */
	public static void setOutputSourceFieldNames(Configuration configuration, String fieldNames) {
		configuration.set(OUTPUT_SOURCE_FIELD_NAMES, fieldNames);
	}

	public static String getOutputTargetDatabase(Configuration configuration) {
		// The export target database reads "" when unset; this class offers no setter for it.
		return configuration.get(OUTPUT_TARGET_DATABASE, "");
	}

	public static String getOutputTargetTable(Configuration configuration) {
		return configuration.get(OUTPUT_TARGET_TABLE, "");
	}

	public static void setOutputTargetTable(Configuration configuration, String tableName) {
		configuration.set(OUTPUT_TARGET_TABLE, tableName);
	}

	public static String[] getOutputTargetFieldNamesArray(Configuration configuration) {
		return getFieldNames(configuration, OUTPUT_TARGET_FIELD_NAMES);
	}

	public static void setOutputTargetFieldNamesArray(Configuration configuration, String[] fieldNames) {
		// Each name is trimmed and joined with commas through setFieldNames.
		setFieldNames(configuration, OUTPUT_TARGET_FIELD_NAMES, fieldNames);
	}

	/**
	 * The same setting as setOutputTargetFieldNamesArray, given as a comma separated list.
	 */
	public static void setOutputTargetFieldNames(Configuration configuration, String fieldNames) {
		// The text is stored untrimmed. The array getter trims each name and skips blank entries
		// when it splits the list.
		configuration.set(OUTPUT_TARGET_FIELD_NAMES, fieldNames);
	}

	/**
	 * 0 (all columns) when unset.
	 */
	public static int getOutputTargetFieldCount(Configuration configuration) {
		return configuration.getInt(OUTPUT_TARGET_FIELD_COUNT, 0);
	}

	public static void setOutputTargetFieldCount(Configuration configuration, int fieldCount) {
		configuration.setInt(OUTPUT_TARGET_FIELD_COUNT, fieldCount);
	}

	public static String getOutputStageDatabase(Configuration configuration) {
		return configuration.get(OUTPUT_STAGE_DATABASE, "");
	}

	public static void setOutputStageDatabase(Configuration configuration, String database) {
		configuration.set(OUTPUT_STAGE_DATABASE, database);
	}

	public static String getOutputStageTableName(Configuration configuration) {
		return configuration.get(OUTPUT_STAGE_TABLE_NAME, "");
	}

	public static void setOutputStageTableName(Configuration configuration, String tableName) {
		configuration.set(OUTPUT_STAGE_TABLE_NAME, tableName);
	}

	/**
	 * The same setting as setInputStageForced: one key asks for staging in either direction.
	 */
	public static boolean getOutputStageForced(Configuration configuration) {
		return configuration.getBoolean(STAGE_FORCED, false);
	}

	public static boolean getOutputStageTableKept(Configuration configuration) {
		// The stage table is not kept unless this key has been set to true.
		return configuration.getBoolean(OUTPUT_STAGE_TABLE_KEPT, false);
	}

	public static void setOutputStageTableKept(Configuration configuration, boolean kept) {
		configuration.setBoolean(OUTPUT_STAGE_TABLE_KEPT, kept);
	}

	public static String getOutputErrorTableName(Configuration configuration) {
		// The error table name is "" when unset, and the value is stored as given.
		return configuration.get(OUTPUT_ERROR_TABLE_NAME, "");
	}

	public static void setOutputErrorTableName(Configuration configuration, String tableName) {
		configuration.set(OUTPUT_ERROR_TABLE_NAME, tableName);
	}

	/**
	 * Host the internal.fastload tasks dial back; "" when unset, which the fastload code replaces
	 * with this node's interface address.
	 */
	public static String getOutputFastloadSocketHost(Configuration configuration) {
		return configuration.get(OUTPUT_FASTLOAD_SOCKET_HOST, "");
	}

	public static void setOutputFastloadSocketHost(Configuration configuration, String host) {
		configuration.set(OUTPUT_FASTLOAD_SOCKET_HOST, host);
	}

	/**
	 * 0 (any free port) when unset.
	 */
	public static int getOutputFastloadSocketPort(Configuration configuration) {
		return configuration.getInt(OUTPUT_FASTLOAD_SOCKET_PORT, 0);
	}

	public static void setOutputFastloadSocketPort(Configuration configuration, int port) {
		configuration.setInt(OUTPUT_FASTLOAD_SOCKET_PORT, port);
	}

	/**
	 * Milliseconds to wait for all fastload tasks to connect.
	 */
	public static long getOutputFastloadSocketTimeout(Configuration configuration) {
		// The timeout is read as a long, and an unset key gives DEFAULT_FASTLOAD_SOCKET_TIMEOUT,
		// which is 480000 ms.
		return configuration.getLong(OUTPUT_FASTLOAD_SOCKET_TIMEOUT, DEFAULT_FASTLOAD_SOCKET_TIMEOUT);
	}

	public static int getOutputJobNumAmps(Configuration configuration) {
		// The AMP count reads 0 until the export job stores one.
		return configuration.getInt(OUTPUT_JOB_NUM_AMPS, 0);
	}

	public static void setOutputJobNumAmps(Configuration configuration, int numAmps) {
		configuration.setInt(OUTPUT_JOB_NUM_AMPS, numAmps);
	}

	public static boolean isOutputJobStageEnabled(Configuration configuration) {
		// Staging reads as disabled until setOutputJobStageEnabled stores true.
		return configuration.getBoolean(OUTPUT_JOB_STAGE_ENABLED, false);
	}

	public static void setOutputJobStageEnabled(Configuration configuration, boolean enabled) {
		configuration.setBoolean(OUTPUT_JOB_STAGE_ENABLED, enabled);
	}

	public static String getOutputJobStagingAreas(Configuration configuration) {
		return configuration.get(OUTPUT_JOB_STAGING_AREAS, "");
	}

	public static void setOutputJobStagingAreas(Configuration configuration, String stagingAreas) {
		configuration.set(OUTPUT_JOB_STAGING_AREAS, stagingAreas);
	}

	public static String getOutputJobErrorTable1(Configuration configuration) {
		// The first error table name is "" until set.
		return configuration.get(OUTPUT_JOB_ERROR_TABLE1, "");
	}

	public static void setOutputJobErrorTable1(Configuration configuration, String tableName) {
		configuration.set(OUTPUT_JOB_ERROR_TABLE1, tableName);
	}

	public static String getOutputJobErrorTable2(Configuration configuration) {
		// The second error table name is "" until set; it is kept apart from the first.
		return configuration.get(OUTPUT_JOB_ERROR_TABLE2, "");
	}

	public static void setOutputJobErrorTable2(Configuration configuration, String tableName) {
		configuration.set(OUTPUT_JOB_ERROR_TABLE2, tableName);
	}

	public static String getOutputJobFastloadLSN(Configuration configuration) {
		// The fastload LSN is kept as a string and is "" until setOutputJobFastloadLSN stores one.
		return configuration.get(OUTPUT_JOB_FASTLOAD_LSN, "");
	}

	public static void setOutputJobFastloadLSN(Configuration configuration, String lsn) {
		configuration.set(OUTPUT_JOB_FASTLOAD_LSN, lsn);
	}

	public static String getOutputJobSourceTableDesc(Configuration configuration) {
		// The source description is "" until set, in the same form as the import table
		// descriptions.
		return configuration.get(OUTPUT_JOB_SOURCE_TABLE_DESC, "");
	}

	public static void setOutputJobSourceTableDesc(Configuration configuration, String tableDesc) {
		configuration.set(OUTPUT_JOB_SOURCE_TABLE_DESC, tableDesc);
	}

	public static String getOutputJobTargetTableDesc(Configuration configuration) {
		// The target description is "" until setOutputJobTargetTableDesc has stored one.
		return configuration.get(OUTPUT_JOB_TARGET_TABLE_DESC, "");
	}

	public static void setOutputJobTargetTableDesc(Configuration configuration, String tableDesc) {
		configuration.set(OUTPUT_JOB_TARGET_TABLE_DESC, tableDesc);
	}
}
