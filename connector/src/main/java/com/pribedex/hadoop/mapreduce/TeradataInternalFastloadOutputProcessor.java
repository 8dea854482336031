/*
 * Sets up and drives a FastLoad of job output into a table, either straight into the target or
 * into a staging table that is copied into the target afterwards. setupDatabaseEnvironment decides
 * which of the two is used, names the error tables and creates any staging table. It also opens
 * the static server socket and the control session, storing the bound port and the logon sequence
 * number in the configuration that tasks read. Each task's getRecordWriter opens a FastLoad
 * session tied to that number and reports in over the socket, while a coordinator thread started
 * by run issues BEGIN LOADING and END LOADING on the control session. cleanupDatabaseEnvironment
 * closes the socket and the control session, moves staged rows into the target and drops leftover
 * tables.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataColumnDesc;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopConnectionException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopFastloadException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;
import com.pribedex.hadoop.exception.TeradataHadoopUnkownHostException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hadoop.utils.TeradataStringUtils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Runs a FastLoad in which each map or reduce task holds one FastLoad session and this process
 * coordinates them over a server socket. Tasks report READY, the coordinator begins the load and
 * sends TRANSFER_BEGIN, tasks later report TRANSFER_END, and the coordinator ends the load and
 * sends CONNECTION_CLOSE.
 * The server and lsnConnection are static, so one load runs per process at a time.
 */
public class TeradataInternalFastloadOutputProcessor extends TeradataOutputProcessor{
	private static Log logger = LogFactory.getLog(TeradataInternalFastloadOutputProcessor.class);
	
	/**
	 * Protocol messages are written with writeUTF, and receivers match them with contains rather
	 * than equals, so a message carrying extra text around the keyword is still accepted.
	 */
	public static String MSG_FASTLOAD_TRANSFER_BEGIN = "FASTLOAD_TRANSFER_BEGIN";
	public static String MSG_FASTLOAD_TRANSFER_END = "FASTLOAD_TRANSFER_END";
	public static String MSG_FASTLOAD_CONNECTION_READY = "FASTLOAD_CONNECTION_READY";
	public static String MSG_FASTLOAD_CONNECTION_CLOSE = "FASTLOAD_CONNECTION_CLOSE";
	public static String MSG_FASTLOAD_PING = "FASTLOAD_PING";
	
	/**
	 * The FastLoad parameter string ends with "LOGON_SEQUENCE_NUMBER=", so getRecordWriter appends
	 * the number fetched over the control session directly after it. The second string opens that
	 * control session itself.
	 */
	protected static String PARAM_FASTLOAD_CONNECTION    = "PARTITION=FASTLOAD,CONNECT_FUNCTION=2,LOGON_SEQUENCE_NUMBER=";
	protected static String PARAM_LSN_CONNECTION         = "TMODE=TERA,CONNECT_FUNCTION=1";
	/**
	 * Sent through nativeSQL on the control connection; the returned string is stored as the logon
	 * sequence number, and an empty result is treated as an error.
	 */
	protected static String SQL_GET_LSN                  = "{fn teradata_logon_sequence_number()}";
	protected static String SQL_FASTLOAD_DATAFORM        = "SET SESSION DateForm = IntegerDate";
	protected static String SQL_CHECKPOINT_LOADING_END   = "CHECKPOINT LOADING END";
	protected static String SQL_BEGIN_LOADING            = "BEGIN LOADING";
	protected static String SQL_END_LOADING              = "END LOADING";
	
	/**
	 * A task that cannot reach the server sleeps a random 200 to 699 ms between attempts:
	 * nextInt(500) gives 0 to 499, plus the minimum of 200. It gives up when the retry count
	 * reaches the maximum.
	 */
	public static int SOCKET_SERVER_BACKLOG_SIZE = 128;
	public static int SOCKET_CONNECT_RETRY_MAX = 50;
	public static int SOCKET_CONNECT_RETRY_WAIT_MIN = 200;
	public static int SOCKET_CONNECT_RETRY_WAIT_RANDOM_SEED = 500;
	/**
	 * Shared by setupDatabaseEnvironment, which opens both; beginLoading and endLoading, which use
	 * them; the coordinator, which closes the server on failure; and cleanupDatabaseEnvironment,
	 * which closes both.
	 */
	protected static ServerSocket server;
	protected static Connection lsnConnection;
	/**
	 * The accept timeout only bounds each wait in beginLoading, where the overall limit comes from
	 * the configured FastLoad socket timeout. The ping timeout sets how long endLoading waits
	 * between pings while no task connects.
	 */
	protected static int SOCKET_SERVER_ACCEPT_TIME_OUT = 20000;
	protected static int SOCKET_PING_TIME_OUT = 60000;
	
	/**
	 * Holds either UTF8 or UTF16, as found in the JDBC URL's CHARSET parameter, or stays empty. It
	 * shapes the USING column types and the USING statement built in beginLoading.
	 */
	protected String charset = "";
	/**
	 * Used as running indexes into the socket arrays and reset to zero between loops in
	 * beginLoading and endLoading, so they carry no meaning between calls.
	 */
	protected int readyConnCount = 0;
	protected int readyTaskCount = 0;
	
