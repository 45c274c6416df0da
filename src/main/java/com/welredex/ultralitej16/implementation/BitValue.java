/*
 * Holds a single boolean as a database value; the numeric, byte and string accessors give it back
 * as 1 or 0 after checking it is not null. Packing writes it as one bit inside a row's byte array,
 * and unpacking reads the same bit back. The setters accept a boolean, an integer that must be 0
 * or 1, or bytes read through a temporary BinaryValue. A nested converter, registered in a static
 * table when the class loads, copies the value into other value kinds.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class BitValue extends JrValue
{	
	static  {
		// Runs once at class load, so conversions from this value kind find the nested converter
		// in the shared table.
		_table[23] = new JrPrimitiveBitConverter();
	}

	BitValue()
		throws ULjException
	{
		super(JrDomain.makeDomain(24));
		setNotNull();
	}
	
	BitValue(boolean val)
      throws ULjException 
  {
  	this();
  	_value =  val;
  	setNotNull();
  }  

	JrValue duplicate() 
		throws ULjException
	{
		// Grab lock, this is not optional.
		synchronized (DbMgr._databases) {
			BitValue	db = new BitValue();

			if ( !isNull() ) {
				db._value = _value;
				db.setNotNull();
			} else {
				// The constructor always marks the copy not-null, so a null source has to be
				// marked null again here.
				db.setNull(true);
			}

			return db;
		}
	}

	// Accessor functions
	boolean getBooleanInternal()
		throws ULjException
			{
		verifyNotNull();
		return _value;
	}
	byte[] getBytesInternal()
		throws ULjException
	{
		verifyNotNull();
		byte[] ret = new byte[1];
		ret[0] = _value ? (byte)1 : (byte)0;
		return ret;	
	}
	
	double getDoubleInternal()
		throws ULjException
	{
		verifyNotNull();
		return (_value ? 1 : 0);
	}

	float getFloatInternal()
		throws ULjException
	{
		verifyNotNull();
		return (float)(_value ? 1 : 0);
	}

	int getIntInternal()
		throws ULjException
	{
		verifyNotNull();
		return _value ? 1 : 0;
	}

	long getLongInternal()
		throws ULjException
	{
		verifyNotNull();
		return _value ? (long)1 : (long)0;
	}
	
	String getStringInternal()
		throws ULjException
	{
		verifyNotNull();
		return _value ? "1" : "0";
	}


	final int hash(HashValue hash_value) {
		byte byte_value = _value ? (byte) 1 : (byte) 0;

		return hash_value.hashByte(byte_value, isNull(), isNullable());
	}

	int pack(byte[] row_data, int null_object_ind,
					 int col_off, int bit_offset)
		throws ULjException
	{
		// Set the bit (at the current offset) for TRUE values
		if ( _value && row_data != null ) {
			// For example, bit_offset 10 and col_off 4 give byte 10/8+4 = 5 and mask 1<<(10&7) =
			// 4. A false value leaves the bit as it is.
			row_data[bit_offset/8 + col_off] |= (1 << (bit_offset & 7));
		}

		return null_object_ind;
	}
	
	int unpack(byte[] row_data, int null_object_ind,
					   int col_off, int bit_offset)
		throws ULjException
	{
		// Reads the same byte and mask that pack writes; null_object_ind is returned unchanged.
		_value = (row_data[bit_offset/8 + col_off] & (1 << (bit_offset & 7)))
			!=  0;

		return (null_object_ind);
	}

	int unpack(InputStream stream, byte[] stream_data,
					   int col_off, int bit_offset)
		throws ULjException, IOException
	{
		// Reads from the buffer stream_data, not from the stream, and returns the next bit offset.
		_value = (stream_data[bit_offset/8 + col_off] & (1 << (bit_offset & 7)))
			!=  0;
		return bit_offset + 1;
	}

	int compareValueSameType(JrValue value)
	{
		// True sorts above false, and equal values give 0; the argument is cast to BitValue.
		if (_value) {
			if (((BitValue)value)._value == false) {
				return 1;
			}
		} else {
			if (((BitValue)value)._value)
				return -1;
		}
		
		return 0;
	}

	void setInternal(boolean val) 
		throws ULjException
	{
		checkReadOnly();
		_value = val;
		setNotNull();
	}

	void setInternal(int val) 
		throws ULjException
	{
		setInternal ((long) val);
	}

	void setInternal(long val) 
		throws ULjException 
	{
		checkReadOnly();

		// Only 0 and 1 are accepted, so 2 or -1 goes to errorOverflow.
		if (val != 0 && val != 1) {
			errorOverflow();
		}
		_value = (val == 1);
		setNotNull();
	}

	void setInternal(byte[] val)
		throws ULjException 
	{
		checkReadOnly();
		int len = val.length;
		// The length is checked as a domain first, then the bytes are stored in a temporary
		// BinaryValue whose boolean reading becomes this value.
		JrDomain.checkDomain(11,len, 0);
		
		JrDomain d = JrDomain.makeDomain(11, len, 0);
		BinaryValue temp = new BinaryValue(d);
		saveSrcValue(temp);
		temp.setInternal(val);
		_value = temp.getBooleanInternal();
		setNotNull();
	}
	
	void setLongTrunc(long val) {
		// Keeps only the lowest bit, so 3 becomes true and 2 becomes false; there is no read-only
		// check and the null state is not changed.
		_value = ( (val &1) == 1);
	}

	protected void deepCopyNonNull(JrValue copyto)
	{
		((BitValue)copyto)._value = _value;
	}

	private static class JrPrimitiveBitConverter extends JrPrimitiveConverter
	{
		public final void convertPrimitive(JrValue src_value,
													 JrValue tgt_value)
				throws ULjException
		{
			BitValue src = (BitValue)src_value;

			saveSrcValue(src);
			boolean is_null = src.isNull();
			int value = src._value ? 1 : 0;

			switch ( tgt_value.getType() ) {
				case 1:
 				case 2:
 				case 3:
 				case 4:
 				case 5:
 				case 9:
 				case 19:
 				case 20:
 				case 21:
 				case 22:
 				case 23:
 					// For these targets a non-null source is set as 1 or 0 and returns at once; a
 					// null source falls through to the setNull call at the end.
 					if ( is_null == false ) {
 						tgt_value.setInternal(value);
 						return;
 					}
 					break;

 				case 11:
					if ( is_null == false ) {
						BinaryValue	bin_value = (BinaryValue) tgt_value;
						bin_value.setInteger (value, (short) 24);
						return;
					}
 					break;

 				case 12:
 					// These two targets return from their helpers and skip the final null update.
 					convertToLongBinaryInternal (src_value, tgt_value);
 					return;

 				case 10:
 					convertToLongVarcharInternal (src_value, tgt_value);
 					return;
 					
 				case 24:
 					if ( is_null == false ) {
 						BitValue b = (BitValue) tgt_value;
 						// The value is copied here, and the null state is copied after the switch.
 						b._value = src._value;
 					}
 					break;

 				default:
					JrException.throwConvErrException(src_value.getDomain(), tgt_value.getDomain());
					break;
			}

			tgt_value.setNull(is_null);
		}
	}

	private boolean _value;
}
