package com.pribedex.hadoop.utils;

import com.pribedex.hadoop.db.TeradataConfiguration;
import com.pribedex.hadoop.db.TeradataConnection;
import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.mapreduce.TeradataInputSplit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.hadoop.conf.Configuration;

/**
 * Builds the splits of split.by.value: the range from the minimum to the maximum of the split
 * column is cut into one range per mapper, and one more split reads the rows whose split column is
 * null. The first range has no lower bound and the last no upper bound, and neighbouring ranges
 * share their bound (lower bound inclusive, upper bound exclusive), so every row falls into exactly
 * one split.
 */
public class TeradataSplitUtils {

	/**
	 * The split SQL in the configuration ends in "WHERE " or in "WHERE (conditions) AND "; each
	 * split appends its condition on the split column. resultSet is positioned on the row of
	 * SELECT MIN(column), MAX(column). Integer, decimal, floating point, date, time and timestamp
	 * columns can be split; any other type fails with 15104.
	 */
	public static List<TeradataInputSplit> getSplitsByColumnType(Configuration conf, String splitColumnName, ResultSet resultSet) throws TeradataHadoopException {
		String splitSql = TeradataConfiguration.getInputJobSplitSql(conf);
		int numMappers = TeradataConfiguration.getInputNumMappers(conf);
		String column = TeradataConnection.getQuotedName(splitColumnName);

		List<String> bounds;
		try {
			switch (resultSet.getMetaData().getColumnType(1)) {
				case Types.TINYINT:
				case Types.SMALLINT:
				case Types.INTEGER:
				case Types.BIGINT:
					bounds = getIntegerBounds(resultSet.getLong(1), resultSet.getLong(2), numMappers);
					break;
				case Types.DECIMAL:
				case Types.NUMERIC:
				case Types.FLOAT:
				case Types.REAL:
				case Types.DOUBLE:
					bounds = getDecimalBounds(resultSet.getBigDecimal(1), resultSet.getBigDecimal(2), numMappers);
					break;
				case Types.DATE: {
					List<String> millis = getIntegerBounds(resultSet.getDate(1).getTime(), resultSet.getDate(2).getTime(), numMappers);
					bounds = new ArrayList<String>();
					for (String bound : millis) {
						bounds.add("DATE '" + new Date(Long.parseLong(bound)) + "'");
					}
					break;
				}
				case Types.TIME: {
					List<String> millis = getIntegerBounds(resultSet.getTime(1).getTime(), resultSet.getTime(2).getTime(), numMappers);
					bounds = new ArrayList<String>();
					for (String bound : millis) {
						bounds.add("TIME '" + new Time(Long.parseLong(bound)) + "'");
					}
					break;
				}
				case Types.TIMESTAMP: {
					List<String> millis = getIntegerBounds(resultSet.getTimestamp(1).getTime(), resultSet.getTimestamp(2).getTime(), numMappers);
					bounds = new ArrayList<String>();
					for (String bound : millis) {
						bounds.add("TIMESTAMP '" + new Timestamp(Long.parseLong(bound)) + "'");
					}
					break;
				}
				default:
					throw new TeradataHadoopException(15104);
			}
		} catch (SQLException e) {
			throw new TeradataHadoopException(e.getMessage(), e);
		}

		List<TeradataInputSplit> splits = new ArrayList<TeradataInputSplit>();
		if (bounds.size() == 0) {
			splits.add(new TeradataInputSplit(splitSql + column + " IS NOT NULL"));
		} else {
			splits.add(new TeradataInputSplit(splitSql + column + " < " + bounds.get(0)));
			for (int i = 1; i < bounds.size(); ++i) {
				splits.add(new TeradataInputSplit(splitSql + column + " >= " + bounds.get(i - 1) + " AND " + column + " < " + bounds.get(i)));
			}
			splits.add(new TeradataInputSplit(splitSql + column + " >= " + bounds.get(bounds.size() - 1)));
		}
		splits.add(new TeradataInputSplit(splitSql + column + " IS NULL"));
		return splits;
	}

	/**
	 * The inner bounds that cut [min, max] into numSplits ranges of nearly equal width, ascending
	 * and distinct: fewer when the range holds fewer values than splits, none when min equals max.
	 */
	protected static List<String> getIntegerBounds(long min, long max, int numSplits) {
		List<String> bounds = new ArrayList<String>();
		BigDecimal width = BigDecimal.valueOf(max).subtract(BigDecimal.valueOf(min)).add(BigDecimal.ONE);
		long last = min;
		for (int i = 1; i < numSplits; ++i) {
			long bound = min + width.multiply(BigDecimal.valueOf(i)).divide(BigDecimal.valueOf(numSplits), 0, RoundingMode.FLOOR).longValue();
			if (bound > last && bound <= max) {
				bounds.add(String.valueOf(bound));
				last = bound;
			}
		}
		return bounds;
	}

	protected static List<String> getDecimalBounds(BigDecimal min, BigDecimal max, int numSplits) {
		List<String> bounds = new ArrayList<String>();
		BigDecimal width = max.subtract(min);
		BigDecimal last = min;
		for (int i = 1; i < numSplits; ++i) {
			BigDecimal bound = min.add(width.multiply(BigDecimal.valueOf(i)).divide(BigDecimal.valueOf(numSplits), min.scale() + 10, RoundingMode.FLOOR));
			if (bound.compareTo(last) > 0 && bound.compareTo(max) <= 0) {
				bounds.add(bound.toPlainString());
				last = bound;
			}
		}
		return bounds;
	}
}
