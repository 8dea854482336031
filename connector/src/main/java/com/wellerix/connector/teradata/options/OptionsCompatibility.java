package com.wellerix.connector.teradata.options;

import com.wellerix.connector.teradata.TeradataManager;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.util.ExportException;
import com.cloudera.sqoop.util.ImportException;
import com.pribedex.hadoop.db.TeradataConfiguration;

/**
 * Rejects option combinations the connector cannot honour, before any job is set up: the
 * connector's jobs write and read HDFS files only, a query can only be split by partition, and
 * each connector argument belongs to one direction.
 */
public class OptionsCompatibility {

    private static final String QUERY_INPUT_METHOD = "split.by.partition";
    private static final String FASTLOAD_OUTPUT_METHOD = "internal.fastload";

    /**
     * Checks that hold for every tool. Throws IllegalArgumentException.
     */
    public static void check(SqoopOptions options, ExtraOptions extraOptions) {
        // The connector's jobs replace Sqoop's own HCatalog set-up with their HDFS file jobs.
        if (options.getHCatTableName() != null) {
            throw new IllegalArgumentException("The Teradata connector does not support --hcatalog-table");
        }
    }

    /**
     * Checks for table and query imports.
     */
    public static void checkImport(SqoopOptions options, ExtraOptions extraOptions,
                                   TeradataManager manager) throws ImportException {
        // BaseImportJob maps text, sequence and Avro layouts only; Parquet would come out as text.
        if (options.getFileLayout() == SqoopOptions.FileLayout.ParquetFile) {
            throw new ImportException("The Teradata connector does not support --as-parquetfile");
        }

        if (options.getSqlQuery() != null && extraOptions.getInputMethod() != null
                && !extraOptions.getInputMethod().equalsIgnoreCase(QUERY_INPUT_METHOD)) {
            throw new ImportException("Query imports support only --" + ExtraOptions.INPUT_METHOD + " "
                    + QUERY_INPUT_METHOD + ", not " + extraOptions.getInputMethod());
        }

        String exportArgument = null;
        if (extraOptions.getOutputMethod() != null) {
            exportArgument = ExtraOptions.OUTPUT_METHOD;
        } else if (extraOptions.getErrorTable() != null) {
            exportArgument = ExtraOptions.ERROR_TABLE;
        } else if (extraOptions.getFastloadSocketHostname() != null) {
            exportArgument = ExtraOptions.FASTLOAD_SOCKET_HOSTNAME;
        } else if (extraOptions.isKeepStagingTable()) {
            exportArgument = ExtraOptions.KEEP_STAGING_TABLE;
        }
        if (exportArgument != null) {
            throw new ImportException("Teradata connector argument --" + exportArgument + " applies to exports only");
        }
    }

    /**
     * Checks for exports.
     */
    public static void checkExport(SqoopOptions options, ExtraOptions extraOptions,
                                   TeradataManager manager) throws ExportException {
        String importArgument = null;
        if (extraOptions.getInputMethod() != null) {
            importArgument = ExtraOptions.INPUT_METHOD;
        } else if (extraOptions.getAccessLock()) {
            importArgument = ExtraOptions.ACCESS_LOCK;
        } else if (extraOptions.getNumPartitionsForStagingTable() != 0) {
            importArgument = ExtraOptions.NUM_PARTITIONS_FOR_STAGING_TABLE;
        }
        if (importArgument != null) {
            throw new ExportException("Teradata connector argument --" + importArgument + " applies to imports only");
        }

        // Only internal.fastload has an error table and a coordinator socket. Without
        // --output-method the library's default method applies.
        String outputMethod = extraOptions.getOutputMethod() != null ? extraOptions.getOutputMethod()
                : TeradataConfiguration.getOutputMethod(options.getConf());
        if ((extraOptions.getErrorTable() != null || extraOptions.getFastloadSocketHostname() != null)
                && !FASTLOAD_OUTPUT_METHOD.equalsIgnoreCase(outputMethod)) {
            throw new ExportException("Teradata connector arguments --" + ExtraOptions.ERROR_TABLE + " and --"
                    + ExtraOptions.FASTLOAD_SOCKET_HOSTNAME + " apply to --" + ExtraOptions.OUTPUT_METHOD + " "
                    + FASTLOAD_OUTPUT_METHOD + " only, not " + outputMethod);
        }
    }
}
