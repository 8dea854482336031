package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobContext;

/**
 * Splits an import by partition: the rows of the source query are copied into a stage table
 * partitioned on a partition number column, each row getting a random partition number, and each
 * mapper reads its own range of partitions. The stage table is dropped in cleanup. A single mapper
 * reads the source query directly and needs no stage table.
 */
public class TeradataSplitByPartitionInputProcessor extends TeradataInputProcessor {

	private static Log logger = LogFactory.getLog(TeradataSplitByPartitionInputProcessor.class);

	///////////////////////////////
	// Protected Static Final Variables
	///////////////////////////////

	protected static final String PARTITION_COLUMN = "TDIN_PARTID";
	protected static final String STAGE_TABLE_PREFIX = "TDCSPSTAGE_";
	/**
	 * The stage table takes the columns of the source query plus the partition number column,
	 * with no data, no primary index and one partition per partition number.
	 */
	protected static final String SQL_CREATE_STAGE_TABLE = "CREATE MULTISET TABLE %s AS (SELECT " + INNER_QUERY_ALIAS + ".*, CAST(0 AS INTEGER) AS "
			+ PARTITION_COLUMN + " FROM (%s) AS " + INNER_QUERY_ALIAS + ") WITH NO DATA NO PRIMARY INDEX PARTITION BY RANGE_N(" + PARTITION_COLUMN + " BETWEEN 0 AND %d EACH 1)";
	protected static final String SQL_INSERT_STAGE_TABLE = "INSERT INTO %s SELECT " + INNER_QUERY_ALIAS + ".*, RANDOM(0, %d) FROM (%s) AS " + INNER_QUERY_ALIAS;
	protected static final String SQL_SELECT_PARTITION_RANGE = "SELECT %s FROM %s WHERE " + PARTITION_COLUMN;
	protected static final int NUM_MAPPER_DEFAULT = 20;

	///////////////////////////////
	// Constructors
	///////////////////////////////

	public TeradataSplitByPartitionInputProcessor(Configuration configuration) {
		super(configuration);
	}

	///////////////////////////////
	// Public Methods
	///////////////////////////////

	/**
	 * Mappers default to 20 when zero. The number of partitions in the stage table defaults to the
	 * number of mappers and is never below it.
	 */
	@Override
	public void setupDatabaseEnvironment() throws TeradataHadoopException {
		String inputQuery = TeradataConfiguration.getInputSourceQuery(configuration);
		int numMappers = TeradataConfiguration.getInputNumMappers(configuration);
		int numPartitions = TeradataConfiguration.getInputNumPartitionsInStaging(configuration);
		boolean accessLock = TeradataConfiguration.getInputAccessLock(configuration);

		if (numMappers == 0) {
			numMappers = NUM_MAPPER_DEFAULT;
			TeradataConfiguration.setInputNumMappers(configuration, numMappers);
		}

		if (numMappers == 1) {
			if (accessLock) {
				inputQuery = TeradataConnection.addAccessLockToSql(inputQuery);
			}
			TeradataConfiguration.setInputJobStageEnabled(configuration, false);
			TeradataConfiguration.setInputJobSplitSql(configuration, inputQuery);
			return;
		}

		if (numPartitions < numMappers) {
			numPartitions = numMappers;
			TeradataConfiguration.setInputNumPartitionsInStaging(configuration, numPartitions);
		}

		String stageDatabase = TeradataConfiguration.getInputStageDatabase(configuration);
		String stageTableName = TeradataConfiguration.getInputStageTableName(configuration);
		if (stageTableName.isEmpty()) {
			stageTableName = STAGE_TABLE_PREFIX + new SimpleDateFormat("hhmmssSSS").format(new Date());
		}
		String stageTable = TeradataConnection.getQuotedEscapedName(stageDatabase, stageTableName);

		String createSql = String.format(SQL_CREATE_STAGE_TABLE, stageTable, inputQuery, numPartitions - 1);
		String insertSql = String.format(SQL_INSERT_STAGE_TABLE, stageTable, numPartitions - 1, inputQuery);
		if (accessLock) {
			insertSql = TeradataConnection.addAccessLockToSql(insertSql);
		}

		try {
			logger.info(createSql);
			connection.executeDDL(createSql);
			TeradataConfiguration.setInputJobStageEnabled(configuration, true);
			TeradataConfiguration.setInputJobStagingAreas(configuration, stageTableName);
			logger.info("input stage table " + stageTable + " is created");

			logger.info(insertSql);
			java.sql.Statement statement = connection.getConnection().createStatement();
			try {
				statement.executeUpdate(insertSql);
			} finally {
				statement.close();
			}
			if (!connection.getConnection().getAutoCommit()) {
				connection.getConnection().commit();
			}
		} catch (SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}

		//////////////////////////////////////////
		// Example:
		// SELECT "c1", "c2" FROM stage_table WHERE TDIN_PARTID BETWEEN 0 AND 4
		//////////////////////////////////////////
		TeradataTableDesc tableDesc = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getInputJobSourceTableDesc(configuration));
		String splitSql = String.format(SQL_SELECT_PARTITION_RANGE, tableDesc.getColumnsString(), stageTable);
		TeradataConfiguration.setInputJobSplitSql(configuration, splitSql);
	}

	/**
	 * Drops the stage table, whether or not the job succeeded.
	 */
	@Override
	public void cleanupDatabaseEnvironment(boolean jobSucceed) throws TeradataHadoopException {
		if (TeradataConfiguration.isInputJobStageEnabled(configuration)) {
			String stageTable = TeradataConnection.getQuotedEscapedName(TeradataConfiguration.getInputStageDatabase(configuration),
					TeradataConfiguration.getInputJobStagingAreas(configuration));
			try {
				connection.dropTable(stageTable);
				logger.info("input stage table " + stageTable + " is dropped");
			} catch (SQLException e) {
				throw new TeradataHadoopSQLException(e.getMessage(), e);
			}
		}
	}

	/**
	 * Each mapper reads a contiguous range of partition numbers; the first
	 * (numPartitions % numMappers) ranges hold one partition more than the others.
	 */
	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
		String[] locations = HadoopConfigurationUtils.getAllActiveHosts(context);
		List<InputSplit> splits = new ArrayList<InputSplit>();
		Configuration conf = context.getConfiguration();
		int numMappers = TeradataConfiguration.getInputNumMappers(conf);
		String splitSql = TeradataConfiguration.getInputJobSplitSql(conf);

		if (numMappers == 1) {
			TeradataInputSplit split = new TeradataInputSplit(splitSql);
			split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
			splits.add(split);
		} else {
			int numPartitions = TeradataConfiguration.getInputNumPartitionsInStaging(conf);
			int range = numPartitions / numMappers;
			int remainder = numPartitions % numMappers;
			int first = 0;
			for (int i = 0; i < numMappers; ++i) {
				int last = first + range - 1 + (i < remainder ? 1 : 0);
				TeradataInputSplit split = new TeradataInputSplit(splitSql + " BETWEEN " + first + " AND " + last);
				split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
				splits.add(split);
				first = last + 1;
			}
		}
		return splits;
	}
}
