/*
 * Builds Hadoop MapReduce context objects from an existing task attempt context, carrying over its
 * IDs.
 */
package com.pribedex.hive.utils;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.apache.hadoop.mapreduce.task.TaskAttemptContextImpl;

public class TeradataMapRedUtil {


    /**
     * The returned context takes the caller's conf, not the given context's configuration; only
     * the task attempt ID is reused.
     */
    public static TaskAttemptContext createTaskAttemptContext(Configuration conf,
                                                              TaskAttemptContext context) {
        return new TaskAttemptContextImpl(conf, context.getTaskAttemptID());
    }

    public static JobContext createJobContext(TaskAttemptContext context) {
        return new JobContextImpl(context.getConfiguration(), context.getJobID());
    }


}
