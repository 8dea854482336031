/*
 * A configuration-type error that the Hive export job raises when a metastore call fails with
 * MetaException, UnknownDBException or another TException.
 */
package com.pribedex.hive.exception;

import com.pribedex.hadoop.exception.TeradataHadoopConfigException;

public class TeradataHiveMetaException extends TeradataHadoopConfigException {

    private static final long serialVersionUID = 103L;

    public TeradataHiveMetaException(int errorCode) {
        super(errorCode);
    }

    public TeradataHiveMetaException(String message, Throwable cause) {
        super(message, cause);
    }
}
