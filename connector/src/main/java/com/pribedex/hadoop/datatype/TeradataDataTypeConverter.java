/*
 * Converts one column value at a time from the Java type it arrives in to the Java type a target
 * column expects. Each nested final class handles one source-to-target pair. A caller sets the
 * target column description, and the source description for the formatted string parsers, before
 * calling convert once per value. Most converters turn a null into null for a nullable target and
 * otherwise into a per-type placeholder from TeradataTypeDefinition, and most String sources treat
 * an empty string the same way. Numeric narrowing follows plain Java primitive conversion, and
 * BigDecimal targets are rescaled to the column's scale with HALF_UP rounding. Several converters
 * keep mutable per-instance state (a reused StringBuilder, Date or Timestamp), so concurrent calls
 * on one instance would share that state.
 */
package com.pribedex.hadoop.datatype;

import com.pribedex.hadoop.db.TeradataColumnDesc;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.codehaus.jackson.map.ObjectMapper;

/**
 * Base of every converter here: subclasses supply convert for one type pair and read the column
 * descriptions held in these fields; the base itself only stores them.
 */
public abstract class TeradataDataTypeConverter {

	/**
	 * Description of the column the value comes from; among the converters in this file, only the
	 * StringTo...WithFormat parsers read it, for their parse pattern.
	 */
	protected TeradataColumnDesc sourceColumnSchema;
	/**
	 * Description of the column being written, giving nullability, scale, precision, type name,
	 * length and output format. Most convert methods dereference it even for a null input, so it
	 * must be set before the first call.
	 */
	protected TeradataColumnDesc targetColumnSchema;
	/**
	 * Jackson mapper created with each converter instance; ObjectToJsonString serializes through
	 * it.
	 */
	protected ObjectMapper objectMapper = new ObjectMapper();

	public void setSourceColumnSchema(TeradataColumnDesc col) {
		this.sourceColumnSchema = col;
	}

	/**
	 * The reference is stored, not copied, so later changes to the description are seen by later
	 * conversions on this instance.
	 */
	public void setTargetColumnSchema(TeradataColumnDesc col) {
		this.targetColumnSchema = col;
	}

	public TeradataColumnDesc getTargetColumnSchema() {
		return this.targetColumnSchema;
	}

	/**
	 * Takes a value of the converter's source type; implementations that cast fail with
	 * ClassCastException on any other runtime type.
	 */
	abstract public Object convert(Object obj);


	// -----------------------
	// Integer
	// -----------------------

