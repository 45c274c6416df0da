package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.UUIDValue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

//
// Implementation of the UUID value class
//
class JrUUIDValue extends JrValue implements UUIDValue
{
	JrUUIDValue() throws ULjException
	{
		super(JrDomain.makeDomain(29), true);
	}

	final protected void deepCopyNonNull(JrValue destination)
	{
		JrUUIDValue dest = (JrUUIDValue) destination;
		dest.allocate();
		System.arraycopy(_data, 0, dest._data, 0, 16);
	}

	//
	// Compares the 16 bytes as unsigned values, first byte most significant
	//
	int compareValueSameType(JrValue other)
	{
		int result = 0;
		byte[] left = _data;
		byte[] right = ((JrUUIDValue) other)._data;
		for (int i = 0; i < 16; i++)
		{
			int left_byte = left[i] & 0xff;
			int right_byte = right[i] & 0xff;
			if (left_byte != right_byte)
			{
				result = left_byte > right_byte ? 1 : -1;
				break;
			}
		}
		return result;
	}

	final int hash(HashValue hasher)
	{
		return hasher.hashBinary(_data, 16, 16, isNull(), isNullable());
	}

	//
	// Convert a Uuid value to another value type during a SetValue/Assignment.
	//
	private static class JrPrimitiveUuidConverter extends JrPrimitiveConverter
	{
		final public void convertPrimitive(JrValue aprimary, JrValue asecondary) throws ULjException
		{
			JrValue primary = aprimary;
			JrValue secondary = asecondary;
			JrValue.saveSrcValue(primary);
			JrUUIDValue uprimary = (JrUUIDValue) primary;
			boolean is_null = uprimary.isNull();
			byte[] data = uprimary._data;
			boolean bad_char_domain = false;
			int secondary_type = secondary.getType();

			//
			// Convert on a case by case basis from the uuid type to the
			// secondary type.  Secondary types currently supported are:
			//	Uuid				no conversion necessary
			//  char(36)
			//	binary(16)
			//	long varchar
			//	long binary
			//
			// Any other secondary type raises a conversion error.
			switch (secondary_type)
			{
				case 29 : // uuid

					if (is_null)
						break;

					((JrUUIDValue) secondary).setFromBytes(data);
					break;

				case 9 : // char
				{
					CharValue cv = (CharValue) secondary;
					if (cv.getDomainSize() == 36)
					{
						if (is_null)
							break;
						cv.setUUID(data); 
					}
					else
						bad_char_domain = true;
					break;
				}
				case 11 : // binary
				{
					BinaryValue bv = (BinaryValue) secondary;
					if (bv.getDomainSize() == 16)
					{
						if (is_null)
							break;
						bv.setInternal(data);
					}
					else
						bad_char_domain = true;
					break;
				}
				case 10 : // long varchar
					convertToLongVarcharInternal(primary, secondary);
					return;
				case 12 : // long binary
					convertToLongBinaryInternal(primary, secondary);
					return;
				default:
					bad_char_domain = true;
					break;
			}
			if (bad_char_domain)
				errorConversion();

			secondary.setNull(is_null);
		}
		
	}
	
