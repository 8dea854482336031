/*
 * Connection-error exception whose two constructors hand a numeric code, or a message plus cause,
 * unchanged to TeradataHadoopException.
 */
package com.pribedex.hadoop.exception;

public class TeradataHadoopConnectionException extends TeradataHadoopException {

	private static final long serialVersionUID = 8L;

	public TeradataHadoopConnectionException(int code) {
		super(code);
	}

	public TeradataHadoopConnectionException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
