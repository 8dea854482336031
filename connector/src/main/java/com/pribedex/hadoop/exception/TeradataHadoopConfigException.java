/*
 * Configuration-error exception that passes either a numeric code or a message with its cause
 * straight to TeradataHadoopException.
 */
package com.pribedex.hadoop.exception;

public class TeradataHadoopConfigException extends TeradataHadoopException {

	private static final long serialVersionUID = 3L;

	public TeradataHadoopConfigException(int code) {
		super(code);
	}

	public TeradataHadoopConfigException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
