package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class UnsignedInt32Value extends JrValue
{
private int _value;    /* value */

//--------CONSTRUCTORS-----------------------------------------------------------------------------------

/** Constructor for UnsignedInt32Value class. All UnsignedInt32 JrValue objects should be created
 * with this constructor. */

UnsignedInt32Value() throws ULjException
{
  super(JrDomain.makeDomain(21));
}

//--------SPECIALIZED INHERITED METHODS------------------------------------------------------------------

//Add data to a hash value
final int hash(final HashValue hashValue)
{
  return hashValue.hashU32(_value, isNull(), isNullable()); 
}

int pack(final byte[] rowpackBuffer, final int offset, final int databaseEncoding, final int clientEncoding) throws ULjException
{
  return offset + Utility.packRowpackedLong(rowpackBuffer, offset, 0x00000000FFFFFFFFL & _value, false);
}

int unpack(final byte[] rowpackBuffer, final int offset, final int databaseEncoding, final int clientEncoding) throws ULjException
{
  _value = (int)Utility.unpackRowpackedLong(rowpackBuffer, offset);
  return Utility.getNextOffset();
}

int unpack(final InputStream istream, final byte[] tempBuffer, final int clientEncoding, final int dataLen) throws ULjException, IOException
{
  _value = (int)Utility.unpackRowpackedLong(istream);
  return dataLen;
}

void setLongTrunc(final long value)
{
  _value = (int)value;
}

/** Copies the value of this object into dest. */
protected void deepCopyNonNull(final JrValue dest)
{
  ((UnsignedInt32Value)dest)._value = _value;
}

/** Compare this value with a known-to-be-same type value. Does not check NULL or throw */
int compareValueSameType(final JrValue src)
{
  final long arg1 = _value & 0xFFFFFFFFL;
  final long arg2 = ((UnsignedInt32Value)src)._value & 0xFFFFFFFFL;
  
  return (arg1 == arg2) ? 0 : ((arg1 > arg2) ? 1 : (-1));
}

/** Create a value with the same type as this and return a reference to it */
JrValue duplicate() throws ULjException
{
  UnsignedInt32Value duplicate = new UnsignedInt32Value();

  if(!isNull()) {
    duplicate._value = _value;
    duplicate.setNotNull();
  }

  return duplicate;
}

//--------GETTORS----------------------------------------------------------------------------------------

byte[] getBytesInternal() throws ULjException
{
  verifyNotNull(); 
  // Use binary value as a helper
  // make a dummy instance 
  JrDomain domain = JrDomain.makeDomain(11, getDomainSize());
  BinaryValue binaryUtil = new BinaryValue(domain);
  // Do the conversion
  binaryUtil.setInternal(_value);
  // Pass it back
  return binaryUtil.getBytesInternal();
}

double getDoubleInternal() throws ULjException
{
  verifyNotNull(); 

  return (double)getLongInternal();
}

float getFloatInternal() throws ULjException
{
  verifyNotNull(); 

  return (float)getLongInternal();
}

int getIntInternal() throws ULjException
{
  verifyNotNull(); 

  return _value;
}

long getLongInternal() throws ULjException
{
  verifyNotNull(); 

  return _value & 0xFFFFFFFFL;
}

String getStringInternal() throws ULjException
{
  if(isNull()) return null;

  return String.valueOf(getLongInternal());
}


//--------SETTORS----------------------------------------------------------------------------------------

void setInternal(final int value) throws ULjException
{
  checkReadOnly();
  
  _value = value;
  setNotNull();
}

void setInternal(final byte[] valueBuf) throws ULjException
{
  checkReadOnly();
  
  JrDomain domain = JrDomain.makeDomain(11, valueBuf.length);
  BinaryValue binaryUtil = new BinaryValue(domain);
  // make a dummy instance
  // Do the conversion
  binaryUtil.setInternal(valueBuf);

  _value = binaryUtil.getIntInternal();
  setNotNull();
}

//-------CONVERTORS--------------------------------------------------------------------------------------
// Conversion Operation object for UnsignedInt32Value class.
private static class JrPrimitiveUnsignedInt32Converter extends JrPrimitiveConverter
{
  public final void convertPrimitive(final JrValue src, final JrValue dest) throws ULjException
  {
    final UnsignedInt32Value srcCasted = (UnsignedInt32Value)src;
    saveSrcValue(srcCasted);
    final boolean isNull = srcCasted.isNull();
    final int intVal = isNull ? 0 : srcCasted.getIntInternal();
    final long longVal = isNull ? 0 : srcCasted.getLongInternal();
    dest.setNull(isNull);
    switch(dest.getType())
    {
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 9:
      case 19:
      case 20:
      case 22:
      case 23:
      case 24:
        if (isNull) break;
        dest.setInternal(longVal);
        return;
      case 10:
        convertToLongVarcharInternal(src, dest);
        return;
      case 11:
        if (isNull) break;
        dest.setInternal(intVal);
        return;
      case 12:
        convertToLongBinaryInternal(src, dest);
        return;
      case 21:
        if (isNull) break;
        ((UnsignedInt32Value) dest)._value = intVal;
        return;
      default:
        errorConversion();
    }    
  }
}

// Register JrPrimitiveUnsignedInt32Converter object
static
{
  _table[20] = new JrPrimitiveUnsignedInt32Converter();
}
//-------END CLASS UnsignedInt32Value---------------------------------------------------------------------
}
