package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

//---------------------------------------------------------------------------
// class CharValue
//---------------------------------------------------------------------------
class CharValue extends JrValue
{
    static 
    {
        _table[8] = new JrPrimitiveCharConverter();
    }
    
    //#################### Constructors ####################
    
    CharValue( int length ) throws ULjException
    {
        super( JrDomain.makeDomain( 9, length ) );
    }
    
    CharValue( String value ) throws ULjException
    {
        this( value == null ? 1 : value.length() );
         if ( value != null ) { copyStr( value ); }
    }
    
    CharValue( JrDomain domain ) throws ULjException { super( domain ); }
    
    //#################### Abstract Implementation ####################
    
    protected static  class JrPrimitiveCharConverter extends JrValue.JrPrimitiveConverter
    {
        public final void convertPrimitive( JrValue srcValue_, JrValue destValue )
            throws ULjException
        {
            CharValue strValue = (CharValue) srcValue_;    // we already know this is type Char
            
            saveSrcValue( strValue );

            boolean srcIsNull = strValue.isNull();

            int destType = destValue.getType();
            // Numeric conversions return without touching the null flag of the destination.
            switch ( destType )
            {
            case 1:
                if ( srcIsNull ) { break; }
                destValue.setInternal( strValue.parseIntegral( 1, Short.MIN_VALUE, Short.MAX_VALUE ) );
                return;

            case 2:
                if ( srcIsNull ) { break; }
                destValue.setInternal( strValue.parseIntegral( 2, Integer.MIN_VALUE, Integer.MAX_VALUE ) );
                return;

            case 3:
            case 6:
            case 11:
            case 13:
            case 14:
            case 16:
            case 26:
                if ( !srcIsNull ) { destValue.setInternal( strValue.getStringInternal() ); }
                break;

            case 4:
                if ( srcIsNull ) { break; }
                try { destValue.setInternal( strValue._length == 0 ? 0.0F : Float.parseFloat( strValue.getStringInternal() ) ); }
                catch ( NumberFormatException nfe ) { JrException.throwConvErrException( 9, 4 ); }
                return;

            case 5:
                if ( srcIsNull ) { break; }
                try { destValue.setInternal( strValue._length == 0 ? 0.0 : Double.parseDouble( strValue.getStringInternal() ) ); }
                catch ( NumberFormatException nfe ) { conversionError( 5 ); }
                return;

            case 9:
                if ( !srcIsNull )
                {
                    CharValue dest = (CharValue) destValue;
                    int destSize = dest._domain.getSize();
                    if ( destSize > strValue._length ) { destSize = strValue._length; }
                    dest.allocate( destSize );
                    System.arraycopy( strValue._data, 0, dest._data, 0, destSize );
                }
                break;

            case 10:
                if ( srcIsNull ) { break; }
                try
                {
                    ClobWriter writer = new ClobWriter( (ClobValue) destValue );
                    writer.write( strValue._data, 0, strValue._length );
                    writer.close();
                }
                catch ( IOException ioe ) { conversionError( 10 ); }
                break;

            case 17:
                break;

            case 19:
                if ( srcIsNull ) { break; }
                destValue.setInternal( strValue.parseIntegral( 19, 0, 255L ) );
                return;

            case 20:
            case 23:
                if ( srcIsNull ) { break; }
                destValue.setInternal( strValue.parseIntegral( destType ) );
                return;

            case 21:
                if ( srcIsNull ) { break; }
                destValue.setInternal( strValue.parseIntegral( 21, 0, 4294967295L ) );
                return;

            case 22:
                if ( srcIsNull ) { break; }
                destValue.setInternal( strValue.parseIntegral( 22, 0, 65535L ) );
                return;

            case 24:
                if ( srcIsNull ) { break; }
                destValue.setInternal( 1L == strValue.parseIntegral( 24, 0, 1 ) );
                return;

            case 29:
                if ( !srcIsNull ) { ( (JrUUIDValue) destValue ).setFromString( strValue.getStringInternal() ); }
                break;

            default:
                conversionError( destType );
            }
            destValue.setNull(srcIsNull);	
        }
    }
    
    //#################### Utility Methods ####################

    void setSize( int size ) { _length = size; }
    
