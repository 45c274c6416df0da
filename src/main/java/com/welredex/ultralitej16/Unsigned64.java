/*
 * Performs unsigned 64-bit arithmetic and comparison on Java long values, reading their 64 bits as
 * a number from 0 to 2^64-1. Add, subtract and multiply reuse the signed operators because
 * two's-complement results have identical bits; divide splits into cases by the sign bits of
 * dividend and divisor, and remainder is derived from divide. Every method is static and the
 * constructor is private, so the class is never instantiated.
 */
package com.welredex.ultralitej16;

/**
 *  The Unsigned64 class provides methods to do arithmetic operations on
 *  unsigned 64-bit long values, as Java does not supply them.
 *  
 *<p>Several operations in this class work just like signed 64-bit
 *  arithmetic; those routines have a comment that they work
 *  in both the signed and unsigned worlds.</p>
 */
public class Unsigned64
{
    /**
     * Selects the low 32 bits; compare masks with it so the low words compare as non-negative
     * values.
     */
    private static final long MASK_LO = 0x00000000FFFFFFFFL;
    private static final long MASK_HI = 0xFFFFFFFF00000000L;

    private Unsigned64() {}

    /**
     *  Adds two unsigned longs together.
     *  @param value1 An unsigned long.
     *  @param value2 Another unsigned long.
     *  @return The long (unsigned) value of value1 + value2.
     */
    public final static long add(long value1, long value2) {
        // Overflow wraps modulo 2^64, which is exactly unsigned addition: add(-1, 1), that is
        // 2^64-1 plus 1, gives 0.
        return value1 + value2;
    }

    /**
     *  Divides two unsigned long (unsigned 64-bit) values.
     *  @param value1 The unsigned dividend.
     *  @param value2 The unsigned divisor.
     *  @return The unsigned quotient.
     */
    public final static long divide(long value1, long value2) {
        // Because the quotient is 0, remainder(value1, 0) returns value1 unchanged.
        if (value2 == 0) {
            // Divide by 0 returns zero; no exception is thrown
            return 0;
        }
        // A divisor with the sign bit clear is below 2^63 as unsigned; otherwise it is at least
        // 2^63 and the quotient can only be 0 or 1.
        if (value2 > 0) {
            // Divisor is a positive value.
            if (value1 >= 0) {
                // Both divisor and dividend are positive.
                // Trivial case, do standard signed divide
                return value1 / value2;
            } else {
                // The divisor is positive but the dividend is negative (i.e. big).
                // Like binary division, long division needs only retain
                // the remainder from a shift, which will always be at most
                // the divisor.
                long shiftValue1 = value1 >>> 1;
                // shiftValue1 is value1 halved, at least 2^62 here; if it is below value2, then
                // value1 is below 2*value2 while being at least 2^63 and so above value2, which
                // gives quotient 1.
                if (shiftValue1 < value2) {
                    // If the divisor is larger than the shifted-dividend,
                    // and since the remainder of the shift remains in
                    // the unshifted dividend, we know the quotient is one.
                    return 1;
                } else {
                    // Need to compute the quotient but only done against a
                    // value below value2. Note that
                    //     unsigned(value1) == ((shiftValue1 / value2) * 2) * value2 +
                    //                          (unsigned(value1) - ((shiftValue1 / value2) * 2) * value2)
                    // Also note that previous expression is pseudo-code that shows
                    // the math.  It is not true java or C, as there are no unsigned
                    // types in this code.
                    long quotient = (shiftValue1/value2) << 1;
                    // Worked example with value1 = -1 (2^64-1) and value2 = 10: shiftValue1 is
                    // 9223372036854775807, shiftValue1/10 is 922337203685477580, doubled to
                    // 1844674407370955160; the remainder is 2^64-1 minus 18446744073709551600,
                    // which is 15.
                    long remainder = value1 - quotient * value2;

                    // Continuing the example, 15/10 adds 1 and gives 1844674407370955161, the
                    // floor of (2^64-1)/10; the remainder is below 2*value2, so this step adds 0
                    // or 1.
                    quotient += ((remainder)/value2);
                    return quotient;
                }
            }
        } else {
            // Divisor is negative, which means it is big.
            // Dividend is either big (and will result in a quotient of one),
            // or smaller than the divisor (and thus a quotent of zero)
            if (value1 < 0) {
                // Both dividend and divisor are negative and big, so the
                // signed comparison below matches the unsigned one.
                if (value1 < value2) {
                    // The dividend is smaller than the divisor,
                    // so the quotient is zero.
                    return 0;
                } else {
                    // The dividend is at least the divisor but less than
                    // twice the divisor, so the quotient is one.
                    return 1;
                }
            } else {
                // Divisor is negative and big, dividend is positive.
                // Dividend is therefore always smaller than the divisor, resulting in
                // a zero quotient
                return 0;
            }
        }
    }

    /**
     * Returns the unsigned remainder of value1 divided by value2.
     */
    public final static long remainder(long value1, long value2) {
        // Computed with wrapping arithmetic from divide's quotient: for value1 = -1 and value2 =
        // 10 the quotient 1844674407370955161 leaves 18446744073709551615 - 18446744073709551610 =
        // 5.
        return value1 - divide(value1, value2) * value2;
    }

    /**
     * Returns the remainder of value1 divided by value2, given the quotient.
     */
    public final static long remainder(long value1, long value2,
                                       long quotient) {
        // Given a quotient (e.g. the result of a division operation),
        // return its remainder.
        return value1 - quotient * value2;
    }

    /**
     * Compares value1 against value2 in unsigned arithmetic,
     * returning a byte that is either 1 (indicating value1 is
     * greater), 0 (indicating value1 and value2 are equal), or
     * -1 (indicating value1 is less than value2).
     */
    public final static byte compare(long value1, long value2) {
        // High words are taken with >>> so they are non-negative and compare correctly as signed
        // longs; only equal high words lead to the low-word test. For value1 = -1 and value2 = 1
        // the high words are 0xFFFFFFFF and 0, so the result is 1 although -1 < 1 as signed
        // values.
        int result = 0;

        long hiWord1 = value1 >>> 32;
        long hiWord2 = value2 >>> 32;

        if (hiWord1 == hiWord2) {
            long lo1 = value1 & MASK_LO;
            long lo2 = value2 & MASK_LO;

            if (lo1 > lo2) {
                result = 1;
            } else if (lo1 < lo2) {
                result = -1;
            }
        } else if (hiWord1 > hiWord2) {
            result = 1;
        } else {
            result = -1;
        }

        // result is always -1, 0 or 1, so the byte cast loses nothing.
        return (byte) result;
    }

    /**
     * Compares two ints as unsigned 32-bit values, returning 1, 0 or -1.
     */
    public final static byte compare(int value1, int value2) {
        // Widening and masking turn the int's bit pattern into its unsigned value: -1 becomes
        // 4294967295, so compare(-1, 0) returns 1.
        long longValue1 = value1 & 0x00000000FFFFFFFFL;
        long longValue2 = value2 & 0x00000000FFFFFFFFL;

        if (longValue1 > longValue2) {
            return 1;
        } else if (longValue1 < longValue2) {
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Multiplies two unsigned longs.
     */
    public final static long multiply(long value1, long value2) {
        // Multiplication works for both signed and unsigned
        return value1 * value2;
    }

    /**
     * Subtracts value2 from value1.
     */
    public final static long subtract(long value1, long value2) {
        // Subtraction works for both signed and unsigned
        return value1 - value2;
    }
};
