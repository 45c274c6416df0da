/*
 * Holds a nullable signed 64-bit integer, the widest integer here, so reading from rows or streams
 * and setting from an int or long need no narrowing. Values are packed with the sign in a
 * bit-group bit and the number in the row bytes, and they are negated on unpack when that bit is
 * set. The nested converter is stored in _table during class loading. It narrows to each smaller
 * integer type, checking the range before each cast that would otherwise wrap silently.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Implement the maximum precision signed integer.  The underlying java type is a
 * long.
 */
final class Int64Value extends JrValue 
{
    Int64Value() throws ULjException  {
		super(JrDomain.makeDomain(20));
	}

    Int64Value(long l) throws ULjException {
        this();
        _value = l;
        setNotNull();
    }

	final int hash(HashValue h) {
		return h.hashS64(_value, isNull(), isNullable());
	}
	
    int pack(byte[] b, int offset, int bg, int pos) throws ULjException {
        Utility.setBit(b, bg, pos, (_value < 0));
        return offset + Utility.packRowpackedLong(b, offset, _value, true);
    }
    
    /**
     * Reads the number at offset and negates it when the sign bit is set; the next byte offset
     * comes from Utility.getNextOffset, read directly after the unpack call.
     */
    int unpack(byte[] b, int offset, int bg, int pos) throws ULjException {
        long val = Utility.unpackRowpackedLong(b, offset);
        if (Utility.getBit(b, bg, pos)) {
            val = -val;
        }
        _value = val;
        return Utility.getNextOffset();
    }
    
    /**
     * Returns the next bit position, pos + 1, rather than a byte offset.
     */
    int unpack(InputStream is, byte[] buf, int bitGroupOffset, int pos) throws ULjException, IOException {
        long val = Utility.unpackRowpackedLong(is);
        if (Utility.getBit(buf, bitGroupOffset, pos)) {
            val = -val;
        }
        _value = val;
        return pos + 1;
    }
    
    /**
     * No narrowing is needed at 64 bits, so the value is stored as given.
     */
    void setLongTrunc(long v) {
        _value = v;
    }

	/**
	 * Returns -1, 0 or 1 by comparison, because subtraction would overflow for operands such as
	 * Long.MIN_VALUE and 1.
	 */
	int compareValueSameType(JrValue v) {
        long a = _value;
        long b = ((Int64Value) v)._value;
        
        if (a > b) {
            return 1;
        } else if (a < b) {
            return -1;
        }
        
        return 0;
	}
	
    protected void deepCopyNonNull(JrValue oNew) {
        ((Int64Value) oNew)._value = this._value;
    }

    JrValue duplicate() throws ULjException {
        Int64Value copy = new Int64Value();
        if (!isNull()) {
            copy._value = _value;
            copy.setNotNull();
        }
        return copy;
    }

    /**
     * Encodes through a binary value (domain code 11) sized to this value's domain, then returns
     * that value's bytes.
     */
    byte[] getBytesInternal() throws ULjException {
        verifyNotNull();
        JrDomain domain = JrDomain.makeDomain(11, getDomainSize());
        BinaryValue binary = new BinaryValue(domain);
        binary.setInternal(_value);
        return binary.getBytesInternal();
    }

    double getDoubleInternal() throws ULjException {
        verifyNotNull();
        return _value;
    }

    float getFloatInternal() throws ULjException {
        verifyNotNull();
        return _value;
    }

    long getLongInternal() throws ULjException {
        verifyNotNull();
        return _value;
    }

    String getStringInternal() throws ULjException {
        if (isNull()) {
            return null;
        }
        return String.valueOf(_value);
    }

    void setInternal(int i) throws ULjException {
        checkReadOnly();
        _value = i;
        setNotNull();
    }

    void setInternal(long l) throws ULjException {
        checkReadOnly();
        _value = l;
        setNotNull();
    }

    /**
     * The bytes are read back through BinaryValue.getLongInternal over a binary domain as long as
     * the array.
     */
    void setInternal(byte[] bytes) throws ULjException {
        checkReadOnly();
        JrDomain domain = JrDomain.makeDomain(11, bytes.length);
        BinaryValue binary = new BinaryValue(domain);
        binary.setInternal(bytes);
        _value = binary.getLongInternal();
        setNotNull();
    }

