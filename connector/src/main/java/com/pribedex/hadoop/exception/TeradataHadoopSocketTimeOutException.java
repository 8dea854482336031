package com.pribedex.hadoop.exception;

public class TeradataHadoopSocketTimeOutException extends TeradataHadoopException {

	private static final long serialVersionUID = 6L;

	public TeradataHadoopSocketTimeOutException(int code) {
		super(code);
	}

	public TeradataHadoopSocketTimeOutException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
