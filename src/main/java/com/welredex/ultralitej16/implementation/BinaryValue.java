package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

//
// Value holding binary data.
//
final class BinaryValue extends JrValue
{
    private byte[]      _data;
    private int            _length;

    
    static private JrPrimitiveConverter _binaryConverter =
        new JrPrimitiveBinaryConverter();


    
    //
    // Register the converter for binary values.
    //
    static
    {
        _table[ 10 ] = _binaryConverter;
    }

    //
    // Constructs a JrValue.
    //
    BinaryValue( JrDomain domain )
    {
        super( domain );

        return;
    }

    //
    // Allocates memory for the binary data, and returns the previously
    // allocated memory. It also sets the length of the data to the specified
    // length and marks the data as not null.
    //
    byte[]
    allocate( int length )
    {
        byte[]   old_data = _data;
        
        short max_size = _domain.getSize();
        if ( length > max_size ) { length = max_size; }
        
        if ( ( old_data == null ) || ( length > old_data.length ) )
            { _data = new byte[ length ]; }

        _length = length;
        setNotNull();

        return old_data;
    }

    private int
    computeOperandLength( BinaryValue op )
    {
        int   op_length;
        
        if ( ( op_length = op._length ) > _length )
            { op_length = _length; }

        return op_length;
    }
    
    private int
    computeResultLength
    ( BinaryValue value1, BinaryValue value2 )
    {
        int   length2 = value2._length;
        int   length;
        
        if ( ( length = value1._length ) < length2 )
            { length = length2; }

        allocate( length );

        return _length;
    }

    //
    // Performs Bitwise AND operator on two blobs value1 and value2 and returns
    // the result.
    //
    void
    executeAND( BinaryValue value1, BinaryValue value2 )
    {
        byte             b1, b2;
        int            index;
        int            result_length = computeResultLength( value1, value2 );
        int            size1 = computeOperandLength( value1 );
        int            size2 = computeOperandLength( value2 );

        for ( index = result_length; index > 0; index-- )
            {
                b1 = 0;
                if ( index == size1 ) { b1 = value1._data[ --size1 ]; }

                b2 = 0;
                if ( index == size2 )
                    { b2 = (byte)( b1 & value2._data[ --size2 ] ); }

                _data[ index - 1 ] = b2;
            }
    }

    
    //
    // Performs the bitwise NOT on this value.
    //
    void
    executeNOT( BinaryValue value )
    {
        allocate( value._length );

        for ( int index = _length; index > 0; )
            { _data[ --index ] = (byte)( ~ value._data[ index ] ); }
    }


    //
    // Performs the bitwise OR on blobs value1 and value2 and returns
    // the result.
    //
    void
    executeOR( BinaryValue value1, BinaryValue value2 )
    {
        byte            b1;
        int                index;
        int                result_length = computeResultLength( value1, value2 );
        int                size1 = computeOperandLength( value1 );
        int                size2 = computeOperandLength( value2 );

        for ( index = result_length; index > 0; index-- )
            {
                b1 = 0;
                if ( index == size1 ) { b1 = value1._data[ --size1 ]; }

                if ( index == size2 ) { b1 |= value2._data[ --size2 ]; }
                
                _data[ index - 1 ] = b1;
            }
    }

    
    //
    // Returns value as an integer of the given size.
    //
    private long
    getConversionLong( short size )
        throws ULjException
    {
        int   domain_size = JrDomain.getConstantDomainSize( size );
        long  value = 0;
        int   shift;

        if( domain_size > _length )
            { domain_size = _length; }

        shift = ( domain_size - 1 ) * 8;
        
        for ( int i = 0; i < domain_size; i++, shift -= 8 )
            { value = value | ( ( (long)_data[ i ] & 0x00ff ) << shift ); }

        return value;
    }

    //
    // Performs XOR (exclusive OR) operation on blobs value1 and value2
    // and returns the result.
    //

    void
    executeXOR( BinaryValue value1, BinaryValue value2 ) 
    {
        byte        b1;
        int            index;
        int            result_length = computeResultLength( value1, value2 );
        int            size1 = computeOperandLength( value1 );
        int            size2 = computeOperandLength( value2 );

        for ( index = result_length; index > 0; index-- )
            {
                b1 = 0;
                if ( index == size1 ) { b1 = value1._data[ --size1 ]; }

                if ( index == size2 ) { b1 ^= value2._data[ --size2 ]; }

                _data[ index - 1 ] = b1;
            }
    }

    //
    // Returns the internal byte[] data
    // The data may be greater than the value stored in '_length'
    // So it is the responsibility of the consumer to manage this fact
    //
    byte[] getDataBytes()
    {
        return _data;
    }
    
