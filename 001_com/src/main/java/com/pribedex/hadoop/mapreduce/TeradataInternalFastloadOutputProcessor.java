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
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * Runs a Teradata FastLoad from inside Hadoop tasks. The submitting process holds one control
 * session (lsnConnection) and a server socket. Each task opens its own fastload session joined to
 * that control session's logon sequence number (LSN). A coordinator thread uses the socket to hold
 * every task until BEGIN LOADING is done, then waits for all of them to finish before END LOADING.
 * The server and lsnConnection are static, so one load runs per process at a time.
 */
public class TeradataInternalFastloadOutputProcessor extends TeradataOutputProcessor  
{
	private static Log logger = LogFactory.getLog(TeradataInternalFastloadOutputProcessor.class);

	public static String MSG_FASTLOAD_TRANSFER_BEGIN = "FASTLOAD_TRANSFER_BEGIN";
	public static String MSG_FASTLOAD_TRANSFER_END = "FASTLOAD_TRANSFER_END";
	public static String MSG_FASTLOAD_CONNECTION_READY = "FASTLOAD_CONNECTION_READY";
	public static String MSG_FASTLOAD_CONNECTION_CLOSE = "FASTLOAD_CONNECTION_CLOSE";
	protected static String PARAM_FASTLOAD_CONNECTION = "PARTITION=FASTLOAD,CONNECT_FUNCTION=2,LOGON_SEQUENCE_NUMBER=";
	protected static String PARAM_LSN_CONNECTION = "TMODE=TERA,CONNECT_FUNCTION=1";
	protected static String SQL_GET_LSN = "{fn teradata_logon_sequence_number()}";
	protected static String SQL_FASTLOAD_DATAFORM = "SET SESSION DateForm = IntegerDate";
	protected static String SQL_CHECKPOINT_LOADING_END = "CHECKPOINT LOADING END";
	protected static String SQL_BEGIN_LOADING = "BEGIN LOADING";
	protected static String SQL_END_LOADING = "END LOADING";
	public static int SOCKET_SERVER_BACKLOG_SIZE = 128;
	public static int SOCKET_CONNECT_RETRY_MAX = 50;
	public static int SOCKET_CONNECT_RETRY_WAIT_MIN = 200;
	public static int SOCKET_CONNECT_RETRY_WAIT_RANDOM_SEED = 500;
	protected static ServerSocket server;
	protected static Connection lsnConnection;
	protected static int SOCKET_SERVER_ACCEPT_TIME_OUT = 20000;
	protected String charset = "";
	protected int readyConnCount = 0;
	protected int readyTaskCount = 0;
	
	public TeradataInternalFastloadOutputProcessor() 
	{
	}

	public TeradataInternalFastloadOutputProcessor(Configuration configuration) 
	{
		super(configuration);
	}

	@Override
	public void setup() throws TeradataHadoopException {
		super.setup();
	}

