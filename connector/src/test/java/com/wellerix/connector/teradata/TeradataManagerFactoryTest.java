/*
 * Runs real Sqoop tools in local mode against a StandInDatabase seeded with ten emp rows, with
 * TeradataManagerFactory named as Sqoop's connection factory. The tools are import by table and by
 * query, export, and list-tables. The sqoop helper prepends the connect string and credentials
 * and, for import and export, fresh code output and class directories, then runs the tool.
 * importedLines and empLines give the actual and expected rows as sorted lines, so neither the
 * mapper count nor the file order matters.
 */
package com.wellerix.connector.teradata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cloudera.sqoop.tool.SqoopTool;
import com.pribedex.test.StandInDatabase;
import com.cloudera.sqoop.SqoopOptions;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.sqoop.ConnFactory;
import org.apache.sqoop.Sqoop;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Sqoop jobs through the plug-in as Sqoop joins it: TeradataManagerFactory registered as a
 * connection factory, real Sqoop tools with their arguments, local mode.
 */
public class TeradataManagerFactoryTest {

	/**
	 * Import targets, export sources and generated code directories all live under this folder,
	 * shared by every test.
	 */
	@ClassRule
	public static TemporaryFolder folder = new TemporaryFolder();

	private static StandInDatabase db;

	@BeforeClass
	public static void setUp() throws Exception {
		db = new StandInDatabase();
		// The primary key on id gives the two-mapper table import a column to split by.
		db.execute("CREATE MULTISET TABLE emp (id INTEGER NOT NULL, name VARCHAR(20), PRIMARY KEY (id)) PRIMARY INDEX (id)");
		for (int i = 1; i <= 10; i++) {
			db.insertRows("emp", new Object[] {i, "name " + i});
		}
	}

	/** Runs a Sqoop tool the way SqoopExample does, with the options object given. */
	static int sqoop(SqoopOptions options, String tool, String... args) throws Exception {
		Configuration conf = options.getConf();
		// The local job runner and local file system make every path a plain local directory.
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		// Makes Sqoop offer each connection to TeradataManagerFactory.
		conf.set(ConnFactory.FACTORY_CLASS_NAMES_KEY, TeradataManagerFactory.class.getName());
		List<String> all = new ArrayList<String>(Arrays.asList(args));
		if (tool.equals("import") || tool.equals("export")) {
			// Only import and export generate code, so only they get fresh output and class
			// directories.
			all.addAll(0, Arrays.asList("--outdir", folder.newFolder().getPath(), "--bindir", folder.newFolder().getPath()));
		}
		// Also inserted at index 0, so the connect arguments end up ahead of the directories and
		// the tool's own arguments.
		all.addAll(0, Arrays.asList("--connect", db.getUrl(), "--username", StandInDatabase.USER, "--password", StandInDatabase.PASSWORD));
		// Returns the tool's exit code, 0 on success.
		return Sqoop.runSqoop(new Sqoop((SqoopTool) SqoopTool.getTool(tool), conf, options), all.toArray(new String[0]));
	}

	static int sqoop(String tool, String... args) throws Exception {
		return sqoop(new SqoopOptions(new Configuration()), tool, args);
	}

	/** The lines of the part files in a directory, sorted. */
	static List<String> importedLines(File dir) throws Exception {
		List<String> lines = new ArrayList<String>();
		for (File file : dir.listFiles()) {
			// Only the part files hold data; other files are left out.
			if (file.getName().startsWith("part-")) {
				lines.addAll(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
			}
		}
		Collections.sort(lines);
		return lines;
	}

	/**
	 * Lines are sorted as text, so empLines(6, 10) gives "10,name 10" before "6,name 6", matching
	 * the sort in importedLines.
	 */
	static List<String> empLines(int from, int to) {
		List<String> lines = new ArrayList<String>();
		for (int i = from; i <= to; i++) {
			lines.add(i + ",name " + i);
		}
		Collections.sort(lines);
		return lines;
	}

	@Test
	public void importsTable() throws Exception {
		File target = new File(folder.getRoot(), "table-import");

		assertEquals(0, sqoop("import", "--table", "emp", "--target-dir", target.getPath(), "-m", "2"));

		assertEquals(empLines(1, 10), importedLines(target));
	}

	/** The job runs the query with $CONDITIONS replaced; the tool's own options keep it. */
	@Test
	public void importsQuery() throws Exception {
		File target = new File(folder.getRoot(), "query-import");
		String query = "SELECT id, name FROM emp WHERE $CONDITIONS AND id > 5";
		// The test keeps its own options object so it can inspect it after the run.
		SqoopOptions options = new SqoopOptions(new Configuration());

		assertEquals(0, sqoop(options, "import", "--query", query, "--target-dir", target.getPath(), "-m", "1"));

		assertEquals(empLines(6, 10), importedLines(target));
		// The query stored in the options still holds $CONDITIONS, unrewritten.
		assertEquals(query, options.getSqlQuery());
	}

	@Test
	public void exportsTextFile() throws Exception {
		db.execute("CREATE MULTISET TABLE emp_copy (id INTEGER NOT NULL, name VARCHAR(20)) PRIMARY INDEX (id)");
		File source = folder.newFolder("export");
		// Each line is "id,name", using the comma that Sqoop's export parses by default.
		Files.write(new File(source, "part-m-00000").toPath(), empLines(1, 10), StandardCharsets.UTF_8);

		assertEquals(0, sqoop("export", "--table", "emp_copy", "--export-dir", source.getPath(), "-m", "1"));

		List<String> rows = new ArrayList<String>();
		for (Object[] row : db.query("SELECT id, name FROM emp_copy")) {
			// The rows are rebuilt in the same "id,name" form so that they compare with empLines.
			rows.add(row[0] + "," + row[1]);
		}
		Collections.sort(rows);
		assertEquals(empLines(1, 10), rows);
	}

	@Test
	public void listsTables() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream stdout = System.out;
		// list-tables prints table names to standard output, which is captured here and restored
		// in finally, so a failure never leaves System.out redirected.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		int result;
		try {
			result = sqoop("list-tables");
		} finally {
			System.setOut(stdout);
		}

		assertEquals(0, result);
		// Upper-casing removes any dependence on the case in which names are printed, and \R
		// splits on any line break.
		List<String> lines = Arrays.asList(out.toString("UTF-8").toUpperCase().split("\\R"));
		assertTrue(lines.toString(), lines.contains("EMP"));
	}
}
