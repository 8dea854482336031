/*
 * Plans how a table import is split across map tasks and builds the splits, using ranges of one
 * split column's values. During setup it stores a split SQL in the configuration: the user's query
 * verbatim when one mapper is asked for, otherwise a column select over the table whose WHERE
 * clause is left open. getSplits then opens a connection, picks the split column and runs a
 * MIN/MAX query on it. It hands the still-open result row to TeradataSplitUtils, which builds the
 * range splits. The other lifecycle overrides only delegate to the parent.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hadoop.utils.TeradataSplitUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Input processor that splits a table import into ranges of a split column's values.
 */
public class TeradataSplitByValueInputProcessor extends TeradataInputProcessor {

	/**
	 * Used only to log the MIN/MAX query before it runs.
	 */
	private static Log logger = LogFactory.getLog(TeradataSplitByValueInputProcessor.class);

	/**
	 * Filled with column list, table and the condition prefix, in that order.
	 */
	protected static final String SQL_SELECT_COLUMN_SPLIT_RANGE = "SELECT %s FROM %s WHERE %s";
	protected static final String SQL_GET_COLUMN_VALUE_MIN_MAX = "SELECT MIN( %s ), MAX( %s ) FROM %s";

	/**
	 * Used when the configured mapper count is 0, which is treated as "not set".
	 */
	protected static final int NUM_MAPPER_DEFAULT = 20;

	public TeradataSplitByValueInputProcessor(Configuration configuration) {
		super(configuration);
	}

	@Override
	public void setup() throws TeradataHadoopException {
		super.setup();
	}

	@Override
	public boolean run(Job job) throws TeradataHadoopException {
		return super.run(job);
	}

	@Override
	public void cleanup(boolean jobSucceeded) throws TeradataHadoopException {
		super.cleanup(jobSucceeded);
	}

	@Override
	public void validateConnectivity() throws TeradataHadoopException {
		super.validateConnectivity();
	}

	@Override
	public void validateConfiguration() throws TeradataHadoopException {
		super.validateConfiguration();
	}

	@Override
	public void setupSchemaMapping() throws TeradataHadoopException {
		super.setupSchemaMapping();
	}

