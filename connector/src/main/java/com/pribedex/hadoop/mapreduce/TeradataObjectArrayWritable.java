package com.pribedex.hadoop.mapreduce;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

import org.apache.hadoop.io.Text;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.io.WritableUtils;
import org.apache.hadoop.mapreduce.lib.db.DBWritable;

/**
 * One row as an array of column values, in column order. It is read from a result set on input
 * and bound to a prepared statement on output. Null values are bound with the JDBC type given for
 * their position.
 */
public class TeradataObjectArrayWritable implements Writable, DBWritable {

	// Tags of the value kinds in the Writable form.
	private static final byte NULL = 0;
	private static final byte INTEGER = 1;
	private static final byte LONG = 2;
	private static final byte SHORT = 3;
	private static final byte BYTE = 4;
	private static final byte FLOAT = 5;
	private static final byte DOUBLE = 6;
	private static final byte BOOLEAN = 7;
	private static final byte DECIMAL = 8;
	private static final byte DATE = 9;
	private static final byte TIME = 10;
	private static final byte TIMESTAMP = 11;
	private static final byte BYTES = 12;
	private static final byte STRING = 13;

	private Object[] objects = null;
	private int[] nullJdbcTypes = null;
	private int[] nullJdbcScales = null;

	/**
	 * Used by the record reader, which sizes the row from the first result set it reads.
	 */
	public TeradataObjectArrayWritable() {
		objects = new Object[0];
	}

	public TeradataObjectArrayWritable(int size) {
		objects = new Object[size];
	}

	public Object get(int index) {
		return objects[index];
	}

	public void set(int index, Object object) {
		objects[index] = object;
	}

	public Object[] getObjects() {
		return objects;
	}

	/**
	 * JDBC types used to bind null values, one per position.
	 */
	public void setNullJdbcTypes(int[] nullJdbcTypes) {
		this.nullJdbcTypes = nullJdbcTypes;
	}

	/**
	 * Scales of the target columns, one per position.
	 */
	public void setNullJdbcScales(int[] nullJdbcScales) {
		this.nullJdbcScales = nullJdbcScales;
	}

	/**
	 * Reads the current row of the result set; the row takes the width of the result set.
	 */
	@Override
	public void readFields(ResultSet resultSet) throws SQLException {
		int count = resultSet.getMetaData().getColumnCount();
		if (objects.length != count) {
			objects = new Object[count];
		}
		for (int i = 0; i < count; ++i) {
			objects[i] = resultSet.getObject(i + 1);
		}
	}

	/**
	 * Binds every value as parameter i+1. A null value without a known type is bound as VARCHAR.
	 */
	@Override
	public void write(PreparedStatement statement) throws SQLException {
		for (int i = 0; i < objects.length; ++i) {
			Object object = objects[i];
			if (object == null) {
				int type = (nullJdbcTypes != null && i < nullJdbcTypes.length) ? nullJdbcTypes[i] : Types.VARCHAR;
				statement.setNull(i + 1, type);
			} else {
				statement.setObject(i + 1, object);
			}
		}
	}

	@Override
	public void readFields(DataInput in) throws IOException {
		int count = WritableUtils.readVInt(in);
		objects = new Object[count];
		for (int i = 0; i < count; ++i) {
			byte tag = in.readByte();
			switch (tag) {
				case NULL:		objects[i] = null; break;
				case INTEGER:	objects[i] = in.readInt(); break;
				case LONG:		objects[i] = in.readLong(); break;
				case SHORT:		objects[i] = in.readShort(); break;
				case BYTE:		objects[i] = in.readByte(); break;
				case FLOAT:		objects[i] = in.readFloat(); break;
				case DOUBLE:	objects[i] = in.readDouble(); break;
				case BOOLEAN:	objects[i] = in.readBoolean(); break;
				case DECIMAL:	objects[i] = new BigDecimal(Text.readString(in)); break;
				case DATE:		objects[i] = new Date(in.readLong()); break;
				case TIME:		objects[i] = new Time(in.readLong()); break;
				case TIMESTAMP: {
					Timestamp timestamp = new Timestamp(in.readLong());
					timestamp.setNanos(in.readInt());
					objects[i] = timestamp;
					break;
				}
				case BYTES: {
					byte[] bytes = new byte[WritableUtils.readVInt(in)];
					in.readFully(bytes);
					objects[i] = bytes;
					break;
				}
				default:		objects[i] = Text.readString(in); break;
			}
		}
	}

	/**
	 * Writes each value with a tag for its kind. Kinds not listed are written as their text.
	 */
	@Override
	public void write(DataOutput out) throws IOException {
		WritableUtils.writeVInt(out, objects.length);
		for (Object object : objects) {
			if (object == null) {
				out.writeByte(NULL);
			} else if (object instanceof Integer) {
				out.writeByte(INTEGER);
				out.writeInt((Integer) object);
			} else if (object instanceof Long) {
				out.writeByte(LONG);
				out.writeLong((Long) object);
			} else if (object instanceof Short) {
				out.writeByte(SHORT);
				out.writeShort((Short) object);
			} else if (object instanceof Byte) {
				out.writeByte(BYTE);
				out.writeByte((Byte) object);
			} else if (object instanceof Float) {
				out.writeByte(FLOAT);
				out.writeFloat((Float) object);
			} else if (object instanceof Double) {
				out.writeByte(DOUBLE);
				out.writeDouble((Double) object);
			} else if (object instanceof Boolean) {
				out.writeByte(BOOLEAN);
				out.writeBoolean((Boolean) object);
			} else if (object instanceof BigDecimal) {
				out.writeByte(DECIMAL);
				Text.writeString(out, ((BigDecimal) object).toString());
			} else if (object instanceof Date) {
				out.writeByte(DATE);
				out.writeLong(((Date) object).getTime());
			} else if (object instanceof Time) {
				out.writeByte(TIME);
				out.writeLong(((Time) object).getTime());
			} else if (object instanceof Timestamp) {
				out.writeByte(TIMESTAMP);
				out.writeLong(((Timestamp) object).getTime());
				out.writeInt(((Timestamp) object).getNanos());
			} else if (object instanceof byte[]) {
				out.writeByte(BYTES);
				WritableUtils.writeVInt(out, ((byte[]) object).length);
				out.write((byte[]) object);
			} else {
				out.writeByte(STRING);
				Text.writeString(out, object.toString());
			}
		}
	}
}
