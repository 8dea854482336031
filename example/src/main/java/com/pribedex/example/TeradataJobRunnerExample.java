package com.pribedex.example;

import com.pribedex.hadoop.tool.TeradataJobRunner;

import java.util.Arrays;
import java.util.Map;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.util.GenericOptionsParser;
import org.datanucleus.util.JavaUtils;

/**
 * Runs one import or export job of the library from the command line:
 * <pre>TeradataJobRunnerExample import|export -D name=value ...</pre>
 * The settings are the library's configuration keys (teradata.db.*) and any Hadoop setting. Jobs
 * run in local mode on the local file system unless the settings say otherwise. The exit code is
 * the job's result: 0 on success.
 */
public class TeradataJobRunnerExample {

	public static void main(String[] args) throws Exception {
		String command = args.length > 0 ? args[0] : "";
		Configuration settings = new Configuration(false);
		String[] rest = new GenericOptionsParser(settings, args.length > 0 ? Arrays.copyOfRange(args, 1, args.length) : args).getRemainingArgs();
		if (rest.length != 0 || !(command.equals("import") || command.equals("export"))) {
			System.err.println("usage: TeradataJobRunnerExample import|export [-D name=value ...]");
			System.exit(2);
		}
		Configuration configuration = new Configuration();
		configuration.set("mapreduce.framework.name", "local");
		configuration.set("fs.defaultFS", "file:///");
		for (Map.Entry<String, String> setting : settings) {
			configuration.set(setting.getKey(), setting.getValue());
		}

		// DataNucleus 3.2, under the Hive metastore, misreads Java versions such as "17.0.x" and
		// then maps no type; it keeps the version it reads first, so it reads "1.8.0" here.
		String javaVersion = System.getProperty("java.version");
		System.setProperty("java.version", "1.8.0");
		try {
			JavaUtils.getJREMajorVersion();
		} finally {
			System.setProperty("java.version", javaVersion);
		}

		int result = command.equals("import")
				? TeradataJobRunner.runImportJobFromConfiguration(configuration)
				: TeradataJobRunner.runExportJobFromConfiguration(configuration);
		System.exit(result);
	}
}
