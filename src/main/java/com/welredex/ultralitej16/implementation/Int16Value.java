package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Value holding a signed 16-bit integer.
 */
final class Int16Value extends JrValue {
	Int16Value() throws ULjException {
		super(JrDomain.makeDomain(1));
	}

	Int16Value(int value) throws ULjException {
		this();
		
		checkRange(value);
		
		_value = (short)value;
		setNotNull();
	}
	
	private void checkRange(int value) throws ULjException {
		if (value < Short.MIN_VALUE || value > Short.MAX_VALUE) {
			errorOverflow();
		}
	}

	/*
	 * Implement JrValue specific hash function.
	 */
	final int hash(HashValue h) {
		return h.hashS16(_value, isNull(), isNullable());
	}

	/*
	 * Implement JrValue specific pack function for RowPacked.
	 */
	int pack(byte[] b, int offset, int bg, int pos) throws ULjException {
		Utility.setBit(b, bg, pos, (_value < 0));
		return offset + Utility.packRowpackedLong(b, offset, _value, true);
	}

	/*
	 * Implement JrValue specific unpack function for RowPacked.
	 */
	int unpack(byte[] b, int offset, int bg, int pos) throws ULjException {
		long val = Utility.unpackRowpackedLong(b, offset);
		if (Utility.getBit(b, bg, pos)) {
			val = -val;
		}
		_value = (short)val;
		return Utility.getNextOffset();
	}
	
	/*
	 * Implement JrValue specific stream unpack function for RowPacked.
	 */
	int unpack(InputStream is, byte[] buf, int bitGroupOffset, int pos) throws ULjException, IOException {
		long val = Utility.unpackRowpackedLong(is);
		if (Utility.getBit(buf, bitGroupOffset, pos)) {
			val = -val;
		}
		if (val >= Short.MIN_VALUE || val <= Short.MAX_VALUE) {
			_value = (short)val;
		}
		return pos + 1;
	}

	/*
	 * Implement JrValue specific overflow function.
	 */
	void setLongTrunc(long v) {
		_value = (short)v;
	}

	protected void deepCopyNonNull(JrValue v) {
		((Int16Value) v)._value = _value;
	}

	int compareValueSameType(JrValue v) {
		short a = _value;
		short b = ((Int16Value) v)._value;
		if (a > b) {
			return 1;
		}
		if (a < b) {
			return -1;
		}
		return 0;
	}

	JrValue duplicate() throws ULjException {
		Int16Value copy = new Int16Value();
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

	void setInternal(int value) throws ULjException {
		checkReadOnly();
		checkRange(value);
		_value = (short) value;
		setNotNull();
	}

	void setInternal(byte[] bytes) throws ULjException {
		checkReadOnly();
		JrDomain domain = JrDomain.makeDomain(11, bytes.length);
		BinaryValue binary = new BinaryValue(domain);
		binary.setInternal(bytes);
		setInternal(binary.getIntInternal());
	}

	/**
	 * Converts Int16Values to all other Value types.
	 *
	 */
	private static class JrPrimitiveInt16Converter extends JrPrimitiveConverter {
		/**
		 * This primitive converter is called to convert a int16 source value to a target of any type.
		 * 
		 * @param srcv - source Value of type int16.
		 * @param destv - target Value of any type, including int16.
		 * @throws ULjException if the conversion of type is not supported or the value
		 *                      does not fit in the target type.
		 */
		public final void convertPrimitive(JrValue srcv, JrValue destv) throws ULjException {
			Int16Value src = (Int16Value) srcv;
			saveSrcValue(src);	// Cache the src value in case it overwrites a target value.
			boolean srcIsNull = src.isNull();
			short value = src._value;
			
			switch (destv.getType()) {
			case 1:	// Int16: copy value directly
				if (srcIsNull) {
					break;
				}
				((Int16Value)destv)._value = value;
				break;
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 9:
			case 20:
				if (srcIsNull) {
					break;
				}
				
				destv.setInternal(value);
				return;
			case 10:
				convertToLongVarcharInternal(srcv, destv);
				return;
			case 11:
				if (srcIsNull) {
					break;
				}
				
				((BinaryValue)destv).setInternal(value & 0xFFFF);
				return;
			case 12:
				convertToLongBinaryInternal(srcv, destv);
				return;
			case 19:
				if (srcIsNull) {
					break;
				}
				
				if (value < 0 || value > 255) {
					errorOverflow();
				}
				
				destv.setInternal(value);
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
			case 22:
				if (srcIsNull) {
					break;
				}
				
				if (value < 0) {
					errorOverflow();
				}
				((UnsignedInt16Value)destv).setInternal(value);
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
			default:
				errorConversion();
			}
			
			destv.setNull(srcIsNull);
		}
	}
	
	private short _value;
	
	static {
		_table[0] = new JrPrimitiveInt16Converter();
	}
}