	public TeradataInternalFastloadOutputProcessor(){
		super();
	}
	
	public TeradataInternalFastloadOutputProcessor(Configuration conf){
		super(conf);
	}
	
	@Override
	public void setup() throws TeradataHadoopException {
		super.setup();
	}
	
	@Override
	public boolean run(Job job) throws TeradataHadoopException {
		Configuration conf = job.getConfiguration();
		boolean jobSucceed = true;
		try {
			// A reducer count of zero means a map-only job, so the number of FastLoad sessions is
			// taken from the input split count instead.
			int numTasks = TeradataConfiguration.getOutputNumReducers(conf);
			int numAmps = TeradataConfiguration.getOutputJobNumAmps(conf);
			if(numTasks == 0){
				//map only job
				numTasks = ReflectionUtils.newInstance(job.getInputFormatClass(), conf).getSplits(job).size();
				int maxMapTasks = HadoopConfigurationUtils.getMaxMapTasks(job);
				if(numTasks == 0){
					//no need to run a Fastload job, because no mapper task is needed
					return jobSucceed;
				}
				// A maximum of zero or less skips the check. Otherwise more tasks than the cluster
				// allows at once are refused, because the coordinator waits for every task to
				// report READY before any of them may send data.
				if(numTasks > maxMapTasks && maxMapTasks > 0){
					throw new TeradataHadoopException(15004);
				}
			}else{
				int maxReduceTasks = HadoopConfigurationUtils.getMaxReduceTasks(job);
				if(numTasks > maxReduceTasks && maxReduceTasks > 0){
					throw new TeradataHadoopException(15005);
				}
			}
			// Each task holds one FastLoad session, so the task count may not exceed the AMP
			// count. For example, 8 reducers against 4 AMPs fail with 15006.
			if(numTasks > numAmps){
				throw new TeradataHadoopException(15006);
			}
			// The coordinator is started before the job is submitted, because each task's record
			// writer connects back to the server socket and blocks until told to begin the
			// transfer. join then waits for END LOADING to finish, or, after a failed or killed
			// job, whose tasks report no more, for the coordinator to stop on the closed socket.
			InternalFastloadCoordinator coordinator = new InternalFastloadCoordinator(numTasks);
			Thread coordinatorThread = new Thread(coordinator);
			coordinatorThread.start();
			jobSucceed = job.waitForCompletion(true);
			// Closing the server makes a pending accept in the coordinator throw, which ends its
			// thread so that join returns.
			if(!jobSucceed){
				closeServer(server);
			}
			coordinatorThread.join();
			// The stored error is an IOException thrown inside this try, so the IOException
			// handler below wraps it in a TeradataHadoopException.
			if(coordinator.getCoordinatorException() != null){
				throw coordinator.getCoordinatorException();
			}
			return jobSucceed;
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (InterruptedException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}

	@Override
	public void cleanup(boolean jobSucceeded) throws TeradataHadoopException {
		super.cleanup(jobSucceeded);
	}

	@Override
	public void validateConnectivity() throws TeradataHadoopException {
		super.validateConnectivity();
	}

	@Override
	public void validateConfiguration() throws TeradataHadoopException {
		super.validateConfiguration();
		// Tasks read this host to connect back, and a loopback or empty host would point them at
		// their own node. It is replaced with this node's cluster interface.
		if(TeradataConfiguration.getOutputFastloadSocketHost(configuration).isEmpty()
		|| TeradataConfiguration.getOutputFastloadSocketHost(configuration).equalsIgnoreCase("default")
		|| TeradataConfiguration.getOutputFastloadSocketHost(configuration).equalsIgnoreCase("localhost")){
			TeradataConfiguration.setOutputFastloadSocketHost(configuration, HadoopConfigurationUtils.getClusterNodeInterface(configuration));
		}
	}

	@Override
	public void setupSchemaMapping() throws TeradataHadoopException {
		super.setupSchemaMapping();
	}

	@Override
	public void setupDatabaseEnvironment() throws TeradataHadoopException {
		String database = TeradataConfiguration.getOutputTargetDatabase(configuration);
		String tableName = TeradataConfiguration.getOutputTargetTable(configuration);
		String errorTableName = TeradataConfiguration.getOutputErrorTableName(configuration);
		// A staging table is used unless it is not forced and the target is FastLoad-able; the
		// decision is saved in the configuration for beginLoading and cleanup.
		boolean stageEnabled = true;
		String quotedEscapedTable = tableName;
		quotedEscapedTable = TeradataConnection.getQuotedEscapedName(database, quotedEscapedTable);
		if(!TeradataConfiguration.getOutputStageForced(configuration)){
			try {
				if(connection.isTableFastloadable(quotedEscapedTable)){
					stageEnabled = false;
				}
			} catch (SQLException e) {
				throw new TeradataHadoopSQLException(e.getMessage(), e);
			}
		}
		TeradataConfiguration.setOutputJobStageEnabled(configuration, stageEnabled);
		if(stageEnabled){
			String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
			String stageTableName = TeradataConfiguration.getOutputStageTableName(configuration);
			String errorTable1Name = "";
			String errorTable2Name = "";
			// This limit bounds a user-given error table name and a user-given stage name, and it
			// decides whether a generated stage or error name can be based on the target name.
			int maxlength = 0;
			if (this.connection.isSupportedEon()) {
				maxlength = 118;
			} else {
				maxlength = 20;
			}
			// A user-given error table base gets the suffixes _ERR_1 and _ERR_2, giving the two
			// error tables that BEGIN LOADING names.
			if(!errorTableName.isEmpty()){
				if(errorTableName.length() > maxlength){
					throw new TeradataHadoopConfigException(13018);
				}else{
					errorTable1Name = errorTableName + "_ERR_1";
					errorTable2Name = errorTableName + "_ERR_2";
				}
			}
			// A generated name appends the 12-hour clock time as hhmmssSSS. For example, target
			// "orders" at 14:05:09.123 gives "orders_020509123", and a target name longer than the
			// limit gives "TDCIFSTAGE_020509123".
			if(stageTableName.isEmpty()){
				if(tableName.length() <= maxlength){
					//stage table name is based on the target table name
					SimpleDateFormat df = new SimpleDateFormat("hhmmssSSS");
					stageTableName = tableName + "_" + df.format(new Date());
					if(errorTableName.isEmpty()){
						errorTable1Name = tableName + "_ERR_1";
						errorTable2Name = tableName + "_ERR_2";
					}
				}else{
					//stage table name is using a generic name
					SimpleDateFormat df = new SimpleDateFormat("hhmmssSSS");
					stageTableName = "TDCIFSTAGE_" + df.format(new Date());
					if(errorTableName.isEmpty()){
						errorTable1Name = stageTableName + "_ERR_1";
						errorTable2Name = stageTableName + "_ERR_2";
					}
				}
			}else{
				// A user-given stage name is used as is when within the limit, and it also serves
				// as the error table base when no error name is set.
				if(stageTableName.length() > maxlength){
					throw new TeradataHadoopConfigException(13014);
				}
				if(errorTableName.isEmpty()){
					errorTable1Name = stageTableName + "_ERR_1";
					errorTable2Name = stageTableName + "_ERR_2";
				}
			}
			// Stored so that beginLoading, cleanup and logConfiguration read the same names that
			// were created here.
			TeradataConfiguration.setOutputJobStagingAreas(configuration, stageTableName);
			TeradataConfiguration.setOutputJobErrorTable1(configuration, errorTable1Name);
			TeradataConfiguration.setOutputJobErrorTable2(configuration, errorTable2Name);
			// The staging table copies the target's column descriptions but has no primary index
			// and no partitioning, and it is created before any session connects.
			TeradataTableDesc originalTable = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getOutputJobTargetTableDesc(configuration));
			TeradataColumnDesc[] fields = originalTable.getColumns();
			TeradataTableDesc stagingTable = new TeradataTableDesc();
			stagingTable.setName(stageTableName);
			stagingTable.setDatabaseName(stageDatabase);
			stagingTable.setColumns(fields);
			stagingTable.setHasPrimaryIndex(false);
			stagingTable.setHasPartitionColumns(false);
			stagingTable.setBlockSize(130048);
			String sql = TeradataConnection.getCreateTableSQL(stagingTable);
			try {
				logger.info(sql);
				connection.executeDDL(sql);
				logger.info("output stage table " + TeradataConfiguration.getOutputJobStagingAreas(configuration) + " is created");
			}
			catch (SQLException e) {
				throw new TeradataHadoopSQLException(e.getMessage(), e);
			}
		}else{
			logger.info("output staging table is not needed");
			String errorTable1Name = "";
			String errorTable2Name = "";
			int maxlength = 0;
			if (this.connection.isSupportedEon()) {
				maxlength = 118;
			} else {
				maxlength = 20;
			}
			if(!errorTableName.isEmpty()){
				if(errorTableName.length() > maxlength){
					throw new TeradataHadoopConfigException(13018);
				}else{
					errorTable1Name = errorTableName + "_ERR_1";
					errorTable2Name = errorTableName + "_ERR_2";
				}
			}else{
				if(tableName.length() <= maxlength){
					//error table name is based on the target table name
					errorTable1Name = tableName + "_ERR_1";
					errorTable2Name = tableName + "_ERR_2";
				}else{
					//error table name is using a generic name
					SimpleDateFormat df = new SimpleDateFormat("hhmmssSSS");
					errorTableName = "TDCIFERROR_" + df.format(new Date());
					errorTable1Name = errorTableName + "_ERR_1";
					errorTable2Name = errorTableName + "_ERR_2";
				}
			}
			TeradataConfiguration.setOutputJobErrorTable1(configuration, errorTable1Name);
			TeradataConfiguration.setOutputJobErrorTable2(configuration, errorTable2Name);
		}
		
		try {
			int port = TeradataConfiguration.getOutputFastloadSocketPort(configuration);
			// The port actually bound is written back to the configuration, since that is the
			// value getRecordWriter reads to connect.
			server = HadoopConfigurationUtils.createServerSocket(port, SOCKET_SERVER_BACKLOG_SIZE);
			TeradataConfiguration.setOutputFastloadSocketPort(configuration, server.getLocalPort());
			String jdbcClassName = TeradataConfiguration.getJDBCDriverClass(configuration);
			String jdbcUrl = TeradataConfiguration.getJDBCURL(configuration);
			String jdbcUsername = TeradataConfiguration.getJDBCUsername(configuration);
			String jdbcPassword = TeradataConfiguration.getJDBCPassword(configuration);
			// This control session keeps the logon sequence number that task sessions join with,
			// and it later runs BEGIN LOADING and END LOADING.
			lsnConnection = TeradataConnection.getConnection(jdbcClassName, jdbcUrl, jdbcUsername, jdbcPassword, PARAM_LSN_CONNECTION);
			try {
				String queryBandProperty = TeradataConfiguration.getOutputQueryBand(configuration);
				if(!TeradataStringUtils.isEmpty(queryBandProperty)){
					TeradataConnection.setQueryBandProperty(lsnConnection, queryBandProperty);
				}
				this.charset = TeradataConnection.getURLParamValue(jdbcUrl, "CHARSET");
				// Any character set other than UTF8 or UTF16, including a missing one, becomes the
				// empty string.
				if(charset == null || !(charset.equalsIgnoreCase("UTF8") || charset.equalsIgnoreCase("UTF16"))){
					charset = "";
				}
				String lsn = lsnConnection.nativeSQL(SQL_GET_LSN);
				if(lsn == null || lsn.length() == 0){
					throw new SQLException("Cannot retrieve a valid LSN number");
				}
				TeradataConfiguration.setOutputJobFastloadLSN(configuration, lsn);
				logger.debug("fastload lsn number is " + lsn);
			} catch (SQLException e1) {
				// On failure the staging table just created is dropped; a failed drop is only
				// logged, and the original SQLException is rethrown to the handler below.
				try {
					connection.dropTable(TeradataConfiguration.getOutputJobStagingAreas(configuration));
				} catch (SQLException e2) {
					logger.debug(e2.getMessage());
					logger.warn("staging table " + TeradataConfiguration.getOutputJobStagingAreas(configuration) + " was not dropped");
				}
				throw e1;
			}
		} catch(ClassNotFoundException e){
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (SQLException e) {
			closeConnection(lsnConnection);
			lsnConnection = null;
			closeServer(server);
			server = null;
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		} catch (IOException e) {
			closeConnection(lsnConnection);
			lsnConnection = null;
			closeServer(server);
			server = null;
			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}

	@Override
	public void cleanupDatabaseEnvironment(boolean jobSucceed) throws TeradataHadoopException {
		// The socket and control session are released first, whatever the job outcome, so no task
		// can reach the coordinator during table cleanup.
		closeConnection(lsnConnection);
		lsnConnection = null;
		closeServer(server);
		server = null;
		String targetDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
		String targetTable = TeradataConfiguration.getOutputTargetTable(configuration);
		String[] targetFieldNames = TeradataConfiguration.getOutputTargetFieldNamesArray(configuration);
		String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
		String stageTable = TeradataConfiguration.getOutputJobStagingAreas(configuration);
		boolean stageInserted = false;
		boolean errorTable1Dropped = false;
		boolean errorTable2Dropped = false;
		boolean stageTableDropped = false;
		String errorTable1 = "";
		String errorTable2 = "";
		Exception lastException = null;
		Boolean stageForceKept = TeradataConfiguration.getOutputStageTableKept(configuration);
		try {
			if(!TeradataConfiguration.isOutputJobStageEnabled(configuration)){
				// With no staging table, both flags are set to true up front so that the warnings
				// in finally stay silent.
				stageInserted = true;
				stageTableDropped = true;
				errorTable1 = TeradataConnection.getQuotedEscapedName(targetDatabase, TeradataConfiguration.getOutputJobErrorTable1(configuration));
				errorTable2 = TeradataConnection.getQuotedEscapedName(targetDatabase, TeradataConfiguration.getOutputJobErrorTable2(configuration));
				targetTable = TeradataConnection.getQuotedEscapedName(targetDatabase, targetTable);
			}else{
				errorTable1 = TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobErrorTable1(configuration));
				errorTable2 = TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobErrorTable2(configuration));
				targetTable = TeradataConnection.getQuotedEscapedName(targetDatabase, targetTable);
				stageTable = TeradataConnection.getQuotedEscapedName(stageDatabase, stageTable);
				// if data loaded successfully, do insert-select from the staging table into target table
				if(jobSucceed){
					try{
						// The insert-select copies the same field list from stage to target and
						// commits. A failure is kept in lastException instead of being thrown, so
						// that table cleanup still runs.
						connection.executeInsertSelect(stageTable, targetFieldNames, targetTable, targetFieldNames);
						connection.commit();
						stageInserted = true;
					}catch(SQLException e){
						lastException = e;
						logger.debug(e.getMessage());
					}
				}
				if(stageInserted){
					try{
						connection.dropTable(stageTable);
						stageTableDropped = true;
						logger.info("staging table " + stageTable + " was dropped");
					}catch(SQLException e){
						lastException = e;
						logger.debug(e.getMessage());
					}
				}else{
					// The staging table is kept only when nothing was inserted and keeping it was
					// requested. A failed drop here is logged but does not set lastException.
					if(!stageForceKept){
						try{
							connection.dropTable(stageTable);
							stageTableDropped = true;
							logger.info("staging table " + stageTable + " was dropped");
						}catch(SQLException e){
							logger.debug(e.getMessage());
						}
					}
				}
			}
			//drop error tables only when they are empty
			boolean error1Empty = false;
			boolean error2Empty = false;
			// A failed emptiness check is logged as a missing table and leaves its flag false, so
			// that table is not dropped.
			try {
				error1Empty = !connection.isTableNonEmpty(errorTable1);
			} catch (SQLException e1) {
				logger.warn("error table " + errorTable1 + " does not exist");
				logger.debug(e1.getMessage());
			}
			try {
				error2Empty = !connection.isTableNonEmpty(errorTable2);
			} catch (SQLException e1) {
				logger.warn("error table " + errorTable2 + " does not exist");
				logger.debug(e1.getMessage());
			}
			if(error1Empty || error2Empty){
				try{
					if (error1Empty) {
						connection.dropTable(errorTable1);
						errorTable1Dropped = true;
						logger.info("error table " + errorTable1 + " was dropped");
					}
				}catch(SQLException e){
					logger.debug(e.getMessage());
				}
				try{
					if (error2Empty) {
						connection.dropTable(errorTable2);
						errorTable2Dropped = true;
						logger.info("error table " + errorTable2 + " was dropped");
					}
				}catch(SQLException e){
					logger.debug(e.getMessage());
				}
				if(!errorTable1Dropped){
					logger.warn("error table " + errorTable1 + " was not dropped Or this table does not exist");
				}
				if(!errorTable2Dropped){
					logger.warn("error table " + errorTable2 + " was not dropped Or this table does not exist");
				}
			}
			// The first deferred failure, from the insert-select or the stage drop, is raised only
			// after the error tables have been handled.
			if(lastException != null){
				throw new TeradataHadoopSQLException(lastException.getMessage(), lastException);
			}
		} finally{
			// This warning names the staging table that still holds the loaded rows, and it fires
			// only when a successful job's data could not be moved and keeping the table was
			// requested.
			if(!stageInserted && jobSucceed && TeradataConfiguration.isOutputJobStageEnabled(configuration) && stageForceKept){
				logger.warn("unable to insert data in the staging table into the target table. " +
						    "Please manually move data in " + stageTable + " into the target table");
			}
			if(!stageTableDropped){
				logger.warn("staging table " + stageTable + " was not dropped");
			}
		}
	}

	@Override
	public TeradataRecordWriter<?, ?> getRecordWriter(TaskAttemptContext tac) throws TeradataHadoopException{
		Configuration conf = tac.getConfiguration();
		String host = TeradataConfiguration.getOutputFastloadSocketHost(conf);
		int port = TeradataConfiguration.getOutputFastloadSocketPort(conf);
		logger.debug("fastload mapper socket host is " + host);
		logger.debug("fastload mapper socket port is " + port);
		Socket socket = null;
		Connection fastloadConnection = null;
		
		try {
			// Only ConnectException is retried. With a maximum of 50, the 50th refused attempt
			// throws, after 49 random sleeps; an interrupted sleep just moves on to the next
			// attempt.
			int retry = 0;
			while(socket == null){
				try {
					socket = new Socket(host, port);
					socket.setTcpNoDelay(true);
				} catch(ConnectException e) {
					retry++;
					if(retry >= SOCKET_CONNECT_RETRY_MAX){
						throw new TeradataHadoopConnectionException(e.getMessage(), e);
					}
					socket = null;
					try {
						int waitTime = (new Random()).nextInt(SOCKET_CONNECT_RETRY_WAIT_RANDOM_SEED) + SOCKET_CONNECT_RETRY_WAIT_MIN;
						Thread.sleep(waitTime);
					} catch (InterruptedException e1) {
					}
				}
			}
			DataInputStream din = new DataInputStream(socket.getInputStream());
			DataOutputStream dout = new DataOutputStream(socket.getOutputStream());
			String taskId = tac.getTaskAttemptID().toString();
			// Only attempt number 0 may join the load. A retried attempt sends a failure text
			// instead of READY, which beginLoading rejects with 15002, and the attempt itself
			// fails with 15002.
			if(tac.getTaskAttemptID().getId() > 0){
				dout.writeUTF("Fastload job failed on task " + taskId);
				dout.flush();
				throw new TeradataHadoopFastloadException(15002);
			}
			//create fastload connection
			String lsn = TeradataConfiguration.getOutputJobFastloadLSN(conf);
			logger.debug("fastload task lsn number is " + lsn);
			// An empty logon sequence number means setup did not complete. The coordinator is told
			// of the failure, again through a message it will reject as not READY.
			if(lsn==null || lsn.isEmpty()){
				dout.writeUTF("Fastload job failed on task " + taskId);
				dout.flush();
				throw new TeradataHadoopFastloadException(15000);
			}
			String queryBandProperty = "";
			String timenanoProperties = "";//add tsnano=6 and tnano=6 for time data type
			// The check works on a lowercased URL, so any case of tsnano= or tnano= after "/" or
			// "," counts. For example, a URL with neither gets "tsnano=6,tnano=6," prepended to
			// the FastLoad parameters.
			String url = TeradataConfiguration.getJDBCURL(conf).toLowerCase();  
			if( !(url.contains("/tsnano=") ||  url.contains(",tsnano=")))
			{
				timenanoProperties += "tsnano=6,";
			}
			if( !(url.contains("/tnano=") || url.contains(",tnano=")))
			{
				timenanoProperties += "tnano=6,";
			}
			queryBandProperty =
				TeradataConfiguration.getOutputQueryBand(conf);
			// When a query band is set, it is appended after the logon sequence number, separated
			// by a comma.
			if( !TeradataStringUtils.isEmpty(queryBandProperty))
			{
				fastloadConnection = TeradataConnection.getConnection(TeradataConfiguration.getJDBCDriverClass(conf),
												  TeradataConfiguration.getJDBCURL(conf),
												  TeradataConfiguration.getJDBCUsername(conf),
												  TeradataConfiguration.getJDBCPassword(conf),
												  timenanoProperties + PARAM_FASTLOAD_CONNECTION + lsn + "," + queryBandProperty);
			}
			else 
			{
				fastloadConnection = TeradataConnection.getConnection(TeradataConfiguration.getJDBCDriverClass(conf),
						  TeradataConfiguration.getJDBCURL(conf),
						  TeradataConfiguration.getJDBCUsername(conf),
						  TeradataConfiguration.getJDBCPassword(conf),
						  timenanoProperties + PARAM_FASTLOAD_CONNECTION + lsn);
			}
			fastloadConnection.setAutoCommit(false);
			PreparedStatement stmt = fastloadConnection.prepareStatement(null);
			logger.info("fastload connection is created for task " + taskId);
			// READY is sent only after the FastLoad session is open. The following readUTF then
			// blocks, since this socket has no read timeout, until beginLoading has run BEGIN
			// LOADING and answers.
			dout.writeUTF(MSG_FASTLOAD_CONNECTION_READY);
			dout.flush();
			//listening for begin transfer command
			String cmd = din.readUTF();
			// Any reply other than TRANSFER_BEGIN, such as a closed stream from an aborted
			// coordinator, fails the task; a closed stream surfaces as an IOException.
			if(!cmd.contains(MSG_FASTLOAD_TRANSFER_BEGIN)){
				throw new TeradataHadoopFastloadException(15001);
			}
			int batchSize = TeradataConfiguration.getOutputBatchSize(conf);
			// Host and port go to the writer so it can connect again later, since endLoading
			// accepts a fresh connection from each task.
			return new TeradataInternalFastLoadRecordWriter<>(fastloadConnection, stmt, batchSize, host, port);
		} catch (SQLException e) {
			closeConnection(fastloadConnection);
			fastloadConnection = null;
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		} catch (UnknownHostException e) {
			throw new TeradataHadoopUnkownHostException(e.getMessage(), e);
		} catch (ClassNotFoundException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (IOException e){
			closeConnection(fastloadConnection);
			fastloadConnection = null;
			throw new TeradataHadoopException(e.getMessage(), e);
		} finally {
			// This socket is closed on every path; beginLoading closes its end after sending
			// TRANSFER_BEGIN, so the writer never reuses it.
			closeSocket(socket);
			socket = null;
		}
	}
	
	/**
	 * Both helpers accept null or already-closed sockets and only log a failure to close, so they
	 * can run from finally blocks on any path.
	 */
	protected void closeServer(ServerSocket server){
		if(server != null && !server.isClosed()){
			try {
				server.close();
			} catch (IOException e1) {
				logger.debug(e1.getMessage());
			}
		}
	}
	
	protected void closeSocket(Socket socket){
		if(socket != null && !socket.isClosed()){
			try {
				socket.close();
			} catch (IOException e1) {
				logger.debug(e1.getMessage());
			}
		}
	}

	/**
	 * Accepts one connection per task and requires READY from each. It then sets the date form,
	 * runs BEGIN LOADING and the USING insert on the control session, sends TRANSFER_BEGIN to
	 * every task and closes the sockets. Tasks must all be READY before BEGIN LOADING runs.
	 */
	public void beginLoading(final int numOfTasks) throws TeradataHadoopException {
		Socket[] connList = new Socket[numOfTasks];
		try{
			server.setSoTimeout(SOCKET_SERVER_ACCEPT_TIME_OUT);
			long fastloadTimeOut = TeradataConfiguration.getOutputFastloadSocketTimeout(configuration);
			long startTime = System.currentTimeMillis();
			while(readyConnCount < numOfTasks){
				try{
					// The count advances before READY is read, so a socket whose message is
					// rejected still sits in connList and is closed in finally.
					connList[readyConnCount] = server.accept();
					connList[readyConnCount].setTcpNoDelay(true);
					DataInputStream in = new DataInputStream(connList[readyConnCount++].getInputStream());
					String msg = in.readUTF();
					if(!msg.contains(MSG_FASTLOAD_CONNECTION_READY)){
						throw new TeradataHadoopFastloadException(15002);
					}
				}catch(SocketTimeoutException e){
					//job is aborted when not all connections are accepted within fastloadTimeOut (milliseconds)
					long endTime = System.currentTimeMillis();
					// The elapsed time is checked only when an accept times out, and it is
					// measured from the start of this method. With 20 s accepts and a 60000 ms
					// limit, the third timeout after 60 s passes throws 15003.
					if(endTime - startTime >= fastloadTimeOut){
						throw new TeradataHadoopException(15003);
					}
				}
			}
			Statement stmt = lsnConnection.createStatement();
			stmt.executeUpdate(SQL_FASTLOAD_DATAFORM);
			
			String targetDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
			String targetTable = TeradataConfiguration.getOutputTargetTable(configuration);
			String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
			String stageTable = TeradataConfiguration.getOutputJobStagingAreas(configuration);
			String beginLoadingSQL;
			// The load goes to the target, or to the stage when staging is on, with its two error
			// tables qualified by the same database.
			if(!TeradataConfiguration.isOutputJobStageEnabled(configuration)){
				String errorTable1 = TeradataConnection.getQuotedEscapedName(targetDatabase, TeradataConfiguration.getOutputJobErrorTable1(configuration));
				String errorTable2 = TeradataConnection.getQuotedEscapedName(targetDatabase, TeradataConfiguration.getOutputJobErrorTable2(configuration));
				targetTable = TeradataConnection.getQuotedEscapedName(targetDatabase, targetTable);
				beginLoadingSQL = SQL_BEGIN_LOADING + " " + targetTable + " ERRORFILES " + errorTable1 + ", " + errorTable2 + " WITH INTERVAL";
			}else{
				String errorTable1 = TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobErrorTable1(configuration));
				String errorTable2 = TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobErrorTable2(configuration));
				targetTable = TeradataConnection.getQuotedEscapedName(targetDatabase, targetTable);
				stageTable = TeradataConnection.getQuotedEscapedName(stageDatabase, stageTable);
				beginLoadingSQL = SQL_BEGIN_LOADING + " " + stageTable + " ERRORFILES " + errorTable1 + ", " + errorTable2 + " WITH INTERVAL";
			}
			stmt.execute(beginLoadingSQL);
			
			// Autocommit is turned off before the USING insert, and it stays off until endLoading
			// commits the checkpoint and END LOADING.
			lsnConnection.setAutoCommit(false);
			//form "using..." sql template
			TeradataTableDesc outputJobTable = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getOutputJobTargetTableDesc(configuration));
			TeradataColumnDesc[] columns = outputJobTable.getColumns();
			String[] fieldTypes = new String[columns.length];
			String[] fieldNames = new String[columns.length];
			// The USING types come from the stored target table description, rendered for the
			// character set found at setup.
			for(int i=0; i<columns.length; i++){
				TeradataColumnDesc column = columns[i];
				fieldNames[i] = column.getName();
				fieldTypes[i] = column.getTypeString4Using(this.charset);
			}
			String usingInsertStatement;
			if(TeradataConfiguration.isOutputJobStageEnabled(configuration)){
				usingInsertStatement = TeradataConnection.getUsingSQL(stageTable, fieldNames, fieldTypes, this.charset);
			}else {
				usingInsertStatement = TeradataConnection.getUsingSQL(targetTable, fieldNames, fieldTypes, this.charset);
			}
			stmt.executeUpdate(usingInsertStatement);
			stmt.close();
			//send "FASTLOAD_TRANSFER_BEGIN" to all mappers
			this.readyConnCount = 0;
			// Zero removes the accept timeout; endLoading sets its own.
			server.setSoTimeout(0);
			while(readyConnCount < numOfTasks){
				DataOutputStream out = new DataOutputStream(connList[readyConnCount++].getOutputStream());
				out.writeUTF(MSG_FASTLOAD_TRANSFER_BEGIN);
				out.flush();
			}
			this.readyConnCount = 0;
			while(readyConnCount < numOfTasks){
				connList[readyConnCount++].close();
			}
		}catch(SQLException e){
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}catch(IOException e){
			throw new TeradataHadoopException(e.getMessage(), e);
		}finally{
			// Runs on success too. The sockets were already closed, and closeSocket skips closed
			// or null entries.
			for(int i=0;i<connList.length;i++){
				closeSocket(connList[i]);
				connList[i]=null;
			}
		}
	}
	
	/**
	 * Waits for a new connection from each task carrying TRANSFER_END, pinging connected tasks
	 * during quiet periods. It then runs CHECKPOINT LOADING END and END LOADING, each committed,
	 * and sends CONNECTION_CLOSE to each task. The output streams are kept open so that pings and
	 * the final close message reach the same connections.
	 */
	public void endLoading(final int numOfTasks) throws TeradataHadoopException {
		Socket[] connList = new Socket[numOfTasks];
		try{
			DataOutputStream[] outList = new DataOutputStream[numOfTasks];
			server.setSoTimeout(SOCKET_PING_TIME_OUT);
			this.readyTaskCount = 0;
			while(readyTaskCount < numOfTasks){
				try {
					connList[readyTaskCount] = server.accept();
					connList[readyTaskCount].setTcpNoDelay(true);
				} catch (SocketTimeoutException e) {
					//send ping messages to all connected mappers when no new connection has been established in the last SOCKET_PING_TIME_OUT milliseconds
					this.sendPingMsg(outList);
					// There is no overall limit here: the loop waits until all tasks have reported
					// or an accept fails, as when run closes the server after a failed job.
					continue;
				}
				DataInputStream in = new DataInputStream(connList[readyTaskCount].getInputStream());
				outList[readyTaskCount] = new DataOutputStream(connList[readyTaskCount].getOutputStream());
				String msg = in.readUTF();
				// A rejected message aborts the load with 15002, and the sockets accepted so far
				// are closed in finally.
				if(!msg.contains(MSG_FASTLOAD_TRANSFER_END)){
					throw new TeradataHadoopFastloadException(15002);
				}
				readyTaskCount++;
			}
			//all mappers have sent "FASTLOAD_TRANSFER_END" message, safe to execute "END LOADING" command
			server.setSoTimeout(0);
			Statement stmt = lsnConnection.createStatement();
			// END LOADING is issued only after every task has sent TRANSFER_END; autocommit is
			// restored afterwards for any later use of the session.
			stmt.executeUpdate(SQL_CHECKPOINT_LOADING_END);
			lsnConnection.commit();
			stmt.executeUpdate(SQL_END_LOADING);
			lsnConnection.commit();
			lsnConnection.setAutoCommit(true);
			stmt.close();
			this.readyTaskCount = 0;
			while(readyTaskCount < numOfTasks){
				// Each task receives CONNECTION_CLOSE only after END LOADING has been committed.
				outList[readyTaskCount].writeUTF(MSG_FASTLOAD_CONNECTION_CLOSE);
				outList[readyTaskCount].flush();
				readyTaskCount++;
			}
			this.readyTaskCount = 0;
			while(readyTaskCount < numOfTasks){
				connList[readyTaskCount++].close();
			}
		}catch(SQLException e){
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}catch(IOException e){
			throw new TeradataHadoopException(e.getMessage(), e);
		}finally{
			for(int i=0;i<connList.length;i++){
				closeSocket(connList[i]);
				connList[i]=null;
			}
		}
	}

	/**
	 * Empty slots belong to tasks that have not connected yet and are skipped. A write failure
	 * propagates and aborts endLoading.
	 */
	private void sendPingMsg(DataOutputStream[] outList) throws IOException{
		for(int i=0;i<outList.length;i++){
			if(outList[i] != null){
				outList[i].writeUTF(MSG_FASTLOAD_PING);
				outList[i].flush();
			}
		}
	}
	
	@Override
	public void logConfiguration() throws TeradataHadoopException {
		super.logConfiguration();
		logger.info("output fastload master socket host is " + TeradataConfiguration.getOutputFastloadSocketHost(configuration));
		logger.info("output fastload master socket port is " + TeradataConfiguration.getOutputFastloadSocketPort(configuration));
		logger.info("output fastload master socket time out(ms) : " + TeradataConfiguration.getOutputFastloadSocketTimeout(configuration));
		logger.info("output fastload error table 1 is " + TeradataConfiguration.getOutputJobErrorTable1(configuration));
		logger.info("output fastload error table 2 is " + TeradataConfiguration.getOutputJobErrorTable2(configuration));
	}
	
	/**
	 * Runs beginLoading then endLoading on its own thread while the job executes. It keeps the
	 * first IOException for run to rethrow, and it closes the shared server on failure so that no
	 * task stays connected.
	 */
	class InternalFastloadCoordinator implements Runnable {

		private int numTasks;
		private IOException coordinatorException;

		InternalFastloadCoordinator(int numTasks) {
			this.numTasks = numTasks;
			this.coordinatorException = null;
		}

		@Override
		public void run() {
			try {
				// Runtime errors are wrapped as IOException so that they, too, are stored and
				// close the server, instead of ending the thread unrecorded.
				try {
					beginLoading(numTasks);
				} catch (RuntimeException e) {
					throw new IOException(e.getMessage(), e);
				}
				try {
					endLoading(numTasks);
				} catch (RuntimeException e) {
					throw new IOException(e.getMessage(), e);
				}
			} catch (IOException e) {
				coordinatorException = e;
				if(server!=null && !server.isClosed()){
					try {
						server.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
					server=null;
				}
			}
		}
		
		/**
		 * Null until a failure occurs; run reads it only after join, so it sees the final value.
		 */
		public IOException getCoordinatorException(){
			return this.coordinatorException;
		}
	}
}
