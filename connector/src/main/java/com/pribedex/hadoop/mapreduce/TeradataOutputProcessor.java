/*
 * Drives the database side of a job that writes to a table. setup opens a connection, checks the
 * database, the JDBC driver and the URL, checks the target table name, resolves the target
 * columns, lets the subclass prepare the database and then logs the settings. run waits for the
 * job, and cleanup opens a new connection so the subclass can tidy up knowing the outcome. Results
 * go back into the shared Configuration: the AMP count, the table description as JSON, and the
 * resolved field count and names. Each phase closes its connection in a finally block.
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

import java.io.IOException;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public abstract class TeradataOutputProcessor extends TeradataProcessorBase {
	private static Log logger = LogFactory.getLog(TeradataOutputProcessor.class);

	/**
	 * Map key under which parseJdbcUrl stores the host part of the URL.
	 */
	protected static final String KEYWORD_REPLACE_CONNECTION_SERVER = "%server%";
	TeradataOutputProcessor() {
	}
	TeradataOutputProcessor(Configuration configuration) {
		super(configuration);
	}

	@Override
	public void setup() throws TeradataHadoopException {
		long start = System.currentTimeMillis();
		logger.info("job setup starts at " + start);

		// The order matters: validateConfiguration and setupSchemaMapping need the open
		// connection, and logConfiguration reports the count and names that setupSchemaMapping has
		// just written. openConnection sits inside the try, so the finally block closes it even
		// when applying the query band fails.
		try {
			// open connection
			openConnection();

			// validate connectivity
			validateConnectivity();

			// validate configuration
			validateConfiguration();

			// setup schema mapping
			setupSchemaMapping();

			// setup database environment
			setupDatabaseEnvironment();

			// log configuration
			logConfiguration();
		} finally {
			// close connection
			closeConnection();

			long end = System.currentTimeMillis();
			logger.info("job setup ends at " + end);
			// Integer division gives whole seconds, so 2500 ms logs as 2s, and the line is logged
			// even when a step throws.
			logger.info("job setup time is "  + (end - start)/1000 + "s");
		}
	}

	@Override
	public boolean run(Job job) throws TeradataHadoopException {
		boolean jobSucceed = false;
		try {
			// Any failure, including interruption, is rethrown wrapped, so a false return only
			// means the job ran and did not succeed.
			jobSucceed = job.waitForCompletion(true);
		} catch (Exception e) {
			jobSucceed = false;
			throw new TeradataHadoopException(e.getMessage(), e);
		}

		return jobSucceed;
	}

	@Override
	public void cleanup(boolean jobSucceeded) throws TeradataHadoopException {
		long start = System.currentTimeMillis();
		logger.info("job cleanup starts at " + start);

		try {
			// setup closed its own connection, so cleanup opens a new one, and the output query
			// band is applied again.
			openConnection();

			// cleanup database environment
			cleanupDatabaseEnvironment(jobSucceeded);
		} finally {
			closeConnection();

			long end = System.currentTimeMillis();
			logger.info("job cleanup ends at " + end);
			logger.info("job cleanup time is "  + (end - start)/1000 + "s");
		}
	}

	/*
	 * Marks the output job stage as enabled in the configuration.
	 */
	public void setStageSkip(TeradataConnection connection) throws TeradataHadoopException {
        TeradataConfiguration.setOutputJobStageEnabled(configuration, true);
    }

	@Override
	public void openConnection() throws TeradataHadoopException {
		super.openConnection();

		// The query band is applied to every connection opened here, so both setup and cleanup
		// statements run under it.
		String queryBandProperty = TeradataConfiguration.getOutputQueryBand(configuration);
		if(!TeradataStringUtils.isEmpty(queryBandProperty)) {
			try {
				connection.setQueryBandProperty(queryBandProperty);
			} catch (SQLException e) {
				throw new TeradataHadoopSQLException(e.getMessage(), e);
			}
		}
	}

	@Override
	public void closeConnection() {
		super.closeConnection();
	}

	public void validateConnectivity() throws TeradataHadoopException {
		try {
			connection.getDatabaseProperty();

			if (!connection.isSupportedDatabase()) {
				throw new TeradataHadoopConfigException(11000);
			}

			if (!connection.isSupportedJDBC()) {
				throw new TeradataHadoopConfigException(11001);
			}

			// get amps
			int numAmps = connection.getAMPCount();
			TeradataConfiguration.setOutputJobNumAmps(configuration, numAmps);

			Map<String, String> urlMap = parseJdbcUrl();
			String connectionType = urlMap.get("TYPE");
			// Any non-empty TYPE parameter is rejected for output. Keys after the first URL
			// segment are upper-cased, so type=x there is caught as well.
			if (connectionType != null && !connectionType.isEmpty()) {
				logger.info("output connection type is " + connectionType);
				throw new TeradataHadoopConfigException(11007);
			}
		} catch (SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}
	}

	public void validateConfiguration() throws TeradataHadoopException {

		String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
		String outputTableName = TeradataConfiguration.getOutputTargetTable(configuration);
		// The unquoted name is used for the length checks,
		// the qualified, quoted name for the metadata lookup.

        String tableName = outputTableName;
		outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);

		// Maximum table name length depends on the database's support for extended object names.
		int maxlength = 0;

		// Table name must not be empty
		if (tableName.isEmpty()) {
			throw new TeradataHadoopConfigException(13007);
		}

		// Extended object names raise the limit from 30 to 128 characters, so a 40-character name
		// passes only when they are supported.
		if (connection.isSupportedEon()) {
			maxlength = 128;
		} else {
			maxlength = 30;
		}
		if (tableName.length() > maxlength) {
			throw new TeradataHadoopConfigException(13012);
		}

		try {
			if (!connection.isTable(outputTableName)) {
				throw new TeradataHadoopConfigException(11008);
			}
		} catch (SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}
	}

	public void logConfiguration() throws TeradataHadoopException {
		String outputMethod = TeradataConfiguration.getOutputMethod(configuration);
		String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
		String outputTableName = TeradataConfiguration.getOutputTargetTable(configuration);
		// In setup this runs after setupSchemaMapping, so the count and names logged are the
		// resolved ones, not the user's input.
		int outputTableFieldCount = TeradataConfiguration.getOutputTargetFieldCount(configuration);
		String[] outputTableFieldNames = TeradataConfiguration.getOutputTargetFieldNamesArray(configuration);
		String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
        String stageTableName = TeradataConfiguration.getOutputJobStagingAreas(configuration);
		int numMappers = TeradataConfiguration.getOutputNumMappers(configuration);

        logger.info("teradata connector for hadoop version number is " + getTdchVersionNumber());
		logger.info("output method is " + outputMethod);
		logger.info("output database name is " + outputDatabase);
		logger.info("output table name is " + outputTableName);
		logger.info("output field count is " + (outputTableFieldCount > 0 ? outputTableFieldCount : "all"));
		logger.info("output field names are " + (outputTableFieldNames != null && outputTableFieldNames.length > 0 ? Arrays.toString(outputTableFieldNames) : "all"));
		logger.info("output batch size is " + TeradataConfiguration.getOutputBatchSize(configuration));
		if(TeradataConfiguration.isOutputJobStageEnabled(configuration)) {
		    logger.info("output stage database is " + stageDatabase);
            logger.info("output stage table is " + stageTableName);
		}
		logger.info("output combined number of mappers are " + (numMappers > 0 ? String.valueOf(numMappers) : "auto determined"));
	}

	/**
	 * setup calls the first hook after the schema mapping is stored, and cleanup calls the second
	 * with the job's outcome. Each call has an open connection, which is closed as soon as the
	 * hook returns or throws.
	 */
	public abstract void setupDatabaseEnvironment() throws TeradataHadoopException;
	public abstract void cleanupDatabaseEnvironment(boolean jobSucceeded) throws TeradataHadoopException;

	public void setupSchemaMapping() throws TeradataHadoopException {

		String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
		String outputTableName = TeradataConfiguration.getOutputTargetTable(configuration);
		int outputTableFieldCount = TeradataConfiguration.getOutputTargetFieldCount(configuration);
		String[] outputTableFieldNames = TeradataConfiguration.getOutputTargetFieldNamesArray(configuration);
		String tableName = outputTableName;
		outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);

        TeradataColumnDesc[] fieldDescs = null;
		try {
			// The column descriptions are looked up by the qualified name and limited to the
			// configured field names when any are given.
			fieldDescs = connection.getColumnDescsForTable(outputTableName, outputTableFieldNames);

			// The configured count is only checked as an upper bound. Asking for 6 fields of 5
			// columns fails, while asking for 3 of 5 passes and is then replaced by 5.
			if (outputTableFieldCount > 0) {
				if(outputTableFieldCount > fieldDescs.length) {
					throw new TeradataHadoopConfigException(13010);
				}
			}
			outputTableFieldCount = fieldDescs.length;

			// Explicitly given field names must include the primary index columns.
			if (outputTableFieldNames != null && outputTableFieldNames.length > 0) {
				// Given field names must include the primary index columns, so with primary index
				// (id) the names {name, amount} fail.
				String[] indices = connection.getPrimaryIndex(outputTableName);
				if (!TeradataSchemaUtils.isPrimaryIndexInFieldNames(indices, outputTableFieldNames)) {
					throw new TeradataHadoopConfigException(13015);
				}
			}
		} catch (SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}

		// The description keeps the unquoted table name and is stored as JSON before
		// setupOutputSchema is called.
		TeradataTableDesc targetTableDesc = new TeradataTableDesc();
		targetTableDesc.setDatabaseName(outputDatabase);
		targetTableDesc.setName(tableName);
		targetTableDesc.setColumns(fieldDescs);
		TeradataConfiguration.setOutputJobTargetTableDesc(configuration, TeradataSchemaUtils.tableDescToJson(targetTableDesc));

		TeradataSchemaUtils.setupOutputSchema(configuration);

		String[] fieldNames = new String[outputTableFieldCount];
		for (int i = 0; i < outputTableFieldCount; i++) {
			TeradataColumnDesc fieldDesc = fieldDescs[i];
			fieldNames[i] = fieldDesc.getName();
		}

		TeradataConfiguration.setOutputTargetFieldCount(configuration, outputTableFieldCount);
		TeradataConfiguration.setOutputTargetFieldNamesArray(configuration, fieldNames);
	}

	public abstract TeradataRecordWriter<?, ?> getRecordWriter(TaskAttemptContext context) throws TeradataHadoopException;

	public void checkOutputSpecs(JobContext context) throws IOException, InterruptedException {
	}

	protected Map<String, String> parseJdbcUrl() throws TeradataHadoopException{
		Map<String, String> urlMap = new HashMap<String, String>();
		String url = TeradataConfiguration.getJDBCURL(configuration);
		String[] values = url.split(",");
		logger.info("input url : " + url);

		if(!values[0].contains("=") && values.length > 1) {
			throw new TeradataHadoopException(11004);
		} else if(values[0].contains("=")){
			int startIP = values[0].indexOf("//") + 2;
			int endIP = values[0].substring(startIP).indexOf("/");
			int equalPos = values[0].indexOf('=');

			urlMap.put(KEYWORD_REPLACE_CONNECTION_SERVER, values[0].substring(startIP, endIP + startIP));
			urlMap.put(values[0].substring(endIP + 1 + startIP, equalPos), values[0].substring(equalPos + 1, values[0].length()));
		} else {
			int startIP = values[0].indexOf("//") + 2;
			int endIP = values[0].substring(startIP).indexOf("/");
			if(endIP == -1) {
				urlMap.put(KEYWORD_REPLACE_CONNECTION_SERVER, values[0].substring(startIP, values[0].length()));
			}
		}

		for (int i = 1; i < values.length; i++) {
		      // Each later segment must split into exactly two parts: A=B=C gives three and A=
		      // gives one, and both are rejected.
		      String[] equals = values[i].split("=");
		      if(equals.length != 2)
		      {
		        logger.info("input URL is : " + url);
		        throw new TeradataHadoopConfigException(11004);
		      }
		      urlMap.put(equals[0].toUpperCase(), equals[1].toUpperCase());
		    }
		return urlMap;
	}

	public void validateQueryBand() throws TeradataHadoopException {
		String queryBandProperty = TeradataConfiguration.getOutputQueryBand(configuration);
		super.validateQueryBand(queryBandProperty);
	}
}
