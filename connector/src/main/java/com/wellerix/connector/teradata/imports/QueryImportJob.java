package com.wellerix.connector.teradata.imports;

import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ImportJobContext;
import com.pribedex.hadoop.db.TeradataConfiguration;

import java.io.IOException;

import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;

/**
 * Imports the rows of the user's free-form query. The options must carry the query with
 * $CONDITIONS already replaced.
 */
public class QueryImportJob extends BaseImportJob {

    public QueryImportJob(final SqoopOptions opts,
                          final Class<? extends InputFormat> inputFormatClass,
                          ImportJobContext context) {
        super(opts, inputFormatClass, context);
    }

    @Override
    protected void configureInputFormat(Job job, String tableName,
                                        String tableClassName, String splitByCol) throws IOException {
        // The shared settings are applied first. Then the query becomes the source.
        super.configureInputFormat(job, tableName, tableClassName, splitByCol);

        TeradataConfiguration.setInputSourceQuery(job.getConfiguration(), options.getSqlQuery());
    }
}
