package com.pribedex.hadoop.datatype;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.SQLException;

import org.apache.avro.Schema;
import org.apache.avro.generic.GenericData;
import org.apache.avro.generic.GenericDatumReader;
import org.apache.avro.generic.GenericDatumWriter;
import org.apache.avro.io.DecoderFactory;
import org.apache.avro.io.Encoder;
import org.apache.avro.io.EncoderFactory;

/**
 * Converters whose source or target is an Avro value: bytes are ByteBuffers, complex values
 * (records, maps, arrays, enums, fixed) are kept as their JSON text on the database side, and
 * unions are resolved branch by branch.
 */
public abstract class TeradataAvroDataTypeConverter extends TeradataDataTypeConverter {

	/**
	 * Any value to an Avro null field.
	 */
	public static final class ToAvroNull extends TeradataAvroDataTypeConverter {
		@Override
		public Object convert(Object obj) {
			return null;
		}
	}

	/**
	 * Binary values between the database and Avro: a byte array becomes a ByteBuffer for Avro, and
	 * an Avro ByteBuffer becomes a byte array for the database.
	 */
	public static final class AvroBinaryToBytes extends TeradataAvroDataTypeConverter {
		@Override
		public Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : ByteBuffer.allocate(0));
			if (obj instanceof ByteBuffer) {
				return toBytes((ByteBuffer) obj);
			}
			return ByteBuffer.wrap((byte[]) obj);
		}
	}

	/**
	 * Binary values, as a byte array or an Avro ByteBuffer, to two lowercase hex digits per byte.
	 */
	public static final class AvroBinaryToString extends TeradataAvroDataTypeConverter {
		@Override
		public Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			byte[] bytes = (obj instanceof ByteBuffer) ? toBytes((ByteBuffer) obj) : (byte[]) obj;
			StringBuilder builder = new StringBuilder();
			for (byte b : bytes) {
				String hex = Integer.toHexString(b & 0xff);
				if (hex.length() == 1) builder.append('0');
				builder.append(hex);
			}
			return builder.toString();
		}
	}

	/**
	 * A database BLOB to an Avro ByteBuffer.
	 */
	public static final class BlobToAvroBinary extends TeradataAvroDataTypeConverter {
		@Override
		public Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : ByteBuffer.allocate(0));
			InputStream stream = null;
			try {
				stream = ((Blob) obj).getBinaryStream();
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				byte[] buffer = new byte[10000];
				int n;
				while ((n = stream.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
				return ByteBuffer.wrap(out.toByteArray());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage(), e);
			} finally {
				try {
					if (stream != null) stream.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * JSON text to an Avro value of the given schema.
	 */
	public static final class JsonStringToAvroObject extends TeradataAvroDataTypeConverter {
		protected Schema schema;

		public JsonStringToAvroObject(Schema schema) {
			this.schema = schema;
		}

		@Override
		public Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.AvroDefaultNullValue(schema));
			return fromJson(schema, obj.toString());
		}
	}

	/**
	 * A database CLOB holding JSON text to an Avro value of the given schema.
	 */
	public static final class ClobToAvroObject extends TeradataAvroDataTypeConverter {
		protected Schema schema;

		public ClobToAvroObject(Schema schema) {
			this.schema = schema;
		}

		@Override
		public Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.AvroDefaultNullValue(schema));
			Reader reader = null;
			try {
				reader = ((Clob) obj).getCharacterStream();
				StringBuilder builder = new StringBuilder();
				char[] buffer = new char[10000];
				int n;
				while ((n = reader.read(buffer)) > 0) {
					builder.append(buffer, 0, n);
				}
				return fromJson(schema, builder.toString());
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			} catch (SQLException e) {
				throw new RuntimeException(e.getMessage(), e);
			} finally {
				try {
					if (reader != null) reader.close();
				} catch (IOException e) { }
			}
		}
	}

	/**
	 * An Avro value of the given schema to its JSON text.
	 */
	public static final class AvroObjectToJsonString extends TeradataAvroDataTypeConverter {
		protected Schema schema;

		public AvroObjectToJsonString(Schema schema) {
			this.schema = schema;
		}

		@Override
		public Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				Encoder encoder = EncoderFactory.get().jsonEncoder(schema, out);
				new GenericDatumWriter<Object>(schema).write(obj, encoder);
				encoder.flush();
				return out.toString("UTF-8");
			} catch (IOException e) {
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	/**
	 * An Avro union value to one database column. The branch converters are given in branch
	 * order (null branches have none); the first whose source type fits the value converts it.
	 */
	public static final class AvroUnionToSimpleType extends TeradataAvroDataTypeConverter {
		protected TeradataDataTypeConverter[] converters;

		public void setConverter(TeradataDataTypeConverter[] converters) {
			this.converters = converters;
		}

		@Override
		public Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : firstConverter(converters).convert(null));
			// Avro strings may come as Utf8
			Object value = (obj instanceof CharSequence) ? obj.toString() : obj;
			return convertByBranch(converters, value);
		}
	}

	/**
	 * One database value to an Avro union column: the first branch whose converter takes the
	 * value converts it; a null value is kept null.
	 */
	public static final class NonStringToAvroUnion extends TeradataAvroDataTypeConverter {
		protected TeradataDataTypeConverter[] converters;

		public void setConverter(TeradataDataTypeConverter[] converters) {
			this.converters = converters;
		}

		@Override
		public Object convert(Object obj) {
			if (obj == null) return null;
			return convertByBranch(converters, obj);
		}
	}

	protected static Object convertByBranch(TeradataDataTypeConverter[] converters, Object value) {
		RuntimeException failure = null;
		for (TeradataDataTypeConverter converter : converters) {
			if (converter == null) continue;
			try {
				return converter.convert(value);
			} catch (ClassCastException e) {
				failure = e;
			} catch (IllegalArgumentException e) {
				failure = e;
			}
		}
		throw failure;
	}

	protected static TeradataDataTypeConverter firstConverter(TeradataDataTypeConverter[] converters) {
		for (TeradataDataTypeConverter converter : converters) {
			if (converter != null) return converter;
		}
		return null;
	}

	protected static byte[] toBytes(ByteBuffer buffer) {
		ByteBuffer copy = buffer.duplicate();
		byte[] bytes = new byte[copy.remaining()];
		copy.get(bytes);
		return bytes;
	}

	protected static Object fromJson(Schema schema, String json) {
		try {
			return new GenericDatumReader<Object>(schema, schema, GenericData.get()).read(null, DecoderFactory.get().jsonDecoder(schema, json));
		} catch (IOException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