    //
    // Sets the value from the specified integer value.
    //
    void
    setInteger( long raw_value, short datatype )
        throws ULjException
    {
        _domain.getSize();
        long            value = raw_value;

        allocate( JrDomain.getConstantDomainSize( datatype ) );

        for ( int i = _length; i > 0; )
            {
                _data[ --i ] = (byte)value;
                value = value >> 8;
            }
    }
    
    //
    // Returns the appropriate character code for the least significant
    // nibble (4 bits) for the specified byte.
    //
    static private char
    nibbleChar( int nibble )
    {
        nibble &= 0x0f;
        return (char)( nibble + ( ( nibble < 0x0a ) ? '0' : ( 'a' - 0x0a ) ) );
    }

    //
    // This method allows the length of a binary value to be set to any value
    // from zero through the maximum for the domain.
    //
    // NOTE: The data in the value is not necessarily preserved here!
    //
    // NOTE: This is a very dangerous method to use external to this class.
    // If used inappropriately, data corruption is likely to result.
    //
    void
    setDataLength( int new_length )
    {
        allocate( new_length );
    }

    //
    // Sets this value from a literal Hexadecimal string.  If the length is
    // not valid for the domain, it is truncated and no indication is given.
    //
    private void
    setHexadecimal( String str, int index )
        throws ULjException
    {
        int          length = str.length();
        short        max_data = _domain.getSize();
        byte         value = 0;
        int          pos = 0;
        int          shift = ( ( length - index ) & 0x01 ) == 1 ? 0 : 4;
            
        allocate( ( length - index + 1 ) >> 1 );

        while ( index < length )
            {
                if ( shift < 0 )
                    {
                        // Check for remaining data for which we have no place

                        if ( pos == max_data - 1 ) { break; }

                        shift = 4;
                        _data[ pos++ ] = value;
                        value = 0;
                    }

                char c = str.charAt( index++ );
                byte b;
                if ( ( c >= '0' ) && ( c <= '9' ) ) { b = (byte)( c - '0' ); }
                else if ( ( c >= 'a' ) && ( c <= 'f' ) )
                    { b = (byte)( ( c - 'a' ) + 10 ); }
                else if ( ( c >= 'A' ) && ( c <= 'F' ) )
                    { b = (byte)( ( c - 'A' ) + 10 ); }
                else
                    { b = 0; errorIllegalValue(); }

                value |= ( b << shift );
                shift = shift - 4;
            }

        // Save the value we've been constructing.

        _data[ pos ] = value;
    }


    //
    // Performs the actual deep copy of non-null data into the target.
    //
    protected void
    deepCopyNonNull( JrValue target )
    {
        BinaryValue target_blob = (BinaryValue)target;

        target_blob.allocate( _length );
        System.arraycopy( _data, 0, target_blob._data, 0, target_blob._length );

        return;
    }

    JrValue
    duplicate()
    {
        BinaryValue    copy;    

        // The copy is created while synchronized on _databases.

        synchronized (DbMgr._databases)
            {
                boolean    was_null = isNull();

                copy = new BinaryValue( _domain );
                if ( ! was_null )
                    {
                        copy.allocate( _length );
                        System.arraycopy( _data, 0, copy._data, 0, _length );
                    }
            }

        return copy;
    }

    //
    // Returns an object representing the value of this instance.
    //
    boolean
    getBooleanInternal()
        throws ULjException
    {
        long        value = 0L;
        int            i = 8;

        verifyNotNull();
                
        if ( i < getSize() )
            { errorOverflow(); }

        if ( i > _length ) { i = _length; }
        
        int shift = ( i - 1 ) * 8;
        for ( int j = 0; j < i; j++, shift -= 8 )
            { value = value | ( ( (long)_data[ j ] & 0x00ff ) << shift ); }
        if ( ( value < 0 ) || ( value > 1 ) )
            { errorOverflow(); }
        
        return ( value == 1 );
    }

    //
    // Returns an object representing the value of this instance.
    //
    byte[]
    getBytesInternal() throws ULjException
    {
        verifyNotNull();

        byte[] value = new byte[ _length ];
        System.arraycopy( _data, 0, value, 0, _length );
        
        return value;
    }

