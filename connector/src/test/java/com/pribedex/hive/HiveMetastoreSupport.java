package com.pribedex.hive;

import java.io.File;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.Database;
import org.apache.thrift.TException;

/**
 * Settings of Hive's embedded metastore (Derby, no server) for the Hive tests, with the warehouse
 * and the Derby database under one directory.
 */
public class HiveMetastoreSupport {

	private static boolean javaVersionFixed = false;

	/**
	 * DataNucleus 3.2 misreads Java "17.0.x" and then maps no type; it caches the major version on
	 * first use, so it is read once under a version it understands.
	 */
	public static synchronized void fixDataNucleusJavaVersion() {
		if (!javaVersionFixed) {
			String javaVersion = System.getProperty("java.version");
			System.setProperty("java.version", "1.8.0");
			try {
				org.datanucleus.util.JavaUtils.getJREMajorVersion();
			} finally {
				System.setProperty("java.version", javaVersion);
			}
			javaVersionFixed = true;
		}
	}

	/**
	 * Local MapReduce and file system, and the embedded metastore in dir/metastore_db with the
	 * warehouse in dir/warehouse.
	 */
	public static Configuration configure(Configuration conf, File dir) {
		fixDataNucleusJavaVersion();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		conf.set("javax.jdo.option.ConnectionURL", "jdbc:derby:;databaseName=" + new File(dir, "metastore_db").getAbsolutePath() + ";create=true");
		conf.set("javax.jdo.option.ConnectionDriverName", "org.apache.derby.jdbc.EmbeddedDriver");
		conf.set("hive.metastore.uris", "");
		conf.set("hive.metastore.warehouse.dir", new File(dir, "warehouse").toURI().toString());
		conf.set("datanucleus.autoCreateSchema", "true");
		conf.set("datanucleus.fixedDatastore", "false");
		conf.set("hive.metastore.schema.verification", "false");
		return conf;
	}

	/**
	 * Client of the embedded metastore. Hive creates the "default" database once per JVM only, so
	 * a metastore directory opened later in the same JVM gets it here.
	 */
	public static HiveMetaStoreClient client(Configuration conf) throws TException {
		HiveMetaStoreClient client = new HiveMetaStoreClient(new HiveConf(conf, HiveMetastoreSupport.class), null);
		if (!client.getAllDatabases().contains("default")) {
			client.createDatabase(new Database("default", "", conf.get("hive.metastore.warehouse.dir"), null));
		}
		return client;
	}
}
