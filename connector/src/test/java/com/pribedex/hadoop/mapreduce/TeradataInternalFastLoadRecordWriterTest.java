/*
 * Drives TeradataInternalFastLoadRecordWriter directly, with a single-thread executor acting as
 * the coordinator on a loopback ServerSocket. coordinate accepts one task, reads one UTF string as
 * its report, writes the given replies 100 ms apart and hands back the report through a Future.
 * The coordinator has to be waiting before the writer is built, because the writer reaches it at
 * the given host and port. In the success case, two pings and a close answer the report, and the
 * test expects TRANSFER_END, three committed rows and a closed connection. In the failure case, a
 * refused row makes both write and close throw, and the report lacks TRANSFER_END.
 */
package com.pribedex.hadoop.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.pribedex.test.StandInDatabase;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskAttemptID;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The end of a task's transfer as the coordinator sees it on its socket: TRANSFER_END once the
 * rows are sent, then a wait through pings until CONNECTION_CLOSE; a failure message otherwise.
 */
public class TeradataInternalFastLoadRecordWriterTest {

	private static StandInDatabase db;
	/**
	 * A single thread, so coordinate calls run one after another. It is shut down after the class.
	 */
	private static ExecutorService coordinator = Executors.newSingleThreadExecutor();

	@BeforeClass
	public static void setUp() throws Exception {
		db = new StandInDatabase();
		db.execute("CREATE MULTISET TABLE t_rows (id INTEGER) PRIMARY INDEX (id)");
	}

	@AfterClass
	public static void tearDown() {
		coordinator.shutdownNow();
	}

	/**
	 * A negative id makes write throw SQLException, which is how the failure test makes a row
	 * fail.
	 */
	private static DBWritable row(final int id) {
		return new DBWritable() {
			public void write(PreparedStatement statement) throws SQLException {
				if (id < 0) {
					throw new SQLException("row " + id + " is refused");
				}
				statement.setInt(1, id);
			}

			public void readFields(ResultSet resultSet) {
			}
		};
	}

	private static TaskAttemptContext context() {
		// A fixed map attempt id in a configuration that loads no default resources.
		return new TaskAttemptContextImpl(new Configuration(false), TaskAttemptID.forName("attempt_local0001_0001_m_000000_0"));
	}

	/** Accepts one task, answers its report with the given messages and returns the report. */
	private static Future<String> coordinate(final ServerSocket server, final String... replies) {
		return coordinator.submit(() -> {
			// try-with-resources closes the socket once the replies are written, which ends the
			// exchange with the task.
			try (Socket socket = server.accept()) {
				// Only the first message is read, so the report is whatever the task sends first.
				String report = new DataInputStream(socket.getInputStream()).readUTF();
				DataOutputStream out = new DataOutputStream(socket.getOutputStream());
				for (String reply : replies) {
					// The 100 ms gap means the writer receives the pings while it waits, before
					// the close message arrives.
					Thread.sleep(100);
					out.writeUTF(reply);
				}
				return report;
			}
		});
	}

	@Test
	public void reportsTransferEndAndWaitsThroughPingsForClose() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Future<String> report = coordinate(server, TeradataInternalFastloadOutputProcessor.MSG_FASTLOAD_PING,
					TeradataInternalFastloadOutputProcessor.MSG_FASTLOAD_PING, TeradataInternalFastloadOutputProcessor.MSG_FASTLOAD_CONNECTION_CLOSE);
			Connection connection = db.connect();
			// Auto-commit is off, so the row count read over another connection afterwards shows
			// that close committed the rows.
			connection.setAutoCommit(false);
			TeradataInternalFastLoadRecordWriter<Object, DBWritable> writer = new TeradataInternalFastLoadRecordWriter<Object, DBWritable>(
					connection, connection.prepareStatement("INSERT INTO t_rows VALUES (?)"), 2, "127.0.0.1", server.getLocalPort());
			writer.write(null, row(1));
			writer.write(null, row(2));
			writer.write(null, row(3));

			// close sends the report and, per this class's description, waits through the pings
			// until the close message.
			writer.close(context());

			// A bounded wait, so a stuck exchange fails the test instead of hanging it.
			assertEquals(TeradataInternalFastloadOutputProcessor.MSG_FASTLOAD_TRANSFER_END, report.get(10, TimeUnit.SECONDS));
			assertEquals(3L, ((Number) db.queryValue("SELECT COUNT(*) FROM t_rows")).longValue());
			assertTrue(connection.isClosed());
		}
	}

	@Test
	public void reportsFailureWhenRowsWereNotSent() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Future<String> report = coordinate(server);
			Connection connection = db.connect();
			TeradataInternalFastLoadRecordWriter<Object, DBWritable> writer = new TeradataInternalFastLoadRecordWriter<Object, DBWritable>(
					connection, connection.prepareStatement("INSERT INTO t_rows VALUES (?)"), 2, "127.0.0.1", server.getLocalPort());
			try {
				// row(-1) throws from write, and the failure reaches the caller as IOException.
				writer.write(null, row(-1));
				fail("the row is refused");
			} catch (IOException e) {
				// the task fails, and Hadoop still closes its writer
			}
			try {
				writer.close(context());
				fail("a writer whose rows were not sent fails");
			} catch (IOException e) {
				// expected
			}

			// coordinate got no replies, so it returns as soon as the report arrives; whatever the
			// report is, it must not contain TRANSFER_END.
			assertFalse(report.get(10, TimeUnit.SECONDS).contains(TeradataInternalFastloadOutputProcessor.MSG_FASTLOAD_TRANSFER_END));
		}
	}
}
