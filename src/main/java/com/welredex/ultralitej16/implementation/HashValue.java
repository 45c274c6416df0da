/*
 * Builds a fixed-capacity byte key from a series of column values and tracks whether the key can
 * still be treated as unique. Each hashX method appends at _len, stops writing at the end of the
 * array, then calls the private testUnique. That method clears the unique flag for a null input,
 * for an input whose full width does not fit, or, when addToHash is set, for an all-zero segment,
 * and it advances _len to the input's full width even when fewer bytes were written. Integers are
 * written big-endian, and signed ones have their sign bit flipped, so a larger value gives larger
 * unsigned bytes. reset prepares the instance for the next key.
 */
package com.welredex.ultralitej16.implementation;

import java.util.Arrays;

final class HashValue
{
    static final int HS_BIT = 1;
    static final int HS_TINY = 1;      
    static final int HS_SHORT = 2;
    static final int HS_LONG = 4;
    static final int HS_DATE = 4;
    static final int HS_TIMESTAMP = 8;
    static final int HS_BIG = 8;
    static final int HS_TIMESTAMP_ZONE = 8;
    static final int HS_UUID = 16;

    private byte[] _data;
    /**
     * _len ranges from 0 up to and including _data.length.
     */
    private int _len;                    /* amount of valid data in _data */
    private boolean _is_unique;

    HashValue( int n )
    {
        // n fixes the capacity; no method grows the array.
        _data = new byte[ n ];
        _len = 0;
        _is_unique = true;
    }

    int compareHash( byte[] data_array_to, int data_offset, int index )
    {
        return Utility.compareBinary( _data, 0, data_array_to, data_offset, index );
    }

    byte[] getData()
    {
        return _data;
    }

    int getLength()
    {
        return _len;
    }

