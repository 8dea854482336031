/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. Sqoop's own ConnManager and SqlManager do the work.
 */
package com.wellerix.sqoop.manager;

import com.wellerix.sqoop.SqoopOptions;

/**
 * The connection manager type this package's factories return. Sqoop's SqlManager is a Sqoop
 * ConnManager; this package's SqlManager has to be one of these as well, so this class sits
 * between the two: every manager here is a Sqoop SqlManager that Sqoop drives directly.
 */
public abstract class ConnManager extends com.cloudera.sqoop.manager.SqlManager {

    public ConnManager(SqoopOptions opts) {
        super(opts);
    }
}
