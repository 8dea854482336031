/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. It is a thin subclass of Sqoop's own SqoopOptions: real Sqoop parses the
 * arguments into it and does all the host's work.
 */
package com.wellerix.sqoop;

import com.wellerix.sqoop.lib.DelimiterSet;

import org.apache.hadoop.conf.Configuration;

/**
 * Sqoop's options under the name the connector imports. The delimiter getters hand out this
 * package's DelimiterSet.
 */
public class SqoopOptions extends com.cloudera.sqoop.SqoopOptions {

    public SqoopOptions(Configuration conf) {
        super(conf);
    }

    @Override
    public DelimiterSet getOutputDelimiters() {
        return new DelimiterSet(super.getOutputDelimiters());
    }

    @Override
    public DelimiterSet getInputDelimiters() {
        return new DelimiterSet(super.getInputDelimiters());
    }

    /**
     * The options Sqoop hands back (in job data and job contexts) as this package's type. They
     * are the object the tool was started with, which must have been created as this class.
     */
    public static SqoopOptions of(org.apache.sqoop.SqoopOptions options) {
        if (options instanceof SqoopOptions) {
            return (SqoopOptions) options;
        }
        throw new IllegalArgumentException("Sqoop was started with " + options.getClass().getName()
                + "; the connector needs the tool's options to be " + SqoopOptions.class.getName());
    }
}
