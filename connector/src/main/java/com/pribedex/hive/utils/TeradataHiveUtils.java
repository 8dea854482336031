package com.pribedex.hive.utils;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hive.exception.TeradataHiveConfigException;
import com.pribedex.hive.exception.TeradataHiveException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.common.FileUtils;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.TableType;
import org.apache.hadoop.hive.metastore.api.FieldSchema;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.SerDeInfo;
import org.apache.hadoop.hive.metastore.api.StorageDescriptor;
import org.apache.hadoop.hive.metastore.api.Table;
import org.apache.hadoop.hive.ql.io.HiveIgnoreKeyTextOutputFormat;
import org.apache.hadoop.hive.ql.io.HiveSequenceFileOutputFormat;
import org.apache.hadoop.hive.ql.io.RCFileInputFormat;
import org.apache.hadoop.hive.ql.io.RCFileOutputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcInputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcOutputFormat;
import org.apache.hadoop.hive.ql.io.orc.OrcSerde;
import org.apache.hadoop.hive.serde.serdeConstants;
import org.apache.hadoop.hive.serde2.columnar.ColumnarSerDe;
import org.apache.hadoop.hive.serde2.lazy.LazySimpleSerDe;
import org.apache.hadoop.mapred.SequenceFileInputFormat;
import org.apache.hadoop.mapred.TextInputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.thrift.TException;

/**
 * Hive helpers of the Hive jobs: the Hive configuration file, schema copies between the job and
 * the metastore, field and partition name checks, and the creation and loading of the target
 * table.
 */
public class TeradataHiveUtils {

	private static Log logger = LogFactory.getLog(TeradataHiveUtils.class);

	private static final Random random = new Random();

	/**
	 * Input format, output format and SerDe class of each file format, in the order textfile,
	 * sequencefile, rcfile, orcfile.
	 */
	private static final String[] FILE_FORMATS = { "textfile", "sequencefile", "rcfile", "orcfile" };
	private static final String[] INPUT_FORMATS = { TextInputFormat.class.getName(),
			SequenceFileInputFormat.class.getName(), RCFileInputFormat.class.getName(), OrcInputFormat.class.getName() };
	private static final String[] OUTPUT_FORMATS = { HiveIgnoreKeyTextOutputFormat.class.getName(),
			HiveSequenceFileOutputFormat.class.getName(), RCFileOutputFormat.class.getName(), OrcOutputFormat.class.getName() };
	private static final String[] SERDES = { LazySimpleSerDe.class.getName(), LazySimpleSerDe.class.getName(),
			ColumnarSerDe.class.getName(), OrcSerde.class.getName() };

	/**
	 * Adds the settings of the Hive configuration file (hive-site.xml) the job names to the
	 * configuration. Nothing happens when no file is named.
	 */
	public static void loadHiveConf(Configuration configuration) throws TeradataHadoopException {
		String hiveConfFile = TeradataConfiguration.getHiveConfigurationFile(configuration);
		if (hiveConfFile.isEmpty()) {
			return;
		}

		File file = new File(hiveConfFile);
		if (!file.exists()) {
			throw new TeradataHiveConfigException(22010);
		}
		if (file.isDirectory()) {
			throw new TeradataHiveConfigException(22011);
		}

		// Parsed on its own first, so a bad file fails here and never reaches the job settings.
		Configuration hiveSite = new Configuration(false);
		hiveSite.addResource(new Path(file.getAbsoluteFile().toURI()));
		try {
			for (Map.Entry<String, String> entry : hiveSite) {
				configuration.set(entry.getKey(), entry.getValue());
			}
		} catch (RuntimeException e) {
			throw new TeradataHiveException(25009);
		}
	}

	/**
	 * Copies the schema, partition schema and field delimiter of an existing target table into
	 * the import settings. The job's file format must be the table's (22005).
	 */
	public static void setHiveSchemaToInputTargetTable(Configuration configuration, String databaseName, String tableName,
			HiveMetaStoreClient client) throws TeradataHadoopException, TException {
		Table table = client.getTable(databaseName, tableName);
		StorageDescriptor sd = table.getSd();

		TeradataConfiguration.setInputTargetTableSchema(configuration, fieldSchemasToString(sd.getCols()));
		TeradataConfiguration.setInputTargetPartitionSchema(configuration, fieldSchemasToString(table.getPartitionKeys()));
		if (!lookupFileFormat(sd).equalsIgnoreCase(TeradataConfiguration.getInputFileFormat(configuration))) {
			throw new TeradataHiveConfigException(22005);
		}

		TeradataConfiguration.setInputSeparator(configuration, lookupFieldDelimiter(sd));
	}

