/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. Sqoop's own ExportJobBase sets up and runs the export.
 */
package com.wellerix.sqoop.mapreduce;

import com.wellerix.sqoop.SqoopOptions;
import com.wellerix.sqoop.manager.ExportJobContext;
import com.wellerix.sqoop.util.ExportException;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;

/**
 * Sqoop's ExportJobBase taking this package's types.
 */
public class ExportJobBase extends com.cloudera.sqoop.mapreduce.ExportJobBase {

    /**
     * Sqoop's options field, as this package's type (the same object).
     */
    protected SqoopOptions options;

    public ExportJobBase(final ExportJobContext ctxt) {
        super(ctxt);
        this.options = ctxt.getOptions();
    }

    public ExportJobBase(final ExportJobContext ctxt,
                         final Class<? extends Mapper> mapperClass,
                         final Class<? extends InputFormat> inputFormatClass,
                         final Class<? extends OutputFormat> outputFormatClass) {
        super(ctxt, mapperClass, inputFormatClass, outputFormatClass);
        this.options = ctxt.getOptions();
    }

    /**
     * Sqoop's export; its failures come out as this package's ExportException.
     */
    @Override
    public void runExport() throws ExportException, IOException {
        try {
            super.runExport();
        } catch (com.cloudera.sqoop.util.ExportException e) {
            if (e instanceof ExportException) {
                throw (ExportException) e;
            }
            throw new ExportException(e.getMessage(), e);
        }
    }
}