    private static void conversionError( int to_type ) throws ULjException
    {
        JrException.throwConvErrException( 9, to_type );
    }
    
    private void copyStr( String value ) throws ULjException
    {
        allocate( value.length() );
        value.getChars( 0, _data.length, _data, 0 );
        setNotNull();
    }
    
    private static final int EOS_CHAR = 0x1000;    // to indicates "end of data"
    
    private int getNextChar(int charPos)
    {
        if ( charPos >= _length ) { return EOS_CHAR; }
        return _data[charPos];
    }

    private long parseIntegral( int type, long minval, long maxval ) throws ULjException
    {
        long n = parseIntegral( type );
        if ( (n < minval) || (n > maxval) )
        {
            JrException.throwOverflowException( JrDomain.getName( type ) );
        }
        return n;
    }
    
    private long parseIntegral( int type ) throws ULjException
    {
        int pos = 0;
        boolean minus = false;

        int ch = getNextChar( pos ); pos++;
        // Skip white space.
        while ( ch != EOS_CHAR )
        {
            if ( Utility.isSpace( ch ) )
            {
                ch = getNextChar( pos ); pos++;
            }
            else { break; }
        }
        // Handle optional minus or plus sign.
        if ( ch == '-' )
        {
            switch( type )    // minus sign not allowed for the following data types.
            {
            case 19:
            case 21:
            case 22:
            case 23:
                conversionError( type );
            }
            minus = true;
            ch = getNextChar( pos ); pos++;
            if ( ch == EOS_CHAR ) 
            { conversionError( type ); }
        }
        else if ( ch == '+' )
        {
            ch = getNextChar( pos ); pos++;
            if ( ch == EOS_CHAR ) 
            { conversionError( type ); }
        }
        // Accumulate the digits.
        long n = 0;
        while ( ch != EOS_CHAR )
        {
            if ( ch >= '0' && ch <= '9' )
            {
                int d = ch - '0';
                if ( type != 23 && ( n < 0 || n > ( Long.MAX_VALUE - d ) / 10 )
                     && !( minus && n == Long.MAX_VALUE / 10 && d == 8 ) )
                { JrException.throwOverflowException( JrDomain.getName( type ) ); }
                n = (n * 10) + d;
                ch = getNextChar( pos ); pos++;
            }
            else { break; }
        }
        // Skip trailing white space.
        while ( ch != EOS_CHAR )
        {
            if ( Utility.isSpace( ch ) )
            {
                ch = getNextChar( pos ); pos++;
            }
            else { break; }
        }

        if ( ch != EOS_CHAR ) { conversionError( type ); }
        return (minus ? -n : n);
    }
    
    void append( CharValue srcValue, int srcOffset, int srcLength ) throws ULjException
    {
        if ( srcLength < 0 ) { srcLength = 0; }

        if ( isNull() )    // all appending to null value, make it non-null.
        {
            setNotNull();
            _length = 0;
        }

        int dSize = _domain.getSize();
        int srcMoveSize = srcValue._length - srcOffset;
        if ( srcMoveSize < srcLength )    // Natural bound to source.
        { srcLength = ( srcMoveSize < 0 ? 0 : srcMoveSize ); }

        int thisOffset = _length;
        int destLength = _length + srcLength;
        destLength = destLength > dSize ?  dSize : destLength;    // Bound for destination.
        srcLength = destLength - thisOffset;                    // Adjust the usable source.
        if ( srcLength > 0 )
        {
            char[] oldData = allocate( destLength );
            if ( thisOffset > 0 )
            { System.arraycopy( oldData, 0, _data, 0, thisOffset ); }
            System.arraycopy( srcValue._data, srcOffset, _data, thisOffset, srcLength );
            _length = destLength;
        }
    }

    void append( char val, int repeat ) throws ULjException    // repeat times
    {
        int srcOffset = _length;
        char[] oldData = allocate( _length + repeat );
        if ( srcOffset > 0 )
        { System.arraycopy( oldData, 0, _data, 0, srcOffset ); }
        while ( srcOffset < _length )
        { _data[srcOffset++] = val; }
    }
    
