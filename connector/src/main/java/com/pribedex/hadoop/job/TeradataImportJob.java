/*
 * Configures and runs a map-only import from Teradata. validateConfiguration rejects a
 * non-positive mapper count or a target type other than hive, hcat or hdfs. beforeJob points
 * TeradataInputFormat at either a free-form source query or a table with conditions, ordering and
 * fields. runJob then drives the input processor through setup, run and cleanup, and the output
 * key and input format classes fall back to defaults when unset.
 */
package com.pribedex.hadoop.job;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataInputFormat;
import com.pribedex.hadoop.mapreduce.TeradataInputProcessor;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;

/**
 * Implementation of the import job
 */
public class TeradataImportJob extends TeradataJobBase {

	public TeradataImportJob(Job job) {
		super(job);
	}
	public TeradataImportJob(){
	}

    @Override
    public void validateConfiguration() throws TeradataHadoopException {

        Configuration configuration = mapreduceJob.getConfiguration();

        String jobType = TeradataConfiguration.getInputJobType(configuration);
        int mapperNum = TeradataConfiguration.getInputNumMappers(configuration);

        // The mapper count is checked first, so a bad count reports 12019 even when the job type
        // is also invalid.
        if(mapperNum <= 0){
            throw new TeradataHadoopConfigException(12019);
        }

        // Case is ignored, so "HDFS" or "Hive" pass; any other value fails with 12002.
        if (!jobType.equalsIgnoreCase("hive") && !jobType.equalsIgnoreCase("hcat") && !jobType.equalsIgnoreCase("hdfs")) {
            throw new TeradataHadoopConfigException(12002);
        }
    }

	@Override
    public void beforeJob() throws TeradataHadoopException {
		
		// The base step sets output key and value classes and zero reduce tasks, so the import
		// stays map-only; the key class comes from the overridden getter below.
		super.beforeJob();
		
        Configuration configuration = mapreduceJob.getConfiguration();

        // configure input format
        if (TeradataConfiguration.getInputSourceQuery(configuration).length() > 0) {

        	//if query is defined use it instead
            TeradataInputFormat.setInput(mapreduceJob, TeradataObjectArrayWritable.class,
	            TeradataConfiguration.getInputSourceQuery(configuration),
	            TeradataConfiguration.getInputSourceCountQuery(configuration));
        } else {
            
        	// Reached only when no source query is given, so a table name is then required.
        	if(TeradataConfiguration.getInputSourceTable(configuration).isEmpty()){
                throw new TeradataHadoopConfigException(12007);
            }
        	
        	String[] fieldNames = TeradataConfiguration.getInputSourceFieldNamesArray(configuration);
        	
	        TeradataInputFormat.setInput(mapreduceJob, 
	        	TeradataObjectArrayWritable.class, 
	        	TeradataConfiguration.getInputSourceTable(configuration),
	            TeradataConfiguration.getInputSourceConditions(configuration),
	            TeradataConfiguration.getInputSourceOrderBy(configuration),
	            fieldNames);
        }
        
        configuration.setClass("record.reader.class", TeradataObjectArrayWritable.class, TeradataObjectArrayWritable.class);
    }
	
    @Override
    public boolean runJob() throws TeradataHadoopException {
    	
    	boolean success = false;
    	TeradataHadoopException jobException = null;
    	
    	Configuration configuration = mapreduceJob.getConfiguration();
    	
    	// get input processor
    	TeradataInputProcessor inputProcessor = TeradataInputFormat.getInputProcessor(configuration);
    	
    	// run job setup
    	inputProcessor.setup();
    	
    	// run the processor
    	try{
	    	// A failure here is held instead of thrown, so cleanup below still runs.
	    	success = inputProcessor.run(mapreduceJob);
    	}catch(TeradataHadoopException e){
    		success = false;
    		jobException = e;
    	}
    	
    	// run job cleanup
    	try{
	    	// Cleanup runs after run and is told whether it succeeded; a cleanup failure also
	    	// marks the job failed.
	    	inputProcessor.cleanup(success);
    	}catch(TeradataHadoopException e){
    		success = false;
			// The first exception wins: if run already failed, a later cleanup error is dropped
			// and the run error is rethrown.
			if(jobException==null){
				jobException = e;
			}
    	}finally{
    		// after everything is done, if exception occurs, throw it
    		if(jobException != null){
    			throw jobException;
    		}
    	}
    	
    	return success;
    }

	@Override
	public Class<? extends Object> getOutputKeyClass() {
		// Unless a caller set a key class, the import emits LongWritable keys.
		if(outputKeyClass == null){
			outputKeyClass = LongWritable.class;
		}
		return outputKeyClass;
	}

	@Override
	public Class<? extends InputFormat> getInputFormatClass() {
		// Unless a caller set one, TeradataInputFormat is used, matching the setInput calls in
		// beforeJob.
		if(inputFormatClass == null){
			inputFormatClass = TeradataInputFormat.class;
		}
		return inputFormatClass;
	}

}