    //
    // Returns an object representing the value of this instance.
    //
    String
    getStringInternal()
        throws ULjException
    {
        StringBuffer    buffer;

        if ( isNull() )
            { return null; }
                
        buffer = Utility.allocateStringBuffer();
        if ( _length > 0 )
            {
                buffer.append( "0x" );

                for ( int i = 0, nibbles = _length; i < nibbles; i++ )
                    {
                        int b = _data[ i ];

                        buffer.append( nibbleChar( (byte) ( b >> 4 ) ) );
                        buffer.append( nibbleChar( (byte) b ) );
                    }
            }

        return buffer.toString();
    }

    /**
     * This method computes a hash bucket value for the value.
     *
     * This method is used to produce the canonicalized hash key stored
     * in the hash table map key objects.
     *
     * @param hasher    An already constructed HashValue.
     */
    final int
    hash
    (
     HashValue    hasher
    )
    {
        //
        // call the hasher with the parameters specific to the data
        // in this instance of JrValue, including its null state.
        //
        return hasher.hashBinary( _data, _length, _domain.getSize(), isNull(), isNullable() );
    }

    
    //
    // Packs the JrValue onto buf at the given position.
    // returns the position after the packed data
    int
    pack
    ( byte[] buf, int pos, int len, int colPresence ) 
        throws ULjException
    {
        pos += Utility.packRowpackedLong( buf, pos, (short)_length, false );
        pos += Utility.packBytes( buf, pos, _data, _length );

        return pos;
    }
    
    //
    // The opposite of pack
    // Unpacks a JrValue from buf at the given position;
    // returns the position after the unpacked data
    int
    unpack
    ( byte[] buf, int pos, int len, int col_checksum ) 
    {
        allocate( (int)Utility.unpackRowpackedLong( buf, pos ) );
        pos = Utility.getNextOffset();
        pos += Utility.unpackBytes( buf, pos, _data, _length );

        return pos;
    }

    //
    // unpacks from an inputStream if necessary
    //
    int
    unpack
    (
     InputStream  in,
     byte[]          buf,
     int             offset,
     int             col_checksum
    )
        throws ULjException, IOException
    {
        allocate( (int)Utility.unpackRowpackedLong( in ) );
        Utility.readFully( in, _data, _length );

        return col_checksum;
    }


    /**
     * Compares this JrValue to another JrValue of the byte[] type and
     * returns -1, 0 or 1 for less than, equal, and greater than, respectively.
     * This implementation provide a byte-wise comparison.
     *
     * @exception  ClassCastException recipient is not a BinaryValue.
     */
    int
    compareValueSameType
    (
     JrValue  value
    )
    {
        BinaryValue    v2 = (BinaryValue)value;
        int            len1 = _length;
        int            len2 = v2._length;
        int            res = 0;
        int            length = ( len1 > len2 ) ? len1 : len2;
        int            b1, b2;

        for ( int i = 0; i < length; i++ )
            {
                b1 = ( i < len1 ) ? 0xff & _data[ i ] : 0;
                b2 = ( i < len2 ) ? 0xff & v2._data[ i ] : 0;

                if ( b1 != b2 ) 
                    {
                        res = ( b1 > b2 ) ? 1 : -1;
                        break;
                    }
                // Else continue to check
            }

        return res;
    }
    
    //
    // Sets this value from a byte[] instance.
    //
    void
    setInternal( byte[] value )
            throws ULjException
    {
        checkReadOnly();
        allocate( value.length );

        for ( int i = 0; i < _length; i++ )
            { _data[ i ] = value[ i ]; }
    }
    
    //
    // Sets this value from a long integer.
    //
    void
    setInternal( long value )
            throws ULjException
    {
        checkReadOnly();
        setInteger( value, (short)20 );
    }
    
    //
    // Sets this value from an integer.
    //
    void
    setInternal( int  value )
            throws ULjException
    {
        checkReadOnly();
        setInteger( value, (short)2 );
    }
    
