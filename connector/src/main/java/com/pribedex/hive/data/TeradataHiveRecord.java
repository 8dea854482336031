/*
 * Declares a Hive row that can be read and written by field position or by name, appended to,
 * trimmed, and serialized as a Hadoop Writable.
 */
package com.pribedex.hive.data;

import java.util.List;

import org.apache.hadoop.io.Writable;

public abstract class TeradataHiveRecord implements Writable {

    public abstract Object get(String fieldName);

    public abstract void set(String fieldName, Object obj);

    public abstract void add(Object obj);

    public abstract void remove(int idx);

    public abstract Object get(int fieldNum);

    public abstract List<Object> getAll();

    public abstract void set(int fieldNum, Object obj);

    public abstract int size();
}
