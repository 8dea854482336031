/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. It is a thin subclass of Sqoop's own ExportJobContext.
 */
package com.wellerix.sqoop.manager;

import com.wellerix.sqoop.SqoopOptions;

/**
 * Sqoop's export job context under the name the connector imports.
 */
public class ExportJobContext extends com.cloudera.sqoop.manager.ExportJobContext {

    public ExportJobContext(String table, String jar, SqoopOptions opts) {
        super(table, jar, opts);
    }

    @Override
    public SqoopOptions getOptions() {
        return SqoopOptions.of(super.getOptions());
    }

    /**
     * The context Sqoop's export tool built, as this package's type.
     */
    public static ExportJobContext of(com.cloudera.sqoop.manager.ExportJobContext context) {
        if (context instanceof ExportJobContext) {
            return (ExportJobContext) context;
        }
        ExportJobContext result = new ExportJobContext(context.getTableName(), context.getJarFile(),
                SqoopOptions.of(context.getOptions()));
        result.setConnManager(context.getConnManager());
        return result;
    }
}
