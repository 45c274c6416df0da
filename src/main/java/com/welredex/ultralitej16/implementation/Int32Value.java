/*
 * Holds a nullable signed 32-bit integer. It packs into row buffers with the sign in a bit-group
 * bit, reads itself back from arrays or streams, and gives numeric, string and byte forms of its
 * value. A nested converter is placed in the shared _table when the class loads. It turns an Int32
 * source into a target of another type and range-checks targets that are narrower or unsigned.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class Int32Value extends JrValue {
    /**
     * Plain int addition that wraps, so Integer.MAX_VALUE + 1 gives Integer.MIN_VALUE; it calls
     * neither checkReadOnly nor setNotNull.
     */
    void add(int i) {
        _value += i;
    }
    
    Int32Value() throws ULjException {
        super(JrDomain.makeDomain(2));
    }
    
    /**
     * Produce a non-null Int32
     */
    Int32Value(int i) throws ULjException {
        this();
        this._value = i;
        setNotNull();
    }

    final int hash(HashValue h) {
        return h.hashS32(_value, isNull(), isNullable());
    }

    /**
     * The sign goes to the bit group at (bg, pos) and the number goes to b at offset; the result
     * is offset advanced by what packRowpackedLong returns.
     */
    int pack(byte[] b, int offset, int bg, int pos) throws ULjException {
        Utility.setBit(b, bg, pos, (_value < 0));
        return offset + Utility.packRowpackedLong(b, offset, _value, true);
    }

    /**
     * Negates the number when the sign bit is set, then narrows it to int; getNextOffset is read
     * straight after the unpack call it reports on.
     */
    int unpack(byte[] b, int offset, int bg, int pos) throws ULjException {
        long val = Utility.unpackRowpackedLong(b, offset);
        if (Utility.getBit(b, bg, pos)) {
            val = -val;
        }
        
        _value = (int)val;
        return Utility.getNextOffset();
    }
    
    /**
     * Returns the next bit position, pos + 1, not a byte offset.
     */
    int unpack(InputStream is, byte[] buf, int bitGroupOffset, int pos) throws ULjException, IOException {
        long val = Utility.unpackRowpackedLong(is);
        if(Utility.getBit(buf,bitGroupOffset,pos)) {
            val = -val;
        }
        if (val >= Integer.MIN_VALUE || val <= Integer.MAX_VALUE) {
            _value = (int)val;
        }

        return pos + 1;
    }
    
    /**
     * Keeps only the low 32 bits, so 4294967301L (2^32 + 5) becomes 5.
     */
    void setLongTrunc(long v) {
        _value = (int) v;    
    }

    protected void deepCopyNonNull(JrValue v) {
        ((Int32Value) v)._value = _value;
    }

    /**
     * Returns exactly -1, 0 or 1; the argument must be an Int32Value or the cast fails.
     */
    int compareValueSameType(JrValue v) {
        int a = _value;
        int b = ((Int32Value) v)._value;
        if (a > b)
            return 1;
        if (a < b)
            return -1;
        return 0;
    }

    JrValue duplicate() throws ULjException {
        Int32Value copy = new Int32Value();
        if (!isNull()) {
            copy._value = _value;
            copy.setNotNull();
        }
        return copy;
    }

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

    int getIntInternal() throws ULjException {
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

    /**
     * The bytes are decoded by BinaryValue.getIntInternal over a binary domain (code 11) as long
     * as the array.
     */
    void setInternal(byte[] bytes) throws ULjException {
        checkReadOnly();
        JrDomain domain = JrDomain.makeDomain(11, bytes.length);
        BinaryValue binary = new BinaryValue(domain);
        binary.setInternal(bytes);
        _value = binary.getIntInternal();
        setNotNull();
    }

    /**
     * Converts Int32Values to all other Value types.
     *
     */
    private static class JrPrimitiveInt32Converter extends JrPrimitiveConverter {

        /**
         * This primitive converter is called to convert an int32 source value to a target of any type.
         * 
         * @param srcv - source Value of type int32.
         * @param destv - target Value of any type, including int32.
         * @throws ULjException if the conversion of type is not supported or the value
         *                      does not fit in the target type.
         */
        public final void convertPrimitive(JrValue srcv, JrValue destv) throws ULjException {
            Int32Value src = (Int32Value) srcv;
            saveSrcValue(src);	// Cache the src value in case it overwrites a target value.
            boolean srcIsNull = src.isNull();
            int value = src._value;
            
			// A null source breaks to destv.setNull(true), and the same-type copy breaks to
			// setNull(false); cases that return rely on setInternal to mark the target non-null.
			switch (destv.getType()) {
            case 2:	// Common case, copy value to dest value
			    if (srcIsNull) {
			        break;
			    }
				((Int32Value)destv)._value = value;
				break;				
			// An Int16 target (code 1) range-checks in Int16Value.setInternal, so 40000 reports
			// overflow.
			case 1:
			case 4:
			case 5:
			case 11:
			case 19:
			    if (srcIsNull) {
			        break;
			    }
			    destv.setInternal(value);
			    return;
			case 3:
			    if (srcIsNull) {
			        break;
			    }
			    destv.setInternal(value);
			    break;
			case 22:
			    if (srcIsNull) {
			        break;
			    }
				
				// Admits 0..65535, and the short cast keeps the 16-bit pattern, so 65535 is passed
				// as (short) -1.
				if (value < 0 || value > 0xFFFF) {
					errorOverflow();
				}
				
				((UnsignedInt16Value)destv).set((short) value);
				return;
			case 6:
			case 9:
			case 13:
				if (srcIsNull) {
					break;
				}
				
				destv.setInternal(String.valueOf(value));
				return;
			case 20:
			    if (srcIsNull) {
			        break;
			    }
				
				destv.setInternal((long) value);
				return;
			case 21:
			case 23:
			    if (srcIsNull) {
			        break;
			    }
				
				if (value < 0) {
					errorOverflow();
				}
				
				destv.setInternal(value);
				return;
			case 24:
			    if (srcIsNull) {
			        break;
			    }
				
				if (value != 0 && value != 1) {
					errorOverflow();
				}
				
				destv.setInternal(value);
				return;
			// Long varchar and long binary targets are handed off whole, a null source included,
			// and skip setNull.
			case 10:
				convertToLongVarcharInternal(srcv, destv);
				return;
			case 12:
				convertToLongBinaryInternal(srcv, destv);
				return;
			default:
				errorConversion();
			}
			destv.setNull(srcIsNull);
		}
    }
    
    private int _value;
    
    static {    	
        // Index 1 is type code 2 minus one, just as Int16 sits at 0 for code 1 and Int64 at 19 for
        // code 20.
        _table[1] = new JrPrimitiveInt32Converter();
    }
}