	/**
	 * Copies the schema, partition schema and field delimiter of an existing source table into
	 * the export settings, and returns the table location. The job's file format must be the
	 * table's (23004).
	 */
	public static String setHiveSchemaToOutputSourceTable(Configuration configuration, String databaseName, String tableName,
			HiveMetaStoreClient client) throws TeradataHadoopException, TException {
		Table table = client.getTable(databaseName, tableName);
		StorageDescriptor sd = table.getSd();

		TeradataConfiguration.setOutputSourceTableSchema(configuration, fieldSchemasToString(sd.getCols()));
		TeradataConfiguration.setOutputSourcePartitionSchema(configuration, fieldSchemasToString(table.getPartitionKeys()));
		if (!lookupFileFormat(sd).equalsIgnoreCase(TeradataConfiguration.getOutputFileFormat(configuration))) {
			throw new TeradataHiveConfigException(23004);
		}

		TeradataConfiguration.setOutputSeparator(configuration, lookupFieldDelimiter(sd));
		return sd.getLocation();
	}

	/**
	 * Field delimiter of a table's rows: its SerDe's field.delim, else Hive's default \u0001.
	 */
	protected static String lookupFieldDelimiter(StorageDescriptor sd) {
		String fieldDelimiter = sd.getSerdeInfo().getParameters().get(serdeConstants.FIELD_DELIM);
		return fieldDelimiter != null ? fieldDelimiter : "\u0001";
	}

	/**
	 * File format of a table from its storage classes; each must be one this connector reads and
	 * writes (25001 input format, 25002 output format, 25003 SerDe).
	 */
	protected static String lookupFileFormat(StorageDescriptor sd) throws TeradataHadoopException {
		int format = -1;
		for (int i = 0; i < INPUT_FORMATS.length; i++) {
			if (INPUT_FORMATS[i].equals(sd.getInputFormat())) {
				format = i;
			}
		}
		if (format < 0) {
			throw new TeradataHiveException(25001);
		}
		if (!OUTPUT_FORMATS[format].equals(sd.getOutputFormat())) {
			throw new TeradataHiveException(25002);
		}
		if (!SERDES[format].equals(sd.getSerdeInfo().getSerializationLib())) {
			throw new TeradataHiveException(25003);
		}
		return FILE_FORMATS[format];
	}

	/**
	 * Every field name must be a column of the schema or of the partition schema (24001).
	 */
	public static void checkFieldNamesInSchema(String[] fieldNames, String schema, String partitionSchema) throws TeradataHadoopException {
		List<String> columnNames = lookupColumnNames(schema);
		columnNames.addAll(lookupColumnNames(partitionSchema));
		for (String fieldName : fieldNames) {
			if (!columnNames.contains(fieldName.trim().toLowerCase())) {
				throw new TeradataHiveConfigException(24001);
			}
		}
	}

	/**
	 * Partition columns are given apart from the table columns, so no partition column may stand
	 * in the table schema (22009).
	 */
	public static void checkPartitionNamesInSchema(String schema, String partitionSchema) throws TeradataHadoopException {
		List<String> columnNames = lookupColumnNames(schema);
		for (String partitionName : lookupColumnNames(partitionSchema)) {
			if (columnNames.contains(partitionName)) {
				throw new TeradataHiveConfigException(22009);
			}
		}
	}

	/**
	 * Field names given for a partitioned target must hold every partition column: 22006 when
	 * they hold none of them, 22004 when some are missing.
	 */
	public static void checkFieldNamesContainPartitions(String[] fieldNames, String partitionSchema) throws TeradataHadoopException {
		List<String> names = new ArrayList<String>();
		for (String fieldName : fieldNames) {
			names.add(fieldName.trim().toLowerCase());
		}
		List<String> partitionNames = lookupColumnNames(partitionSchema);
		int found = 0;
		for (String partitionName : partitionNames) {
			if (names.contains(partitionName)) {
				found++;
			}
		}
		if (partitionNames.size() > 0 && found == 0) {
			throw new TeradataHiveConfigException(22006);
		}
		if (found < partitionNames.size()) {
			throw new TeradataHiveConfigException(22004);
		}
	}

