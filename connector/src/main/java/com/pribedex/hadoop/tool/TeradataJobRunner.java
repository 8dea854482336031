package com.pribedex.hadoop.tool;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.job.TeradataJobBase;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;

/**
 * <p>TeradataJobRunner launches MapReduce job.</p>
 */
public class TeradataJobRunner {

	/**
	 * Run the import job with the specified configurations.
	 * 
	 * @param configuration	The MapReduce job configuration
	 * @return	0 if the MapReduce job is successful
	 * @throws TeradataHadoopException TeradataHadoopException covers all job exceptions.
	 */
	public static int runImportJobFromConfiguration(Configuration configuration) throws TeradataHadoopException {		
		// Job creation is wrapped so callers only see TeradataHadoopException. The actual work is
		// done by runImportJob.
		Job mapreduceJob;
		try {
			mapreduceJob = new Job(configuration);
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		return runImportJob(mapreduceJob);
	}
	
	/**
	 *
	 * Run the export job with the specified configurations.
	 * 
	 * @param configuration	The MapReduce job configuration 
	 * @return	0 if the MapReduce job is successful
	 * @throws TeradataHadoopException TeradataHadoopException covers all job exceptions.
	 */
	public static int runExportJobFromConfiguration(Configuration configuration) throws TeradataHadoopException {		
		// Same as the import variant, but hands off to runExportJob.
		Job mapreduceJob;
		try {
			mapreduceJob = new Job(configuration);
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		return runExportJob(mapreduceJob);
	}
	
	/**
	 * Run the import job
	 * 
	 * @param job	The MapReduce job
	 * @return	0 if the MapReduce job is successful
	 * @throws TeradataHadoopException TeradataHadoopException covers all job exceptions.
	 */
	public static int runImportJob(Job job) throws TeradataHadoopException {		
		
		Configuration configuration = job.getConfiguration();
		
		// Used when no input job type is set. "hdfs" selects this same class.
		String jobClassName = "com.pribedex.hadoop.job.TeradataHdfsFileImportJob";
		String jobType = TeradataConfiguration.getInputJobType(configuration);

		// Job type matching ignores case. Any other non-null value is a configuration error.
		if(jobType != null) {
			if(jobType.equalsIgnoreCase("hive")) {
				jobClassName = "com.pribedex.hive.job.TeradataHiveImportJob";
			}else if(jobType.equalsIgnoreCase("hcat")) {
				jobClassName = "com.pribedex.hcat.job.TeradataHCatImportJob";
			}else if (jobType.equalsIgnoreCase("hdfs")) {
				jobClassName = "com.pribedex.hadoop.job.TeradataHdfsFileImportJob";
			}else {
				throw new TeradataHadoopConfigException(12002);
			}
		}
		
		Class<?> jobClazz;
		try {
			// Classes are loaded by name, so the hive and hcat job classes only need to be on the
			// classpath when that job type is chosen.
			jobClazz = Class.forName(jobClassName);
		} catch (ClassNotFoundException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		
		Class<?>[] classArgs = new Class[1];
		classArgs[0] = Job.class;
		
		TeradataJobBase tdJob;
		boolean tdJobResult = true;
		try {
			// The chosen class must extend TeradataJobBase and have a public constructor taking a
			// single Job.
			Constructor<?> constructor = jobClazz.getConstructor(classArgs);
			tdJob = (TeradataJobBase) constructor.newInstance(job);
		} catch (NoSuchMethodException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (SecurityException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		
		// Steps run in this fixed order. If any step throws, the rest are skipped, afterJob
		// included, but cleanupJob always runs.
		try {
			// Validate configuration before starting MapReduce job
			tdJob.validateConfiguration();
		
			tdJob.configureInputFormat();
			tdJob.configureOutputFormat();
			tdJob.configureMapper();
			
			tdJob.beforeJob();
			
			tdJobResult = tdJob.runJob();
			
			tdJob.afterJob();
		}finally{
			tdJob.cleanupJob();
		}
		
		// Returns 0 when runJob reports success and 1 when it returns false. Exceptions thrown
		// earlier propagate instead of producing a code.
		return (tdJobResult ? 0 : 1);
	}
	
	/**
	 * Run the export job
	 * @param job	The MapReduce job
	 * @return	0 if the MapReduce job is successful
	 * @throws TeradataHadoopException TeradataHadoopException covers all job exceptions.
	 */
	public static int runExportJob(Job job) throws TeradataHadoopException {
		
		Configuration configuration = job.getConfiguration();
		
		// Used when no output job type is set. "hdfs" selects this same class.
		String jobClassName = "com.pribedex.hadoop.job.TeradataHdfsFileExportJob";
		String jobType = TeradataConfiguration.getOutputJobType(configuration);
		
		if(jobType != null) {
			if(jobType.equalsIgnoreCase("hive")) {
				jobClassName = "com.pribedex.hive.job.TeradataHiveExportJob";
			}else if(jobType.equalsIgnoreCase("hcat")) {
				jobClassName = "com.pribedex.hcat.job.TeradataHCatExportJob";
			}else if (jobType.equalsIgnoreCase("hdfs")){
				jobClassName = "com.pribedex.hadoop.job.TeradataHdfsFileExportJob";
			}else {
				throw new TeradataHadoopConfigException(13002);
			}
		}

		Class<?> jobClazz;
		try {
			jobClazz = Class.forName(jobClassName);
		} catch (ClassNotFoundException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		
		Class<?>[] classArgs = new Class[1];
		classArgs[0] = Job.class;
		
		boolean tdJobResult = true;
		TeradataJobBase tdJob;
		try {
			Constructor<?> constructor = jobClazz.getConstructor(classArgs);
			tdJob = (TeradataJobBase) constructor.newInstance(job);
		} catch (NoSuchMethodException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (SecurityException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (InvocationTargetException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (IllegalAccessException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		} catch (InstantiationException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		
		// Same lifecycle order as import: cleanupJob runs even if validation or the job itself
		// throws.
		try {
			tdJob.validateConfiguration();
			
			tdJob.configureInputFormat();
			tdJob.configureOutputFormat();
			tdJob.configureMapper();
			
			tdJob.beforeJob();
			
			tdJobResult = tdJob.runJob();
			
			tdJob.afterJob();
		} finally {
			tdJob.cleanupJob();
		}

		return (tdJobResult ? 0 : 1);
	}
}
