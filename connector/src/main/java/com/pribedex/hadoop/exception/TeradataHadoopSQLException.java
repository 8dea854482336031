/*
 * SQL-error exception that forwards a code, or a message and cause, to TeradataHadoopException,
 * and offers a fixed message text for a missing LSN number.
 */
package com.pribedex.hadoop.exception;

public class TeradataHadoopSQLException extends TeradataHadoopException {

	private static final long serialVersionUID = 4L;

	public static final String LSN_NUMBER_MISSING = "Cannot retrieve a valid LSN number";
	
	public TeradataHadoopSQLException(int code) {
		super(code);
	}

	public TeradataHadoopSQLException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
