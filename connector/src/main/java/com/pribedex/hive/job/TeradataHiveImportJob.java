/*
 * Runs an import as a MapReduce job that writes rows to a file system path and, when a target
 * table is given, registers that output with Hive. beforeJob requires exactly one of target table
 * or target paths, defaults the database, and picks a temporary path under the user's home
 * directory when only a table is given. It then takes the schema from the metastore or the
 * configuration and checks field and partition names against it. The job configuration carries
 * state between phases: database, target paths and schema written in beforeJob are read back by
 * the output path setup and by afterJob. afterJob creates the table if absent, then adds
 * partitions or loads the data.
 */
package com.pribedex.hive.job;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.exception.TeradataHadoopConfigException;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.job.TeradataImportJob;
import com.pribedex.hadoop.mapreduce.TeradataInputFormat;
import com.pribedex.hadoop.mapreduce.TeradataInputProcessor;
import com.pribedex.hive.data.TeradataHiveRecord;
import com.pribedex.hive.exception.TeradataHiveConfigException;
import com.pribedex.hive.exception.TeradataHiveException;
import com.pribedex.hive.exception.TeradataHiveMetaException;
import com.pribedex.hive.mapreduce.TeradataHiveImportMapper;
import com.pribedex.hive.mapreduce.TeradataHiveOutputFormat;
import com.pribedex.hive.utils.TeradataHiveUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.security.auth.login.LoginException;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.hive.conf.HiveConf;
import org.apache.hadoop.hive.metastore.HiveMetaStoreClient;
import org.apache.hadoop.hive.metastore.api.MetaException;
import org.apache.hadoop.hive.metastore.api.UnknownDBException;
import org.apache.hadoop.hive.shims.ShimLoader;
import org.apache.hadoop.io.NullWritable;
import org.apache.hadoop.io.Text;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.thrift.TException;

/**
 * TeradataHiveImport MR job: the source data is written into a file system path, and when a target
 * Hive table is given, the table is created if needed and the data is loaded or added as partitions.
 *
 * <ul>
 * <li>Either a target table or target paths must be set, but not both, otherwise throw exception</li>
 * <li>If the target database is not set, it defaults to "default"</li>
 * <li>Check the file storage format is correct or not, if not, throw exception</li>
 * </ul>
 */
public class TeradataHiveImportJob extends TeradataImportJob {

    public TeradataHiveImportJob(Job mapreduceJob) {
        super(mapreduceJob);
    }