    int hashBinary( byte[] data_array_from, final int data_offset,
              int data_length, final boolean isNull, final boolean addToHash )
    {
        final int startLen = _len;
        final int maxLen = _len + data_length;
        // sentinel caps writing at whichever is smaller, data_length or the room left in the
        // array.
        final int sentinel = _len + (data_length < (_data.length - _len) ? data_length : (_data.length - _len));
        if( !isNull ) {
            final int len = data_offset > sentinel - _len ? sentinel - _len : data_offset;
            System.arraycopy( data_array_from, 0, _data, _len, len);
            _len += len;
        }
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    int hashByte( final byte value_from, final boolean isNull,
            final boolean addToHash )
    {
        int startLen = _len;
        final int maxLen = _len + 1;
        final int len =_data.length;
        // A null input writes a 0 byte but still counts one byte toward maxLen.
        final byte value_to = isNull ? 0 : value_from;
        if( _len < len )
            _data[_len++] = value_to;
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    int hashDate( final int value, final boolean isNull, final boolean addToHash )
    {
        int startLen = _len;
        final int maxLen = _len + HS_DATE;
        hashU32_internal( value, isNull, addToHash );
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    int hashNumeric( final int digit_count, final boolean isPositive,
                final int exponent, final byte[] digits,
                final int data_length, final boolean isNull, final boolean addToHash )
    {
        final int startLen = _len;
        final int maxLen = _len + data_length;
        final int sentinel = _len + (data_length < (_data.length - _len) ? data_length : (_data.length - _len));
        if( !isNull ) {
            // For a negative number the mask is 0xFF: the reserved region is prefilled with it and
            // every written byte is XORed with it, which inverts the bytes.
            final byte mask = (byte) ( isPositive ? 0 : 0xffffffff );
            Arrays.fill( _data, _len, sentinel, mask );
            if( digit_count == 0 ) {
                if( _len < sentinel )
                    _data[_len++] = (byte) 0x80;
                if( _len < sentinel )
                    _data[_len++] = 0;
            } else {
                // The first byte is 0x80 | (digit_count + exponent), and the digits follow in
                // reverse array order with the high bit set. A positive number with digits {5,3}
                // and exponent 1 gives 83 83 85; the negative gives 7C 7C 7A. A zero number writes
                // 80 00 without the mask.
                int num = digit_count + exponent;
                if( _len < sentinel )
                    _data[_len++] = (byte) ( ( 0x80 | (byte) num ) ^ mask );
                for( int i = 0; i < digit_count; i++ ) {
                    if( _len >= sentinel )
                        break;
                    _data[_len++] = (byte) ( ( 0x80 | digits[digit_count - i - 1] )
                            ^ mask );
                }
            }
        }
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    int hashS16( final short value, final boolean isNull, final boolean addToHash )
    {
        // Flipping the sign bit maps -1 (0xFFFF) to 0x7FFF and 0 to 0x8000, so -1 gives smaller
        // bytes than 0.
        return hashU16( (short) (value ^ 0x8000), isNull, addToHash );
    }

    int hashS32( final int value, final boolean isNull, final boolean addToHash )
    {
        // -1 becomes 7F FF FF FF and 0 becomes 80 00 00 00.
        return hashU32( (value ^ 0x80000000), isNull, addToHash );
    }
    
    private void hashS32_internal( final int value, final boolean isNull, 
            final boolean addToHash )
    {
        hashU32_internal( (value ^ 0x80000000), isNull, addToHash );
    }

    int hashS64( final long value, final boolean isNull, final boolean addToHash )
    {
        int startLen = _len;
        final int maxLen = _len + HS_BIG;
        // The high 32 bits are written with the sign flipped and the low 32 bits as they are. The
        // low half is skipped once the key is full.
        hashS32_internal( (int) (value >> 16 >> 16), isNull, addToHash);
        if( _len < _data.length )
            hashU32_internal( (int) value , isNull, addToHash );
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    int hashString( char[] char_array_from, final int string_length, final int data_length,
            final boolean isNull, final boolean addToHash )
    {
        int startLen = _len;
        // Three bytes are reserved per character, the most Utf8Encode can emit for one char.
        // Characters are lowercased first, so keys differing only in letter case get equal bytes.
        int maxLen = _len + 3 * data_length;
        final int sentinel = _len + ( 3 * data_length < (_data.length - _len) ? 3 * data_length : (_data.length - _len) );
        if( !isNull ) {
            byte[] mnt_buffer = new byte[3];
            for( int j = 0; _len < sentinel && j < string_length; j++ ) {
                char cToLower = Character.toLowerCase( char_array_from[j] );
                int b = UTF8Support.Utf8Encode( cToLower, mnt_buffer, 0 );
                _data[_len++] = mnt_buffer[0];
                if( _len < sentinel && b > 1 ) {
                    _data[_len++] = mnt_buffer[1];
                    if( _len < sentinel && b > 2 )
                        _data[_len++] = mnt_buffer[2];
                }
            }
            // When the terminator fits, maxLen shrinks to the bytes actually used, so testUnique
            // does not pad. Example: "Ab" with data_length 4 reserves 12 bytes but writes 61 62 00
            // and leaves _len 3 higher than before.
            if( _len < sentinel ) {
                _data[_len++] = 0;
                maxLen = _len;
            }
        }
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    int hashTimestamp( final int day_high, final int day_low,
           final boolean isNull,  final boolean addToHash )
    {
        final int startLen = _len;
        final int maxLen = _len + HS_TIMESTAMP;
        // The two halves are written as unsigned big-endian 32-bit values, high half first.
        hashU32_internal( day_high, isNull, addToHash );
        if( _len < _data.length )
            hashU32_internal( day_low, isNull, addToHash );
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    int hashU16( final short value, final boolean isNull, final boolean addToHash )
    {
        int startLen = _len;
        final int maxLen = _len + HS_SHORT;
        final int value_to = isNull ? 0 : value;
        final int len = _data.length;
        if( _len < len ) {
            _data[_len++] = (byte) ( value_to >>> 8 );
            if( _len < len )
                _data[_len++] = (byte) ( value_to );
        }
        return testUnique( startLen, maxLen, isNull, addToHash );
    }
    
    int hashU32( final int value, final boolean isNull, final boolean addToHash )
    {
        final int startLen = _len;
        final int maxLen = _len + HS_LONG;
        hashU32_internal( value, isNull, addToHash );
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    private void hashU32_internal( final int value, final boolean isNull, 
            final boolean addToHash )
    {
        // A null input writes zeros, truncated at the array end like any other value.
        final int value_to = isNull ? 0 : value;
        int len = _data.length;
        if( _len < len ) {
            _data[_len++] = (byte) ( value_to >>> 24 );
            if( _len < len ) {
                _data[_len++] = (byte) ( value_to >>> 16 );
                if( _len < len ) {
                    _data[_len++] = (byte) ( value_to >>> 8 );
                    if( _len < len )
                        _data[_len++] = (byte) ( value_to );
                }
            }
        }
    }

    int hashU64( final long value, final boolean isNull, final boolean addToHash )
    {
        final int startLen = _len;
        final int maxLen = _len + HS_BIG;
        // Both halves are written unsigned, unlike hashS64.
        hashU32_internal( (int) (value >> 16 >> 16), isNull, addToHash );
        if( _len < _data.length )
            hashU32_internal( (int) value , isNull, addToHash );
        return testUnique( startLen, maxLen, isNull, addToHash );
    }

    boolean isUnique()
    {
        return _is_unique;
    }

    void minHash()
    {
        // Gives the lowest possible key of full length.
        Utility.zeroByteArray( _data );
        _len = _data.length;
    }

    void maxHash()
    {
        // Gives the highest possible key of full length.
        Arrays.fill( _data, (byte)0xff );
        _len = _data.length;
    }

    void notUnique()
    {
        _is_unique = false;
    }

    void reset()
    {
        Utility.zeroByteArray( _data );
        _len = 0;
        _is_unique = true;
    }

    void reverseBits( final int ibegin, final int iend )
    {
        // Inverting bytes over [ibegin, iend) reverses their unsigned byte order within that
        // range.
        for( int i = ibegin; i < iend; i++ )
            _data[i] = (byte) (~_data[i]);
    }

    /* Copies hash data into place; the result is not treated as unique. */
    void setHash( byte[] data_array_from, int data_offset, int offset, int len )
    {
        System.arraycopy( data_array_from, data_offset, _data, offset, len );
        // _len marks the end of the copied range, and the unique flag is always cleared.
        _len = offset + len;
        _is_unique = false;
    }

    void setLength( int dataLength )
    {
        // Clamps the length to the capacity.
        if( dataLength < _data.length )
            _len = dataLength;
        else
            _len = _data.length;
    }

	void testUnique()
    {
		// Once cleared, the unique flag stays cleared until reset or until a new instance is made.
		if( !_is_unique )
			return;
		boolean bTestUnique = true;
		// The key counts as not unique only if every byte of the whole array is zero.
		for( int i_data_length = _data.length; i_data_length > 0; ) {
			byte b = _data[--i_data_length];
			if( b != 0 ) {
				bTestUnique = false;
				break;
			}
		}
		if( bTestUnique )
            _is_unique = false;
    }
    
    private int testUnique( int startLen, int maxLen, 
            boolean isNull, boolean addToHash )
    {  
        if( _is_unique ) {
            // A null input, or a width that would overflow the array, rules out uniqueness.
            if( isNull || maxLen > _data.length )
                _is_unique = false;
            else if( addToHash ) {
            	boolean bTestUnique = true;
            	for( int i = startLen; i < _len; i++ ) {
            		byte b = _data[i];
            		if( b != 0 ) {
            			bTestUnique = false;
            			break;
            		}
            	}
                if( bTestUnique )
                    _is_unique = false;
            }
        }
        // Pads _len to maxLen, clamped to capacity, so the next value starts after this value's
        // full width.
        if( _len < maxLen ) {
            if( maxLen < _data.length )
                _len = maxLen;
            else
                _len = _data.length;
        }
        return _len;
    }

    String dump()
    {
        StringBuffer buffer = new StringBuffer();

        // Output format example: a unique key with bytes {0x0A, 0xFF} and _len 2 prints
        // "[U0aff,2]".
        if( _is_unique )
            buffer.append( "[U" );
        else
            buffer.append( "[n" );
        for( int i = 0; i < _data.length; i++ ) {
            if( _data[i] >= 0 && _data[i] < 0x10 )
                buffer.append( '0' );
            buffer.append( Integer.toHexString( _data[i] & 0xff ) );
        }
        buffer.append( ',' ).append( _len ).append( ']' );
        return buffer.toString();
    }

    static void dump( StringBuffer buffer, byte[] data_array_from, final int off, final int end )
    {
        for( int i = off; i < end; i++ ) {
            if( data_array_from[i] >= 0 && data_array_from[i] < 0x10 )
                buffer.append( '0' );
            buffer.append( Integer.toHexString( data_array_from[i] & 0xff ) );
        }
    }

    static int getMaxHashSize( final JrDomain domain ) throws JrException
    {
        final short t = domain.getType();
        // Type 9 reserves 3 bytes per character, matching hashString; type 3 needs 2 + size/2. The
        // listed types that return -1 get no fixed width, and unrecognised types go to
        // JrException.throwException.
        switch( t ) {
            case 3:
                return 2 + domain.getSize() / 2;
            case 9:
                return 3 * domain.getSize();
            case 13:
            case 14:
            case 20:
            case 23:
            case 26: {
                return HS_BIG;
            }
            case 2:
            case 6:
            case 21: {
                return HS_LONG;
            }
            case 1:
            case 22: {
                return HS_SHORT;
            }
            case 4:
            case 5:
            case 10:
            case 12:
            case 16:
            case 17: {
                return -1;
            }
            case 11:
            	return domain.getSize();
            case 19:
            case 24: {
                return HS_BIT;
            }
            case 29: {
                return HS_UUID;
            }
            default:
                JrException.throwException( -1275, "type=" + t );
        }
        return -1;
    }
}
