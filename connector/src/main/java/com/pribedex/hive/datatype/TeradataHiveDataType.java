/*
 * Converts Hive column values into plain Java objects and reports a type code for each Hive column
 * kind. Each constant implements getType and two converters: transform unwraps Lazy objects from
 * Hive's text serde, and transformWritable unwraps Hadoop Writable values and LazyBinary
 * containers. MAP, ARRAY and STRUCT pass each element through parseHiveObject or
 * parseWritableObject. Those pick a constant by the element's runtime class and call that
 * constant's converter, so nested containers are unwrapped recursively to any depth. Calls share
 * no state beyond each constant's fixed index.
 */
package com.pribedex.hive.datatype;

import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.hadoop.hive.serde2.io.ByteWritable;
import org.apache.hadoop.hive.serde2.io.DoubleWritable;
import org.apache.hadoop.hive.serde2.io.ShortWritable;
import org.apache.hadoop.hive.serde2.io.TimestampWritable;
import org.apache.hadoop.hive.serde2.lazy.LazyArray;
import org.apache.hadoop.hive.serde2.lazy.LazyBinary;
import org.apache.hadoop.hive.serde2.lazy.LazyBoolean;
import org.apache.hadoop.hive.serde2.lazy.LazyByte;
import org.apache.hadoop.hive.serde2.lazy.LazyDouble;
import org.apache.hadoop.hive.serde2.lazy.LazyFloat;
import org.apache.hadoop.hive.serde2.lazy.LazyInteger;
import org.apache.hadoop.hive.serde2.lazy.LazyLong;
import org.apache.hadoop.hive.serde2.lazy.LazyMap;
import org.apache.hadoop.hive.serde2.lazy.LazyShort;
import org.apache.hadoop.hive.serde2.lazy.LazyString;
import org.apache.hadoop.hive.serde2.lazy.LazyStruct;
import org.apache.hadoop.hive.serde2.lazy.LazyTimestamp;
import org.apache.hadoop.hive.serde2.lazybinary.LazyBinaryArray;
import org.apache.hadoop.hive.serde2.lazybinary.LazyBinaryMap;
import org.apache.hadoop.hive.serde2.lazybinary.LazyBinaryStruct;
import org.apache.hadoop.io.BooleanWritable;
import org.apache.hadoop.io.BytesWritable;
import org.apache.hadoop.io.FloatWritable;
import org.apache.hadoop.io.IntWritable;
import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.io.Text;

import com.pribedex.hadoop.datatype.TeradataTypeDefinition;

/**
 * Each constant carries a numeric index given to the constructor, separate from its declaration
 * position; the indexes skip 11 and jump to 99 for OTHER.
 */
public enum TeradataHiveDataType {

