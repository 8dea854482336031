/*
 * Picks the Teradata connection manager for a job by connect string, and logs the connector's name
 * and version once when the class loads, if they can be read.
 */
package com.wellerix.connector.teradata;

import com.cloudera.sqoop.SqoopOptions;
import com.cloudera.sqoop.manager.ConnManager;
import com.cloudera.sqoop.manager.ManagerFactory;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * ManagerFactory for Teradata.
 */
public class TeradataManagerFactory extends ManagerFactory {

    public static final Log LOG = LogFactory.getLog(TeradataManagerFactory.class.getName());

    static {
        VersionInfo version = VersionInfo.get(TeradataManagerFactory.class);

        if(version != null) {
            LOG.info("Loaded connector factory for '" + version.getName() + "' on version " + version.getVersion());
        }
    }

    @Override
    public ConnManager accept(SqoopOptions options) {
        // The prefix match is case-sensitive, so a string such as jdbc:Teradata: is not accepted.
        if (options.getConnectString().startsWith("jdbc:teradata:")) {
            return new TeradataManager(options);
        }

        return null;
    }
}
