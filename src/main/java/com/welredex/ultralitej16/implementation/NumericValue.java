/*
 * Implements a fixed-precision decimal value stored as base-100 digit bytes, least significant
 * first, plus one byte that combines a sign bit and a biased exponent counted in base-100
 * positions. The arithmetic entry points build raw digit arrays in scratch values and hand them to
 * normalize, which strips zero digits, fits the length to this instance's _digits and writes sign
 * and exponent. round and truncate then cut the result to the domain scale, and checkValidSize
 * enforces the integral width. The long and string setters build digits the same way, while the
 * int, long, float, double and string getters walk the digits from the top down. A static
 * converter registered in the inherited JrValue table turns these values into other types, and
 * pack and unpack move the count, the sign/exponent byte and the digits to and from byte buffers.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Nullness and the domain live in JrValue. The _digits array is sized once from the domain in
 * initialize and never grows, so every write into this instance, including normalize and
 * multiplyNumeric, is bounded by _digits.length rather than by the operands.
 */
final class NumericValue extends JrValue implements DecimalNumber
{
    
    /*****
     ***  class members
     *****/
    
    private byte  _digitCount;
    /**
     * The top bit set means positive and cleared means negative. The low seven bits hold the
     * exponent plus NUMERIC_EXCESS. For 12.5 the exponent is -1, so this byte is 0x80 | (64 - 1) =
     * 0xBF.
     */
    private byte  _expSign;
    /**
     * Each byte holds one base-100 digit in 0..99, with index 0 least significant, and only the
     * first _digitCount bytes are meaningful. The value is the sum of _digits[i] * 100^(i +
     * exponent). For example, 12.5 is {50, 12} at exponent -1, which is 50/100 + 12.
     */
    private byte[] _digits;

    private static final int  NUMERIC_DEF_CAP       = 16;
    /**
     * This bias is added to the exponent before it is stored. A stored 64 means exponent 0, and
     * the stored range 1..127 gives exponents -63..63.
     */
    private static final byte NUMERIC_EXCESS        = (byte) 0x40;
    /**
     * Sign codes used by getSign, setSign and the arithmetic. NUMERIC_POS matches a set sign bit,
     * and resultSign ^= 1 in addNumeric flips between the two codes.
     */
    static final byte         NUMERIC_POS           = 1;
    private static final byte NUMERIC_NEG           =  0;
    
    /**
     * checkValidSize uses this as the threshold at which a top digit byte holds two decimal digits
     * rather than one.
     */
    private static final byte  NUMERIC_MAX_BIG_DIG   =  10;
    private static final byte  NUMERIC_MAX_LONG_DIG   =  5;
    private static final byte  NUMERIC_MAX_SHORT_DIG   =  3;
    private static final byte  NUMERIC_MAX_TINY_DIG   =  2;
    
    
    /**
     * These masks split _expSign into its sign bit and its seven exponent bits.
     */
    private static final byte NUMERIC_SIGN_MASK     = (byte) 0x80;
    private static final byte NUMERIC_EXP_MASK      = (byte) 0x7F;
    /**
     * Bounds on the stored, biased exponent that normalize checks before calling setExponent. A
     * result below the minimum becomes zero, and one above the maximum overflows.
     */
    private static final byte NUMERIC_MAX_EXP       = 127;
    private static final byte NUMERIC_MIN_EXP       = 1;
    
    /**
     * One converter instance is shared by all NumericValue objects.
     */
    private static JrValue.JrPrimitiveConverter _numericConverter = new JrPrimitiveNumericConverter();
    
    static 
    {
        // Installs the shared converter in slot 2 of the inherited _table when the class is
        // loaded.
        _table[2] = _numericConverter;
    }
    
    
    /*****
     ***  methods
     *****/
    
    NumericValue(JrDomain domain)
    {
        // super(domain) must run first because initialize sizes _digits from _domain.getSize().
        super(domain);
        initialize();
    }
    
    NumericValue(final int precision, final int scale) throws ULjException
    {
        // Builds a domain of type 3, the type code convertToNumeric treats as already numeric, so
        // the new value reports the requested precision and scale.
        super(JrDomain.makeDomain(3, precision, scale));
        initialize();
    }
    
    /**
     * Only sizes a new, empty value from the source's domain. No digits are copied, so the caller
     * still has to convert the source into it. Type codes not listed go to errorConversion.
     */
    static NumericValue allocNumericValue(final JrValue sourceValue) throws ULjException
    {
        int precision = 0;
        int scale = 0;
        final JrDomain valueDomain = sourceValue.getDomain();
        
        switch (valueDomain.getType())
        {
            // Type 2 sources get room for 11 digits and no fraction.
            case 2:
                precision = 11;
                break;
                
            // A type 3 source keeps its own precision and scale, so the new value can hold it at
            // full width.
            case 3:
                precision = valueDomain.getPrecision();
                scale = valueDomain.getScale();
                break;
                
            // Types 4 and 5 share one fixed layout of 30 digits with 6 fractional digits.
            case 4:
            case 5:
                precision = 30;
                scale = 6;
                break;
                
            // for character values, allocate enough storage to hold the value
            case 9:
            {
                // A null character value still gets the smallest valid layout: one digit and no
                // fraction.
                if (sourceValue.isNull())
                {
                    precision = 1;
                    scale = 0;
                    break;
                }
                
                final String stringValue = sourceValue.getStringInternal();
                
                // get scale
                for (int i = 0; i < stringValue.length(); i++)
                {
                    if (stringValue.charAt(i) == '.')
                    {
                        // Scale is the count of characters after the first '.'. Precision below is
                        // the whole string length, which also counts any sign and the point. For
                        // "-123.45" the scale is 2 and the precision is 7.
                        scale = stringValue.length() - i - 1;
                        break;
                    }
                }
                
                // use length of string value as precision
                precision = stringValue.length();
                break;
            }
                
            // Type 20 sources get 22 digits and no fraction.
            case 20:
                precision = 22;
                break;
                
            default:
                errorConversion(); // type is not supported
                break;
        }
        
        // allocate an empty value
        final NumericValue retValue = new NumericValue(precision, scale);
        return retValue;
    }
    
    /**
     *  Return the number of bytes required to store class data for this instance
     *
     *  @return int, the number of bytes required to store class members
     */
    int dataLength()
    {
        // Matches the pack layout of one count byte, one sign/exponent byte and one byte per
        // digit, so 12.5 needs 2 + 2 = 4 bytes.
        return _digitCount + 2;
    }
    
    @Override
    final int hash (HashValue hashValue) 
    {
        // Hands hashNumeric the raw stored exponent bits, not getExponent(), together with the
        // digit count, sign, digits and a bound of 2 + getSize()/2.
        return hashValue.hashNumeric (getNumDigits (), isPositive (), _expSign & 0x7f, _digits, 2+_domain.getSize()/2, isNull (), isNullable ()); 
    }
    
    /**
     *  Initialize simple types of this instance and allocate storage if required for objects
     *
     */
    void initialize()
    {
        // 0x80 sets the sign bit with zero exponent bits, and _digitCount still has its default of
        // 0, so a new instance reads as zero through isZero. The digit array holds 3 + getSize()/2
        // bytes (18 for a size of 30), and that length is the capacity normalize and
        // multiplyNumeric check against.
        _expSign        = (byte) 0x80;
        
        // NUMERIC digits can be up to (precision / 2 + 3) bytes long
        _digits         = new byte[3 + (_domain.getSize() / 2)];
    }
    
    /**
     *  Error routine that is called every time there is an overflow
     *  
     */
    private void throwOverflow() throws ULjException
    {
        // All overflow paths go through here, so the exception always carries this instance's
        // domain.
        JrException.throwOverflowException(_domain);
    }

    /**
     *  Pack this instance ("packing" is the conversion
     *  of the class data members into a stream of bytes)
     *
     *  @param buffer        buffer in which to place the packed data
     *  @param offset        byte offset in "buffer" to place first byte of packed data
     *
     *  @return int, the index to the next field in the buffer.
     */
     @Override
     int pack(byte[] buffer, int offset, int value, int bufferLength)
         throws ULjException
     {
         // The layout is the count, then the sign/exponent byte, then the digits least significant
         // first. For example, 12.5 packs as 2, 0xBF, 50, 12, and the returned offset is four past
         // the start.
         Utility.packByte(buffer, offset++, _digitCount);
         Utility.packByte(buffer, offset++, _expSign);
         
         for (int i=0; i < _digitCount; ++i, ++offset)
             Utility.packByte(buffer, offset, _digits[i]);

         return offset;
     }
     
    /**
     *  Unpack this instance ("unpacking" is the conversion
     *  of the bytes in a field/buffer to the class data members)
     *
     *  @param buffer        buffer which contains the packed data
     *  @param offset        byte offset in "buffer" where the packed data resides
     *
     *  @return int, the index to the next field in the buffer.
     */
    @Override
    int unpack(byte[] buffer, int offset, int value, int bufferLength)
        throws ULjException
    {
        // Reverses pack. The unpacked count must not exceed this instance's _digits length, which
        // holds when the bytes were packed from a value of the same domain.
        _digitCount = Utility.unpackByte(buffer, offset++);
        _expSign    = Utility.unpackByte(buffer, offset++);
        
        for (int i=0; i < _digitCount; ++i, ++offset)
        	_digits[i] = Utility.unpackByte(buffer, offset);

        return offset; 
    }

    @Override
    int unpack(InputStream is, byte[] buffer, int offset, int value)
        throws ULjException, IOException
    {
        // Reads the same layout from a stream: the count, the sign/exponent byte, then that many
        // digit bytes into the start of _digits.
        _digitCount =(byte) is.read();
        _expSign    = (byte)is.read();
        Utility.readFully(is, _digits, _digitCount);
        return value; 
    }
    
    /**
     *  Performs an addition operation for two numbers and assigns the result to this instance.
     *
     *  @param op1             operand
     *  @param op2             operand
     *  @param roundResult     flag to indicate if the result is to be rounded to this instance's scale
     * 
     */
    void add(NumericValue op1, NumericValue op2, boolean roundResult) throws ULjException
    {
        // A zero operand short-circuits to a copy of the other operand through set, which skips
        // the padding and scratch allocation in addNumeric. The optional rounding below still
        // applies to that copy.
        if (op1.isZero())
        {
            if (op2.isZero())
                assignZero();
            else
                this.set((JrValue) op2); // result is other operand
        }
        else if (op2.isZero())
        {
            this.set((JrValue) op1); // result is other operand
        }
        else
            addNumeric(op1, op2);
        
        // round the result to this instance's scale if needed
        if (roundResult)
            round(_domain);
    }

