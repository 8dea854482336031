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
 * Abstract base for the input side of a job. setup() and cleanup() each open their own connection
 * and always close it before returning. Subclasses supply the database environment steps and the
 * split list.
 */
public abstract class TeradataInputProcessor extends TeradataProcessorBase {
  /**
   * Logger
   */
  private static Log logger = LogFactory.getLog(TeradataInputProcessor.class);

  /**
   * Hadoop InputSplit locations max length constant.
   */
  protected static final int SPLIT_LOCATIONS_MAX = 6;

  /**
   * Alias for inner query for split by partition.
   */
  protected static final String INNER_QUERY_ALIAS = "DT";

  /**
   * Create an input processor for the given configuration.
   */
  public TeradataInputProcessor(Configuration configuration) {
    super(configuration);
  }

  /**
   * Set up the basic configuration and check the job submission environment.
   */
  @Override
  public void setup() throws TeradataHadoopException {
    long start = System.currentTimeMillis();
    logger.info("job setup starts at " + start);
    // Order matters. The query band is checked before openConnection applies it.
    // validateConfiguration writes the final source query, which setupSchemaMapping then reads.
    // logConfiguration still needs the open connection, so it runs before the finally block closes
    // it.
    try {
      // Validate query band settings.
      validateQueryBand();

      // Open a connection.
      openConnection();

      // Validate the database and connector version.
      validateConnectivity();

      // Validate the configuration.
      validateConfiguration();

      // Setup the input schema mapping.
      setupSchemaMapping();

      // Setup the environment based on the database configuration.
      setupDatabaseEnvironment();

      // Log the configuration
      logConfiguration();
    } finally {
      // cleanup database connection
      closeConnection();

      long end = System.currentTimeMillis();
      logger.info("job setup ends at " + end);
      // Integer division truncates, so 1999 ms is logged as 1s.
      logger.info("job setup time is " + (end - start) / 1000 + "s");
    }
  }

  /**
   * Run the teradata hadoop job.
   */
  @Override
  public boolean run(Job job) throws TeradataHadoopException {
    boolean jobSucceed = false;
    try {
      // Blocks until the job ends, printing progress. A failed job returns false rather than
      // throwing.
      jobSucceed = job.waitForCompletion(true);
    } catch (Exception e) {
      jobSucceed = false;
      // Any exception from job submission or waiting, including interruption, is rethrown wrapped
      // with its message and cause.
      throw new TeradataHadoopException(e.getMessage(), e);
    }
    return jobSucceed;
  }

  /**
   * Clean up the teradata environment
   */
  @Override
  public void cleanup(boolean jobSucceeded) throws TeradataHadoopException {
    long start = System.currentTimeMillis();
    logger.info("job cleanup starts at " + start);
    // setup() closed its connection, so cleanup needs a fresh one, with the query band applied
    // again.
    try {
      // open connection
      openConnection();

      // cleanup environment
      cleanupDatabaseEnvironment(jobSucceeded);
    } finally {
      // close connection
      closeConnection();

      long end = System.currentTimeMillis();
      logger.info("job cleanup ends at " + end);
      logger.info("job cleanup time is " + (end - start) / 1000 + "s");
    }
  }

