/*
 * Holds one single-precision REAL value and moves it between row buffers, input streams and other
 * value types. The float lives in _value, and the null state lives in the JrValue base:
 * constructors and setters store a number and then mark it non-null. pack and unpack copy the
 * value in and out of row storage through Utility. When the class loads, one shared converter is
 * registered in slot 3 of the inherited _table. That converter writes a RealValue into other
 * target types, checking each range first and then copying the source's null flag to the target.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class RealValue extends JrValue
{
    // stored value (as an IEEE 4-byte float)
    private     float   _value;    

    // static converter
    private static JrPrimitiveConverter _realConverter = new JrPrimitiveRealConverter();
    
    /**
     * Runs once, when the class loads, and puts the single shared converter instance into slot 3
     * of the inherited _table. Every RealValue shares that one converter.
     */
    static
    {
        _table[ 3 ]      = _realConverter;
    }
    
    /**
     * Takes its domain from JrDomain.makeDomain(4). _value keeps Java's default of 0.0f, and this
     * constructor does not call setNotNull.
     */
    RealValue() throws ULjException
    {
        super( JrDomain.makeDomain( 4 ) );
    }

    /**
     * Chains to the no-argument constructor for the domain, then stores the float and clears the
     * null state. A value built this way therefore starts non-null.
     */
    RealValue( float real ) throws ULjException
    {
        this();
        _value = real;
        setNotNull();
    }

    int pack( byte [] buffer, int offset, int count, int row_length ) throws ULjException
    {
        // Returns offset plus the byte count that packFloat reports, which is where the next field
        // of the row begins.
        return offset + Utility.packFloat( buffer, offset, _value );
    }

    int unpack( byte [] buffer, int offset, int count, int row_length ) throws ULjException
    {
        _value = Utility.unpackFloat( buffer, offset );
        // The next offset is whatever Utility.getNextOffset reports right after unpackFloat; it is
        // not computed here from offset.
        return Utility.getNextOffset();
    }

    int unpack( InputStream is, byte [] buffer, int offset, int count ) throws ULjException, IOException
    {
        // Java evaluates these operands left to right, so the first byte read from the stream
        // becomes the high byte. For example, bytes 3F 80 00 00 give the bit pattern of 1.0f.
        _value = Float.intBitsToFloat(    ( ( is.read() & 0x000000FF ) << 24 ) +
                                        ( ( is.read() & 0x000000FF ) << 16 ) +
                                        ( ( is.read() & 0x000000FF ) << 8 ) +
                                        ( ( is.read() & 0x000000FF ) ) );
        
        // Returns count unchanged, whatever number of bytes the four reads consumed.
        return count;
    }

    int compareValueSameType( JrValue value )
    {
        // Plain float comparison gives 1, -1 or 0. The cast means the argument must be another
        // RealValue.
        if ( _value > ((RealValue) value)._value )
            return 1;
        else if ( _value < ((RealValue) value)._value )
            return -1;

        return 0;
    }

    protected void deepCopyNonNull( JrValue new_value )
        throws ULjException
    {
        ((RealValue) new_value)._value = _value;
    }

    JrValue duplicate() throws ULjException
    {
        // The fresh value receives the float and the non-null flag only when this value is
        // non-null. A null value duplicates to a newly constructed RealValue.
        RealValue new_value = new RealValue();

        if( !isNull() )
        {
            new_value._value = _value;
            new_value.setNotNull();
        }

        return new_value;
    }

    /**
     * This extracts a value from this object as a double value.
     */
    double   getDoubleInternal() throws ULjException
    {
        // verifyNotNull runs before the return, so a null value never comes back as 0 here. The
        // float widens to double exactly.
        verifyNotNull();
        
        return _value;
    }

    /**
     * This extracts a value from this object as an float value.
     */
    float   getFloatInternal() throws ULjException
    {
        verifyNotNull();
        
        return _value;
    }

    /**
     * This extracts a value from this object as a String value.
     */
    String   getStringInternal() throws ULjException
    {
        String  result;

        // Unlike the numeric getters, a null value returns null here instead of going through
        // verifyNotNull. Otherwise String.valueOf renders the float, so 1.5f becomes "1.5".
        if ( isNull() ) { result = null; }
        else { result = String.valueOf( _value ); }

        return result;
    }

    void setInternal( int newValue ) throws ULjException
    {
        checkReadOnly();
        // The int is rounded to the nearest float, which has 24 significant bits. For example,
        // 16777217 is stored as 16777216.0f.
        _value = (float) newValue;
        setNotNull();
    }

    void setInternal( long newValue ) throws ULjException
    {
        checkReadOnly();
        // The long-to-float narrowing rounds the same way, so large longs lose their low-order
        // digits.
        _value = (float) newValue;
        setNotNull();
    }

    void setInternal( float newValue ) throws ULjException
    {
        checkReadOnly();
        _value = newValue;
        setNotNull();
    }
    
    ///////////////////////////////////////////////////////////////
    // SUBCLASSES
    ///////////////////////////////////////////////////////////////

    private static class JrPrimitiveRealConverter extends JrPrimitiveConverter
    {
        /** Get a primitive value. */
        public final void convertPrimitive( JrValue sourceValue, JrValue targetValue )
            throws ULjException
        {
            RealValue realSource = (RealValue) sourceValue;
            saveSrcValue( realSource );
                
            // A null source still passes through the switch. srcValue becomes the placeholder 0,
            // each numeric case breaks before writing, and the setNull call at the end marks the
            // target null.
            boolean       isSrcValueNull = realSource.isNull();

            //
            // Get the float here as a way to extract a non-null
            // value into a specific java type. If this value is
            // null, 0 is used as a place-holder.
            //
            float srcValue = isSrcValueNull ? 0 : sourceValue.getFloatInternal();

            //
            // set value into the destination
            //
            switch( targetValue.getType() )
            {
                case 1:     // SMALLINT
                {
                    if( isSrcValueNull )    {  break; }
                    // The range check comes before the cast, and the cast truncates toward zero.
                    // For example, 3.9f becomes 3, and 40000f is sent to errorOverflow.
                    if( srcValue>Short.MAX_VALUE || srcValue<Short.MIN_VALUE )
                    { errorOverflow(); }

                    targetValue.setInternal( (int) srcValue );
                    break;
                }

                case 2:     // INT
                {
                    if( isSrcValueNull )    { break; }
                    if( srcValue>Integer.MAX_VALUE || srcValue<Integer.MIN_VALUE )
                    { errorOverflow(); }

                    targetValue.setInternal( (int) srcValue );
                    break;
                }

                case 3:
                {
                    if( isSrcValueNull )    {  break; }
                    targetValue.setInternal( srcValue );
                    break;
                }

                case 4:
                {
                    if( isSrcValueNull )    {  break; }
                    targetValue.setInternal( srcValue );
                    break;
                }

                case 5:     // DOUBLE
                {
                    if( isSrcValueNull )    {  break; }
                    targetValue.setInternal( (double) srcValue );
                    break;
                }

                case 10:    // LONG VARCHAR
                {
                    // Returns straight after the helper, so the setNull call at the end of the
                    // switch is not reached for this target.
                    convertToLongVarcharInternal( sourceValue, targetValue );
                    return;
                }

                case 9:     // VARCHAR
                {
                    if( isSrcValueNull )    {  break; }
                    targetValue.setInternal( String.valueOf( srcValue ) );
                    break;
                }

                case 19:    // TINYINT
                {
                    if( isSrcValueNull )    { break; }
                    // Accepts 0 to 255, where 255 is Byte.MAX_VALUE * 2 + 1. Values such as -1f or
                    // 256f are sent to errorOverflow.
                    if ( srcValue > (Byte.MAX_VALUE * 2 + 1) || srcValue < 0f ) { errorOverflow(); }

                    targetValue.setInternal( (int) srcValue );
                    break;
                }

                            case 21:    // UNSIGNED INT
            {
                if( isSrcValueNull )    { break; }
                if ( srcValue > 4294967295f || srcValue < 0f ) { errorOverflow(); }

                // Once the range check has passed, the cast to long keeps the whole value, and the
                // mask keeps only its low 32 bits. For example, 4000000000f stays 4000000000.
                targetValue.setInternal( ((long) srcValue) & 0x00000000FFFFFFFFl );
                break;
            }

            case 20:    // BIGINT
            {
                if( isSrcValueNull )    { break; }
                if ( srcValue > Long.MAX_VALUE || srcValue < Long.MIN_VALUE ) { errorOverflow(); }

                targetValue.setInternal( (long) srcValue );
                break;
            }

            case 22:    // UNSIGNED SMALLINT
            {
                if( isSrcValueNull )    { break; }
                if ( srcValue > 65535f || srcValue < 0f ) { errorOverflow(); }

                targetValue.setInternal( (short) (int) srcValue );
                break;
            }

            case 23:    // UNSIGNED BIGINT
            {
                if( isSrcValueNull )    { break; }
                // The literal bound is 2^64. Any value at or above it, or any negative value, is
                // sent to errorOverflow.
                if ( srcValue >= 18446744073709551616f || srcValue < 0f ) { errorOverflow(); }

                long    longValue;

                // Convert in two halves to preserve the high-order bit.
                longValue = (long) (srcValue / 2.0);
                // A direct cast would saturate at Long.MAX_VALUE for values from 2^63 upward, so
                // the value is halved first. For 2^63, the half is 2^62, doubling it wraps to
                // Long.MIN_VALUE, and the remainder is 0. The resulting long's bits then read as
                // 2^63 when treated as unsigned.
                longValue = longValue * 2 + (long) (srcValue - (longValue * 2.0));

                targetValue.setInternal( longValue );
                break;
            }

            case 24:    // BIT
            {
                if( isSrcValueNull )    { break; }

                boolean b = false;
                // Only exactly 0f maps to false and only exactly 1f maps to true. A value such as
                // 0.5f or 2f is sent to errorOverflow.
                if( srcValue == 0f )
                { b = false; }
                else if( srcValue == 1f )
                { b = true; }
                else
                { errorOverflow(); }
                
                targetValue.setInternal( b );
                break;
            }

            default: errorConversion(); break;
        }

        // Runs after every case that breaks, so the target ends with the same null state as the
        // source.
        targetValue.setNull( isSrcValueNull );
    }

    }   // end of class JrPrimitiveRealConverter
}
