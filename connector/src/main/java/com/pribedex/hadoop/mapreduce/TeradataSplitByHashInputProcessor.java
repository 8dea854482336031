/*
 * Plans a parallel table import that splits rows by the AMP their hash column maps to, using
 * HASHAMP(HASHBUCKET(HASHROW(col))). The planning happens in setupDatabaseEnvironment, which
 * settles the mapper count and picks the split column. That column is the configured one or else
 * the first primary index column. setupDatabaseEnvironment then stores a split SQL that ends in
 * the HASHAMP expression. getSplits reads that SQL back and completes it for each mapper with an
 * equality or a BETWEEN range of AMP numbers. The other overrides delegate to
 * TeradataInputProcessor, except cleanupDatabaseEnvironment, which does nothing.
 */
package com.pribedex.hadoop.mapreduce;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.db.TeradataTableDesc;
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

public class TeradataSplitByHashInputProcessor extends TeradataInputProcessor {
	
	///////////////////////////////
	// Protected Static Final Variables
	///////////////////////////////
	
	protected static final String SQL_SELECT_NOSTAGE_RANGE	= "SELECT %s FROM %s WHERE %s HASHAMP(HASHBUCKET(HASHROW(%s)))";
	/**
	 * Mapper count used when the configuration gives exactly 0.
	 */
	protected static final int NUM_MAPPER_DEFAULT = 20;

	///////////////////////////////
	// Constructors
	///////////////////////////////

