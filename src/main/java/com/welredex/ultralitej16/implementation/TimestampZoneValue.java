/*
 * Holds a timestamp together with its zone offset in minutes, using the _mins, _msecs and _offset
 * fields inherited from TemporalValue. The pack and unpack methods store the time with the offset
 * removed, keep the offset's sign in a hint bit, and add the offset back on read. The static block
 * registers a converter that copies this value into other temporal values or into a string. The
 * static helpers parse and format offsets of the form "+hh:mm".
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class TimestampZoneValue extends TemporalValue
{
    private static  JrValue.JrPrimitiveConverter    _timestampZoneConverter = new JrPrimitiveTimestampZoneConverter();

    static
    {
        // Registers the converter in slot 25 of the inherited converter table as soon as the class
        // is loaded, so conversions from this type are available before any instance exists.
        _table[25] = _timestampZoneConverter;
    }


    TimestampZoneValue(JrDomain domain)
        throws ULjException
    {
        super(domain);
    }

    TimestampZoneValue(JrDomain domain, int mins, int msecs, short offset)
        throws ULjException
    {
        super(domain);
        _mins = mins;
        _msecs = msecs;
        _offset = offset;
        // The fields are filled first and the value is then marked non-null, so an instance built
        // this way is never null.
        setNotNull();
    }
    
    void copyToSelf(ExpandedTemporalValue e)
    {
        if (e.isNull())
        {
            setNull(true);
            return;
        }
        _msecs = e._msecs;
        _mins = e._mins;
        //only a timestamp with time zone carries its own offset; otherwise use the local one
        if (e._domain.getType() == 26)
            _offset = e._offset;
        else
            _offset = e.getLocalTimeZoneOffset();
        setNotNull();
    }

    void copyToSelf(TemporalValue t)
    {
        if (t.isNull())
        {
            setNull(true);
            return;
        }
        // A source of the same type as this one is copied field by field. Any other temporal type
        // goes through an ExpandedTemporalValue, whose copyToSelf overload then picks the local
        // zone offset.
        if (t._domain.getType() == 26)
        {
            _msecs = t._msecs;
            _mins = t._mins;
            _offset = t._offset;
        }
        else
        {
            try
            {
                ExpandedTemporalValue e = new ExpandedTemporalValue(t.getJrDomain());
                e.copyToSelf(t);
                copyToSelf(e);
            }
            catch (ULjException e) {}
        }

    }

    final int hash(HashValue result)
    {
        // Hashes _mins minus _offset rather than _mins, so two values with the same difference
        // hash alike even when their offsets differ.
        return result.hashTimestamp(_mins - _offset, _msecs, isNull(), isNullable());
    }
    
    void setOffset(short offset)
    {
        _offset = offset;
    }
    
    JrValue duplicate()
        throws ULjException
    {
        // The copy is created in the database's timestamp-with-zone domain, and its fields are
        // then filled through copyToSelf.
        TimestampZoneValue s = (TimestampZoneValue) JrValue.createValue(_domain.getDatabase().getDomainTimestampzone());
        //copy null-ness first
        s.setNull(isNull());
        s.copyToSelf(this);
        return s;
    }

    int pack(byte[] buffer, int offset, int hint1, int hint2)
        throws ULjException
    {
        //remove the zone offset from the time while packing
        addMins(-_offset, this);
        //the sign of the zone offset is kept in the hint bit
        Utility.setBit(buffer, hint1, hint2, _offset < 0);
        // The fields are written in the order offset, milliseconds, minutes, and both unpack
        // overloads read them back in that order. _mins has already been shifted by minus _offset
        // here, so the stored minutes do not include the offset.
        offset += Utility.packRowpackedLong(buffer, offset, (long)_offset, true);
        // Masking with 4294967295L writes each int as its unsigned 32-bit pattern, so a negative
        // int does not become a negative long. Unpack casts it back with (int).
        offset += Utility.packRowpackedLong(buffer, offset, _msecs & 4294967295L, false);
        offset += Utility.packRowpackedLong(buffer, offset, _mins & 4294967295L, false);
        //restore the zone offset
        addMins(_offset, this);
        // After the second addMins the fields hold exactly what they held on entry, so packing
        // leaves this value unchanged. The return value is the buffer position after the last
        // field.
        return offset;
    }
    
    int unpack(byte[] data, int offset, int hint1, int hint2)
        throws ULjException
    {
        // The hint bit set by pack marks a negative offset, so the value read is negated when the
        // bit is set.
        long i = Utility.unpackRowpackedLong(data, offset);
        if (Utility.getBit(data, hint1, hint2))
            i = -i;
        _offset = (short)i;
        // Each read starts at Utility.getNextOffset(), the position after the previous read, and
        // the method returns that position once all three fields are read.
        _msecs = (int)Utility.unpackRowpackedLong(data, Utility.getNextOffset());
        _mins = (int)Utility.unpackRowpackedLong(data, Utility.getNextOffset());
        //restore the zone offset removed when packing
        addMins(_offset, this);
        return Utility.getNextOffset();
    }

    int unpack(InputStream is, byte[] data, int hint1, int hint2)
        throws ULjException, IOException
    {
        // The fields are read from the stream, but the sign bit still comes from the hint bits in
        // data.
        long i = Utility.unpackRowpackedLong(is);
        if (Utility.getBit(data, hint1, hint2))
            i = -i;
        _offset = (short)i;
        _msecs = (int)Utility.unpackRowpackedLong(is);
        _mins = (int)Utility.unpackRowpackedLong(is);
        //restore the zone offset removed when packing
        addMins(_offset, this);
        //update hints position to skip read bits
        return ++hint2;
    }
    
    //whether a given offset is within the minutes range of time_zone_offset string(-14:59 to +14:59).
    static boolean isValidOffset(int mins)
    {
        // The bounds are exclusive, so 899 minutes (14:59) passes and 900 (15:00) fails.
        return mins > -900 && mins < 900;
    }
    
    static short stringToZoneOffset(String cstr)
        throws ULjException
    {
    	short h = 0, m = 0;
        int index = 0;
        int mul = 1;
        cstr = cstr.trim();
        if (cstr.equalsIgnoreCase("Z"))
            return 0;
        // A trailing '\0' acts as a sentinel, so the digit loops stop at the end of the text
        // without a length check. An empty or blank string fails the sign check below and raises
        // -735.
        char[] chars = (cstr+'\0').toCharArray();
        if (chars[0] == '+')
            mul = 1;
        else if (chars[0] == '-')
            mul = -1;
        else
            JrException.throwException(-735);
        index = 1 ; // 1st sign already read
        while (Character.isDigit(chars[index]))
        { 
            // Each digit is added as hours*10+digit, so "+05:30" gives h = 5 at the ':'.
            h = (short)(h*10 + Short.parseShort(""+chars[index]));
            index++;
        };
        if (chars[index] != ':')
            JrException.throwException(-735);
        index++;
        while (Character.isDigit(chars[index]))
        { 
            m = (short)(m*10 + Short.parseShort(""+chars[index]));
            index++;
        };
        // Any text after the minute digits, such as "+05:30x", is rejected here.
        if (chars[index] != '\0') 
            JrException.throwException(-735);
        //hours may not exceed 14, minutes must be below 60
        if(h <= 14 && m < 60)
        {
        }
        else 
            JrException.throwException(-735);
        // Example: " -05:30 " is trimmed, gives mul = -1, h = 5 and m = 30, and returns -(5*60+30)
        // = -330.
        short mins = (short)(mul * (h*60 + m));
        //check validity of Time Zone offset
        if(!isValidOffset(mins))
            JrException.throwException(-735);
        return mins;
    }
    
    static String zoneOffsetToString(int m)
        throws ULjException
    {
        // Example: -330 gives "-", then 330/60 = 5, padded to "05:", then 330%60 = 30, giving
        // "-05:30". 0 gives "+00:00". Hours of 100 or more are written in full.
        int n = 0;
        //timezone offset difference from GMT
        StringBuffer zstr = new StringBuffer();
        if (m < 0)
        {
            zstr.append('-');
            m *= -1;
        }
        else
            zstr.append('+');
        //get the hours
        n = m/60;
        if (n < 10)
        // add a zero before 1-digit numbers
            zstr.append('0');
        zstr.append(n + ":");
        //get the minutes
        n = m%60;
        if (n < 10)
        // add a zero before 1-digit minutes
            zstr.append('0');
        zstr.append(n);
        return zstr.toString();
    }
    
    protected String getTemporalFormatString(DbPersistence database) throws ULjException
    {
        // Reads the display format from the database option named for timestamps with time zone.
        return getTemporalFormatString(database,"timestamp_with_time_zone_format");
    }

    private static class JrPrimitiveTimestampZoneConverter extends JrValue.JrPrimitiveConverter
    {
        public final void convertPrimitive(JrValue src, JrValue trg)
            throws ULjException
        {
            // The source value is saved before the switch. Each accepted target gets the data only
            // when the source is non-null, and null-ness is then copied to the target at the end.
            TimestampZoneValue tsz = (TimestampZoneValue)src;
            JrValue.saveSrcValue(tsz);
            boolean nullValue = tsz.isNull();

            switch (trg.getType())
            {
                case 6:
                case 13:
                case 14:
                case 26:
                    if (!nullValue)
                        ((TemporalValue)trg).copyToSelf(tsz);
                    break;
                case 9:
                    if (!nullValue)
                        trg.setInternal(tsz.getStringInternal());
                    break;
                default:
                    // Any target type not listed is refused through errorConversion, and the
                    // setNull after the switch is reached only if that call returns.
                    JrValue.errorConversion();
            }
            trg.setNull(nullValue);
        }
    }
}