    /**
     *  Performs an addition operation for two numbers and assigns the result to this instance.
     *  The operation is always performed on the absolute value of the numbers, taking into account
     *  the numeric signs and exponents of the numbers.
     *
     *  @param op1             operand
     *  @param op2             operand
     * 
     */
    private void addNumeric(final NumericValue op1, final NumericValue op2)
        throws ULjException
    {
        // get the difference in exponents of the numbers
        int expDiff = op1.getExponent() - op2.getExponent();

        // choose the minuend and subtrahend. The number with the bigger exponent 
        // will be the minuend (after correcting for the difference in exponent).
        NumericValue minuend, subtrahend;
        
        // The operand with the larger exponent is padded below with zeros until both share the
        // smaller exponent, so digit i of each operand then has the same weight. For 12.5
        // ({50,12}, exponent -1) plus 3 ({3}, exponent 0), expDiff is -1, so 3 becomes {0,3} at
        // exponent -1.
        if (expDiff < 0) // op2 has bigger exponent
        {
            expDiff = -expDiff;
            minuend    = op2;
            subtrahend = op1;
        }
        else // op1 has bigger or equal exponent
        {
            minuend     = op1;
            subtrahend  = op2;
        }

        // Zero-extend the minuend by expDiff digits to allow add-by-digits algorithm.
        // The minuend is the number with the higher exponent. It is zero-extended.
        minuend = addTrailingZero(minuend, expDiff);

        // swap the minuend & subtrahend again if necessary so that the longer number is
        // in the minuend.
        if (minuend.getNumDigits() <= subtrahend.getNumDigits())
        {
            // After padding, the longer array goes in the minuend, so the first loop runs over the
            // shorter operand and the second over the rest. On equal lengths the operands swap,
            // and the subtract path settles which is larger by comparing digits. In the example
            // both have two digits, so 12.5 becomes the minuend.
            NumericValue tempVal = subtrahend;
            subtrahend = minuend;
            minuend = tempVal;
        }
        
        // These lengths are taken after both swaps and bound both the add loops and the subtract
        // loops.
        final int numDigitsMinuend    = minuend.getNumDigits();
        final int numDigitsSubtrahend = subtrahend.getNumDigits();

        // the result of the addition uses the lower exponent since the operand with
        // the higher exponent was zero-extended to it
        final int resultExponent = op1.getExponent() < op2.getExponent() ? op1.getExponent() :
                                                                           op2.getExponent();

        // allocate an entry so that the maximum possible carry can be stored
        final NumericValue newValue = new NumericValue(2 * numDigitsMinuend + 1, 0);

        // calculate the result sign based on the sign of the minuend since the absolute value
        // subtract will result in the result having the sign of the minuend
        int resultSign = minuend.getSign();

        // if the signs of the operands are the same, the minuend and subtrahend are
        // simply added together
        if (subtrahend.getSign() == minuend.getSign())
        {
            // Same signs: the magnitudes add and the result keeps the common sign. Each column sum
            // is at most 99 + 99 + 1 = 199, so the carry never exceeds 1. In the example, 50 + 0 =
            // 50 and 12 + 3 = 15, giving {50, 15} at exponent -1, which is 15.5.
            byte carry = 0;
            int i;

            for (i = 0; i < numDigitsSubtrahend; i++)
            {
                // toShort reads the digit bytes as unsigned values before summing.
                int sum = toShort(minuend._digits[i]) + toShort(subtrahend._digits[i]) + carry;

                // no carry from last addition
                carry = 0; 
                if (sum > 99)
                {
                    carry = 1;
                    sum -= 100;
                }
                newValue._digits[i] = (byte) sum;
            }
            // we have completed the add for the shorter number. All that's left is to
            // add the carries
            for (; i < numDigitsMinuend; i++)
            {
                int sum = toShort(minuend._digits[i]) + carry;

                // no carry from last addition
                carry = 0; 
                if (sum > 99)
                {
                    carry = 1;
                    sum -= 100;
                }
                newValue._digits[i] = (byte) sum;
            }
            // The final carry becomes an extra top digit only when it is 1. For 99 + 1 this gives
            // {0, 1} with _digitCount 2, which is 100.
            newValue._digits[i] = carry; // copy the carry
            newValue._digitCount = (byte) (i + carry);
        }
        // the operands have different signs, so we must do a subtract
        else 
        {
            // Different signs: the smaller magnitude is subtracted from the larger, and the result
            // takes the larger's sign. When lengths differ, the longer array is the larger,
            // provided the operands have no leading zero digits as normalize leaves them, because
            // padding only adds digits at the low end.
            NumericValue subtrahendAbs = subtrahend;
            NumericValue minuendAbs = minuend;
            
            // if the number of digits are equal in both numbers, we must preset the 
            // minuend/subtrahend appropriately so that borrows in the subtract
            // algorithm are handled correctly
            if (numDigitsSubtrahend == numDigitsMinuend)
            {
                // Equal lengths: the scan runs from the top digit down to the first difference to
                // find the larger magnitude. For 12.5 plus -3, 12 against 3 gives cmp 9, so there
                // is no swap, and the result {50, 9} is 9.5.
                int cmp = 0;
                int i = numDigitsMinuend - 1;
                
                // compare each digit to find the first one which is not the same
                for (; i >= 0; i--)
                {
                    cmp = toShort(minuend._digits[i]) - toShort(subtrahend._digits[i]);
                    
                    // if they are not equal, stop the search
                    if ( cmp != 0 )
                        break;
                }
                
                // check the bytes to see which is greater
                if (cmp == 0) 
                {
                    // Equal magnitudes with opposite signs cancel exactly. Returning here skips
                    // normalize, and assignZero already marks the value non-null.
                    assignZero();
                    return;
                }
                else if (cmp < 0)
                {
                    // the subtrahend is greater than the minuend. Swap so that the
                    // minuend is the greater of the two operands.
                    subtrahendAbs   = minuend;
                    // resultSign toggles between NUMERIC_POS and NUMERIC_NEG because the larger
                    // magnitude came from the other operand.
                    minuendAbs      = subtrahend;
                    
                    // the result takes the sign of the other operand
                    resultSign ^= 1;
                }
            }
            
            // index into the result array    
            int i, borrow = 0;

            // the operands are arranged such that the minuend is greater than the subtrahend
            for (i = 0; i < numDigitsSubtrahend; i++)
            {
                // minuendAbs now holds the larger magnitude, so the borrow chain ends at 0 after
                // the top digit and every column result stays in 0..99.
                int diff = toShort(minuendAbs._digits[i]) - toShort(subtrahendAbs._digits[i]) - borrow;

                // no borrow from last subtraction
                borrow = 0; 
                if (diff < 0)
                {
                    diff += 100;
                    borrow = 1;
                }
                newValue._digits[i] = (byte) diff;
            }
            
            // propagate the borrow through the rest of the minuend
            for (; i < numDigitsMinuend; i++)
            {
                int diff = toShort(minuendAbs._digits[i]) - borrow;

                // no borrow from last subtraction
                borrow = 0; 
                if (diff < 0)
                {
                    diff += 100;
                    borrow = 1;
                }
                newValue._digits[i] = (byte) diff;
            }
            
            // The count keeps the minuend's length. High zero digits left by the subtraction are
            // removed by normalize; for example, 100 - 99 leaves {1, 0}.
            newValue._digitCount = (byte) i;
        }
        
        // normalize result by truncating leading/trailing zeros, setting exponent and setting precision
        normalize(resultSign, resultExponent, newValue);
        
        // normalize sets the digits, sign and exponent of this instance but not its null flag, so
        // the flag is cleared here.
        setNotNull();
    }
    
    /**
     *  Create a copy of a number extended with the given count of low-order zero digits,
     *  lowering the exponent accordingly.
     *
     *  @param value   number to extend
     *  @param count   number of zero digits to add
     *
     *  @return the extended number
     */
    private NumericValue addTrailingZero(NumericValue value, int count) throws ULjException
    {
        // The copy has the original digits shifted up by count with zeros below, so its value is
        // unchanged while its exponent drops by count. For example, 3 ({3}, exponent 0) with count
        // 1 becomes {0, 3} at exponent -1. The original value is left untouched.
        final int numDigits = value.getNumDigits() + count;
        
        final NumericValue extended = new NumericValue(numDigits * 2, numDigits * 2);
        extended._digitCount = (byte) numDigits;
        // Subtracting count from the whole byte lowers only the exponent bits, as long as the
        // stored exponent is at least count, so the sign bit is carried over as is.
        extended._expSign = (byte) (value._expSign - count);
        
        int i;
        
        for (i = 0; i < count; i++)
        {
            extended._digits[i] = 0;
        }
        
        for (; i < numDigits; i++)
        {
            extended._digits[i] = value._digits[i - count];
        }
        
        return extended;
    }
    
    /**
     *  Preset instance to zero. Set sign and exponent.
     *
     */
    void assignZero()
    {
        // Zero has no digits, a positive sign and the smallest stored exponent (0x81). Every zero
        // produced here therefore carries the same sign/exponent byte.
        _digitCount = 0;
        _expSign = (byte) (NUMERIC_SIGN_MASK | NUMERIC_MIN_EXP);
        
        setNotNull();
    }

