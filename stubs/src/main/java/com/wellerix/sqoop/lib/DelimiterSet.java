/*
 * Stands in for the Sqoop host's compatibility package (com.wellerix.sqoop), which the connector
 * is written against. It is a thin subclass of Sqoop's own DelimiterSet.
 */
package com.wellerix.sqoop.lib;

/**
 * Sqoop's delimiter set under the name the connector imports.
 */
public class DelimiterSet extends com.cloudera.sqoop.lib.DelimiterSet {

    public DelimiterSet(char field, char record, char enclose, char escape, boolean isEncloseRequired) {
        super(field, record, enclose, escape, isEncloseRequired);
    }

    /**
     * A copy of one of Sqoop's own delimiter sets.
     */
    public DelimiterSet(org.apache.sqoop.lib.DelimiterSet delimiters) {
        this(delimiters.getFieldsTerminatedBy(), delimiters.getLinesTerminatedBy(),
                delimiters.getEnclosedBy(), delimiters.getEscapedBy(), delimiters.isEncloseRequired());
    }
}
