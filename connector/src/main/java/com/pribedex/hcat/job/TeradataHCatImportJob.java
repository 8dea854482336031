/*
 * Configures a MapReduce import that writes into a Hive table through HCatalog. beforeJob
 * registers the same table for HCat input and output, stores the output table schema as JSON in
 * the configuration, and derives a partition schema from the columns the input schema has beyond
 * the output schema. validateConfiguration checks the file format and target table. The getters
 * default the value class, output format and mapper to HCatRecord, HCatOutputFormat and the HCat
 * import mapper.
 */
package com.pribedex.hcat.job;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.job.TeradataImportJob;
import com.pribedex.hadoop.utils.TeradataStringUtils;
import com.pribedex.hcat.exception.TeradataHCatConfigException;
import com.pribedex.hcat.exception.TeradataHCatException;
import com.pribedex.hcat.mapreduce.TeradataHCatImportMapper;
import com.pribedex.hcat.utils.TeradataHCatSchemaUtils;
import com.pribedex.hive.utils.TeradataHiveUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hcatalog.data.HCatRecord;
import org.apache.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hcatalog.data.schema.HCatSchema;
import org.apache.hcatalog.mapreduce.HCatInputFormat;
import org.apache.hcatalog.mapreduce.HCatOutputFormat;
import org.apache.hcatalog.mapreduce.InputJobInfo;
import org.apache.hcatalog.mapreduce.OutputJobInfo;

public class TeradataHCatImportJob extends TeradataImportJob {
	
	public TeradataHCatImportJob(Job job) {
		super(job);
	}
	
	@Override
	public void beforeJob() throws TeradataHadoopException {
		super.beforeJob();
		
		try {
			Configuration conf = mapreduceJob.getConfiguration();
			
			// load hive configurations
			TeradataHiveUtils.loadHiveConf(conf);
			
			String database = TeradataConfiguration.getInputTargetDatabase(conf);
			// An empty database name falls back to Hive's "default" database.
			if (database.isEmpty()) {
				database = "default";
			}
			
			String table = TeradataConfiguration.getInputTargetTable(conf);
			if (TeradataStringUtils.isEmpty(table)) {
				throw new TeradataHCatConfigException(TeradataHCatException.ErrorCode.INPUT_TARGET_TABLE_MISSING);
			}
			
			// Registering the target table as input lets getTableSchema below return its full
			// column list, which is later compared with the output schema.
			InputJobInfo jobInfo = InputJobInfo.create(database, table, null);

			HCatInputFormat.setInput(mapreduceJob, jobInfo);
			
			HCatSchema inputHCatSchema = HCatInputFormat.getTableSchema(mapreduceJob);
			
			// Output is set on the same database and table, and the schema taken from the input
			// side is set as the output schema.
			HCatOutputFormat.setOutput(mapreduceJob, OutputJobInfo.create(database, table, null));
			HCatOutputFormat.setSchema(mapreduceJob, inputHCatSchema);
			
			// set job jar
			mapreduceJob.setJarByClass(TeradataHCatImportJob.class);
			
			// This must follow setOutput, since it reads the output job info that setOutput
			// stored.
			HCatSchema outputHCatSchema = HCatOutputFormat.getTableSchema(mapreduceJob);
			
			String targetTableSchemaText = TeradataHCatSchemaUtils.getHCatSchemaJson(outputHCatSchema);
			
			TeradataConfiguration.setInputTargetTableSchema(conf, targetTableSchemaText);
			
			// reset the partition schema
			TeradataConfiguration.setInputTargetPartitionSchema(mapreduceJob.getConfiguration(), "");
			
			// Input columns past the output schema's size are treated as partition columns; with 5
			// input columns and 3 output columns, indexes 3 and 4 form the partition schema.
			if (inputHCatSchema.size() > outputHCatSchema.size()) {
				List<HCatFieldSchema> fields = new ArrayList<HCatFieldSchema>();
				
				for (int i = outputHCatSchema.size(); i < inputHCatSchema.size(); i++) {
					fields.add(inputHCatSchema.get(i));
				}
				
				HCatSchema partitionHCatSchema = new HCatSchema(fields);
				
				String partitionSchemaText = TeradataHCatSchemaUtils.getHCatSchemaJson(partitionHCatSchema);
				
				TeradataConfiguration.setInputTargetPartitionSchema(mapreduceJob.getConfiguration(), partitionSchemaText);
				
				String[] fieldNames = TeradataConfiguration.getInputTargetFieldNamesArray(conf);
				// The check runs only when the user listed target field names; an empty list skips
				// it.
				if (fieldNames.length > 0) {
					TeradataHiveUtils.checkFieldNamesContainPartitions(fieldNames, partitionSchemaText);
				}
			}
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
	}
	
	@Override
	public void validateConfiguration() throws TeradataHadoopException {
		super.validateConfiguration();
		
		Configuration conf = mapreduceJob.getConfiguration();
		
		String fileFormat = TeradataConfiguration.getInputFileFormat(conf);
		
		// The format is compared case-insensitively; any other value fails with 12016.
		if (!fileFormat.equalsIgnoreCase("textfile") && 
			!fileFormat.equalsIgnoreCase("rcfile") &&
			!fileFormat.equalsIgnoreCase("orcfile") &&
			!fileFormat.equalsIgnoreCase("sequencefile")) {
			throw new TeradataHadoopConfigException(12016);
		}
		
		String targetTable = TeradataConfiguration.getInputTargetTable(conf);
		
		// A missing target table fails here with 12004, separately from the 32001 check in
		// beforeJob.
		if (targetTable.isEmpty()) {
			throw new TeradataHadoopConfigException(12004);
		}
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Class<? extends Object> getOutputValueClass() {
		// HCatRecord is used as the value class when none is set, matching the HCatOutputFormat
		// default below.
		if (outputValueClass == null) {
			outputValueClass = (Class) HCatRecord.class;
	    }
	    return outputValueClass;
	}
	
	@SuppressWarnings({ "rawtypes", "unchecked" })
	@Override
	public Class<? extends OutputFormat> getOutputFormatClass() {
		if (outputFormatClass == null) {
			outputFormatClass = (Class) HCatOutputFormat.class;
	    }
	    return outputFormatClass;
	}
	
	@SuppressWarnings("rawtypes")
	@Override
	public Class<? extends Mapper> getMapperClass() {
        // A mapper class already set on the job is kept, and the HCat import mapper is used only
        // when none is set.
        if (mapperClass == null) {
        	mapperClass = TeradataHCatImportMapper.class;
        }
        return mapperClass;
	}
}