	public static final class IntegerToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// A null becomes null for a nullable target and the type's placeholder otherwise. A
			// non-null Integer passes through as the same object.
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE); 
			return obj;
		}
	}

	public static final class IntegerToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			// Widening from int to long is exact.
			return ((Integer)obj).longValue();
		}
	}

	public static final class IntegerToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			// shortValue keeps the low 16 bits, so 70000 becomes 4464 and 40000 becomes -25536.
			return ((Integer)obj).shortValue();
		}
	}

	public static final class IntegerToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			// byteValue keeps the low 8 bits: 300 becomes 44 and 200 becomes -56.
			return ((Integer)obj).byteValue();
		}
	}

	public static final class IntegerToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			// A float holds 24 significant bits, so larger ints round: 16777217 becomes
			// 16777216.0.
			return ((Integer)obj).floatValue();
		}
	}

	public static final class IntegerToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			// Every int fits exactly in a double.
			return ((Integer)obj).doubleValue();
		}
	}

	public static final class IntegerToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// The placeholder is rescaled as well, so a non-nullable target still gets a value
			// carrying the column's scale.
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			// For a whole number, a positive scale only appends zeros: 7 with scale 2 gives 7.00.
			return (new BigDecimal(((Integer)obj))).setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP);
		}
	}

	public static final class IntegerToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			// Any non-zero value, negative included, maps to true, and only 0 maps to false.
			return (((Integer)obj != 0) ? true: false);
		}
	}

	public static final class IntegerToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// A non-nullable string target receives the empty string for a null.
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			return obj.toString();
		}
	}

	// -----------------------
	// Long
	// -----------------------

	public static final class LongToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE);
			// intValue keeps the low 32 bits: 4294967297L becomes 1 and 3000000000L becomes
			// -1294967296.
			return ((Long)obj).intValue();
		}
	}

	public static final class LongToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			return obj;
		}
	}

	public static final class LongToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			// Low 16 bits only, as in IntegerToShort.
			return ((Long)obj).shortValue();
		}
	}

	public static final class LongToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			// Low 8 bits only: 300L becomes 44.
			return ((Long)obj).byteValue();
		}
	}

	public static final class LongToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			// Floats keep 24 significant bits, so 16777217L becomes 1.6777216E7.
			return ((Long)obj).floatValue();
		}
	}

	public static final class LongToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			// Doubles keep 53 significant bits, so 9007199254740993L becomes 9007199254740992.0.
			return ((Long)obj).doubleValue();
		}
	}

	public static final class LongToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			return (new BigDecimal(((Long)obj))).setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP);
		}
	}

	public static final class LongToDate extends TeradataDataTypeConverter {
		/**
		 * One Date per converter instance, overwritten by each call. Its initial current-time
		 * value is never returned, because setTime runs before the return.
		 */
		Date d = new Date(System.currentTimeMillis());
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DATE_NULL_VALUE);
			// The long is read as milliseconds since the epoch. The same Date object is returned
			// every time, so a caller holding an earlier result sees it change on the next
			// conversion.
			d.setTime((Long)obj);
			return d;
		}
	}

	public static final class DateToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			// Gives milliseconds since the epoch, the inverse of LongToDate.
			return ((Date)obj).getTime();
		}
	}

	public static final class LongToTimestamp extends TeradataDataTypeConverter {
		/**
		 * Shared and reused exactly like the Date in LongToDate.
		 */
		Timestamp ts = new Timestamp(System.currentTimeMillis());
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIMESTAMP_NULL_VALUE);
			// setTime also resets nanos from the millisecond part, so 1500 gives one and a half
			// seconds with 500000000 nanos.
			ts.setTime((Long)obj);
			return ts;
		}
	}

	public static final class TimestampToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			// getTime carries only whole milliseconds, so a Timestamp with 123456789 nanos
			// contributes 123 ms and the rest is lost.
			return ((Timestamp)obj).getTime();
		}
	}

	public static final class LongToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			// Same rule as IntegerToBoolean: zero gives false, anything else gives true.
			return (((Long)obj != 0) ? true: false);
		}
	}

	public static final class LongToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			return obj.toString();
		}
	}

	// -----------------------
	// Short
	// -----------------------

	public static final class ShortToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE);
			// Widening from short is exact.
			return ((Short)obj).intValue();
		}
	}

	public static final class ShortToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			return ((Short)obj).longValue();
		}
	}

	public static final class ShortToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			return (Short)obj;
		}
	}

	public static final class ShortToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			// byteValue keeps the low 8 bits: 200 becomes -56 and 256 becomes 0.
			return ((Short)obj).byteValue();
		}
	}

	public static final class ShortToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			return ((Short)obj).floatValue();
		}
	}

	public static final class ShortToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			return ((Short)obj).doubleValue();
		}
	}

	public static final class ShortToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			return (new BigDecimal(((Short)obj))).setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP);
		}
	}

	public static final class ShortToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			// Any non-zero short maps to true.
			return (((Short)obj != 0) ? true: false);
		}
	}

	public static final class ShortToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			return obj.toString();
		}
	}
	
	// -----------------------
	// TinyInt
	// -----------------------

	public static final class TinyIntToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE);
			// Widening keeps the sign, so byte -1 becomes int -1, not 255.
			return ((Byte)obj).intValue();
		}
	}

	public static final class TinyIntToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			return ((Byte)obj).longValue();
		}
	}

	public static final class TinyIntToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			return ((Byte)obj).shortValue();
		}
	}

	public static final class TinyIntToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			return obj;
		}
	}

	public static final class TinyIntToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			return ((Byte)obj).floatValue();
		}
	}

	public static final class TinyIntToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			return ((Byte)obj).doubleValue();
		}
	}

	public static final class TinyIntToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			return (new BigDecimal(((Byte)obj))).setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP);
		}
	}

	public static final class TinyIntToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			// Only a zero byte maps to false.
			return (((Byte)obj != 0) ? true: false);
		}
	}

	public static final class TinyIntToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			return obj.toString();
		}
	}

	// -----------------------
	// Float
	// -----------------------

	public static final class FloatToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE);
			// intValue truncates toward zero and clamps to the int range: 3.9f gives 3, -3.9f
			// gives -3, NaN gives 0 and 1e10f gives Integer.MAX_VALUE.
			return ((Float)obj).intValue();
		}
	}

	public static final class FloatToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			// Truncates toward zero and clamps to the long range.
			return ((Float)obj).longValue();
		}
	}

	public static final class FloatToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			// Narrowing goes through int and then keeps the low 16 bits, so 40000.7f gives -25536
			// rather than Short.MAX_VALUE.
			return ((Float)obj).shortValue();
		}
	}

	public static final class FloatToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			// Through int and then the low 8 bits, so 300.5f gives 44.
			return ((Float)obj).byteValue();
		}
	}

	public static final class FloatToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			return obj;
		}
	}

	public static final class FloatToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			return ((Float)obj).doubleValue();
		}
	}

	public static final class FloatToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			// The column's precision sets how many significant digits the value is rounded to.
			// Precision 0 means unlimited, and a negative precision makes MathContext throw
			// IllegalArgumentException.
			MathContext mc = new MathContext(targetColumnSchema.getPrecision(), RoundingMode.HALF_UP);
			// For a NUMBER column with precision above 38 and scale 0, the rescale is skipped. The
			// result then keeps whatever fraction digits survive the precision rounding.
			if (targetColumnSchema.getTypeName().equalsIgnoreCase("NUMBER") && targetColumnSchema.getPrecision() > 38&& targetColumnSchema.getScale() == 0 ){
				// The float is widened to double before the BigDecimal is built, so 0.1f expands
				// to 0.100000001490116... first. NaN or an infinity throws NumberFormatException.
				return (new BigDecimal(((Float)obj),mc));
			}
			// Example: 0.1f with precision 5 rounds to 0.10000, and scale 2 then gives 0.10.
			return (new BigDecimal(((Float)obj),mc)).setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP);
		}
	}

	public static final class FloatToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			// The comparison unboxes, so -0.0f equals zero and gives false, while NaN never equals
			// zero and gives true.
			return (((Float)obj != (float)0) ? true: false);
		}
	}

	public static final class FloatToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// Float.toString may use exponent form, as in 1.0E10.
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			return obj.toString();
		}
	}

	// -----------------------
	// Double
	// -----------------------

	public static final class DoubleToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE);
			// Truncates toward zero and clamps to the int range; NaN gives 0.
			return ((Double)obj).intValue();
		}
	}

	public static final class DoubleToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			// Clamps to the long range: 1e19 gives Long.MAX_VALUE.
			return ((Double)obj).longValue();
		}
	}

	public static final class DoubleToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			// Narrows through int, then keeps the low 16 bits.
			return ((Double)obj).shortValue();
		}
	}

	public static final class DoubleToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			// Narrows through int, then keeps the low 8 bits.
			return ((Double)obj).byteValue();
		}
	}

	public static final class DoubleToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			// Magnitudes beyond float range become infinities, and others round to 24 significant
			// bits.
			return ((Double)obj).floatValue();
		}
	}

	public static final class DoubleToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			return obj;
		}
	}

	public static final class DoubleToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			// Precision handling is the same as in FloatToBigDecimal.
			MathContext mc = new MathContext(targetColumnSchema.getPrecision(), RoundingMode.HALF_UP);
			if (targetColumnSchema.getTypeName().equalsIgnoreCase("NUMBER") && targetColumnSchema.getPrecision() > 38&& targetColumnSchema.getScale() == 0 ){
				// The NUMBER case above 38 digits with scale 0 keeps the precision-rounded value
				// without rescaling.
				return (new BigDecimal(((Double)obj),mc));
			}
			// This rounds twice: 123.456 with precision 5 becomes 123.46, and scale 1 then gives
			// 123.5.
			return (new BigDecimal(((Double)obj),mc)).setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP);
		}
	}

	public static final class DoubleToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			// NaN compares unequal to zero and gives true, while -0.0 gives false.
			return (((Double)obj != 0) ? true: false);
		}
	}

	public static final class DoubleToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// Double.toString switches to exponent form below 10^-3 and from 10^7 up, as in 1.0E7.
			return obj.toString();
		}
	}

	// -----------------------
	// BigDecimal
	// -----------------------

	public static final class BigDecimalToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE);
			// intValue drops the fraction and then keeps the low 32 bits, so 3000000000.9 becomes
			// -1294967296.
			return ((BigDecimal)obj).intValue();
		}
	}

	public static final class BigDecimalToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			// The fraction is dropped, then the low 64 bits are kept.
			return ((BigDecimal)obj).longValue();
		}
	}

	public static final class BigDecimalToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			// The fraction is dropped, then the low 16 bits are kept.
			return ((BigDecimal)obj).shortValue();
		}
	}

	public static final class BigDecimalToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			// The fraction is dropped, then the low 8 bits are kept.
			return ((BigDecimal)obj).byteValue();
		}
	}

	public static final class BigDecimalToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			// Magnitudes beyond float range become infinities.
			return ((BigDecimal)obj).floatValue();
		}
	}

	public static final class BigDecimalToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			return ((BigDecimal)obj).doubleValue();
		}
	}

	public static final class BigDecimalToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			// A NUMBER column with precision above 38 and scale 0 takes the value with its own
			// scale.
			if (targetColumnSchema.getTypeName().equalsIgnoreCase("NUMBER") && targetColumnSchema.getPrecision() > 38&& targetColumnSchema.getScale() == 0 ){
				return (BigDecimal)obj;
			}
			// Other targets are rescaled HALF_UP, so 1.235 with scale 2 gives 1.24 and 7 with
			// scale 2 gives 7.00.
			return ((BigDecimal)obj).setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP);
		}
	}

	public static final class BigDecimalToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			// Tests the unscaled digits: 0.00 gives false and 0.01 (unscaled 1) gives true.
			// BigInteger.longValue keeps only the low 64 bits of the unscaled value.
			return (((BigDecimal)obj).unscaledValue().longValue() != 0) ? true: false;
		}
	}

	public static final class BigDecimalToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// BigDecimal.toString may use exponent notation, as in 1E+3 for a value with scale -3.
			return obj.toString();
		}
	}

	// -----------------------
	// Boolean
	// -----------------------

	public static final class BooleanToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE);
			// The (boolean) cast unboxes the Boolean, and a non-Boolean input throws
			// ClassCastException. The result is one of the two per-type constants.
			return ((boolean)obj ? TeradataTypeDefinition.INTEGER_TRUE_VALUE : TeradataTypeDefinition.INTEGER_FALSE_VALUE);
		}
	}

	public static final class BooleanToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			// Same mapping onto the long constants.
			return ((boolean)obj ? TeradataTypeDefinition.LONG_TRUE_VALUE : TeradataTypeDefinition.LONG_FALSE_VALUE);
		}
	}

	public static final class BooleanToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			// Same mapping onto the short constants.
			return ((boolean)obj ? TeradataTypeDefinition.SHORT_TRUE_VALUE : TeradataTypeDefinition.SHORT_FALSE_VALUE);
		}
	}

	public static final class BooleanToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			// Same mapping onto the byte constants.
			return ((boolean)obj ? TeradataTypeDefinition.BYTE_TRUE_VALUE : TeradataTypeDefinition.BYTE_FALSE_VALUE);
		}
	}

	public static final class BooleanToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			return ((boolean)obj ? TeradataTypeDefinition.FLOAT_TRUE_VALUE : TeradataTypeDefinition.FLOAT_FALSE_VALUE);
		}
	}

	public static final class BooleanToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			return ((boolean)obj ? TeradataTypeDefinition.DOUBLE_TRUE_VALUE : TeradataTypeDefinition.DOUBLE_FALSE_VALUE);
		}
	}

	public static final class BooleanToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			// Both constants are rescaled to the column's scale, as the null placeholder is.
			return ((boolean)obj ? TeradataTypeDefinition.BIGDECIMAL_TRUE_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP) : TeradataTypeDefinition.BIGDECIMAL_FALSE_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
		}
	}

	public static final class BooleanToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			return obj;
		}
	}

	public static final class BooleanToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// Boolean.toString gives "true" or "false".
			return obj.toString();
		}
	}

	// -----------------------
	// String
	// -----------------------

	public static final class StringToInteger extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// An empty string is treated like null. Other text must parse whole: " 5" and "5.0"
			// throw NumberFormatException, while "+5" and "-5" parse.
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.INTEGER_NULL_VALUE);
			return Integer.valueOf((String)obj);
		}
	}

	public static final class StringToLong extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGINT_NULL_VALUE);
			// Same parsing rules, over the long range.
			return Long.valueOf((String)obj);
		}
	}

	public static final class StringToShort extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.SMALLINT_NULL_VALUE);
			// Text outside -32768..32767, such as "40000", throws NumberFormatException instead of
			// wrapping the way the numeric narrowing converters do.
			return Short.valueOf((String)obj);
		}
	}

	public static final class StringToTinyInt extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TINYINT_NULL_VALUE);
			// Range -128..127, so "200" throws NumberFormatException.
			return Byte.valueOf((String)obj);
		}
	}

	public static final class StringToFloat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.FLOAT_NULL_VALUE);
			// Float.valueOf ignores surrounding whitespace and accepts forms such as "1e3", "NaN"
			// and "Infinity".
			return Float.valueOf((String)obj);
		}
	}

	public static final class StringToDouble extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DOUBLE_NULL_VALUE);
			// Same accepted forms as StringToFloat, at double precision.
			return Double.valueOf((String)obj);
		}
	}

	public static final class StringToBigDecimal extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// An empty string counts as null; the placeholder is rescaled to the column's scale.
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BIGDECIMAL_NULL_VALUE.setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP));
			// A NUMBER column with precision above 38 and scale 0 keeps the parsed scale
			// unchanged.
			if (targetColumnSchema.getTypeName().equalsIgnoreCase("NUMBER") && targetColumnSchema.getPrecision() > 38 && targetColumnSchema.getScale() == 0) {
                return new BigDecimal((String) obj);
            }
			// Otherwise "1.235" with scale 2 gives 1.24, and "1e3" with scale 0 gives 1000.
			// Non-numeric text throws NumberFormatException.
			return (new BigDecimal((String)obj)).setScale(targetColumnSchema.getScale(), RoundingMode.HALF_UP);
		}
	}

	public static final class StringToBoolean extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BOOLEAN_NULL_VALUE);
			// Only "true" in any letter case gives true; "1", "yes" and " true" all give false.
			return Boolean.valueOf((String)obj);
		}
	}

	public static final class StringToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// Unlike most String converters, an empty string passes through here instead of being
			// treated as null.
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// The column length, cast to int, caps the result, and a length of 0 or less leaves
			// the text whole.
			int len = (int)targetColumnSchema.getLength();
			if (len > 0) {
				String objstr = (String)obj;
				// Cuts to the first len chars, counted in UTF-16 units: "abcdef" with length 4
				// gives "abcd".
				if (objstr.length() > len) return objstr.substring(0,len);
			}
			return obj;
		}
	}

	public static final class StringToDate extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DATE_NULL_VALUE);
			// Date.valueOf requires year-month-day joined by dashes and throws
			// IllegalArgumentException on other layouts, such as slashes.
			return Date.valueOf((String)obj);
		}
	}

	public static final class StringToDateWithFormat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DATE_NULL_VALUE);
			try {
				// The pattern comes from the source column, while the formatting converters
				// further down read the target column's. A new SimpleDateFormat is built on each
				// call, so no formatter instance is shared between calls.
				DateFormat df = new SimpleDateFormat(sourceColumnSchema.getFormat());
				// The formatter is lenient by default, so out-of-range fields roll over. parse may
				// also stop before the end of the text, leaving trailing characters ignored. The
				// parsed millis become a java.sql.Date.
				return new Date(df.parse((String)obj).getTime());
			}
			catch (ParseException e) {
				// Text that does not match the pattern ends the conversion with an unchecked
				// exception wrapping the ParseException.
				throw new RuntimeException(e);
			}
		}
	}

	public static final class StringToTime extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIME_NULL_VALUE);
			// Time.valueOf requires hh:mm:ss and throws IllegalArgumentException otherwise.
			return Time.valueOf((String)obj);
		}
	}

	public static final class StringToTimeWithFormat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIME_NULL_VALUE);
			try {
				// Same per-call formatter and source-column pattern as StringToDateWithFormat.
				DateFormat df = new SimpleDateFormat(sourceColumnSchema.getFormat());
				// Fields absent from the pattern take the formatter's defaults, and the resulting
				// millis are stored in the Time as they are.
				return new Time(df.parse((String)obj).getTime());
			}
			catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static final class StringToTimestamp extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIMESTAMP_NULL_VALUE);
			// Timestamp.valueOf requires year-month-day hh:mm:ss with an optional fraction of up
			// to nine digits, which become nanos.
			return Timestamp.valueOf((String)obj);
		}
	}

	public static final class StringToTimestampWithFormat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIMESTAMP_NULL_VALUE);
			try {
				DateFormat df = new SimpleDateFormat(sourceColumnSchema.getFormat());
				// Parsing goes through java.util.Date, so the result stops at millisecond
				// precision.
				return new Timestamp(df.parse((String)obj).getTime());
			}
			catch (ParseException e) {
				throw new RuntimeException(e);
			}
		}
	}

	public static final class StringToBinary extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// Empty input is handled here, before the switch.
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.BINARY_NULL_VALUE);
			String value = obj.toString();
			byte[] bytesData;
			int len = value.length();
			switch(len) {
			case 0:
				bytesData = TeradataTypeDefinition.BINARY_NULL_VALUE;
				break;
			case 1:
				bytesData = new byte[1];
				// A single digit fills one byte: "f" gives {15}.
				bytesData[0] = (byte) (Character.digit(value.charAt(0), 16));
				break;
			default:
				// Input is read as hex pairs, high nibble first. For example, "0aFF" gives {10, -1}.
				// An odd count of digits reads as if led by a 0, as a single digit does.
				if (len % 2 == 1) {
					// Example: "abc" becomes "0abc" and yields {10, -68}.
					value = "0" + value;
					len++;
				}
				bytesData = new byte[len / 2];
				for (int i = 0; i < len; i+=2) {
					// Each pair is the high digit shifted left by 4 plus the low digit, then cast
					// to byte, so "ff" gives 255 stored as -1.
					bytesData[i/2] = (byte) ((Character.digit(value.charAt(i), 16) << 4) + Character.digit(value.charAt(i+1), 16));
				}
			}
			return bytesData;
		}
	}

	public static final class StringToPeriod extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// Period text passes through unchanged; only null and empty input are mapped.
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : "");
			return obj;
		}
	}

	public static final class StringToInterval extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// Interval text passes through unchanged, with the same null and empty handling.
			if (obj == null || ((String)obj).isEmpty()) return (targetColumnSchema.isNullable() ? null : "");
			return obj;
		}
	}

		// -----------------------
	// Period
	// -----------------------
	
	public static final class PeriodToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// Keeps the text between the first '[' and the last ']' and wraps it in parentheses:
			// "P[a, b]" gives "(a, b)".
			String result = obj.toString();
			int bracketPos = result.indexOf('[');
			// A '[' at position 0, or no '[' at all, leaves the text unchanged.
			if (bracketPos > 0)
			{
				result = result.substring(bracketPos + 1);
				bracketPos = result.lastIndexOf(']');
				// With no later ']', the text after '[' is returned bare: "P[a, b" gives "a, b",
				// and "P[]" gives "]" because the ']' then sits at position 0.
				if (bracketPos > 0)
				{
					result = "(" + result.substring(0, bracketPos) + ")";
				}
			}
			return result;
		}
    }

	// -----------------------
	// Interval
	// -----------------------
	
	public static final class IntervalToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// Relies on the object's own toString for the interval text.
			return obj.toString();
		}
	}
	
	// -----------------------
	// Clob
	// -----------------------

    public static final class ClobToString extends TeradataDataTypeConverter 
    {
        /**
         * Reused across calls and cleared at the start of each, so concurrent calls on one
         * instance would mix their text.
         */
        private StringBuilder builder = new StringBuilder();

        @Override
        public Object convert(Object obj)
        {
            // Unlike most converters, a null Clob gives null whatever the column's nullability.
            if (obj == null) return null;
            int bufsize = 10000;
            int c, nbytes, i;
            Clob clobObj = (Clob)obj;
            byte[] bytesData = new byte[bufsize];
            InputStream stream = null;
            
            builder.setLength(0);
            try {
	            // The ASCII stream yields one byte per character.
	            stream = clobObj.getAsciiStream ();
	            
	            // read returns -1 at the end of the stream, and the loop also stops on a read of 0
	            // bytes.
	            while ((nbytes = stream.read(bytesData, 0, bufsize))>0)
	            	for (i = 0; i < nbytes; i++) {
	            			byte b = bytesData[i]; 
	            			// Masking with 0xff maps each byte to a char from 0 to 255, so byte
	            			// -23 becomes char 233 rather than a negative value; no multibyte
	            			// decoding is done.
	            			c = (int) b & 0xff;
	                        builder.append((char) c);
	            	}
            }
            catch (IOException e)
            {
                // A read error fails the conversion rather than passing on partial text.
                throw new RuntimeException(e);
            }
            catch (SQLException e)
            {
            	throw new RuntimeException(e);
            }
            finally {
	        	try {
	        		// Close errors are swallowed so they neither replace the result nor mask an
	        		// exception already in flight.
	        		if (stream != null) stream.close();
	        	} catch (IOException e) { }
	        }

            return builder.toString();
        }
    }
    
    // -----------------------
    // Blob
    // -----------------------

    public static final class BlobToBinary extends TeradataDataTypeConverter 
    {
        /**
         * Shared zero-length array returned for both a null and an empty blob.
         */
        private static final byte[] NULLBYTES = new byte[0];
        private StringBuilder builder = new StringBuilder();

        @Override
        public final Object convert(Object obj)
        {
            // A null blob gives an empty array, not null and not BINARY_NULL_VALUE.
            if (obj == null) return NULLBYTES;
            int bufsize = 10000;
            int size = 100000;
            int offset = 0;
            int nbytes = 0;
            Blob blobObj = (Blob)obj;
            byte[] buf = new byte[bufsize];
            // Accumulation buffer that starts at 100000 bytes and doubles as needed.
            byte[] data = new byte[size];
            InputStream stream = null;

            builder.setLength(0);
            try {
            	stream = blobObj.getBinaryStream ();

                while ((nbytes = stream.read(buf, 0, bufsize))>0) {
	            	// Each read adds at most 10000 bytes and size is never below 100000, so a
	            	// single doubling always makes room. For example, at offset 95000 a 10000-byte
	            	// read grows size to 200000.
	            	if (offset + nbytes > size) {
	            		size = size * 2;
	            		byte[] newdata = new byte[size];
	            		System.arraycopy(data, 0, newdata, 0, offset);
	            		data = newdata;
	            	}
            		System.arraycopy(buf, 0, data, offset, nbytes);
            		offset += nbytes;
            	}
            }
            catch (IOException e)
            {
                // A read failure fails the conversion instead of returning partial bytes.
                throw new RuntimeException(e);
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
            finally {
	        	try {
	        		if (stream != null) stream.close();
	        	} catch (IOException e) { }
	        }

            // An empty blob yields the shared zero-length array rather than a new one.
            if (offset == 0) return NULLBYTES;
            // Copies into an array of exactly offset bytes, so the result carries no unused tail
            // of the buffer.
            byte[] lob = new byte[offset];
    		System.arraycopy(data, 0, lob, 0, offset);
    		return lob;
        }
    }
    
    public static final class BlobToString extends TeradataDataTypeConverter 
    {
        private StringBuilder builder = new StringBuilder();

        @Override
        public Object convert(Object obj)
        {
            // A null blob gives "" regardless of nullability.
            if (obj == null) return "";
            int i,h;
            int bufsize = 10000;
            int size = 100000;
            int offset = 0;
            int nbytes = 0;
            Blob blobObj = (Blob)obj;
            byte[] buf = new byte[bufsize];
            byte[] data = new byte[size];
            byte[] bytesData;
            InputStream stream = null;

            builder.setLength(0);
            try {
            	stream = blobObj.getBinaryStream ();

                // Reads and grows the buffer exactly as BlobToBinary does.
                while ((nbytes = stream.read(buf, 0, bufsize))>0) {
	            	if (offset + nbytes > size) {
	            		size = size * 2;
	            		byte[] newdata = new byte[size];
	            		System.arraycopy(data, 0, newdata, 0, offset);
	            		data = newdata;
	            	}
            		System.arraycopy(buf, 0, data, offset, nbytes);
            		offset += nbytes;
            	}
            }
            catch (IOException e)
            {
                throw new RuntimeException(e);
            }
            catch (SQLException e)
            {
                throw new RuntimeException(e);
            }
            finally {
	        	try {
	        		if (stream != null) stream.close();
	        	} catch (IOException e) { }
	        }

            // An empty blob gives "".
            if (offset == 0) return "";

            // Trims the buffer to the bytes actually read before hex encoding.
            bytesData = new byte[offset];
    		System.arraycopy(data, 0, bytesData, 0, offset);

            builder.setLength(0);
            nbytes = bytesData.length;
            for (i = 0; i < nbytes; i++)
            {
                // Each byte becomes two lowercase hex digits: {10, -1} gives "0aff".
                // Integer.toHexString omits a leading zero, which the padding step puts back.
                byte b = bytesData[i]; h = (int) b & 0xff;
                String hex = Integer.toHexString(h);
                if (hex.length() == 1) hex = '0' + hex;
                builder.append(hex);
            }
                
            return builder.toString();
        }
    }
    
	// -----------------------
	// Date
	// -----------------------

	public static final class DateToDate extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DATE_NULL_VALUE);
			// The same Date object passes through without a copy.
			return obj;
		}
	}

	public static final class DateToTimestamp extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIMESTAMP_NULL_VALUE);
			// The Timestamp keeps the Date's millis, including any time of day those millis carry.
			return new Timestamp(((Date)obj).getTime());
		}
	}

	public static final class DateToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// java.sql.Date.toString gives a dash-separated year-month-day.
			return obj.toString();
		}
	}

	public static final class DateToStringWithFormat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// The pattern here is the target column's, whereas parsing uses the source column's. A
			// new formatter is built per call.
			DateFormat df = new SimpleDateFormat(targetColumnSchema.getFormat());
			// Formats in the JVM's default time zone.
			return df.format((Date)obj);
		}
	}
	
	// -----------------------
	// Time
	// -----------------------

	public static final class TimeToTime extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIME_NULL_VALUE);
			return obj;
		}
	}

	public static final class TimeToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// Time.toString gives hh:mm:ss without milliseconds.
			return obj.toString();
		}
	}

	public static final class TimeToStringWithFormat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			DateFormat df = new SimpleDateFormat(targetColumnSchema.getFormat());
			// Same per-call formatter and target-column pattern as DateToStringWithFormat.
			return df.format((Time)obj);
		}
	}

	// -----------------------
	// Timestamp
	// -----------------------

	public static final class TimestampToDate extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.DATE_NULL_VALUE);
			// The Date keeps the full millis, time of day included, even though its toString shows
			// only the date; nanos below a millisecond are dropped.
			return new Date(((Timestamp)obj).getTime());
		}
	}

	public static final class TimestampToTime extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIME_NULL_VALUE);
			// The Time's millis still hold the date part as well as the time of day.
			return new Time(((Timestamp)obj).getTime());
		}
	}

	public static final class TimestampToTimestamp extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : TeradataTypeDefinition.TIMESTAMP_NULL_VALUE);
			return obj;
		}
	}

	public static final class TimestampToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// Timestamp.toString prints all nanos digits with trailing zeros removed, leaving at
			// least one fraction digit, as in ".0" or ".5".
			return obj.toString();
		}
	}

	public static final class TimestampToStringWithFormat extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			DateFormat df = new SimpleDateFormat(targetColumnSchema.getFormat());
			// SimpleDateFormat sees only milliseconds, so no pattern can show the sub-millisecond
			// nanos.
			return df.format((Timestamp)obj);
		}
	}

	// -----------------------
	// Binary
	// -----------------------

	public static final class BinaryToBinary extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// A null gives BINARY_NULL_VALUE whatever the nullability; otherwise the same array
			// reference is returned, not a copy.
			return (obj == null ? TeradataTypeDefinition.BINARY_NULL_VALUE : obj);
		}
	}

	public static final class BinaryToString extends TeradataDataTypeConverter {
		/**
		 * Reused across calls and cleared at the start of each.
		 */
		private StringBuilder builder = new StringBuilder();
		@Override
		public Object convert(Object obj) {
			// A null array gives null regardless of nullability.
			if (obj == null) return null;
			builder.setLength(0);
			int i,h;
			byte[] bytesData = (byte[])obj;
			int nbytes = bytesData.length;
			for (i = 0; i < nbytes; i++)
			{
				// Same two-digit lowercase hex encoding as BlobToString, so {0, 16} gives "0010".
				byte b = bytesData[i]; h = (int) b & 0xff;
				String hex = Integer.toHexString(h);
				if (hex.length() == 1) hex = '0' + hex;
				builder.append(hex);
			}

			return builder.toString();
		}
	}

	// -----------------------
	// Others
	// -----------------------

	public static final class ObjectToString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// Relies on the object's own toString.
			return obj.toString();
		}
	}

	public static final class ObjectToJsonString extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			// Each call gets a new writer, while the mapper is shared by all calls on this
			// instance.
			StringWriter writer = new StringWriter();
			try {
				// Serializes the runtime type with the mapper's default settings; a String input
				// comes out as a quoted JSON string, so abc gives "abc" with the quotes.
				objectMapper.writeValue(writer, obj);
				return writer.toString();
			} catch (Exception e) {
				// Any serialization failure becomes an unchecked exception that keeps the original
				// message and cause.
				throw new RuntimeException(e.getMessage(), e);
			}
		}
	}

	public static final class Others extends TeradataDataTypeConverter {
		@Override
		public final Object convert(Object obj) {
			// Gives the same result as ObjectToString: toString for a value, and null or "" for a
			// null depending on nullability.
			if (obj == null) return (targetColumnSchema.isNullable() ? null : "");
			return obj.toString();
		}
	}
}