    char[] allocate( int newLen )    // return the original array.
    {
        char[] oldData = _data;

        short dSize = _domain.getSize();
        if ( newLen > dSize ) { newLen = dSize; }

        if ( oldData == null || newLen > oldData.length )
        { _data = new char[newLen]; }

        _length = newLen;

        setNotNull();

        return oldData;
    }

    void concat( CharValue val1, CharValue val2 )
    {
        // The destination is set to null only if both operands are null.
        boolean isNull = true;
        int l1 = 0;    // length
        int l2 = 0;    // length
        if ( !val1.isNull() )
        {
            l1 = val1._length;
            isNull = false;
        }
        if ( !val2.isNull() )
        {
            l2 = val2._length;
            isNull = false;
        }
        if ( isNull ) { _flags |= 1; }    // set field status to "null"
        else
        {
            int newLen = l1 + l2;
            newLen = newLen > JrDomain.VARCHAR_MAX ? JrDomain.VARCHAR_MAX : newLen;    // new length
            int cutOfLen = newLen - l1;    // second value cut off length.
            cutOfLen = cutOfLen < 0 ? 0 : cutOfLen;
            allocate( newLen );
            if ( l1 > 0 )
            { System.arraycopy( val1._data, 0, _data, 0, l1 ); }
            if ( cutOfLen > 0 )
            { System.arraycopy( val2._data, 0, _data, l1, cutOfLen ); }
        }
    }

    int indexOf( CharValue substr, int startIndex )
    {
        int maxSearchPos = _length - substr._length;
        int patLen = substr._length;
        char[] charArr = _data;
        char[] patternArr = substr._data;
        for ( int searchPos = startIndex; searchPos <= maxSearchPos; searchPos++ )
        {
            // search the substring
            int i = 0;
            for ( ; i < patLen; i++ )
            {
                if ( !equalsIgnoreCase( charArr[searchPos + i], patternArr[i] ) ) { break; }
            }
            if ( i == patLen )
            { return searchPos; }
        }
        return -1;
    }

    void insertStr( Int32Value offset, CharValue value, CharValue newStr ) throws ULjException
    {
        // For example value.String:"ABCDEFG", offset:3, newStr:"xyz", returns "ABCxyzDEFG" at *this.
        int maxlen = _domain.getSize();    // maximum column length.

        int preLen = value._length;    // not including the inserted string.
        int postLen = newStr._length;
        int llen = preLen + postLen;

        if ( llen > maxlen ) { llen = maxlen; }
        else { maxlen = llen; }

        allocate( llen );

        int i = offset.getIntInternal();
        if ( i <= 0 ) { i = 0; }
        else if ( i > preLen ) { i = preLen; }
        System.arraycopy( value._data, 0, _data, 0, i );        //the first part "ABC" from "ABCDEFG" will be copied.

        int remain = preLen - i;    // remaining length of from the position of "i".
        maxlen -= i;                // remaining length counter.
        if ( maxlen < postLen ) { postLen = maxlen; }
        System.arraycopy( newStr._data, 0, _data, i, postLen );    // the inserted "xyz"

        maxlen -= postLen;
        remain = remain < maxlen? remain : maxlen;
        System.arraycopy( value._data, i, _data, i + postLen, remain );    // the remain "DEFG"
        this.setNotNull();
    }

    void stuff( CharValue value, int start, int count, CharValue newStr )
    {
        int vlen = value._length;
        if ( start + count > vlen ) { count = vlen - start; }

        // Compute lengths.
        int part1len = start;
        int part2len = vlen - start - count;
        int start2 = start + count;
        if ( start2 + part2len > vlen )
        { part2len = vlen - start2; }

        int newlen = vlen - count; // new string un-inserted length.

        int newStrPre = 0;    // newStr prefix length.
        if ( !newStr.isNull() )
        {
            newStrPre = newStr._length;
            newlen += newStrPre;
        }
        // Allocate variable length space.
        allocate( newlen );

        // Make the new string.
        if ( part1len > 0 ) { System.arraycopy( value._data, 0, this._data, 0, part1len ); }

        int start1 = start;
        if ( newStrPre > 0 )
        {
            System.arraycopy( newStr._data, 0, this._data, start1, newStrPre );
            start1 += newStrPre;
        }
        if ( part2len > 0 )
        { System.arraycopy( value._data, start2, this._data, start1, part2len ); }
    }
    