	@Override
	public boolean run(Job job)throws TeradataHadoopException {
		Configuration configuration = job.getConfiguration();
		boolean jobSucceed = false;
		try {
			int numTasks = TeradataConfiguration.getOutputNumReducers(configuration);
			int numAmps = TeradataConfiguration.getOutputJobNumAmps(configuration);

			// Zero reducers means a map-only job, so the task count is the number of input splits.
			if (numTasks == 0) {
				numTasks = (((InputFormat<?,?>) ReflectionUtils.newInstance(job.getInputFormatClass(), configuration)).getSplits(job)).size();
				int maxMapTasks = HadoopConfigurationUtils.getMaxMapTasks(job);
				// With no splits nothing is loaded. The method returns false before the
				// coordinator starts or the job is submitted.
				if (numTasks == 0)
					return jobSucceed;
				if (numTasks > maxMapTasks && maxMapTasks > 0) {
					throw new TeradataHadoopException(15004);
				}
			} else {
				int maxReduceTasks = HadoopConfigurationUtils.getMaxReduceTasks(job);
				if (numTasks > maxReduceTasks && maxReduceTasks > 0) {
					throw new TeradataHadoopException(15005);
				}
			}
			if(numTasks > numAmps) 
			{
				throw new TeradataHadoopException(15006);
			}

			//create a thread to track fastload connection status
			InternalFastloadCoordinator coordinator = new InternalFastloadCoordinator(numTasks);
			Thread thread = new Thread(coordinator);
			thread.start();
			jobSucceed = job.waitForCompletion(true);
			thread.join();
			if (coordinator.getCoordinatorException() != null)
			{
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
		//set fastload socket host if not provided by user
		if(TeradataConfiguration.getOutputFastloadSocketHost(configuration).isEmpty() ||
				TeradataConfiguration.getOutputFastloadSocketHost(configuration).equalsIgnoreCase("default") ||
				TeradataConfiguration.getOutputFastloadSocketHost(configuration).equalsIgnoreCase("localhost") 
				) 
		{
			TeradataConfiguration.setOutputFastloadSocketHost(configuration, HadoopConfigurationUtils.getClusterNodeInterface(configuration));
		}
	}

	@Override
	public void setupSchemaMapping() throws TeradataHadoopException {
		super.setupSchemaMapping();
	}

	@Override
	public void setupDatabaseEnvironment() throws TeradataHadoopException {
		String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
		String outputTableName = TeradataConfiguration.getOutputTargetTable(configuration);
		
		String errorTableName = TeradataConfiguration.getOutputErrorTableName(configuration);
		String objectName = outputTableName;
		outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);
        // check the staging requirement
		boolean stagingEnabled = true;
		// Staging is skipped only when it is not forced and the target is fastloadable. The
		// decision is stored so that beginLoading and cleanup pick the same table and databases.
		if (!TeradataConfiguration.getOutputStageForced(configuration))
		{
			try {
				if (connection.isTableFastloadable(outputTableName))
				{
					stagingEnabled = false;
				}
			} catch (SQLException e) {
				throw new TeradataHadoopSQLException(e.getMessage(), e);
			}
		}
		TeradataConfiguration.setOutputJobStageEnabled(configuration, stagingEnabled);
			
		if (stagingEnabled == true) {
			// staging is used when forced or when the target table is not fastloadable
			String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
			String stageTableName = TeradataConfiguration.getOutputStageTableName(configuration);
			String errorTable1 =  "";
			String errorTable2 =  "";
			if (!errorTableName.isEmpty())
			{
				// The user-given error table base is limited to 20 characters, before the
				// 6-character "_ERR_1"/"_ERR_2" suffix.
				if (errorTableName.length() > 20) {
					throw new TeradataHadoopConfigException(13018);
				}
				errorTable1 = errorTableName + "_ERR_1";
				errorTable2 = errorTableName + "_ERR_2";
			}

			if(stageTableName.isEmpty())
			{
				if(objectName.length() <= 20)
				{
					SimpleDateFormat sdf = new SimpleDateFormat("hhmmssSSS");
					// Example: "ORDERS" at 10:30:15.123 gives "ORDERS_103015123". A 20-character
					// name gives 30 characters.
					stageTableName = objectName + "_" + sdf.format(new Date());
					if(errorTableName.isEmpty())
					{
						errorTable1 =  objectName +"_ERR_1";
						errorTable2 =  objectName +"_ERR_2";
					}
				}
				else
				{
					//name generated staging table
					SimpleDateFormat sdf = new SimpleDateFormat("hhmmssSSS");
					// "TDCIFSTAGE_" plus 9 time digits is 20 characters, the same limit enforced
					// for a user-given stage name.
					stageTableName = "TDCIFSTAGE_" + sdf.format(new Date());
					if (errorTableName.isEmpty())
					{
						errorTable1 =  stageTableName + "_ERR_1";
						errorTable2 =  stageTableName + "_ERR_2";
					}
				}
			}
			else
			{
				if (stageTableName.length() > 20)
				{
					throw new TeradataHadoopConfigException(13014);
				}
				if(errorTableName.isEmpty())
				{
					errorTable1 = stageTableName + "_ERR_1";
					errorTable2 = stageTableName + "_ERR_2";
				}
			}
			// store the staging and error table names
			TeradataConfiguration.setOutputJobStagingAreas(configuration, stageTableName);
			TeradataConfiguration.setOutputJobErrorTable1(configuration, errorTable1);
			TeradataConfiguration.setOutputJobErrorTable2(configuration, errorTable2);
			
			//create staging table
			TeradataTableDesc targetTableDesc = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getOutputJobTargetTableDesc(configuration));
			TeradataColumnDesc[] fieldDescs = targetTableDesc.getColumns();
			
			TeradataTableDesc stageTableDesc = new TeradataTableDesc();
			stageTableDesc.setName(stageTableName);
			stageTableDesc.setDatabaseName(stageDatabase);
			stageTableDesc.setColumns(fieldDescs);
			// Only the column definitions are copied from the target, so the later insert-select
			// can match by field name.
			stageTableDesc.setHasPrimaryIndex(false);
			stageTableDesc.setHasPartitionColumns(false);
			stageTableDesc.setBlockSize(130048);
			String createStageSQL = TeradataConnection.getCreateTableSQL(stageTableDesc);
			try
			{
				logger.info(createStageSQL);
				connection.executeDDL(createStageSQL);
				logger.info("output stage table " + TeradataConfiguration.getOutputJobStagingAreas(configuration) + " is created");
			}
			catch(SQLException e)
			{
				throw new TeradataHadoopSQLException(e.getMessage(), e);
			}
		}
		else
		{
			logger.info("output staging table is not needed");
			// determine error table names
			String errorTable1;
			String errorTable2;
			if (!errorTableName.isEmpty())
			{
				if (errorTableName.length() > 20)
				{
					throw new TeradataHadoopConfigException(13018);
				}
				errorTable1 = errorTableName + "_ERR_1";
				errorTable2 = errorTableName + "_ERR_2";
			}
			else
			{
				if (objectName.length() <= 20)
				{
					errorTable1 = objectName +"_ERR_1";
					errorTable2 = objectName +"_ERR_2";
				}
				else
				{
					SimpleDateFormat sdf = new SimpleDateFormat("hhmmssSSS");
					errorTableName = "TDCIFERROR_" + sdf.format(new Date());
					errorTable1 = errorTableName +"_ERR_1";
					errorTable2 = errorTableName +"_ERR_2";
				}
			}
			// store the error table names
			TeradataConfiguration.setOutputJobErrorTable1(configuration, errorTable1);
			TeradataConfiguration.setOutputJobErrorTable2(configuration, errorTable2);
		}
		
		//start server socket for fastload coordination
		try 
		{	
			int port = TeradataConfiguration.getOutputFastloadSocketPort(configuration);
			server = HadoopConfigurationUtils.createServerSocket(port,SOCKET_SERVER_BACKLOG_SIZE);
			// The port actually bound is written back to the configuration, because that is where
			// tasks read the port they connect to.
			TeradataConfiguration.setOutputFastloadSocketPort(configuration, server.getLocalPort());
			
			//establish connection to retrieve lsn number
			String classname = TeradataConfiguration.getJDBCDriverClass(configuration);
			String url = TeradataConfiguration.getJDBCURL(configuration);
			String username = TeradataConfiguration.getJDBCUsername(configuration);
			String password = TeradataConfiguration.getJDBCPassword(configuration);
			// CONNECT_FUNCTION=1 opens the control session whose LSN each task's
			// CONNECT_FUNCTION=2 session joins. The same connection later issues BEGIN/END
			// LOADING.
			lsnConnection = TeradataConnection.getConnection(classname, url, username, password, PARAM_LSN_CONNECTION);
			try
			{
				String queryBandProperty = TeradataConfiguration.getOutputQueryBand(configuration);
				if(!TeradataStringUtils.isEmpty(queryBandProperty))
				{	
					TeradataConnection.setQueryBandProperty(lsnConnection, queryBandProperty);
				}
				
				charset = TeradataConnection.getURLParamValue(url, "CHARSET");
				//only UTF8 and UTF16 are passed on to the using clause
				if (charset == null || !(charset.equalsIgnoreCase("UTF8") ||charset.equalsIgnoreCase("UTF16")))
				{
					charset = "";
				}
				
				String lsnNumber = lsnConnection.nativeSQL(SQL_GET_LSN);
				if (lsnNumber == null || lsnNumber.length() == 0)
				{
					throw new SQLException("Cannot retrieve a valid LSN number");
				}
				TeradataConfiguration.setOutputJobFastloadLSN(configuration, lsnNumber);
				logger.debug("fastload lsn number is " + lsnNumber);
			} 
			catch (SQLException e) 
			{
				// On LSN failure the staging table created above is dropped. A failed drop is only
				// logged, so the original exception still propagates.
				try
				{
					connection.dropTable(TeradataConfiguration.getOutputJobStagingAreas(configuration));
				}
				catch(SQLException e1)
				{		
					logger.debug(e1.getMessage());
					logger.warn("staging table " + TeradataConfiguration.getOutputJobStagingAreas(configuration) + " was not dropped");
				}
				throw e;
			}
		} 
		catch (ClassNotFoundException e) 
		{	
			throw new TeradataHadoopException(e.getMessage(), e);
		} 
		catch(SQLException e)
		{
			// Both static resources are closed and nulled so that cleanupDatabaseEnvironment does
			// not reuse them.
			closeConnection(lsnConnection);
			lsnConnection = null;
			closeServer(server);
			server = null;
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}
		catch (IOException e) 
		{			
			closeConnection(lsnConnection);
			lsnConnection = null;
			closeServer(server);
			server = null;
			throw new TeradataHadoopException(e.getMessage(), e);
		}	
	}