    /**
     * Every converter returns null for a null input except BINARY.transform, and each casts its
     * argument without checking, so a value of another class raises ClassCastException.
     */
    BOOLEAN(1) {
        public int getType() {
            return Types.BOOLEAN;
        }

        public Object transform(Object o) {
            // The primitive is read from the lazy object's writable and autoboxed, so the result
            // is a Boolean rather than a Hive object.
            return (o == null) ? null: ((LazyBoolean)o).getWritableObject().get();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((BooleanWritable) o).get();
        }
    },
    INTEGER(2) {
        public final int getType() {
            return Types.INTEGER;
        }

        public Object transform(Object o) {
            return (o == null) ? null: ((LazyInteger)o).getWritableObject().get();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((IntWritable) o).get();
        }
    },
    BIGINT(3) {
        public final int getType() {
            return Types.BIGINT;
        }

        public Object transform(Object o) {
            return (o == null) ? null: ((LazyLong)o).getWritableObject().get();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((LongWritable) o).get();
        }
    },
    SMALLINT(4) {
        public final int getType() {
            return Types.SMALLINT;
        }

        public Object transform(Object o) {
            return (o == null) ? null: ((LazyShort)o).getWritableObject().get();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((ShortWritable) o).get();
        }
    },
    TINYINT(5) {
        public final int getType() {
            return Types.TINYINT;
        }

        public Object transform(Object o) {
            // TINYINT yields a Byte and SMALLINT a Short, so callers receive the narrow box type
            // rather than an Integer.
            return (o == null) ? null: ((LazyByte)o).getWritableObject().get();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((ByteWritable) o).get();
        }
    },
    FLOAT(6) {
        public final int getType() {
            return Types.DECIMAL;
        }

        public Object transform(Object o) {
            return (o == null) ? null: ((LazyFloat)o).getWritableObject().get();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((FloatWritable) o).get();
        }
    },
    BINARY(7) {
        public final int getType() {
            return Types.BINARY;
        }

        public Object transform(Object o) {
            // Unlike every other transform, a null field here yields an empty byte array rather
            // than null. transformWritable still returns null. copyBytes takes the valid bytes
            // only, not the rest of the writable's buffer.
            return (o == null) ? new byte[0]: ((LazyBinary)o).getWritableObject().copyBytes();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((BytesWritable) o).copyBytes();
        }
    },
    TIMESTAMP(8) {
        public final int getType() {
            return Types.TIMESTAMP;
        }

        public Object transform(Object o) {
            // getTimestamp returns a java.sql.Timestamp, the same kind of value the writable path
            // produces.
            return (o == null) ? null: ((LazyTimestamp)o).getWritableObject().getTimestamp();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((TimestampWritable) o).getTimestamp();
        }
    },
    STRING(9) {
        public final int getType() {
            return Types.VARCHAR;
        }

        public Object transform(Object o) {
            // Text.toString decodes the stored UTF-8 bytes into a new String.
            return (o == null) ? null: ((LazyString)o).getWritableObject().toString();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((Text) o).toString();
        }
    },
    DOUBLE(10) {
        public final int getType() {
            return Types.DOUBLE;
        }

        public Object transform(Object o) {
            return (o == null) ? null: ((LazyDouble)o).getWritableObject().get();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: ((DoubleWritable) o).get();
        }
    },
    MAP(12) {
        public int getType() {
            // MAP, ARRAY, STRUCT and OTHER return TeradataTypeDefinition's own codes rather than a
            // java.sql.Types constant.
            return TeradataTypeDefinition.TYPE_MAP;
        }

        public Object transform(Object o) {
            if(o == null){
                return null;
            } else {
                // getMap exposes the parsed entries, and each key and value is converted
                // separately, so a nested map or list inside a value is rebuilt too.
                Map<Object, Object> lazyObjectsMap = ((LazyMap)o).getMap();
                Map<Object, Object> oMap = new HashMap<Object, Object>();
                for(Map.Entry<Object, Object> entry: lazyObjectsMap.entrySet()){
                    // Converted keys go into a HashMap, so source order is lost. Two keys that
                    // convert to equal objects collapse into one entry, with the later one in
                    // iteration order winning; for example, two keys of an unlisted lazy class
                    // both become null.
                    oMap.put(parseHiveObject(entry.getKey()), parseHiveObject(entry.getValue()));
                }
                return oMap;
            }
        }

        public Object transformWritable(Object o) {
            if(o == null){
                return null;
            } else {
                Map<Object, Object> lazyObjectsMap = ((LazyBinaryMap)o).getMap();
                Map<Object, Object> oMap = new HashMap<Object, Object>();
                for(Map.Entry<Object, Object> entry: lazyObjectsMap.entrySet()){
                    // This rebuilds the map the same way as transform, but elements go through
                    // parseWritableObject, so entries that are not a listed Writable or LazyBinary
                    // class become null.
                    oMap.put(parseWritableObject(entry.getKey()), parseWritableObject(entry.getValue()));
                }
                return oMap;
            }
        }
    },
    ARRAY(13) {
        public final int getType() {
            return TeradataTypeDefinition.TYPE_ARRAY;
        }

        public Object transform(Object o) {
            if(o == null){
                return null;
            } else {
                // Element order is kept, and a null element stays null because every instanceof
                // check in parseHiveObject fails on it.
                List<Object> lazyObjectsList = ((LazyArray)o).getList();
                List<Object> oList = new ArrayList<Object>();
                for(Object obj: lazyObjectsList){
                    oList.add(parseHiveObject(obj));
                }
                return oList;
            }
        }

        public Object transformWritable(Object o) {
            if(o == null){
                return null;
            } else {
                List<Object> lazyObjectsList = ((LazyBinaryArray)o).getList();
                List<Object> oList = new ArrayList<Object>();
                for(Object obj: lazyObjectsList){
                    oList.add(parseWritableObject(obj));
                }
                return oList;
            }
        }
    },
    STRUCT(14) {
        public int getType() {
            return TeradataTypeDefinition.TYPE_STRUCT;
        }

        public Object transform(Object o) {
            if(o == null){
                return null;
            } else {
                // The result is a positional List of field values with the field names dropped, so
                // callers match positions to the struct's declared field order.
                List<Object> lazyObjectsList = ((LazyStruct)o).getFieldsAsList();
                List<Object> oList = new ArrayList<Object>();
                for(Object obj: lazyObjectsList){
                    oList.add(parseHiveObject(obj));
                }
                return oList;
            }
        }

        public Object transformWritable(Object o) {
            if(o == null){
                return null;
            } else {
                List<Object> lazyObjectsList = ((LazyBinaryStruct)o).getFieldsAsList();
                List<Object> oList = new ArrayList<Object>();
                for(Object obj: lazyObjectsList){
                    oList.add(parseWritableObject(obj));
                }
                return oList;
            }
        }
    },
    /**
     * This is the catch-all: both converters return the input's toString text, whatever its class.
     */
    OTHER(99) {
        public final int getType() {
            return TeradataTypeDefinition.TYPE_OTHER;
        }

        public Object transform(Object o) {
            return (o == null) ? null: o.toString();
        }

        public Object transformWritable(Object o) {
            return (o == null) ? null: o.toString();
        }
    };

