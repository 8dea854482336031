/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. It is a thin subclass of Sqoop's own ImportJobContext.
 */
package com.wellerix.sqoop.manager;

import com.wellerix.sqoop.SqoopOptions;

import org.apache.hadoop.fs.Path;

/**
 * Sqoop's import job context under the name the connector imports.
 */
public class ImportJobContext extends com.cloudera.sqoop.manager.ImportJobContext {

    public ImportJobContext(String table, String jar, SqoopOptions opts, Path destination) {
        super(table, jar, opts, destination);
    }

    @Override
    public SqoopOptions getOptions() {
        return SqoopOptions.of(super.getOptions());
    }

    /**
     * The context Sqoop's import tool built, as this package's type.
     */
    public static ImportJobContext of(com.cloudera.sqoop.manager.ImportJobContext context) {
        if (context instanceof ImportJobContext) {
            return (ImportJobContext) context;
        }
        ImportJobContext result = new ImportJobContext(context.getTableName(), context.getJarFile(),
                SqoopOptions.of(context.getOptions()), context.getDestination());
        result.setInputFormat(context.getInputFormat());
        result.setConnManager(context.getConnManager());
        return result;
    }
}
