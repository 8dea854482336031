package com.pribedex.hadoop.db;

import java.util.Arrays;

/**
 * Describes a table: database, name, columns and the physical options a created table gets (a
 * primary index or none, partitioning, data block size). Kept as JSON of these fields.
 */
public class TeradataTableDesc {

	private String databaseName = "";
	private String name = "";
	private TeradataColumnDesc[] columns = new TeradataColumnDesc[0];
	private boolean hasPrimaryIndex = true;
	private boolean hasPartitionColumns = false;
	/** Data block size in bytes; 0 for the database default. */
	private int blockSize = 0;

	public TeradataTableDesc() {
	}

	String getDatabaseName() {
		return databaseName;
	}

	public void setDatabaseName(String databaseName) {
		this.databaseName = databaseName;
	}

	String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/** The quoted database-qualified name, e.g. "db"."t", or "t" without a database. */
	public String getQualifiedName() {
		return TeradataConnection.getQuotedEscapedName(databaseName, name);
	}

	public TeradataColumnDesc[] getColumns() {
		return columns;
	}

	public void setColumns(TeradataColumnDesc[] columns) {
		this.columns = columns;
	}

	public TeradataColumnDesc getColumn(int index) {
		return columns[index];
	}

	public void addColumn(TeradataColumnDesc column) {
		columns = Arrays.copyOf(columns, columns.length + 1);
		columns[columns.length - 1] = column;
	}

	/** The quoted column names separated by ", ", for a select list. */
	public String getColumnsString() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < columns.length; i++) {
			sb.append(i > 0 ? ", " : "").append(TeradataConnection.getQuotedName(columns[i].getName()));
		}
		return sb.toString();
	}

	boolean hasPrimaryIndex() {
		return hasPrimaryIndex;
	}

	public void setHasPrimaryIndex(boolean hasPrimaryIndex) {
		this.hasPrimaryIndex = hasPrimaryIndex;
	}

	public void setHasPartitionColumns(boolean hasPartitionColumns) {
		this.hasPartitionColumns = hasPartitionColumns;
	}

	int getBlockSize() {
		return blockSize;
	}

	public void setBlockSize(int blockSize) {
		this.blockSize = blockSize;
	}
}
