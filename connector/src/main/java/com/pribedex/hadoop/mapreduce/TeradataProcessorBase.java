/*
 * Holds the Configuration and the one TeradataConnection that a processor's setup, run and cleanup
 * phases share, and opens and closes that connection on request. It also checks the database and
 * driver, checks the syntax and lengths of query band strings, and reads the connector version
 * from its manifest. The connection field is null until openConnection succeeds and is reset to
 * null on close.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;
import com.pribedex.hadoop.utils.TeradataStringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;

public abstract class TeradataProcessorBase {
	private static Log logger = LogFactory.getLog(TeradataProcessorBase.class);

	protected Configuration configuration = null;
	protected TeradataConnection connection = null;

	/**
	 * Limits used by validateQueryBand: the whole string, each trimmed name, and each value up to
	 * its semicolon.
	 */
	protected int TERADATA_QUERY_BAND_MAX_LENGTH = 2046;
	protected int TERADATA_QUERY_BAND_NAME_MAX_LENGTH = 128;
	protected int TERADATA_QUERY_BAND_VALUE_MAX_LENGTH = 256;
	protected final String TDCH_VERSION = "Implementation-Version";

	public abstract void setup() throws TeradataHadoopException;

	public abstract boolean run(Job job) throws TeradataHadoopException;

	public abstract void cleanup(boolean jobSucceeded) throws TeradataHadoopException;

	public TeradataProcessorBase() {
	}

	public TeradataProcessorBase(Configuration configuration) {
		this.configuration = configuration;
	}

	public void openConnection() throws TeradataHadoopException {
		try {
			connection = new TeradataConnection(configuration);
			connection.connect();
		} catch (SQLException e) {
			// Clearing the field leaves closeConnection with nothing to close after a failed
			// connect.
			connection = null;
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}

	public void closeConnection() {
		if (connection != null) {
			connection.close();
			// Resetting the field makes a repeated call a no-op and lets the next openConnection
			// build a new connection.
			connection = null;
		}
	}

	protected void closeConnection(Connection connection) {
		try {
			if (connection != null) {
				connection.close();
			}
		} catch (SQLException e) {
		}
	}

	protected void validateDatabase(TeradataConnection connection) throws TeradataHadoopException {
		try {
			if (connection != null) {
				connection.getDatabaseProperty();
			}
		} catch (SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}

		// Versions are logged as major.minor, so major 16 and minor 20 give 16.20.
		logger.info("database product is " + connection.getDatabaseProductName());
		logger.info("database version is "
				+ connection.getDatabaseMajorVersion()
				+ "."
				+ connection.getDatabaseMinorVersion());
		logger.info("jdbc driver version is "
				+ connection.getJDBCMajorVersion()
				+ "."
				+ connection.getJDBCMinorVersion());

		if (!connection.isSupportedDatabase()) {
			throw new TeradataHadoopConfigException(11000);
		}

		if (!connection.isSupportedJDBC()) {
			throw new TeradataHadoopConfigException(11001);
		}
	}

	public void validateAndSetBatchSize() {
	}

	/*
	 * validateQueryBand(String queryBand)
	 *
	 * Checks that the query band consists of unique name=value; pairs within
	 * the length limits, so that a bad query band fails before the job runs.
	 */
	public void validateQueryBand(String queryBandProperty) throws TeradataHadoopException {
		if (TeradataStringUtils.isEmpty(queryBandProperty)) {
			return;
		}

		// Query band is too long 11011
		if (queryBandProperty.length() > TERADATA_QUERY_BAND_MAX_LENGTH) {
			throw new TeradataHadoopConfigException(11011);
		}

		int equalNumber = 0;
		int semicolonNumber = 0;
		int queryBandNamePostition = 0;
		int queryBandValuePosition = 0;
		Set<String> queryKeys = new HashSet<String>();

 		// Each '=' ends a name that starts after the previous ';', and each ';' ends a value that
 		// starts after the previous '='. For a=1;b=2; the names a and b and the values 1 and 2 are
 		// checked.
 		for (int i = 0, length = queryBandProperty.length(); i < length; i++) {
			if (queryBandProperty.charAt(i) == '=') {
				equalNumber++;
				queryBandValuePosition = i + 1;
 				// Names are trimmed before the checks, so ' a' and 'a' count as duplicates; values
 				// are not trimmed.
 				String queryBandName = queryBandProperty.substring(queryBandNamePostition, i).trim();

 				// Query band name too long 11013
 				if (queryBandName.length() > TERADATA_QUERY_BAND_NAME_MAX_LENGTH) {
 					throw new TeradataHadoopConfigException(11013);
 				}

 				// Query band name must be unique 11012
 				if (queryKeys.contains(queryBandName)) {
 					throw new TeradataHadoopConfigException(11012);
 				}

 				queryKeys.add(queryBandName);
			} else if (queryBandProperty.charAt(i) == ';') {
		        semicolonNumber++;
		        queryBandNamePostition = i + 1;
			    String queryBandValue = queryBandProperty.substring(queryBandValuePosition, i);

	 		    // Query band value too long 11014
	 		    // Does not include the trailing semicolon
			    if(queryBandValue.length() > TERADATA_QUERY_BAND_VALUE_MAX_LENGTH) {
			        throw new TeradataHadoopConfigException(11014);
			    }
			}
		}

		// error code is error code for improper query band - 11010
		if ( equalNumber == 0 || equalNumber != semicolonNumber) {
			throw new TeradataHadoopConfigException(11010);
		}

		queryKeys.clear();
	}

	public String getTdchVersionNumber() {
		String version="";
		Manifest manifest=null;
		try {
			// The code source is a directory of classes or a jar file; both branches read the same
			// manifest.
			File path = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath());
			if (path.isDirectory()) {
				File mfpath = new File(getClass().getProtectionDomain().getCodeSource().getLocation().getPath() + File.separator + "META-INF/MANIFEST.MF");
				if(mfpath.exists()) {
					try (FileInputStream manifestStream = new FileInputStream(mfpath)) {
						manifest = new Manifest(manifestStream);
					}
				}
			} else {
				JarInputStream jarStream = new JarInputStream(new FileInputStream(path));
				manifest = jarStream.getManifest();
				jarStream.close();
			}

			if(manifest!=null) {
				Attributes mainAttribs=manifest.getMainAttributes();
				// getValue returns null when the attribute is absent, while an empty string means
				// no manifest was read or reading failed.
				version=mainAttribs.getValue(TDCH_VERSION);
			}
		} catch (IOException e) {
			logger.warn("Failed to get the Teradata connector for hadoop version number.");
		}

		return version;
	}
}
