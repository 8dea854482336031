/*
 * Holds the field-mapping state shared by the format-specific converters and fills it from the job
 * configuration. setupInputMapping covers reading from the database, where the database table is
 * the source. setupOutputMapping covers writing to it, where the file-side data is the source.
 * Each setup turns table descriptions and field-name lists into index arrays.
 * TeradataAvroDataConverter and TeradataHdfsTextFileDataConverter call the matching super method
 * first, then add their converters and resize the writable.
 */
package com.pribedex.hadoop.data;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hadoop.utils.TeradataCsvParser;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;

import org.apache.hadoop.conf.Configuration;

public class TeradataDataConverter {

    protected String sourceTableDescText = null;
    protected String targetTableDescText = null;
    protected String[] sourceFields = null;
    protected String[] targetFields = null;
    protected String[] targetPartitionValues = null;
    /**
     * targetFieldMapping[i] is the target schema index of the i-th listed target field. Subclasses
     * pair it with sourceFieldMapping[i] and with their i-th converter.
     */
    protected int[] targetFieldMapping = null;
    protected String[] sourcePartitionValues = null;
    /**
     * sourceFieldMapping[i] is the schema index of the i-th listed source field. Subclasses use it
     * to pick which value of a row to convert.
     */
    protected int[] sourceFieldMapping = null;
    /**
     * Subclasses set this to their converter count. This class only reads it, when it sizes the
     * writable in setupOutputMapping.
     */
    protected int sourceMappedFieldCount = 0;
    protected int sourceSchemaFieldCount = 0;

    /**
     * One writable, reused for every converted row.
     */
    protected TeradataObjectArrayWritable objectArrayWritable = null;

    /**
     * When true, rows are split by csvParser instead of by a regex split on separator.
     */
    protected boolean customParse = false;
    protected String separator = null;
    protected TeradataCsvParser csvParser = null;

    // For input
    public void setupInputMapping(Configuration conf) throws TeradataHadoopException {
        // Note that target/source have been changed
        // source table would be the table in Teradata Database
        // target would be from HDFS, could be text, RC, orc, ...
        sourceTableDescText = TeradataConfiguration.getInputJobSourceTableDesc(conf);
        targetTableDescText = TeradataConfiguration.getInputJobTargetTableDesc(conf);

        sourceFields = TeradataConfiguration.getInputSourceFieldNamesArray(conf);
        targetFields = TeradataConfiguration.getInputTargetFieldNamesArray(conf);

        // Resolves each field name to its index within its table description, so both arrays
        // follow the order of the configured name lists.
        sourceFieldMapping = TeradataSchemaUtils.lookupMappingFromTableDescText(sourceTableDescText, sourceFields);
        targetFieldMapping = TeradataSchemaUtils.lookupMappingFromTableDescText(targetTableDescText, targetFields);

        separator = TeradataConfiguration.getInputSeparator(conf);
    }

    // For output
    public void setupOutputMapping(Configuration conf) throws TeradataHadoopException {
        sourceTableDescText = TeradataConfiguration.getOutputJobSourceTableDesc(conf);
        targetTableDescText = TeradataConfiguration.getOutputJobTargetTableDesc(conf);

        sourceFields = TeradataConfiguration.getOutputSourceFieldNamesArray(conf);
        targetFields = TeradataConfiguration.getOutputTargetFieldNamesArray(conf);

        sourceFieldMapping = TeradataSchemaUtils.lookupMappingFromTableDescText(sourceTableDescText, sourceFields);
        targetFieldMapping = TeradataSchemaUtils.lookupMappingFromTableDescText(targetTableDescText, targetFields);

        // The target SQL types and scales are handed to the writable for its null values, one
        // entry per target field.
        int[] fieldTypes = TeradataSchemaUtils.lookupFieldsSQLDataTypes(targetTableDescText, targetFields);
        int[] fieldScales = TeradataSchemaUtils.lookupFieldsSQLDataScales(targetTableDescText, targetFields);

        // Sized with sourceMappedFieldCount as it stands at this call. The subclasses set the real
        // count afterwards and build a new writable.
        objectArrayWritable = new TeradataObjectArrayWritable(sourceMappedFieldCount);
        objectArrayWritable.setNullJdbcTypes(fieldTypes);
        objectArrayWritable.setNullJdbcScales(fieldScales);

        customParse = TeradataConfiguration.getCustomParseMode(conf);
        // Custom parsing builds a CSV parser from the output separator, enclosing string and
        // escape string. The constructor takes the enclosing string before the escape string.
        if (customParse) {
            String fieldSeparator = TeradataConfiguration.getOutputSeparator(conf);
            String escapeByString = TeradataConfiguration.getOutputEscapedByString(conf);
            String enclosedByString = TeradataConfiguration.getOutputEnclosedByString(conf);
            csvParser = new TeradataCsvParser(fieldSeparator, enclosedByString, escapeByString);
        }

        // The separator is stored even in custom-parse mode. The text converter escapes it for
        // regex splitting only when customParse is false.
        separator = TeradataConfiguration.getOutputSeparator(conf);
    }

    /**
     * Partition values are only stored and returned here; neither setup method fills them.
     */
    public String[] getSourcePartitionValues() {
        return sourcePartitionValues;
    }

    public void setSourcePartitionValues(String[] sourcePartitionValues) {
        this.sourcePartitionValues = sourcePartitionValues;
    }

    public int[] getSourceFieldMapping() {
        return sourceFieldMapping;
    }

    public void setSourceFieldMapping(int[] sourceFieldMapping) {
        this.sourceFieldMapping = sourceFieldMapping;
    }

    public int getSourceMappedFieldCount() {
        return sourceMappedFieldCount;
    }

    public void setSourceMappedFieldCount(int sourceMappedFieldCount) {
        this.sourceMappedFieldCount = sourceMappedFieldCount;
    }

    public int getSourceSchemaFieldCount() {
        return sourceSchemaFieldCount;
    }

    public void setSourceSchemaFieldCount(int sourceSchemaFieldCount) {
        this.sourceSchemaFieldCount = sourceSchemaFieldCount;
    }

    public String[] getTargetPartitionValues() {
        return targetPartitionValues;
    }

    public void setTargetPartitionValues(String[] targetPartitionValues) {
        this.targetPartitionValues = targetPartitionValues;
    }

    public int[] getTargetFieldMapping() {
        return targetFieldMapping;
    }

    public void setTargetFieldMapping(int[] targetFieldMapping) {
        this.targetFieldMapping = targetFieldMapping;
    }

    public TeradataObjectArrayWritable getObjectArrayWritable() {
        return objectArrayWritable;
    }

    public void setObjectArrayWritable(TeradataObjectArrayWritable objectArrayWritable) {
        this.objectArrayWritable = objectArrayWritable;
    }
}