    int lastIndexOf( CharValue substr, int startIndex )
    {
        int patLen = substr._length;
        if ( patLen == 0 ) { return 0; }

        int maxSearchPos = _length - patLen;
        int charStartPos = maxSearchPos - startIndex;
        char[] charArr = _data;
        char[] patternArr = substr._data;
        for ( int searchPos = charStartPos; searchPos >= 0; searchPos-- )
        {
            // search the substring
            int i = 0;
            for ( ; i < patLen; i++ )
            {
                if ( !equalsIgnoreCase( charArr[searchPos + i], patternArr[i] ) ) { break; }
            }
            if ( i == patLen )
            { return searchPos; }
        }
        return -1;
    }
    
    void left( CharValue value, Int32Value len ) throws ULjException
    {
        int arg_len = len.getIntInternal();
        int str_len = value._length;
        if ( arg_len > str_len ) { arg_len = str_len; }
        else if ( arg_len < 0 ) { arg_len = 0; }
        value.substring( 1, arg_len, this );
    }

    /**
      * listagg: appends the delimiter and then the given value to this value.
      *
      * @return true if this value is still null and no value was taken.
      */
    boolean listAgg( CharValue charvalue, CharValue delimiter )
    {
        boolean firstValue = true;
        int resultlen = 0;       // current length of this value.
        int charvaluelen = 0;
        
        if ( !this.isNull() )
          resultlen = this._length;
        
        // The new string may not be null:'charvaluelen>0'.
        if ( !charvalue.isNull() )
          charvaluelen = charvalue._length;
        
        int resultMaxlen = this._domain.getSize();    // maximum column length.
                
        // If result is null, the final result is the value of the first input tuple. 
        if ( this.isNull() ) 
        {        
          if ( !charvalue.isNull() ) 
          {
            if ( ( resultMaxlen < charvaluelen ) )        
                 charvaluelen = resultMaxlen;  
            allocate( charvaluelen );    
            System.arraycopy( charvalue._data, 0, this._data, 0, charvaluelen ); 
            firstValue = false;
          }    
        }    
        else
        {
          int delimiterlen = 0;
          if ( !delimiter.isNull() )
            delimiterlen = delimiter._length;
          
          if ( !charvalue.isNull() )  
          {        
            int remain = resultlen + charvaluelen + delimiterlen;    // Size of concatenated string.
            
            if ( remain > resultMaxlen ) remain = resultMaxlen;    // destination length.
            else resultMaxlen = remain;    // max value buffer length.
            
            char[] oper1OldValue = allocate( remain );
            char[] oper1Value = _data;
            
            // 'resultMaxlen - remain' is the next write position.
            if ( resultlen > 0 )
            {
                System.arraycopy( oper1OldValue, 0, oper1Value, 0, resultlen );
                remain -= resultlen;
            }
            if ( delimiterlen > remain ) delimiterlen = remain;
            if ( delimiterlen > 0 )
            {
                System.arraycopy( delimiter._data, 0, oper1Value, resultMaxlen - remain, delimiterlen );
                remain -= delimiterlen;
            }
            if ( charvaluelen > remain ) charvaluelen = remain;
            if ( charvaluelen > 0 )
                System.arraycopy( charvalue._data, 0, oper1Value, resultMaxlen - remain, charvaluelen );
          }      // end non-null new string.      
          firstValue = false;
        }
        return firstValue;
    }            

    void ltrim( CharValue value ) throws ULjException
    {
        int str_len = value._length;

        int start = 0;
        // get starting point.
        while ( start < str_len )
        {
            if ( value._data[start] != ' ' ) { break; }
            start++;
        }
        value.substring( start+1, str_len, this );
    }

    private static boolean equalsIgnoreCase( char a, char b )
    {
        return (a == b) ||
                (Character.toLowerCase( a ) == Character.toLowerCase( b ));
    }

