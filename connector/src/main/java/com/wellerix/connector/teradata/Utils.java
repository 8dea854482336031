package com.wellerix.connector.teradata;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Helpers shared by the import and export jobs.
 */
public class Utils {

    /**
     * Sqoop takes null markers as Java string text, e.g. --null-string '\\N' for the two
     * characters \N. Returns the string that text stands for: each escape sequence is replaced by
     * its character, and a backslash before any other character is dropped.
     */
    public static String removeEscapeCharacters(String str) {
        return StringEscapeUtils.unescapeJava(str);
    }
}
