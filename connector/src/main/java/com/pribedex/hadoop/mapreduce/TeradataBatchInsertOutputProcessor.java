/*
 * Loads rows over ordinary JDBC sessions, with an optional stage table. setupDatabaseEnvironment
 * decides whether staging is used and, if so, stores the stage table name in the job configuration
 * and creates that table. Each task's getRecordWriter reads those settings back to pick the table
 * it inserts into. cleanupDatabaseEnvironment reads them again to move rows and drop the stage
 * table. The configuration is the only state shared across these steps, so setup must run before
 * tasks start and cleanup must run after they end.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataColumnDesc;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hadoop.utils.TeradataStringUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

/**
 * Output processor that inserts rows with JDBC batches, one plain session per task. Any table can
 * take batch inserts, so a stage table is used only when staging is forced: all tasks insert into
 * it and cleanup moves the rows into the target with one insert-select when the job succeeded.
 */
public class TeradataBatchInsertOutputProcessor extends TeradataOutputProcessor {

	private static Log logger = LogFactory.getLog(TeradataBatchInsertOutputProcessor.class);

	public TeradataBatchInsertOutputProcessor(Configuration configuration) {
		super(configuration);
	}

	@Override
	public void setupDatabaseEnvironment() throws TeradataHadoopException {
		// Staging is on exactly when the user forces it. The choice is written back so that tasks
		// and cleanup read the same flag instead of deciding again.
		boolean stagingEnabled = TeradataConfiguration.getOutputStageForced(configuration);
		TeradataConfiguration.setOutputJobStageEnabled(configuration, stagingEnabled);

		if (stagingEnabled) {
			String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
			String stageTableName = TeradataConfiguration.getOutputStageTableName(configuration);

			// The stage table takes its name as given, so the plain table name limit applies:
			// 128 characters with extended object names, 30 otherwise.
			int maxlength = connection.isSupportedEon() ? 128 : 30;
			// The generated name uses the 12-hour "hh" field. For example, 14:05:09.123 gives
			// "TDCBISTAGE_020509123". It is not checked against maxlength, because it always fits
			// 30.
			if (stageTableName.isEmpty()) {
				// "TDCBISTAGE_" plus a 9-digit time is 20 characters.
				SimpleDateFormat sdf = new SimpleDateFormat("hhmmssSSS");
				stageTableName = "TDCBISTAGE_" + sdf.format(new Date());
			} else if (stageTableName.length() > maxlength) {
				// 13014 maps to the stage-table-name-too-long message. Without extended object
				// names, a 31-character name fails here, before any table is created.
				throw new TeradataHadoopConfigException(13014);
			}
			// Storing the final name, generated or given, lets getRecordWriter and cleanup address
			// the very table created below.
			TeradataConfiguration.setOutputJobStagingAreas(configuration, stageTableName);

			// The stage table copies the target's columns, so cleanup's insert-select can use the
			// same field names on both sides.
			TeradataTableDesc targetTableDesc = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getOutputJobTargetTableDesc(configuration));
			TeradataColumnDesc[] fieldDescs = targetTableDesc.getColumns();

			TeradataTableDesc stageTableDesc = new TeradataTableDesc();
			stageTableDesc.setName(stageTableName);
			stageTableDesc.setDatabaseName(stageDatabase);
			stageTableDesc.setColumns(fieldDescs);
			stageTableDesc.setHasPrimaryIndex(false);
			stageTableDesc.setHasPartitionColumns(false);
			// Fixed size in bytes, instead of the default 0, which would leave it to the database.
			stageTableDesc.setBlockSize(130048);
			String createStageSQL = TeradataConnection.getCreateTableSQL(stageTableDesc);
			try {
				logger.info(createStageSQL);
				connection.executeDDL(createStageSQL);
				logger.info("output stage table " + stageTableDesc.getQualifiedName() + " is created");
			} catch (SQLException e) {
				// If creation fails, there is no stage table to drop, so the error is only
				// wrapped.
				throw new TeradataHadoopSQLException(e.getMessage(), e);
			}
		} else {
			logger.info("output staging table is not needed");
		}
	}

	@Override
	public void cleanupDatabaseEnvironment(boolean jobSucceeded) throws TeradataHadoopException {
		// Without staging, tasks wrote straight into the target, so there is nothing to move or
		// drop.
		if (!TeradataConfiguration.isOutputJobStageEnabled(configuration)) {
			return;
		}
		String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
		String outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, TeradataConfiguration.getOutputTargetTable(configuration));
		String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
		// Uses the name stored by setup, which may be the generated one.
		String stageTableName = TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobStagingAreas(configuration));
		String[] outputTableFieldNames = TeradataConfiguration.getOutputTargetFieldNamesArray(configuration);
		boolean stageKept = TeradataConfiguration.getOutputStageTableKept(configuration);
		boolean stageTableInsertSelected = false;
		boolean stageTableDeleted = false;
		SQLException firstException = null;
		try {
			if (jobSucceeded) {
				try {
					// The same field list is used for source and target, so columns pair by
					// position. The commit comes before the drop is attempted.
					connection.executeInsertSelect(stageTableName, outputTableFieldNames, outputTableName, outputTableFieldNames);
					connection.commit();
					stageTableInsertSelected = true;
				} catch (SQLException e) {
					// The error is kept rather than thrown at once, so the drop below is still
					// considered.
					firstException = e;
					logger.debug(e.getMessage());
				}
			}
			// Rows that did not reach the target stay in the stage table when keeping it is asked for.
			if (stageTableInsertSelected || !stageKept) {
				try {
					connection.dropTable(stageTableName);
					stageTableDeleted = true;
					logger.info("staging table " + stageTableName + " was dropped");
				} catch (SQLException e) {
					// Only the first failure is reported, so an insert-select error is not hidden
					// by a later drop error.
					if (firstException == null) {
						firstException = e;
					}
					logger.debug(e.getMessage());
				}
			}
			if (firstException != null) {
				// Thrown only after both steps have been tried. The finally block still logs the
				// warnings.
				throw new TeradataHadoopSQLException(firstException.getMessage(), firstException);
			}
		} finally {
			// Fires only when the job succeeded, the move failed, and the table was kept on
			// purpose, which means rows are still waiting there.
			if (!stageTableInsertSelected && jobSucceeded && stageKept) {
				logger.warn("unable to insert data in the staging table into the target table. Please manually move data in " + stageTableName + " into the target table");
			}
			// Also logs when the table was kept on purpose or when the job failed with keeping
			// enabled.
			if (!stageTableDeleted) {
				logger.warn("staging table " + stageTableName + " was not dropped");
			}
		}
	}

	@Override
	public TeradataRecordWriter<?, ?> getRecordWriter(TaskAttemptContext context) throws TeradataHadoopException {
		// The task's own configuration carries the staging flag and names that setup stored before
		// the job was submitted.
		Configuration configuration = context.getConfiguration();
		Connection batchConnection = null;
		try {
			String tableName;
			// Rows go to the stage table when staging is on, and otherwise straight to the target
			// named in the stored table description.
			if (TeradataConfiguration.isOutputJobStageEnabled(configuration)) {
				tableName = TeradataConnection.getQuotedEscapedName(TeradataConfiguration.getOutputStageDatabase(configuration),
						TeradataConfiguration.getOutputJobStagingAreas(configuration));
			} else {
				TeradataTableDesc targetTableDesc = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getOutputJobTargetTableDesc(configuration));
				tableName = targetTableDesc.getQualifiedName();
			}
			String[] outputTableFieldNames = TeradataConfiguration.getOutputTargetFieldNamesArray(configuration);
			// One placeholder for each target field name. The writer binds values in this same
			// order.
			String insertSQL = TeradataConnection.getInsertPreparedStatmentSQL(tableName, outputTableFieldNames);
			int batchSize = TeradataConfiguration.getOutputBatchSize(configuration);

			// Each task opens its own session with no extra connection parameters, so task
			// sessions share nothing with the job's main connection.
			batchConnection = TeradataConnection.getConnection(
					TeradataConfiguration.getJDBCDriverClass(configuration),
					TeradataConfiguration.getJDBCURL(configuration),
					TeradataConfiguration.getJDBCUsername(configuration),
					TeradataConfiguration.getJDBCPassword(configuration),
					null);
			// A query band is applied only when one is configured. An empty value leaves the
			// session unchanged.
			String queryBandProperty = TeradataConfiguration.getOutputQueryBand(configuration);
			if (!TeradataStringUtils.isEmpty(queryBandProperty)) {
				TeradataConnection.setQueryBandProperty(batchConnection, queryBandProperty);
			}
			logger.info("batch insert connection is created for task " + context.getTaskAttemptID());

			// A task's rows are committed together when its writer closes.
			batchConnection.setAutoCommit(false);
			PreparedStatement prepareStatement = batchConnection.prepareStatement(insertSQL);
			// The writer takes ownership of the connection and the statement, and batches up to
			// batchSize rows before executing.
			return new TeradataRecordWriter<>(batchConnection, prepareStatement, batchSize);
		} catch (SQLException e) {
			// On a failure after the connection was opened, the session is closed here so that a
			// task that never gets a writer leaves no open session.
			closeConnection(batchConnection);
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}
}
