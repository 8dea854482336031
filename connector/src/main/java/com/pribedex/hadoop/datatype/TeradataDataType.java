/*
 * Turns text field values into typed Java objects, one constant per column type. Each constant
 * pairs a type code, taken from java.sql.Types or from TeradataTypeDefinition's custom codes, with
 * a transform that parses the string. By default null or empty text becomes null; after
 * setNullString, text equal to the chosen marker also becomes null. The marker lives on the enum
 * constant itself, so it is shared by every caller of that constant and must be set before
 * transform is called. BINARY and BLOB decode hex text and return an empty array instead of null.
 */
package com.pribedex.hadoop.datatype;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;

public enum TeradataDataType {
	INTEGER(1) {
		@Override
		public final int getType() {
			return Types.INTEGER;
		}
		
		@Override
		public Object transform(String rawValue) {
			// With a marker set, null, empty or marker text gives null; otherwise the text is
			// trimmed and parsed, so " 42 " gives 42, while "4x" or a value outside the int range
			// throws NumberFormatException.
			if(customNullSet) {
				return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
						null : Integer.valueOf(rawValue.trim()));
			} else {
				return ((rawValue == null) || (rawValue.length() == 0) ? null : Integer.valueOf(rawValue.trim()));
			}
		}
    },
	BIGINT(2) {
        @Override
        public final int getType() {
            return Types.BIGINT;
        }
        
        @Override
        public Object transform(String rawValue) {
        	// Unlike INTEGER, the text is not trimmed, so " 42" throws NumberFormatException;
        	// values must fit a long.
        	if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ?
        				null : Long.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Long.valueOf(rawValue));
        	}
        }
    },
    SMALLINT(3) {
        @Override
        public final int getType() {
            return Types.SMALLINT;
        }
        
        @Override
        public Object transform(String rawValue) {
        	// Values outside -32768..32767 throw NumberFormatException, e.g. "40000".
        	if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : Short.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Short.valueOf(rawValue));	
        	}
		}
    },
    TINYINT(4) {
        @Override
        public final int getType() {
            return Types.TINYINT;
        }
        
        @Override
        public Object transform(String rawValue) {
        	// Byte.valueOf accepts only -128..127, so "200" throws NumberFormatException.
        	if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ?
        				null : Byte.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Byte.valueOf(rawValue));
        	}
		}
    },
    DECIMAL(5) {
        @Override
        public final int getType() {
            return Types.DECIMAL;
        }
        
        @Override
        public Object transform(String rawValue) {
        	// new BigDecimal keeps the scale written in the text, so "1.50" gives 1.50 with scale
        	// 2; malformed text throws NumberFormatException.
        	if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : new BigDecimal(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : new BigDecimal(rawValue));
        	}
		}
    },
    DATE(6) {
        @Override
        public final int getType() {
            return Types.DATE;
        }
        
        @Override
        public Object transform(String rawValue) {
			// Date.valueOf needs the yyyy-[m]m-[d]d form and throws IllegalArgumentException
			// otherwise.
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : Date.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Date.valueOf(rawValue));
        	}
		}
    },
    TIME(7) {
        @Override
        public final int getType() {
            return Types.TIME;
        }
        
        @Override
        public Object transform(String rawValue) {
			// Time.valueOf needs hh:mm:ss; any other form throws IllegalArgumentException.
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : Time.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Time.valueOf(rawValue));
        	}
		}
    },
    TIMESTAMP(8) {
        @Override
        public final int getType() {
            return Types.TIMESTAMP;
        }
        
        @Override
        public Object transform(String rawValue) {
			// Timestamp.valueOf needs yyyy-[m]m-[d]d hh:mm:ss with an optional fraction of up to
			// nine digits; other forms throw IllegalArgumentException.
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : Timestamp.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Timestamp.valueOf(rawValue));
        	}
		}
    },
    VARCHAR(9) {
        @Override
        public final int getType() {
            return Types.VARCHAR;
        }
        
        @Override
        public Object transform(String rawValue) {
			// With a marker set, empty text is kept as an empty string rather than turned into
			// null, so only null or the marker itself gives null; without a marker, empty text
			// gives null.
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.equals(nullString)) ? 
        				null : rawValue);
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : rawValue);
        	}
		}
    },
    DOUBLE(10) {
        @Override
        public final int getType() {
            return Types.DOUBLE;
        }
        
        @Override
        public Object transform(String rawValue) {
			// Double.valueOf tolerates surrounding whitespace and accepts forms such as "1e3" or
			// "NaN".
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : Double.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Double.valueOf(rawValue));
        	}
		}
    },
    BINARY(11) {
        @Override
        public final int getType() {
            return Types.BINARY;
        }
        
        @Override
        public Object transform(String rawValue) {
			// Null, empty or marker text gives an empty array rather than null, so this transform
			// returns a byte array in every case.
			if((rawValue == null) || (rawValue.length() == 0)) { 
				return new byte[0];
        	}
			if((customNullSet == true) && (rawValue.equals(nullString))) {
				return new byte[0];
			}
			// decode hex text into bytes
			int len = rawValue.length();
			// Each pair of hex digits becomes one byte, high digit first: "1F" gives (1 << 4) + 15
			// = 31, and "ABC" is read as "0ABC", giving 0x0A and 0xBC, which is -68 as a signed
			// byte.
			switch (len) {
			case 0:
				return new byte[0];
			case 1:
				byte[] bytesData = new byte[1];
				// A lone digit gives one byte holding that digit's value, so "A" gives 10.
				bytesData[0] = (byte) Character.digit(rawValue.charAt(0), 16);
				return bytesData;
			default:
				// An odd count of digits reads as if led by a 0, as a single digit does.
				if (len % 2 == 1) {
					rawValue = "0" + rawValue;
					len++;
				}
				byte[] data = new byte[len / 2];
				// Character.digit returns -1 for a character that is not a hex digit, and that -1
				// is folded into the byte without raising an error.
				for (int i = 0; i < len; i += 2) {
					data[i / 2] = (byte) ((Character.digit(rawValue.charAt(i), 16) << 4)
							+ Character.digit(rawValue.charAt(i + 1), 16));
				}
				return data;
			}
		}
    },
    BLOB(12) {
        @Override
        public final int getType() {
            return Types.BLOB;
        }
        
        @Override
        public Object transform(String rawValue) {
        	// Same hex decoding as BINARY, with the same empty-array results for null, empty or
        	// marker text.
        	if((rawValue == null) || (rawValue.length() == 0)) { 
				return new byte[0];
        	}
			if((customNullSet == true) && (rawValue.equals(nullString))) {
				return new byte[0];
			}
			// decode hex text into bytes
			int len = rawValue.length();
			switch (len) {
			case 0:
				return new byte[0];
			case 1:
				byte[] bytesData = new byte[1];
				bytesData[0] = (byte) Character.digit(rawValue.charAt(0), 16);
				return bytesData;
			default:
				// An odd count of digits reads as if led by a 0, as a single digit does.
				if (len % 2 == 1) {
					rawValue = "0" + rawValue;
					len++;
				}
				byte[] data = new byte[len / 2];
				for (int i = 0; i < len; i += 2) {
					data[i / 2] = (byte) ((Character.digit(rawValue.charAt(i), 16) << 4)
							+ Character.digit(rawValue.charAt(i + 1), 16));
				}
				return data;
			}
		}
    },
    CLOB(13) {
        @Override
        public final int getType() {
            return Types.CLOB;
        }
        
        @Override
        public Object transform(String rawValue) {
        	// As with VARCHAR, setting a marker keeps empty text as an empty string instead of
        	// null.
        	if(customNullSet) {
        		return ((rawValue == null) || (rawValue.equals(nullString)) ? 
        				null : rawValue);
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : rawValue);
        	}
		}
    },
    BOOLEAN(14) {
        @Override
        public final int getType() {
            return Types.BOOLEAN;
        }
        
        @Override
        public Object transform(String rawValue) {
			// Boolean.valueOf gives true only for "true" in any letter case; every other non-empty
			// text, such as "1" or "yes", gives false.
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : Boolean.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Boolean.valueOf(rawValue));
        	}
		}
    },
    PERIOD(15) {
        @Override
        public final int getType() {
            return TeradataTypeDefinition.TYPE_PERIOD;
        }
        
        @Override
        public Object transform(String rawValue) {
			// PERIOD, INTERVAL, ARRAY and OTHER pass the text through unparsed, only mapping empty
			// or marker text to null.
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : rawValue);
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : rawValue);
        	}
		}
    },
    INTERVAL(16) {
        @Override
        public final int getType() {
            return TeradataTypeDefinition.TYPE_INTERVAL;
        }
        
        @Override
        public Object transform(String rawValue) {
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : rawValue);
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : rawValue);
        	}
		}
    },
    ARRAY(17) {
        @Override
        public final int getType() {
            return TeradataTypeDefinition.TYPE_ARRAY;
        }
        
        @Override
        public Object transform(String rawValue) {
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : rawValue);
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : rawValue);
        	}
		}
    },
    FLOAT(18) {
        @Override
        public final int getType() {
            return Types.FLOAT;
        }
        
        @Override
        public Object transform(String rawValue) {
			// Float.valueOf parses to single precision, so "0.1" yields the nearest float rather
			// than an exact decimal.
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : Float.valueOf(rawValue));
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : Float.valueOf(rawValue));
        	}
		}
    },
    /**
     * Its index is 99, set apart from the 1 to 18 sequence of the other constants.
     */
    OTHER(99) {
        @Override
        public final int getType() {
            return TeradataTypeDefinition.TYPE_OTHER;
        }
        
        @Override
        public Object transform(String rawValue) {
			if(customNullSet) {
        		return ((rawValue == null) || (rawValue.length() == 0) || (rawValue.equals(nullString)) ? 
        				null : rawValue);
        	} else {
        		return ((rawValue == null) || (rawValue.length() == 0) ? null : rawValue);
        	}
		}
    };	
	
	/**
	 * Set only by the constructor from the value in each constant's declaration.
	 */
	private int index = 0;
    public abstract int getType();
    public abstract Object transform(String rawValue);
    /**
     * Read by transform; because each enum constant is a single shared instance, a marker set here
     * applies to every use of that constant in the JVM.
     */
    protected String nullString = null;
    protected boolean customNullSet = false;

    TeradataDataType(int index) {
    	this.index = index;
    }
    
    public int getIndex() {
    	return index;
    }
    
    /**
     * Also sets customNullSet, which stays true afterwards. Passing null sets the flag, but
     * equals(null) is always false, so only null and empty text map to null, except that VARCHAR
     * and CLOB then keep empty text.
     */
    public void setNullString(String nullString) {
        this.nullString = nullString;
        this.customNullSet = true;
    }
    
    public String getNullString() {
        return this.nullString;
    }
}