    //
    // Sets this value to the value from the provided string object.
    // Two formats are supported: a string of '0' and '1' digits, or a
    // hexadecimal string prefixed by 'x', 'X', '0x' or '0X'.
    //
    // The bits from a string of '0's and '1's are placed into the byte
    // array a byte at a time, most significant bit first, so that the
    // last bit of the string is the lowest bit of the last byte.
    // Data beyond the size of the domain is dropped.
    //
    void
    setInternal( String str )
        throws ULjException
    {
        checkReadOnly();

        if ( str == null )
            { setNull(); return; }

        int          length = str.length();
        int          index = 0;

        if ( length > 1 )
            {
                char ch0 = str.charAt( 0 );
                if ( ( ch0 == 'x' ) || ( ch0 == 'X' ) )
                    { index = 1; }
                else if ( ( length > 2 ) && ( ch0 == '0' ) )
                    {
                        // C-style hexadecimal prefix

                        char ch1 = str.charAt( 1 );
                        if ( ( ch1 == 'x' ) || ( ch1 == 'X' ) )
                            { index = 2; }
                    }
            }

        if ( index == 0 )
            {
                short        max_data = _domain.getSize();
                byte         value = 0;
                int            pos = 0;
                int            shift = 7 - ( ( length - 1 ) % 8 );
                
                allocate( ( length + 7 ) >> 3 );

                // Generate and pack the value into the byte one bit at a time.

                while ( index < length )
                    {
                        if ( shift > 7 )
                            {
                                // Check for remaining data for which we have no place

                                if ( pos == max_data - 1 ) { break; }

                                shift = 0;
                                _data[ pos++ ] = value;
                                value = 0;
                            }

                        char c = str.charAt( index++ );
                        if ( c == '1' )
                            { value |= (byte)( 128 >> shift ); }
                        else if ( c != '0' )
                            { errorIllegalValue(); }
                        shift++;
                    }

                // Save the value we've been constructing.

                if ( length > 0 ) { _data[ pos ] = value; }
            }
        else
            { setHexadecimal( str, index ); }
    }
    
    //
    // Returns the size of the object.
    //
    public int
    getSize()
    {
        return _length;
    }


    //
    // Class for converting JrValue instances of this value type to other
    // target value types.
    //
    private static class JrPrimitiveBinaryConverter extends JrPrimitiveConverter
    {
        public final void
        convertPrimitive
        (
         JrValue  src_value,
         JrValue  target_value
        )
            throws ULjException
        {
            BinaryValue                src = (BinaryValue)src_value;
            
            //
            // make sure we get a hard copy of everything from the source
            // value before we attempt to change the target value.  This is
            // necessary because the source and target values could be
            // identical.
            //
            saveSrcValue( src );

            boolean                    null_value = src.isNull();

            switch ( target_value.getType() )
				{
                case 1:
                    if ( null_value )
                        break;
                    
                    long        lng;

                    lng = src.getConversionLong( (short)1 );
                    target_value.setInternal( (short)lng );
                    return;

                case 2:
                    if ( null_value )
                        break;
                    
                    lng = src.getConversionLong( (short)2 );
                    target_value.setInternal( (int)lng );
                    return;

                case 24:
                    if ( null_value )
                        break;

                    byte              first_byte;

                    first_byte = src._data[ 0 ];
                    if
                        (
                         ( src._length > 1 ) ||
                         ( first_byte > 1 ) ||
                         ( first_byte < 0 )
                         )
                        { errorOverflow(); }
                        
                    if ( src._length == 0 ) { errorUnderflow(); }
                    
                    target_value.setInternal( first_byte == 1 );
                    break;
                    
                case 19:
                    if ( null_value )
                        break;
                    
                    lng = src.getConversionLong( (short)19 );
                    target_value.setInternal( (int)lng );
                    return;

                case 20:
                    if ( null_value )
                        break;
                    
                    lng = src.getConversionLong( (short)20 );
                    target_value.setInternal( lng );
                    return;

                case 21:
                    if ( null_value )
                        break;
                    
                    lng = src.getConversionLong( (short)21 );
                    target_value.setInternal( lng );
                    return;

                case 23:
                    if ( null_value )
                        break;
                    
                    lng = src.getConversionLong( (short)23 );
                    target_value.setInternal( lng );
                    return;
                    
                case 29:
                    if ( null_value )
                        break;

                    if ( src._length != 16 )
                        errorConversion();
                    
                    ( (JrUUIDValue)target_value ).setFromBytes( src._data );
                    break;
                    
                case 11:
                    if ( null_value )
                        break;
                    
                    src.deepCopyNonNull( (BinaryValue)target_value );
                    break;
                    
                case 16:
                    if ( null_value )
                        break;
                    
                    target_value.setInternal( src.getBytesInternal() );
                    break;
                    
                case 9:
                    if ( null_value )
                        break;
                    
                    target_value.setInternal( src.getStringInternal() );
                    break;

                case 12:
                    if ( null_value )
                        break;

                    BlobValue        target_blob = (BlobValue)target_value;
                    int              sz;

                    sz = src._length;
                    try
                        {
                            BlobBinaryOutputStream    out;

                            out = (BlobBinaryOutputStream)target_blob.getBlobOutputStream();
                            out.write( src._data, 0, sz );
                            out.close();
                        }
                    catch ( IOException ex )
                        {
                            BlobValue.blobError( ex );
                        }
                    
                    break;
                    
                default:
                    errorConversion();
				}

            target_value.setNull( null_value );

            return;
        }
    }
}
