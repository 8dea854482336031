package com.wellerix.connector.teradata;

import com.wellerix.connector.teradata.exports.ExportJob;
import com.wellerix.connector.teradata.imports.QueryImportJob;
import com.wellerix.connector.teradata.imports.TableImportJob;
import com.wellerix.connector.teradata.options.ExtraOptions;
import com.wellerix.connector.teradata.options.OptionsCompatibility;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ExportJobContext;
import com.cloudera.sqoop.manager.ImportJobContext;
import com.cloudera.sqoop.manager.SqlManager;
import com.cloudera.sqoop.util.ExportException;
import com.cloudera.sqoop.util.ImportException;
import com.pribedex.hadoop.db.TeradataColumnDesc;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.mapreduce.TeradataInputFormat;
import com.pribedex.hadoop.mapreduce.TeradataOutputFormat;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Mapper;

/**
 * Connection manager for jdbc:teradata: URLs. It keeps one TeradataConnection for metadata lookups
 * and hands imports and exports to jobs built on the Teradata input and output formats. Direct
 * table reads and ad-hoc SQL are rejected.
 */
public class TeradataManager extends SqlManager {

    public static final Log LOG = LogFactory.getLog(TeradataManager.class.getName());

    /**
     * {@link TeradataConnection} instance that we're using to extract meta data.
     */
    private TeradataConnection teradataConnection;

    /**
     * Container for extra options that are specific to Teradata connector.
     */
    private ExtraOptions extraOptions;

    /**
     * Teradata JDBC driver.
     */
    public static final String DRIVER_NAME="com.pribedex.jdbc.TeraDriver";

    /**
     * Default NULL substitution string.
     */
    public static final String DEFAULT_NULL_SUBSTITUTION = "null";

    /**
     * The order matters. createTeradataConnection reads extraOptions, so the connection must be
     * created last. Creating it earlier would dereference a null field. Option problems also
     * surface before any server contact.
     */
    public TeradataManager(SqoopOptions options) {
        super(options);

        // Print version first
        if(options.getVerbose()) {
            printVersion();
        }

        // Validate that user didn't set any unsupported property through
        // environment.
        validateTeradataProperties(options.getConf());

        // Create object for extra / additional options that are specific
        // to Teradata connector
        extraOptions = new ExtraOptions(options.getExtraArgs());

        // Validate that all parameters are valid and passed in compatible
        // combinations
        OptionsCompatibility.check(options, extraOptions);

        // Create connection object that we will be using.
        teradataConnection = createTeradataConnection();
    }

    /**
     * Perform the actual export
     */
    @Override
    public void exportTable(ExportJobContext context)
            throws IOException, ExportException {

        LOG.info("Beginning Teradata export");

        context.setConnManager(this);

        // Export options are checked before the job is built, so incompatible combinations fail
        // before any MapReduce work starts.
        OptionsCompatibility.checkExport(context.getOptions(), extraOptions, this);

        // Hadoop's base Mapper passes records through unchanged, so rows go straight to
        // TeradataOutputFormat.
        ExportJob exportJob = new ExportJob(context, Mapper.class, null, TeradataOutputFormat.class);
        exportJob.setExtraOptions(extraOptions);
        exportJob.runExport();
    }

    @Override
    public void release() {

    }

    @Override
    public String[] listDatabases() {
        // Reconnects first if the cached connection is null or closed.
        pingConnection();

        try {
            return teradataConnection.listDatabases();
        } catch (SQLException e) {
            LOG.error("Can't get database list", e);
            throw new RuntimeException("Can't get database list", e);
        }
    }

    @Override
    public String[] listTables() {
        pingConnection();

        try {
            return teradataConnection.listTables(teradataConnection.getCurrentDatabase());
        } catch (SQLException e) {
            LOG.error("Can't get database list", e);
            throw new RuntimeException("Can't get database list", e);
        }
    }

    @Override
    public String[] getColumnNames(String tableName) {
        pingConnection();

        try {
            return teradataConnection.getColumnNamesForTable(tableName);
        } catch (SQLException e) {
            LOG.error("Can't get column names", e);
            throw new RuntimeException("Can't get column names", e);
        }
    }

    @Override
    public String[] getColumnNamesForQuery(String query) {
        pingConnection();

        // replaceFirst takes a regex, hence the escaped dollar, and only the first token is
        // replaced. For example, "SELECT a FROM t WHERE $CONDITIONS" is described as "... WHERE (1
        // = 0)". A query without the token is described unchanged.
        try {
            // Replace $CONDITIONS with an always false condition so no rows are returned
            return teradataConnection.getColumnNamesForSQL(query.replaceFirst("\\$CONDITIONS", "(1 = 0)"));
        } catch (SQLException e) {
            LOG.error("Can't get column names", e);
            throw new RuntimeException("Can't get column names", e);
        }
    }

