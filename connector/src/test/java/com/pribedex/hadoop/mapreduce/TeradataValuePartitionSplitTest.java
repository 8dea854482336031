/*
 * Checks that split.by.value splits cover a 40-row table exactly once, for an integer column k
 * that holds nulls and for a date column d. For each column a new configuration asks for four
 * mappers and the processor is set up before getSplits. The SQL of every split is then run, and a
 * count is kept for each id. Every id must be counted exactly once, and more than two splits must
 * return rows.
 */
package com.pribedex.hadoop.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.test.StandInDatabase;

import java.sql.Connection;
import java.sql.Date;
import java.sql.ResultSet;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.mapreduce.InputSplit;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.task.JobContextImpl;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The splits of split.by.value (ranges of the split column, plus its nulls), run against the
 * database, return every row exactly once.
 */
public class TeradataValuePartitionSplitTest {

	private static final int ROWS = 40;
	private static StandInDatabase db;

	@BeforeClass
	public static void createTable() throws Exception {
		db = new StandInDatabase("valuedb", 4);
		db.execute("CREATE MULTISET TABLE src (id INTEGER, k INTEGER, d DATE) PRIMARY INDEX (id)");
		Object[][] rows = new Object[ROWS][];
		// i % 5 == 0 makes k null in 8 of the 40 rows; row 9 has k = 1, and row 39 has k = 31 with
		// d 117 days after row 0's date.
		for (int i = 0; i < ROWS; i++) {
			// k: nulls and values from -7 to 31; d: every third day from 2020-02-20
			rows[i] = new Object[] { i, i % 5 == 0 ? null : i - 8, Date.valueOf(LocalDate.of(2020, 2, 20).plusDays(i * 3)) };
		}
		db.insertRows("src", rows);
	}

	@Test
	public void valueSplitsReturnEachRowOnce() throws Exception {
		// Each column gets its own configuration, so the split column set for k does not carry
		// over to d.
		for (String column : new String[] { "k", "d" }) {
			Configuration conf = configuration("split.by.value", 4);
			TeradataConfiguration.setInputSplitByColumn(conf, column);
			TeradataInputProcessor processor = new TeradataSplitByValueInputProcessor(conf);
			processor.setup();
			checkSplits(processor.getSplits(new JobContextImpl(conf, new JobID())), "split column " + column);
		}
	}

	private static Configuration configuration(String method, int mappers) {
		Configuration conf = new Configuration();
		conf.set("mapreduce.framework.name", "local");
		conf.set("fs.defaultFS", "file:///");
		db.configure(conf);
		TeradataConfiguration.setInputMethod(conf, method);
		TeradataConfiguration.setInputSourceTable(conf, "src");
		TeradataConfiguration.setInputNumMappers(conf, mappers);
		return conf;
	}

	private static void checkSplits(List<InputSplit> splits, String what) throws Exception {
		// Ids are 0 to 39, so an id works directly as an index; seen[i] counts how many splits
		// returned row i.
		int[] seen = new int[ROWS];
		int nonEmptySplits = 0;
		Connection c = db.connect();
		try {
			for (InputSplit split : splits) {
				ResultSet rs = c.prepareStatement(((TeradataInputSplit) split).getSplitSql()).executeQuery();
				boolean any = false;
				while (rs.next()) {
					seen[rs.getInt("id")]++;
					any = true;
				}
				nonEmptySplits += any ? 1 : 0;
			}
		} finally {
			c.close();
		}
		for (int i = 0; i < ROWS; i++) {
			// A count of 0 means the null or range splits missed the row, and a count of 2 means
			// two ranges overlap.
			assertEquals(what + ": row " + i, 1, seen[i]);
		}
		// The bar is higher than the split SQL test's, because the rows spread over many non-null
		// values as well as the nulls.
		assertTrue(what + ": rows spread over the splits", nonEmptySplits > 2);
	}
}
