/*
 * Prepares a MapReduce export whose source is either a Hive table or a list of file paths.
 * beforeJob reads the source settings from the job configuration, fills in defaults, rejects
 * missing or conflicting options with coded exceptions, and sets the job's input paths. In table
 * mode those paths come from the metastore's partition or table locations, otherwise from the
 * given paths. validateConfiguration separately limits the file format, and the class getters
 * supply the Hive export mapper, the combine-file input format and a LongWritable key whenever
 * none was set.
 */
package com.pribedex.hive.job;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.job.TeradataExportJob;
import com.pribedex.hadoop.utils.HadoopConfigurationUtils;
import com.pribedex.hadoop.utils.TeradataStringUtils;
import com.pribedex.hive.exception.TeradataHiveConfigException;
import com.pribedex.hive.exception.TeradataHiveException;
import com.pribedex.hive.exception.TeradataHiveMetaException;
import com.pribedex.hive.mapreduce.TeradataHiveCombineFileInputFormat;
import com.pribedex.hive.mapreduce.TeradataHiveExportMapper;
import com.pribedex.hive.utils.TeradataHiveUtils;

import java.io.IOException;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.NoSuchObjectException;
import org.apache.hadoop.hive.metastore.api.Partition;
import org.apache.hadoop.hive.metastore.api.UnknownDBException;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.thrift.TException;

public class TeradataHiveExportJob extends TeradataExportJob {
    public TeradataHiveExportJob(Job job) {
        super(job);
    }

