package com.pribedex.hadoop.db;

import java.sql.Types;

/**
 * Describes one column: its name, java.sql.Types code, Teradata type name, length, precision,
 * scale, nullability and, for date and time text, the format pattern. Table descriptions are kept
 * as JSON of these fields.
 */
public class TeradataColumnDesc {

	private String name = "";
	private int type = Types.NULL;
	private String typeName = "";
	private long length = 0;
	private int precision = 0;
	private int scale = 0;
	private boolean nullable = true;
	private String format = "";

	public TeradataColumnDesc() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public String getTypeName() {
		return typeName;
	}

	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}

	/** Length in characters for character types, in bytes for byte types; 0 when unknown. */
	public long getLength() {
		return length;
	}

	void setLength(long length) {
		this.length = length;
	}

	public int getPrecision() {
		return precision;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}

	public int getScale() {
		return scale;
	}

	public void setScale(int scale) {
		this.scale = scale;
	}

	public boolean isNullable() {
		return nullable;
	}

	public void setNullable(boolean nullable) {
		this.nullable = nullable;
	}

	/** A java.text.SimpleDateFormat pattern for date and time text; "" for none. */
	public String getFormat() {
		return format;
	}

	/**
	 * The Teradata type of the column as written in a column definition, e.g. VARCHAR(20),
	 * DECIMAL(10,2), TIMESTAMP(6) or INTEGER.
	 */
	public String getTypeString() {
		String name = typeName == null || typeName.isEmpty() ? typeNameOf(type) : typeName.toUpperCase();
		if (name.equals("CHAR") || name.equals("VARCHAR") || name.equals("BYTE") || name.equals("VARBYTE")
				|| name.equals("GRAPHIC") || name.equals("VARGRAPHIC")) {
			return length > 0 ? name + "(" + length + ")" : name;
		}
		if (name.equals("CLOB") || name.equals("BLOB")) {
			// Larger values than Teradata's limit are left to the type's default size.
			return length > 0 && length <= 2097088000L ? name + "(" + length + ")" : name;
		}
		if (name.equals("DECIMAL") || name.equals("NUMERIC") || name.equals("NUMBER")) {
			return precision > 0 ? name + "(" + precision + "," + scale + ")" : name;
		}
		if (name.equals("TIME") || name.equals("TIMESTAMP")) {
			return name + "(" + scale + ")";
		}
		return name;
	}

	/**
	 * The type for a USING clause of a session with the given character set: character lengths
	 * there count bytes, up to 3 per character in UTF8 and 2 in UTF16.
	 */
	public String getTypeString4Using(String charset) {
		String name = typeName == null || typeName.isEmpty() ? typeNameOf(type) : typeName.toUpperCase();
		if ((name.equals("CHAR") || name.equals("VARCHAR")) && length > 0) {
			int factor = "UTF8".equalsIgnoreCase(charset) ? 3 : "UTF16".equalsIgnoreCase(charset) ? 2 : 1;
			return name + "(" + (length * factor) + ")";
		}
		return getTypeString();
	}

	/** The Teradata type name for a java.sql.Types code. */
	static String typeNameOf(int type) {
		switch (type) {
		case Types.TINYINT: return "BYTEINT";
		case Types.SMALLINT: return "SMALLINT";
		case Types.INTEGER: return "INTEGER";
		case Types.BIGINT: return "BIGINT";
		case Types.DECIMAL: return "DECIMAL";
		case Types.NUMERIC: return "NUMBER";
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE: return "FLOAT";
		case Types.CHAR: return "CHAR";
		case Types.BOOLEAN: return "BYTEINT";
		case Types.CLOB: return "CLOB";
		case Types.BINARY: return "BYTE";
		case Types.VARBINARY:
		case Types.LONGVARBINARY: return "VARBYTE";
		case Types.BLOB: return "BLOB";
		case Types.DATE: return "DATE";
		case Types.TIME: return "TIME";
		case Types.TIMESTAMP: return "TIMESTAMP";
		default: return "VARCHAR";
		}
	}
}