	@Override
	public void setupDatabaseEnvironment() throws TeradataHadoopException {

		// Raw settings; the table name is quoted after objectName keeps the unquoted value.
		String inputDatabase = TeradataConfiguration.getInputSourceDatabase(configuration);
		String inputTableName = TeradataConfiguration.getInputSourceTable(configuration);
		String inputQuery = TeradataConfiguration.getInputSourceQuery(configuration);
		String inputConditions = TeradataConfiguration.getInputSourceConditions(configuration);

		int numMappers = TeradataConfiguration.getInputNumMappers(configuration);

		String objectName = inputTableName;

		inputTableName = TeradataConnection.getQuotedEscapedName(inputDatabase, inputTableName);

		boolean accessLock = TeradataConfiguration.getInputAccessLock(configuration);

		// Emptiness is tested on the raw name captured before quoting, not on the quoted form.
		if (objectName.isEmpty()) {
			throw new TeradataHadoopConfigException(12005);
		}

		// The default is written back so that getSplits, which reads the count from the
		// configuration, sees 20 rather than 0.
		if (numMappers == 0) {
			numMappers = NUM_MAPPER_DEFAULT;
			TeradataConfiguration.setInputNumMappers(configuration, numMappers);
		}

		// With one mapper, the user's input query becomes the split SQL as is; no column range is
		// involved.
		if (numMappers == 1) {
			if (accessLock) {
				inputQuery = TeradataConnection.addAccessLockToSql(inputQuery);
			}
			TeradataConfiguration.setInputJobSplitSql(configuration, inputQuery);
		} else {
			TeradataTableDesc tableDesc = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration
					.getInputJobSourceTableDesc(configuration));
			// For conditions "a > 5" this yields " (a > 5) AND ". The parentheses keep an OR
			// inside the user's condition from binding to what is appended after AND.
			if (!inputConditions.isEmpty()) {
				inputConditions = " (" + inputConditions + ") AND ";
			}

			// The result ends right after WHERE or after "AND", e.g. "SELECT <cols> FROM <table>
			// WHERE  (a > 5) AND ", so it is a prefix and not a runnable statement by itself.
			String splitSql = String.format(SQL_SELECT_COLUMN_SPLIT_RANGE, tableDesc.getColumnsString(), inputTableName,
					inputConditions);

			if (accessLock) {
				splitSql = TeradataConnection.addAccessLockToSql(splitSql);
			}

			TeradataConfiguration.setInputJobSplitSql(configuration, splitSql);
		}
	}

	@Override
	public void logConfiguration() throws TeradataHadoopException {
		super.logConfiguration();
	}

	@Override
	public void cleanupDatabaseEnvironment(boolean jobSucceed) throws TeradataHadoopException {
	}

	@Override
	public RecordReader<?, ?> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException,
			InterruptedException {
		return super.createRecordReader(split, context);
	}

	/**
	 * Picks the column to split on. A non-empty configured column wins; otherwise the first
	 * primary key column; otherwise the first primary index column. If the table has neither, it
	 * fails with code 15101. SQL errors from the lookups are rethrown wrapped in
	 * TeradataHadoopSQLException.
	 */
	public String getSplitColumn(String tableName, Configuration configuration) throws TeradataHadoopException {

		String splitColumn = TeradataConfiguration.getInputSplitByColumn(configuration);
		if (!splitColumn.isEmpty()) {
			return splitColumn;
		}

		try {
			String[] primaryKeys = connection.getPrimaryKey(tableName);
			if (primaryKeys.length > 0) {
				splitColumn = primaryKeys[0];
			} else {
				String[] primaryIndexs = connection.getPrimaryIndex(tableName);
				if (primaryIndexs.length > 0) {
					splitColumn = primaryIndexs[0];
				} else {
					throw new TeradataHadoopException(15101);
				}
			}
		} catch (SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}

		return splitColumn;
	}

	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
		// One split is produced per value range, each given up to SPLIT_LOCATIONS_MAX hosts chosen
		// from all active hosts.
		String[] locations = HadoopConfigurationUtils.getAllActiveHosts(context);
		Configuration conf = context.getConfiguration();
		int numMappers = TeradataConfiguration.getInputNumMappers(conf);
		List<InputSplit> splits = new ArrayList<InputSplit>();

		String inputTableName = TeradataConnection.getQuotedEscapedName(
				TeradataConfiguration.getInputSourceDatabase(conf), TeradataConfiguration.getInputSourceTable(conf));
		// The connection must be open before getSplitColumn, which may query key and index
		// metadata through it.
		openConnection();
		String splitColumnName = getSplitColumn(inputTableName, configuration);
		String splitSql = TeradataConfiguration.getInputJobSplitSql(conf);

		ResultSet resultSetMinMaxValues = null;
		Statement statement = null;

		try {
			Boolean accessLock = TeradataConfiguration.getInputAccessLock(conf);

			Connection sqlConnection = connection.getConnection();
			// If no JDBC connection is available, no query runs and the result set stays null,
			// which is reported below as 15102.
			if (sqlConnection != null) {
				// Execute query to find the range for the column
				String sql = String.format(SQL_GET_COLUMN_VALUE_MIN_MAX, splitColumnName, splitColumnName, inputTableName);
				if (accessLock) {
					sql = TeradataConnection.addAccessLockToSql(sql);
				}
				logger.info(sql);
				statement = sqlConnection.createStatement();
				resultSetMinMaxValues = statement.executeQuery(sql);
			}
			// next() both checks for a row and positions the cursor on it; the later calls read
			// that row.
			if (resultSetMinMaxValues == null || !resultSetMinMaxValues.next()) {
				closeConnection();
				throw new TeradataHadoopException(15102);
			}
			// MIN and MAX are NULL when the table has no rows or the column holds only NULLs, so
			// no range can be derived; this fails with 15103.
			if (resultSetMinMaxValues.getString(1) == null || resultSetMinMaxValues.getString(2) == null) {
				closeConnection();
				throw new TeradataHadoopException(15103);
			}
		} catch (SQLException e) {
			// Closing the connection also releases its statement and result set.
			closeConnection();
			throw new TeradataHadoopException(e.getMessage(), e);
		}

		// A single split carries the whole split SQL. The MIN/MAX check above still runs and can
		// still fail the job in this case.
		if (numMappers == 1) {

			TeradataInputSplit split = new TeradataInputSplit(splitSql);
			split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));

			splits.add(split);
		} else {
			
			// Receives the result set still positioned on the MIN/MAX row. This is why the result
			// set, statement and connection are closed only after this call.
			List<TeradataInputSplit> columnSplits = TeradataSplitUtils.getSplitsByColumnType(conf, splitColumnName, resultSetMinMaxValues);

			for (int i = 0; i < columnSplits.size(); i++) {

				TeradataInputSplit split = columnSplits.get(i);
				
				split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
				
				splits.add(split);
			}
		}

		// Closes in order: result set, then statement, then connection. A failure while closing is
		// rethrown as TeradataHadoopException.
		try {
			if (resultSetMinMaxValues != null && !resultSetMinMaxValues.isClosed()) {
				resultSetMinMaxValues.close();
				resultSetMinMaxValues = null;
			}
			if (statement != null && !statement.isClosed()) {
				statement.close();
				statement = null;
			}
			closeConnection();

		} catch (SQLException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		return splits;
	}
}
