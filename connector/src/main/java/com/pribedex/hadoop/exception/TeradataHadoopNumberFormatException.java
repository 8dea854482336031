/*
 * Number-format exception whose two constructors pass a numeric code, or a message plus cause,
 * unchanged to TeradataHadoopException.
 */
package com.pribedex.hadoop.exception;

public class TeradataHadoopNumberFormatException extends TeradataHadoopException {

	private static final long serialVersionUID = 2L;

	public TeradataHadoopNumberFormatException(int code) {
		super(code);
	}
	
	public TeradataHadoopNumberFormatException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