	public TeradataSplitByHashInputProcessor(Configuration configuration){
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
	public void validateConfiguration() throws TeradataHadoopException{
		super.validateConfiguration();
	}
	
	@Override
	public void setupSchemaMapping() throws TeradataHadoopException {
		super.setupSchemaMapping();
	}
	
	@Override
	public void setupDatabaseEnvironment() throws TeradataHadoopException{
		// Validate input parameters
		String inputDatabase = TeradataConfiguration.getInputSourceDatabase(configuration);
		String inputTableName = TeradataConfiguration.getInputSourceTable(configuration);
		String inputQuery = TeradataConfiguration.getInputSourceQuery(configuration);
		String inputConditions = TeradataConfiguration.getInputSourceConditions(configuration);
		int numMappers = TeradataConfiguration.getInputNumMappers(configuration);
		int numAmps = TeradataConfiguration.getInputJobNumAmps(configuration);
		boolean accessLock = TeradataConfiguration.getInputAccessLock(configuration);
		
		// An empty table name is rejected before any SQL is built, even when only one mapper will
		// run.
		if(inputTableName.isEmpty()) {
			throw new TeradataHadoopConfigException(12005);
		}
		inputTableName = TeradataConnection.getQuotedEscapedName(inputDatabase, inputTableName);
		
		try {
			// Only exactly 0 selects the default of 20; the stored value is updated so getSplits
			// reads the same count.
			if(numMappers == 0) {
				numMappers = NUM_MAPPER_DEFAULT;
				TeradataConfiguration.setInputNumMappers(configuration, numMappers);
			}
			
			// A single mapper runs the configured source query as is, with no hash predicate.
			if(numMappers == 1) {
				if(accessLock) {
					inputQuery 	= TeradataConnection.addAccessLockToSql(inputQuery);
				}
				TeradataConfiguration.setInputJobSplitSql(configuration, inputQuery);
			}
			else {
				// For multiple map jobs, adjust number of mappers based on total number of Amps
				if(numAmps < numMappers) {
					numMappers = numAmps;
					TeradataConfiguration.setInputNumMappers(configuration, numMappers);
				}

				// Get column names from source table description
				TeradataTableDesc tableDesc = TeradataSchemaUtils.tableDescFromText(TeradataConfiguration.getInputJobSourceTableDesc(configuration));
				
				//	Get table hash column name
				String splitColumn = TeradataConfiguration.getInputSplitByColumn(configuration);
				
				// Without a configured split column, the first primary index column is used; a
				// table that reports no primary index columns is rejected.
				if(splitColumn.isEmpty()) {
					String piColNames[] = connection.getPrimaryIndex(inputTableName);
					if(piColNames.length == 0) {
						throw new TeradataHadoopException(15101);
					}
					
					// By default, we use first primary index column as hash column
					splitColumn = piColNames[0];
				}
				
				//////////////////////////////////////////
				// Get Job Split SQL from input query
				// Example:
				// SELECT * FROM source_table WHERE HASHAMP(HASHBUCKET(HASHROW(empno))) = cnt
				//////////////////////////////////////////				
				if(!inputConditions.isEmpty()) {
					inputConditions = " (" + inputConditions + ") AND ";
				}
				String splitSql = String.format(SQL_SELECT_NOSTAGE_RANGE,
												tableDesc.getColumnsString(),
												inputTableName,
												inputConditions,
												TeradataConnection.getQuotedName(splitColumn));
				
				if(accessLock) {
					splitSql = TeradataConnection.addAccessLockToSql(splitSql);
				}
				TeradataConfiguration.setInputJobSplitSql(configuration, splitSql);
			}
		}catch(SQLException e) {
			throw new TeradataHadoopSQLException(e.getMessage(), e);
		}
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
	 * Completes the stored split SQL into one query per mapper; each split also gets up to
	 * SPLIT_LOCATIONS_MAX distinct active hosts as locality hints.
	 */
	@Override
	public List<InputSplit> getSplits(JobContext context) throws IOException, InterruptedException {
		String[] locations = HadoopConfigurationUtils.getAllActiveHosts(context);
		List<InputSplit> splits = new ArrayList<InputSplit>();
		Configuration conf = context.getConfiguration();
		int numMappers = TeradataConfiguration.getInputNumMappers(conf);
		String splitSql = TeradataConfiguration.getInputJobSplitSql(conf);
		
		// Use whole source select sql as the split sql
		if(numMappers == 1) {
			TeradataInputSplit split = new TeradataInputSplit(splitSql);
			split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
			splits.add(split);
		}
		else {
			int numAmps= TeradataConfiguration.getInputJobNumAmps(conf);
			int ampRange = numAmps / numMappers;
			int remainder = numAmps % numMappers; // (numAmps%numMappers) mappers to cover k Amps 
			
			// One AMP per mapper: split i filters on HASHAMP(...) = i.
			if(numAmps == numMappers) {
				for(int i = 0; i < numMappers; ++i) {
					String inputSplitSql = splitSql + " = " + i;
					TeradataInputSplit split = new TeradataInputSplit(inputSplitSql);
					split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
					splits.add(split);
				}
			}
			else {
				// Worked case, 10 AMPs over 4 mappers: ampRange 2 and remainder 2 give the ranges
				// 0-2, 3-5 and 6-7, and the final statement adds 8-9. BETWEEN is inclusive, so the
				// first remainder ranges span ampRange+1 AMPs and the rest span ampRange.
				int currAmpId = 0;
				for(int i = 1; i <= remainder; ++i) {
					String inputSplitSql = splitSql + " BETWEEN " + currAmpId + " AND " + String.valueOf(currAmpId + ampRange);
					TeradataInputSplit split = new TeradataInputSplit(inputSplitSql);
					split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
					splits.add(split);
					
					currAmpId = currAmpId + ampRange + 1;
				}
				
				// Middle mappers take exactly ampRange AMPs; this loop runs numMappers-remainder-1
				// times because the last range is built separately below.
				for(int i = remainder+1; i < numMappers; ++i) {
					String inputSplitSql = splitSql + " BETWEEN " + currAmpId + " AND " + String.valueOf(currAmpId + ampRange - 1);
					TeradataInputSplit split = new TeradataInputSplit(inputSplitSql);
					split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
					splits.add(split);
					currAmpId += ampRange;
				}
				
				// The last range always ends at numAmps-1, so the highest AMP is covered; with 8
				// AMPs over 4 mappers (remainder 0) the ranges are 0-1, 2-3, 4-5 and 6-7.
				String inputSplitSql = splitSql + " BETWEEN " + currAmpId + " AND " + String.valueOf(numAmps - 1);
				TeradataInputSplit split = new TeradataInputSplit(inputSplitSql);
				split.setLocations(HadoopConfigurationUtils.selectUniqueActiveHosts(locations, SPLIT_LOCATIONS_MAX));
				splits.add(split);
			}
		}
		
		return splits;
	}
}
