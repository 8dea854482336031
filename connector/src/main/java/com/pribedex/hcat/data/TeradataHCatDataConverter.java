/*
 * Converts records between HCatalog and the connector's object array form, in both directions. For
 * export, setupOutputMapping reads the partition columns from the serialized HCat job info, builds
 * per-column converters and one reusable TeradataObjectArrayWritable, and convert then rewrites
 * partition values in the incoming record before copying each mapped field through its converter
 * into that writable. For import, setupInputMapping builds converters sized to the target table,
 * and convertToHCatRecord uses them to fill a fresh DefaultHCatRecord. Each convert method depends
 * on its matching setup call having run first, because the converters and counts it loops over are
 * filled there.
 */
package com.pribedex.hcat.data;

import com.pribedex.hadoop.data.TeradataDataConverter;
import com.pribedex.hadoop.datatype.TeradataDataTypeConverter;
import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataTableDesc;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataObjectArrayWritable;
import com.pribedex.hadoop.utils.TeradataSchemaUtils;
import com.pribedex.hive.datatype.TeradataHiveDataType;
import com.pribedex.hive.utils.TeradataHiveSchemaUtils;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hcatalog.common.HCatUtil;
import org.apache.hcatalog.data.DefaultHCatRecord;
import org.apache.hcatalog.data.HCatRecord;
import org.apache.hcatalog.data.schema.HCatFieldSchema;
import org.apache.hcatalog.data.schema.HCatSchema;
import org.apache.hcatalog.mapreduce.InputJobInfo;

public class TeradataHCatDataConverter extends TeradataDataConverter {
	/**
	 * converters for mapped fields
	 */
	protected TeradataDataTypeConverter converters[] = null;
	
	// converters for partition columns
	protected TeradataDataTypeConverter partitionColumnConverters[] = null;
	
	/**
	 * target fields data types
	 */
	protected TeradataHiveDataType targetFieldDataTypes[] = null;
	
	/**
	 * source fields data types
	 */
	protected TeradataHiveDataType sourceFieldDataTypes[] = null;
	
	/**
	 * HCat record to hold target fields
	 */
	protected HCatRecord hcatRecord = null;
	
	/**
	 * helper to know whether partition source table 
	 */
	protected boolean partitioned = false;
	
	/**
	 * Comma-separated "name type" pairs for the source table's partition columns, built in
	 * setupOutputMapping; it stays empty when the table has none.
	 */
	protected String sourcePartitionSchema = null;
	
	/**
	 * Positions of the partition columns in the source table description, index-aligned with
	 * partitionColumnConverters.
	 */
	protected int sourcePartitionMapping[] = null;
	
	protected int sourcePartitionCount = 0;
	
	protected String targetPartitionSchema = null;
	
	/**
	 * Partition index of target table based on given field names
	 */
	protected int targetPartitionMapping[] = null;
	
	protected int targetPartitionCount = 0;
	
	/**
	 * Number of input converters, which is the number of fields convertToHCatRecord copies.
	 */
	protected int targetMappedFieldCount = 0;
	
	/**
	 * Width of each DefaultHCatRecord created, which can exceed the mapped field count, so
	 * unmapped positions are left unset.
	 */
	protected int targetSchemaFieldCount = 0;
	
	@Override
	public void setupInputMapping(Configuration conf) throws TeradataHadoopException {
		super.setupInputMapping(conf);
		
		targetPartitionSchema = TeradataConfiguration.getInputTargetPartitionSchema(conf);
		targetPartitionMapping = TeradataSchemaUtils.getTablePartitionMapping(targetTableDescText, targetPartitionSchema);
		targetPartitionCount = targetPartitionMapping.length;
		
		targetFieldDataTypes = TeradataHiveSchemaUtils.lookupHiveDataTypes(targetTableDescText);
		
		targetSchemaFieldCount = targetFieldDataTypes.length;
		
		// create converters
		converters = TeradataHiveSchemaUtils.lookupInputMappingConverters(
				sourceTableDescText, targetTableDescText, 
				sourceFields, targetFields);
		
		targetMappedFieldCount = converters.length;
	}
	