    @Override
    public void beforeJob() throws TeradataHadoopException {
        super.beforeJob();

        // Declared outside the try so the finally block can close it whichever branch or exception
        // ends the method.
        HiveMetaStoreClient hiveMetaStoreClient = null;
        try {
            Configuration conf = mapreduceJob.getConfiguration();

            // hh is the 12-hour clock and no date is included, so names repeat across runs and
            // across the two halves of a day; 14:05:09 and 02:05:09 both give "020509". The
            // existence check below guards against this.
            SimpleDateFormat sdf = new SimpleDateFormat("hhmmss");

            HiveConf hiveConf = new HiveConf(conf, TeradataHiveImportJob.class);
            String targetDatabase = TeradataConfiguration.getInputTargetDatabase(conf);
            String targetTable = TeradataConfiguration.getInputTargetTable(conf);
            String targetPaths = TeradataConfiguration.getInputTargetPaths(conf);

            //If target database is empty, then set it as default
            if (targetDatabase.isEmpty()) {
                // Written back to the configuration because afterJob reads the database from
                // there, not from this local variable.
                targetDatabase = "default";
                TeradataConfiguration.setInputTargetDatabase(conf, targetDatabase);
            }

            //If target table and target paths are all empty, then throw exception
            if (targetTable.isEmpty() && targetPaths.isEmpty()) {
                throw new TeradataHiveConfigException(22001);
            }

            //If target table and target paths are all set which we want to avoid, then throw exception
            if (!targetTable.isEmpty() && !targetPaths.isEmpty()) {
                throw new TeradataHiveConfigException(22000);
            }

            //If target table is set but the target paths are not set
            if (!targetTable.isEmpty() && targetPaths.isEmpty()) {
                // The short name of the user resolved from the Hive configuration names the home
                // directory, so user "etl" gives "/user/etl".
                UserGroupInformation ugi = ShimLoader.getHadoopShims().getUGIForConf(hiveConf);
                String currentUserName = ugi.getShortUserName();
                String hdfsPath = "/user/"+ currentUserName;

                FileSystem fs = FileSystem.get(conf);
                if (!fs.exists(new Path(hdfsPath))) {
                    // Fails with 25008 before any temporary path is chosen when the home directory
                    // is absent from the default file system.
                    throw new TeradataHiveException(25008);
                } else {
                    String tempTargetPaths = hdfsPath + "/temp_" + sdf.format(new Date());
                    if (fs.exists(new Path(tempTargetPaths))) {
                        Long randomNumberLong = TeradataHiveUtils.getRandomNumber();
                        // A taken name gets a random suffix, e.g. "temp_020509" becomes
                        // "temp_020509_" followed by the number from getRandomNumber.
                        tempTargetPaths += "_" + randomNumberLong.toString();
                    }
                    // Stored in the configuration; setOutputPath below reads this path back as the job
                    // output path.
                    TeradataConfiguration.setInputTargetPaths(conf, tempTargetPaths);
                }
            }

            if (!targetTable.isEmpty()) {
                // hiveConf is passed to loadHiveConf before the client is built from that same
                // object.
                TeradataHiveUtils.loadHiveConf(hiveConf);
                // The second argument is the metastore hook loader; none is supplied.
                hiveMetaStoreClient = new HiveMetaStoreClient(hiveConf,  null);

                // This existence check is only for setup; the client is closed in the finally
                // block and afterJob opens a new one and checks again.
                boolean tableExisted = hiveMetaStoreClient.tableExists(targetDatabase, targetTable);

                if (tableExisted) {
                    String targetSchema = TeradataConfiguration.getInputTargetTableSchema(conf);
                    if (!targetSchema.isEmpty()) {
                        // An existing table must not also be given a schema in the configuration;
                        // its columns come only from the metastore, else error 22008.
                        throw new TeradataHiveConfigException(22008);
                    }

                    // Copies the metastore schema into the configuration; it is read back below,
                    // so the later field and partition checks run against the existing table's
                    // columns.
                    TeradataHiveUtils.setHiveSchemaToInputTargetTable(conf, targetDatabase, targetTable, hiveMetaStoreClient);
                } else {
                    String targetSchema = TeradataConfiguration.getInputTargetTableSchema(conf);
                    if (targetSchema.isEmpty()) {
                        // A table that does not exist yet needs a user schema to be created from
                        // in afterJob, else error 22002.
                        throw new TeradataHiveConfigException(22002);
                    }
                }
            } else {
                String targetSchema = TeradataConfiguration.getInputTargetTableSchema(conf);
                if (targetSchema.isEmpty()) {
                    // Writing only to target paths also requires a schema, with the same code
                    // 22002.
                    throw new TeradataHiveConfigException(22002);
                }
            }

            // At this point the value is either the user's target paths or the temporary path set
            // above.
            FileOutputFormat.setOutputPath(mapreduceJob, new Path(TeradataConfiguration.getInputTargetPaths(conf)));

            mapreduceJob.setJarByClass(TeradataHiveImportJob.class);

            String[] targetFieldNames = TeradataConfiguration.getInputTargetFieldNamesArray(conf);
            String partitionSchema = TeradataConfiguration.getInputTargetPartitionSchema(conf);
            // Read only after the metastore lookup so that an existing table's schema is used.
            String targetHiveSchema = TeradataConfiguration.getInputTargetTableSchema(conf);

            // Partition names are checked only when a partition schema is configured.
            if (partitionSchema.length() > 0) {
                TeradataHiveUtils.checkPartitionNamesInSchema(targetHiveSchema, partitionSchema);
            }

            if (targetFieldNames.length > 0) {
                // Both checks run only when target field names are given; with none, no field
                // check is made.
                TeradataHiveUtils.checkFieldNamesInSchema(targetFieldNames, targetHiveSchema, partitionSchema);
                TeradataHiveUtils.checkFieldNamesContainPartitions(targetFieldNames, partitionSchema);
            }
        } catch (MetaException e) {
            // Metastore failures and the login failure are rethrown as TeradataHiveMetaException
            // with the original as cause; IOException becomes TeradataHadoopException.
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } catch (UnknownDBException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } catch (TException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } catch (IOException e) {
            throw new TeradataHadoopException(e.getMessage(), e);
        } catch (LoginException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } finally {
            // Null when no target table was set or when a failure came before the client was
            // built.
            if (hiveMetaStoreClient != null) {
            	hiveMetaStoreClient.close();
                hiveMetaStoreClient = null;
            }
        }
    }

    @Override
    public void validateConfiguration() throws TeradataHadoopException {
        // The parent's checks run first; this method adds only the file format check.
        super.validateConfiguration();

        Configuration conf = mapreduceJob.getConfiguration();

        String fileFormat = TeradataConfiguration.getInputFileFormat(conf);
        // Case-insensitive match against four names, so "ORCFile" passes and "parquet" throws
        // 12016.
        if (!fileFormat.equalsIgnoreCase("textfile")
                && !fileFormat.equalsIgnoreCase("rcfile")
                && !fileFormat.equalsIgnoreCase("orcfile")
                && !fileFormat.equalsIgnoreCase("sequencefile")){
            throw new TeradataHadoopConfigException(12016);
        }
    }

    @Override
    public Class<? extends Object> getOutputKeyClass() {
        // Keeps a key class already set and otherwise defaults to NullWritable.
        if (outputKeyClass == null)
            outputKeyClass = NullWritable.class;

        return outputKeyClass;
    }