	/**
	 * Lowercased column names of a schema text; an empty schema gives none.
	 */
	protected static List<String> lookupColumnNames(String schema) {
		List<String> names = new ArrayList<String>();
		if (schema == null || schema.trim().isEmpty()) {
			return names;
		}
		for (String name : TeradataSchemaUtils.parseColumnNames(TeradataSchemaUtils.parseColumns(schema))) {
			names.add(name.trim().toLowerCase());
		}
		return names;
	}

	/**
	 * Positive suffix that tells apart temporary paths made in the same second.
	 */
	public static Long getRandomNumber() {
		return Long.valueOf(random.nextInt(Integer.MAX_VALUE));
	}

	/**
	 * Creates the target table from the import settings: the table schema as columns, the
	 * partition schema as partition keys, and the storage classes and SerDe settings of the file
	 * format. The metastore picks the location under the warehouse directory.
	 */
	public static void createHiveTable(Configuration configuration, String databaseName, String tableName,
			HiveConf hiveConf, HiveMetaStoreClient client) throws TeradataHadoopException, TException {
		String fileFormat = TeradataConfiguration.getInputFileFormat(configuration).toLowerCase();
		int format = 0;
		for (int i = 0; i < FILE_FORMATS.length; i++) {
			if (FILE_FORMATS[i].equals(fileFormat)) {
				format = i;
			}
		}
		String schema = TeradataConfiguration.getInputTargetTableSchema(configuration);

		SerDeInfo serdeInfo = new SerDeInfo();
		serdeInfo.setName(tableName);
		serdeInfo.setSerializationLib(SERDES[format]);
		Map<String, String> serdeParameters = new HashMap<String, String>();
		if (SERDES[format].equals(LazySimpleSerDe.class.getName())) {
			// The SerDe settings the job wrote the text with, except the column lists.
			for (Map.Entry<Object, Object> entry : TeradataHiveSchemaUtils.getTextSerdeProperties(configuration, schema).entrySet()) {
				serdeParameters.put((String) entry.getKey(), (String) entry.getValue());
			}
			serdeParameters.remove(serdeConstants.LIST_COLUMNS);
			serdeParameters.remove(serdeConstants.LIST_COLUMN_TYPES);
		} else {
			serdeParameters.put(serdeConstants.SERIALIZATION_FORMAT, "1");
		}
		serdeInfo.setParameters(serdeParameters);

		StorageDescriptor sd = new StorageDescriptor();
		sd.setCols(stringToFieldSchemas(schema));
		sd.setInputFormat(INPUT_FORMATS[format]);
		sd.setOutputFormat(OUTPUT_FORMATS[format]);
		sd.setSerdeInfo(serdeInfo);
		sd.setNumBuckets(-1);
		sd.setBucketCols(new ArrayList<String>());
		sd.setSortCols(new ArrayList<org.apache.hadoop.hive.metastore.api.Order>());
		sd.setParameters(new HashMap<String, String>());

		Table table = new Table();
		table.setDbName(databaseName);
		table.setTableName(tableName);
		table.setTableType(TableType.MANAGED_TABLE.toString());
		table.setSd(sd);
		table.setPartitionKeys(stringToFieldSchemas(TeradataConfiguration.getInputTargetPartitionSchema(configuration)));
		table.setParameters(new HashMap<String, String>());
		table.setCreateTime((int) (System.currentTimeMillis() / 1000));
		try {
			table.setOwner(UserGroupInformation.getCurrentUser().getShortUserName());
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}

		logger.info("create hive table " + databaseName + "." + tableName + " stored as " + FILE_FORMATS[format]);
		client.createTable(table);
	}