    //----------------------------------------------------------------
    // static int doReplace(CharValue dest, CharValue in, CharValue pat, CharValue replacement);
    // Writes into dest when it is not null.
    // Returns: the length of the destination.
    //----------------------------------------------------------------
    static int doReplace( CharValue dest, CharValue in, CharValue pat,
                                     CharValue replacement ) throws ULjException
    {
        // Original string.
        char[] inStr = in._data;
        // Substring to look for to replace.
        char[] sub = pat._data;
        // Replacement string.
        char[] newsub = replacement._data;
        int inStrLen = in._length;
        int subLen = pat._length;
        int newsubLen = replacement._length;
        char[] result = ( dest != null ) ? dest.getData() : null;
        int i = 0;
        int j = 0;
        while ( i < inStrLen )
        {
            boolean match = false;    // is a match found?
            // See if there is a match.
            if ( (subLen != 0) && ( subLen <= inStrLen - i ) )
            {
                match = true;
                // See if we have a match on the sub string.
                // Compare word at index i with sub
                for ( int k = 0; k < subLen; k++ )
                {
                    if ( !equalsIgnoreCase( inStr[i+k], sub[k] ) )
                    {
                        match = false;
                        break;
                    }
                }
            }

            if ( match )
            {
                // Add the replace string to the result.
                for ( int k = 0; k < newsubLen; k++ )
                {
                    if ( result != null )
                    { result[j] = newsub[k]; }
                    j++;
                }
                // Move to character after a match.
                i += subLen;
            }
            else
            {
                // Just add the character to the result.
                if ( result != null )
                { result[j] = inStr[i]; }
                i++;
                j++;
            }
        }
        return j;
    }

    void rtrim( CharValue value ) throws ULjException
    {
        int str_len = value._length;
        // get ending point.
        int end = str_len;
        while ( end != 0 )
        {
            if ( value._data[end-1] != ' ' ) { break; }
            end--;
        }
        value.substring( 1, end, this );
    }

    short similar( CharValue comparestr )    // referenced string: string1
    {
        int maxSimilar=4;    // maximum matching number.
        int str1len = _length;
        int str2len = comparestr._length;

        int totallen = str1len + str2len;    // total comparing length of 2 strings
        int nummatched = 0;
        int i1 = maxSimilar - 1;    // checking length of the segment
        int i2 = 0;        // position of the segment awaiting to be compared in string1
        int i3 = 0;        // position of the segment awaiting comparison in string2
        int j = str1len;        // remaining length of string1
        int count = str2len;    // remaining length of string2
        int string1pos = 0; // backup the position in string1
        int string2pos = 0; // backup the position in string2

        char[] str1 = _data;
        char[] str2 = comparestr._data;

        while( ( j > i2 ) || ( count > i2 ) )
        {
            if( ( j > i2 ) && ( count > i3 )
              && ( equalsIgnoreCase( str1[string1pos+i2],str2[string2pos+i3] ) )
              && ( ( i1 == maxSimilar )    // no skip, check all
                || ( j == i2+1 ) || ( count == i3+1 )         // not to the end
                || ( equalsIgnoreCase( str1[string1pos+i2+1],str2[string2pos+i3+1] ) ) ))    // passed the test
            {
                    if( isSpace( str1[string1pos+i2] ) )
                    { i1 = maxSimilar-1; } // if meet a delimiter then clear the interval-buffer
                    string1pos = string1pos+i2+1;
                    string2pos = string2pos+i3+1;
                    j -= i2+1;
                    count -= i3+1;
                    i2 = 0;
                    i3 = 0;
                    nummatched += ( ++i1 >= maxSimilar )? maxSimilar:i1;
            }
            else if( ( j > i3 ) && ( count > i2 )
                && ( equalsIgnoreCase( str1[string1pos+i3],str2[string2pos+i2] ) )
                && ( ( i1 == maxSimilar )    // no skip, check all
                    || ( j == i3+1 ) || ( count == i2+1 )          // not to the end
                    || ( equalsIgnoreCase( str1[string1pos+i3+1],str2[string2pos+i2+1] ) ) ))    // passed the test
            {
                if( isSpace( str1[string1pos+i3] ) )
                { i1 = maxSimilar-1; }    // if meet a delimiter then clear the interval-buffer
                string1pos = string1pos+i3+1;
                string2pos = string2pos+i2+1;
                j -= i3+1;
                count -= i2+1;
                i2 = 0;
                i3 = 0;
                nummatched += ( ++i1 >= maxSimilar )? maxSimilar:i1;
            }
            else if( i3 == 0 )
                    {
                        if( i1 > 0 ) i1--;
                        i3 = ++i2;
                    }
            else
                { i3--; }
        }
        // nummatched/(totallen/2) * 100 %
        if ( totallen > 0 )
        { nummatched = nummatched * 2 * 100 / ( totallen * maxSimilar ) ; }
        return (short)nummatched;
     }    // end of short similar(CharValue comparestr)

