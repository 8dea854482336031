/*
 * Configures and submits a Sqoop export into a Teradata table by copying Sqoop options and
 * connector-specific extra options into the Hadoop Configuration keys that the Teradata Hadoop
 * library reads, then running the job through TeradataJobRunner. configureOutputFormat does all
 * the translation after the Sqoop base class has done its own setup, and doSubmitJob hands the
 * configured job to the runner. setExtraOptions must be called before configureOutputFormat, which
 * reads extraOptions without a null check. For delimited text exports, the target table's column
 * types are inspected, and a CLOB column triggers a cast schema that maps CLOB to STRING and every
 * other type through a Hive type lookup.
 */
package com.wellerix.connector.teradata.exports;

import com.wellerix.connector.teradata.TeradataManager;
import com.wellerix.connector.teradata.Utils;
import com.wellerix.connector.teradata.options.ExtraOptions;
import com.cloudera.sqoop.lib.DelimiterSet;
import com.cloudera.sqoop.manager.ExportJobContext;
import com.cloudera.sqoop.mapreduce.ExportJobBase;
import com.pribedex.hadoop.db.TeradataColumnDesc;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.hadoop.utils.TeradataUnicodeCharacterConverter;
import com.pribedex.hive.utils.TeradataHiveSchemaUtils;

import java.io.IOException;
import java.sql.Types;
import java.util.LinkedList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;

public class ExportJob extends ExportJobBase {
    /**
     * Connector-specific settings (staging, batch size, method, query band and so on) read only by
     * configureOutputFormat; null until setExtraOptions is called, so that call is a precondition
     * for configuring the job.
     */
    private ExtraOptions extraOptions;

    public ExportJob(final ExportJobContext ctxt) {
        super(ctxt);
    }

    public ExportJob(final ExportJobContext ctxt,
                     final Class<? extends Mapper> mapperClass,
                     final Class<? extends InputFormat> inputFormatClass,
                     final Class<? extends OutputFormat> outputFormatClass) {
        super(ctxt, mapperClass, inputFormatClass, outputFormatClass);
    }

    public void setExtraOptions(ExtraOptions options) {
        this.extraOptions = options;
    }

    protected boolean doSubmitJob(Job job) throws IOException, InterruptedException,
            ClassNotFoundException {
        // The runner's integer result is turned into a boolean: only an exit code of 0 counts as
        // success, and any other value is reported as a failed job rather than thrown.
        return TeradataJobRunner.runExportJob(job) == 0;
    }