    /**
     * Returns the single primary key column; tables without a primary key
     * or with a composite primary key are rejected.
     */
    @Override
    public String getPrimaryKey(String tableName) {
        pingConnection();

        try {
            String [] primaryKeys = teradataConnection.getPrimaryKey(tableName);

            // These RuntimeExceptions are not SQLExceptions, so they pass through the catch below
            // unwrapped. Neither case falls back to returning null.
            if(primaryKeys.length == 0) {
                throw new RuntimeException("Table " + tableName + " does not have primary key. Please use --split-by argument if applicable");
            }

            if(primaryKeys.length > 1) {
                throw new RuntimeException("Table " + tableName + " has a composite primary key that is not supported by Sqoop. Please use --split-by argument if applicable");
            }

            return primaryKeys[0];
        } catch (SQLException e) {
            LOG.error("Can't get primary key", e);
            throw new RuntimeException("Can't get primary key", e);
        }
    }

    @Override
    public Map<String, Integer> getColumnTypes(String tableName) {
        pingConnection();

        try {
            // Column types come from describing a generated query, not from a dictionary lookup.
            // For example, table orders is described as SELECT * FROM "orders".
            return teradataConnection.getColumnTypesForSQL(getQueryForTable(tableName));
        } catch (SQLException e) {
            LOG.error("Can't get column types", e);
            throw new RuntimeException("Can't get column types", e);
        }
    }

    @Override
    public Map<String, Integer> getColumnTypesForQuery(String query) {
        pingConnection();

        try {
            // Replace $CONDITIONS with an always false condition so no rows are returned
            return teradataConnection.getColumnTypesForSQL(query.replaceFirst("\\$CONDITIONS", "(1 = 0)"));
        } catch (SQLException e) {
            LOG.error("Can't get column types", e);
            throw new RuntimeException("Can't get column types", e);
        }
    }

    @Override
    public ResultSet readTable(String tableName, String[] columns) throws SQLException {
        throw new UnsupportedOperationException("Direct data reading is not supported");
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Sqoop closes the manager once an import is set up and may then ask for the connection
        // again (its column info for Avro schemas), so a closed connection is reopened first.
        pingConnection();
        return teradataConnection.getConnection();
    }

    @Override
    public void discardConnection(boolean doClose) {
        // doClose is not consulted; every call closes the shared connection.
        teradataConnection.close();
    }

    @Override
    public String getDriverClass() {
        return DRIVER_NAME;
    }

    @Override
    public void execAndPrint(String sql) {
        throw new UnsupportedOperationException("Running direct SQL queries is not supported.");
    }

    /**
     * Perform the Sqoop table based import.
     */
    @Override
    public void importTable(ImportJobContext context) throws IOException, ImportException {
        LOG.info("Beginning Teradata table based import");
        context.setConnManager(this);

        // The same import checks run for table and query imports.
        OptionsCompatibility.checkImport(context.getOptions(), extraOptions, this);

        TableImportJob importer = new TableImportJob(options, TeradataInputFormat.class, context);
        importer.setExtraOptions(extraOptions);
        importer.runImport(context.getTableName(), context.getJarFile(),
                getSplitColumn(options, context.getTableName()), options.getConf());
    }

    @Override
    public void importQuery(ImportJobContext context) throws IOException, ImportException {
        LOG.info("Beginning Teradata query based import");
        context.setConnManager(this);

        OptionsCompatibility.checkImport(context.getOptions(), extraOptions, this);

        // Copy of the options so that the query can be altered
        SqoopOptions optionsCopy = (SqoopOptions) options.clone();

        // Replace $CONDITIONS with an always true condition
        optionsCopy.setSqlQuery(options.getSqlQuery().replaceFirst("\\$CONDITIONS", "(1 = 1)"));

        // Only optionsCopy carries the rewritten query, so the shared options keep $CONDITIONS for
        // later metadata calls and repeated imports. For example, "WHERE $CONDITIONS AND x > 5"
        // runs as "WHERE (1 = 1) AND x > 5".
        QueryImportJob importer = new QueryImportJob(optionsCopy, TeradataInputFormat.class, context);
        importer.setExtraOptions(extraOptions);

        // A null table name marks this as a query import. The split column and configuration come
        // from the copy, so they see the rewritten query.
        importer.runImport(null, context.getJarFile(), getSplitColumn(optionsCopy, context.getTableName()), optionsCopy.getConf());
    }

    /**
     * The whole name is wrapped in double quotes with no splitting. orders becomes "orders", and
     * sales.orders becomes "sales.orders", which SQL reads as one delimited identifier.
     */
    @Override
    public String escapeTableName(String tableName) {
        return "\"" + tableName + "\"";
    }

    @Override
    public void close() throws SQLException {
        discardConnection(true);
    }

