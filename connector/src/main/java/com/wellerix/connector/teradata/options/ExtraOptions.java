/*
 * Turns the connector's arguments into typed values once, in the constructor, which GnuParser runs
 * against the option table from getOptions. Valued options are stored as strings, the two counts
 * go through getInt, and flags become true when present. After construction nothing changes, so
 * the getters only hand back what the constructor stored; OptionsCompatibility reads them to tell
 * import arguments from export arguments.
 */
package com.wellerix.connector.teradata.options;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.GnuParser;
import org.apache.commons.cli.Option;
import org.apache.commons.cli.Options;
import org.apache.commons.cli.ParseException;
import org.apache.commons.lang.StringUtils;

/**
 * The connector's own arguments, which Sqoop passes on after "--", for example
 * <pre>sqoop import --connect jdbc:teradata://host/DATABASE=db --table t -- --input-method split.by.amp</pre>
 * Unknown arguments, stray values and non-numeric counts are rejected with
 * IllegalArgumentException. Arguments that are not given keep null, 0 or false.
 */
public class ExtraOptions {

    /**
     * Long option names, used without the leading "--". They have package access so that
     * OptionsCompatibility can name the offending argument in its error messages.
     */
    static final String INPUT_METHOD = "input-method";
    static final String OUTPUT_METHOD = "output-method";
    static final String BATCH_SIZE = "batch-size";
    static final String STAGING_DATABASE = "staging-database";
    static final String STAGING_TABLE = "staging-table";
    static final String STAGING_FORCE = "staging-force";
    static final String KEEP_STAGING_TABLE = "keep-staging-table";
    static final String NUM_PARTITIONS_FOR_STAGING_TABLE = "num-partitions-for-staging-table";
    static final String ACCESS_LOCK = "access-lock";
    static final String QUERY_BAND = "query-band";
    static final String ERROR_TABLE = "error-table";
    static final String FASTLOAD_SOCKET_HOSTNAME = "fastload-socket-hostname";
    static final String SKIP_XVIEWS = "skip-xviews";

    /**
     * Set only by the constructor, so each getter returns what parsing stored for the whole life
     * of the object.
     */
    private String inputMethod;
    private String outputMethod;
    private int batchSize;
    private String stagingDatabase;
    private String stagingTable;
    private boolean stagingForce;
    private boolean keepStagingTable;
    private int numPartitionsForStagingTable;
    private boolean accessLock;
    private String queryBand;
    private String errorTable;
    private String fastloadSocketHostname;
    private boolean skipXViews;

    /**
     * @param args the arguments after "--", may be null
     */
    public ExtraOptions(String[] args) {
        CommandLine line;
        try {
            // Replacing a null array with an empty one parses to a line with no options. Every
            // field then keeps its default.
            line = new GnuParser().parse(getOptions(), args == null ? new String[0] : args);
        } catch (ParseException e) {
            // ParseException covers failures such as an unknown option or a valued option given
            // without its value; the message from commons-cli is kept in the new message.
            throw new IllegalArgumentException("Invalid Teradata connector argument: " + e.getMessage(), e);
        }

        // Tokens that match no option are left in getArgs(). For example, "--input-method
        // split.by.amp extra" leaves "extra" and is rejected here rather than silently ignored.
        if (line.getArgs().length > 0) {
            throw new IllegalArgumentException("Unexpected Teradata connector argument: "
                    + StringUtils.join(line.getArgs(), " "));
        }

        inputMethod = line.getOptionValue(INPUT_METHOD);
        outputMethod = line.getOptionValue(OUTPUT_METHOD);
        // A missing count becomes 0, the same value an unset int field would hold.
        batchSize = getInt(line, BATCH_SIZE);
        stagingDatabase = line.getOptionValue(STAGING_DATABASE);
        stagingTable = line.getOptionValue(STAGING_TABLE);
        // Flags take no value, so their presence alone decides the boolean.
        stagingForce = line.hasOption(STAGING_FORCE);
        keepStagingTable = line.hasOption(KEEP_STAGING_TABLE);
        numPartitionsForStagingTable = getInt(line, NUM_PARTITIONS_FOR_STAGING_TABLE);
        accessLock = line.hasOption(ACCESS_LOCK);
        queryBand = line.getOptionValue(QUERY_BAND);
        errorTable = line.getOptionValue(ERROR_TABLE);
        fastloadSocketHostname = line.getOptionValue(FASTLOAD_SOCKET_HOSTNAME);
        skipXViews = line.hasOption(SKIP_XVIEWS);
    }

    /**
     * A new Options table is built on each call, and this class calls it once, from the
     * constructor. Each option is given a null short name, so it can be written only in its long
     * "--name" form. The third argument tells whether the option takes a value.
     */
    private static Options getOptions() {
        Options options = new Options();
        options.addOption(new Option(null, INPUT_METHOD, true, "Import method: split.by.hash, split.by.value, split.by.amp or split.by.partition"));
        options.addOption(new Option(null, OUTPUT_METHOD, true, "Export method: batch.insert, internal.fastload or multiple.fastload"));
        options.addOption(new Option(null, BATCH_SIZE, true, "Rows fetched or inserted per batch"));
        options.addOption(new Option(null, STAGING_DATABASE, true, "Database for the staging table"));
        options.addOption(new Option(null, STAGING_TABLE, true, "Name of the staging table"));
        options.addOption(new Option(null, STAGING_FORCE, false, "Always use a staging table"));
        options.addOption(new Option(null, KEEP_STAGING_TABLE, false, "Keep the export staging table"));
        options.addOption(new Option(null, NUM_PARTITIONS_FOR_STAGING_TABLE, true, "Partitions of the import staging table"));
        options.addOption(new Option(null, ACCESS_LOCK, false, "Read with an access lock"));
        options.addOption(new Option(null, QUERY_BAND, true, "Query band for the sessions"));
        options.addOption(new Option(null, ERROR_TABLE, true, "Error table prefix for internal.fastload"));
        options.addOption(new Option(null, FASTLOAD_SOCKET_HOSTNAME, true, "Host the internal.fastload tasks dial back"));
        options.addOption(new Option(null, SKIP_XVIEWS, false, "Use the data dictionary views without the X suffix"));
        return options;
    }

    /**
     * The value is trimmed before parsing, so " 500 " gives 500, while "10k" fails and the
     * exception names the argument. An absent option gives 0.
     */
    private static int getInt(CommandLine line, String name) {
        String value = line.getOptionValue(name);
        if (value == null) {
            return 0;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("Teradata connector argument --" + name + " needs a number, not " + value, e);
        }
    }

    public String getInputMethod() {
        return inputMethod;
    }

    public String getOutputMethod() {
        return outputMethod;
    }

    public int getBatchSize() {
        return batchSize;
    }

    public String getStagingDatabase() {
        return stagingDatabase;
    }

    public String getStagingTable() {
        return stagingTable;
    }

    public boolean getStagingForce() {
        return stagingForce;
    }

    public boolean isKeepStagingTable() {
        return keepStagingTable;
    }

    /**
     * 0 here also means the argument was not given; checkExport treats any non-zero value as an
     * import-only argument.
     */
    public int getNumPartitionsForStagingTable() {
        return numPartitionsForStagingTable;
    }

    public boolean getAccessLock() {
        return accessLock;
    }

    public String getQueryBand() {
        return queryBand;
    }

    public String getErrorTable() {
        return errorTable;
    }

    public String getFastloadSocketHostname() {
        return fastloadSocketHostname;
    }

    public boolean isSkipXViews() {
        return skipXViews;
    }
}