    /**
     *  Calculates the maximum value that can be assigned to this type.
     *
     *  @return the calculated maximum value
     */
    private double calculateMaxValue()
    {
            // Returns the largest magnitude that still fits after rounding to the scale:
            // 10^(precision - scale) minus half a unit of the last fractional digit. For precision
            // 5 and scale 2 this is 1000 - 0.005 = 999.995, because anything at or above it would
            // need a sixth digit. setInternal(long) rejects values whose absolute value reaches
            // this bound.
            return (java.lang.Math.pow(10.0, (_domain.getPrecision() - _domain.getScale() )) - 
                     (5.0 * java.lang.Math.pow(10.0, (-1*_domain.getScale() - 1))));
    }

    
    /**
     * Determine if this value will fit into a column of this domain
     * 
     * @param domain  domain for the column
     * @throws ULjException on overflow
     */
    private void checkValidSize(final JrDomain domain)
            throws ULjException
    {
        // The integral part may use (intDigits + 1) / 2 base-100 positions, while the value
        // reaches position exponent + digit count, so diffDigits is the spare room. For precision
        // 5 and scale 2, intDigits is 3 and two positions are allowed. 999.5 ({50,99,9}, exponent
        // -1) reaches position 2 with diffDigits 0, and its top byte 9 passes. 1000 ({10},
        // exponent 1) also reaches position 2, but its top byte has two decimal digits, so it
        // overflows.
        final int intDigits   = domain.getPrecision() - domain.getScale();
        final int numDigits   = getNumDigits();
        final int diffDigits = ((intDigits + 1) / 2) - (getExponent() + numDigits);

        // if the integral digit count is odd, the top stored byte may only hold one digit
        if ((diffDigits < 0) ||
            ( ( diffDigits == 0 ) && 
              ( ( intDigits & 1 ) == 1 ) &&
              _digits[numDigits-1]>=NUMERIC_MAX_BIG_DIG ))
        {
            throwOverflow();
        }
    }
    
    
    /**
     * Convert any type value into a NumericValue
     * 
     *  @param value  input value
     *  @return numeric value
     *  @throws ULjException
     *  
     */ 
    NumericValue convertToNumeric(final JrValue value) throws ULjException
    {
        // When the argument is already type 3 it is returned as is, so the result is the argument
        // itself. Otherwise a new value with this instance's precision and scale is filled by
        // convertInternal, so the converted copy follows this value's domain rather than the
        // source's.
        final NumericValue numValue;
        
        // if value is already a NumericValue, this request can be ignored
        if (value.getDomain().getType() == 3)
            numValue = (NumericValue) value;
        else  // other types must be allocated by a conversion
        {
            final NumericValue tempValue = new NumericValue(_domain.getPrecision(),_domain.getScale()); 
            convertInternal(value, tempValue); // coerce value to a numeric
            return tempValue;
        }
        
        return numValue;
    }

    /**
     *  Performs a division operation for two numbers and assigns the quotient to this instance.
     *
     *  @param dividend         operand
     *  @param divisor          operand
     *
     * 
     */
    private void divideNumeric(final NumericValue dividend,
                             final NumericValue divisor)
    throws ULjException
    {
        // catch divide by zero
        if (divisor.isZero())
        {
            // A zero divisor is reported with error code -628 before anything is written.
            JrException.throwException(-628);
        }
        else if (dividend._digitCount == 0) // quotient is zero when dividend is zero
        {
            // A dividend with no digits gives a zero quotient without reading the divisor's
            // digits.
            assignZero();
            return;
        }

        // The exponents of the divisor and dividend are needed later so store their
        // values here.
        int exp1 = dividend.getExponent();
        final int exp2 = divisor.getExponent();
        
        // calculate the result sign. positive if terms are same sign, negative otherwise.
        final int resultSign = (dividend.getSign() == divisor.getSign()) ? NUMERIC_POS : NUMERIC_NEG;

        final int numDigitsDividend = dividend.getNumDigits();
        final int numDigitsDivisor  = divisor.getNumDigits();

        //  Calculate the left shift for dividend so that the quotient fills this instance.
        final int leftShift = _digits.length + numDigitsDivisor - numDigitsDividend;

        // leftShift pads the dividend to _digits.length plus the divisor's length in digits, so
        // the quotient is as long as this instance's array. With 18 digit bytes, a 3-digit
        // dividend and a 2-digit divisor, leftShift is 17, the padded dividend has 20 digits and
        // the quotient has 18.
        if (numDigitsDividend + leftShift < numDigitsDivisor)
        {
            assignZero();
            return;
        }

        NumericValue scaledPartial;
        
        // Divisor has only 1 digit. This uses a special path so that the divide code
        // does not need to worry about 1 byte divisor case.
        if (numDigitsDivisor == 1)
        {
            // scaledPartial is the shifted dividend, divided in place
            scaledPartial = addTrailingZero(dividend, leftShift);
            // addTrailingZero already lowered scaledPartial's exponent, but exp1 is tracked
            // separately and combined with exp2 below, so it has to follow the same shift.
            exp1 -= leftShift;

            // Short division: each step divides the remainder times 100, plus the next byte, by
            // the one-digit divisor. The remainder stays below the divisor, so dd stays below
            // divisor * 100 and each quotient byte stays in 0..99.
            short rem = 0;

            // get the divisor as a short for the divide 
            short divisorShort = toShort(divisor._digits[0]);

            // Runs from the top byte of the whole array. Bytes above the digit count are still
            // zero in the fresh array and only yield leading zeros. For {0, 7} divided by 2: 7 / 2
            // is 3 remainder 1, then 100 / 2 is 50, giving {50, 3}, which is 3.50 at exponent -1.
            int i = (short) scaledPartial._digits.length - 1;
            // divide the dividend by the divisor one byte at a time
            for (; i >= 0; i--)
            {
                // keep the remainder from the last divide
                int dd = rem * 100 + toShort(scaledPartial._digits[i]);

                // put the result of the division in the next output byte
                scaledPartial._digits[i] = (byte) (dd / divisorShort);

                // store the remainder for the next iteration
                rem = (short) (dd % divisorShort);
            }
            
            // Every array byte is counted here; normalize later drops the leading zeros.
            scaledPartial._digitCount = (byte) scaledPartial._digits.length;
        }
        else if (numDigitsDividend + leftShift == 2) // dividend and divisor are 1 digit
        {
            // create small numeric for result
            scaledPartial = new NumericValue(1, 0);

            scaledPartial._digits[0] = (byte)
                (toShort(this._digits[0]) / toShort(divisor._digits[0]));
            scaledPartial._digitCount = 1;
        }
        else // multi-byte divisor code 
        {   
            // Scale the dividend and divisor by multiplying by a constant factor
            // (based on the divisor) so that top digits of dividend can be easily
            // guessed. This allows the quotient to be found one byte at a time.
            final int scaleFactor = 100 / (toShort(divisor._digits[numDigitsDivisor - 1]) + 1);

            // create scaled numbers from original for dividend/divisor
            final NumericValue scaledDividend = scalarMultiply(dividend, scaleFactor, leftShift);
            // The divisor is scaled without shifting; only the dividend carries the leftShift
            // padding.
            final NumericValue scaledDivisor  = scalarMultiply(divisor, scaleFactor, 0);

            final int scaledDividendLength = scaledDividend.getNumDigits();
            final int scaledDivisorLength  = scaledDivisor.getNumDigits();
            // One quotient digit is produced for each position the divisor can take under the
            // scaled dividend.
            int quotientLength = scaledDividendLength - scaledDivisorLength;

            // create result to store division result
            final NumericValue divisionResult = new NumericValue(2 * quotientLength, this._domain.getScale());

            // Same bookkeeping as the single-digit path: the padded dividend's exponent is
            // leftShift lower.
            exp1 -= leftShift;

            //  In this loop we compute one digit at a time. Guessing the next digit
            //  is based on the top two digits of the divisor and the top three of the dividend.
            int dq;
            int i, j;

            // The top two scaled-divisor digits drive the guess. This path runs only for divisors
            // of at least two digits, so both indexes exist.
            byte d1 = scaledDivisor._digits[scaledDivisorLength - 1];
            byte d2 = scaledDivisor._digits[scaledDivisorLength - 2];
            
            int dd1, dd0, dd2;

            // Each pass fixes the quotient digit at j - scaledDivisorLength and treats the
            // dividend bytes from shiftIndex upward as the current remainder. Digit bytes hold
            // 0..99, so reading them as signed bytes gives the same values as toShort.
            for (j = scaledDividendLength - 1 ; j >= scaledDivisorLength; j--)
            {
                // setup  digits of dividend
                dd1 = scaledDividend._digits[j];
                // dd1, dd0 and dd2 are the top three digits of the current remainder window. j is
                // always at least 2 here because scaledDivisorLength is at least 2.
                dd0 = scaledDividend._digits[j - 1];
                dd2 = scaledDividend._digits[j - 2];

                // Get first guess for digit of quotient.
                if (dd1 == d1)
                {
                    // With equal top digits, the two-digit estimate could reach 100 or more, so
                    // the guess is capped at the largest base-100 digit.
                    dq = 99;
                }
                else // make a guess at the quotient digit
                {
                    // The first guess divides the top two remainder digits by the top divisor
                    // digit and may be too large. The loop below lowers it while dq times the top
                    // two divisor digits exceeds the top three remainder digits, which removes
                    // most overestimates before the full multiply.
                    dq = ((dd1 * 100) + dd0) / d1;
                }
                
                // reduce the guess while it is too large for the top digits
                while (dq * d2 > (((dd1 * 100) + dd0) - dq * d1) * 100 + dd2)
                {
                    dq--;
                }

                int shiftIndex, borrow, product;

                // shiftIndex is where the divisor lines up under the remainder window. The work
                // array holds dq times the divisor, with one extra byte for the top carry.
                shiftIndex = j - scaledDivisorLength;
                borrow = 0;

                //  Put dq*(scaled divisor) into a work array.
                final byte[] temparray = new byte[scaledDivisorLength + 1];

                // Each step multiplies one divisor byte by dq, keeps the low base-100 digit and
                // carries product / 100. The variable named borrow holds that carry.
                for (i = 0; i <= scaledDivisorLength; i++)
                {
                    product = (scaledDivisor._digits[i] * dq) + borrow;

                    temparray[i] = (byte) (product % 100);
                    borrow = product / 100;
                }
                borrow = 0;

                //  subtract the product from the dividend
                for ( i=0 ; i<=scaledDivisorLength ; i++)
                {
                    // Subtracts dq times the divisor from the remainder window in place. A borrow
                    // left after the top byte means the guess was too large.
                    final int diff = scaledDividend._digits[i + shiftIndex] - temparray[i] - borrow;

                    // no borrow from last subtraction
                    borrow = 0; 
                    if (diff < 0)
                    {
                        scaledDividend._digits[i + shiftIndex] = (byte) (diff + 100);
                        borrow = 1;
                    }
                    else
                    {
                        scaledDividend._digits[i + shiftIndex] = (byte) diff;
                    }
                }

                // This if handles the case where the guess of the quotient was one too high.
                // In this case, the scaled divisor is added back to the partial remainder.
                if (borrow == 1)
                {
                    dq--;
                    int carry = 0;

                    for (i = 0; i < scaledDivisorLength; i++)
                    {
                        final int sum = scaledDividend._digits[shiftIndex + i] + scaledDivisor._digits[i] + carry;

                        carry = 0; // no carry from last addition

                        if (sum > 99)
                        {
                            scaledDividend._digits[shiftIndex + i] = (byte) (sum - 100);
                            carry = 1;
                        }
                        else
                        {
                            scaledDividend._digits[shiftIndex + i] = (byte) sum;
                        }
                    }
                }
                // Quotient digits are stored from the top down as j falls.
                divisionResult._digits[j - scaledDivisorLength] = (byte) dq; 
            }

            // propagate carries through the quotient digits
            int carry = 0;
            // Walks the quotient from the lowest byte, folding any byte above 99 back into range
            // and moving 1 into the next byte.
            for (i = 0; i < quotientLength; i++)
            {
                divisionResult._digits[i] += (byte) carry;
                if (toShort(divisionResult._digits[i]) > 99)
                {
                    divisionResult._digits[i] -= (byte) 100;
                    carry = 1;
                }
                else
                    carry = 0;
            }
            
            // store a final carry as an extra top digit
            if ( carry > 0 )
            {
                divisionResult._digits[quotientLength] = (byte) carry;
                quotientLength++;
            }
            // The count includes any extra top digit; leading zeros are left for normalize.
            divisionResult._digitCount = (byte) quotientLength;

            // Set scaledPartial to the main result
            scaledPartial = divisionResult;
        }

        // clamp the exponent to the lowest representable value
        int expectedExp = exp1;
        
        // exp1 is raised to -NUMERIC_EXCESS if the shift drove it lower, and then the divisor's
        // exponent is removed, because dividing by 100^exp2 lowers the quotient's exponent by
        // exp2. normalize then turns an out-of-range exponent into zero or an overflow, and round
        // brings the quotient to this instance's scale.
        if (expectedExp < -(NUMERIC_EXCESS))
            expectedExp = -(NUMERIC_EXCESS);

        // use the adjusted exponent and the divisor exponent to get the quotient exponent
        expectedExp -= exp2;
        
        // normalize result by truncating leading/trailing zeros, setting exponent and setting precision
        normalize(resultSign, expectedExp, scaledPartial);
        
        // round operation result according to this instance's scale
        round(_domain);
        
        setNotNull();
    }
    
