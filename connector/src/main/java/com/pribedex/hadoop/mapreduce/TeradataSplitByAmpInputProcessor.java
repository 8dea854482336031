/*
 * Plans a parallel table import that splits the work by AMP, giving each mapper the rows on its
 * own set of AMPs through the tdampcopy table operator. validateConfiguration checks that the
 * database is at least 14.10 and that the table exists. It also settles the mapper count and
 * stores in the configuration a split SQL template that holds TDIN_AMP_ID as a placeholder.
 * getSplits reads that template and the mapper count back from the job configuration. It builds
 * one input split per mapper by replacing the placeholder with a comma-separated list of AMP ids.
 * Most other overrides only delegate to TeradataInputProcessor, and the database setup and cleanup
 * hooks do nothing.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopSQLException;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.RecordReader;
import org.apache.hadoop.mapreduce.TaskAttemptContext;

public class TeradataSplitByAmpInputProcessor extends TeradataInputProcessor {

	///////////////////////////////
	// Private Static Final Variables
	///////////////////////////////

	// Constant variables
	private static final int PARALLEL_IMPORT_MIN_DB_MAJOR_VERSION = 14;
	/**
	 * Together these require version 14.10 or later: 13.x fails on the major check, 14.0 fails on
	 * the minor check, and 15.0 passes.
	 */
	private static final int PARALLEL_IMPORT_MIN_DB_MINOR_VERSION = 10;

	///////////////////////////////
	// Protected Static Final Variables
	///////////////////////////////

	protected static final String KEYWORD_REPLACE_EXP = "TDIN_AMP_ID";
	/**
	 * Filled with the column list and the quoted table name; the TDIN_AMP_ID token is left in
	 * place for getSplits to replace in each split.
	 */
	protected static final String SQL_SELECT_AMP_OPERATOR = "SELECT %s FROM tdampcopy(ON %s USING AMPList(" + KEYWORD_REPLACE_EXP + ")) AS THCALIAS1";

	///////////////////////////////
	// Constructors
	///////////////////////////////

	public TeradataSplitByAmpInputProcessor(Configuration configuration) {
		super(configuration);
	}	

	///////////////////////////////
	// Public Methods
	///////////////////////////////

	@Override
	public void setup() throws TeradataHadoopException {
		super.setup();
	}

	@Override
	public boolean run(Job job) throws TeradataHadoopException {
		return super.run(job);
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
		
		// Validate input parameters
		String inputTableName 				= TeradataConnection.getQuotedEscapedName(TeradataConfiguration.getInputSourceDatabase(configuration), TeradataConfiguration.getInputSourceTable(configuration));
		String[] inputFieldNamesArray 		= TeradataConfiguration.getInputSourceFieldNamesArray(configuration);
		String inputTableConditions 		= TeradataConfiguration.getInputSourceConditions(configuration);
		String inputQuery 					= TeradataConfiguration.getInputSourceQuery(configuration);
		int numMappers						= TeradataConfiguration.getInputNumMappers(configuration);
		int numAmps							= TeradataConfiguration.getInputJobNumAmps(configuration);
		boolean accessLock					= TeradataConfiguration.getInputAccessLock(configuration);		
		String inputFieldNames				= "";
		
		// Quote field names array
		if(inputFieldNamesArray.length == 0) {
			inputFieldNames	= "*";
		}else {						
			inputFieldNamesArray = TeradataSchemaUtils.quoteFieldNamesArray(inputFieldNamesArray);
			inputFieldNames		 = TeradataSchemaUtils.concatFieldNamesArray(inputFieldNamesArray);
		}
		
		// Check if Teradata database version is at least 14.10
		try {
			int dbMajorVersion = connection.getDatabaseMajorVersion();
			int dbMinorVersion = connection.getDatabaseMinorVersion();
			// A major version below 14 fails outright; at exactly 14 the minor version must be at
			// least 10.
			if(	dbMajorVersion < PARALLEL_IMPORT_MIN_DB_MAJOR_VERSION ||
					(dbMajorVersion == PARALLEL_IMPORT_MIN_DB_MAJOR_VERSION && dbMinorVersion < PARALLEL_IMPORT_MIN_DB_MINOR_VERSION)) {
				throw new TeradataHadoopConfigException(12014);
			}
			
			// Check if table exists
			if(!connection.isTable(inputTableName)) {
				throw new TeradataHadoopConfigException(12015);
			}
		}catch(SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);			
		}
						
		//////////////////////////////////////////
		// Get Job Split SQL from input query
		// Example:
		// SELECT * FROM tdampcopy(ON source_table USING AMPList(TDIN_AMP_ID)) AS THCALIAS1 WHERE price > 20.00
		//////////////////////////////////////////
		
		// Adjust number of mappers based on user configuration
		if(numMappers <= 0) {
			numMappers = numAmps;
			TeradataConfiguration.setInputNumMappers(configuration, numMappers);
		}
		
		// Generate table split by Amp SQL
		if(numMappers == 1) {
			if(accessLock) {
				inputQuery 	= TeradataConnection.addAccessLockToSql(inputQuery);
			}
			TeradataConfiguration.setInputJobSplitSql(configuration, inputQuery);
		}else {
			// For multiple map jobs, adjust number of mappers based on total number of Amps
			if(numAmps < numMappers) {
				numMappers = numAmps;
				TeradataConfiguration.setInputNumMappers(configuration, numMappers);
			}
			// The placeholder stays in this string while the lock prefix and WHERE clause are
			// added around it; getSplits substitutes the AMP ids later.
			String splitSql = String.format(SQL_SELECT_AMP_OPERATOR,
											inputFieldNames,
											inputTableName);			
			if(accessLock){
				splitSql = TeradataConnection.addAccessLockToSql(splitSql);
			}
			
			// Append table conditions
			if(!inputTableConditions.isEmpty()) {
				splitSql += " WHERE " + inputTableConditions;
			}
			
			TeradataConfiguration.setInputJobSplitSql(configuration, splitSql);
		}
	}

	@Override
	public void setupSchemaMapping() throws TeradataHadoopException {			
		super.setupSchemaMapping();
	}

	@Override
	public void setupDatabaseEnvironment() throws TeradataHadoopException {
		// Always get data directly from source table, do not need to do pre-processing on source table
	}

	@Override
	public void logConfiguration() throws TeradataHadoopException {			
		super.logConfiguration();
	}
	
	@Override
	public void cleanupDatabaseEnvironment(boolean jobSucceed) throws TeradataHadoopException {
		// Always get data directly from source table, do not need to do pre-processing on source table
	}

	@Override
	public RecordReader<?, ?> createRecordReader(InputSplit split, TaskAttemptContext context) throws IOException, InterruptedException {
		return super.createRecordReader(split, context);
	}

	/**
	 * Reads the mapper count, AMP count and split SQL stored by validateConfiguration; each split
	 * also gets up to SPLIT_LOCATIONS_MAX distinct active hosts as locality hints.
	 */
	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException  {
		List<InputSplit> splits = new ArrayList<InputSplit>();
		int numAmps = TeradataConfiguration.getInputJobNumAmps(context.getConfiguration());
		String[] locations = HadoopConfigurationUtils.getAllActiveHosts(context);
		int numMappers= TeradataConfiguration.getInputNumMappers(context.getConfiguration());
		String splitSql= TeradataConfiguration.getInputJobSplitSql(context.getConfiguration());
		
		
		// One split carries the whole stored query unchanged.
		if(numMappers == 1) {
			TeradataInputSplit split = new TeradataInputSplit(splitSql);
			split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
			splits.add(split);
		}
		else {
			// For each mapper(if mapper number is smaller than Amp number), each Amp scan will cover k Amps 
			// (k = floor(numAmps/numMappers))		
			if(numAmps == numMappers) {
				for(int i = 0; i < numMappers; ++i) {
					String inputSplitSql = splitSql.replace(KEYWORD_REPLACE_EXP, String.valueOf(i));
					TeradataInputSplit split = new TeradataInputSplit(inputSplitSql);
					split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
					splits.add(split);
				}
			}else {
				// For each mapper, one Amp scan will be rounded up by 1, k = floor(numAmps/numMappers) + 1
				int remainder = numAmps % numMappers; // (numAmps%numMappers) mappers to cover k Amps
				int range = numAmps / numMappers;
				int currAmpPos = 0;
				
				StringBuilder builder = new StringBuilder();
				for(int i = 0; i < numMappers; ++i) {
					builder.setLength(0);
					
					for(int j = 0; j < range; ++j) {
						builder.append(currAmpPos + j);
						builder.append(",");
					}
					currAmpPos += range;
					
					// Each of the first remainder mappers takes one extra AMP, written where the
					// inner loop left its trailing comma.
					if(i < remainder) {
						builder.append(currAmpPos);
						++currAmpPos;
					}else {
						// Every other mapper has its trailing comma trimmed instead, leaving
						// exactly range ids.
						builder.setLength(builder.length() - 1);	
					}
					
					String amps = builder.toString();
					String inputSplitSql = splitSql.replace(KEYWORD_REPLACE_EXP, amps);
					TeradataInputSplit split = new TeradataInputSplit(inputSplitSql);
					split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
					splits.add(split);
				}
			}
		}
		
		return splits;
	}
}
