/*
 * Signals an HCatalog connector configuration error, carrying either a numeric code or a message
 * and cause.
 */
package com.pribedex.hcat.exception;

public class TeradataHCatConfigException extends TeradataHCatException {

	private static final long serialVersionUID = 201L;

	public TeradataHCatConfigException(int errorCode) {
		super(errorCode);
	}
	
	public TeradataHCatConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
