/*
 * Checks the query band rules of TeradataProcessorBase.validateQueryBand through a subclass whose
 * lifecycle methods do nothing. Each case must throw TeradataHadoopException with exactly the
 * expected message: malformed pairs, a repeated name, and names, values or a whole band that are
 * too long.
 */
package com.pribedex.hadoop.mapreduce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.pribedex.hadoop.exception.TeradataHadoopException;
import com.pribedex.hadoop.exception.TeradataHadoopException.ErrorMessage;

import org.apache.hadoop.mapreduce.Job;
import org.junit.Test;

/**
 * The query band rules checked before a job opens its sessions.
 */
public class TeradataProcessorBaseTest {

	private final TeradataProcessorBase processor = new TeradataProcessorBase() {
		@Override
		public void setup() {
		}

		@Override
		public boolean run(Job job) {
			return true;
		}

		@Override
		public void cleanup(boolean jobSucceeded) {
		}
	};

	private static String repeat(char c, int n) {
		return new String(new char[n]).replace('\0', c);
	}

	/**
	 * fail throws an AssertionError, which this catch does not take, so a band that is accepted
	 * fails the test instead of passing silently.
	 */
	private void assertRejected(String queryBand, String message) {
		try {
			processor.validateQueryBand(queryBand);
			fail("accepted: " + queryBand);
		} catch (TeradataHadoopException e) {
			assertEquals(message, e.getMessage());
		}
	}

	@Test
	public void malformedQueryBandsFail() {
		assertRejected("job=nightly", ErrorMessage.QUERY_BAND_INVALID);
		assertRejected("job;", ErrorMessage.QUERY_BAND_INVALID);
		// The second '=' inside one pair makes it malformed.
		assertRejected("job=a;org=b=c;", ErrorMessage.QUERY_BAND_INVALID);
		// The expected message shows that a space after ';' still parses, so the duplicate name is
		// the only fault.
		assertRejected("job=a; job=b;", ErrorMessage.QUERY_BAND_NAME_NOT_UNIQUE);
	}

	@Test
	public void queryBandLengthsAreLimited() {
		assertRejected(repeat('n', 129) + "=v;", ErrorMessage.QUERY_BAND_NAME_TOO_LONG);
		assertRejected("n=" + repeat('v', 257) + ";", ErrorMessage.QUERY_BAND_VALUE_TOO_LONG);
		StringBuilder band = new StringBuilder();
		// Pairs 0 to 9 are 107 characters and pairs 10 to 18 are 108, giving 2042 after 19 pairs.
		// That is still at most 2046, so a 20th pair is added and the band reaches 2150
		// characters, while every name and value stays short.
		for (int i = 0; band.length() <= 2046; i++) {
			band.append("name" + i + "=" + repeat('v', 100) + ";");
		}
		assertRejected(band.toString(), ErrorMessage.QUERY_BAND_TOO_LONG);
	}
}