    /**
      * setUUID - set UUID
      *
      * Format the uuid pointed to by 'pData', inserting in the appropriate spots
      * of [this] CharValue.
      *
      * Note: these uids are output in a 'standard' form, with the byte-pairs put
      * in particular locations.  But this doesn't mean that this function will
      * output the byte-pairs in any particular order.  That is determined by
      * the actual UUID being worked with.
      *
      * ie. a 'standard' uid looks like: "2b2af9ad-e588-480f-8ac0-196f8a95f788".
      * The order of the byte-pairs found in various locations is not of concern
      * of this function.
      *
      * @param pData UUID value in network byte order.
      * @exception ULjException message generated by UUID.
      */
    void setUUID( byte[] pData ) throws ULjException
    {
        //     four         two     two     two     six
        // XXXXXXXX - XXXX - XXXX - XXXX - XXXXXXXXXXXX
        // CharValue s length: 8 + 4 + 4 + 4 + 12 + 4 dashes = 36 bytes
        allocate( 8 + 4 + 4 + 4 + 12 + 4 );

        formatHex( pData, 0, 4, 0 );
        _data[8] = '-';
        formatHex( pData, 4, 2, 9 );
        _data[13] = '-';
        formatHex( pData, 6, 2, 14 );
        _data[18] = '-';
        formatHex( pData, 8, 2, 19 );
        _data[23] = '-';
        formatHex( pData, 10, 6, 24 );
    }

    private void formatHex( byte[] src, int start, int numBytes, int dest )
        throws ULjException
    {
        int end = start + numBytes;
        int uuidpos = dest;
        int octet;

        for ( int i = start; i < end; i++ )
        {
            octet = src[i];
            _data[uuidpos++] = hexDigit( octet>>4 );
            _data[uuidpos++] = hexDigit( octet );
        }
    }

    static char hexDigit( int i )
    {
        i &= 0xF;
        return (char)(i >= 10 ? i + ('a' - 10) : i + '0');
    }

    int getUTF8Size()
    {
        int size = 0;
        for ( int i = _length; i > 0; )
        size += UTF8Support.Utf8Size( _data[--i] );
        return size;
    }

    short soundex()
    {
        int fourBytes;
        int codemap[] =
        {
        //  a, b, c, d, e, f, g, h, i, j, k, l, m, n, o, p, q, r, s, t, u, v, w, x, y, z
            0, 1, 2, 3, 0, 1, 2, 0, 0, 2, 2, 4, 5, 5, 0, 1, 2, 6, 2, 3, 0, 1, 0, 2, 0, 2 
        };
        int i,j;
        int prev = 0;
        int c;
        byte hash[] = new byte[4];
        char[] s = _data;

        // The first letter is kept as is.
        for(i=0;i<_length;)
        {
            c = Character.toLowerCase(s[i++]);
            if( isLetter( (char)c ) ) {
                prev = codemap[(c & 255) - 97];
                hash[0] = (byte)c;
                break;
            }
        }
        for(j=1;j<4 && i<_length;)
        {
            c = Character.toLowerCase(s[i++]);
            if( isLetter( (char)c ) ) {
                int code = codemap[(c & 255) - 97];

                if (0 != code) {
                    if (prev != code) {
                        hash[j++] = (byte)code;
                    }
                }
                prev = code;
            }
        }

        fourBytes = (hash[3]<<13|hash[2]<<10|hash[1]<<7|hash[0]);
        return (short)fourBytes;
    }

