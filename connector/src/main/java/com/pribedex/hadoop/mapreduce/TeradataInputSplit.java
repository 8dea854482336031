/*
 * Holds one SQL statement for a split so that it can move through Hadoop's split serialization,
 * and TeradataInputProcessor builds its record reader from getSplitSql. write and readFields carry
 * only the SQL, so a split read back this way has null locations.
 */
package com.pribedex.hadoop.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.mapreduce.InputSplit;

/**
 * Base class for Teradata InputSplit.
 */
public class TeradataInputSplit extends InputSplit implements Writable {

  private String[] locations = null;
  private String splitSql = "";

  public TeradataInputSplit() {

  }

  public TeradataInputSplit(String sql) {
    splitSql = sql;
  }

  public void setLocations(String[] locations) {
    this.locations = locations;
  }

  @Override
  public String[] getLocations() throws java.io.IOException, InterruptedException {
    // A split with no locations set reports an empty array, not null.
    return (locations == null) ? new String[0] : locations;
  }

  @Override
  public long getLength() throws java.io.IOException, InterruptedException {
    return 1; // same fixed length for every split
  }

  @Override
  public void readFields(DataInput in) throws IOException {
    // Must read the same Text string format that write produces.
    splitSql = Text.readString(in);
  }

  @Override
  public void write(DataOutput out) throws IOException {
    Text.writeString(out, splitSql);
  }

  public String getSplitSql() {
    return splitSql;
  }

  public void setSplitSql(String splitSql) {
    this.splitSql = splitSql;
  }
}
