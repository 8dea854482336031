/*
 * Subclasses HCatRecordReader with only a public constructor that passes both arguments unchanged
 * to the parent.
 */
package org.apache.hcatalog.mapreduce;

import java.util.Map;

public class TeradataHCatRecordReader extends HCatRecordReader {

    public TeradataHCatRecordReader(HCatStorageHandler storageHandler, Map<String, String> valuesNotInDataCols) {
        super(storageHandler, valuesNotInDataCols);
    }
}
