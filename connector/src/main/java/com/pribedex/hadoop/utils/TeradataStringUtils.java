package com.pribedex.hadoop.utils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * String helpers of the connector.
 */
public class TeradataStringUtils {

	private static final String REGEX_SPECIAL_CHARS = "\\^$.|?*+()[]{}";

	/**
	 * True for null or "".
	 */
	public static boolean isEmpty(String value) {
		return value == null || value.isEmpty();
	}

	/**
	 * The stack trace of a throwable as text, for logging.
	 */
	public static String getExceptionStack(Throwable throwable) {
		StringWriter writer = new StringWriter();
		throwable.printStackTrace(new PrintWriter(writer));
		return writer.toString();
	}

	/**
	 * True when the separator is one character that has a meaning in a regular expression, so it
	 * must be escaped before String.split uses it.
	 */
	public static boolean isRegexSpecialChar(String separator) {
		return separator != null && separator.length() == 1 && REGEX_SPECIAL_CHARS.indexOf(separator.charAt(0)) >= 0;
	}
}
