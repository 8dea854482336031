/*
 * Defines the HCatalog connector's error codes and messages and adds them to the parent
 * exception's message table when the class is loaded.
 */
package com.pribedex.hcat.exception;

import com.pribedex.hadoop.exception.TeradataHadoopException;

public class TeradataHCatException extends TeradataHadoopException {
	private static final long serialVersionUID = 201L;
	
	public static class ErrorCode {
		/**
		 * The import job raises 32001 when no target table is set, and the export job raises 33001
		 * when no source table is set.
		 */
		public static final int INPUT_TARGET_TABLE_MISSING = 32001;
		public static final int OUTPUT_SOURCE_TABLE_MISSING = 33001;
	}
	
	public static class ErrorMessage {
		public static final String INPUT_TARGET_TABLE_MISSING = "Input target table is not provided";
		public static final String OUTPUT_SOURCE_TABLE_MISSING = "Output source table is not provided";
	}
	
	static {
		// Runs once at class load and merges these code-to-message entries into the inherited
		// messages map.
		messages.putAll(loadMessages(ErrorCode.class, ErrorMessage.class));
	}
	
	public TeradataHCatException(int errorCode) {
		super(errorCode);
	}
	
	public TeradataHCatException(String message, Throwable cause) {
		super(message, cause);
	}
}
