package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class DoubleValue extends JrValue
{
    DoubleValue()
	    throws ULjException
    { super( JrDomain.makeDomain( 5 ) ); }
    DoubleValue( double value )
	    throws ULjException
    {	this();
	_value = value;
	setNotNull();
    }

    void add( double other_value )
    {
	_value += other_value;
    }

    int pack( byte [] array, int offset, int length, int flags )
	    throws ULjException
    {
	return( offset + Utility.packDouble( array, offset, _value ) );
    }

    boolean ulStr( int length, int scale, CharValue char_value )
	    throws ULjException
    {
	boolean default_null = false;

	// Verify that the size of the string is OK.
	if( length <= 0 || length > 128 )
	{
	    char_value.setNull();
	    default_null = true;
	}
	else {
	    // Format the number based on double output.
	    StringBuffer conv_value = new StringBuffer();
	    conv_value.append( _value );
	    conv_value.append( '\u0000' );
	    
	    // Parse through the conversion to determine the scale.
	    int prec_num = -1;
	    int exp_scale = 0;
	    boolean negative_flag = false;
	    int i = 0;
	    char ch = conv_value.charAt(i++);
	    if( ch == '-' )
	    {
		negative_flag = true;
	        ch = conv_value.charAt(i++);
	    }

	    // Run over the fixed.
	    boolean fixed_flag = false;
	    while( true )
	    {
	        if( ch == '.' )
		    fixed_flag = true;
		else if( ch < '0' || ch > '9' )
		    break;
		else if( fixed_flag == true )
		    exp_scale--;
		else
		    prec_num++;

	        ch = conv_value.charAt(i++);
	    }

	    // Position of the character that ended the digits.
	    int exp_pos = (i - 1);

	    // If we found an exponent compute it.
	    if( ch == 'E' )
	    {
		int exponent = 0;
		ch = conv_value.charAt(i++);
		boolean exp_neg = false;
		if( ch == '-' )
		{
		    ch = conv_value.charAt(i++);
		    exp_neg = true;
		}

		while( ch >= '0' && ch <= '9' )
		{
		    exponent = exponent * 10 + (ch - '0');
		    ch = conv_value.charAt(i++);
		}
		if( exp_neg == true )
		    exponent = -exponent;
		
		// Shift the precision and scale by the exponent.
		prec_num += exponent;
		exp_scale += exponent;
	    }
	    int prec = prec_num + (negative_flag ? 1 : 0) + 1;

	    // Now we know the precision and scale based on the value.
	    // If the scale is a -1 figure out the right thing to do.
	    if( scale < 0 )
	    {
		scale = length - prec - 1;
		if( scale < 0 )
		    scale = 0;
	    }

	    // Lowest digit position written and the highest that fits.
	    int local_scale = -scale;
	    int max_num = length + local_scale - 1;

	    // Check if this number fits.
	    boolean fits = false;    // Assume no fit.
	    boolean added_decimal_flag = true;
	    if( prec <= length )
	    {
		if( prec > max_num )
		{
		    int local_prec = prec_num;
		    local_scale = 1;
		}
		// Drop decimals so the integer part fits.
		if( local_scale > 0 )
		{
		    local_scale = prec - length + 1;
		    if( local_scale > 0 )
			local_scale = 0;
		}
		// No decimal point without a fraction.
		if( local_scale == 0 )
		    added_decimal_flag = false;
		fits = true;
	    }

	    // Allocate string.
	    char_value.allocate( length );

	    if( fits == true )
	    {
		int curr_byte = length;
		char [] char_array = char_value.getData();

		// Pad with zeros below the last available digit.
		for( ; exp_scale > local_scale; local_scale++ )
		    char_array[--curr_byte] = '0';

		// Check to make sure rounding is done well as well.
		i = exp_pos;
		fixed_flag = false;
		if( exp_scale < local_scale )
		{
		    i -= (local_scale - exp_scale);
		    if( conv_value.charAt(i) >= '5' )
			fixed_flag = true;
		}

		// Start at the end and work forwards.
		int curr_num = local_scale;
		while( curr_num <= prec_num )
		{
		    if( curr_num == 0 && added_decimal_flag == true )
		    {
			// Last position puts a decimal and first digits before
			// them.
			char_array[--curr_byte] = '.';
		    }
		    
		    // Get the byte (skipping a decimal point).
		    ch = conv_value.charAt( --i );
		    if( ch == '.' )
			ch = conv_value.charAt( --i );

		    // Add in any addition caused by rounding.
		    ch += ( fixed_flag ? 1 : 0 );

		    // If overflow set the overflow flag or a byte otherwise.
		    fixed_flag = false;
		    if( ch > '9' )
		    {
			ch = '0';
			fixed_flag = true;
		    }

		    char_array[--curr_byte] = ch;
		    curr_num++;
		}
		if( fixed_flag == true )
		{
		    if( curr_byte <= 0 )
			fits = false;
		    else
			char_array[--curr_byte] = '1';
		    curr_num++;
		}

		// All that should remain is the decimal and the zeros.
		while( curr_num < 0 )
		{
		    if( curr_byte <= 0 )
		    {
			fits = false;
			break;
		    }

		    char_array[--curr_byte] = '0';
		    curr_num++;
		}

		// If the decimal position is now 0 add the decimal.
		if( curr_num == 0 )
		{
		    if( curr_byte <= 0 )
			fits = false;
		    else
			char_array[--curr_byte] = '.';
		}

		// Append '-' if present.
		if( negative_flag == true )
		{
		    if( curr_byte <= 0 )
			fits = false;
		    else
			char_array[--curr_byte] = '-';
		}

		// Now add spaces.
		while( curr_byte > 0 )
		    char_array[--curr_byte] = ' ';

		// Set the string value.
		char_value.setSize( length );
	    }
	    if( fits == false )
	    {
		char_value.setSize( 0 );
		char_value.append( '*', length );
	    }
	}

	// If we fall through return the default null flag.
	return( default_null );
    }

    //
    // The acual conversion of the value.
    //
    int unpack( byte [] array, int offset, int length, int flags )
	    throws ULjException
    {
	_value = Utility.unpackDouble( array, offset );
	return Utility.getNextOffset();
    }

    int unpack( InputStream input_stream,
                byte [] array,
                int offset,
                int column_len )
            throws ULjException, IOException
    {
	// First get the bits into a long.
        long temp = 0;
        int i = 0;
        while( i < 8 )
        {
            temp = (temp << 8) +
                       (input_stream.read() & 0x00FF);
            i++;
        }

        // Now convert to double.
        _value = Double.longBitsToDouble( temp );

	// Return the length.
	return( column_len );
    }

    int compareValueSameType( JrValue value )
    {
	if( _value > ((DoubleValue)value)._value )
	    return 1;
	else if( _value < ((DoubleValue)value)._value )
	    return -1;
	else
	    return 0;
    }

    protected void deepCopyNonNull( JrValue b_value )
    {
        ((DoubleValue)b_value)._value = _value;
    }

    JrValue duplicate()
            throws ULjException
    {
        DoubleValue new_value = new DoubleValue();
        if( isNull() == false )
        {
            new_value._value = _value;   // Only copy value.
            new_value.setNotNull();   // Set the new value Non-NULL.
        } 

        // Return the set or unset value.
        return( new_value );
    }

    double getDoubleInternal()
            throws ULjException
    { 
        verifyNotNull();
        return( this._value );
    }
    String getStringInternal()
            throws ULjException
    {
        return( isNull() ? null : String.valueOf( _value ) );
    }

    void setInternal( int other_value )
            throws ULjException
    { 
        // Don't set the value if read only bit is set.
        checkReadOnly();

        // Now just set the data.
        this._value = (double)other_value; 
        setNotNull();
    }
    void setInternal( long other_value )
            throws ULjException
    { 
        // Don't set the value if read only bit is set.
        checkReadOnly();

        // Now just set the data.
        this._value = (double)other_value; 
        setNotNull();
    }
    void setInternal( float other_value )
            throws ULjException
    {
        // Don't set the value if read only bit is set.
        checkReadOnly();

        // Now just set the data.
        this._value = (double)other_value; 
        setNotNull();
    }
    void setInternal( double other_value )
            throws ULjException
    { 
        // Don't set the value if read only bit is set.
        checkReadOnly();

        // Now just set the data.
        this._value = other_value; 
        setNotNull();
    }

    private double _value;
    private static JrValue.JrPrimitiveConverter _doubleConverter =
    					    new JrPrimitiveDoubleConverter();
    static
    {
	// Make the array entries point to this class.
        _table[4] = _doubleConverter;
    }

    private static class JrPrimitiveDoubleConverter
                                         extends JrValue.JrPrimitiveConverter
    {
	public final void convertPrimitive( JrValue src_value,
	                                    JrValue tgt_value )
		    throws ULjException
	{
	    // Save the source value.
	    DoubleValue src_db_value = (DoubleValue)src_value;
            JrValue.saveSrcValue( src_db_value );
	    boolean is_null = src_db_value.isNull();

	    // Get the source from the appropriate value.
	    // Point at the double counterpart.
	    double src = is_null ? 0 :
				   src_value.getDoubleInternal();
	    switch( tgt_value.getType() )
	    {
	    case 1:
		// Check for out of range values.
		if( is_null == true )
		    break;
		if( src > 32767.0D ||
		    src < -32768.0D )
		    JrValue.errorOverflow();
		tgt_value.setInternal( (int)src );
		break;
	    case 2:
		// Check for out of range values.
		if( is_null == true )
		    break;
		if( src > (double)Integer.MAX_VALUE ||
		    src < (double)Integer.MIN_VALUE )
		    JrValue.errorOverflow();
		else
		    tgt_value.setInternal( (int)src );
		break;
	    case 3:
		if( is_null == true )
		    break;
		tgt_value.setInternal( src );
		break;
	    case 5:
		if( is_null == true )
		    break;
		tgt_value.setInternal( src );
		break;
	    case 4:
		// Check for out of range values.
		if( is_null == true )
		    break;
		if( src > (double)Float.MAX_VALUE ||
		    src < (double)-Float.MAX_VALUE )
		    JrValue.errorOverflow();
		else if( src < (double)Float.MIN_VALUE &&
		         src > -(double)Float.MIN_VALUE &&
		         src != 0.0D )
		    JrValue.errorUnderflow();
		else
		    tgt_value.setInternal( (float)src );
		break;
	    case 24:
		if( is_null == true )
		    break;
		boolean t_bit;
		if( src == 0 )
		    t_bit = false;
		else if( src == 1 )
		    t_bit = true;
		else
		{
		    JrValue.errorOverflow();
		    t_bit = false;
		}
		tgt_value.setInternal( t_bit );
		break;
	    case 19:
		// Check for out of range values.
		if( is_null == true )
		    break;
		if( src > 255.0D ||
		    src < 0.0D )
		    JrValue.errorOverflow();
		tgt_value.setInternal( (int)src );
		break;
	    case 22:
		// Check for out of range values.
		if( is_null == true )
		    break;
		if( src > 65535.0D ||
		    src < 0.0D )
		    JrValue.errorOverflow();
		tgt_value.setInternal( (short)(int)src );
		break;
	    case 21:
		// Check for out of range values.
		if( is_null == true )
		    break;
		if( src > (double)Integer.MAX_VALUE * 2.0D + 1.0D ||
		    src < 0.0D )
		    JrValue.errorOverflow();
		tgt_value.setInternal( (long)src );
		break;
	    case 23:
		// Check for out of range values.
		if( is_null == true )
		    break;
		if( src >= (double)Long.MAX_VALUE * 2.0D ||
		    src < 0.0D )
		    JrValue.errorOverflow();
		// Convert the value as a halved part and a low bit.
		long temp_hi = (long)(src / 2);
		long temp_lo = (long)(src - temp_hi * 2.0D); // only 1 bit.
		tgt_value.setInternal( temp_hi + temp_hi + temp_lo );
		break;
	    case 20:
		// Check for out of range values.
		if( is_null == true )
		    break;
		if( src > (double)Long.MAX_VALUE ||
		    src < -((double)Long.MAX_VALUE + 1.0D) )
		    JrValue.errorOverflow();
		tgt_value.setInternal( (long)src );
		break;
	    case 9:
		if( is_null == true )
		    break;
		// Store the string as the conversion.
		tgt_value.setInternal( String.valueOf( src ) );
		break;
	    case 10:
		JrValue.convertToLongVarcharInternal( src_value, tgt_value );
		return;
		
	    default:
		JrException.throwConvErrException( 5,
						   tgt_value.getType() );
		break;
	    }

	    // Reset the null flag.
	    tgt_value.setNull( is_null );
	}
    }

}
