package com.wellerix.example;

import com.cloudera.sqoop.tool.SqoopTool;
import com.wellerix.connector.teradata.TeradataManagerFactory;
import com.cloudera.sqoop.SqoopOptions;

import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.ConnFactory;
import org.apache.sqoop.Sqoop;

/**
 * Runs a Sqoop tool with the Teradata connector plugged in:
 * <pre>SqoopExample TOOL [generic args] [tool args] [-- connector args]</pre>
 * for example import, export, list-databases or list-tables with their usual Sqoop arguments.
 * TeradataManagerFactory is registered as Sqoop's first connection factory, so it answers
 * jdbc:teradata: URLs; real Sqoop parses the arguments and runs the tool. Jobs run in local mode on
 * the local file system unless -D settings say otherwise. The exit code is the tool's.
 */
public class SqoopExample {

    public static void main(String[] args) throws Exception {
        SqoopTool tool = args.length > 0 ? (SqoopTool) SqoopTool.getTool(args[0]) : null;
        if (tool == null) {
            System.err.println("usage: SqoopExample import|export|list-databases|list-tables ARGS... [-- CONNECTOR ARGS...]");
            System.exit(2);
        }

        Configuration conf = new Configuration();
        conf.set("mapreduce.framework.name", "local");
        conf.set("fs.defaultFS", "file:///");
        conf.set(ConnFactory.FACTORY_CLASS_NAMES_KEY,
                TeradataManagerFactory.class.getName() + "," + ConnFactory.DEFAULT_FACTORY_CLASS_NAMES);

        // Sqoop fills the options from the arguments.
        Sqoop sqoop = new Sqoop(tool, conf, new SqoopOptions(conf));
        System.exit(Sqoop.runSqoop(sqoop, Arrays.copyOfRange(args, 1, args.length)));
    }
}