    /**
     *  Calculate and return exponent of this instance
     *
     *  @return the exponent of this instance
     */
    int getExponent() 
    {
        // Strips the sign bit and removes the bias. For example, 0xBF gives 63 - 64 = -1.
        return (_expSign & NUMERIC_EXP_MASK) - NUMERIC_EXCESS;
    }
     
    /**
     *  Return value of number of digit of this instance's internal numeric array
     *
     */
    int getNumDigits()
    {
        // The count is read unsigned, so it never comes back negative.
        return toShort(_digitCount); 
    }
     
    /**
     *  Calculate and return sign of this instance
     *
     *  @return byte, the sign of this instance
     */
    byte getSign()
    {
        // Maps the sign bit to the NUMERIC_POS and NUMERIC_NEG codes that the arithmetic compares.
        return (isPositive() ? NUMERIC_POS : NUMERIC_NEG);
    }
    
    /**
     *  Check whether the sign of this instance is positive
     *
     *  @return boolean, true if the sign bit is set
     */
    private boolean isPositive()
    {
        // Zeros built by assignZero or initialize, and left alone by negate, keep this bit set, so
        // zero reports positive.
        return ((_expSign & NUMERIC_SIGN_MASK) != 0);
    }
    
    /**
     *  Check to see if the current value is Zero.
     *
     *  @return boolean, true if current value is Zero
     */
    boolean isZero()
    {
        // Only the digit count decides zero; sign and exponent are not consulted.
        return (_digitCount == 0);
    }

    
    /**
     *  Performs an multiplication operation for two numbers and assigns the result to this instance.
     *
     *  @param multiplicand      operand
     *  @param multiplier        operand
     */
    void multiplyNumeric(final NumericValue multiplicand,
                           final NumericValue multiplier)
    throws ULjException
    {
        // check whether either multiplicand or multiplier are zero
        if (multiplicand.isZero() || multiplier.isZero())
        {
            assignZero();
            return;
        }

        // An n-digit by m-digit base-100 product has at most n + m digits, so that count is
        // checked against the destination array before anything is written. The product is built
        // directly in this instance's _digits, which are cleared first, so neither operand may be
        // this instance itself.
        int numDigitsPartial     = multiplicand.getNumDigits() + multiplier.getNumDigits();
        final int numDigitsPartialParam = numDigitsPartial;
           
        // check for overflow
        if ( numDigitsPartialParam > _digits.length )	 
            throwOverflow();
        
        // exponent of the result is the sum of the multiplicand and multiplier exponents
        final int resultExponent = multiplicand.getExponent() + multiplier.getExponent();

        // If the signs of the multiplicand and multiplier are the same, the result
        // sign will be positive
        final int resultSign = (multiplicand.getSign() == multiplier.getSign() ? NUMERIC_POS : NUMERIC_NEG);
      
        int i, j;

        // Zero out the result space so that arithmetic can be done on it in place.
        for (i = 0; i < _digits.length; i++)
        {
            // The loops below add into the existing bytes, so they must start at zero.
            _digits[i] = (byte) 0;
        }

        // calculate result of multiplication
        for (i = 0; i < multiplicand.getNumDigits(); i++)
        {
            // For each multiplicand digit, every multiplier digit is multiplied in at position i +
            // j. The variable named borrow carries product / 100 into position i + j + 1.
            int borrow = 0;
            
            for (j = 0; j < multiplier.getNumDigits(); j++)
            {
                // multiply the digits as unsigned values and add to the current result
                int product = (toShort(multiplicand._digits[i]) * toShort(multiplier._digits[j]))
                                  + toShort(_digits[i + j]);

                // keep track of any carry that must be used in next digit
                borrow = product / 100;
                // A byte can briefly hold more than 99, up to 198, after a carry is added to it.
                // toShort reads it unsigned when that position is next used, so the value survives
                // the signed byte. For example, 12 times 12 gives 144, leaving {44, 1}.
                _digits[i + j] = (byte) (product % 100);

                // add in carry result
                _digits[i + j + 1] += (byte) borrow;
            }
        }

        // assign number of digits for result
        _digitCount = (byte) (multiplicand.getNumDigits() + multiplier.getNumDigits());

        // normalize result by truncating leading/trailing zeros, setting exponent and setting precision
        normalize(resultSign, resultExponent, this);
        
        // round operation result according to this instance's scale
        round(_domain);
        
        setNotNull();
    }
    
    /**
     *  Negate the current value
     *
     */
    void negate() 
    {
        // Zero stays positive, so it keeps a single sign/exponent encoding.
        if(isZero())
            return;

        // Flips only the sign bit; digits and exponent are unchanged.
        _expSign = (byte)(_expSign ^ 0x80);
    }
    
    /**
     *  Makes resulting precision as small as possible. If the sign is different, there might be
     *  leading zeros in the result. Truncate these leading zeros. Make the exponent as small as
     *  possible by eliminating trailing zeros.
     *
     *  @param sign        sign of the operand
     *  @param exponent    exponent of the operand
     *  @param newValue    result operand
     */
    private void normalize(int sign, int exponent, NumericValue newValue)
        throws ULjException
    {
        // First find the most significant, non-zero digit.
        int i = newValue.getNumDigits();
        while (i > 0 && newValue._digits[--i] == 0);
        
        // The downward scan stops at the top nonzero digit. When every digit is zero it stops at
        // index 0, and the upward scan then runs past all digits, which drives resultLength to
        // zero or below.
        int resultLength = i + 1;
        
        // Then find the least significant, non-zero digit.
        i = 0;
        while (i < newValue.getNumDigits() && newValue._digits[i] == 0 )
            i++;

        // eliminate low-order zeros
        final int firstSignifDigit  = i;
        // Dropping low zero digits raises the exponent by the same amount, which keeps the value.
        // For {0, 50, 12, 0} at exponent -2, the top nonzero index is 2 and the first nonzero is
        // 1, leaving {50, 12} at exponent -1, which is 12.5.
        exponent += firstSignifDigit;
        resultLength += -firstSignifDigit;

        // zero if no significant digits
        if (resultLength  <= 0 || (exponent + NUMERIC_EXCESS < NUMERIC_MIN_EXP))
        {
            // Results too small for the lowest stored exponent also become zero here, not only
            // results with no digits.
            assignZero();
            return;
        }
        else if (exponent + NUMERIC_EXCESS > NUMERIC_MAX_EXP) // overflow
        {
            // A stored exponent above 127 cannot be represented, and this instance's digits are
            // left as they were.
            throwOverflow();
            return;
        }
        
        // digitOffset counts the low digits dropped because the result is longer than this array;
        // they are cut off, not rounded. For a 20-digit result going into 18 bytes, the two lowest
        // digits are dropped and the exponent rises by 2. The copy reads at index i +
        // firstSignifDigit + digitOffset, never below i, so newValue may be this instance and is
        // compacted in place.
        int digitOffset = 0;
        
        // check for resulting length too large
        if ( resultLength > _digits.length )
        {
            digitOffset = resultLength - _digits.length;
            
            exponent += digitOffset;
            resultLength -= digitOffset;
        }
         
        // copy the significant digits
        for (i = 0; i < resultLength; i++)
            this._digits[i] = newValue._digits[i + firstSignifDigit + digitOffset];
         
        // assign the sign and exponent of the result
        this._digitCount = (byte) resultLength;
        // setSign keeps the exponent bits and setExponent keeps the sign bit, so neither write
        // disturbs the other.
        setSign(sign);
        setExponent(exponent);
        
        return;
    }
    
