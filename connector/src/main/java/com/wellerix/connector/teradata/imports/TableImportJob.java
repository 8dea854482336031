/*
 * Table-based Teradata import: it reuses the shared import configuration, then names the source
 * table and, when a WHERE clause is given, passes it on as the source conditions.
 */
package com.wellerix.connector.teradata.imports;

import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ImportJobContext;
import com.pribedex.hadoop.db.TeradataConfiguration;

import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;

public class TableImportJob extends BaseImportJob {
    public static final Log LOG = LogFactory.getLog(TableImportJob.class.getName());

    public TableImportJob(final SqoopOptions opts) {
        super(opts);
    }

    public TableImportJob(final SqoopOptions opts,
                          final Class<? extends InputFormat> inputFormatClass,
                          ImportJobContext context) {
        super(opts, inputFormatClass, context);
    }

    @Override
    protected void configureInputFormat(Job job, String tableName,
                                        String tableClassName, String splitByCol) throws IOException {
        // Shared configuration runs first; only the table and condition keys are added here.
        super.configureInputFormat(job, tableName, tableClassName, splitByCol);
        Configuration conf = job.getConfiguration();

        TeradataConfiguration.setInputSourceTable(conf, tableName);
        // The WHERE clause is passed on unchanged; when it is null, no condition key is written.
        if (options.getWhereClause() != null) {
            TeradataConfiguration.setInputSourceConditions(conf, options.getWhereClause());
        }
    }
}