    private static boolean isLetter(char c) {
        return ( (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') );
    }

    private static boolean isSpace( char c )
    {
        return ( c==' ' || c=='\n' || c=='\t' || c=='\r' || c=='\f' );
    }

    static JrDomain makeVarcharDomain( int size ) throws ULjException
    {
        size = JrDomain.getVarcharSize( size );
        return JrDomain.makeDomain( 9, size );
    }

    String getStringInternal()
    {
        String s = null;

        if ( !isNull() )
        {
            s = (_length == 0) ?
                new String("") : new String(_data, 0, _length);
        }
        return s;
    }
    
    char[] getData() { return _data; }

    void right( CharValue value, Int32Value len ) throws ULjException
    {
        int str_len = value._length;
        int arg_len = len.getIntInternal();

        if ( arg_len > str_len ) { arg_len = str_len; }
        else if ( arg_len < 0 ) { arg_len = 0; }

        value.substring( str_len - arg_len + 1, arg_len, this );
    }
    
    void setStringBuffer( StringBuffer sb ) throws ULjException
    {
        int dSize = _domain.getSize();
        int length = sb.length();
        
        length = ( length > dSize ? dSize : length );
        
        allocate( length );
        sb.getChars( 0, length, _data, 0 );
        
        _length = length;
        
        setNotNull();
    }
     
    void toLowerCase( CharValue value )
    {
        int len = value._length;
        allocate( value._length );
        int inPos = len;
        while ( inPos > 0 )
        {
            char c = value._data[--inPos];
            _data[inPos] = Character.toLowerCase( c );
        }
    }
    
    void toUpperCase( CharValue value )
    {
        int len = value._length;
        allocate( value._length );
        int inPos = len;
        while ( inPos > 0 )
        {
            char c = value._data[--inPos];
            _data[inPos] = Character.toUpperCase( c );
        }
    }
    
    void trim( CharValue value ) throws ULjException
    {
        int begin = 0;
        // get starting point.
        int str_len = value._length;
        int end = str_len;
        while ( begin < end )
        {
            if ( value._data[begin] != ' ' ) { break; }
            begin++;
        }
        while ( end > begin )
        {
            if ( value._data[end-1] != ' ' ) { break; }
            end--;
        }
        value.substring( begin+1, (end-begin), this );
    }
    
    protected final void deepCopyNonNull( JrValue dest_ ) throws ULjException
    {
        CharValue dest = (CharValue) dest_;    // already known to be same value type
        
        int srcLength = _length;
        int destSize = dest._domain.getSize();
        
        if ( destSize > srcLength )
        { destSize = srcLength; }
        dest.allocate( destSize );
        
        System.arraycopy( _data, 0, dest._data, 0, destSize );
        
        dest._length = destSize;
    }
    
    void substring( int startPos, int sublen, CharValue value ) throws ULjException
    {
        if ( sublen < 0 )
        { JrException.throwException( -158, sublen ); }    // negative substr length
        if ( startPos <= 0 )
        {
            sublen += startPos - 1;
            if ( sublen < 0 ) { sublen = 0; }
            startPos = 1;
        }
        if ( startPos > 0 )
        { startPos--; }

        short maxResultLen = value.getDomain().getSize();
        if ( maxResultLen < sublen )
        { sublen = maxResultLen; }

        int avail = _length - startPos;
        if ( avail <= 0 )
        { sublen = 0; startPos = 0; }
        else if ( sublen > avail )
        { sublen = avail; }

        value.allocate( sublen );
        System.arraycopy( _data, startPos, value._data, 0, sublen );
    }
 
    int compareValueSameType( JrValue otherValue_ )
    {
        CharValue otherValue = (CharValue) otherValue_;    // already known to be same type
        
        int difference = 0;
        int len1 = _length;
        int len2 = otherValue._length;
        char[] data1 = _data;
        char[] data2 = otherValue._data;

        int maxLen = len1;
        if ( len2 > maxLen ) { maxLen = len2; }

        for ( int ii = 0; ii < maxLen; ++ii )
        {
            // If one string runs out of characters, treat lowest code value.
            char ch1 = ( len1 > ii ) ? data1[ ii ] : 0;
            char ch2 = ( len2 > ii ) ? data2[ ii ] : 0;

            difference = ch1 - ch2;
            if ( difference != 0 )
            {
                // On a difference, convert to lower case and test again.
                difference = (((int)Character.toLowerCase( ch1 )) - ((int)Character.toLowerCase( ch2 )));
                // (Return the first lower case difference that occurs.)
                if ( difference != 0 ) { return difference; }
            }
        }
        
        return difference;
    }

    JrValue duplicate() throws ULjException
    {
        CharValue copy = new CharValue( _domain.getSize() );
        if ( isNull() ) { copy.setNull(); }
        else
        {
            int len = _length;
            copy.allocate( len );
            System.arraycopy( _data, 0, copy._data, 0, len );
        }
        return copy;
    }
    
    final int hash( HashValue hashValue )
    {
        return hashValue.hashString( _data, _length, _domain.getSize(), isNull(), isNullable() );
    }
    
    int pack( byte[] buf, int startWithOffset, int rawMode, int pad ) throws ULjException
    {
        return startWithOffset + Utility.packString( buf, startWithOffset, _data, _length );    // returns the offset to the end
    }
    
    final public int getSize() {return _length;}
 
    int unpack( byte buf[], int startWithOffset, int rawMode, int pad ) throws ULjException
    {
        _length = Utility.unpackString( buf, startWithOffset, this );
        return Utility.getNextOffset();    // returns the offset to the end
    }

    // Reads a UTF-8 encoded string whose byte count precedes it; when unpackFlag is
    // false the bytes are only skipped.
    int unpack( InputStream instream, boolean unpackFlag ) throws IOException, ULjException
    {
        int size = (int) Utility.unpackRowpackedLong( instream );

        int utfSize = 0;
        if( unpackFlag )
        {
            allocate( size );

            int maxChars = _domain.getSize();
            int bytesRead = 0;
            int charsWritten = 0;
            while( bytesRead < size )
            {
                int c1 = (char) ( instream.read() & 0xff );         bytesRead++;
                if( c1 > 127 ) {
                    int c2 = (char) ( instream.read() & 0xff );     bytesRead++;

                    if( c1 >= 0xe0 ) {
                        c1 = ( (c1 & 0x0F) << 12 ) | ( (c2 & 0x3F) << 6 )
                            | ( instream.read() & 0x3F );           bytesRead++;
                    } else {
                        c1 = ( (c1 & 0x1F) << 6 ) | (c2 & 0x3F);
                    }
                }
                if( charsWritten < maxChars ) {
                    _data[charsWritten++] = (char)c1;
                }
            }
            if( size <= 127 ) {
                utfSize = 2;
            } else if( size <= 16383 ) {
                utfSize = 1;
            } else {
                utfSize = 0;
            }
            _length=charsWritten;
        } else {
            for (int i=0; i<size; i++ )
            {
                instream.read();
            }
            if( size <= 127 )
            {
                utfSize = 2;
            }
            else if( size <= 16383 )
            {
                utfSize = 1;
            } else {
                utfSize = 0;
            }
        }
        return utfSize;
    }
    
    int unpack( InputStream instream, byte[] buf, int startWithOffset, int rawMode ) throws ULjException, IOException
    {
        // CharValue.unpack doesn't need InputStream
        return 0;
    }

    void setInternal( int value ) throws ULjException
    {
        checkReadOnly();
        _conv_buf.setLength(0);    // set buffer length 0
        _conv_buf.append( value );
        setStringBuffer( _conv_buf );
    }
    
    void setInternal( long value ) throws ULjException
    {
        checkReadOnly();
        _conv_buf.setLength(0);    // set buffer length = 0
        _conv_buf.append( value );
        setStringBuffer( _conv_buf );
    }
    
    void setInternal( float value ) throws ULjException
    {
        checkReadOnly();
        _conv_buf.setLength(0);    // set buffer length 0
        _conv_buf.append( value );
        setStringBuffer( _conv_buf );
    }
    
    void setInternal( double value ) throws ULjException
    {
        checkReadOnly();
        _conv_buf.setLength(0);    // set buffer length 0
        _conv_buf.append( value );
        setStringBuffer( _conv_buf );
    }

    void setInternal( String value ) throws ULjException
    {
        checkReadOnly();
        if ( value == null ) { setNull(); }
        else
        {
            int length = value.length();
            short dSize = _domain.getSize();
            if ( length > dSize ) { length = dSize; }
            allocate( length );
            value.getChars( 0, length, _data, 0 );
        }
    }

    //#################### Data Members ####################

    protected char[] _data;

    protected int _length;
    
    // This is used to convert numeric types to string values.
    protected static StringBuffer _conv_buf = new StringBuffer();
}