    /**
     * Set once by the constructor. For example, MAP has ordinal 10 but index 12, so code that
     * compares these codes must use getIndex rather than ordinal.
     */
    private int index = 0;
    
    private TeradataHiveDataType(int index) {
        this.index = index;
    }

    public int getIndex() {
        return this.index;
    }
    
    /**
     * Primitive constants return a java.sql.Types value, while containers and OTHER return
     * TeradataTypeDefinition codes, so two numbering schemes share one int result.
     */
    public abstract int getType();

    /**
     * Expects the Lazy object that Hive's text serde produces for this constant's kind.
     */
    public abstract Object transform(Object obj);

    /**
     * Expects a Hadoop or Hive Writable, or a LazyBinary object for container kinds.
     */
    public abstract Object transformWritable(Object obj);

    /**
     * Dispatches on the runtime lazy class. Any class not listed yields null.
     */
    protected Object parseHiveObject(Object obj) {
        // Any constant can be the receiver, for example MAP.parseHiveObject, and the receiver
        // plays no part in the result. A null argument fails every instanceof check and falls
        // through to the final return.
        if(obj instanceof LazyBoolean) {
            return BOOLEAN.transform(obj);
        }
        else if(obj instanceof LazyFloat) {
            return FLOAT.transform(obj);
        }
        else if(obj instanceof LazyInteger) {
            return INTEGER.transform(obj);
        }
        else if(obj instanceof LazyLong){
            return BIGINT.transform(obj);
        }
        else if(obj instanceof LazyShort){
            return SMALLINT.transform(obj);
        }
        else if(obj instanceof LazyByte){
            return TINYINT.transform(obj);
        }
        else if(obj instanceof LazyBinary){
            return BINARY.transform(obj);
        }
        else if(obj instanceof LazyDouble){
            return DOUBLE.transform(obj);
        }
        else if(obj instanceof LazyString){
            return STRING.transform(obj);
        }
        else if(obj instanceof LazyTimestamp){
            return TIMESTAMP.transform(obj);
        }
        else if(obj instanceof LazyMap){
            return MAP.transform(obj);
        }
        else if(obj instanceof LazyArray){
            return ARRAY.transform(obj);
        }
        else if(obj instanceof LazyStruct){
            return STRUCT.transform(obj);
        }
        return null;
    }

    /**
     * This mirrors parseHiveObject for the Writable and LazyBinary path. The receiver constant is
     * unused, and null or any class not tested below yields null.
     */
    protected Object parseWritableObject(Object obj) {
        if(obj instanceof IntWritable) {
            return INTEGER.transformWritable(obj);
        }
        else if(obj instanceof LongWritable){
            return BIGINT.transformWritable(obj);
        }
        else if(obj instanceof ShortWritable){
            return SMALLINT.transformWritable(obj);
        }
        else if(obj instanceof ByteWritable){
            return TINYINT.transformWritable(obj);
        }
        else if(obj instanceof BytesWritable){
            return BINARY.transformWritable(obj);
        }
        else if(obj instanceof BooleanWritable){
            return BOOLEAN.transformWritable(obj);
        }
        else if(obj instanceof FloatWritable){
            return FLOAT.transformWritable(obj);
        }
        else if(obj instanceof DoubleWritable){
            return DOUBLE.transformWritable(obj);
        }
        else if(obj instanceof Text){
            return STRING.transformWritable(obj);
        }
        else if(obj instanceof TimestampWritable){
            return TIMESTAMP.transformWritable(obj);
        }
        else if(obj instanceof LazyBinaryMap){
            return MAP.transformWritable(obj);
        }
        else if(obj instanceof LazyBinaryArray){
            return ARRAY.transformWritable(obj);
        }
        else if(obj instanceof LazyBinaryStruct){
            return STRUCT.transformWritable(obj);
        }
        // Returning null means an unrecognised element silently becomes a null entry inside the
        // enclosing map or list instead of raising an error.
        return null;
    }
}
