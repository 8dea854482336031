/*
 * A TeradataHiveException for invalid job options, thrown for example with 23001 when an export
 * has neither a source table nor a path.
 */
package com.pribedex.hive.exception;

public class TeradataHiveConfigException extends TeradataHiveException {

    private static final long serialVersionUID = 102L;

    public TeradataHiveConfigException(int errorCode) {
        super(errorCode);
    }

    public TeradataHiveConfigException(String message, Throwable cause) {
        super(message, cause);
    }
}
