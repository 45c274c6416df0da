/*
 * Holds an unsigned 64-bit value as a raw bit pattern in a signed long, applying unsigned meaning
 * only where it matters: comparison, floating and string output, string parsing and narrowing
 * conversions. Row storage goes through Utility's rowpacked-long routines for packing and
 * unpacking. The nested converter is placed in slot 22 of the shared _table when the class
 * initializes. Its convertPrimitive picks a target by dest.getType(), range-checks the source, and
 * sets the destination's null flag on the paths that break out of the switch.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.Unsigned64;

import java.io.IOException;
import java.io.InputStream;

final class UnsignedInt64Value extends JrValue
{
private long _value;	        /* value */

//--------CONSTRUCTORS-----------------------------------------------------------------------------------

/** Constructor for UnsignedInt64Value class. All UnsignedInt64 JrValue objects should be created
 * with this constructor. */

UnsignedInt64Value() throws ULjException
{
  super(JrDomain.makeDomain(23));
}

//--------SPECIALIZED INHERITED METHODS------------------------------------------------------------------

//Add data to a hash value
final int hash(final HashValue hashValue)
{
  return hashValue.hashU64(_value, isNull(), isNullable()); 
}

int pack(final byte[] rowpackBuffer, final int offset, final int databaseEncoding, final int clientEncoding) throws ULjException
{
  // The full 64-bit pattern is packed with no mask; the result is offset plus the value
  // packRowpackedLong returns.
  return offset + Utility.packRowpackedLong(rowpackBuffer, offset, _value, false);
}

int unpack(final byte[] rowpackBuffer, final int offset, final int databaseEncoding, final int clientEncoding) throws ULjException
{
  _value = Utility.unpackRowpackedLong(rowpackBuffer, offset);
  // getNextOffset reads state left by the unpackRowpackedLong call just before it, so these two
  // calls must stay in this order.
  return Utility.getNextOffset();
}

int unpack(final InputStream istream, final byte[] tempBuffer, final int clientEncoding, final int dataLen) throws ULjException, IOException
{
  _value = Utility.unpackRowpackedLong(istream);
  return dataLen;
}

void setLongTrunc(final long value)
{
  // Stores the pattern as is; unlike setInternal, it does no read-only check and does not clear
  // the null flag.
  _value = value;
}

/** Copies the value of this object into dest. */
protected void deepCopyNonNull(final JrValue dest)
{
  ((UnsignedInt64Value)dest)._value = _value;
}

/** Compare this value with a known-to-be-same type value. Does not check NULL or throw */
int compareValueSameType(final JrValue src)
{
  return Unsigned64.compare(_value, ((UnsignedInt64Value)src)._value);
}

/** Create a value with the same type as this and return a reference to it */
JrValue duplicate() throws ULjException
{
  UnsignedInt64Value duplicate = new UnsignedInt64Value();

  // A null source yields a duplicate left as the constructor made it, with no value copied.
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
  final long v1 = getLongInternal();
  // The low 63 bits convert as a non-negative long, and the top bit becomes 2^62, doubled to 2^63.
  // Example: pattern -1 gives about 9.223372036854776E18 plus 2^63, roughly 1.8446744073709552E19.
  return (double)(v1 & 0x7FFFFFFFFFFFFFFFL) + 
     2.0 * (double)((v1 & 0x8000000000000000L) >>> 1);
}

float getFloatInternal() throws ULjException
{
  verifyNotNull(); 
  final long v1 = getLongInternal();
  return (float)(v1 & 0x7FFFFFFFFFFFFFFFL) +
    2.0f * (float)((v1 & 0x8000000000000000L) >>> 1);
}

int getIntInternal() throws ULjException
{
  verifyNotNull(); 

  // A negative pattern means a value of at least 2^63, so it fails here as well as anything above
  // Integer.MAX_VALUE.
  if(_value < 0 || _value > Integer.MAX_VALUE)
    errorOverflow();

  return (int) _value;
}

long getLongInternal() throws ULjException
{
  verifyNotNull(); 

  return _value;
}

