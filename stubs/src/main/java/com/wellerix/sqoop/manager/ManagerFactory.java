/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. It is a thin subclass of Sqoop's own ManagerFactory.
 */
package com.wellerix.sqoop.manager;

import com.cloudera.sqoop.metastore.JobData;
import com.wellerix.sqoop.SqoopOptions;

/**
 * A connection factory as Sqoop loads it (for example through sqoop.connection.factories).
 * Sqoop asks it with the tool's job data; the factory sees the options as this package's type.
 */
public abstract class ManagerFactory extends com.cloudera.sqoop.manager.ManagerFactory {

    /**
     * Returns a manager for these options, or null to leave them to other factories.
     */
    public abstract ConnManager accept(SqoopOptions options);

    @Override
    public com.cloudera.sqoop.manager.ConnManager accept(JobData data) {
        return accept(SqoopOptions.of(data.getSqoopOptions()));
    }
}
