/*
 * Holds date, time and timestamp values as a minute count (_mins), microseconds within that minute
 * (_msecs) and an offset, and supplies the arithmetic, comparison, packing and string or Java Date
 * conversion that the subclasses share. Parsing and formatting go through an ExpandedTemporalValue
 * made by createExpandedTemporalValue, whose fields come back through the subclass's copyToSelf,
 * so each subclass decides what it keeps. The arithmetic methods write into a caller-supplied
 * TemporalValue, which may be this object. pack writes microseconds before minutes, and both
 * unpack methods read them in that same order.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

/**
 * This class does the low level stuff for Date, Time and Timestamp types.
 *
 */
abstract class TemporalValue extends JrValue
    {

    /**
     * Minute count, read as unsigned through a 0xFFFFFFFFL mask; in addMins, values above
     * MAX_DATE_WITH_TIME are taken as a day count carrying the LARGE_DATE_MASK bits.
     */
    protected int   _mins;
    /**
     * Microseconds within the current minute; addMicroSeconds keeps this in the range 0 to
     * TIMESTAMP_MAX_SECOND - 1.
     */
    protected int   _msecs;
    /**
     * Subtracted from the minutes before comparison, and copied unchanged by addMicroSeconds and
     * addMins.
     */
    protected short _offset;

    /**
     * Masking a widened int with this keeps only its low 32 bits, which gives the int's unsigned
     * value.
     */
    static final long   INT_TO_LONG_MASK = 0xFFFFFFFFL;
    static final int    BIG_DATE_MASK    = 0xF8000000;

    static  final   byte    YMD = 1;
    static  final   byte    MDY = 2;
    static  final   byte    DMY = 3;

    static  final   int         TIMESTAMP_FRACTION = 1000000;

    /**
     * One minute in microseconds (60 s × 1,000,000), so reaching it in _msecs carries one into
     * _mins.
     */
    static  final   long    TIMESTAMP_MAX_SECOND = 60000000L;    // in microseconds  
    static  final   long    DATE_SHIFT = 841518720L; 
    static  final   long    MSECS_IN_MIN = 60000L; 
    static  final   int     MAX_YEAR_WITH_TIME = 7910;
    static  final   long    MAX_DATE_WITH_TIME = 4160749567L; 
    /**
     * Equal to MAX_DATE_WITH_TIME + 1, so any minute count above MAX_DATE_WITH_TIME is read in its
     * large form.
     */
    static  final   long    LARGE_DATE_MASK = 4160749568L;
    static  final   long    MAX_SHIFTED_DATE_WITH_TIME = MAX_DATE_WITH_TIME - DATE_SHIFT; 
    static  final   long    MIN_SHIFTED_DATE_WITH_TIME = 0 - DATE_SHIFT; 
    /**
     * Lower and upper bounds that addMins checks after every addition; a result outside them
     * raises an overflow.
     */
    static  final   long    MIN_DATE = 442080L;
    static  final   long    MAX_DATE = 4164401932L;

    static  final   int     INITIAL_DAY_OF_WEEK = 2;
    /**
     * 1,440 minutes per day and 86,400 seconds per day.
     */
    static  final   int     MINS_PER_DAY        = 24 * 60;
    static  final   int     SECS_PER_DAY        = MINS_PER_DAY * 60;

    static  final   int     INVALID_DATE      = 0;

    static  final   int     TDS_SMALL_ENDIAN     = 0;
    static  final   int     TDS_BIG_ENDIAN       = 1;

    static final    long    FIRST_DAY_AD = 442080;
    final static    long    JAVA_TO_DB_DATETIME_CONVERSION = 62162286720000L;

    TemporalValue( JrDomain d, int mins, int msecs, short offset ) throws ULjException
    {
        // Passes false for nullable_domain; use the four-argument form with true for a nullable
        // domain.
        this( d, mins, msecs, offset, false );
    }

    TemporalValue( JrDomain d ) throws ULjException
    {
        // Passes true as the second JrValue argument and leaves minutes, microseconds and offset
        // at zero.
        super( d, true );
    }


    // Init a value with the supplied parameters.
    TemporalValue( JrDomain d, int mins, int msecs, short offset, boolean nullable_domain )
    {
        super( d, nullable_domain );
        _mins = mins;
        _msecs = msecs;
        _offset = offset;
    }


    /**
     * Subclasses choose which fields to take over; TimeValue, for example, keeps only the time of
     * day and zeroes the offset.
     */
    abstract void   copyToSelf( TemporalValue v );

    abstract void   copyToSelf( ExpandedTemporalValue v );

    //
    // Convert a Date, Time, or Timestamp to a Integer representation
    // of YYYYMMDD.
    //
    protected final int convertDateToInteger() throws ULjException
    {
        // The text comes from the subclass's configured format, so the result has YYYYMMDD layout
        // only when that format puts year, month and day in that order.
        String	dd = getStringInternal();
        int length = dd.length();
        
        int     n = 0;
        for (int i = 0; i < length; i++)
        {
            char    c = dd.charAt(i);

            // Separators are skipped and digits build one decimal number, so "1-2/3" gives 123.
            if (Character.isDigit(c))
            {
                n *= 10;
                n += (c - '0');
            }
        }

        return n;
    }

    final void  addDate( TemporalValue t, JrValue result ) throws ULjException
    {
        // Microseconds go first because they can carry a minute into result, and addMins is then
        // called on result so that carry is kept.
        addMicroSeconds( t.getMicSecs(), result );
        ( ( ( TemporalValue ) result ) ).addMins( t.getMins(), result );
    }

    final void  addDays( long days, JrValue result ) throws ULjException
    {
        // Days become minutes first, e.g. 2 days adds 2,880 minutes, which then go through the
        // same range check.
        addMins( days * 1440, result );
    }

    final void  addMicroSeconds( long microSeconds, JrValue result ) throws ULjException
    {
        // Only the part below one minute is applied: 90,000,000 becomes 30,000,000, and whole
        // minutes in the argument are dropped, so they must go through addMins.
        microSeconds %= TIMESTAMP_MAX_SECOND;

        int tempMins = _mins;
        int tempMics = _msecs;

        // Adjust the temporary variables to make -12:4 into -11:-56 so
        // nMics is always greater than or equal to 0
        if ( microSeconds < 0 ) {
            // Borrowing a minute keeps the added amount non-negative: 5 min 10,000,000 µs plus
            // -20,000,000 becomes +40,000,000 with 4 min, giving 4 min 50,000,000 µs.
            microSeconds += TIMESTAMP_MAX_SECOND;
            tempMins -= 1;
        }
        tempMics += (int)(microSeconds);

        // Carry example: 50,000,000 + 20,000,000 = 70,000,000 becomes 10,000,000 and one more
        // minute.
        if ( tempMics >= TIMESTAMP_MAX_SECOND ) {  // 2:68 adjusted to 3:8
            tempMics -= TIMESTAMP_MAX_SECOND;
            tempMins++;
        }

        // result must be a TemporalValue; no range check happens here, since the minutes change by
        // at most one.
        TemporalValue to = ( ( TemporalValue ) result );
        to._mins    = tempMins;
        to._msecs   = tempMics;
        to._offset  = _offset;      // preserve the offset
        to.setNotNull();
    }


    final void  addMins( long mins, JrValue result ) throws ULjException
    {
        // A large-form value, with the mask bits set and above MAX_DATE_WITH_TIME, holds days, so
        // clearing the mask and multiplying by 1,440 turns it back into minutes before the
        // addition.
        long    tempMins = _mins & 0xFFFFFFFFL;

        if (tempMins > MAX_DATE_WITH_TIME)
            tempMins = (tempMins & ~LARGE_DATE_MASK) * MINS_PER_DAY;

        tempMins += mins;
        
        // When the sum no longer fits as minutes it is stored as whole days tagged with
        // LARGE_DATE_MASK, and the leftover minutes of the last day are dropped by the integer
        // division.
        if (tempMins  > MAX_DATE_WITH_TIME) {
            tempMins = (tempMins / MINS_PER_DAY) | LARGE_DATE_MASK;
        }

        // A negative sum falls below MIN_DATE and fails here too; the exception uses result's
        // domain.
        if ((tempMins > MAX_DATE) || (tempMins < MIN_DATE)) 
        {
            JrException.throwOverflowException(result.getJrDomain());
        }

        TemporalValue to = ( ( TemporalValue ) result );
        to._mins    = (int)tempMins;
        // Microseconds come from this value, not from result, so a prior addMicroSeconds into
        // result must run on result itself, as addDate does.
        to._msecs   = _msecs;
        to._offset  = _offset;      // preserve the offset
        to.setNotNull();
    }

    final String  getFormatString( int style, boolean useDateOrder ) throws ULjException
    {
        // With useDateOrder the style code only selects the field order; styles 8, 14, 108 and 114
        // defer to the database's date_order option.
        if ( useDateOrder ) {
            switch ( style ) {
            case 0:
            case 1:
            case 7:
            case 9:
            case 10:
            case 100:
            case 101:
            case 107:
            case 109:
            case 110:
                return "MDY";
            case 2:
            case 11:
            case 12:
            case 20:
            case 21:
            case 102:
            case 111:
            case 112:
            case 120:
            case 121:
                return "YMD";
            case 3:
            case 4:
            case 5:
            case 6:
            case 13:
            case 103:
            case 104:
            case 105:
            case 106:
            case 113:
                return "DMY";
            case 8:
            case 14:
            case 108:
            case 114:
                return getPersistence().getDatabase().getOption("date_order");
            default:
                // An unknown style code is handed to the exception helper with code -735 and the
                // style.
                JrException.throwException(-735, style);
            }
        } else {
            switch ( style ) {
            // Styles 1–7 and 10–12 have four-digit-year versions at the code plus 100, such as 1
            // "mm/dd/yy" and 101 "mm/dd/yyyy"; the other codes share a pattern with their plus-100
            // code.
            case 0:
            case 100:
                return "Mmm dd yyyy hh:nnAA";
            case 1:
                return "mm/dd/yy";
            case 2:
                return "yy.mm.dd";
            case 3:
                return "dd/mm/yy";
            case 4:
                return "dd.mm.yy";
            case 5:
                return "dd-mm-yy";
            case 6:
                return "dd Mmm yy";
            case 7:
                return "Mmm dd, yy";
            case 8:
            case 108:
                return "hh:nn:ss";
            case 9:
            case 109:
                return "Mmm dd yyyy hh:nn:ss:sssAA";
            case 10:
                return "mm-dd-yy";
            case 11:
                return "yy/mm/dd";
            case 12:
                return "yymmdd";
            case 13:
            case 113:
                return "dd Mmm yyyy hh:nn:ss:sss";
            case 14:
            case 114:
                return "hh:nn:ss:sss";
            case 20:
            case 120:
                return "yyyy-mm-dd hh:nn:ss";
            case 21:
            case 121:
                return "yyyy-mm-dd hh:nn:ss.sss";
            case 101:
                return "mm/dd/yyyy";
            case 102:
                return "yyyy.mm.dd";
            case 103:
                return "dd/mm/yyyy";
            case 104:
                return "dd.mm.yyyy";
            case 105:
                return "dd-mm-yyyy";
            case 106:
                return "dd Mmm yyyy";
            case 107:
                return "Mmm dd, yyyy";
            case 110:
                return "mm-dd-yyyy";
            case 111:
                return "yyyy/mm/dd";
            case 112:
                return "yyyymmdd";
            default:
                JrException.throwException(-735, style);
            }
        }
        // Reached only if the exception helper returns instead of throwing.
        return null;
    }

    
    final int getMicSecs()
    {
        return _msecs;
    }

    final int getMins()
    {
        return _mins;
    }
    
    final short getOffset()
    {
        return _offset;
    }

    final DbPersistence getPersistence()
    {
        return _domain.getDatabase().getPersistence();
    }

    final int getNumberOfDays()
    {
        // Signed integer division by 1,440, so 2,880 minutes gives 2 days and 2,879 gives 1.
        return _mins / 1440;
    }

    final int getNumberOfWeeks()
    {
        // Built on getNumberOfDays, so 20 days gives 2 weeks.
        return getNumberOfDays() / 7;
    }

    void    setCurrent() throws ULjException
    {
        ExpandedTemporalValue newValue = createExpandedTemporalValue( _domain );
        
        // The current time is copied through the subclass's copyToSelf, so a time value keeps only
        // the time of day.
        newValue.setCurrent();
        copyToSelf( newValue );
        setNotNull();
    }

   // Returns the position just past the packed data.
int pack(byte[] dest_array, int offset, int length, int temp)
        throws ULjException
{
    // Both fields are masked to their unsigned 32-bit values before packing, microseconds first,
    // and each call advances pos by the bytes written.
    int pos = offset;
    // Pack the rowpacked long for micro seconds
    pos += Utility.packRowpackedLong(dest_array,
                                     pos,
                                     (_msecs & 0xFFFFFFFFl),
                                     false);

    // Pack the rowpacked long for minutes
    pos += Utility.packRowpackedLong(dest_array,
                                     pos,
                                     (_mins & 0xFFFFFFFFl),
                                     false);

    return pos;
}

// Returns the position just past the consumed data.
int unpack(byte[] src_array, int offset, int length, int temp)
        throws ULjException
{
    // Not setting the null flag on the value.
    _msecs = (int)Utility.unpackRowpackedLong(src_array, offset);
    
    // Unpack minute.
    _mins = (int)Utility.unpackRowpackedLong(src_array, Utility.getNextOffset());

    // The second read starts at Utility.getNextOffset(), set by the first read, so the two unpack
    // calls must stay in this order with no other Utility unpack between them.
    return Utility.getNextOffset();
}

// Returns the last argument unchanged.
int unpack(InputStream stream, byte[] buf, int length, int temp)
        throws ULjException, IOException
{
    // Not setting the null flag on the value.
    _msecs = (int)Utility.unpackRowpackedLong(stream);

    // Unpack minute.
    _mins = (int)Utility.unpackRowpackedLong(stream);
    
    // The stream's position moves past the data itself, so the caller's temp value is handed back
    // as given.
    return temp;
}


    // Specialize of assigning from one value to the other.
    protected final void deepCopyNonNull(JrValue other) {
        // Copies from this value into other, not the reverse, and leaves other's null flag
        // untouched.
        TemporalValue more_specific;

        more_specific = (TemporalValue)other;
        more_specific._mins = this._mins;
        more_specific._msecs = this._msecs;
        more_specific._offset = this._offset;
    }


    // Compares the value of two same typed values.
    final int compareValueSameType(JrValue other) {

        // Adjust mins with offset.
        long mins1 = this._mins - this._offset;
        // Each side's offset is subtracted first: 100 minutes at offset 60 against 50 at offset 0
        // compares 40 with 50 and returns -1.
        long mins2 = ((TemporalValue)other)._mins - ((TemporalValue)other)._offset;

        int msecs1 = this._msecs;
        int msecs2 = ((TemporalValue)other)._msecs;

        // Use an unsigned comparison on minutes.
        byte result = unsignedCompare(mins1, mins2);

        // If they're equal, compare the micro seconds.
        if (result == 0) {
            // Microseconds decide the order only when the adjusted minutes are equal.
            result = unsignedCompare(msecs1, msecs2);
        }
        return result;
    }


    // Returns data internal to java.
    final boolean getBooleanInternal() throws ULjException
    {
        // The null check runs first, so a null value fails that check before the conversion error
        // is raised.
        verifyNotNull();
        errorConversion();
        
        return false;
    }

    // Returns data internal to java.
    final Date getDateInternal() throws ULjException
    {
        // A null value fails verifyNotNull, whereas the string getters return null for it.
        verifyNotNull();

        ExpandedTemporalValue ev = createExpandedTemporalValue( _domain );
            // The compact fields are expanded into calendar form before the Java Date is built.
            ev.setInternal( this );

        return ev.getJavaDate();
    }

    // Returns data internal to java.
    final long getLongInternal() throws ULjException
    {
        verifyNotNull();
        errorConversion();

        return 0;
    }


    // Returns data specified by dateFormat passed in.
    final String getStringInternal( String dateFormat ) throws ULjException
    {
        // A null value gives a null string here, not an error.
        if ( isNull() ) { return null; }

        ExpandedTemporalValue ev = createExpandedTemporalValue( _domain );
        ev.setInternal( this );

        return ev.getString( dateFormat );
    }


    // Returns data internal to java.
    final String getStringInternal() throws ULjException
    {
        if ( isNull() ) { return null; }

        DbPersistence   persistence = getPersistence();
        ExpandedTemporalValue ev = createExpandedTemporalValue( _domain );
        ev.setInternal( this );

        // The subclass's getTemporalFormatString picks the database option that sets the format.
        return ev.getString( getTemporalFormatString( persistence ) );
    }

    // Creates an internal temporal value of this type that matches a java date.
    void    setInternal( Date d ) throws ULjException
    {
        ExpandedTemporalValue   ev = createExpandedTemporalValue( _domain );
        // The Java Date is broken down by the expanded value, then the subclass's copyToSelf keeps
        // the fields it needs.
        ev.setInternal( d );
        copyToSelf( ev );
        setNotNull();
    }

    // Sets data internal to java.
    void setInternal(long mins_msecs) throws ULjException
    {
        // The read-only check runs before the conversion error, so writes to a read-only value
        // fail on that check first.
        checkReadOnly();
        errorConversion();
    }



    // Sets data internal to java.
    void setInternal(String string_val) throws ULjException
    {
        checkReadOnly();
        
        if (string_val == null)
        {
            // A null string sets the value to null, while any other string is parsed and takes the
            // null state from the parsed value.
            setNull();
        } else {
            // Get the format from the options:
            ExpandedTemporalValue ev = createExpandedTemporalValue( _domain );
            ev.expandString( string_val );
            copyToSelf( ev );
        }
    }
    
    // Sets data internal to java.
    final void setInternal(String string_val, String format) throws ULjException
    {
        checkReadOnly();
        
        if (string_val == null)
        {
            setNull();
        } else {
            ExpandedTemporalValue ev = createExpandedTemporalValue( _domain );
            // Parses with the given format rather than the one from the database options.
            ev.expandString( string_val, format );
            copyToSelf( ev );
        }
    }

    // Sets data internal to java, returns false if not valid.
    final boolean setTestInternal(String string_val) throws ULjException
    {
        checkReadOnly();
        if (string_val == null)
        {
            // Only tests whether the string parses; this value is never changed, and a null string
            // counts as not valid.
            return false;
        } else {
            ExpandedTemporalValue ev = createExpandedTemporalValue( _domain );
            return ev.expandStringTest( string_val );
        }
    }


   private byte unsignedCompare(long l1, long l2) {

       int result = 0;

       // Unsigned shifts make both high halves non-negative, so -1L ranks above 1L: its high half,
       // 0xFFFFFFFF, is greater than 0.
       long high32_1 = l1 >>> 32;
       long high32_2 = l2 >>> 32;

       if (high32_1 == high32_2) {
           long low32_1 = l1 & 0xFFFFFFFFL;
           long low32_2 = l2 & 0xFFFFFFFFL;

           // Low halves are compared only when the high halves match, giving -1, 0 or 1.
           if (low32_1 > low32_2) {
               result = 1;
           } else if (low32_1 < low32_2) {
               result = -1;
           }
       } else if (high32_1 > high32_2) {
           result = 1;
       } else {
           result = -1;
       }

       return (byte) result;
   }
}