String getStringInternal() throws ULjException
{
  if(isNull()) return null;
  long v1 = _value;
  StringBuffer sb = new StringBuffer();
  if(v1 == 0)
  {
    sb.append('0');
  }
  else
  {
    // Unsigned division by 10, done in 16-bit chunks
    while(v1 != 0)
    {
      // Long division of the 64-bit pattern by 10 over four 16-bit chunks, high to low. Each
      // partial dividend, rem*65536 plus a chunk, stays below 655360, so it never overflows. Each
      // quotient chunk is below 65536 and fits its 16-bit slot. Digits come out least significant
      // first.
      long quo = 0;
      long rem = 0;
      int j = 64;
      while(j > 0)
      {
        j -= 16;
        long digit = (v1 >>> j) & 0xFFFF;
        long r = digit + rem * 0x0000000000010000L;
        long q = r / 10;
        quo |= (q << j);
        rem = r - 10 * q;
      }
      sb.append((char)('0' + rem));
      v1 = quo;
    }
    // Reversal puts the digits in reading order, for example the remainders 5,1,6 become "615".
    sb.reverse();
  }
  return sb.toString();
}


//--------SETTORS----------------------------------------------------------------------------------------

void setInternal(final int value) throws ULjException
{
  checkReadOnly();
  // The int sign-extends, so -1 is stored as all 64 bits set.
  _value = value;
  setNotNull();
}

void setInternal(final byte[] valueBuf) throws ULjException
{
  checkReadOnly();

  // BinaryValue with domain 11, sized to the buffer, decodes the bytes into a long.
  JrDomain domain = JrDomain.makeDomain(11, valueBuf.length);
  BinaryValue binaryUtil = new BinaryValue(domain);
  // make a dummy instance
  // Do the conversion
  binaryUtil.setInternal(valueBuf);

  _value = binaryUtil.getLongInternal();
  setNotNull();
}

void setInternal(final long value) throws ULjException
{
  checkReadOnly();
  _value = value;
  setNotNull();
}

void setInternal(final String str) throws ULjException
{
  checkReadOnly();
  // A null string makes the value null rather than raising an error.
  if (str == null) {
    setNull();
    return;
  }
  long v1 = 0;	/* temporary value */
  boolean bOverflow = false;
  /* Parse the string to get the value. First allow numbers in hexadecimal format
   * (read 0x12AB as '12AB'). Otherwise allow only numerals. */
  {
    boolean bBadChar = false;/* Has an unexpected character been found */
    final int length = str.length();
    // An empty string skips parsing and stores 0 as a non-null value.
    if (length > 0)
    {
      final char ch0 = str.charAt(0);
      // 'Q' stands in for a missing second character, so a one-character string takes the decimal
      // path.
      final char ch1 = length > 1 ? str.charAt(1) : 'Q';
      if(ch0 != '0' || (ch1 != 'x' && ch1 != 'X'))
      {
        /* Decimal format */
        long lastV1 = 0;
        for(int i = 0; i < length; i++)
        {
          final char ch = str.charAt(i);
          // Check to make sure the chararcters are in range (0 - 9)
          if(ch < '0' || ch > '9') {
            bBadChar = true;
            break;
          }
          v1 = (v1 * 10L) + (long) ((byte) (ch - '0'));
          // Overflow shows as a mismatch between the new value divided by 10 and the previous
          // value. Example: "18446744073709551616" wraps to 0, and 0/10 is not
          // 1844674407370955161.
          if (Unsigned64.divide(v1, 10) != lastV1) {
            // overflow
            bOverflow = true;
            break;
          }
          lastV1 = v1;
        }
      }
      else {
        /* Hex format */
        if(length > 18)	{
          // "0x" plus at most 16 hex digits is 18 characters. Longer input overflows even if it is
          // all leading zeros, and "0x" alone yields 0.
          bOverflow = true;
        } else {
          for(int i = 2; i < length; i++)
          {
            final char ch = str.charAt(i);
            long digit;
            if(ch >= '0' && ch <= '9')	  // 0 - 9
              digit = (long) (ch - '0');
            else if (ch >= 'a' && ch <= 'f')	  // a - f
              digit = (long) ((ch - 'a') + 10);
            else if (ch >= 'A' && ch <= 'F')	// A - F
              digit = (long) ((ch - 'A') + 10);
            else {
              bBadChar = true;
              break;
            }
            // At most 16 digits reach this shift, so no set bits are shifted out.
            v1 = (v1 << 4) + digit;
          }
        }
      }
      if (bOverflow) errorOverflow();
      if (bBadChar) errorConversion();
    }
  }
  _value = v1;
  setNotNull();
}

