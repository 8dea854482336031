/*
 * Holds a Hive row as an ordered list of field values addressed by position: add appends a value,
 * set replaces an existing slot, and getAll exposes the underlying list.
 */
package com.pribedex.hive.data;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TeradataDefaultHiveRecord extends TeradataHiveRecord {

    private List<Object> fieldObjs = null;

    public TeradataDefaultHiveRecord() {
        fieldObjs = new ArrayList<Object>();
    }

    public TeradataDefaultHiveRecord(int size) {
        fieldObjs = new ArrayList<Object>(size);
        // Every slot is filled with null because ArrayList.set only replaces existing elements, so
        // capacity alone would make set(0, x) throw.
        for (int i = 0; i < size; i++) {
            fieldObjs.add(null);
        }
    }

    @Override
    public Object get(String fieldName) {
        return null;
    }

    @Override
    public void set(String fieldName, Object obj) {
    }

    @Override
    public void add(Object obj) {
        fieldObjs.add(obj);
    }

    @Override
    public void remove(int idx) {
        fieldObjs.remove(idx);
    }

    @Override
    public Object get(int fieldNum) {
        return fieldObjs.get(fieldNum);
    }

    @Override
    public List<Object> getAll() {
        // Returns the backing list itself, so changes made through it are seen by get, set and
        // size.
        return fieldObjs;
    }

    @Override
    public void set(int fieldNum, Object obj) {
        fieldObjs.set(fieldNum, obj);
    }

    @Override
    public int size() {
        return fieldObjs.size();
    }

    @Override
    public void write(DataOutput out) throws IOException {
    }

    @Override
    public void readFields(DataInput in) throws IOException {
    }

}
