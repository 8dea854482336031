/*
 * Writes DBWritable values to the database as JDBC batches through a connection and prepared
 * statement supplied by the caller. write binds each value and adds it to the batch, and runs
 * executeBatch once batchSize rows are waiting. close sends any rows still waiting, commits and
 * closes the connection. On an SQLException, write and close both log every chained error's stack
 * frames and throw a wrapped exception. write also closes and nulls the connection first, and
 * close does the same in its finally block.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.RecordWriter;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;

public class TeradataRecordWriter<K, V extends DBWritable> extends RecordWriter<K, V> {
	
	///////////////////////////////
	// Private Variables
	///////////////////////////////

	private Log logger = LogFactory.getLog(TeradataRecordWriter.class);
	
	///////////////////////////////
	// Protected Variables
	///////////////////////////////
	
	protected Connection connection = null;
	protected PreparedStatement preparedStatement = null;
	/**
	 * Rows per executeBatch call; at the default 0 the check in write is always true, so every row
	 * is sent on its own.
	 */
	protected int batchSize = 0;
	/**
	 * Rows added since the last executeBatch; close sends them only when this is positive.
	 */
	protected int batchCount = 0;
	protected long end_timestamp = 0;
	protected long start_timestamp = 0;

	///////////////////////////////
	// Constructors
	///////////////////////////////

	public TeradataRecordWriter() {
		start_timestamp = System.currentTimeMillis();
		logger.info("TeradataRecordWriter starts at " + start_timestamp);
	}

	
	/**
	 * The writer takes over the connection: close commits and closes it, and an SQL error in write
	 * closes it too.
	 */
	public TeradataRecordWriter(Connection connection, PreparedStatement preparedStatement, int batchSize) {
		this();
		this.connection = connection;
		this.preparedStatement = preparedStatement;
		this.batchSize = batchSize;
	}
	
	public void write(K key, V value) throws IOException {
		try {
			value.write(preparedStatement);
			preparedStatement.addBatch();
			++batchCount;
			
			// With batchSize 3, the third and sixth writes each send three rows and reset the
			// counter to 0.
			if (batchCount >= this.batchSize) {
				preparedStatement.executeBatch();
				batchCount = 0;
			}
		} catch(SQLException e){
			SQLException currentException = e;			
			TeradataHadoopException teradaHadoopException = new TeradataHadoopSQLException(currentException.getMessage(),currentException);

			// Walks the getNextException chain so every chained driver error has its stack frames
			// logged; only the first one is wrapped in the thrown exception.
			while(currentException != null) {
				for(StackTraceElement ste : currentException.getStackTrace()) {
					logger.error(ste.getFileName() + ":" + ste.getLineNumber() + ">> " + ste.getMethodName() + "()");
				}
				
				currentException = currentException.getNextException();
			}
			
			// Close failures are ignored so the original SQL error is the one thrown.
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			} 
			catch(SQLException sqlException) {}
			
			connection = null;
			throw teradaHadoopException;
		} 
	}

	public void close(TaskAttemptContext context) throws IOException {
		try {
			// Sends the rows left in a partly filled batch; commit is issued only here.
			if (batchCount > 0) {
				preparedStatement.executeBatch();
			}
			connection.commit();
			connection.close();
			end_timestamp = System.currentTimeMillis();
			logger.info("TeradataRecordWriter ends at " + end_timestamp);
			// Elapsed time is truncated to whole seconds, so 2500 ms logs as 2s.
			logger.info("TeradataRecordWriter time is " + (end_timestamp - start_timestamp) / 1000 + "s");
		}
		catch(SQLException e){
			SQLException currentException = e;			
			TeradataHadoopException teradaHadoopException = new TeradataHadoopSQLException(currentException.getMessage(),currentException);
			
			while(currentException != null) {
				for(StackTraceElement ste : currentException.getStackTrace()) {
					logger.error(ste.getFileName() + ":" + ste.getLineNumber() + ">> " + ste.getMethodName() + "()");
				}
				
				currentException = currentException.getNextException();
			}
			
			throw teradaHadoopException;
		}finally {
			// Runs on success and on failure; the isClosed check skips a second close when the
			// normal path already closed the connection.
			try {
				if (connection != null && !connection.isClosed()) {					
					connection.close();
				}
			} catch (SQLException e) {}
			connection = null;		
		}
	}
}
