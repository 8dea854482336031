/*
 * Schema-error exception that, besides the plain code and message constructors, can fill the
 * code's message pattern with arguments.
 */
package com.pribedex.hadoop.exception;

import java.text.MessageFormat;

public class TeradataHadoopSchemaException extends TeradataHadoopException {

	private static final long serialVersionUID = 9L;

	public TeradataHadoopSchemaException(int code) {
		super(code);
	}

	public TeradataHadoopSchemaException(int code, Object ...objs) {
		super(code);
		// Looks up the pattern stored for code and substitutes objs with MessageFormat, so {0}
		// takes objs[0]; it is assigned after super(code), so it overrides any message set there.
		this.message = MessageFormat.format(TeradataHadoopException.messages.get(code), objs);
	}

	public TeradataHadoopSchemaException(String msg, Throwable cause) {
		super(msg, cause);
	}
}