    /**
     *  Performs a modulus operation for two numeric values and assigns the result to this instance.
     *
     *  @param op1             first operand
     *  @param op2             second operand
     * 
     */
    void remainder(final JrValue op1, final JrValue op2) 
        throws ULjException
    {
    	// Both operands must already be NumericValue objects; the casts fail otherwise.
    	final NumericValue dividend = (NumericValue) op1;
    	final NumericValue divisor  = (NumericValue) op2;
    	
        // first check for null value inputs
        if (coerceToNull(dividend, divisor))
            return;
        
        // allocate the temporaries required for the modulus operation and do the
        // operation
        final NumericValue quotient = new NumericValue(30, 6);
        // The quotient lands in a scratch value with 30 digits and 6 fractional digits, so
        // divideNumeric rounds it to six decimal places. Its negated exponent is the number of
        // fractional base-100 bytes, and clearing them truncates the quotient toward zero. For 17
        // / 5 the quotient 3.4 is {40, 3} at exponent -1, so byte 0 is cleared, leaving 3.
        quotient.divideNumeric(dividend, divisor);
        
        // number of fractional digit bytes in the quotient
        int numDigitsLeave = -quotient.getExponent();

        // if all digits of the quotient are fractional
        if (numDigitsLeave >= quotient.getNumDigits())
            quotient.assignZero();
        else if (numDigitsLeave >= 0)
        {
            // Zero out the fractional digits of the quotient
            while (numDigitsLeave > 0)
                quotient._digits[--numDigitsLeave] = 0;
        }
        
        // allocate the second temporary to hold the multiplied result
        int precision = dividend._domain.getPrecision();
        
        // The product of the truncated quotient and the divisor goes into a scratch with at least
        // 30 digits and 6 fractional digits, or the dividend's own precision and scale when those
        // are larger.
        if (precision < 30)
            precision = 30;
        
        int scale = dividend._domain.getScale();
        
        if (scale < 6)
            scale = 6;

        final NumericValue tempValue = new NumericValue(precision, scale);
        
        // The remainder is the dividend minus the truncated quotient times the divisor, done as an
        // addition of the negated product. It uses addNumeric rather than add, so this result is
        // not rounded to the scale. In the example, 3 * 5 = 15 and 17 + (-15) = 2; a dividend of
        // -17 gives -2, so the result follows the dividend's sign.
        tempValue.multiplyNumeric(quotient, divisor);
        tempValue.negate();		   // negate for subtraction
        addNumeric(dividend, tempValue);	   // subtract to get modulus
    } 
    
    /**
     *  Round a number's scale to the input scale. NUMERIC type
     * 
     *  @param domain   domain containing scale information
     *
     */
    void round(JrDomain domain) throws ULjException
    {
        // Zero needs no rounding, so it skips the scratch allocations.
        if(_digitCount == 0)
            return;
                
        // precision here is this value's digit count, used below to check whether the rounding
        // position falls inside the stored digits.
        final byte precision = _digitCount;
        final int  scale     = domain.getScale();
        byte sign            = 0;
        
        ////  Build the rounding set.
        final NumericValue roundSet = new NumericValue(1, 1);
        
        // Add the rounding set to the work numeric.
        final NumericValue newValue = new NumericValue(domain.getPrecision(), scale);
        
        //  exponent of the rounding digit, just below the last digit kept by the scale
        roundSet._expSign = (byte) (NUMERIC_EXCESS - ((scale+2)/2));
        
        //  length is one
        roundSet._digitCount = 1;
        
        // position of the rounding digit within this number
        final int shift = roundSet._expSign - (_expSign & NUMERIC_EXP_MASK);
                
        // roundSet sits one base-100 position below the last kept byte, at exponent -((scale + 2)
        // / 2): -1 for scale 0, -2 for scales 2 and 3. shift is that position's index within this
        // value's digits. A negative shift means no stored digit is that low, so nothing needs
        // rounding. A shift of at least the count means every digit lies below it, so the value
        // truncates to zero. Both cases only truncate, which still runs the size check.
        if (shift >= 0 && shift < precision) 
        {
            //  same sign as number
            if(isPositive())
                sign = 1;
            else
                sign = 0;

            // The rounding set takes this value's sign, so adding it moves the magnitude away from
            // zero for negative values as well.
            roundSet.setSign(sign);
                
            if((scale & 0x1) == 0x1) // scale is odd
            {
                // Adds half a unit of the last kept decimal digit. With an odd scale, that digit
                // is the high half of the rounding byte itself, so 5 is half of it; with an even
                // scale, it lies in the byte above, so 50 is needed. For 12.345 at scale 2
                // ({50,34,12}, exponent -2), adding 50 at exponent -2 gives 12.350, which
                // truncates to 12.35.
                roundSet._digits[0] = 5;
            } 
            else // even scale
            {
                roundSet._digits[0] = 50;
            }
              
            // Add roundSet to this and drop the digits beyond the scale
            newValue.add(this, roundSet, false);
            newValue.truncate(domain);
                
            // Copies the rounded and truncated scratch back into this instance. The copy covers
            // only the scratch's digit count.
            this._digitCount = newValue._digitCount;
            this._expSign = newValue._expSign;
                
            for (int i = _digitCount - 1; i >= 0; i--)
            {
                this._digits[i] = newValue._digits[i];
            }
        }
        else
        {
            truncate(domain);
        }
    }
    
    /**
     *  Multiply a number by a scalar. EXACT
     *
     *  @param multiplicand multiplicand to multiply by scalar
     *  @param multiplier multiplier value
     *  @param leftShift multiplicand left shift count
     */
    private NumericValue scalarMultiply (NumericValue multiplicand, 
			                 int multiplier, 
			                 int leftShift)
    throws ULjException
    {
        // Allocate sufficient space in the result to hold the result of the 
        // multiplier and the left shift of the result.
        final int numDigits = multiplicand.getNumDigits() + leftShift + 1;
        
        // The result has room for the shifted digits plus one carry byte. The shift multiplies by
        // 100^leftShift without changing the exponent, so callers account for it themselves, as
        // divideNumeric does through exp1.
        NumericValue multiplyResult = new NumericValue(numDigits * 2, _domain.getScale());

        int i;
        
        for (i = 0; i < leftShift; i++)
        {
            multiplyResult._digits[i] = (byte)0;
        }

        int carry = 0;

        int product;
              
        // Each product plus carry is split into a 0..99 digit and a carry into the next byte. For
        // example, {12} times 7 gives 84 with no carry, so the count is 1.
        for (; i < numDigits-1; i++)
        {
            product = carry + (multiplicand._digits[i - leftShift] * multiplier);
            multiplyResult._digits[i] = (byte) (product % 100);
            carry = (product / 100);
        }

        // copy the carry
        if (carry == 0)
        { 
            // With no final carry, the top byte is zeroed and left out of the count; with a carry,
            // that byte becomes the top digit.
            multiplyResult._digitCount = (byte) (numDigits - 1);
            multiplyResult._digits[numDigits - 1] = (byte) 0;
        }
        else if( carry > 0)
        {
            multiplyResult._digitCount = (byte) numDigits;
            multiplyResult._digits[numDigits - 1] = (byte) carry;
        }

        return multiplyResult;
    }
    
    
    /**
     *  Assign Exponent.
     *
     */
    void setExponent(int expIn)
    {
        // Clears the seven exponent bits and ORs in the biased value. For example, -1 becomes 63
        // (0x3F), so a positive value reads 0xBF. normalize checks the range before calling this.
        _expSign = (byte) (_expSign & ~NUMERIC_EXP_MASK); // Clear exponent 
                                                              // bits
        _expSign = (byte) (_expSign | 
                               (byte) (expIn + NUMERIC_EXCESS));
    }
   
    /**
     *  Assign Sign.
     *
     */
	void setSign (int signIn) 
	{
	    // Assign the sign of this instance
	    _expSign = (byte) (_expSign & NUMERIC_EXP_MASK);
	    // Only NUMERIC_POS sets the sign bit; every other code leaves the value negative.
	    if (signIn == NUMERIC_POS)
	    {
	        _expSign = (byte) (_expSign | NUMERIC_SIGN_MASK);
	    }
	}

	/**
	 *  Return the unsigned value of a digit byte.
	 *
	 *  @param digit         digit to translate to a short
	 */
    private static short toShort(byte digit)
    {
        // Java bytes are signed, and masking with 0xFF yields 0..255. This matters for the digit
        // count and for digit bytes that temporarily exceed 127 during multiplication.
        return (short)(digit & 0xFF);
    }

    /**
     * Down-scale this number to the matching scale defined in this domain. This does not
     * round, just truncates digits of higher degree. 
     * 
     * @param domain the domain this new value must conform to.
     * @throws ULjException on overflow
     */
    void truncate(JrDomain domain) throws ULjException
    {
        if (_digitCount == 0)
        {
            return; // is already 0
        }

        // The size check runs before any digit is dropped, so an overflow is raised with the
        // digits unchanged.
        checkValidSize(domain);

        final int exponent    = getExponent();
        // digitOffset is the number of low bytes below the (scale + 1) / 2 fractional bytes the
        // scale keeps. For 12.345 ({50,34,12}, exponent -2) at scale 2, one fractional byte is
        // kept, the offset is 1 and byte 0 is cleared, giving 12.34. At scale 1 the offset is also
        // 1 and the kept byte 34 is cut to 30, giving 12.3. A negative offset means there is
        // nothing to drop.
        final int digitOffset = -(exponent + ((domain.getScale() + 1) / 2));
        
        // we need to save the sign before truncation
        final int sign = getSign();

        // check if all the digits get truncated
        if (digitOffset >= getNumDigits())
        {
            // Every stored digit lies below the scale, so the value becomes zero. For example,
            // 0.001 ({10}, exponent -2) at scale 2 becomes zero.
            assignZero(); // all digits truncated resulting in 0
        }
        else if(digitOffset >= 0)
        {
            // with odd scale Numerics, the lowest kept byte may only hold its top digit
            if ((domain.getScale() & 0x1) == 0x1)
            {
                // leave only the top digit
                _digits[digitOffset] = (byte) ((_digits[digitOffset] / 10) * 10);
            }
    
            // clear the digits that are truncated
            for (int i = digitOffset; i > 0; i--)
            {
                // The cleared bytes are then stripped by normalize, which raises the exponent to
                // match.
                _digits[i - 1] = (byte) 0;
            }
            // normalize will take care of setting digitCount and zero sets.
            normalize(sign, exponent, this);
        }
    }

    
    /*****
     ***  overridden methods
     *****/
    
    /**
     *  Performs a deep copy of this Numeric object.
     *
     *  @param value  value to copy this object into
     *
     */
    @Override
    protected void deepCopyNonNull(JrValue value)
    {
        // The target's digit array must have room for this value's count. The target's null flag
        // is not changed here.
        final NumericValue numValue = (NumericValue) value;
        
        numValue._digitCount = _digitCount;
        numValue._expSign    = _expSign;
        System.arraycopy(_digits, 0, numValue._digits, 0, _digitCount);
    }
    
