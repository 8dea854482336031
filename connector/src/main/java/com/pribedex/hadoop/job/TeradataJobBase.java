package com.pribedex.hadoop.job;

import com.pribedex.hadoop.exception.TeradataHadoopException;

import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;

/**
 * This class defines and implements the list of methods that will be
 * called to create and run a MapReduce job by the Teradata Map Reduce
 * Connector.
 * User can design their own job based on this class and overwrite methods.
 */
public abstract class TeradataJobBase extends Configured {
	
	/**
	 * These class fields stay null until a setter or a subclass getter fills them. The configure
	 * methods pass whatever the getters return.
	 */
	protected Class<? extends Mapper> mapperClass;

	protected Class<? extends InputFormat> inputFormatClass;

	protected Class<? extends OutputFormat> outputFormatClass;

	protected Class<? extends Object> outputKeyClass;

	protected Class<? extends Object> outputValueClass;
	
	/**
	 * Stays null with the no-arg constructor. setJob must be called before any configure or
	 * beforeJob call, since those dereference it.
	 */
	protected Job mapreduceJob = null;
	
	public TeradataJobBase(){
	}
	
	public TeradataJobBase(Job job){
		mapreduceJob = job;
	}
	
	public abstract void validateConfiguration() throws TeradataHadoopException;
	
	/**
	 * Configure properties related with database, including JDBC, table settings, etc.
	 */
	public void configureDB() throws TeradataHadoopException{
	}
	
	/**
	 * Configure Job input format here
	 * @throws TeradataHadoopException
	 */
	public void configureInputFormat() throws TeradataHadoopException{
		// Goes through the getter so a subclass default, such as the import job's input format,
		// applies.
		mapreduceJob.setInputFormatClass(getInputFormatClass());
	}
	
	
	/**
	 * Configure Job output format here
	 * @throws TeradataHadoopException
	 */
	public void configureOutputFormat() throws TeradataHadoopException{
		mapreduceJob.setOutputFormatClass(getOutputFormatClass());
	}
	
	/**
	 * Configure Job mapper class here
	 * @throws TeradataHadoopException
	 */
	public void configureMapper()throws TeradataHadoopException{
		mapreduceJob.setMapperClass(getMapperClass());
	}
	
	/**
	 * Makes the job map-only: with zero reducers, mapper output goes straight to the output
	 * format. Subclasses that override this should call super.
	 */
	public void beforeJob()  throws TeradataHadoopException{
		mapreduceJob.setOutputKeyClass(getOutputKeyClass());
		mapreduceJob.setOutputValueClass(getOutputValueClass());
		mapreduceJob.setNumReduceTasks(0);
	}
	
	/**
	 * Returns whether the job succeeded. Failures may also surface as a thrown exception.
	 */
	public abstract boolean runJob() throws TeradataHadoopException;  
	
	public void afterJob() throws TeradataHadoopException {
	}
	
	public void cleanupJob(){
		
	}
	
	public Job getJob(){
		return mapreduceJob;
	}
	
	public void setJob(Job job){
		mapreduceJob = job;
	}
	
	public Class<? extends Object> getOutputKeyClass() {
		return outputKeyClass;
	}
	
	public void setOutputKeyClass(Class<? extends Object> keyClass) {
		outputKeyClass = keyClass;
	}
	
	public Class<? extends Object> getOutputValueClass() {
		return outputValueClass;
	}
	
	public void setOutputValueClass(Class<? extends Object> valueClass) {
		outputValueClass = valueClass;
	}
	
	public Class<? extends InputFormat> getInputFormatClass() {
		return inputFormatClass;
	}
	
	public void setInputFormatClass(Class<? extends InputFormat> inputFormatClass) {
		this.inputFormatClass = inputFormatClass;
	}

	public Class<? extends OutputFormat> getOutputFormatClass() {
		return outputFormatClass;
	}
	
	public void setOutputFormatClass(Class<? extends OutputFormat> outputFormatClass) {
		this.outputFormatClass = outputFormatClass;
	}

	public Class<? extends Mapper> getMapperClass() {
		return mapperClass;
	}
	
	public void setMapperClass(Class<? extends Mapper> mapperClass) {
		this.mapperClass = mapperClass;
	}
}