	/**
	 * Converts Int64 values to all other Value types.
	 *
	 */
	private static class JrPrimitiveInt64Converter extends JrPrimitiveConverter {
		/**
		 * This primitive converter is called to convert an int64 source value to a target of any type.
		 * 
		 * @param srcv - source Value of type int64.
		 * @param destv - target Value of any type, including int64.
		 * @throws ULjException if the conversion of type is not supported or the value
		 *                      does not fit in the target type.
		 */
		public final void convertPrimitive(JrValue srcv, JrValue destv) throws ULjException {
			Int64Value src = (Int64Value) srcv;
			saveSrcValue(src);	// Cache the src value in case it overwrites a target value.
			long longValue = src._value;
			boolean srcIsNull = src.isNull();
			
			// A null source breaks to destv.setNull(true), and the same-type copy breaks so that
			// setNull(false) marks it non-null; other handled cases return after setInternal.
			switch (destv.getType()) {
			case 20:	// Int64: copy value directly
				if (srcIsNull) {
					break;
				}
				
				((Int64Value)destv)._value = longValue;
				break;
			case 1:
				if (srcIsNull) {
					break;
				}
				
				// The check runs before the (int) cast, which keeps only the low bits; 40000
				// exceeds Short.MAX_VALUE and reports overflow.
				if (longValue > java.lang.Short.MAX_VALUE || longValue < java.lang.Short.MIN_VALUE) {
					errorOverflow();
				}
				
				destv.setInternal((int) longValue);
				return;
			case 2:
				if (srcIsNull) {
					break;
				}
				
				if (longValue > java.lang.Integer.MAX_VALUE || longValue < java.lang.Integer.MIN_VALUE) {
					errorOverflow();
				}
				
				destv.setInternal((int) longValue);
				return;
			case 3:
				if (srcIsNull) {
					break;
				}
				
				destv.setInternal(longValue);
				return;
			case 22:
				if (srcIsNull) {
					break;
				}
				
				if (longValue > 0xFFFF || longValue < 0) {
					errorOverflow();
				}
				
				destv.setInternal((int) longValue);
				return;
			case 21:
				if (srcIsNull) {
					break;
				}
				
				// Admits 0..4294967295, and the int cast keeps the 32-bit pattern, so 4294967295L
				// is passed as -1.
				if (longValue > 4294967295L || longValue < 0) {
					errorOverflow();
				}
				
				destv.setInternal((int) longValue);
				return;
			case 23:
			    if(srcIsNull) {
			        break;
			    }
			    
			    if(longValue < 0) {
					errorOverflow();
				}
			    destv.setInternal(longValue);
			    return;
			case 24:
			    if(srcIsNull) {
			        break;
			    }
				// Only 0 and 1 are accepted; 2 reports overflow.
				if(longValue !=0 && longValue != 1) {
					errorOverflow();
				} else {
					destv.setInternal((int) longValue);				
				}
				return;				
			case 4:
				if (srcIsNull) {
					break;
				}
				
				// A float holds integers exactly only up to 2^24, so 16777217 becomes 16777216.0f;
				// the double case below is exact up to 2^53.
				destv.setInternal((float) longValue);
				return;
			case 5:
				if (srcIsNull) {
					break;
				}
				
				destv.setInternal((double) longValue);
				return;
			case 9:
				if (srcIsNull) {
					break;
				}
				
				destv.setInternal(String.valueOf(longValue));
				return;
			case 11:
			    if (srcIsNull) {
			        break;
			    }
				
				destv.setInternal(longValue);
				return;
			case 10:
				convertToLongVarcharInternal(srcv, destv);
				return;
			case 12:
				convertToLongBinaryInternal(srcv, destv);
				return;
            case 19:
                if(srcIsNull) {
                    break;
                }
                if (longValue < 0 || longValue > 255) {
                    errorOverflow();
                } else {
                    destv.setInternal((int) longValue);
                }
                return;
			default:
				errorConversion();
			}
			destv.setNull(srcIsNull);
		}
	}
	
	/**
	 * Declared before the static block because static initialisers run in text order; in the
	 * reverse order the block would store null in _table.
	 */
	private static JrPrimitiveConverter _int64Converter = new JrPrimitiveInt64Converter();

	static {
		// Index 19 is type code 20 minus one, as with Int16 at 0 and Int32 at 1.
		_table[19] =  _int64Converter; 
	}
	
    private long  _value;
}
