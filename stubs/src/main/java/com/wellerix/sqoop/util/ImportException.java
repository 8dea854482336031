/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. It is a thin subclass of Sqoop's own ImportException.
 */
package com.wellerix.sqoop.util;

/**
 * Sqoop's import failure under the name the connector imports; Sqoop's import tool reports it.
 */
public class ImportException extends com.cloudera.sqoop.util.ImportException {

    public ImportException(String msg) {
        super(msg);
    }

    public ImportException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
