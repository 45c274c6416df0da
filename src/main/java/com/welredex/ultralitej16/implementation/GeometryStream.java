/*
 * Converts single points between text forms, WKB bytes and GeometryValue storage. A stream
 * instance walks a WKB byte array. Reading starts with initStreamRead or initRead, which consume
 * the byte-order byte and the type, after which getNextPoint reads two doubles. Writing starts
 * with initStreamWrite, which packs a little-endian point header, after which writeNextPoint packs
 * the coordinates. The static methods build such streams to parse or produce WKT, EWKT and WKB,
 * while verifyWKB and verifyCoordValues reject anything other than a range-checked point.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class GeometryStream
{
	private	byte[]	_wkb;
	private int		_offset;		// Offset into WKB where the next value should be packed
	/**
	 * Byte-order flag read from the first byte; it selects little-endian unpacking when it equals
	 * LITTLE_ENDIAN.
	 */
	private byte	_endian;
	private int		_type;
	static final int POINT_TYPE = 1;

	/**
	 * 1 byte-order byte, a 4-byte type and two 8-byte doubles give 21 bytes, the only geometry
	 * size accepted.
	 */
	final static short	POINT_SIZE = 21;

	static final byte BIG_ENDIAN	= 0x00;
	static final byte LITTLE_ENDIAN	= 0x01;

	void initStreamRead( GeometryValue source )
	{
		initRead( source.getDataBytes() );
	}
	
	private void initRead( byte[] source )
	{
		_wkb = source;
		_offset = 0;
		_endian = Utility.unpackByte( _wkb, _offset );
		// Utility reports where the last unpack ended, which becomes the next read position.
		_offset = Utility.getNextOffset();
		_type = Utility.unpackInt( _wkb, _offset, _endian == LITTLE_ENDIAN );
		_offset = Utility.getNextOffset();
	}
	
	void initStreamWrite( GeometryValue to_write )
	{
		_wkb = to_write.getDataBytes();
		_offset = 0;
		// Each pack call returns the number of bytes written, which advances the offset; the
		// header is always little-endian.
		_offset += Utility.packByte( _wkb, _offset, LITTLE_ENDIAN );
		_offset += Utility.packInt( _wkb, _offset, POINT_TYPE );
		to_write.setNotNull();
	}
	
	// TODO: Support other types of points. Point is currently the only type fully supported.
	Point getNextPoint()
	{
		double x = Utility.unpackDouble( _wkb, _offset, _endian == LITTLE_ENDIAN );
		_offset = Utility.getNextOffset();
		double y = Utility.unpackDouble( _wkb, _offset, _endian == LITTLE_ENDIAN );
		_offset = Utility.getNextOffset();		
		return new Point( x, y );
	}

	// TODO: Support other types of points. Currently, this only writes
	//		 the point little endian.
	boolean	writeNextPoint( Point to_write, int srid )
	{
		// Out-of-range coordinates leave the bytes unwritten and return false.
		if ( ! verifyCoordValues( to_write, srid ) )
			return false;
		
		// Passing true requests little-endian packing, matching the header written by
		// initStreamWrite.
		_offset += Utility.packDouble( _wkb, _offset, to_write.getX(), true );
		_offset += Utility.packDouble( _wkb, _offset, to_write.getY(), true );
		return true;
	}

	private static boolean isSpace( char c )
	{
		return (	( c == ' ' ) || ( c == '\n' ) 
		        ||  ( c == '\t' ) || ( c == '\r' ) 
		        || 	( c == '\f' ) 
		       );
	}

	private static boolean isNumeric( char c )
	{
		return Character.isDigit( c )
				|| ( c == 'e' ) || ( c == '.' ) || ( c == '+' ) || ( c == '-' ) || ( c == 'E' );
	}
	
	// Creates a GeometryValue out of the EWKT String.
	static GeometryValue fromEWKT( String to_parse )
		throws ULjException
	{
		// 17 is the length of a minimal accepted text such as SRID=0;POINT(0 0).
		if (	to_parse != null && to_parse.length() >= 17 )
		{
			// The string pattern to check the input string
			String pattern = " SRID = # ; POINT ( # # ) ";
			// Holds the srid, x and y coordinates parsed out
			double[] values = new double[3];
			
			// First verify the format is correct and the input String parses to 3 numbers.
			if ( 	parseString( to_parse, pattern, values ) && values[0] >= 0 && values[0] <= Integer.MAX_VALUE )
			{
				GeometryValue v = new GeometryValue( (int)values[0] );
				GeometryStream gs = new GeometryStream();
				gs.initStreamWrite( v );
				if ( gs.writeNextPoint( new Point( values[1], values[2] ), (int)values[0] ) )
				{
					v.setNull( false );
					return v;
				}
			}
		}
		GeometryValue v = new GeometryValue( -1 );
		v.setNull( true );
		return v;
	}

	// Creates a GeometryValue out of the WKT String by parsing it
	// against a point pattern with parseString.
	static GeometryValue fromWKT( int srid, String to_parse )
		throws ULjException
	{
		GeometryValue v = new GeometryValue( srid );
		
		// 10 is the length of a minimal point such as POINT(0 0).
		if ( to_parse != null && to_parse.length() >= 10 )
		{
			// Pattern that can be used for parsing. Whitespaces represent defensive parsing. More whitespace can be 
			// added and it will not affect the parsing. # represents the parsing of a number.
			String pattern = " POINT ( # # ) ";
			// Holds the x and y coordinates parsed out.
			double[] values = new double[2];
			
			// First verify the format is correct and the input String parses to 2 numbers.
			if ( parseString( to_parse, pattern, values ) )
			{
				GeometryStream gs = new GeometryStream();
				gs.initStreamWrite( v );
				if ( gs.writeNextPoint( new Point( values[0], values[1] ), srid ) )
				{
					v.setNull( false );
					return v;
				}
			}
		} 
		v.setNull( true );
		return v;
	}

	/**
	 *	The passed to parse input string is parsed against the passed to_parse_against pattern. Inside this pattern,
	 *  the # is a number, ' ' represents defensive parsing, and the rest of the characters represents precise
	 *  parsing the input. 
	 *  
	 * Possible inputs:  to_parse_against =  " SRID = # ; POINT ( # # ) "
	 *					 to_parse = "  SRID= -1.234 ; point(1e-10 2.345E3)"
	 *					
	 * @param to_parse The String to be parsed. 												For example: "  SRID= -1.234 ; point(1e-10 2.345E3)"
	 * @param to_parse_against The pattern to match against.                                    For example: " SRID = # ; POINT ( # # ) " 
	 * @param results The array containing the values of the '#' numbers parsed out as double.
	 * 					The array needs to contain enough indices for all the numbers to be stored it.	For 
	 * 					example:  { -1.234, 0.0000000001, 2345 }
	 * @return true if the input string parsed successfully with the pattern.
	 */
	private static boolean parseString( String to_parse, String to_parse_against, double[] results )
	{
		char[] to_parse_chars = to_parse.toCharArray();
		char[] pattern_chars = to_parse_against.toCharArray();
		int pos = 0;
		int p_pos = 0;
		int r_pos = 0;
		while( (  pos < to_parse_chars.length ) && ( p_pos < pattern_chars.length ) ) {
			// A space in the pattern skips any run of whitespace, including none; on a non-space
			// input character the pattern simply moves on.
			if ( pattern_chars[ p_pos ] == ' ' ) {
				if ( isSpace( to_parse_chars[ pos ] ) )
					pos++;						// Skip the space character
				else 
					p_pos++;
			} else if ( pattern_chars[ p_pos ] == '#' ) {
				// Pattern character is '#'. This represents a number. The value needs to be extracted and then moved
				// forward for both patterns and values.
				int saved_pos = pos;
				// Takes the longest run of number characters; a run such as 1-2 passes this scan
				// but fails parseDouble, which ends parsing with false.
				while ( pos < to_parse_chars.length && isNumeric( to_parse_chars[ pos ]  ) ) {
					pos++;
				}
				double val = 0;
				if ( saved_pos != pos ) {
					try { 
						val = Double.parseDouble( new String( to_parse_chars, saved_pos, pos - saved_pos ) );
						results[ r_pos ] = val;
						r_pos++;
						p_pos++;
					} catch ( NumberFormatException n ) {
						break;
					}
				} else 
					break;
			} else if ( Character.toUpperCase( to_parse_chars[ pos ] ) == pattern_chars[ p_pos ] ) {
				// If the pattern and value match, move forward.
				pos++;
				p_pos++;
			} else
				break;								// Did not match pattern, return early
		} 
		// Every pattern ends with a space, so stopping on that last space means all required parts
		// matched. Example: POINT(1 2) against the WKT pattern stops there and returns true, while
		// POINT(1 2)x pushes the pattern past its end and returns false.
		return p_pos == ( pattern_chars.length - 1 );
	}
	
	static GeometryValue fromWKB( int srid, BinaryValue to_read )
		throws ULjException
	{
		GeometryValue returned_value = new GeometryValue( srid );
		// verifyWKB returns null for rejected input, and that null is what gets stored as the data
		// bytes.
		returned_value.setDataBytes(  verifyWKB( to_read.getDataBytes(), to_read.getSize(), srid ) );
		return returned_value;
	}

	static String toEWKT( GeometryValue to_convert )
	{
		StringBuffer   buys = new StringBuffer( "SRID=" );
		buys.append( to_convert.getSRID() );
		buys.append( ";" );
		buys.append( toWKT( to_convert ) );
		return buys.toString();
	}

	static String toWKT( GeometryValue to_convert )
	{
		// Only a single point is read, printed as Point( x y ) using Java's double formatting.
		StringBuffer buys = new StringBuffer( "Point( " );
		GeometryStream gs = new GeometryStream();
		gs.initStreamRead( to_convert );
		Point p = gs.getNextPoint();
		buys.append( p.getX() );
		buys.append( " " );
		buys.append( p.getY() );
		buys.append(" )" );
		return buys.toString();
	}

	static byte[] toWKB( GeometryValue to_convert )
	{
		byte[] db = to_convert.getDataBytes(); 
		// Copies just the first POINT_SIZE bytes, dropping any extra capacity in the stored array.
		byte[] returned = new byte[ POINT_SIZE ];
		System.arraycopy(  db, 0, returned, 0, POINT_SIZE );
		return returned;
	}
	
	static boolean verifyWKB( GeometryValue to_verify )
	{
		// A NULL geometry counts as valid.
		if ( to_verify.isNull() )
			return true;
		byte[] v = to_verify.getDataBytes();
		return verifyWKB( v, v.length, to_verify.getSRID() ) != null;
	}
	
	static byte[] verifyWKB( byte[] to_verify, int len, int srid )
	{
		// len is the logical size, which may be smaller than the array; only exactly POINT_SIZE
		// passes, and SRIDs below -1 are rejected.
		if (	to_verify == null 
				|| len != POINT_SIZE
				|| srid < -1 )
			return null; 
		GeometryStream streamer = new GeometryStream();
		streamer.initRead( to_verify );

		// Check if this is really a POINT and has a valid byte ordering.
		if (  streamer._type != POINT_TYPE || !( streamer._endian == BIG_ENDIAN || streamer._endian == LITTLE_ENDIAN ) )
			return null;

		// Verify the coordinate setting has the correct bounds. If it does
		// then we know that the WKB is valid.
		if (  verifyCoordValues( streamer.getNextPoint(), srid ) )
		{
			// A longer backing array is trimmed to a fresh POINT_SIZE copy so the result holds
			// only the point.
			if ( to_verify.length != POINT_SIZE )
			{
				byte[] shrink = new byte[ POINT_SIZE ];
				System.arraycopy(  to_verify, 0, shrink, 0, POINT_SIZE );
				return shrink;
			}
			return to_verify;
		}
		
		return null;
	}
	
	private static boolean verifyCoordValues( Point to_fix, int srid )
	{
		double x = to_fix.getX();
        double y = to_fix.getY();
        
        // SRID 4326 limits x to -180..180 and y to -90..90; every other SRID allows
        // -10,000,000..10,000,000 on both axes.
        if ( srid == 4326 )
        {
        	return (    x <= 180 && x >= -180
        			 && y <= 90 && y >= -90 );
        }
        else
        {
        	return (    x <= 10000000 && x >= -10000000
           			 && y <= 10000000 && y >= -10000000 );
        }
	}
}
