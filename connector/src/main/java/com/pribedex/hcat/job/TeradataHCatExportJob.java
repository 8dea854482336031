/*
 * Configures a MapReduce export that reads a Hive table through HCatalog. beforeJob loads the Hive
 * settings, resolves the database and table, registers them with HCatInputFormat and stores the
 * table schema as JSON in the configuration. validateConfiguration checks the file format and
 * source table. The getters default the mapper and input format to the HCat export classes unless
 * a class is already set.
 */
package com.pribedex.hcat.job;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.job.TeradataExportJob;
import com.pribedex.hadoop.utils.TeradataStringUtils;
import com.pribedex.hcat.exception.TeradataHCatConfigException;
import com.pribedex.hcat.exception.TeradataHCatException;
import com.pribedex.hcat.mapreduce.TeradataCombineHCatInputFormat;
import com.pribedex.hcat.mapreduce.TeradataHCatExportMapper;
import com.pribedex.hcat.utils.TeradataHCatSchemaUtils;
import com.pribedex.hive.utils.TeradataHiveUtils;

import java.io.IOException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hcatalog.data.schema.HCatSchema;
import org.apache.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hcatalog.mapreduce.InputJobInfo;

public class TeradataHCatExportJob extends TeradataExportJob {
	
	public TeradataHCatExportJob(Job job) {
		super(job);
	}
	
	@Override
	public void beforeJob() throws TeradataHadoopException {
		super.beforeJob();
		
		try {
			Configuration conf = mapreduceJob.getConfiguration();
			
			// load hive configurations
			TeradataHiveUtils.loadHiveConf(conf);
			
			String database = TeradataConfiguration.getOutputSourceDatabase(conf);
			// An empty database name falls back to Hive's "default" database.
			if (database.isEmpty()) {
				database = "default";
			}
			
			String tableName = TeradataConfiguration.getOutputSourceTable(conf);
			// Checked before InputJobInfo is created so that a missing table is reported with code
			// 33001.
			if (TeradataStringUtils.isEmpty(tableName)) {
				throw new TeradataHCatConfigException(TeradataHCatException.ErrorCode.OUTPUT_SOURCE_TABLE_MISSING);
			}
			
			// A null filter passes no partition filter, so no partitions are excluded.
			InputJobInfo jobInfo = InputJobInfo.create(database, tableName, null);
			
			// set input job info at hcat input format
			HCatInputFormat.setInput(mapreduceJob, jobInfo);
			
			// This must follow setInput, because the schema is read from the job info that
			// setInput stored.
			HCatSchema hcatSchema = HCatInputFormat.getTableSchema(mapreduceJob);
			
			String sourceTableSchemaText = TeradataHCatSchemaUtils.getHCatSchemaJson(hcatSchema);
			
			TeradataConfiguration.setOutputSourceTableSchema(conf, sourceTableSchemaText);
			
			mapreduceJob.setJarByClass(TeradataHCatExportJob.class);
			
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}
	
	@Override
	public void validateConfiguration() throws TeradataHadoopException {
		super.validateConfiguration();
		
		Configuration conf = mapreduceJob.getConfiguration();
		
		String fileFormat = TeradataConfiguration.getOutputFileFormat(conf);
		
		// The format is compared case-insensitively, so "TextFile" passes while any other value,
		// such as "parquet", fails with 13016.
		if (!fileFormat.equalsIgnoreCase("textfile") && 
			!fileFormat.equalsIgnoreCase("rcfile") &&
			!fileFormat.equalsIgnoreCase("orcfile") &&
			!fileFormat.equalsIgnoreCase("sequencefile")) {
			throw new TeradataHadoopConfigException(13016);
		}
		
		String sourceTable = TeradataConfiguration.getOutputSourceTable(conf);
		
		if (sourceTable.isEmpty()) {
			throw new TeradataHadoopConfigException(13006);
		}
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Class<? extends Mapper> getMapperClass() {
        // A mapper class already set on the job is kept, and the HCat export mapper is used only
        // when none is set.
        if (mapperClass == null) {
        	mapperClass = TeradataHCatExportMapper.class;
        }
        return mapperClass;
	}	
	
	@SuppressWarnings({ "unchecked", "rawtypes" }) 
	@Override
	public Class<? extends InputFormat> getInputFormatClass() {
		if (inputFormatClass == null) {
			inputFormatClass = (Class) TeradataCombineHCatInputFormat.class;
	    }
	    return inputFormatClass;
	}
}
