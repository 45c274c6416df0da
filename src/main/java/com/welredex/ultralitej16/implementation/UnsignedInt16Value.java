/*
 * Holds a 16-bit unsigned number in a Java short and reads it back masked with 0xFFFF, so bit
 * patterns above 32767 come out as positive numbers. The value packs and unpacks through Utility's
 * row-packed long format, and converts to bytes through a temporary BinaryValue. A static
 * converter, registered in the shared _table when the class loads, turns this value into other
 * value types by their type code.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

/** An unsigned 16-bit integer value, held in a short.
**/
final class UnsignedInt16Value extends JrValue
{
    /** Constructor **/
    UnsignedInt16Value() throws ULjException {
        super( JrDomain.makeDomain(22) );
    }

    final int hash( HashValue hash_value ) {
        // Hashes the raw short together with the null and nullable flags.
        return hash_value.hashU16( _value, isNull(), isNullable() );
    }

    int pack( byte[] target, int offset, int length, int packed_length )
            throws ULjException {
        int pack_offset = offset;
        // Masks before packing, so a short of -1 is packed as 65535. The returned offset is the
        // start plus the count that packRowpackedLong returns.
        pack_offset += Utility.packRowpackedLong( target, offset, 0xFFFF & _value, false );
        return pack_offset;
    }

    int unpack( byte[] data, int offset, int length, int packed_length )
        throws ULjException
    {
        _value = (short) Utility.unpackRowpackedLong( data, offset );
        // Relies on the position that the previous unpackRowpackedLong call left in Utility, so
        // nothing else may unpack in between.
        return Utility.getNextOffset();
    }


    int unpack( InputStream is, byte[] data, int internal_length, int packed_length )
        throws ULjException, IOException
    {
        _value = (short) Utility.unpackRowpackedLong( is );
        // Reads from the stream and reports the caller's packed_length as the number of bytes
        // consumed.
        return packed_length;
    }


    protected void deepCopyNonNull( JrValue other ) {
        ((UnsignedInt16Value)other)._value = _value;
    }

    int compareValueSameType( JrValue other )
    {
        // Compares as unsigned: a stored -1 reads as 65535, so it ranks above 1.
        int me = ((int)_value) & 0xFFFF;
        int him = ((int)((UnsignedInt16Value)other)._value) & 0xFFFF;
        return me == him ? 0 : me > him ? 1 : -1;
    }

    JrValue duplicate() throws ULjException
    {
        UnsignedInt16Value new_value = new UnsignedInt16Value();
        // A null source yields a new value that stays null.
        if( ! this.isNull() ) {
            new_value._value = _value;
            new_value.setNotNull();
        }
        return new_value;
    }

    byte[] getBytesInternal() throws ULjException {
        this.verifyNotNull();
        // convert via the Binary type
        JrDomain binary_domain = JrDomain.makeDomain( 11, getDomainSize() );
        // Domain 11 backs the temporary BinaryValue, which is sized by this value's domain size.
        BinaryValue binary_value = new BinaryValue( binary_domain );
        // pack the value into the temporary binary
        binary_value.setInternal( _value );
        return binary_value.getBytesInternal();
    }

    double getDoubleInternal() throws ULjException
    {
        this.verifyNotNull();
        return getLongInternal();
    }

    float getFloatInternal() throws ULjException {
        this.verifyNotNull();
        return getLongInternal();
    }

    int getIntInternal() throws ULjException {
        this.verifyNotNull();
        return ((int)_value) & 0xFFFF;
    }

    long getLongInternal() throws ULjException {
        this.verifyNotNull();
        return ((long)_value) & 0xFFFF;
    }

    String getStringInternal() throws ULjException
    {
        // Returns null for a null value instead of calling verifyNotNull as the other getters do.
        if( isNull() )  return null;

        return String.valueOf( getIntInternal() );
    }

    void set( short s ) throws ULjException
    {
        // Holds the DbMgr._databases lock across both the read-only check and the store.
        synchronized( DbMgr._databases ) {
            this.checkReadOnly();
            _value = s;
            this.setNotNull();
        }
    }

    void setInternal( byte[] bytes ) throws ULjException
    {
        this.checkReadOnly();
        JrDomain binary_domain = JrDomain.makeDomain( 11, bytes.length );
        BinaryValue binary_value = new BinaryValue( binary_domain );
        binary_value.setInternal( bytes );
        // The bytes are read back as an int through a BinaryValue, and the cast keeps the low 16
        // bits.
        _value = (short)binary_value.getIntInternal();
        setNotNull();
    }

    void setLongTrunc( long value ) {
        // Keeps only the low 16 bits: 70000 is stored as 4464. Neither the null flag nor the
        // read-only state is touched.
        _value = (short)value;
    }

    private static class JrPrimitiveUnsignedInt16Converter extends JrValue.JrPrimitiveConverter {
        public final void convertPrimitive
              ( JrValue source, JrValue target )
              throws ULjException
          {
            UnsignedInt16Value us_source = (UnsignedInt16Value) source;

            saveSrcValue( us_source );
            boolean is_null = us_source.isNull();
            int int_value = 0;
            long long_value = 0;
            // Both forms are read only when the source is not null, because each getter first
            // calls verifyNotNull.
            if( ! is_null ) {
                int_value  = ((UnsignedInt16Value)source).getIntInternal();
                long_value = ((UnsignedInt16Value)source).getLongInternal();
            }
            switch( target.getType() ) {
                case 1:
                    if( ! is_null ) {
                        if( int_value < 0 ) {
                            errorOverflow();
                        }
                        target.setInternal( int_value );
                        return;
                    }
                    break;
                case 2:
                    if( ! is_null ) {
                        target.setInternal( int_value );
                        return;
                    }
                    break;
                case 3:
                case 4:
                case 5:
                case 19:
                case 20:
                case 21:
                case 22:
                case 23:
                    // All of these target types are given the long form of the value.
                    if( ! is_null ) {
                        target.setInternal( long_value );
                        return;
                    }
                    break;
                case 9:
                    if( ! is_null ) {
                        // convert to a string of digits
                        target.setInternal( String.valueOf( long_value ) );
                        return;
                    }
                    break;
                case 10:
                    convertToLongVarcharInternal( source, target );
                    return;

                case 11:
                    if( ! is_null ) {
                        target.setInternal(int_value);
                        return;
                    }
                    break;

                case 12:
                    convertToLongBinaryInternal( source, target );
                    return;
                case 24:
                    if( ! is_null ) {
                        // Type 24 accepts only 0 and 1; any other value calls errorOverflow.
                        if( int_value == 0 || int_value == 1 ) {
                            target.setInternal( int_value );
                        } else {
                            errorOverflow();
                        }
                        return;
                    }
                    break;
                default:
                    errorConversion();
            }
            // Every non-null conversion returns earlier, so this line copies the source's null
            // state to the target for the cases that break out of the switch.
            target.setNull( is_null );
        }
    }

    // the value
    private short _value;

    static {
        // Registers the converter in slot 21 of the inherited _table when the class loads.
        _table[ 21 ] = new UnsignedInt16Value.JrPrimitiveUnsignedInt16Converter();
    }
};