    /**
     * Connection settings are written into the shared options.getConf() itself, so they remain
     * there for anything else reading that Configuration. Callers must have set extraOptions
     * first. Any failure closes the new connection and is rethrown as RuntimeException, and the
     * teradataConnection field is left unassigned.
     */
    private TeradataConnection createTeradataConnection() {
        Configuration configuration = options.getConf();

        // Move all values from SqoopOptions to the configuration
        propagateConnectionConfiguration(configuration, options, extraOptions);

        // Create our TeradataConnection instance
        TeradataConnection connection = new TeradataConnection(configuration);

        // Connect and return it
        try {
            connection.connect();

            // If user has specified query band property, set it in the connection object now
            String queryBand = extraOptions.getQueryBand();
            // Every new connection, including a reconnect from pingConnection, passes through
            // here. A configured query band is therefore reapplied each time.
            if(queryBand != null) {
                LOG.info("Setting query band for new connection: " + queryBand);
                connection.setQueryBandProperty(queryBand);
            }

            return connection;
        } catch(Exception ex) {
            connection.close();
            LOG.error("Can't initialize connection to Teradata server", ex);
            throw new RuntimeException("Can't initialize connecion to Teradata server" , ex);
        }
    }

    /**
     * Make sure that connection is active
     */
    private void pingConnection() {
        try {
            Connection interConnection = teradataConnection.getConnection();

            // This should not happen, but let's be on the safe side
            if (interConnection == null) {
                LOG.error("Connection object is null, reconnecting!");
                teradataConnection = createTeradataConnection();
            }

            // Reopen connection if needed
            else if (teradataConnection.getConnection().isClosed()) {
                LOG.error("Connection seems to be closed, reconnecting!");
                teradataConnection = createTeradataConnection();
            }
        } catch (SQLException ex) {
            LOG.error("Can't connect to Teradata server", ex);
            throw new RuntimeException("Can't connect to Teradata server", ex);
        }
    }

    /**
     * Example: orders gives SELECT * FROM "orders". Each call logs the query at info level.
     */
    private String getQueryForTable(String tableName) {
        StringBuilder sb = new StringBuilder("SELECT * FROM ");
        sb.append(escapeTableName(tableName));
        String query = sb.toString();
        LOG.info("Converting table import to query: " + query);
        return query;
    }

    /**
     * Propagate parameters from SqoopOptions object to Configuration object
     * that can be then used by Teradata JDBC driver.
     *
     * @param configuration Configuration
     * @param options SqoopOptions
     * @param extraOptions ExtraOptions
     */
    public static void propagateConnectionConfiguration(Configuration configuration, SqoopOptions options, ExtraOptions extraOptions) {
        // Hardcode JDBC driver
        TeradataConfiguration.setJDBCDriverClass(configuration, DRIVER_NAME);

        // Propagate JDBC URL, username and password
        TeradataConfiguration.setJDBCURL(configuration, options.getConnectString());
        TeradataConfiguration.setJDBCUsername(configuration, options.getUsername());
        TeradataConfiguration.setJDBCPassword(configuration,  options.getPassword());

        // Should we skip XViews or not?
        if(extraOptions.isSkipXViews()) {
            // XViews are only ever switched off here. Without the skip option, the configuration
            // keeps whatever default TeradataConfiguration applies.
            TeradataConfiguration.setDataDictionaryUseXViews(configuration, false);
        }
    }

    /**
     * Returns true when no teradata.db.* key is set. Otherwise it logs every matching key with its
     * value and returns false. It neither throws nor removes the properties.
     */
    public boolean validateTeradataProperties(Configuration conf) {
        Map<String, String> props = conf.getValByRegex("teradata\\.db\\..*");

        if(props.size() == 0) {
            // No teradata.db.* properties set, that's ok
            return true;
        }

        LOG.error("Detected properties starting with teradata.db.* in the environment.");
        LOG.error("Please note direct usage of such properties is not supported and");
        LOG.error("might lead to connector instability. List of the properties follows:");

        for(Map.Entry<String, String> entry : props.entrySet()) {
            LOG.error("Property " + entry.getKey() + " with value " + entry.getValue());
        }

        return false;
    }

    /**
     * Print version information about the Teradata connector.
     */
    private void printVersion() {
        // A missing version.info yields null here, so verbose output skips the block rather than
        // failing construction. Keys absent from the file print as null.
        VersionInfo version = VersionInfo.get(this.getClass());

        if(version == null) {
            return;
        }

        LOG.info(version.getName());
        LOG.info("Version: " + version.getVersion());
        LOG.info("Compiled: " + version.getBuildDate());
        LOG.info("Revision: " + version.getGitRevision());
    }
    /**
     * Same query shape as getQueryForTable, but without the info log.
     */
    public TeradataColumnDesc[] getColumnDescsForTable(String tableName) {
        return getColumnDescsForSQL("SELECT * FROM " + escapeTableName(tableName));
    }

    public TeradataColumnDesc[] getColumnDescsForSQL(String query) {
        pingConnection();

        try {
            return teradataConnection.getColumnDescsForSQL(query);
        } catch (SQLException e) {
            LOG.error("Can't get column descs", e);
            throw new RuntimeException("Can't get column descs", e);
        }
    }
}
