/*
 * Fastload-error exception that forwards either a numeric code or a message with its cause to
 * TeradataHadoopException.
 */
package com.pribedex.hadoop.exception;

public class TeradataHadoopFastloadException extends TeradataHadoopException {

	private static final long serialVersionUID = 7L;

	public TeradataHadoopFastloadException(int code) {
		super(code);
	}

	public TeradataHadoopFastloadException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