    @Override
    protected void configureOutputFormat(Job job, String tableName, String tableClassName)
            throws ClassNotFoundException, IOException {
        // The base configuration runs first; the Teradata keys below are then written into the
        // same Configuration object.
        super.configureOutputFormat(job, tableName, tableClassName);

        Configuration conf = job.getConfiguration();
        // The cast requires the job's connection manager to be a TeradataManager; it is used only
        // for the CLOB check in the text-file branch.
        TeradataManager manager = (TeradataManager) context.getConnManager();

        // The flag can only switch X views off; when it is false, no key is written and the
        // library default stays in effect.
        if (extraOptions.isSkipXViews()) {
            TeradataConfiguration.setDataDictionaryUseXViews(conf, false);
        }

        TeradataConfiguration.setOutputTargetTable(conf, tableName);
        TeradataConfiguration.setOutputNumMappers(conf, options.getNumMappers());

        // An export parses files, so the input delimiters (how the source files are read) are
        // passed on, not the output delimiters.
        DelimiterSet inDelimiters = options.getInputDelimiters();

        // The field separator is always set: the char becomes a one-character string through + ""
        // and is then Unicode-encoded for storage in the Configuration.
        TeradataConfiguration.setOutputSeparator(conf, TeradataUnicodeCharacterConverter
                .toEncodedUnicode(inDelimiters.getFieldsTerminatedBy() + ""));

        // Enclosing and escape characters are sent only when they differ from Sqoop's default
        // delimiters, and either one switches on custom parse mode; when both match the defaults,
        // that mode key is not written here.
        if (inDelimiters.getEnclosedBy() != DelimiterSet.DEFAULT_DELIMITERS
                .getEnclosedBy()) {
            TeradataConfiguration.setOutputEnclosedByString(conf,
                    TeradataUnicodeCharacterConverter.toEncodedUnicode(inDelimiters
                            .getEnclosedBy() + ""));
            TeradataConfiguration.setCustomParseMode(conf, true);
        }
        if (inDelimiters.getEscapedBy() != DelimiterSet.DEFAULT_DELIMITERS
                .getEscapedBy()) {
            TeradataConfiguration.setOutputEscapedByString(conf,
                    TeradataUnicodeCharacterConverter.toEncodedUnicode(inDelimiters
                            .getEscapedBy() + ""));
            TeradataConfiguration.setCustomParseMode(conf, true);
        }

        // User-supplied null markers have escape sequences removed first; when none is given, the
        // literal text "null" is used, separately for string and non-string columns.
        if (options.getInNullStringValue() != null) {
            TeradataConfiguration.setNullString(conf, Utils.removeEscapeCharacters(options
                    .getInNullStringValue()));
        } else {
            TeradataConfiguration.setNullString(conf, "null");
        }

        if (options.getInNullNonStringValue() != null) {
            TeradataConfiguration.setNullNonString(conf, Utils
                    .removeEscapeCharacters(options.getInNullNonStringValue()));
        } else {
            TeradataConfiguration.setNullNonString(conf, "null");
        }

        // A batch size of 0 means unset, so the library's own batch size applies.
        if (extraOptions.getBatchSize() != 0) {
            TeradataConfiguration.setOutputBatchSize(conf, extraOptions.getBatchSize());
        }

        if (extraOptions.getStagingDatabase() != null) {
            TeradataConfiguration.setOutputStageDatabase(conf, extraOptions
                    .getStagingDatabase());
        }

        if (extraOptions.getStagingTable() != null) {
            TeradataConfiguration.setOutputStageTableName(conf, extraOptions
                    .getStagingTable());
        }

        if (extraOptions.getStagingForce()) {
            TeradataConfiguration.setInputStageForced(conf, true);
        }

        // The same comma-joined list, for example columns {id, name} giving "id,name", is written
        // as both the source field names and the target field names; a null or empty column array
        // writes neither.
        if ((options.getColumns() != null) && (options.getColumns().length > 0)) {
            String colString = StringUtils.join(options.getColumns(), ",");
            TeradataConfiguration.setOutputSourceFieldNames(conf, colString);
            TeradataConfiguration.setOutputTargetFieldNames(conf, colString);
        }

        if (extraOptions.getOutputMethod() != null) {
            TeradataConfiguration.setOutputMethod(conf, extraOptions.getOutputMethod());
        }

        if (extraOptions.getQueryBand() != null) {
            TeradataConfiguration.setOutputQueryBand(conf, extraOptions.getQueryBand());
        }

        if (extraOptions.getErrorTable() != null) {
            TeradataConfiguration.setOutputErrorTableName(conf, extraOptions
                    .getErrorTable());
        }

        if (extraOptions.getFastloadSocketHostname() != null) {
            TeradataConfiguration.setOutputFastloadSocketHost(conf, extraOptions
                    .getFastloadSocketHostname());
        }

        // Keeping the staging table is only ever switched on here; false writes no key.
        if (extraOptions.isKeepStagingTable()) {
            TeradataConfiguration.setOutputStageTableKept(conf, true);
        }

        // The file format comes from the type getFileType reports for the export directory, not
        // from a user option.
        switch (getFileType(conf, new Path(options.getExportDir()))) {
            case SEQUENCE_FILE:
                TeradataConfiguration.setOutputFileFormat(conf, "SequenceFile");
                break;
            case AVRO_DATA_FILE:
                TeradataConfiguration.setOutputFileFormat(conf, "AvroFile");
                break;

            // Every type other than sequence and Avro files, including an unrecognised one, is
            // handled as delimited text, and only this branch checks the table for CLOB columns.
            default:
                // Test for unsupported data types
                if (requiresSchemaCast(manager, tableName)) {
                    LOG.info("Transferred table requires schema casting.");
                    // The cast schema is set as the source table schema, so the text fields are
                    // described with the types castSchema produces.
                    TeradataConfiguration.setOutputSourceTableSchema(conf, castSchema(
                            manager, tableName));
                }
                TeradataConfiguration.setOutputFileFormat(conf, "TextFile");
        }
    }

    /**
     * Returns true as soon as any column of the table has JDBC type CLOB, and false otherwise,
     * including for a table with no columns.
     */
    static boolean requiresSchemaCast(TeradataManager manager, String tableName) {
        TeradataColumnDesc[] desc = manager.getColumnDescsForTable(tableName);

        for (TeradataColumnDesc column : desc) {
            switch (column.getType()) {
                case Types.CLOB:
                    return true;
                default:
                    break;
            }
        }

        return false;
    }

    /**
     * Builds a comma-separated list of "name type" pairs, one per column in the order the manager
     * returns them; for example, a CLOB column notes becomes "notes STRING".
     */
    static String castSchema(TeradataManager manager, String tableName) {
        TeradataColumnDesc[] desc = manager.getColumnDescsForTable(tableName);

        List<String> columns = new LinkedList<String>();

        for (TeradataColumnDesc column : desc) {
            switch (column.getType()) {
                case Types.CLOB:
                    // CLOB columns are mapped directly to STRING instead of going through the Hive
                    // type lookup.
                    columns.add(column.getName() + " STRING");
                    break;
                default:
                    // All other columns take the name of the Hive type that
                    // TeradataHiveSchemaUtils returns for the column's JDBC type code.
                    columns.add(column.getName() + " "
                            + TeradataHiveSchemaUtils.lookupHiveDataType(column.getType()).toString());
                    break;
            }
        }

        return StringUtils.join(columns, ",");
    }
}