	static {
		_table[28]=new JrPrimitiveUuidConverter();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////
	// Implementation of pack, unpack
	/////////////////////////////////////////////////////////////////////////////////////////////////

	int pack(byte[] buffer, int offset, int data_length, int rowLength)
	{
			if (buffer != null)
				System.arraycopy(this._data, 0, buffer, offset, 16);
		return offset + 16; 		
	}

	int unpack(byte[] buf, int offset,
							  int data_length, int rowLength)
	{
		allocate();
		System.arraycopy(buf, offset, _data, 0, 16);
		return offset + 16; 		
	}

	int unpack(InputStream stream, byte[] buf,
									int offset, int maxBufferLength)
			throws IOException
	{
		allocate();
		Utility.readFully(stream, _data, 16);
		return maxBufferLength;
	}

	//
	// Return the address of the internal byte array representation of this Uuid
	// value.	NOTE: not to be used to save values
	//
	byte[] getBytesInternal()
	{
		return _data;
	}

	public void setNull()
			throws ULjException
	{
		super.setNull();
	}

	public boolean isNull()
	{
		return super.isNull();
	}

	private void allocate()
	{
		if (_data == null)
			_data = new byte[16];
	}

	void generateNewUUID(JrDatabase database)
	{
		generateNewUUID();
	}

	//
	// method generateNewUUID() Purpose:
	//
	// replaces the contents with a new UUID built from the current time
	// and a random number
	//
	void generateNewUUID()
	{
		allocate();
		// the time value is kept strictly increasing between calls
		long time = System.currentTimeMillis() * 10000L + 122192928000000000L;
		if (time > _last_time)
			_last_time = time;
		else
			time = _last_time += 1L;
		// rearrange the time fields and set the version bits
		long time_fields = time << 32 | time >> 16 & 0xffff0000L | time >> 48 & 0xfffL | 0x1000L;
		setFromLong(time_fields, 0, 7);
		setFromLong(time_fields, 8, 6);
		setFromLong(time_fields, 16, 5);
		setFromLong(time_fields, 24, 4);
		setFromLong(time_fields, 32, 3);
		setFromLong(time_fields, 40, 2);
		setFromLong(time_fields, 48, 1);
		setFromLong(time_fields, 56, 0);
		long random = uuid_generator.nextLong();
		setFromLong(random, 0, 15);
		setFromLong(random, 8, 14);
		setFromLong(random, 16, 13);
		setFromLong(random, 24, 12);
		setFromLong(random, 32, 11);
		setFromLong(random, 40, 10);
		setFromLong(random, 48, 9);
		setFromLong(random, 56, 8);
		setNotNull();
	}

	//
	// Method setFromBytes(byte[] from)
	//
	// Copies bytes to the JrUUIDValue
	//
	void setFromBytes(byte[] from)
	{
		allocate();
		System.arraycopy(from, 0, _data, 0, 16);
		setNotNull();
	}

	public void set(String value) throws ULjException
	{
		super.set(value);
	}

	//
	// setInternal(value)
	//
	// Copies at most 16 bytes of 'value' and fills the remaining bytes
	// with zeros
	//
	void setInternal(byte[] value)
	{
		int length = value.length;
		if (length > 16)
			length = 16;
		allocate();
		System.arraycopy(value, 0, _data, 0, length);
		for (int i = length; i < 16;i++)
			_data[i] = 0;
		setNotNull();
	}

	//
	// setFromString(from)
	//
	// Copies the string representation of a Uuid to the JrUUIDValue.
	// Bounds checking - the string length must be == 36
	//
	void setFromString(String from) throws ULjException
	{
		if (from.length() == 36 && from.charAt(8) == '-' && from.charAt(13) == '-' && from.charAt(18) == '-' && from.charAt(23) == '-'
				&& format(from, 0, 0, 4) && format(from, 9, 4, 2) && format(from, 14, 6, 2) && format(from, 19, 8, 2)
				&& format(from, 24, 10, 6))
			setNotNull();
		else
			JrException.throwConvErrException(9, 29);
	}

	private int getNibble(char one)
	{
		int val = -1;

		if (one >= '0' && one <= '9')
			val = one - '0';
		else if (one >= 'a' && one <= 'f')
			val = one - 'a' + 10;
		else if (one >= 'A' && one <= 'F')
			val = one - 'A' + 10;
		return val;
	}

	//
	// Method format(String str, int position, int start, int count)
	//
	// Parses 'count' bytes written as hex digit pairs in 'str', beginning at
	// 'position', into the buffer beginning at 'start'.  Returns false on
	// a character that is not a hex digit
	//
	private boolean format(String str, int position, int start, int count)
	{
		allocate();
		int end = count + start;
		while (start < end)
		{
			int high = getNibble(str.charAt(position++));
			if (high == -1)
				return false;
			int low = getNibble(str.charAt(position++));
			if (low == -1)
				return false;
			_data[start] = (byte) ((high << 4) + low);
			start++;
		}
		return true;
	}

	//
	// Method setFromLong(long l, int shift, int position)
	//
	// Used internally to generate a Uuid
	// takes the byte of a long found at the given bit shift
	// and puts it in the buffer as designated by position
	//
	void setFromLong(long l, int shift, int position)
	{
		_data[position] = (byte) (int) (l >> shift);
	}

	public String getString() throws ULjException
	{
		return super.getString();
	}

	private byte[] _data;
	private static long _last_time=0;
	static Random uuid_generator = new Random();
}