	@Override
	public void setupOutputMapping(Configuration conf) throws TeradataHadoopException {
		super.setupOutputMapping(conf);
		
		// Starting empty means a table with no partition columns leaves partitioned false and
		// skips the partition setup below.
		sourcePartitionSchema = "";
		
		try {
			// Reads the serialized InputJobInfo stored in the configuration under this key and
			// takes the partition columns from its table info.
			String jobInfoString = conf.get("mapreduce.lib.hcat.job.info");
			InputJobInfo job = (InputJobInfo) HCatUtil.deserialize(jobInfoString);
			HCatSchema partitionSchema = job.getTableInfo().getPartitionColumns();
			List<HCatFieldSchema> partitions = partitionSchema.getFields();
			for (HCatFieldSchema partition : partitions) {
				// For partitions dt string and region string this builds ",dt string,region
				// string", and removing the leading comma yields "dt string,region string".
				sourcePartitionSchema += "," + partition.getName() + " " + partition.getTypeString();
			}
			// removing first character
			if (sourcePartitionSchema.length() > 0) {
				sourcePartitionSchema = sourcePartitionSchema.substring(1);
			}
		} catch (IOException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		
		if (sourcePartitionSchema.trim().length() > 0) {
			partitioned = true;
			// create converters for partition columns
			TeradataTableDesc sourceTableDesc = TeradataSchemaUtils.tableDescFromText(sourceTableDescText);
			
			sourcePartitionMapping = TeradataSchemaUtils.getTablePartitionMapping(sourceTableDescText, sourcePartitionSchema);
			partitionColumnConverters = TeradataSchemaUtils.lookupOutputPartitionMappingConverters(sourceTableDesc, sourcePartitionMapping);
			sourcePartitionCount = sourcePartitionMapping.length;
		}
		
		sourceFieldDataTypes = TeradataHiveSchemaUtils.lookupHiveDataTypes(sourceTableDescText);
		
		sourceSchemaFieldCount = sourceFieldDataTypes.length;
		
		// create converters
		converters = TeradataHiveSchemaUtils.lookupOutputMappingConverters(
				sourceTableDescText, targetTableDescText, 
				sourceFields, targetFields);
		
		sourceMappedFieldCount = converters.length;
		
		// The SQL types and scales of the target fields are handed to the writable so it has a
		// JDBC type and scale for each field when a value is null.
		int fieldsTypes[] = TeradataSchemaUtils.lookupFieldsSQLDataTypes(targetTableDescText, targetFields);
		int fieldsScales[] = TeradataSchemaUtils.lookupFieldsSQLDataScales(targetTableDescText, targetFields);
		
		// create object array writable object
		objectArrayWritable = new TeradataObjectArrayWritable(sourceMappedFieldCount);
		objectArrayWritable.setNullJdbcTypes(fieldsTypes);
		objectArrayWritable.setNullJdbcScales(fieldsScales);
	}
	
	/**
	 * Converts an HCat record, including its partition columns if any
	 * @param value
	 * @return Object Array
	 */
	public TeradataObjectArrayWritable convert(HCatRecord value) {
		// Partition values are converted in place in the caller's record, so the mapped-field loop
		// below reads the already converted values.
		if (partitioned) {
			for (int i = 0; i < sourcePartitionMapping.length; i++) {
				int index = sourcePartitionMapping[i];
				value.set(index, partitionColumnConverters[i].convert(value.get(index)));
			}
		}		
		// sourceFieldMapping[i] and targetFieldMapping[i] form a pair; mappings [2,0] and [0,1]
		// copy source field 2 into slot 0 and source field 0 into slot 1.
		for (int i = 0; i < sourceMappedFieldCount; i++) {			
			int sourceMappedIndex = sourceFieldMapping[i];
			int targetMappedIndex = targetFieldMapping[i];
			
			Object convertedObject = converters[i].convert(value.get(sourceMappedIndex));
			
			objectArrayWritable.set(targetMappedIndex, convertedObject);			
		}
		
		return objectArrayWritable;
	}
	
	public HCatRecord convertToHCatRecord(TeradataObjectArrayWritable value) {
		// A new record is built on every call, unlike the writable in convert, so a returned
		// record is not changed by later calls.
		hcatRecord = new DefaultHCatRecord(targetSchemaFieldCount);
		for (int i = 0; i < targetMappedFieldCount; i++) {			
			int sourceMappedIndex = sourceFieldMapping[i];
			int targetMappedIndex = targetFieldMapping[i];
			
			Object convertedObject = converters[i].convert(value.get(sourceMappedIndex));
			
			hcatRecord.set(targetMappedIndex, convertedObject);			
		}
		
		return hcatRecord;
	}
}
