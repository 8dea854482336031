/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. It is a thin subclass of Sqoop's own ExportException.
 */
package com.wellerix.sqoop.util;

/**
 * Sqoop's export failure under the name the connector imports; Sqoop's export tool reports it.
 */
public class ExportException extends com.cloudera.sqoop.util.ExportException {

    public ExportException(String msg) {
        super(msg);
    }

    public ExportException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