    /**
     *  Compares this instance with another numeric value.
     *
     *  @param value  value for comparison
     *
     *  @return -1, 0 or 1
     */
    @Override
    int compareValueSameType(final JrValue value)
    {
        // Returns -1, 0 or 1 after checking for zero first, then sign, then magnitude.
        final NumericValue op2 = (NumericValue) value;
        int cmp = 0;
        int op1Length = getNumDigits();
        int op2Length = op2.getNumDigits();

        // With a zero on one side, the other operand's sign alone decides. Two zeros compare equal
        // whatever their exponent bytes hold.
        if(op1Length == 0)
        {
            if(op2Length == 0)
                cmp = 0;
            else
                cmp = op2.isPositive() ? -1 : 1;
        }
        else
        {
            if(op2Length == 0)
                cmp = isPositive() ? 1 : -1;
            else
            {
                // check signs
                if (getSign() != op2.getSign())
                    cmp = getSign() == 1 ? 1 : -1;
                else
                {
                    // signs are same, check exponents and length to see which is greater in magnitude
                    int phExp1 = getNumDigits() + (getExponent () - NUMERIC_EXCESS);
                    int phExp2 = op2Length + (op2.getExponent () - NUMERIC_EXCESS);

                    // phExp is the position just above the top digit; the NUMERIC_EXCESS terms
                    // cancel. With a nonzero top digit, a higher position means a larger
                    // magnitude. 12.5 ({50,12}, exponent -1) and 3 ({3}, exponent 0) both give 1,
                    // so the digits decide, and 12 against 3 makes 12.5 larger.
                    if(phExp1 != phExp2)
                        cmp = phExp1 > phExp2 ? 1 : -1;
                    else // compare digits sequentially
                    {
                        int diff, i1, i2;
                        
                        // find the first different digit
                        for (i1 = op1Length-1, i2 = op2Length-1, diff = 0;
                             diff == 0 && i1 >= 0 && i2 >= 0;
                             --i1, --i2)
                        {
                            diff = toShort(_digits[i1]) - toShort(op2._digits[i2]);
                        }
                        
                        // When every compared digit matched, the operand with digits left over has
                        // extra low digits and is the larger. For 12.5 against 12, the loop stops
                        // with i1 = 0 and i2 = -1, so 12.5 compares greater.
                        if (diff != 0)
                            cmp = diff > 0 ? 1 : -1;
                        else if (i1 != i2)
                            cmp = (i1 > i2) ? 1 : -1;
                    }
                    
                    // invert for negative numbers
                    if (!this.isPositive())
                        cmp = -cmp;	
                }
            }
        }
        // The cast keeps the -1, 0 or 1 result.
        return (byte)cmp;
    }
    
    @Override
    JrValue duplicate() throws ULjException
    {
        final NumericValue newInstance;

        // The copy uses the same precision and scale, so its digit array is the same size and
        // every digit fits.
        newInstance = new NumericValue(_domain.getPrecision(), _domain.getScale());

        if (isNull())
        {
            // set Null on the new instance
            newInstance.setNull();
        }
        else
        {
            newInstance._digitCount = _digitCount;
            newInstance._expSign   = _expSign;
            
            for (int i=0; i<getNumDigits(); i++)
            {
                newInstance._digits[i] = _digits[i];
            }

            newInstance.setNotNull();
        }

        return newInstance;
    }
    
    
    /**
     *  Return value of double type of this instance
     *
     */
    @Override
    double getDoubleInternal()      
    throws ULjException
    {
        // Null values are rejected before any digit is read.
        verifyNotNull();
        
        double doubleVal = 0;

        if (_digitCount != 0)
        {
            // The first loop takes the digits at index -exp and above, which are the integral
            // positions, and builds them in base 100 from the top. For 12.5 ({50,12}, exponent -1)
            // it reads 12, and the second loop adds 50/100 to give 12.5. For a positive exponent,
            // such as 1000 ({10}, exponent 1), it reads 10 and then multiplies by 100 once per
            // remaining exponent step.
            int exp = getExponent();
            int i;

            // accumulate the integral digits first
            for (i = getNumDigits()-1;
                 i >= -exp && i >= 0;
                 --i)
            {
                doubleVal = (doubleVal*100.0) + toShort(_digits[i]);
            }

            if (exp > 0)
            {
                // scale up by the remaining positive exponent
                for (; -exp < 0; exp--)
                {
                    doubleVal = (doubleVal*100.0);
                }
            }
            else
            {
                // add the remaining fractional digits
                double divisor = 100.0;
                for (; i >= 0; --i)
                {
                    doubleVal += (toShort(_digits[i]))/divisor;
                    divisor = (divisor*100.0);
                }
            }
        }

        if (!this.isPositive())
            doubleVal = (doubleVal * -1.0);
        
        return doubleVal;
    }
    
    
    /**
     *  Return value of float type of this instance
     *
     */
    @Override
    float getFloatInternal()
    throws ULjException
    {
        verifyNotNull();
        
        float floatVal = 0;

        if (_digitCount != 0)
        {
            // Same digit walk as getDoubleInternal, done in float arithmetic.
            int exp = getExponent();
            int i;

            // accumulate the integral digits first
            for (i = getNumDigits()-1;
                 i >= -exp && i >= 0;
                 --i)
            {
                floatVal = (floatVal*(float)100.0) + toShort(_digits[i]);
            }

            if (exp > 0)
            {
                // scale up by the remaining positive exponent
                for (; -exp < 0; exp--)
                {
                    floatVal = (floatVal*(float)100.0);
                }
            }
            else
            {
                // add the remaining fractional digits
                float divisor = (float)100.0;
                for (; i >= 0; --i)
                {
                    floatVal += (toShort(_digits[i]))/divisor;
                    divisor = (divisor*(float)100.0);
                }
            }
        }

        if (!this.isPositive())
            floatVal = (floatVal * (float)-1.0);
        
        return floatVal;
    }   
    
    
    /**
     *  Return integer value of this instance
     *
     */
    @Override
    int getIntInternal()
        throws ULjException
    {
        verifyNotNull();
        
        // Accumulates in a long so that exceeding the int range is caught before the cast. The
        // check runs after every digit and every scaling step and reports error code -158 with the
        // value's text. Fractional digits are never read, so 12.5 gives 12 and -12.5 gives -12.
        long result = 0;

        if (_digitCount != 0)
        {
            int exp = getExponent();

            // get the integral digits first
            for (int i = getNumDigits()-1; 
                 i >= -exp && i >= 0;
                 --i)
            {
                result = result*100 + toShort(_digits[i]);
                if (result > Integer.MAX_VALUE)
                {
                	JrException.throwException(-158, this.toString());
                }
            }
            
            // scale up by the remaining positive exponent
            while (-exp < 0)
            {
                result = result*100;
                --exp;
                if (result > Integer.MAX_VALUE)
                {
                	JrException.throwException(-158, this.toString());
                }
            }
        }
        
        if (!this.isPositive())
            result *= -1;
        
        return (int)result;
    }
       
    
    /**
     *  Return long value of this instance
     *
     */
    @Override
    long getLongInternal() 
        throws ULjException
    {
        verifyNotNull();
        
        // Overflow is detected when the running value drops below its previous value. Fractional
        // digits are ignored, as in getIntInternal.
        long result = 0;
        long preresult = 0;

        if (_digitCount != 0)
        {
            int exp = getExponent();

            // get the integral digits first
            for (int i = getNumDigits()-1; i >= -exp && i >= 0; --i)
            {
            	preresult = result;
                result = (result * 100) + toShort(_digits[i]);
                if (result < preresult)
                {
                	JrException.throwException(-158, this.toString());
                }
            }
            
            // scale up by the remaining positive exponent
            while (-exp < 0)
            {
            	preresult = result;
                result = (result * 100);
                --exp;
                if (result < preresult)
                {
                	JrException.throwException(-158, this.toString());
                }
            }
        }
        
        if (!this.isPositive())
            result *= -1;

        return result;
    }
    
    /**
     *  Return the string value of this instance
     *
     */
    @Override
    public String getString()
    throws ULjException
    {
        return super.getString();
    }
    
