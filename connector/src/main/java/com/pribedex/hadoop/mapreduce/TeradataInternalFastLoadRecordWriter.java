package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopFastloadException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;

/**
 * Writes one task's rows on its FastLoad session, which joined the coordinator's load in
 * TeradataInternalFastloadOutputProcessor.getRecordWriter. On close the last rows are sent, the end
 * of transfer is reported to the coordinator on a new connection, and the task waits there until
 * END LOADING is done (CONNECTION_CLOSE). A task that could not send its rows reports a failure
 * message instead, so the coordinator stops the load rather than waiting for it.
 */
public class TeradataInternalFastLoadRecordWriter<K, V extends DBWritable> extends TeradataRecordWriter<K, V> {

	private static Log logger = LogFactory.getLog(TeradataInternalFastLoadRecordWriter.class);

	protected String host = null;
	protected int port = 0;

	public TeradataInternalFastLoadRecordWriter(Connection connection, PreparedStatement preparedStatement, int batchSize, String host, int port) {
		super(connection, preparedStatement, batchSize);
		this.host = host;
		this.port = port;
	}

	@Override
	public void close(TaskAttemptContext context) throws IOException {
		String taskId = context.getTaskAttemptID().toString();
		TeradataHadoopException exception = null;
		Socket socket = null;
		try {
			// write() closes and clears the connection when a batch fails, so a null connection
			// means this task's rows did not all reach the load.
			if (connection == null) {
				exception = new TeradataHadoopFastloadException(15002);
			} else {
				try {
					if (batchCount > 0) {
						preparedStatement.executeBatch();
						batchCount = 0;
					}
					connection.commit();
				} catch (SQLException e) {
					exception = new TeradataHadoopSQLException(e.getMessage(), e);
				}
			}

			socket = new Socket(host, port);
			socket.setTcpNoDelay(true);
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			if (exception != null) {
				out.writeUTF("Fastload job failed on task " + taskId);
				out.flush();
				throw exception;
			}
			out.writeUTF(TeradataInternalFastloadOutputProcessor.MSG_FASTLOAD_TRANSFER_END);
			out.flush();
			logger.info("fastload transfer is done for task " + taskId);

			// The coordinator pings every task that has reported while it still waits for others;
			// each ping is answered with task progress so the wait does not time the task out.
			String message = in.readUTF();
			while (message.contains(TeradataInternalFastloadOutputProcessor.MSG_FASTLOAD_PING)) {
				context.progress();
				message = in.readUTF();
			}
			if (!message.contains(TeradataInternalFastloadOutputProcessor.MSG_FASTLOAD_CONNECTION_CLOSE)) {
				throw new TeradataHadoopFastloadException(15001);
			}

			end_timestamp = System.currentTimeMillis();
			logger.info("TeradataInternalFastLoadRecordWriter ends at " + end_timestamp);
			logger.info("TeradataInternalFastLoadRecordWriter time is " + (end_timestamp - start_timestamp) / 1000 + "s");
		} finally {
			if (socket != null && !socket.isClosed()) {
				try {
					socket.close();
				} catch (IOException e) {
					logger.debug(e.getMessage());
				}
			}
			// The FastLoad session is closed only after END LOADING, as the coordinator expects.
			try {
				if (connection != null && !connection.isClosed()) {
					connection.close();
				}
			} catch (SQLException e) {
				logger.debug(e.getMessage());
			}
			connection = null;
		}
	}
}