	@Override
	public void cleanupDatabaseEnvironment(boolean jobSucceed) throws TeradataHadoopException 
	{
		String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
		String outputTableName = TeradataConfiguration.getOutputTargetTable(configuration);
		String[] outputTableFieldNames = TeradataConfiguration.getOutputTargetFieldNamesArray(configuration);
		String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
		String stageTableName = TeradataConfiguration.getOutputJobStagingAreas(configuration);
		boolean stageTableInsertSelected = false;
		boolean errorTable1Deleted = false;
		boolean errorTable2Deleted = false;
		boolean stageTableDeleted = false;
		String errorTable1 = "";
		String errorTable2 = "";
		Exception firstException = null;
		Boolean stageKept = TeradataConfiguration.getOutputStageTableKept(configuration);
		try 
		{
			// Without staging the target was loaded directly. Both flags are set so the warnings
			// in finally do not fire.
			if(!TeradataConfiguration.isOutputJobStageEnabled(configuration))
			{
				stageTableInsertSelected = true;
				stageTableDeleted = true;
				errorTable1 = TeradataConnection.getQuotedEscapedName(outputDatabase, TeradataConfiguration.getOutputJobErrorTable1(configuration)); 
				errorTable2 = TeradataConnection.getQuotedEscapedName(outputDatabase, TeradataConfiguration.getOutputJobErrorTable2(configuration));
				outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);
			} 
			else
			{
				errorTable1 = TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobErrorTable1(configuration));
				errorTable2 = TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobErrorTable2(configuration));
				outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);
				stageTableName = TeradataConnection.getQuotedEscapedName(stageDatabase, stageTableName);
				if (jobSucceed == true) 
				{
					try 
					{
						// Runs only when the job succeeded, and is committed at once. A failure is
						// kept in firstException so error table cleanup still runs before it is
						// rethrown.
						connection.executeInsertSelect(stageTableName, outputTableFieldNames, outputTableName, outputTableFieldNames);
						connection.commit();
						stageTableInsertSelected = true;
					}
					catch(SQLException e)
					{
						firstException = e;
						logger.debug(e.getMessage());
					}
				}
				if(stageTableInsertSelected == true)
				{
					try
					{
						connection.dropTable(stageTableName);
						stageTableDeleted = true;
						logger.info("staging table " + stageTableName + " was dropped");
					}
					catch(SQLException e)
					{	
						// Reached only after a successful insert-select, so this never replaces an
						// exception from it.
						firstException = e;
						logger.debug(e.getMessage());
					}
				}
				else
				{
					// The data never reached the target. The staging table is kept only when
					// configured to be; otherwise a drop failure is just logged.
					if (!stageKept)
					{	
						try
						{
							connection.dropTable(stageTableName);
							stageTableDeleted = true;
							logger.info("staging table " + stageTableName + " was dropped");
						}
						catch(SQLException e)
						{					
							logger.debug(e.getMessage());
						}
					}
				}
			}
			
			boolean errorTable1Empty = false;
			boolean errorTable2Empty = false;
			try
			{
				// A table whose check fails, for example because it does not exist, keeps its flag
				// false and is left alone. Only tables known to be empty are dropped.
				errorTable1Empty = !connection.isTableNonEmpty(errorTable1);
			}
			catch(SQLException e)
			{
				logger.warn("error table " + errorTable1 + " does not exist");
				logger.debug(e.getMessage());
			}
			try
			{
				errorTable2Empty = !connection.isTableNonEmpty(errorTable2);
			}
			catch(SQLException e)
			{
				logger.warn("error table " + errorTable2 + " does not exist");
				logger.debug(e.getMessage());
			}
			if (errorTable1Empty || errorTable2Empty)
			{
				try
				{
					if(errorTable1Empty)
					{
						connection.dropTable(errorTable1);
						errorTable1Deleted = true;
						logger.info("error table "+errorTable1+" was dropped");
					}
				}
				catch(SQLException e)
				{
					logger.debug(e.getMessage());
				}

				try
				{
					if(errorTable2Empty)
					{
						connection.dropTable(errorTable2);
						errorTable2Deleted = true;
						logger.info("error table "+errorTable2+" was dropped");
					}
				}
				catch(SQLException e)
				{
					logger.debug(e.getMessage());
				}
				if(!errorTable1Deleted)
				{
					logger.warn("error table " + errorTable1 + " was not dropped Or this table does not exist");
				}
				if(!errorTable2Deleted)
				{
					logger.warn("error table " + errorTable2 + " was not dropped Or this table does not exist");
				}
			}
			
			// Rethrown only after the error tables have been handled, so cleanup is not cut short.
			if(firstException !=  null)
			{
				throw new TeradataHadoopSQLException(firstException.getMessage(), firstException);
			}

		} 
		finally
		{
			// Runs even when cleanup throws, so the coordination server and control session are
			// always released.
			closeConnection(lsnConnection);
			lsnConnection = null;
			closeServer(server);
			server = null;
			if(!stageTableInsertSelected && jobSucceed && TeradataConfiguration.isOutputJobStageEnabled(configuration) && stageKept)
			{
				logger.warn("unable to insert data in the staging table into the target table. Please manually move data in " + stageTableName + " into the target table");
			}
			if(!stageTableDeleted)
			{
				logger.warn("staging table " + stageTableName + " was not dropped");
			}
		}
	}

	@Override
	public TeradataRecordWriter<?, ?> getRecordWriter(TaskAttemptContext context)throws TeradataHadoopException 
	{
		Configuration configuration = context.getConfiguration();
		String host = TeradataConfiguration.getOutputFastloadSocketHost(configuration);
		int port = TeradataConfiguration.getOutputFastloadSocketPort(configuration);
		logger.debug("fastload mapper socket host is " + host);
		logger.debug("fastload mapper socket port is " + port);
		
		Socket socket = null;
		Connection fastLoadConnection = null;
		try 
		{
			//establish socket connection to master thread
			int retryCount = 0;
			// Only ConnectException is retried, for example while the coordinator is not accepting
			// yet. Any other I/O error ends the task.
			while(socket == null)
			{
				try
				{
					socket = new Socket(host, port);		
				}
				catch(ConnectException e)
				{
					retryCount++;
					if(retryCount >= SOCKET_CONNECT_RETRY_MAX)
					{
						throw new TeradataHadoopConnectionException(e.getMessage(), e);
					}
					socket = null;
					try
					{
						// The value is in milliseconds: 200 plus 0..499, so 200..699. Failure
						// comes on the 50th refused attempt, after 49 waits, about 10 to 34
						// seconds in total.
						int waitSeconds = new Random().nextInt(SOCKET_CONNECT_RETRY_WAIT_RANDOM_SEED) + SOCKET_CONNECT_RETRY_WAIT_MIN;
						Thread.sleep(waitSeconds);
					} 
					catch (InterruptedException e1) 
					{
						//keep waiting
					}
					
				}
			}
			DataInputStream in = new DataInputStream(socket.getInputStream());
			DataOutputStream out = new DataOutputStream(socket.getOutputStream());
			
			String taskAttempId = context.getTaskAttemptID().toString();
		
			//check task attempt number
			if (context.getTaskAttemptID().getId() > 0)
			{
				//notify master socket connection
				out.writeUTF("Fastload job failed on task "+taskAttempId);
				throw new TeradataHadoopFastloadException(15002);
			}

			//obtain LSN for fastload connection
			String lsn = TeradataConfiguration.getOutputJobFastloadLSN(configuration);
			// Before BEGIN LOADING the coordinator waits for every task to connect, and a task
			// blocks until it hears back. So all tasks must run at the same time; that is why
			// numTasks is checked against the slot limits and the AMP count.
			logger.debug("fastload task lsn number is " + lsn);
			if (lsn == null || lsn.isEmpty())
			{
				//notify master socket connection
				out.writeUTF("Fastload job failed on task "+taskAttempId);
				throw new TeradataHadoopFastloadException(15000);
			}
			String timeConnProperties = "";
			String url = TeradataConfiguration.getJDBCURL(configuration).toLowerCase();
			// The URL is lowercased so an existing TSNANO/TNANO setting in any case is respected.
			// A parameter follows either "/" or ",". For example, ".../TSNANO=3" adds only
			// "tnano=6,".
			if (!(url.contains("/tsnano=") || url.contains(",tsnano=")))
			{
				timeConnProperties += "tsnano=6,";
			}
			if (!(url.contains("/tnano=") || url.contains(",tnano=")))
			{
				timeConnProperties += "tnano=6,";
			}

			String queryBandProperty = TeradataConfiguration.getOutputQueryBand(configuration);
			if(!TeradataStringUtils.isEmpty(queryBandProperty))
			{	
				fastLoadConnection = TeradataConnection.getConnection(
						TeradataConfiguration.getJDBCDriverClass(configuration),
						TeradataConfiguration.getJDBCURL(configuration), 
						TeradataConfiguration.getJDBCUsername(configuration),
						TeradataConfiguration.getJDBCPassword(configuration), 
						timeConnProperties + PARAM_FASTLOAD_CONNECTION + lsn + "," + queryBandProperty);
			}
			else
			{
				fastLoadConnection = TeradataConnection.getConnection(
						TeradataConfiguration.getJDBCDriverClass(configuration),
						TeradataConfiguration.getJDBCURL(configuration),
						TeradataConfiguration.getJDBCUsername(configuration),
						TeradataConfiguration.getJDBCPassword(configuration), 
						timeConnProperties + PARAM_FASTLOAD_CONNECTION + lsn);
			}
			fastLoadConnection.setAutoCommit(false);
			PreparedStatement prepareStatement = fastLoadConnection.prepareStatement(null);
			logger.info("fastload connection is created for task "+ taskAttempId);
			//notify master socket connection
			out.writeUTF(MSG_FASTLOAD_CONNECTION_READY);
			
			//wait for all the tasks to establish fastload connection before proceeding
			String message = in.readUTF();
			if(message.contains(MSG_FASTLOAD_TRANSFER_BEGIN))
			{	
				int batchSize = TeradataConfiguration.getOutputBatchSize(configuration);
				// Host and port are passed on because this socket is closed in finally. The end of
				// transfer has to be reported on a new connection, which endLoading accepts.
				return new TeradataInternalFastLoadRecordWriter<>(fastLoadConnection, prepareStatement, batchSize, host, port);
			}
			else
			{
				throw new TeradataHadoopFastloadException(15001);
			}
		} 
		catch(SQLException e)
		{
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}
		catch(UnknownHostException e)
		{
			throw new TeradataHadoopUnkownHostException(e.getMessage(), e);
		}
		catch (ClassNotFoundException e) 
		{	
			throw new TeradataHadoopException(e.getMessage(), e);
		} 
		catch (IOException e) 
		{			
			closeConnection(fastLoadConnection);
			fastLoadConnection = null;
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		finally
		{
			closeSocket(socket);
			socket = null;
		}
	}
	
	protected void closeServer(ServerSocket server)
	{
		if(server != null && !server.isClosed())
		{
			try 
			{
				server.close();
			} 
			catch (IOException e1) 
			{
				logger.debug(e1.getMessage());
			}
		}
	}
	
	protected void closeSocket(Socket socket)
	{
		if(socket != null && !socket.isClosed())
		{
			try
			{
				socket.close();
			}
			catch(IOException e1)
			{
				logger.debug(e1.getMessage());
			}
		}
	}
	
	public void beginLoading(int taskCount)throws TeradataHadoopException
	{
		// wait for connections from mapper tasks
		Socket[] sockets = new Socket[taskCount];
		try
		{
			//wait for client connections
			server.setSoTimeout(SOCKET_SERVER_ACCEPT_TIME_OUT);
			long timeoutValue = TeradataConfiguration.getOutputFastloadSocketTimeout(configuration);
			long startTime;
			long endTime;
			startTime = System.currentTimeMillis();
			while (readyConnCount < taskCount)
			{
				try
				{
					sockets[readyConnCount] = server.accept(); 
					// The count goes up as soon as the socket is stored, so finally closes it even
					// if the READY check fails.
					DataInputStream in = new DataInputStream(sockets[readyConnCount++].getInputStream());
					String command= in.readUTF();
					// contains() is used, so a task's "Fastload job failed on task ..." message,
					// which lacks the READY token, stops the job with 15002.
					if(!command.contains(MSG_FASTLOAD_CONNECTION_READY))
					{
						//quit the job
						throw new TeradataHadoopFastloadException(15002);
					}
				} 
				catch (SocketTimeoutException e)
				{
					endTime = System.currentTimeMillis();
					if (endTime - startTime >= timeoutValue)
					{
						throw new TeradataHadoopException(15003);
					}
				}
			} 
			
			// start loading after all the connections are ready
			Statement statement = lsnConnection.createStatement();
			// The date form is set on the control session before BEGIN LOADING.
			statement.executeUpdate(SQL_FASTLOAD_DATAFORM);
			String outputDatabase = TeradataConfiguration.getOutputTargetDatabase(configuration);
			String outputTableName = TeradataConfiguration.getOutputTargetTable(configuration);
			String stageDatabase = TeradataConfiguration.getOutputStageDatabase(configuration);
			String stageTableName = TeradataConfiguration.getOutputJobStagingAreas(configuration);
			String beginLoading;
			if (!TeradataConfiguration.isOutputJobStageEnabled(configuration))
			{
				String errorTable1 = TeradataConnection.getQuotedEscapedName(outputDatabase, TeradataConfiguration.getOutputJobErrorTable1(configuration));
				String errorTable2 = TeradataConnection.getQuotedEscapedName(outputDatabase, TeradataConfiguration.getOutputJobErrorTable2(configuration));
				outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);		
				// The error tables live in the same database as the loaded table: the target
				// database here, the stage database in the staging branch.
				// cleanupDatabaseEnvironment uses the same pairing to find them.
				beginLoading = SQL_BEGIN_LOADING + " " + outputTableName + " ERRORFILES " + errorTable1 + ", " + errorTable2 + " WITH INTERVAL"; 
			}
			else 
			{
				String errorTable1 = TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobErrorTable1(configuration));
				String errorTable2 =  TeradataConnection.getQuotedEscapedName(stageDatabase, TeradataConfiguration.getOutputJobErrorTable2(configuration));
				outputTableName = TeradataConnection.getQuotedEscapedName(outputDatabase, outputTableName);
				stageTableName = TeradataConnection.getQuotedEscapedName(stageDatabase, stageTableName);
				beginLoading = SQL_BEGIN_LOADING + " " + stageTableName + " ERRORFILES " + errorTable1 + ", " + errorTable2 + " WITH INTERVAL"; 
			}
			statement.execute(beginLoading);
			// Autocommit stays off until endLoading has committed the checkpoint and END LOADING.
			lsnConnection.setAutoCommit(false);

			//create using schema statement and execute
			TeradataTableDesc targetTableDesc = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getOutputJobTargetTableDesc(configuration));
			TeradataColumnDesc[] fieldDescs = targetTableDesc.getColumns();
			String[] fieldTypes4Using = new String[fieldDescs.length];
			String[] fieldNames = new String [fieldDescs.length];
			for(int i=0; i< fieldDescs.length; i++)
			{
				TeradataColumnDesc fieldDesc = fieldDescs[i];
				fieldNames[i] = fieldDesc.getName();
				fieldTypes4Using[i] = fieldDesc.getTypeString4Using(charset);	
			}
			String usingInsertSQL;
			if (TeradataConfiguration.isOutputJobStageEnabled(configuration))
			{
				usingInsertSQL = TeradataConnection.getUsingSQL(stageTableName, fieldNames, fieldTypes4Using, charset);
			}
			else
			{
				usingInsertSQL = TeradataConnection.getUsingSQL(outputTableName, fieldNames, fieldTypes4Using, charset);
			}

			// The USING insert is issued once on the control session, before any task is told to
			// start sending rows.
			statement.executeUpdate(usingInsertSQL);
			statement.close();

			//notify all the connections to start data transfer
			readyConnCount = 0;
			// Accepts in endLoading wait with no timeout, because tasks report only after all
			// their rows are sent.
			server.setSoTimeout(0);
			while (readyConnCount < taskCount)
			{
				DataOutputStream out = new DataOutputStream(sockets[readyConnCount++].getOutputStream());
				out.writeUTF(MSG_FASTLOAD_TRANSFER_BEGIN);
			}

			// close the sockets of all mapper tasks
			readyConnCount = 0;
			while (readyConnCount < taskCount)
			{
				sockets[readyConnCount++].close();
			}
		} 
		catch(SQLException e)
		{
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new TeradataHadoopException(e.getMessage(), e);
		} 
		finally
		{
			for(int i=0; i<sockets.length; i++)
			{
				closeSocket(sockets[i]);
				sockets[i] = null;
			}
		}
	}
	
	public void endLoading(int taskCount)throws TeradataHadoopException
	{
		Socket[] sockets = new Socket[taskCount];
		try 
		{
			//wait until all mapper tasks report the end of data transfer
			readyTaskCount = 0;
			while (readyTaskCount < taskCount)
			{
				// Each task reports on a fresh connection. A message without TRANSFER_END means a
				// task failed.
				sockets[readyTaskCount] = server.accept();
				DataInputStream in = new DataInputStream(sockets[readyTaskCount++].getInputStream());
				String command= in.readUTF();
				if(!command.contains(MSG_FASTLOAD_TRANSFER_END))
				{
					//quit the job
					throw new TeradataHadoopFastloadException(15002);
				}
			}
			//chekpoint loading and end loading now
			Statement statement = lsnConnection.createStatement();
			// The order matters: the checkpoint is committed first, then END LOADING, and only
			// afterwards are tasks told to close their sessions.
			statement.executeUpdate(SQL_CHECKPOINT_LOADING_END);
			
			lsnConnection.commit();
			statement.executeUpdate(SQL_END_LOADING);
			lsnConnection.commit();
			lsnConnection.setAutoCommit(true);
			statement.close();

			
			//notify all mapper tasks the end loading is done so to close their connections
			readyTaskCount = 0;
			while(readyTaskCount < taskCount)
			{
				DataOutputStream out = new DataOutputStream(sockets[readyTaskCount++].getOutputStream());
				out.writeUTF(MSG_FASTLOAD_CONNECTION_CLOSE);
			}
			
			// close the sockets of all mapper tasks
			readyTaskCount = 0;
			while (readyTaskCount < taskCount)
			{
				sockets[readyTaskCount++].close();
			}
		}
		catch(SQLException e)
		{
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new TeradataHadoopException(e.getMessage(), e);
		} finally
		{
			for(int i=0; i<sockets.length; i++)
			{
				closeSocket(sockets[i]);
				sockets[i] = null;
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
	 * Runs beginLoading then endLoading on its own thread while the job runs. Runtime failures are
	 * wrapped so any failure ends up in coordinatorException.
	 */
	class InternalFastloadCoordinator implements Runnable 
	{
		private int numTasks;
		private IOException coordinatorException;
		
		InternalFastloadCoordinator (int numTasks)
		{
			this.numTasks = numTasks;
			this.coordinatorException = null;
		}

		@Override
		public void run()
		{
			try 
			{
				try
				{
					beginLoading(numTasks);
				}
				catch(RuntimeException e)
				{
					throw new IOException(e.getMessage(), e);
				}
					
				try
				{
					endLoading(numTasks);
				}
				catch(RuntimeException e)
				{
					throw new IOException(e.getMessage(), e);
				}
			
			}
			catch(IOException e)
			{
				coordinatorException = e;
				// Closing the server makes later task connections fail, so tasks do not keep
				// waiting on a coordinator that has stopped.
				if (server != null && !server.isClosed()) 
				{
					try
					{
						server.close();
					}
					catch(IOException e1)
					{
						e1.printStackTrace();
					}
					server = null;
				}
			}
			
		}
		
		/**
		 * Read only after Thread.join in run(), which makes the value written by the coordinator
		 * thread visible.
		 */
		public IOException getCoordinatorException()
		{
			return coordinatorException;
		}
	}
}