    /**
     * Runs the base checks first, then resolves the source into input paths. A metastore client is
     * opened only in table mode and is always closed in the finally block. Coded exceptions thrown
     * inside the try are not caught here and reach the caller unchanged.
     */
    @Override
    public void beforeJob() throws TeradataHadoopException {
        super.beforeJob();
        String databaseName;
        String tableName;
        String sourceTablePaths;
        String sourceTableSchema;
        String sourcePartitionSchema;
        HiveMetaStoreClient client = null;

        try {
            Configuration configuration = mapreduceJob.getConfiguration();
            databaseName = TeradataConfiguration.getOutputSourceDatabase(configuration);
            tableName = TeradataConfiguration.getOutputSourceTable(configuration);
            sourceTablePaths = TeradataConfiguration.getOutputSourcePaths(configuration);
            sourceTableSchema = TeradataConfiguration.getOutputSourceTableSchema(configuration);

            // An empty database name becomes "default" and is written back, so later readers of
            // the configuration see the same value.
            if (databaseName.isEmpty()) {
                databaseName = "default"; // use the default database name
                TeradataConfiguration.setOutputSourceDatabase(configuration, databaseName);
            }

            if (tableName.isEmpty()) {
                // Path mode: if no explicit paths are given, fall back to the standard
                // mapred.input.dir setting, and fail with 23001 only when both are empty.
                if (sourceTablePaths.isEmpty()) {
                    // use the default input format path
                    sourceTablePaths = configuration.get("mapred.input.dir", "");
                    if (sourceTablePaths.isEmpty()) {
                        throw new TeradataHiveConfigException(23001);
                    }

                    // set table paths to the value of default input format path
                    TeradataConfiguration.setOutputSourcePaths(configuration, sourceTablePaths);

                    // Without a table there is no metastore to supply columns, so both path
                    // sub-cases require a schema (23002).
                    if (sourceTableSchema.isEmpty()) {
                        throw new TeradataHiveConfigException(23002);
                    }
                } else {
                    if (sourceTableSchema.isEmpty()) {
                        throw new TeradataHiveConfigException(23002);
                    }
                }
            } else {
                // A table excludes every path source, including one set through mapred.input.dir,
                // so either kind of path gives 23000.
                if (!sourceTablePaths.isEmpty() || !configuration.get("mapred.input.dir", "").isEmpty()) {
                    throw new TeradataHiveConfigException(23000);
                }
            }

            if (!tableName.isEmpty()) {
                // The HiveConf is layered on the job configuration, and loadHiveConf is applied
                // before the client is built so the client sees its settings.
                HiveConf hiveConf = new HiveConf(configuration, TeradataHiveExportJob.class);
                TeradataHiveUtils.loadHiveConf(hiveConf);
                client = new HiveMetaStoreClient(hiveConf, null);
                boolean tableExisted = client.tableExists(databaseName, tableName);

                if (!tableExisted)
                    throw new TeradataHiveException(25000);

                // In table mode the schema comes from the metastore, so a user-supplied one is
                // rejected with 23005.
                if (!TeradataStringUtils.isEmpty(sourceTableSchema))
                    throw new TeradataHiveConfigException(23005);

                StringBuilder allPaths = new StringBuilder();
                // All partitions are listed (-1: no limit) and added to the input.
                List<Partition> partitions = client.listPartitions(databaseName, tableName, (short)-1);
                // Partitioned table: the schema is copied into the configuration and each
                // partition location is joined with commas. For example, locations /w/p=1 and
                // /w/p=2 give "/w/p=1,/w/p=2,".
                if (partitions.size() > 0) {
                    TeradataHiveUtils.setHiveSchemaToOutputSourceTable(configuration, databaseName, tableName, client);
                    for (Partition partition : partitions) {
                        allPaths.append(partition.getSd().getLocation());
                        allPaths.append(",");
                    }
                    // This drops that trailing comma; it cannot underflow, because the list is
                    // non-empty so at least one comma was appended.
                    allPaths.deleteCharAt(allPaths.length() - 1);
                    FileInputFormat.setInputPaths(mapreduceJob, allPaths.toString());
                } else {
                    // Unpartitioned table: the returned string is used as the table's location,
                    // and it must exist on its file system, otherwise 25006 is thrown.
                    String path = TeradataHiveUtils.setHiveSchemaToOutputSourceTable(configuration, databaseName, tableName, client);
                    Path tablePath = new Path(path);
                    FileSystem fs = FileSystem.get(tablePath.toUri(), configuration);
                    if (!fs.exists(tablePath) )
                        throw new TeradataHiveConfigException(25006);

                    FileInputFormat.setInputPaths(mapreduceJob,path);
                }
            } else {
                // Path mode still needs a schema; 23003 is raised if it is empty here.
                if (TeradataStringUtils.isEmpty(sourceTableSchema))
                    throw new TeradataHiveConfigException(23003);
                // The comma-separated paths are expanded by getAllFilePaths before being set as
                // input.
                String[] paths = TeradataConfiguration.getOutputSourcePaths(configuration).split(",");
                String allPaths = HadoopConfigurationUtils.getAllFilePaths(configuration,paths);
                FileInputFormat.setInputPaths(mapreduceJob,allPaths);
            }

            mapreduceJob.setJarByClass(TeradataHiveExportJob.class);

            // The schemas are re-read from the configuration because in table mode the local
            // sourceTableSchema is known to be empty. Field names are checked only when some are
            // given.
            String[] sourceFieldNames = TeradataConfiguration.getOutputSourceFieldNamesArray(configuration);
            if (sourceFieldNames.length > 0) {
                sourceTableSchema = TeradataConfiguration.getOutputSourceTableSchema(configuration);
                sourcePartitionSchema = TeradataConfiguration.getOutputSourcePartitionSchema(configuration);
                TeradataHiveUtils.checkFieldNamesInSchema(sourceFieldNames, sourceTableSchema, sourcePartitionSchema);
            }
        } catch (IOException e) {
            // Catch clauses are ordered so that the Thrift metastore exceptions, which extend
            // TException, come before the TException catch.
            throw new TeradataHadoopException(e.getMessage(), e);
        } catch (MetaException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } catch (UnknownDBException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } catch (NoSuchObjectException e) {
            // A missing table at the metastore is reported with the same code 25000 as a failed
            // tableExists check.
            throw new TeradataHiveException(25000);
        } catch (TException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    @Override
    public void validateConfiguration() throws TeradataHadoopException {
        super.validateConfiguration();
        Configuration configuration = mapreduceJob.getConfiguration();

        // The comparison ignores case, so "ORCFile" or "TEXTFILE" pass; any other value gives
        // 13016.
        String fileFormat = TeradataConfiguration.getOutputFileFormat(configuration);
        if (!fileFormat.equalsIgnoreCase("textfile") && !fileFormat.equalsIgnoreCase("rcfile")
             && !fileFormat.equalsIgnoreCase("orcfile") && !fileFormat.equalsIgnoreCase("sequencefile")) {

                throw new TeradataHadoopConfigException(13016);
        }
    }

    @Override
    public Class<? extends Object> getOutputKeyClass() {
        // These getters lazily set the default and cache it in the inherited field; a value
        // assigned earlier is kept and returned as is.
        return outputKeyClass == null ? outputKeyClass = LongWritable.class : outputKeyClass;
    }

    @Override
    public Class<? extends Mapper> getMapperClass() {
        return mapperClass == null ? mapperClass = TeradataHiveExportMapper.class : mapperClass;
    }

    @Override
    public Class<? extends InputFormat> getInputFormatClass() {
        return inputFormatClass == null ? inputFormatClass = TeradataHiveCombineFileInputFormat.class : inputFormatClass;
    }
}
