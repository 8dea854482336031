package com.pribedex.hadoop.exception;

public class TeradataHadoopUnkownHostException extends TeradataHadoopException {

	private static final long serialVersionUID = 5L;

	public TeradataHadoopUnkownHostException(int code) {
		super(code);
	}

	public TeradataHadoopUnkownHostException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
