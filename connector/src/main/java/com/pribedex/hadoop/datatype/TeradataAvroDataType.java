/*
 * Lists the Avro schema kinds and gives each a fixed position index and an int type code. getType
 * returns java.sql.Types values for the primitive kinds, and custom codes from
 * TeradataTypeDefinition for the complex kinds, null and other.
 */
package com.pribedex.hadoop.datatype;

import java.sql.Types;

public enum TeradataAvroDataType {
	BOOLEAN(0) {
		@Override
		public int getType() {
			return Types.BOOLEAN;
		}
	},
	INTEGER(1) {
		@Override
		public final int getType() {
			return Types.INTEGER;
		}
	},
	BIGINT(2) {
		@Override
		public final int getType() {
			return Types.BIGINT;
		}
	},
	FLOAT(3) {
		@Override
		public final int getType() {
			return Types.FLOAT;
		}
	},
	DOUBLE(4) {
		@Override
		public final int getType() {
			return Types.DOUBLE;
		}
	},
	BYTES(5) {
		@Override
		public final int getType() {
			return Types.BINARY;
		}
	},
	STRING(6) {
		@Override
		public final int getType() {
			return Types.VARCHAR;
		}
	},
	/**
	 * ARRAY through OTHER return the custom codes, so ARRAY gives TYPE_ARRAY (1880) rather than
	 * java.sql.Types.ARRAY.
	 */
	ARRAY(7) {
		@Override
		public final int getType() {
			return TeradataTypeDefinition.TYPE_ARRAY;
		}
	},
	MAP(8) {
		@Override
		public int getType() {
			return TeradataTypeDefinition.TYPE_MAP;
		}
	},
	RECORD(9) {
		@Override
		public int getType() {
			return TeradataTypeDefinition.TYPE_STRUCT;
		}
	},
	ENUM(10) {
		@Override
		public int getType() {
			return TeradataTypeDefinition.TYPE_ENUM;
		}
	},
	FIXED(11) {
		@Override
		public int getType() {
			return TeradataTypeDefinition.TYPE_FIXED;
		}
	},
	UNION(12) {
		@Override
		public int getType() {
			return TeradataTypeDefinition.TYPE_UNION;
		}
	},
	NULL(13) {
		@Override
		public int getType() {
			return TeradataTypeDefinition.TYPE_NULL;
		}
	},
	OTHER(14) {
		@Override
		public int getType() {
			return TeradataTypeDefinition.TYPE_OTHER;
		}
	};

	/**
	 * Set only by the constructor; here it runs 0 through 14 in declaration order.
	 */
	private int index = 0;
	public abstract int getType();
	TeradataAvroDataType(int index) {
		this.index = index;
	}
	protected String nullString = null;
	protected boolean customNullSet = false;
	
	public int getIndex() {
		return index;
	}
	
	/**
	 * Returns the raw string unchanged, so null stays null and no parsing happens for any kind.
	 */
	public Object transform(String rawValue) {
		if(rawValue != null) {
			try {
				throw new Exception();
			} catch(Exception e) {
				e.printStackTrace();
			}
		}
		return rawValue;
	}
}
