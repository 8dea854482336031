/*
 * Shared setup for Teradata imports: after Sqoop's DataDrivenImportJob configures the input
 * format, connection settings, Sqoop options and connector extra options are copied into the
 * Configuration keys of the Teradata Hadoop library, and the job runs through TeradataJobRunner.
 * The mapping mirrors the export side but uses the output delimiters, because an import writes
 * files, and adds import-only keys such as split-by column, access lock and staging partitions.
 * Subclasses extend configureInputFormat with the source definition, and setExtraOptions must be
 * called before configuration because extraOptions is read without a null check.
 */
package com.wellerix.connector.teradata.imports;

import com.wellerix.connector.teradata.TeradataManager;
import com.wellerix.connector.teradata.Utils;
import com.wellerix.connector.teradata.options.ExtraOptions;
import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.lib.DelimiterSet;
import com.cloudera.sqoop.manager.ImportJobContext;
import com.cloudera.sqoop.mapreduce.DataDrivenImportJob;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.tool.TeradataJobRunner;
import com.pribedex.hadoop.utils.TeradataUnicodeCharacterConverter;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.sqoop.orm.AvroSchemaGenerator;

public abstract class BaseImportJob extends DataDrivenImportJob {
    /**
     * Connector-specific settings read by configureInputFormat; they stay null until
     * setExtraOptions is called.
     */
    private ExtraOptions extraOptions;

    public BaseImportJob(final SqoopOptions opts) {
        super(opts);
    }

    public BaseImportJob(final SqoopOptions opts,
                         final Class<? extends InputFormat> inputFormatClass,
                         ImportJobContext context) {
        super(opts, inputFormatClass, context);
    }

    public void setExtraOptions(ExtraOptions options) {
        this.extraOptions = options;
    }

    protected boolean doSubmitJob(Job job) throws IOException, InterruptedException,
            ClassNotFoundException {
        // Only a runner exit code of 0 is reported as success; any other value yields false.
        return TeradataJobRunner.runImportJob(job) == 0;
    }

    @Override
    protected void configureInputFormat(Job job, String tableName,
                                        String tableClassName, String splitByCol) throws IOException {
        // Parent configuration runs first, so subclasses that call this method get both the Sqoop
        // setup and the Teradata keys before adding their own.
        super.configureInputFormat(job, tableName, tableClassName, splitByCol);
        Configuration conf = job.getConfiguration();

        if (extraOptions.isSkipXViews()) {
            TeradataConfiguration.setDataDictionaryUseXViews(conf, false);
        }

        // Connection settings from both option sets are written by a static helper on
        // TeradataManager rather than here.
        TeradataManager.propagateConnectionConfiguration(conf, options, extraOptions);

        // The split-by column is written only when one is supplied; with null, no key is written
        // and the library decides how to split.
        if (splitByCol != null) {
            TeradataConfiguration.setInputSplitByColumn(conf, splitByCol);
        }

        TeradataConfiguration.setInputNumMappers(conf, options.getNumMappers());
        // An import writes files, so the output delimiters describe the files being produced; the
        // field separator is always written as a Unicode-encoded one-character string.
        DelimiterSet delimiterSet = options.getOutputDelimiters();
        TeradataConfiguration.setInputSeparator(conf,
                TeradataUnicodeCharacterConverter.toEncodedUnicode(delimiterSet
                        .getFieldsTerminatedBy()
                        + ""));
        // Enclosing and escape characters are passed only when they differ from Sqoop's defaults,
        // and each one switches on custom parse mode.
        if (delimiterSet.getEnclosedBy() != DelimiterSet.DEFAULT_DELIMITERS
                .getEnclosedBy()) {
            TeradataConfiguration.setInputEnclosedByString(conf,
                    TeradataUnicodeCharacterConverter.toEncodedUnicode(delimiterSet
                            .getEnclosedBy() + ""));
            TeradataConfiguration.setCustomParseMode(conf, true);
        }
        if (delimiterSet.getEscapedBy() != DelimiterSet.DEFAULT_DELIMITERS
                .getEscapedBy()) {
            TeradataConfiguration.setInputEscapedByString(conf,
                    TeradataUnicodeCharacterConverter.toEncodedUnicode(delimiterSet
                            .getEscapedBy() + ""));
            TeradataConfiguration.setCustomParseMode(conf, true);
        }
        // Null markers have escape sequences stripped; without a user value, the literal "null" is
        // written for string and non-string columns alike.
        if (options.getNullStringValue() != null) {
            TeradataConfiguration.setNullString(conf, Utils.removeEscapeCharacters(options
                    .getNullStringValue()));
        } else {
            TeradataConfiguration.setNullString(conf, "null");
        }
        if (options.getNullNonStringValue() != null) {
            TeradataConfiguration.setNullNonString(conf, Utils
                    .removeEscapeCharacters(options.getNullNonStringValue()));
        } else {
            TeradataConfiguration.setNullNonString(conf, "null");
        }

        // Zero means unset, so the library's default batch size applies.
        if (extraOptions.getBatchSize() != 0) {
            TeradataConfiguration.setInputBatchSize(conf, extraOptions.getBatchSize());
        }

        if (extraOptions.getStagingDatabase() != null) {
            TeradataConfiguration.setInputStageDatabase(conf, extraOptions
                    .getStagingDatabase());
        }

        if (extraOptions.getStagingTable() != null) {
            TeradataConfiguration.setInputStageTableName(conf, extraOptions
                    .getStagingTable());
        }

        if (extraOptions.getStagingForce()) {
            TeradataConfiguration.setInputStageForced(conf, true);
        }

        // On import, the joined column list such as "id,name" sets only the source field names; no
        // target field names are written.
        if ((options.getColumns() != null) && (options.getColumns().length > 0)) {
            String colString = StringUtils.join(options.getColumns(), ",");
            TeradataConfiguration.setInputSourceFieldNames(conf, colString);
        }

        if (extraOptions.getInputMethod() != null) {
            TeradataConfiguration.setInputMethod(conf, extraOptions.getInputMethod());
        }

        // The key is written only when the lock flag is true, so the value passed is always true.
        if (extraOptions.getAccessLock()) {
            TeradataConfiguration.setInputAccessLock(conf, extraOptions.getAccessLock());
        }

        if (extraOptions.getQueryBand() != null) {
            TeradataConfiguration.setInputQueryBand(conf, extraOptions.getQueryBand());
        }

        // The staging partition count is sent only when it is positive; zero or negative values
        // leave the library default.
        if (extraOptions.getNumPartitionsForStagingTable() > 0) {

            TeradataConfiguration.setInputNumPartitionsInStaging(conf, extraOptions
                    .getNumPartitionsForStagingTable());
        }

        // The file format follows the layout chosen in the options; for Avro, a schema is
        // generated from the table with Sqoop's AvroSchemaGenerator and passed on as its JSON
        // string.
        switch (options.getFileLayout()) {
            case TextFile:
                TeradataConfiguration.setInputFileFormat(conf, "TextFile");
                break;
            case SequenceFile:
                TeradataConfiguration.setInputFileFormat(conf, "SequenceFile");
                break;
            case AvroDataFile:
                TeradataConfiguration.setInputFileFormat(conf, "AvroFile");
                AvroSchemaGenerator generator = new AvroSchemaGenerator(options,
                        getContext().getConnManager(), tableName);
                TeradataConfiguration.setInputTargetTableSchema(conf, generator
                        .generate().toString());
                break;
            // Layouts not listed above write no file format key.
            default:
                break;
        }
    }
}
