/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. Sqoop's own DataDrivenImportJob sets up and runs the import.
 */
package com.wellerix.sqoop.mapreduce;

import com.wellerix.sqoop.SqoopOptions;
import com.wellerix.sqoop.manager.ImportJobContext;
import com.wellerix.sqoop.util.ImportException;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;

/**
 * Sqoop's DataDrivenImportJob taking this package's types.
 */
public class DataDrivenImportJob extends com.cloudera.sqoop.mapreduce.DataDrivenImportJob {

    /**
     * Sqoop's options field, as this package's type (the same object).
     */
    protected SqoopOptions options;

    public DataDrivenImportJob(final SqoopOptions opts) {
        super(opts);
        this.options = opts;
    }

    public DataDrivenImportJob(final SqoopOptions opts,
                               final Class<? extends InputFormat> inputFormatClass,
                               ImportJobContext context) {
        super(opts, inputFormatClass, context);
        this.options = opts;
    }

    /**
     * Sqoop's import; its failures come out as this package's ImportException.
     */
    @Override
    public void runImport(String tableName, String ormJarFile, String splitByCol,
                          Configuration conf) throws IOException, ImportException {
        try {
            super.runImport(tableName, ormJarFile, splitByCol, conf);
        } catch (com.cloudera.sqoop.util.ImportException e) {
            if (e instanceof ImportException) {
                throw (ImportException) e;
            }
            throw new ImportException(e.getMessage(), e);
        }
    }
}
