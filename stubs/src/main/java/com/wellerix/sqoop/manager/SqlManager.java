/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. Sqoop's own SqlManager does the work; this class only carries its types.
 */
package com.wellerix.sqoop.manager;

import com.wellerix.sqoop.SqoopOptions;
import com.wellerix.sqoop.util.ExportException;
import com.wellerix.sqoop.util.ImportException;

import java.io.IOException;

/**
 * Sqoop's SqlManager with the import and export entry points taking this package's contexts.
 * Sqoop calls the entry points with its own contexts; they are passed on as this package's.
 */
public abstract class SqlManager extends ConnManager {

    /**
     * Sqoop's options field, as this package's type (the same object).
     */
    protected SqoopOptions options;

    public SqlManager(SqoopOptions opts) {
        super(opts);
        this.options = opts;
    }

    public abstract void importTable(ImportJobContext context) throws IOException, ImportException;

    public abstract void importQuery(ImportJobContext context) throws IOException, ImportException;

    public abstract void exportTable(ExportJobContext context) throws IOException, ExportException;

    @Override
    public void importTable(com.cloudera.sqoop.manager.ImportJobContext context)
            throws IOException, com.cloudera.sqoop.util.ImportException {
        importTable(ImportJobContext.of(context));
    }

    @Override
    public void importQuery(com.cloudera.sqoop.manager.ImportJobContext context)
            throws IOException, com.cloudera.sqoop.util.ImportException {
        importQuery(ImportJobContext.of(context));
    }

    @Override
    public void exportTable(com.cloudera.sqoop.manager.ExportJobContext context)
            throws IOException, com.cloudera.sqoop.util.ExportException {
        exportTable(ExportJobContext.of(context));
    }
}