    /**
     *  Return the string representation of this instance.
     */
    @Override
    String getStringInternal()
        throws ULjException
    {
        if (isNull())
            return null;
        
        final StringBuffer stringBuffer = new StringBuffer();
        final byte digitCount = _digitCount;
        
        // position of the next decimal digit to output, counted from the low end
        int nonZeroDigits = digitCount * 2;
        // number of significant decimal digits
        int digits = nonZeroDigits;
        // Each byte supplies two decimal positions, so positions count down from 2 * digitCount.
        // fracLen2 is how many digits follow the point, and maxDigits is the width limit past
        // which E notation is used.
        int exponent = 1; // by default there is 1 digit before the '.' or 'E'
        int fracLen2 = _domain.getScale();
        final int fracLen = fracLen2;
        int maxDigits = _domain.getPrecision() + 2;
        int exp10 = 0;
             
        // get negative flag 
        final boolean negative = (_expSign & NUMERIC_SIGN_MASK) == 0;
        
        // Zero prints as "0" followed by a point and fracLen2 zeros, for example "0.00" at scale
        // 2. The scale is shortened when it would not fit within maxDigits.
        if (digitCount == 0)
        {
            //  value is zero
            if (fracLen2 > 0)
            {
                if (1 < maxDigits)
                {
                    //  check frac length 
                    if (fracLen2 + 2 > maxDigits)
                        fracLen2 = maxDigits - 2;
                }
                else
                {
                    // too many digits, just 0
                    fracLen2 = 0;
                }
            }
        }
        else
        {
            // digitExp is the decimal exponent of the lowest stored decimal digit, two decimal
            // places per base-100 position.
            int digitExp = ((_expSign & NUMERIC_EXP_MASK) - NUMERIC_EXCESS) * 2; // decimal exponent
                 
            // remove leading '0' if it exists
            if (_digits[digitCount-1] < 10)
            {
                // A top byte below 10 has a leading zero as its high decimal digit, which is not
                // printed.
                nonZeroDigits--;
                digits--;
            }

            //  remove trailing '0' if there  
            if (_digits[0] % 10 == 0)
            {
                // A low byte ending in 0 adds no significant digit, so the lowest significant
                // digit moves up one place. For 12.5 ({50,12}, exponent -1), this gives digitExp
                // -1 and digits 3, so exponent becomes 2: two digits before the point.
                digitExp++;
                digits--;
            }

            // exponent is # digits before '.' or 'E'
            exponent = digits + digitExp;
                 
            // When there is a fractional part, the printed fraction length is the domain scale or,
            // when the scale is 0, the number of fractional digits present.
            if (digitExp < 0)
            {
                // pad with leading 0s after the '.'
                if (exponent < 0)
                {
                    // For values below 0.1, pushing nonZeroDigits past 2 * digitCount makes the
                    // output loop emit zeros for positions above the stored digits before it
                    // reaches them. For example, 0.005 at scale 0 prints as ".005".
                    nonZeroDigits -= exponent;
                    exponent = 0;
                }

                if (fracLen != 0)
                {
                    fracLen2 = fracLen;
                }
                else
                {
                    fracLen2 = -digitExp;
                }
            }
                 
            // width of the integral part including a '-'
            int width = exponent;
            if (negative)
                width++;

            // A value wider than the limit switches to E notation, but small limits are first
            // raised to 10, so short domains still print plain digits up to ten characters wide.
            if (width > maxDigits && maxDigits < 10)
                maxDigits = 10;
                 
            if (width > maxDigits)
            {
                // need to use E format
                final int shift = digits + digitExp;
                if (shift < 0)
                {
                    nonZeroDigits += shift;
                }

                // E notation prints one digit before the point. exp10 is the decimal exponent of
                // that leading digit, and the fraction keeps the remaining significant digits,
                // capped at maxDigits - 8.
                exp10 = digitExp + (digits - 1);
                fracLen2 = digits - 1;
                if (fracLen2 > maxDigits - 8)
                    fracLen2 = maxDigits - 8;
                exponent = 1;
            } 
            else
            {
                // In plain notation, the fraction is shortened so that the integral part, the
                // point and the fraction fit within maxDigits, or dropped when the integral part
                // alone fills the width.
                exp10 = 0; 
                if (fracLen2 > 0)
                {	       	           
                    //  check frac length against max length
                    if (width < maxDigits)
                    {
                        if (width + fracLen2 + 1 > maxDigits)
                            fracLen2 = maxDigits - width - 1;
                    }
                    else
                        fracLen2 = 0;
                }
            }
        }
             
        // write the optional sign if negative
        if (negative)
            stringBuffer.append('-');
         
        // Each pass prints one character: first the exponent digits before the point, then the
        // point and fracLen2 digits, returning when the fraction runs out. For 12.5 at scale 2 it
        // prints 1, 2, '.', 5 and a padding 0, giving "12.50".
        boolean pointDone = false;
        
        while (true)
        {
            if (exponent > 0)
                --exponent;
            else
            {
                if (fracLen2 == 0)
                {
                    // replace the sign if only 0s and '.' follow it
                    if (negative && stringBuffer.charAt(0) == '-')
                    {
                        // If the '-' is followed only by '0' and '.' characters, it is overwritten
                        // with '0'.
                        final int len = stringBuffer.length();
                        int i = 0;
                        char digCur;
                        
                        do
                        {
                            if (++i >= len)
                            {
                                stringBuffer.setCharAt(0, '0');
                                break;
                            }
                            digCur = stringBuffer.charAt(i);
                        } while ( digCur == '0' || digCur == '.');
                    }
                         
                    //  write the exponent if it needed to be set
                    if (exp10 != 0)
                    {
                        stringBuffer.append('E');
                        stringBuffer.append(exp10);
                    }
                         
                    return stringBuffer.toString();
                }
                     
                // output '.'
                if (!pointDone)
                {   
                    stringBuffer.append('.');
                    pointDone = true;
                }       
                --fracLen2;
            }
            
            // Once the stored digits run out, further positions print as 0, which pads the
            // fraction to its full length.
            if (nonZeroDigits == 0) // no digits left, write 0
            {
               	stringBuffer.append('0');
               	continue;
            }
            
            --nonZeroDigits;
                
            // Two decimal positions share one byte: odd positions give the high (tens) digit and
            // even positions give the low digit.
            final int i = nonZeroDigits / 2;
                
            if (i >= digitCount)
            {
                stringBuffer.append('0');
                continue;
            }

            final byte digCur = _digits[i];
            final int digit;

            if ((nonZeroDigits & 0x1) == 0x1) // odd position: high digit of the byte
                digit = digCur / 10;
            else 
                digit = digCur % 10;
            
            stringBuffer.append((char) ( digit + '0' ) );
        }
    }
    
    /**
     *  Tells whether this object's value is NULL or not.
     *
     *  @return boolean, true if this object's value is NULL
     */
    @Override
    public boolean isNull()
    {
        return super.isNull();
    }
    
    /**
     *  Writes numeric value of this instance to a string.
     *
     *  @return reference to the string in which the numeric value is written
     */
    @Override
    public String toString()
    {
        // Conversion errors become text of the form "code: message" instead of being thrown, so
        // toString never passes a ULjException to its caller.
        if (isNull())
            return null;
        
        try 
        {
            return getStringInternal();
        } 
        catch (ULjException sqle) 
        {
            return Integer.toString(sqle.getErrorCode()) + 
                ": " + sqle.getMessage();
        }
    }
    
    /**
     *  Set value for this instance.
     * 
     *  @param valueIn the new integer value to set
     */
    @Override
    void setInternal(int valueIn)
    throws ULjException
    {
        // Widens to long so both integer setters share one conversion path.
        setInternal((long)valueIn);
    }
    
    /**
     *  Set value for this instance.
     * 
     *  @param value the new long value to set
     */
    @Override
    void setInternal(long value)
        throws ULjException
    {
        // Read-only values are rejected before the range check or any write.
        checkReadOnly();
        
        // The range check uses calculateMaxValue, so a long needing more integral digits than the
        // domain allows overflows before any digit is written. Long.MIN_VALUE cannot be negated in
        // a long, so it is replaced by Long.MAX_VALUE and carry adds the missing 1 to the lowest
        // digit: the final base-100 digit 07 of 9223372036854775807 becomes 08.
        boolean carry = false;
        
        // Check to see if this number will fit within this domain
        if (java.lang.Math.abs(value) >= calculateMaxValue())
            throwOverflow();
        
        // check for zero input 
        if (value == 0)
        {
            assignZero();
        }
        else
        {
            boolean positive = true;
            
            if (value < 0)
            {
                positive = false;
                
                if (value == Long.MIN_VALUE) // process the lowest -ve value
                {
                    value = Long.MAX_VALUE; // use max +ve value
                    carry = true;
                }
                else
                {
                    value = -value; // just negate to make positive              
                }	     
            }
        
            // store the base 100 digits of value in the array
            for (int i=0; i < _digits.length; i++)
            {
                // Fills every byte of _digits, lowest first, so bytes above the value's top digit
                // become zero. For example, 1234 gives {34, 12, 0, ...}.
                _digits[i] = (byte) (value % 100);
                value /= 100;
            }

            if (carry)
                ++_digits[0]; // add carry to lowest order byte
                    
            // Setup length and exponent. Set exponent to 0 and then normalize.
            _digitCount = (byte) _digits.length;
            // Counting every byte and starting at exponent 0 lets normalize strip the zeros. {34,
            // 12, 0, ...} becomes {34, 12} at exponent 0, and 1200 becomes {12} at exponent 1.
            normalize (positive == true ? NUMERIC_POS : NUMERIC_NEG, 0, this);
        }
        
        setNotNull();
    }
    
    
    /*****
     ***  DecimalNumber API methods
     *****/
    
    @Override
    public void set(String value) throws ULjException
    {
        super.set(value);
    }
    
    @Override
    public void setNull() throws ULjException
    {
        super.setNull();
    }
    
    @Override
    public DecimalNumber add(DecimalNumber op1, DecimalNumber op2)
    throws ULjException 
    {
        // Both operands must be NumericValue objects. The sum is computed only when coerceToNull
        // returns false, and it is rounded to this instance's scale.
        final NumericValue op1Value = (NumericValue) op1;
        final NumericValue op2Value = (NumericValue) op2;
        
        if (!coerceToNull(op1Value, op2Value))
        {
            add(op1Value, op2Value, true);
        }
        
        // Returns this instance so calls can be chained.
        return this;
    }
    
    @Override
    public DecimalNumber divide(DecimalNumber op1,
                                DecimalNumber op2)
    throws ULjException 
    {
        final NumericValue op1Value = (NumericValue) op1;
        final NumericValue op2Value = (NumericValue) op2;
        
        if (!coerceToNull(op1Value, op2Value))
        {
            // divideNumeric rounds the quotient to this instance's scale itself.
            divideNumeric(op1Value, op2Value);
        }
        
        return this;
    }
    
    @Override
    public DecimalNumber multiply(DecimalNumber op1,
                                  DecimalNumber op2)
    throws ULjException
    {
        final NumericValue op1Value = (NumericValue) op1;
        final NumericValue op2Value = (NumericValue) op2;
        
        if (!coerceToNull(op1Value, op2Value))
        {
            // multiplyNumeric checks the product's digit count against this instance's array and
            // rounds the result to its scale.
            multiplyNumeric(op1Value, op2Value);
        }
        
        return this;
    }

