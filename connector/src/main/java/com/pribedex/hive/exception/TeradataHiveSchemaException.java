/*
 * A TeradataHadoopException for Hive schema problems. It is built either from a numeric error code
 * or from a message and cause.
 */
package com.pribedex.hive.exception;

import com.pribedex.hadoop.exception.TeradataHadoopException;

public class TeradataHiveSchemaException extends TeradataHadoopException {

    private static final long serialVersionUID = 101L;

    public TeradataHiveSchemaException(int errorCode) {
        super(errorCode);
    }

    public TeradataHiveSchemaException(String message, Throwable cause) {
        super(message, cause);
    }
}