    @Override
    public Class<? extends Object> getOutputValueClass() {
        // Unlike the other class getters this is not cached; it is recomputed from the format on
        // each call, giving Text for "sequencefile" in any case and TeradataHiveRecord for every
        // other format.
        String fileFormat = TeradataConfiguration.getInputFileFormat(mapreduceJob.getConfiguration());
        if (fileFormat.equalsIgnoreCase("sequencefile"))
        {
            return Text.class;
        } else {
            return TeradataHiveRecord.class;
        }
    }

    @Override
    public Class<? extends Mapper> getMapperClass() {
        // A mapper class already set is kept; otherwise TeradataHiveImportMapper is used.
        if (mapperClass == null)
            mapperClass = TeradataHiveImportMapper.class;

        return mapperClass;
    }

    @Override
    public Class<? extends OutputFormat> getOutputFormatClass() {
        // A class already set is kept; otherwise TeradataHiveOutputFormat is used.
        if (outputFormatClass == null)
            outputFormatClass = TeradataHiveOutputFormat.class;

        return outputFormatClass;
    }

    @Override
    public boolean runJob() throws TeradataHadoopException {
        boolean jobSucceed = false;
        TeradataHadoopException te = null;
        Configuration conf = mapreduceJob.getConfiguration();

        TeradataInputProcessor inputProcessor = TeradataInputFormat.getInputProcessor(conf);
        // setup runs outside the try, so an exception from it propagates at once and cleanup is
        // not called.
        inputProcessor.setup();
        try {
            jobSucceed = inputProcessor.run(mapreduceJob);
        } catch (Exception e) {
            jobSucceed = false;
            // Stored rather than thrown so cleanup still runs; cleanup then receives false.
            te = new TeradataHadoopException(e.getMessage(), e);
        }

        try {
            inputProcessor.cleanup(jobSucceed);
        } catch (TeradataHadoopException e) {
            jobSucceed = false;
            // A run failure takes precedence: when both run and cleanup fail, the run exception is
            // the one thrown.
            if (te == null)
                te = e;
        } finally {
            if (te != null) {
                // Thrown only after cleanup has finished, e.g. run fails and cleanup succeeds, and
                // the run failure still propagates.
                throw te;
            }
        }
        // Reached only when neither run nor cleanup raised, returning run's own result.
        return jobSucceed;
    }

    @Override
    public void afterJob() throws TeradataHadoopException {
        super.afterJob();

        Configuration conf = mapreduceJob.getConfiguration();

        String targetDatabase = TeradataConfiguration.getInputTargetDatabase(conf);
        String targetTable = TeradataConfiguration.getInputTargetTable(conf);
        HiveMetaStoreClient hiveMetaStoreClient = null;
        try {
            // With no target table nothing is registered, and the output stays at the user's
            // target paths.
            if (!targetTable.isEmpty()) {
                HiveConf hiveConf = new HiveConf(conf, TeradataHiveImportJob.class);
                TeradataHiveUtils.loadHiveConf(hiveConf);
                hiveMetaStoreClient = new HiveMetaStoreClient(hiveConf,  null);

                // Checked again after the job, since beforeJob only recorded the schema and did
                // not create the table.
                boolean tableExisted = hiveMetaStoreClient.tableExists(targetDatabase, targetTable);
                    if (!tableExisted) {
                        String partitionSchema = TeradataConfiguration.getInputTargetPartitionSchema(conf);
                        // A new table is created from the configured schema first so the partition
                        // or load step below has a target.
                        TeradataHiveUtils.createHiveTable(conf, targetDatabase, targetTable, hiveConf, hiveMetaStoreClient);
                        if (!partitionSchema.isEmpty()) {
                            // A configured partition schema selects adding partitions; with none
                            // the output is loaded into the table; the same choice is made for an
                            // existing table.
                            TeradataHiveUtils.addPartitionsToHiveTable(conf, targetDatabase, targetTable, hiveConf, hiveMetaStoreClient);
                        } else {
                            TeradataHiveUtils.loadDataintoHiveTable(conf, targetDatabase, targetTable, hiveConf, hiveMetaStoreClient);
                        }
                    } else {
                        String partitionSchema = TeradataConfiguration.getInputTargetPartitionSchema(conf);
                        if (!partitionSchema.isEmpty()) {
                            TeradataHiveUtils.addPartitionsToHiveTable(conf, targetDatabase, targetTable, hiveConf, hiveMetaStoreClient);
                        } else {
                            TeradataHiveUtils.loadDataintoHiveTable(conf, targetDatabase, targetTable, hiveConf, hiveMetaStoreClient);
                        }
                    }
            }
        } catch (MetaException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } catch (UnknownDBException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } catch (TException e) {
            throw new TeradataHiveMetaException(e.getMessage(), e);
        } finally {
            if (hiveMetaStoreClient != null) {
            	// Closed whether registration succeeded or threw.
            	hiveMetaStoreClient.close();
                hiveMetaStoreClient = null;
            }
        }
    }

    @Override
    public void cleanupJob() {
        super.cleanupJob();
    }
}