    /**
     * Set string value for this instance.
     * 
     *  @param s the new string value to set
     */
    @Override
    void setInternal(String s)
    throws ULjException
    {
        //  check if value is read only
        checkReadOnly(); 

        // null in, null out
        if (s == null)
        {
            // A null string makes the value null rather than zero.
            setNull();
            return;
        }
        
        // ignore leading and trailing spaces
        s = s.trim();
        
        // an empty string is treated as zero
        if (s.length() == 0)
        {   
            // An empty string left after trimming sets zero, not null.
            assignZero();
            return;
        }
        
        final int endIndex = s.length() - 1;
        int beginIndex = 0;
        // A single leading '+' or '-' is accepted.
        int sign = NUMERIC_POS;
        
        // optional leading sign
        if (s.charAt(beginIndex) == '-')
        {
            sign = NUMERIC_NEG; 
            beginIndex++;
        } 
        else if (s.charAt(beginIndex) == '+')
            beginIndex++;

        // find first 'not' digit
        int digIdx;
        // Scans the integral digits; the loop stops at the first character that is not a digit.
        for (digIdx = beginIndex; digIdx <= endIndex && Character
                            .isDigit(s.charAt(digIdx)); ++digIdx)
        {
        }

        // precChars counts the digit characters. expIn is the decimal exponent of the last digit,
        // and it is adjusted as the fraction, the exponent part and trailing zeros are processed.
        final int intEndIndex = digIdx;
        int lastDigitIndex = digIdx - 1;
        // number of digit characters found
        int precChars = digIdx - beginIndex;
        // decimal exponent of the last digit
        int expIn = 0;
        int exp = 0;

        if (digIdx != endIndex + 1) // has more chars
        {
            // For "12.50", the integral scan stops at index 2 and the fraction scan at index 5, so
            // precChars becomes 4 and expIn becomes -2.
            if (s.charAt(digIdx) == '.')
            {
            	digIdx++; // point to first decimal place 
            	
                for (; digIdx <= endIndex && Character.isDigit(s.charAt(digIdx)); digIdx++)
                {
                }
                
                precChars = precChars + digIdx - 1 - intEndIndex;
                expIn = -(digIdx - 1 - intEndIndex);
            }

            lastDigitIndex = digIdx - 1; // go back to the last digit
            
            // An exponent part is recognised only when at least one character follows the 'e'.
            if (endIndex - digIdx >= 1 &&
		       (s.charAt(digIdx) == 'e' || s.charAt(digIdx) == 'E'))
            {
                digIdx++;
                
                if (s.charAt(digIdx) == '-' || s.charAt(digIdx) == '+')
                    digIdx++;

                // check for exponent digits
                if (digIdx != endIndex + 1 && Character.isDigit(s.charAt(digIdx)))
                {
                	exp = 0;
                	
                    do
                    {
                        exp = exp*10 + (s.charAt(digIdx) - '0');
                    } while (++digIdx <= endIndex && Character.isDigit(s.charAt(digIdx)));

                    // lastDigitIndex + 2 is the character right after the 'e', where the optional
                    // exponent sign sits.
                    if (s.charAt(lastDigitIndex + 2) == '-')
                        exp = -exp; // neg expo
                    
                    expIn += exp;
                }
                else
                    digIdx = lastDigitIndex + 1; // no exponent digits
            }
        }
        
        if (digIdx <= endIndex) // bad format
        {
        	// Any characters left over, including an 'e' with no digits after it, make the string
        	// invalid.
        	JrException.throwConvErrException(9, 3);
        }

        // strip leading and trailing zeros and drop low digits that cannot be stored
        while (beginIndex <= lastDigitIndex)
        {
            // Each pass removes one character from either end: leading zeros, a point at either
            // end, trailing zeros (which raise expIn), and finally low digits that will not fit.
            // For "12.50", the trailing 0 goes, leaving "12.5" with precChars 3 and expIn -1.
            if (s.charAt(beginIndex) == '0')
            {
                beginIndex++;
                precChars--;
                continue;
            }
            
            if (s.charAt(beginIndex) == '.')
            {
                beginIndex++;
                continue;
            }
            
            if (s.charAt(lastDigitIndex) == '.')
            {
                lastDigitIndex--;
                continue;
            }
            
            if (s.charAt(lastDigitIndex) == '0')
            {
            	//remove the last trailing zero
                expIn++;
                lastDigitIndex--;
                precChars--;
                continue;
            }
            
            // The digits fit when their count, plus one when the top digit must share a byte with
            // a leading zero, is at most twice the array length. The lowest byte's exponent, expIn
            // >> 1, must also be at least -63. Otherwise the lowest digit is dropped, which
            // truncates rather than rounds.
            if (precChars + ((precChars + expIn) & 1) <= 2 * _digits.length)
            {
                // The arithmetic shift rounds down, so a lowest digit at 10^-1 (expIn -1) belongs
                // to the byte at 100^-1, and exp is -1.
                exp = expIn >> 1;
                
                if (exp >= -63)
                    break;
            }
            
            expIn++;
            lastDigitIndex--;
            precChars--;
        }

        // clear digits
        for (int j=0; j<_digits.length; ++j)
        {
        	// Clearing first lets the pack loop add a tens digit onto a byte whose units half may
        	// be empty.
        	_digits[j] = (byte) 0;
        }
        
        // now put data from the string into the numeric, low digits first
        int packIdx = 0;

        // Packs from the last digit upward. An odd expIn puts the digit in the tens half of the
        // current byte and then moves to the next byte; an even expIn fills the units half. For
        // "12.5" with expIn -1: 5 becomes the tens of byte 0 (50), 2 becomes the units of byte 1
        // and 1 its tens, giving {50, 12}.
        for (; beginIndex <= lastDigitIndex; --lastDigitIndex)
		{
        	final char endChar = s.charAt(lastDigitIndex);
        	
            if (endChar == '.')
                continue; //skip to the next character.
            
            if ((expIn & 1) == 0x1) // odd position: high digit of the byte
            {
                _digits[packIdx] = (byte) (_digits[packIdx] + ((endChar - '0')*10));
               
                ++packIdx;
            }
            else
                _digits[packIdx] = (byte)(endChar - '0');
            
            ++expIn;
        }
   
        if ((expIn & 1) == 1)
            ++packIdx;

	   	//pack the numDigits
        _digitCount = (byte) (_digits.length);

        // exp is the base-100 exponent of byte 0, and normalize strips the cleared high bytes.
        // Digits beyond the domain scale are not rounded here; checkValidSize afterwards rejects
        // too many integral digits.
        normalize(sign, exp, this);
        
        //set the state of Value Object
        setNotNull();
        
        // Check to see if this number will fit within this domain
        checkValidSize(_domain);
     }
    
    /**
     *  Set float value for this instance.
     * 
     *  @param valueIn the new float value to set
     */
    @Override
    void setInternal(float valueIn)
        throws ULjException
    {
        setInternal((double)valueIn);
    }
    
    /**
     *  Set double value for this instance.
     * 
     *  @param valueIn the new double value to set
     */
    @Override
    void setInternal(double valueIn)
        throws ULjException
    {
        // Goes through the decimal text, so the stored digits are those Double.toString prints,
        // and forms such as "1.0E10" go through the exponent parsing in setInternal(String).
        setInternal(java.lang.Double.toString(valueIn));    
    }
    
    @Override
    public DecimalNumber subtract(DecimalNumber op1,DecimalNumber op2)
    throws ULjException
    {
        final NumericValue op1Value = (NumericValue) op1;
        final NumericValue op2Value = (NumericValue) op2;
        
        if (!coerceToNull(op1Value, op2Value))
        {
            // create a scratch value holding the negation of op2
            final NumericValue op2Negated = (NumericValue) op2Value.duplicate();
            // op2 is duplicated so that negating it leaves the caller's operand unchanged. The sum
            // is rounded to this instance's scale.
            op2Negated.negate();
            add(op1Value, op2Negated, true);
        }
        
        return this;
    }
    
    
    /*****
     ***  static inner class
     *****/
    
    private static class JrPrimitiveNumericConverter extends JrValue.JrPrimitiveConverter
    {
        
        @Override
        public final void convertPrimitive(final JrValue sourceValue, 
                                           final JrValue targetValue)
        throws ULjException
        {
            final NumericValue numericValue;
            
            // The source must be a NumericValue.
            numericValue = (NumericValue) sourceValue;
            JrValue.saveSrcValue(numericValue);
            
            // Null is captured once. Every non-null branch copies through the matching getter and
            // setter, and every branch that breaks applies this flag to the target at the end.
            // Type 10, and type 23 with a non-null source, return before that step.
            final boolean isNull = numericValue.isNull();
            
            switch(targetValue.getType())
            {
            // These type codes receive the value through getLongInternal, so any fraction is
            // dropped.
            case 1:
            case 19:
            case 20:
            case 21:
            case 22:
            case 24:
                if (!isNull)
                    targetValue.setInternal(sourceValue.getLongInternal());
                break;
                
            // Type 2 goes through getIntInternal, which raises error -158 beyond the int range.
            case 2:
                if (!isNull)
                    targetValue.setInternal(sourceValue.getIntInternal());
                break;
                
            // Numeric to numeric: the digits are copied and then rounded to the target's domain.
            // When the target's array is shorter than the source's digit count, a scratch sized
            // from the source domain receives them first.
            case 3:
            {
                if (!isNull)
                {
                    NumericValue tempNumeric = null;
                    final NumericValue targetNumeric = (NumericValue) targetValue;
                    
                    final byte numDigits = numericValue._digitCount; 
                    
                    // check length of source to check if we require temporary storage before allocating one
                    if (targetNumeric._digits.length < numDigits)
                    {
                        tempNumeric = new NumericValue(sourceValue._domain.getPrecision(),sourceValue._domain.getScale());
                    }
                    else
                        tempNumeric = targetNumeric;
                    
                    // copy the data from the source to the temp
                    tempNumeric._digitCount  = numDigits;
                    tempNumeric._expSign     = numericValue._expSign;
                    System.arraycopy(numericValue._digits,0,tempNumeric._digits,0,numDigits);
                    
                    // round the temporary value
                    tempNumeric.round(targetValue._domain);
                    
                    // check if target has temp
                    if (tempNumeric != targetValue)
                    {
                        // Copies back only as many bytes as the smaller of the two arrays holds.
                        targetNumeric._digitCount  = tempNumeric._digitCount;
                        targetNumeric._expSign     = tempNumeric._expSign;
                        System.arraycopy(tempNumeric._digits,0,targetNumeric._digits,0,
                                         targetNumeric._digits.length > tempNumeric._digits.length ? tempNumeric._digits.length : targetNumeric._digits.length);
                    }
                }
            }
                break;
                
            case 4:
                if (!isNull)
                    targetValue.setInternal(sourceValue.getFloatInternal());
                break;
                
            case 5:
                if (!isNull)
                    targetValue.setInternal(sourceValue.getDoubleInternal());
                break;
                
            case 9:
                if (!isNull)
                    targetValue.setInternal(sourceValue.getStringInternal());
                break;
                
            case 10:
                // The helper handles this target type, including null, so the method returns
                // without the final null step.
                JrValue.convertToLongVarcharInternal(sourceValue, targetValue);
                return;
                
            case 23:
                if (!isNull)
                {
                    // negative values cannot be converted
                    if (!numericValue.isZero() && !numericValue.isPositive())
                        JrValue.errorConversion();
                    
                    // Goes through the decimal text with everything from the '.' onward cut off,
                    // so 12.75 becomes "12". Negative values other than zero are rejected first.
                    String stringValue = sourceValue.getStringInternal();
                    int ix = stringValue.indexOf('.');
                    
                    if (ix != -1)
                        stringValue = stringValue.substring(0, ix); // no decimal places allowed
                    
                    targetValue.setInternal(stringValue);
                    return;
                }
                break;
                
            default:
                // Unsupported target types go to errorConversion.
                JrValue.errorConversion();
                break;
            }
            
            // set the target null flag if the source is null
            targetValue.setNull(isNull);
        }
    }
}
