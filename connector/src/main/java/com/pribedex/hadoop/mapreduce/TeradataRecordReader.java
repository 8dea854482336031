/*
 * Reads the rows of one input split by running its SQL on its own JDBC connection. initialize
 * connects, applies the input query band, prepares the statement with the fetch size, and creates
 * the value object named by record.reader.class. nextKeyValue runs the query on its first call and
 * then fills that value object from each row. close releases the statement and the connection.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;
import com.pribedex.hadoop.utils.TeradataStringUtils;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;
import org.apache.hadoop.util.ReflectionUtils;

public class TeradataRecordReader<K extends LongWritable, V extends DBWritable> extends RecordReader<LongWritable, V> {
	private Log logger = LogFactory.getLog(TeradataRecordReader.class);

	private Connection connection = null;
	private PreparedStatement preparedStatement = null;
	/**
	 * Rows read so far, which also serves as the key, so the first row has key 1.
	 */
	private long resultCount = 0;
	/**
	 * One instance is refilled by every nextKeyValue, so a caller that keeps a value across calls
	 * must copy it.
	 */
	private V curValue = null;
	private ResultSet resultset = null;
	private String splitSQL;
	private long start_timestamp;
	private long end_timestamp;

    public TeradataRecordReader(String splitSQL) {
		this.splitSQL = splitSQL;
		this.end_timestamp = 0L;
		// Timing starts at construction, not at initialize.
		this.start_timestamp = System.currentTimeMillis();
		logger.info("TeradataRecordReader starts at " + start_timestamp);
    }

	@Override
	public void close() throws IOException {
		try {
			if (preparedStatement != null) {
				preparedStatement.close();
				preparedStatement = null;
			}

			end_timestamp = System.currentTimeMillis();
			logger.info("TeradataRecordReader ends at " + end_timestamp);
			logger.info("TeradataRecordReader time is "
					+ ((end_timestamp - start_timestamp) / 1000) + "s");

		} catch (SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		} finally {
			// The connection is closed even when closing the statement fails, and its own close
			// errors are ignored.
			try {
				if (connection != null)
					connection.close();
			} catch (SQLException e) {
			}
			connection = null;
		}
	}

	@Override
	public LongWritable getCurrentKey() throws IOException, InterruptedException {
		return new LongWritable(resultCount);
	}

	@Override
	public V getCurrentValue() throws IOException, InterruptedException {
		return curValue;
	}

	@Override
	public float getProgress() throws IOException, InterruptedException {
		return 0;
	}

	@Override
	public void initialize(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		Configuration configuration = context.getConfiguration();

		try {
			String queryBandProperty = TeradataConfiguration.getInputQueryBand(configuration);

			connection = TeradataConnection.getConnection(
					TeradataConfiguration.getJDBCDriverClass(configuration),
					TeradataConfiguration.getJDBCURL(configuration),
					TeradataConfiguration.getJDBCUsername(configuration),
					TeradataConfiguration.getJDBCPassword(configuration),
					null);

			// The query band is set before the statement is prepared, so the split query runs
			// under it.
			if (!TeradataStringUtils.isEmpty(queryBandProperty)) {
				TeradataConnection.setQueryBandProperty(connection, queryBandProperty);
			}

			if (connection != null) {
				logger.debug("split sql is: " + splitSQL);
				preparedStatement = connection.prepareStatement(splitSQL);
				preparedStatement.setFetchSize(TeradataConfiguration.getInputBatchSize(configuration));
			}

			// The value class must be a DBWritable, since readFields(ResultSet) is called on it.
			curValue = (V) ReflectionUtils.newInstance(
					configuration.getClass("record.reader.class", null),
					configuration);

		} catch (SQLException e) {
			// The connection is closed before rethrowing, so a failed initialize does not leave it
			// open.
			try {
				if (connection != null)
					connection.close();
			} catch (SQLException ex) {
			}
			connection = null;

			throw new TeradataHadoopSQLException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			connection = null;

			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}

	@Override
	public boolean nextKeyValue() throws IOException, InterruptedException {
		try {
			if (resultset == null) {
				// The query runs on the first call; later calls keep advancing the same result
				// set.
				resultset = preparedStatement.executeQuery();
			}

			if (!resultset.next()) {
				return false;
			}

			curValue.readFields(resultset);
			resultCount++;
		} catch (SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}

		return true;
	}
}
