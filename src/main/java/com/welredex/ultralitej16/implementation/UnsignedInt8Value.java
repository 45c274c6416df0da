package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class UnsignedInt8Value extends JrValue
{
private byte _value;	        /* value */

//-------CHECK UTILITIES---------------------------------------------------------------------------------
// check to see that number falls between 0-255 inclusive, and return it as a byte

private static byte checkRange(final long value, final short type) throws ULjException
{
  if((value < 0 || value > 255))
    errorOverflow();
  return (byte) value;
}

//--------CONSTRUCTORS-----------------------------------------------------------------------------------

/** Constructor for UnsignedInt8Value class. All UnsignedInt8 JrValue objects should be created
 * with this constructor. */

UnsignedInt8Value() throws ULjException
{
  super(JrDomain.makeDomain(19));
}

/** Create a value with the same type as this and return a reference to it */
JrValue duplicate() throws ULjException
{
  UnsignedInt8Value duplicate = new UnsignedInt8Value();

  if(!isNull()) {
    duplicate._value = _value;
    duplicate.setNotNull();
  }

  return duplicate;
}

final int hash(final HashValue hashValue)
{
  return hashValue.hashByte(_value, isNull(), isNullable()); 
}
int pack(final byte[] rowpackBuffer, final int offset, final int databaseEncoding, final int clientEncoding) throws ULjException 
{
  return offset + Utility.packRowpackedLong(rowpackBuffer, offset, _value & 0xFF, false);
}

int unpack(final byte[] rowpackBuffer, final int offset, final int databaseEncoding, final int clientEncoding) throws ULjException 
{
  _value = (byte)Utility.unpackRowpackedLong(rowpackBuffer, offset);
  return Utility.getNextOffset();
}

int unpack(final InputStream istream, final byte[] tempBuffer, final int clientEncoding, final int dataLen) throws ULjException, IOException 
{
  // Even though _value is a byte internally, we should assign
  // an UnsignedByte only if the packed-long is a 'byte' value.
  // We should NOT assign UnsignedByte.(byte) of the packed-long.
  // In other words _value should equal the packed-long, otherwise
  // the validation done by the checkRange above that verifies that the
  // UnsignedByte value ranges between 0 and 255 has effectively
  // not been done.
  final long value = Utility.unpackRowpackedLong(istream);
  if(value <= 255 && value >= 0)
    _value = (byte) value;
  return dataLen;
}

void setLongTrunc(final long value)
{
  _value = (byte) value;
}

/** Copies the value of this object into dest. */
protected void deepCopyNonNull(final JrValue dest)
{
  ((UnsignedInt8Value) dest)._value = _value;
}

/** Compare this value with a known-to-be-same type value. Does not check NULL or throw */
int compareValueSameType(final JrValue src)
{
  final int b1 = _value & 0x00FF;
  final int b2 = ((UnsignedInt8Value)src)._value & 0x00FF;
  return (b1 == b2) ? 0 : ((b1 > b2) ? 1 : (-1));
}
  
//--------GETTORS----------------------------------------------------------------------------------------

byte[] getBytesInternal() throws ULjException
{
  byte bytes[] = { 0 };

  verifyNotNull(); 
  bytes[0] = _value;
  return bytes;
}

double getDoubleInternal() throws ULjException
{
  verifyNotNull(); 

  return (double)getIntInternal();
}

float getFloatInternal() throws ULjException
{
  verifyNotNull(); 

  return (float)getIntInternal();
}

int getIntInternal() throws ULjException
{
  verifyNotNull(); 

  return _value & 0x00FF;
}

long getLongInternal() throws ULjException
{
  return (long)getIntInternal();
}

String getStringInternal() throws ULjException
{
  if(isNull()) return null;

  return String.valueOf(getIntInternal());
}


//--------SETTORS----------------------------------------------------------------------------------------

void setInternal(final int value) throws ULjException
{
  checkReadOnly();
  _value = checkRange(value, (short) 2);
  setNotNull();
}

void setInternal(final long value) throws ULjException
{
  checkReadOnly();

  _value = checkRange(value, (short)0x0014);
  setNotNull();
}

void setInternal(final byte[] valueBuf) throws ULjException
{
  checkReadOnly();
  if (valueBuf == null || valueBuf.length < 1)
    errorUnderflow();
  if(valueBuf.length > 1)
    errorOverflow();   
  _value = valueBuf[0];
  setNotNull();
}

//-------CONVERTORS--------------------------------------------------------------------------------------
// Conversion Operation object for UnsignedInt8Value class.
private static class JrPrimitiveUnsignedInt8Converter extends JrPrimitiveConverter
{
  public final void convertPrimitive(final JrValue src, final JrValue dest) throws ULjException 
  {
    final UnsignedInt8Value srcCasted = (UnsignedInt8Value)src; 
    saveSrcValue(srcCasted);
    final boolean isNull = srcCasted.isNull();
    final int intVal = isNull? 0 : srcCasted.getIntInternal();
    final long longVal = isNull? 0: srcCasted.getLongInternal();
    switch(dest.getType())
    {
      case 1:
      case 3:
      case 4:
      case 5:
      case 20:
      case 21:
      case 23:
        if (isNull) break;
        dest.setInternal(longVal);
        return;
      case 2:
        if (isNull) break;
        dest.setInternal(intVal);
        return;
      case 9:
        if (isNull) break;
        dest.setInternal(Integer.toString(intVal));
        return;
      case 10:
        convertToLongVarcharInternal(src, dest);
        return;
      case 11:
        if (isNull) break;
        byte[] bytes = new byte[1];
        bytes[0] = srcCasted._value;
        dest.setInternal(bytes); 
        return;
      case 12:
        convertToLongBinaryInternal(src, dest);
        return;
      case 19:
        if (isNull) break;
        ((UnsignedInt8Value) dest)._value = srcCasted._value;
        break;
      case 24:
        if (isNull) break;
        if (intVal != 0 && intVal != 1)
          errorOverflow();
        else
          dest.setInternal(intVal);
        return;
      default:
        errorConversion();
    }    
    dest.setNull(isNull);
  }
}

// Register JrPrimitiveUnsignedInt8Converter object
static
{
  _table[18] = new JrPrimitiveUnsignedInt8Converter();
}
//-------END CLASS UnsignedInt8Value---------------------------------------------------------------------
}
