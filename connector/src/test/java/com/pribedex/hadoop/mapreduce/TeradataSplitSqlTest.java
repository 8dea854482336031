/*
 * Runs the split SQL of the hash and AMP input processors against a 60-row table and checks the
 * result. The processor is set up, getSplits is asked for three splits, and each split's SQL is
 * executed over a separate connection. The collected ids, once sorted, must equal 0 to 59, so a
 * row that is lost or repeated fails the test. More than one split must also return rows.
 */
package com.pribedex.hadoop.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.test.StandInDatabase;

import java.sql.Connection;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The split SQL of split.by.hash and split.by.amp, run against the database, returns every row of
 * the table exactly once, spread over several splits.
 */
public class TeradataSplitSqlTest {

	private static final int ROWS = 60;
	private static StandInDatabase db;

	@BeforeClass
	public static void createTable() throws Exception {
		db = new StandInDatabase("splitdb", 5);
		// The primary index is on grp rather than id, so where rows are stored follows grp's seven
		// values.
		db.execute("CREATE MULTISET TABLE src (id INTEGER, grp VARCHAR(5)) PRIMARY INDEX (grp)");
		Object[][] rows = new Object[ROWS][];
		for (int i = 0; i < ROWS; i++) {
			// i % 7 spreads the rows over seven groups; for example, row 10 goes to g3.
			rows[i] = new Object[] { i, "g" + (i % 7) };
		}
		db.insertRows("src", rows);
	}

	@Test
	public void hashSplitsReturnEachRowOnce() throws Exception {
		// 3 mappers over 5 AMPs: the splits are AMP ranges of unequal width.
		checkSplits(new TeradataSplitByHashInputProcessor(configuration("split.by.hash", 3, "id")));
	}

	@Test
	public void ampSplitsReturnEachRowOnce() throws Exception {
		// split.by.amp is given an empty split column.
		checkSplits(new TeradataSplitByAmpInputProcessor(configuration("split.by.amp", 3, "")));
	}

	private static Configuration configuration(String method, int mappers, String splitColumn) {
		Configuration conf = new Configuration();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		db.configure(conf);
		TeradataConfiguration.setInputMethod(conf, method);
		TeradataConfiguration.setInputSourceTable(conf, "src");
		TeradataConfiguration.setInputNumMappers(conf, mappers);
		TeradataConfiguration.setInputSplitByColumn(conf, splitColumn);
		TeradataConfiguration.setInputAccessLock(conf, true);
		return conf;
	}

	private static void checkSplits(TeradataInputProcessor processor) throws Exception {
		// setup must run before getSplits; the configuration is then read back from the processor.
		processor.setup();
		Configuration conf = processor.configuration;
		List<InputSplit> splits = processor.getSplits(new JobContextImpl(conf, new JobID()));
		assertEquals(3, splits.size());

		List<Integer> ids = new ArrayList<Integer>();
		int nonEmptySplits = 0;
		// This connection is opened here and closed in the finally block; it does not come from
		// the processor.
		Connection c = TeradataConnection.getConnection(StandInDatabase.DRIVER, db.getUrl(), StandInDatabase.USER, StandInDatabase.PASSWORD, null);
		try {
			for (InputSplit split : splits) {
				ResultSet rs = c.prepareStatement(((TeradataInputSplit) split).getSplitSql()).executeQuery();
				int before = ids.size();
				while (rs.next()) {
					ids.add(rs.getInt("id"));
				}
				// A split counts as non-empty only if it added at least one id.
				nonEmptySplits += ids.size() > before ? 1 : 0;
			}
		} finally {
			c.close();
		}
		// Sorting removes any dependence on split order and row order, so equality with 0..59
		// proves each id came back exactly once.
		Collections.sort(ids);
		List<Integer> expected = new ArrayList<Integer>();
		for (int i = 0; i < ROWS; i++) {
			expected.add(i);
		}
		assertEquals(expected, ids);
		assertTrue("rows spread over the splits", nonEmptySplits > 1);
	}
}
