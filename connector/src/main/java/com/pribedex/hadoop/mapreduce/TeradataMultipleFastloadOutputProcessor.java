/*
 * Loads a Hadoop job's output into a Teradata table over JDBC connections opened with
 * TYPE=FASTLOAD. At job setup, setupDatabaseEnvironment decides whether staging is needed and, if
 * so, stores a stage-table name prefix in the configuration. Each task's getRecordWriter then
 * creates or reuses its own stage table, named prefix plus "_" plus task id, and writes into it;
 * when staging is off, it writes straight into the target table. After the job,
 * cleanupDatabaseEnvironment finds this job's stage tables, insert-selects them into the target if
 * the job succeeded, and drops them depending on the outcome and the keep setting. The
 * configuration is the shared state that carries the staging flag and prefix from setup to the
 * tasks and to cleanup, and the other overrides only delegate to the superclass.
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
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;

public class TeradataMultipleFastloadOutputProcessor extends TeradataOutputProcessor {

    private static Log logger = LogFactory.getLog(TeradataMultipleFastloadOutputProcessor.class);

    public TeradataMultipleFastloadOutputProcessor()
    {
    }
        
    public TeradataMultipleFastloadOutputProcessor(Configuration configuration) {
        super(configuration);
    }


    @Override
    public void setup() throws TeradataHadoopException {

        // call super setup() function to setup configuration and establish database connection
        super.setup();

        
        
    }
    
    @Override
    public boolean run(Job job) throws TeradataHadoopException {


        return super.run(job);

    }

    @Override
    public void cleanup(boolean jobSucceeded) throws TeradataHadoopException {
        // call super cleanup() function to cleanup configuration and close database connection

        super.cleanup(jobSucceeded);

    }

    /*
     * @see
     * com.pribedex.hadoop.mapreduce.TeradataOutputProcessor#validateConnectivity
     * ()
     */
    @Override
    public void validateConnectivity() throws TeradataHadoopException {

        super.validateConnectivity();
    }

    /*
     * @see com.pribedex.hadoop.mapreduce.TeradataOutputProcessor#
     * validateConfiguration()
     */
    @Override
    public void validateConfiguration() throws TeradataHadoopException {

        super.validateConfiguration();




    }

    /*
     * @see com.pribedex.hadoop.mapreduce.TeradataOutputProcessor#
     * setupSchemaMapping()
     */
    @Override
    public void setupSchemaMapping() throws TeradataHadoopException {
        super.setupSchemaMapping();
    }

    /*
     * @see com.pribedex.hadoop.mapreduce.TeradataOutputProcessor#
     * setupDatabaseEnvironment()
     */
    @Override
    public void setupDatabaseEnvironment() throws TeradataHadoopException {


        String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
        String outputTableName = TeradataConfiguration.getOutputTargetTable(configuration);
        int numMappers = TeradataConfiguration.getOutputNumMappers(configuration);

        // The name is replaced by its quoted, database-qualified form, and the fastloadable check
        // is run against that form.
        outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);

        // Staging is turned off only when staging is not forced, exactly one mapper is configured
        // and the table passes the fastloadable test; a failing check raises an SQL exception
        // instead.
        boolean stagingEnabled = true;  //default value

        if (TeradataConfiguration.getOutputStageForced(configuration) !=true) {
            try {
                // check if this table is fastloadable
                if ((numMappers == 1) && (connection.isTableFastloadable(outputTableName))) {
                    stagingEnabled = false;
                }
            } catch (SQLException e) {
                throw new TeradataHadoopSQLException(e.getMessage(), e);
            }
        }

        // The decision is written to the configuration so that getRecordWriter in each task and
        // cleanupDatabaseEnvironment after the job act on the same choice.
        TeradataConfiguration.setOutputJobStageEnabled(configuration, stagingEnabled);


        if (stagingEnabled == true) {
            //get stageName from configuration

            String stageTableName = TeradataConfiguration.getOutputStageTableName(configuration);

            //table name limit is 128 characters with EON support, 30 characters otherwise
            int maxlength = 0;

            // The limit applies to the prefix, since getRecordWriter appends "_" and the task id.
            // With EON support a configured name may have up to 118 characters, and otherwise up
            // to 20.
            if (connection.isSupportedEon())
                maxlength = 128 - 10; //10 reserved for the _%d suffix which holds the task Id used to create the table
            else
                maxlength = 30 - 10; //10 reserved for the _%d suffix which holds the task Id used to create the table

            if (stageTableName.isEmpty()) {
                //if output staging table is not set, use TDCH default prefix to generate stage table name
                SimpleDateFormat sdf = new SimpleDateFormat("hhmmssSSS");
                // The generated name is the prefix plus a 9-digit 12-hour time of day. For
                // example, 02:05:07.123 gives TDCMFSTAGE_020507123, which is 20 characters and so
                // fits even the non-EON limit. This name is not checked against maxlength.
                stageTableName = "TDCMFSTAGE_" + sdf.format(new Date());
            }
            else {

                //make sure stage table name is within maximum length limit

                if (stageTableName.length() > maxlength) {

                    // Only a user-supplied name is length-checked; for example, a 25-character
                    // name without EON support exceeds 20 and fails with config error 13014.
                    throw new TeradataHadoopConfigException(13014);
                }
            }
            // set table names to configuration so tasks will know what tables they need to update
            TeradataConfiguration.setOutputJobStagingAreas(configuration, stageTableName);
        }
        else {
            logger.info("output staging table is not needed");
        }
    }

    /*
     * @see com.pribedex.hadoop.mapreduce.TeradataOutputProcessor#
     * logConfiguration()
     */
    @Override
    public void logConfiguration() throws TeradataHadoopException {
        super.logConfiguration();
    }


    /*
     * @see com.pribedex.hadoop.mapreduce.TeradataOutputProcessor#
     * cleanupDatabaseEnvironment(boolean)
     */
    @Override
    public void cleanupDatabaseEnvironment(boolean jobSucceeded) throws TeradataHadoopException {

        // Nothing is done when staging was off, since the tasks then wrote into the target table
        // directly.
        if (TeradataConfiguration.isOutputJobStageEnabled(configuration)) {
            boolean stageTableInsertSelected = false;
            boolean stageTableDeleted = false;

            String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
            String stageTablePrefix = TeradataConfiguration.getOutputJobStagingAreas(configuration);
            // The same field names are used both as target columns and as columns read from the
            // stage tables.
            String[] outputTableFieldNames = TeradataConfiguration.getOutputTargetFieldNamesArray(configuration);

            Boolean stageKept = TeradataConfiguration.getOutputStageTableKept(configuration);

            try {
                // The lookup uses the raw prefix; the name is quoted only afterwards, for log
                // messages. Only the tables named by the prefix, "_" and a task id are this job's.
                String ownStageTable = ".*\\.\"" + Pattern.quote(stageTablePrefix.replace("\"", "\"\"") + "_") + "\\d+\"";
                List<String> ownStageTables = new ArrayList<String>();
                // The name-start lookup can also return unrelated tables, such as prefix_old or
                // prefix_x_1. The regex keeps only quoted names ending in the prefix, "_" and
                // digits, such as "db"."P_3" for prefix P. Embedded quotes are doubled to match
                // the escaping in the returned names, and Pattern.quote keeps regex characters in
                // the prefix literal.
                for (String stageTable : connection.getTablesOfNameStartWith(stageDatabase, stageTablePrefix + "_")) {
                    if (stageTable.matches(ownStageTable)) {
                        ownStageTables.add(stageTable);
                    }
                }
                String[] stageTables = ownStageTables.toArray(new String[0]);

                // quoted name used in the log messages
                stageTablePrefix = TeradataConnection.getQuotedEscapedName(stageDatabase, stageTablePrefix);

                // This holds either the insert-select failure or a drop failure that follows a
                // successful insert. It is rethrown only after the drops have been attempted,
                // while drop failures on the non-inserted path are only logged.
                Exception firstException = null;

                // Finding no stage tables raises error 16005 whatever the job outcome, since every
                // task with staging on creates one.
                if (stageTables.length != 0) {
                    if (jobSucceeded == true) {
                        // insert select into the output target table if there is no error
                        String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
                        String outputTableName = TeradataConfiguration.getOutputTargetTable(configuration);

                        outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);

                        try {
                            // All stage tables are merged into the target by one
                            // insert-union-select statement, so a failure leaves the target
                            // without any of the staged rows from this statement.
                            connection.executeInsertUnionSelect(outputTableName, outputTableFieldNames, stageTables, outputTableFieldNames);
                            stageTableInsertSelected = true;
                        } catch (SQLException e) {
                            firstException = e;
                            logger.debug(e.getMessage());
                        }
                    }

                    // drop stage table
                    if (stageTableInsertSelected) {
                        try {
                            connection.dropTables(stageTables);
                            stageTableDeleted = true;
                            logger.info("staging tables with name prefix of " + stageTablePrefix + " are dropped");
                        } catch (SQLException e) {
                            firstException = e;
                            logger.debug(e.getMessage());
                        }
                    } else {
                        // if stage table is not explicitly asked to keep
                        if (stageKept != true) {
                            try {
                                connection.dropTables(stageTables);
                                stageTableDeleted = true;
                                logger.info("staging tables with name prefix of " + stageTablePrefix + " are dropped");
                            } catch (SQLException e) {
                                logger.debug(e.getMessage());
                            }
                        }
                    }
                } else {
                    throw new TeradataHadoopException(16005);
                }
                // This is reached only after the drop attempts, so a failed insert still lets the
                // unrequested stage tables be removed before the error surfaces.
                if (firstException != null) {
                    throw new TeradataHadoopException(firstException.getMessage(), firstException);
                }

            } catch (SQLException e) {
                // A lookup failure lands here, possibly before stageTablePrefix is quoted, so the
                // finally warnings may show the raw prefix.
                throw new TeradataHadoopSQLException(e.getMessage(), e);
            } finally {
                // The finally warnings run on both the normal and the exception path. This one
                // also fires when the job failed and the tables were kept, not only when the
                // insert failed.
                if ((stageTableInsertSelected != true) && (stageKept == true)) {
                    logger.warn("unable to insert data from staging tables into the target table. Please manually move data from tables with name prefix of " + stageTablePrefix
                            + " into the target table");
                }
                // if stage table is not dropped, print a warning
                if (stageTableDeleted != true) {
                    logger.warn("staging tables with the name prefix of " + stageTablePrefix + " are not dropped");
                }
            }
        }
    }

    @Override
    public TeradataRecordWriter<?, ?> getRecordWriter(TaskAttemptContext context) throws TeradataHadoopException {

        // The connection is declared outside the try so that the SQLException handler can close it
        // if setup fails partway.
        Connection fastLoadConnection = null;
        try {
            // The main connection serves only the table checks and DDL below, and the finally
            // block closes it whether or not a writer is returned.
            openConnection();

            String classname = TeradataConfiguration.getJDBCDriverClass(configuration);
            String url = TeradataConfiguration.getJDBCURL(configuration);
            String username = TeradataConfiguration.getJDBCUsername(configuration);
            int batchSize = TeradataConfiguration.getOutputBatchSize(configuration);

            // The target table description is rebuilt from its text form in the configuration, and
            // its columns become the stage table's columns.
            TeradataTableDesc targetTableDesc = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getOutputJobTargetTableDesc(configuration));
            TeradataColumnDesc[] fieldDescs = targetTableDesc.getColumns();
            String[] outputTableFieldNames = TeradataConfiguration.getOutputTargetFieldNamesArray(configuration);

            if (TeradataConfiguration.isOutputJobStageEnabled(configuration)) {
                String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
                String stageTableName = TeradataConfiguration.getOutputJobStagingAreas(configuration);

                TaskAttemptID taskAttemptID = context.getTaskAttemptID();
                // The task id stays the same across retries while the attempt id grows, so every
                // attempt of task 3 with prefix P maps to the same stage table, P_3.
                int taskID = taskAttemptID.getTaskID().getId();
                int attemptID = taskAttemptID.getId();


                TeradataTableDesc stageTableDesc = new TeradataTableDesc();
                stageTableDesc.setName(stageTableName + "_" + taskID);
                stageTableDesc.setDatabaseName(stageDatabase);
                stageTableDesc.setColumns(fieldDescs);
                // The stage table is created without a primary index or partitioning and with a
                // fixed block size of 130048.
                stageTableDesc.setHasPrimaryIndex(false);
                stageTableDesc.setHasPartitionColumns(false);
                stageTableDesc.setBlockSize(130048);

                String createStageSQL = TeradataConnection.getCreateTableSQL(stageTableDesc);

                // a retried attempt reuses the stage table created by the first attempt
                if (attemptID > 0 && connection.isTable(stageTableDesc.getQualifiedName())) {
                    // Later attempts call deleteTable on the table the first attempt created
                    // rather than issuing the create statement again; one whose first attempt
                    // failed before creating it creates it.
                    connection.deleteTable(stageTableDesc.getQualifiedName());
                    logger.debug("task attempt #" + attemptID + ", stage table " + stageTableDesc.getQualifiedName() + " is dropped");

                } else {
                    // This runs for a first attempt, or for a retry whose stage table does not
                    // exist yet.
                    connection.executeDDL(createStageSQL);
                    logger.info("stage table " + stageTableDesc.getQualifiedName() + " is created ");
                }

                // The insert names the output field columns and targets this task's stage table
                // rather than the final table.
                String insertSQL = TeradataConnection.getInsertPreparedStatmentSQL(stageTableDesc.getQualifiedName(), outputTableFieldNames);
                String queryBandProperty = TeradataConfiguration.getOutputQueryBand(configuration);
                // The password is read from the configuration at this point, and the FASTLOAD
                // connection is separate from the main connection that the finally block closes.
                fastLoadConnection = TeradataConnection
                        .getConnection(classname, url, username, TeradataConfiguration.getJDBCPassword(configuration), "TYPE=FASTLOAD");

                // The query band is applied only when one is configured.
                if (TeradataStringUtils.isEmpty(queryBandProperty) != true) {
                    TeradataConnection.setQueryBandProperty(fastLoadConnection, queryBandProperty);
                }

                logger.info("fastload connection is created");


                // With auto-commit off, the inserts are not committed per statement; the
                // connection, statement and batch size are handed to the returned writer.
                fastLoadConnection.setAutoCommit(false);
                PreparedStatement prepareStatement = fastLoadConnection.prepareStatement(insertSQL);
                return new TeradataRecordWriter<>(fastLoadConnection, prepareStatement, batchSize);
            } else {
                // Without staging, rows go straight into the target's qualified name taken from
                // the stored table description.
                String insertSQL = TeradataConnection.getInsertPreparedStatmentSQL(targetTableDesc.getQualifiedName(), outputTableFieldNames);

                String queryBandProperty = TeradataConfiguration.getOutputQueryBand(configuration);
                fastLoadConnection = TeradataConnection
                        .getConnection(classname, url, username, TeradataConfiguration.getJDBCPassword(configuration), "TYPE=FASTLOAD");

                if (TeradataStringUtils.isEmpty(queryBandProperty) != true) {
                    TeradataConnection.setQueryBandProperty(fastLoadConnection, queryBandProperty);
                }
                logger.info("fastload connection is created");
                fastLoadConnection.setAutoCommit(false);
                PreparedStatement prepareStatement = fastLoadConnection.prepareStatement(insertSQL);

                return new TeradataRecordWriter<>(fastLoadConnection, prepareStatement, batchSize);
            }
        } catch (SQLException e) {
            // The FASTLOAD connection is closed here because no writer will take ownership of it
            // after a failure.
            closeConnection(fastLoadConnection);
            fastLoadConnection = null;

            throw new TeradataHadoopSQLException(e.getMessage(), e);
        } catch (ClassNotFoundException e) {
            throw new TeradataHadoopException(e.getMessage(), e);
        } finally {
            closeConnection();
        }
    }

}