  @Override
  public void openConnection() throws TeradataHadoopException {
    // connect to database.
    super.openConnection();

    // set query band
    String queryBandProperty = TeradataConfiguration.getInputQueryBand(configuration);
    // The query band is only set when the property is non-empty. It is applied after the base
    // connect so it takes effect on this session.
    if (!TeradataStringUtils.isEmpty(queryBandProperty)) {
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

  /**
   * Validate connectivity for input processor.
   */
  public void validateConnectivity() throws TeradataHadoopException {
    try {
      // Validate the database version.
      connection.getDatabaseProperty();
      // The return value of getDatabaseProperty() is ignored; it is only called before the support
      // checks.
      if (!connection.isSupportedDatabase()) {
        throw new TeradataHadoopConfigException(11000);
      }

      // Validate the jdbc driver version.
      if (!connection.isSupportedJDBC()) {
        throw new TeradataHadoopConfigException(11001);
      }

      // Get number of AMPs.
      int numAmps = connection.getAMPCount();
      // The AMP count is stored in the configuration so later steps can read it without a
      // connection.
      TeradataConfiguration.setInputJobNumAmps(configuration, numAmps);
    } catch (SQLException e) {
      throw new TeradataHadoopSQLException(e.getMessage(), e);
    }
  }

  /**
   * Validate configuration for input processor.
   */
  public void validateConfiguration() throws TeradataHadoopException {
    String inputQuery = TeradataConfiguration.getInputSourceQuery(configuration);
    String inputDatabase = TeradataConfiguration.getInputSourceDatabase(configuration);
    String inputTableName = TeradataConfiguration.getInputSourceTable(configuration);
    String[] inputTableFieldNames = TeradataConfiguration.getInputSourceFieldNamesArray(configuration);
    String inputTableConditions = TeradataConfiguration.getInputSourceConditions(configuration);

    // Table/Database names are case sensitive, quote them.
    String objectName = inputTableName;
    // objectName keeps the raw table name for the emptiness checks. inputTableName becomes the
    // quoted, escaped database.table form used in SQL.
    inputTableName = TeradataConnection.getQuotedEscapedName(inputDatabase, inputTableName);

    // Exactly one of query or table must be given. Neither gives 12007, both give 12008.
    if (inputQuery.isEmpty()) {
      if (objectName.isEmpty()) { // table is also empty
        throw new TeradataHadoopConfigException(12007);
      }

      // When no field names are configured, the generated SELECT falls back to all columns.
      if (inputTableFieldNames.length == 0) { // select all fields
        inputTableFieldNames = new String[] { "*" };
      }
      inputQuery = TeradataConnection.getSelectSQL(inputTableName, inputTableFieldNames, inputTableConditions);
      // The generated query is written back, so later steps always find a query, whichever source
      // was configured.
      TeradataConfiguration.setInputSourceQuery(configuration, inputQuery);
    } else {
      // Error: both table and query are provided.
      if (!objectName.isEmpty()) {
        throw new TeradataHadoopConfigException(12008);
      }

      // Verify that the user wants to split by partition in this case,
      // other methods are not allowed.
      if (!TeradataConfiguration.getInputMethod(configuration).equalsIgnoreCase("split.by.partition")) {
        throw new TeradataHadoopConfigException(12017);
      }

      // If there are field names.
      if (inputTableFieldNames.length != 0) {
        // Generate a SQL query wrapping around the specified query:
        // SELECT (FIELD_NAMES) FROM (INPUT_QUERY) AS DT
        String finalInputQuery = TeradataConnection.getSelectSQL("(" + inputQuery + ")", inputTableFieldNames, "");
        // The derived table needs an alias, and INNER_QUERY_ALIAS is appended for it.
        finalInputQuery += " as " + INNER_QUERY_ALIAS;
        TeradataConfiguration.setInputSourceQuery(configuration, finalInputQuery);
      }
    }
  }

  /**
   * Setup schema mapping for the input data source.
   */
  public void setupSchemaMapping() throws TeradataHadoopException {
    String inputQuery = TeradataConfiguration.getInputSourceQuery(configuration);
    String inputDatabase = TeradataConfiguration.getInputSourceDatabase(configuration);
    String inputTableName = TeradataConfiguration.getInputSourceTable(configuration);

    // Table/Database names are case sensitive, quote them.
    String objectName = inputTableName;
    inputTableName = TeradataConnection.getQuotedEscapedName(inputDatabase, inputTableName);

    // Get field names of the input data source.
    String[] inputTableFieldNames = TeradataConfiguration.getInputSourceFieldNamesArray(configuration);

    // Get the column descriptions
    TeradataColumnDesc[] fieldDescs = null;
    // A configured table takes precedence. Otherwise the columns are described from the query
    // stored in the configuration.
    if (objectName != null && !objectName.isEmpty()) {
      try {
        // table is specified
        fieldDescs = connection.getColumnDescsForTable(inputTableName, inputTableFieldNames);
      } catch (SQLException e) {
        throw new TeradataHadoopSQLException(e.getMessage(), e);
      }

    } else {
      // query is specified
      try {
        // The CHARSET parameter of the JDBC URL is passed along so the query's columns are
        // described with the same character set.
        String charset = TeradataConnection.getURLParamValue(TeradataConfiguration.getJDBCURL(configuration), "CHARSET");
        fieldDescs = connection.getColumnDescsForSQLWithCharSet(inputQuery, charset);
      } catch (SQLException e) {
        throw new TeradataHadoopSQLException(e.getMessage(), e);
      }
    }

    // Setup schema and save table description.
    TeradataTableDesc sourceTableDesc = new TeradataTableDesc();
    sourceTableDesc.setColumns(fieldDescs);
    // The column descriptions are stored as JSON in the configuration before setupInputSchema runs
    // with that same configuration.
    TeradataConfiguration.setInputJobSourceTableDesc(configuration, TeradataSchemaUtils.tableDescToJson(sourceTableDesc));
    TeradataSchemaUtils.setupInputSchema(configuration);
  }

  /**
   * Init the environment for the teradata mappers based on the database table schema and hadoop configuration.
   */
  public abstract void setupDatabaseEnvironment() throws TeradataHadoopException;

  /**
   * Log the Teradata Input Configuration.
   */
  public void logConfiguration() throws TeradataHadoopException {
    String inputQuery = TeradataConfiguration.getInputSourceQuery(configuration);
    String inputDatabase = TeradataConfiguration.getInputSourceDatabase(configuration);
    String inputTableName = TeradataConfiguration.getInputSourceTable(configuration);
    String inputTableConditions = TeradataConfiguration.getInputSourceConditions(configuration);
    String[] inputTableFieldNames = TeradataConfiguration.getInputSourceFieldNamesArray(configuration);
    String inputMethod = TeradataConfiguration.getInputMethod(configuration);
    String inputSplitColumn = TeradataConfiguration.getInputSplitByColumn(configuration);
    String inputStageDatabase = TeradataConfiguration.getInputStageDatabase(configuration);
    String inputJobStagingAreas = TeradataConfiguration.getInputJobStagingAreas(configuration);

    // These lines query the connection, so this method must run while it is open.
    logger.info("teradata connector for hadoop version number is " + getTdchVersionNumber());
    logger.info("database product is " + connection.getDatabaseProductName());
    logger.info("database version is " + connection.getDatabaseMajorVersion() + "." + connection.getDatabaseMinorVersion());
    logger.info("jdbc driver version is " + connection.getJDBCMajorVersion() + "." + connection.getJDBCMinorVersion());

    if (!inputMethod.isEmpty()) {
      logger.info("input method is " + inputMethod);
    }

    if (!inputSplitColumn.isEmpty()) {
      logger.info("input split column is " + inputSplitColumn);
    }

    if (!inputQuery.isEmpty()) {
      logger.info("input query is " + inputQuery);
    }

    if (!inputTableName.isEmpty()) {
      logger.info("input database name is " + inputDatabase);
      // This logs the raw configured table name, not the quoted form used in SQL.
      logger.info("input table name is " + inputTableName);
    }

    if (!inputTableConditions.isEmpty()) {
      logger.info("input conditions are " + inputTableConditions);
    }

    if (inputTableFieldNames.length > 0) {
      logger.info("input field names are " + Arrays.toString(inputTableFieldNames));
    }

    if (TeradataConfiguration.isInputJobStageEnabled(configuration)) {
      logger.info("input stage database is " + inputStageDatabase);
      logger.info("input stage table is " + inputJobStagingAreas);
    }

    logger.info("input batch size is " + TeradataConfiguration.getInputBatchSize(configuration));
    logger.info("input number of mappers are " + TeradataConfiguration.getInputNumMappers(configuration));
  }

  /**
   * Clean up the environment based on if the job succeeded or not.
   */
  public abstract void cleanupDatabaseEnvironment(boolean jobSucceeded) throws TeradataHadoopException;

  /**
   * Create record reader for the input processor.
   */
  public RecordReader<?, ?> createRecordReader(InputSplit split, TaskAttemptContext context) throws java.io.IOException, InterruptedException {
    // Only TeradataInputSplit is accepted; any other split type throws ClassCastException. The
    // reader is built from the split's SQL alone.
    TeradataInputSplit inputSplit = (TeradataInputSplit) split;
    return new TeradataRecordReader<>(inputSplit.getSplitSql());
  }

  /**
   * Get input split for the input processor.
   */
  public abstract List<InputSplit> getSplits(JobContext job) throws java.io.IOException, InterruptedException;

  /**
   * Validate query band settings, if there is one.
   * @throws TeradataHadoopException
   */
  public void validateQueryBand() throws TeradataHadoopException {
    // This reads the same property that openConnection applies, and validates it only when
    // non-empty.
    String queryBandProperty = TeradataConfiguration.getInputQueryBand(configuration);
    if (!TeradataStringUtils.isEmpty(queryBandProperty)) {
      super.validateQueryBand(queryBandProperty);
    }
  }

}