//-------CONVERTORS--------------------------------------------------------------------------------------
// Conversion Operation object for UnsignedInt64Value class.
private static class JrPrimitiveUnsignedInt64Converter extends JrPrimitiveConverter
{
  public final void convertPrimitive(final JrValue src, final JrValue dest) throws ULjException 
  {
    final UnsignedInt64Value srcCasted = (UnsignedInt64Value)src;
    saveSrcValue(srcCasted);
    final boolean isNull = srcCasted.isNull();
    final long longVal = isNull ? 0 : srcCasted.getLongInternal();
    switch(dest.getType())
    {
      case 1:
        if (isNull) break;
        // longVal < 0 catches patterns of 2^63 and above, which are too large for every signed
        // target.
        if (longVal > Short.MAX_VALUE || longVal < 0)
          errorOverflow();
        dest.setInternal((int)longVal);
        return;
      case 2:
        if (isNull) break;
        if (longVal > Integer.MAX_VALUE || longVal < 0)
          errorOverflow();
        dest.setInternal((int)longVal);
        return;
      case 3:
      case 9:
      case 10:
        if (isNull) break;
        dest.setInternal(srcCasted.getStringInternal());        
        return;
      case 4:
        if (isNull) break;
        // Shifting right by one and masking isolates the top bit as 2^62, and the factor of 2
        // restores 2^63.
        dest.setInternal((float)(longVal & 0x7FFFFFFFFFFFFFFFL) + 2.0 *
          (float)((longVal >>> 1) & 0x4000000000000000L));
        return;
      case 5:
        if (isNull) break;
        dest.setInternal((double)(longVal & 0x7FFFFFFFFFFFFFFFL) + 2.0 *
          (double)((longVal >>> 1) & 0x4000000000000000L));
        return;
      case 11:
        if (isNull) break;
        dest.setInternal(longVal);
        return;
      case 12:
        convertToLongBinaryInternal(src, dest);
        return;
      case 19:
        if (isNull) break;
        if (longVal > 255 || longVal < 0)
          errorOverflow();
        dest.setInternal((int)longVal);
        return;
      case 20:
        if (isNull) break;
        if (longVal < 0)
          errorOverflow();
        dest.setInternal(longVal);
        return;
      case 21:
        if (isNull) break;
        // Values up to 4294967295 keep their bit pattern when cast to int. Example: 4294967295
        // becomes -1, which the 32-bit class reads back as 4294967295.
        if (longVal > 4294967295L || longVal < 0)
          errorOverflow();
        dest.setInternal((int)(longVal));
        return;
      case 23:
        if (isNull) break;
        ((UnsignedInt64Value) dest)._value = longVal;
        // This case breaks instead of returning, so the setNull call below marks the destination
        // non-null.
        break;
      case 24:
        if (isNull) break;
        // Only 0 and 1 are accepted; any other value overflows.
        if (longVal == 0 || longVal == 1)
          dest.setInternal((longVal == 0) ? 0 : 1);
        else
          errorOverflow();
        return;
      default:
        errorConversion();
    }    
    // Reached by null sources on the paths that break and by the 64-bit case, so a null source
    // leaves dest null there. The 12 case returns without reaching it.
    dest.setNull(isNull);
  }
}

// Register JrPrimitiveUnsignedInt64Converter object
static
{
  _table[22] = new JrPrimitiveUnsignedInt64Converter();
}
//-------END CLASS UnsignedInt64Value---------------------------------------------------------------------
}