	/**
	 * Moves the files the job wrote into the location of the (unpartitioned) target table, then
	 * deletes the job's directory.
	 */
	public static void loadDataintoHiveTable(Configuration configuration, String databaseName, String tableName,
			HiveConf hiveConf, HiveMetaStoreClient client) throws TeradataHadoopException, TException {
		Path sourcePath = new Path(TeradataConfiguration.getInputTargetPaths(configuration));
		Path tablePath = new Path(client.getTable(databaseName, tableName).getSd().getLocation());
		try {
			moveFiles(sourcePath, tablePath, configuration);
			sourcePath.getFileSystem(configuration).delete(sourcePath, true);
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}

	/**
	 * Adds one partition per partition directory the job wrote (name=value, nested in partition
	 * schema order) unless the table has it already, and moves the files into the partition
	 * locations; then deletes the job's directory.
	 */
	public static void addPartitionsToHiveTable(Configuration configuration, String databaseName, String tableName,
			HiveConf hiveConf, HiveMetaStoreClient client) throws TeradataHadoopException, TException {
		Path sourcePath = new Path(TeradataConfiguration.getInputTargetPaths(configuration));
		int partitionCount = lookupColumnNames(TeradataConfiguration.getInputTargetPartitionSchema(configuration)).size();
		try {
			FileSystem fs = sourcePath.getFileSystem(configuration);
			List<Path> partitionPaths = new ArrayList<Path>();
			listPartitionPaths(fs, sourcePath, partitionCount, partitionPaths);

			for (Path partitionPath : partitionPaths) {
				List<String> values = new ArrayList<String>();
				Path path = partitionPath;
				for (int i = 0; i < partitionCount; i++) {
					String name = path.getName();
					values.add(0, FileUtils.unescapePathName(name.substring(name.indexOf('=') + 1)));
					path = path.getParent();
				}

				Partition partition;
				try {
					partition = client.getPartition(databaseName, tableName, values);
				} catch (NoSuchObjectException e) {
					logger.info("add partition " + values + " to hive table " + databaseName + "." + tableName);
					partition = client.appendPartition(databaseName, tableName, values);
				}
				moveFiles(partitionPath, new Path(partition.getSd().getLocation()), configuration);
			}
			fs.delete(sourcePath, true);
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}

	private static void listPartitionPaths(FileSystem fs, Path path, int depth, List<Path> partitionPaths) throws IOException {
		if (depth == 0) {
			partitionPaths.add(path);
			return;
		}
		for (FileStatus status : fs.listStatus(path)) {
			if (status.isDirectory() && status.getPath().getName().contains("=")) {
				listPartitionPaths(fs, status.getPath(), depth - 1, partitionPaths);
			}
		}
	}

	/**
	 * Moves the data files of a directory into another one; hidden files (_SUCCESS, .crc, ...)
	 * stay behind, and a name taken in the target gets a numeric suffix.
	 */
	private static void moveFiles(Path sourcePath, Path targetPath, Configuration configuration) throws IOException {
		FileSystem sourceFs = sourcePath.getFileSystem(configuration);
		FileSystem targetFs = targetPath.getFileSystem(configuration);
		if (!targetFs.exists(targetPath)) {
			targetFs.mkdirs(targetPath);
		}
		for (FileStatus status : sourceFs.listStatus(sourcePath)) {
			String name = status.getPath().getName();
			if (status.isDirectory() || name.startsWith("_") || name.startsWith(".")) {
				continue;
			}
			Path target = new Path(targetPath, name);
			for (int i = 1; targetFs.exists(target); i++) {
				target = new Path(targetPath, name + "_copy_" + i);
			}
			if (!sourceFs.rename(status.getPath(), target)) {
				throw new IOException("cannot move " + status.getPath() + " to " + target);
			}
		}
	}

	/**
	 * Value of a partition column as it stands in the partition directory name (before path
	 * escaping). A partition value may not be empty (25007).
	 */
	public static String getHivePathString(Object value) throws TeradataHadoopException {
		String pathString = value.toString();
		if (pathString.isEmpty()) {
			throw new TeradataHiveException(25007);
		}
		return pathString;
	}

	/**
	 * Comma-separated list, e.g. [a, b] gives "a,b".
	 */
	public static String listToString(List<String> list) {
		StringBuilder builder = new StringBuilder();
		for (String item : list) {
			if (builder.length() > 0) {
				builder.append(",");
			}
			builder.append(item);
		}
		return builder.toString();
	}

	private static String fieldSchemasToString(List<FieldSchema> fieldSchemas) {
		List<String> columns = new ArrayList<String>();
		for (FieldSchema fieldSchema : fieldSchemas) {
			columns.add(fieldSchema.getName() + " " + fieldSchema.getType());
		}
		return listToString(columns);
	}

	private static List<FieldSchema> stringToFieldSchemas(String schema) {
		List<FieldSchema> fieldSchemas = new ArrayList<FieldSchema>();
		if (schema == null || schema.trim().isEmpty()) {
			return fieldSchemas;
		}
		List<String> columns = TeradataSchemaUtils.parseColumns(schema);
		List<String> names = TeradataSchemaUtils.parseColumnNames(columns);
		List<String> types = TeradataSchemaUtils.parseColumnTypes(columns);
		for (int i = 0; i < names.size(); i++) {
			fieldSchemas.add(new FieldSchema(names.get(i).trim().toLowerCase(), types.get(i).trim().toLowerCase(), null));
		}
		return fieldSchemas;
	}
}
