package com.pribedex.hadoop.utils;

import com.pribedex.hadoop.exception.TeradataHadoopException;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.mapred.LocalJobRunner;
import org.apache.hadoop.mapreduce.Cluster;
import org.apache.hadoop.mapreduce.JobContext;
import org.apache.hadoop.mapreduce.MRConfig;
import org.apache.hadoop.mapreduce.TaskAttemptContext;
import org.apache.hadoop.mapreduce.TaskTrackerInfo;

/**
 * Helpers that read the Hadoop side of a job: the cluster's nodes and task limits, this node's
 * address, and file listings.
 */
public class HadoopConfigurationUtils {

	private static final String MAP_SPECULATIVE = "mapreduce.map.speculative";
	private static final String OUTPUT_BASE_NAME = "mapreduce.output.basename";

	public static void configureMapSpeculative(Configuration configuration, boolean speculative) {
		configuration.setBoolean(MAP_SPECULATIVE, speculative);
	}

	/**
	 * Base name of the task output files, "part" unless set.
	 */
	public static String getOutputBaseName(TaskAttemptContext context) {
		return context.getConfiguration().get(OUTPUT_BASE_NAME, "part");
	}

	/**
	 * Host names of the cluster's active nodes, as the framework reports them ("tracker_" prefix
	 * and port removed). The local runner reports none.
	 */
	public static String[] getAllActiveHosts(JobContext context) throws IOException, InterruptedException {
		Set<String> hosts = new LinkedHashSet<String>();
		Cluster cluster = new Cluster(context.getConfiguration());
		try {
			for (TaskTrackerInfo tracker : cluster.getActiveTaskTrackers()) {
				String name = tracker.getTaskTrackerName();
				if (name.startsWith("tracker_")) {
					name = name.substring("tracker_".length());
				}
				int colon = name.indexOf(':');
				if (colon >= 0) {
					name = name.substring(0, colon);
				}
				if (!name.isEmpty()) {
					hosts.add(name);
				}
			}
		} finally {
			cluster.close();
		}
		return hosts.toArray(new String[hosts.size()]);
	}

	/**
	 * At most max hosts, picked at random without repeats; fewer when fewer are given.
	 */
	public static String[] selectUniqueActiveHosts(String[] hosts, int max) {
		if (hosts == null || hosts.length == 0 || max <= 0) {
			return new String[0];
		}
		List<String> unique = new ArrayList<String>(new LinkedHashSet<String>(Arrays.asList(hosts)));
		Collections.shuffle(unique);
		int count = Math.min(max, unique.size());
		return unique.subList(0, count).toArray(new String[count]);
	}

	/**
	 * How many map tasks can run at once: the local runner's thread limit in local mode, the
	 * cluster's map capacity otherwise.
	 */
	public static int getMaxMapTasks(JobContext job) throws IOException, InterruptedException {
		if (isLocalMode(job.getConfiguration())) {
			return LocalJobRunner.getLocalMaxRunningMaps(job);
		}
		Cluster cluster = new Cluster(job.getConfiguration());
		try {
			return cluster.getClusterStatus().getMapSlotCapacity();
		} finally {
			cluster.close();
		}
	}

	/**
	 * How many reduce tasks can run at once, as getMaxMapTasks does for map tasks.
	 */
	public static int getMaxReduceTasks(JobContext job) throws IOException, InterruptedException {
		if (isLocalMode(job.getConfiguration())) {
			return LocalJobRunner.getLocalMaxRunningReduces(job);
		}
		Cluster cluster = new Cluster(job.getConfiguration());
		try {
			return cluster.getClusterStatus().getReduceSlotCapacity();
		} finally {
			cluster.close();
		}
	}

	private static boolean isLocalMode(Configuration configuration) {
		return MRConfig.LOCAL_FRAMEWORK_NAME.equals(configuration.get(MRConfig.FRAMEWORK_NAME, MRConfig.LOCAL_FRAMEWORK_NAME));
	}

	/**
	 * The address of this node that tasks on other nodes can reach: the first IPv4 address of an
	 * interface that is up and not a loopback one, site-local addresses first; the loopback
	 * address when there is no other. Only the local interface list is read, no name lookup is
	 * made.
	 */
	public static String getClusterNodeInterface(Configuration configuration) throws TeradataHadoopException {
		String other = null;
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (!networkInterface.isUp() || networkInterface.isLoopback()) {
					continue;
				}
				Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!(address instanceof Inet4Address) || address.isLoopbackAddress() || address.isLinkLocalAddress()) {
						continue;
					}
					if (address.isSiteLocalAddress()) {
						return address.getHostAddress();
					}
					if (other == null) {
						other = address.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}
		return other != null ? other : InetAddress.getLoopbackAddress().getHostAddress();
	}

	/**
	 * A server socket on the given port (0 for any free one) of all local addresses.
	 */
	public static ServerSocket createServerSocket(int port, int backlog) throws IOException {
		return new ServerSocket(port, backlog);
	}

	/**
	 * Every file under the given paths (a path may be a file, a directory or a glob), as one comma
	 * separated list. Directories are walked down; names starting with "_" or "." are skipped.
	 */
	public static String getAllFilePaths(Configuration configuration, String[] paths) throws IOException {
		List<String> files = new ArrayList<String>();
		for (String path : paths) {
			if (path.trim().isEmpty()) {
				continue;
			}
			Path p = new Path(path.trim());
			FileSystem fs = p.getFileSystem(configuration);
			FileStatus[] statuses = fs.globStatus(p);
			if (statuses == null) {
				throw new IOException("Input path does not exist: " + p);
			}
			for (FileStatus status : statuses) {
				addFiles(fs, status, files);
			}
		}
		StringBuilder result = new StringBuilder();
		for (String file : files) {
			if (result.length() > 0) {
				result.append(',');
			}
			result.append(file);
		}
		return result.toString();
	}

	private static void addFiles(FileSystem fs, FileStatus status, List<String> files) throws IOException {
		String name = status.getPath().getName();
		if (name.startsWith("_") || name.startsWith(".")) {
			return;
		}
		if (status.isDirectory()) {
			for (FileStatus child : fs.listStatus(status.getPath())) {
				addFiles(fs, child, files);
			}
		} else {
			files.add(status.getPath().toString());
		}
	}
}
