package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

final class ExpandedTemporalValue extends TemporalValue
{
    private short _year;
    private byte  _month;
    private byte  _day_of_week; // 0..6, where 0 is sunday,  6 is saturday
    private char  _day_of_year; // 0..365, where 0 is jan 1, 365 is dec 31
    private byte  _day;
    private byte  _hour;
    private byte  _minute;
    private byte  _second;
    private int   _microsecond;

    // Maximum number of letters read as one word when parsing
    private static final int    DATE_STRING_MAX    = 15;

    final static byte numdays[] = {
            (byte)31,
            (byte)29,
            (byte)31,
            (byte)30,
            (byte)31,
            (byte)30,
            (byte)31,
            (byte)31,
            (byte)30,
            (byte)31,
            (byte)30,
            (byte)31
    };

    /**
     * Constructor. Create an ExpandedTemporalValue.
     *
     * @param  dom     the domain that the TemporalValue contains
     *
     * @exception  ULjException
     */
    ExpandedTemporalValue(JrDomain dom)
        throws ULjException
    {
        super(dom, 0, 0, (short)0);
    }

    @Override
    void copyToSelf(ExpandedTemporalValue v)
    {
        _mins     = v._mins;
        _msecs    = v._msecs;
        _offset   = v._offset;
        expand(); // This will set _null to false
    }

    @Override
    void copyToSelf(TemporalValue v)
    {
        _mins     = v._mins;
        _msecs    = v._msecs;
        _offset   = v._offset;
        expand(); // This will set _null to false
    }

    private void compress()
    {
        _mins  = getJDate();
        _msecs = _second * 1000000 + _microsecond;
        setNotNull();
    }

    private void expand()
    {
        short typ = _domain.getType();

        expandJDate(_mins, typ);

        if(typ != 6)
        {
            // in .us
            long secs = _msecs / 1000000;

            long msecs = _msecs % 1000000;

            _second      = (byte)secs;
            _microsecond = (int)msecs;
        }
        setNotNull();
    }

    /**
     * This function splits the information from a julian_date
     * into its individual parts.
     *
     * @param  jdate unsigned integer of the packed information
     * @param  typ   integer specifying the domain type of the value
     */
    void expandJDate(int jdate, int typ)
    {
        long jdate_lcl  = DateValue.jDate_DateComponent(jdate);
        long jdetime    = DateValue.jDate_TimeComponent(jdate);
        long jdate_hour = jdetime / 60;
        long jdate_min  = jdetime % 60;

        _microsecond = 0;
        _second = 0;

        if (typ == 6)
        {
            _hour = 0;
            _minute = 0;
        }
        else
        {
            _minute = (byte)jdate_min;
            _hour   = (byte)jdate_hour;
        }

        // a time-only value carries no date part
        if (typ == 14)
        {
            _year = 0;
            _month = 0;
            _day_of_week = 0;
            _day_of_year = 0;
            _day = 1;
            return;
        }

        _day_of_week = (byte)((jdate_lcl + 2) % 7);

        long jdelta = ((jdate_lcl * 4) - 1) % 146097;          // Days left after 4,100 year

        _year = (short)(100 * ((jdate_lcl * 4 - 1) / 146097));

        long jyears  = ((jdelta | 0x3) / 1461);
        long jdelta1 = ((jdelta | 0x3) % 1461);

        _year += (short)jyears;

        _day_of_year = (char)(jdelta1 / 4);

        long ltmpx = ((_day_of_year * 5) + 2) / 153;    // this is a modulo 12, starting with March
        long ltmm  = ((_day_of_year * 5) + 2) % 153;

        _month = (byte)ltmpx;
        _day   = (byte)(1 + (ltmm / 5));

        if (_month < 10)
        {
          _month += 2;
          _day_of_year += 59;
          if (DateValue.isLeapYear(_year))
             _day_of_year++;
        }
        else
        {
          _year++;
          _month -= 10;
          _day_of_year -= 306;
        }
    }

    /**
     * This function will create a packed format of
     * the date and time based on the byte information.
     *
     *
     * @returns  an unsigned integer format of the packed information
     *           without error.
     */
    int getJDate()
    {
        long _year  = 0xFFFFFFFFL & this._year;
        long _hour  = 0xFFFFFFFFL & this._hour;
        long _minute= 0xFFFFFFFFL & this._minute;
        long daycnt = 0xFFFFFFFFL & DateValue.jDay(_month + 1, _day, this._year);  // save the result
        long jdate;
        long timecnt;

        // Years past 7910 carry no time part
        if (_year > 7910)
        {
          jdate = daycnt;
        }
        else
        {
          // Concatenate the date and time
          // into a 32 bit value
          timecnt = ((_hour * 60) + _minute); // daycnt = day count when the time is 0:0:0 for this particular _day

          jdate = daycnt;
          jdate += timecnt;
        }

        return((int)jdate);
    }

    /**
     * Sets the year, month and day and packs
     * the value again.
     *
     * @param  year   the year
     * @param  month  the zero-based month of the year
     * @param  day    the day of the month
     *
     */
    void setYMD(short year, byte month, byte day)
    {
        _year = year;
        _month = month;
        _day = day;
        compress();
    }

    /**
     * set an Object in the internal data structures.
     *
     * @param v the data to set.
     *
     * @exception ULjException
     */
    void setInternal(TemporalValue v) throws ULjException
    {
        super.setInternal(v);
        _domain =  v._domain;
        expand();
    }


    /**
     *  get the Date object representing this value.
     *
     *  @return  java.util.Date representation of this value.
     */
    Date getJavaDate()
    {
        Calendar cal = Calendar.getInstance();

        // A month value of 0 in this API is the same
        // as a month of 0 in Java.

        cal.set(_year, _month, _day, _hour, _minute, _second);
        cal.set(Calendar.MILLISECOND,(_microsecond/1000));

        return(cal.getTime());
    }

    /**
     * Returns the UTC Offset value associated with this
     * date/time for the local timezone.
     *
     * <br>This value returned is in minutes offset from UTC.
     *
     * @returns the UTC offset
     */
    short getLocalTimeZoneOffset()
    {
        TimeZone timeZone = TimeZone.getDefault();

        // Generate the total number of milliseconds
        // used by the getOffset function time. This
        // time is _NOT_ UTC.
        int milliseconds =  ((_hour * 60) + _minute)
                            * 60
                            * 1000;


        // A month value of 0 in this API is the same
        // as a month of 0 in Java.
        return((short)(timeZone.getOffset(1,
                                          _year,
                                          _month,
                                          _day,
                                          (_day_of_week+1),
                                          milliseconds)/60/1000)); // go from mS to minutes.
    }


    /**
     * set a datetime value to the current date
     *
     */
    @Override
    void setCurrent() throws ULjException
    {
        Date current = new Date();
        setInternal(current);
    }


    /**
     * set an Object in the internal data structures.
     *
     * @param inputDate input java.util.date data
     */
    @Override
    void setInternal(Date inputDate) throws ULjException
    {
        Calendar eventCal;

        // This calendar object will have all of the
        // pieces of the date/time that we need.
        eventCal = Calendar.getInstance();
        eventCal.setTime(inputDate);

        switch(_domain.getType())
        {
            case 6:
            {
                extractDate(eventCal);
                break;
            }
            case 14:
            {
                extractTime(eventCal);
                break;
            }
            case 26:
            {
                extractDate(eventCal);
                extractTime(eventCal);

                // This timestamp only operates with the local timezone.
                _offset = getLocalTimeZoneOffset();
                break;
            }
            case 13:
            {
                extractDate(eventCal);
                extractTime(eventCal);
                break;
            }
        }
        compress();

        setNotNull();

    }

    private void extractDate(Calendar eventCal)
    {
        // So cal will have each of the pieces
        // of the date portion of the date/time value.
        _year = (short)eventCal.get(Calendar.YEAR);
        _month = (byte)eventCal.get(Calendar.MONTH);
        _day = (byte)eventCal.get(Calendar.DAY_OF_MONTH);
    }

    private void extractTime(Calendar eventCal)
    {
        _hour = (byte)eventCal.get(Calendar.HOUR_OF_DAY);
        _minute = (byte)eventCal.get(Calendar.MINUTE);
        _second = (byte)eventCal.get(Calendar.SECOND);

        // MICROSECONDS, no milliseconds here.
        _microsecond = eventCal.get(Calendar.MILLISECOND)*1000;
    }



    //////////////////////////////////////////////
    // Validation section

    private static int   validateDateOrdert(String in)
        throws ULjException
    {
        int  dateOrder = -1; // bogus default

        if(in == null) {
            JrException.throwException(-201, "date_order");
        } else if(0 == Utility.compareToIgnoreCase("YMD", in)) {
            dateOrder = 1;
        } else if(0 ==  Utility.compareToIgnoreCase("MDY", in)) {
            dateOrder = 2;
        } else if(0 ==  Utility.compareToIgnoreCase("DMY", in)) {
            dateOrder = 3;
        } else {
            JrException.throwException(-201, "date_order", in);
        }

        return dateOrder;
    }
    // End of validation section
    //////////////////////////////////////////////




    private static void fmtCpy(StringBuffer out, String fmt, String in, int n)
    {
        int i = 0;

        while (n > 0)
        {
            char tc = in.charAt(i); // i NOT incremented here
            if(tc > 127) {
                out.append(tc);
            } else {
                if (Character.isUpperCase(fmt.charAt(i)))
                    out.append(Character.toUpperCase(tc));
                else
                    out.append(Character.toLowerCase(tc));
            }
            i++;
            n--;
        }
    }


    /*
        string getString (string _fmt)

        Allowed formatting characters:

        Y - year: 'Y' or 'YY' gives 2 digits, more letters the full year
        M - month: 'M' or 'MM' the number, 'MMM' the short name,
            more letters the full name; after a ':' the minute
        D - 'D' the day of the week as number, 'DD' the day of the month,
            'DDD' the short day name, more letters the full name
        J - day of the year
        H - hour, on a 12 hour clock if 'A' or 'P' is in the format
        N - minute
        S - second; a second group of 'S' gives the fraction of the second
        A - AM/PM
        P - PM, printed only when the hour is 12 or later
        E - skipped
        + - sign of the timezone offset; the 'H', 'N' and 'M' fields
            after it print the hours and minutes of the offset

        The letter case of the format decides the case of names.
        A number wider than its field is printed as '*'s.

        All other characters will be displayed as is.
    */
    String getString (String _fmt)
        throws ULjException
    {
        boolean _sec        = false;  // true once the seconds were printed
        boolean _tzone      = false;  // true once a '+' was seen
        boolean _ampm_valid = false;

        // absolute value of the offset in minutes
        int _offset = this._offset < 0 ? -this._offset : this._offset;

        // allocate room for output
        StringBuffer  str = new StringBuffer();

        int _ndtf = _fmt.length();

        // See if ampm printed
        for ( int i = 0; i < _ndtf; i++)
        {
            char tc = _fmt.charAt(i);

            if( tc == 'A' || tc == 'a' ||
                tc == 'P' || tc == 'p' )
            {
                _ampm_valid = true;
                break;
            }
        }

        char _sep = ' ';

        while (true)
        {
            int i = 0;
            char _outc;

            // copy characters until the next field letter
            while (true)
            {
                if (i == _ndtf)
                    return(str.toString());

                _outc = Character.toUpperCase(_fmt.charAt(i));

                // bypass 'extraneous characters'
                if( !isLetterOrDigit(_outc) &&
                    _outc != '+' )
                {
                    str.append(_outc);
                    _sep = _outc;
                    _fmt = _fmt.substring(1);
                    _ndtf--;
                    continue;
                }

                // skip the extended info
                if( _outc == 'E' )
                {
                    _fmt = _fmt.substring(1);
                    _ndtf--;
                    continue;
                }

                if( _outc == 'M' || _outc == 'D' || _outc == 'Y' || _outc == 'J' ||
                    _outc == 'A' || _outc == 'H' || _outc == 'N' || _outc == 'S' )
                    break;

                if( _outc != 'P' )
                {
                    if( _outc == '+' )
                    {
                        _tzone = true;
                        if( this._offset < 0 )
                            str.append('-');
                        else
                            str.append('+');
                        _sep = _outc;
                        _fmt = _fmt.substring(1);
                        _ndtf--;
                        continue;
                    }

                    _sep = _outc;
                    str.append(_fmt.charAt(i));
                    _fmt = _fmt.substring(1);
                    _ndtf--;
                    continue;
                }

                if( _hour >= 12 )
                    break;

                _fmt = _fmt.substring(1);
                _ndtf--;
            }

            int _nc;                  // count of how many

            for( _nc = 1;
                 _nc < _ndtf &&
                 Character.toUpperCase(_fmt.charAt(_nc)) == _outc;
                 _nc++ )
                ;                        // count chars

            int _nt = _nc;               // number of characters to print

            boolean _fill;
            if(  _nc > 1 &&
                 _fmt.charAt(0) != _fmt.charAt(1) )
                _fill = false;
            else
                _fill = true;

            // now do something
            int _ctmp  = 0;
            int _cusec = 0;
            String       _tstr = null; // fill from static arrays (bogus default)

            switch( _outc )
            {
                default:
                break;

                case 'Y':
                {
                    if( (_nc) > 2 )
                        _ctmp = _year;
                    else
                        _ctmp = _year % 100;

                    break;
                }

                case 'M':
                {
                    if( _sep == ':' )
                    {
                        if( _tzone )
                        {
                        _ctmp = ( _offset - ((_offset/60)*60));
                        }
                        else
                        {
                        _ctmp = _minute;
                        }
                    }
                    else
                    if( _nc > 2 )
                    {
                        if( _month < 12 )
                        {
                        if( _nc == 3 ) {
                            _tstr = DateValue.getShortMonthNames()[_month];
                        } else {
                            _tstr = DateValue.getMonthNames()[_month];
                        }
                        }
                        else
                        {
                          _tstr = "ERR";
                        }
                    }
                    else
                    {
                      _ctmp = (_month+1);
                    }

                    break;
                }



                // _minute
                case 'N':
                {
                    if( _tzone )
                    {
                    _ctmp = ( _offset - ((_offset/60)*60));
                    }
                    else
                    {
                    _ctmp = _minute;
                    }
                    break;
                }


                // _hour
                case 'H':
                {
                    if( _tzone )
                    {
                      _ctmp = (_offset/60);
                    }
                    else
                    {
                      _ctmp = _hour;
                      if( _ampm_valid )
                      {
                        if( _ctmp > 12 )
                            _ctmp -= 12;
                        else
                        if ( _ctmp == 0 )
                            _ctmp = 12;
                      }
                    }

                    break;
                }

                // PM
                case 'P':
                {
                    if ( _hour >= 12 )
                       _tstr =  "PM";

                    break;
                }

                case 'A':
                {
                    String temp;

                    if ( _hour < 12 )
                       temp = "AM";
                    else
                       temp = "PM";

                    _tstr = temp;

                    break;
                }

                // _day
                case 'D':
                {
                    if( _nc == 1 )
                    {
                      _ctmp =  (_day_of_week+1);
                    }
                    else
                    if( _nc == 2 )
                    {
                      _ctmp =  _day;
                    }
                    else
                    {
                      if( _day_of_week < 7 )
                      {
                        if( _nc == 3 )
                            _tstr = DateValue.getShortDayNames()[_day_of_week];
                        else
                            _tstr = DateValue.getDayNames()[_day_of_week];
                      }
                      else
                      {
                        _tstr = "ERR";
                      }
                    }
                    break;
                }

                case 'J':
                {
                    _ctmp = (_day_of_year+1);
                    break;
                }

                // _second
                case 'S':
                {
                    if ( !_sec )
                    {
                        _sec = true;

                        _ctmp = _second;
                    }
                    else
                    {
                      _cusec = _microsecond;

                      if (_nc > 6)
                          _nt = 6;
                      else
                          for (int _ntst = _nt; _ntst < 6; _ntst++)
                              _cusec /= 10;

                      // drop trailing zeros when no fill was asked for
                      if ( _fill == false && _cusec > 0 )
                      {
                        while ((_cusec % 10) == 0)
                        {
                           _cusec /= 10;
                           _nt--;
                        }
                        _fill = true;
                      }
                    }

                    break;
                }
            } // END switch

            boolean _numeric;

            if ( _tstr == null )
            {
              String temp;
              if (_cusec != 0)
                  temp = String.valueOf(_cusec);
              else
                  temp = String.valueOf(_ctmp);

              _tstr = temp;
              _numeric = true;
            }
            else
            {
              _numeric = false;
              _fill = false;
            }

            int _l = _tstr.length();

            if (_l > _nc && _numeric)
            {
              // number too wide for its field
              int tc = _nc;
              while (--tc >= 0)
                  str.append('*');
            }
            else
            {
                if (_l > _nt)
                    _l = _nt;
                else
                if (_fill)
                {
                    int tc = _nt - _l;

                    while (--tc >= 0)
                        str.append('0');
                }

                fmtCpy(str, _fmt, _tstr, _l);
            }

            _fmt = _fmt.substring(_nc);      // skip the characters
            _ndtf = _fmt.length();  // compute new length
        }
    }

    /*
        bool expandString (string in)

    */
    void expandString (String in)
        throws ULjException
    {
        JrDatabase db = getPersistence().getDatabase();

        if( !expandString(in, validateDateOrdert(db.getOption("date_order")), db.getOptionInt("nearest_century")))
            JrException.throwConvErrException(9, _domain.getType());
    }

    void expandString (String in, String dateorder)
        throws ULjException
    {
        JrDatabase db = getPersistence().getDatabase();

        if( !expandString(in, validateDateOrdert(dateorder), db.getOptionInt("nearest_century")))
            JrException.throwConvErrException(9, _domain.getType());

    }

    boolean expandStringTest (String in)
        throws ULjException
    {
        JrDatabase db = getPersistence().getDatabase();

        return( expandString(in,  validateDateOrdert(db.getOption("date_order")), db.getOptionInt("nearest_century")));
    }


    /*
        bool expandString (string in,dateorder)

        This function will expand a string based on the
        contents of that _string.  The following
        rules apply:

        1)  Numeric strings will be processed in order
            left to right, following the date order.

        2)  Numbers followed by ':' are treated as time
            (hour, minute, second, fraction and timezone).

        3)  Proper English names of months/_day_of_week will also
            be expanded

            'Mon Jan 5 30'

        4)  PM will be appended to any combination of
            numerical and english i.e.:

            '12:30:46 PM' and '12pm' will be processed
            the same.

        5)  'AM' or 'PM' if present in a _string are
            taken at face value.

            So an _hour of '14' with 'AM' is rejected.
    */
    private boolean expandString (String in, int dateorder, int _nearest_century)
        throws ULjException
    {
        String  tmp;
        long        ltmp = 0;   // digit count of the year
        boolean _mset = false;
        boolean _hset = false;
        boolean _diff = false; // true if after interpreting string something was found
        boolean _dset = false;
        String[] tmp_array = new String[1];
        JrStack     vstk = new JrStack();

       _day     = 1;  // need to initialize these in case they are not set in user specified date string
       _offset  = 0;

        tmp = in.trim();

       while( tmp.length()>0 )
       {
          // Append to the stack of vals
          if( Character.isDigit(tmp.charAt(0)))
          {
             if( vstk.stacked() >= vstk.maxStack() )
             {
               return false;
             }

             tmp_array[0] = tmp;

             getNum(tmp_array,vstk);
             // Skip the separator character
             char sep = separator(tmp_array);
             tmp = tmp_array[0];

             if( sep != ':' && (sep != '.' || vstk.stacked() != 4) )
             {
                // Check for ISO local _date format

                if( _dset == false )
                       _day = 1;

                if( _mset == false &&  vstk.stacked() == 1 && vstk.length[0] >= 4 )
                    dateorder = 1;   // YMD
                else if ( _mset == true && _dset == false )
                {
                    _day = (byte)vstk.unstack();
                    _dset = true;
                }
             }
             else
             {
                // _hour
                if( _hset == true )
                {
                   return false;
                }

                _hour = (byte)vstk.unstack();
                _hset = true;

                if ( tmp.length() > 0 && Character.isDigit(tmp.charAt(0)) )
                {
                  getNum(tmp_array,vstk);
                  char sep1 = separator(tmp_array);
                  tmp = tmp_array[0];

                  // _minute
                  _minute = (byte)vstk.unstack();

                  if( sep1 == ':' || sep1 == '.' )
                  {
                       getNum(tmp_array,vstk);
                       char sep2 = separator(tmp_array);
                       tmp = tmp_array[0];

                       _second = (byte)vstk.unstack();

                       // A fraction of the second follows, unless a '-'
                       // starts a timezone such as -05:00
                       if( sep2 == '.' || sep2 == ':'
                           || sep2 == '-' && tmp.length() > 2 && tmp.charAt(2) != ':' )
                       {
                          long lngtmp2 = (long)getNum(tmp_array,vstk)&0xFFFFFFFFL;
                          sep2 = separator(tmp_array);
                          tmp = tmp_array[0];

                          // Normalize to microseconds
                          long _ntst;
                          for( _ntst = vstk.topLength(); _ntst > 6; _ntst-- )
                            lngtmp2 /= 10;
                          for( ; _ntst < 6; _ntst++ )
                            lngtmp2 *= 10;

                          _microsecond = (int)lngtmp2;
                          vstk.pop();
                       }

                       // so then continue with the _time_zone
                       if( sep2 == '+' || sep2 == '-' )
                       {
                          int _signp = (sep2 == '+') ? 1 : -1;
                          int _hr    = getNum(tmp_array,vstk); // hours
                          int _min   = 0;
                          char sep3  = separator(tmp_array);
                          tmp = tmp_array[0];
                          vstk.pop();

                          if( sep3 == ':' )
                          {
                              _min = getNum(tmp_array, vstk); // minutes
                              separator(tmp_array); // eat the separator
                              tmp = tmp_array[0];
                              vstk.pop();
                          }

                          if( _hr >= 15 || _min >= 60 )
                               return false;

                          _offset = (short) (_signp * ((_hr*60)+_min));
                       }
                       else if( sep2 == 'z' || sep2 == 'Z' )
                       {
                          // the Z is ignored
                          tmp = tmp_array[0];
                       }
                  }
                }
             }
          }
          else
          {
             // _month, _day_of_week, ampm
             if( ! isLetter(tmp.charAt(0)) )
             {
                return false;
             }

             tmp_array[0] = tmp;

             String  tstr = getStr(tmp_array);
             tmp = tmp_array[0];

             if(       tstr.equals("pm")
                    || tstr.equals("p")
                )
             {

                // Set PM time
                if(_hset == false)
                {
                    if(vstk.empty())
                       return false;

                    _hour = (byte)vstk.unstack();
                    _hset = true;
                }

                if(_hour < 12)
                   _hour += 12;
             }
             else if  (   tstr.equals("a")
                        || tstr.equals("am")
                     )
             {
                if( _hset == false )
                {
                    if(vstk.empty())
                       return false;

                    _hour = (byte)vstk.unstack();
                    _hset = true;
                }

                if(_hour == 12)
                    _hour = 0;
                else if(_hour > 12)
                       return false;

             }
             else
             {
                int idx = indexOf(DateValue.getMonthNames(), tstr);

                if ( idx < 0)
                   idx = indexOf(DateValue.getShortMonthNames(), tstr);

                if ( idx >= 0)
                {
                     _month = (byte)idx;

                     if(_mset == false)
                     {
                         _mset   = true;
                         _day    =  1;

                         if (dateorder == 3)   // DMY
                         {
                             _dset = true;
                             if (!vstk.empty())
                                 _day   =  (byte)vstk.unstack();
                         }
                     }
                     else {
                         return false;
                     }
                }
                else
                {
                     int idx1 = indexOf(DateValue.getDayNames(),tstr);

                     if ( idx1 < 0)
                         idx1 = indexOf(DateValue.getShortDayNames(),tstr);

                     if ( idx1 >= 0 )
                       _day_of_week  = (byte)idx1;
                     else
                         return false;

                }
             }
          }

          _diff = true;
          tmp = tmp.trim();
       } // while (_string.length() > 0)

          if( vstk.empty() ) // Is the stack empty yet?
          {
            if( _diff == false ) // Were no _date elements found so far?
            {
                return false;
            }
          } else {
              /*
                  with 1 element in the stack the element
                  might be:

              1) the year (if _month already set)
              2) 4 digit representation of "YYMM" or "MMYY"
              3) 6 digit representation of "YYMMDD"
              4) 8 digit representation of "YYYYMMDD"
              */

              if( vstk.stacked() == 1 )
              {
                  if( _mset )
                  {
                      ltmp = vstk.topLength();
                      _year = (short)vstk.unstack();
                      if( _dset == false )
                          _day = 1;
                  }
                  else
                  {

                      long len    = vstk.topLength();
                      long lngtmp = vstk.unstack();

                      long val = unsignedDivide(lngtmp ,100);
                      long rest  = unsignedRemainder(lngtmp, 100, val);

                      if(       len == 6L
                             || len == 8L
                          )
                      {
                        _day    = (byte)rest;
                        lngtmp  = val;

                        val     = unsignedDivide(lngtmp ,100);
                        rest    = unsignedRemainder(lngtmp, 100, val);

                        _month  = (byte)(rest - 1L); // zero-based
                        _year   = (short)val;
                      }
                      else if(len == 4L)
                      {
                        _day    = 1;
                        val     = unsignedDivide(vstk.value[0] ,100);
                        rest    = unsignedRemainder(vstk.value[0], 100, val);

                        if( dateorder == 1 )   // YMD
                        {
                          _month  = (byte)(rest - 1L); // zero-based
                          _year = (short)val;
                        }
                        else
                        {
                          _month  = (byte)(val - 1L); // zero-based
                          _year = (short)rest;
                        }
                      }
                      else
                      {
                          return false;
                      }
                  }
              }
              else
              {
                  if ( vstk.stacked() == 3 )
                  {
                      if ( dateorder != 1 )   // not YMD
                      {
                        ltmp = vstk.topLength();
                        _year = (short)vstk.unstack();
                      }

                      if ( dateorder != 3 )   // not DMY
                            _day = (byte)vstk.unstack();
                  }

                  if ( !_mset )
                  {
                       _month = (byte)vstk.unstack();
                       --_month;    // zero-based
                  }

                  if( dateorder == 3 && _dset == false )
                  {
                       if( vstk.stacked() > 0 )
                          _day = (byte)vstk.unstack();
                  }

                  if( vstk.stacked() > 0 && dateorder == 1 )
                  {
                      ltmp = vstk.topLength();
                      _year = (short)vstk.unstack();
                  }
              }
          }


          // make sure the stack is empty
          if( vstk.empty() == false )
          {
            return false;
          }

          if( (_year < 100) && (ltmp <= 2L) )
            if (_year < _nearest_century)
                (_year) += 2000;
            else
               (_year) +=1900;

          // year must now be 4-digit (years 1 - 9999 allowed)
          if ((_year < 1) || (_year > 9999))
              return false;
          if ( _month >= 12 || _month < 0)
              return false;
          if( _day == 0 || _day > numdays[_month] )
              return false;

          // correct for leap years
          if ( _month == 1  && _day == 29 )
          {
            if( !DateValue.isLeapYear(_year) )
            {
              return false;
            }
          }

          if( _hour >= 24)
            return false;
          else if( _minute >= 60)
                  return false;
          else if( _second >= 60)
                  return false;

          setNotNull();

          compress();

          return(true);
    }

    private static int getNum (String[]  tmp, JrStack st)
    {
        // Only positive values allowed
        long res = 0, i = 0, j = tmp[0].length();

        while( i < j && Character.isDigit(tmp[0].charAt((int)i)) )
        {
            res = 10 * res + Character.digit(tmp[0].charAt((int)i),10);
            i++;
        }

        if( i < j )
          tmp[0] = tmp[0].substring((int)i); // Set tmp to first non-digit (must be a separator)
        else
          tmp[0] = "";

        st.stack((int)res, (int)i);

        return (int)res;
    }

    private static String getStr (String[] tmp)
    {
        int k = 0;
        String  in = tmp[0];

        StringBuffer res = new StringBuffer();

        while (k < in.length() && k < DATE_STRING_MAX)
        {
            char tc = in.charAt(k);
            if (isLetter(tc))
            {
                res.append(Character.toLowerCase(tc));
                k++;
            }
            else
                break;
        }

        if (k < in.length())
            tmp[0] = in.substring(k);             // Set tmp to the remaining characters
        else
            tmp[0] = "";

        return res.toString();
    }

    private static int indexOf(String[] list,String item)
    {
        boolean found = false;
        int res = -1, j = 0;

        String val1 = item;
        while( j < list.length && list[j] != null &&  !found )
        {
            String val2 = list[j];

            found = ( val1.toLowerCase().equals(val2.toLowerCase()));

            if( found )
                res = j;
            j++;
        }
        return res;
    }


    /*
        char separator (string & tmp)
        remove the separator prefix from the string and return the character
    */
    private static char separator (String[] tmp)
    {
        // Whitespace will always delineate sub-values
        char res = ' ';
        String input = tmp[0];

        if( input.length() != 0 )
        {
          String tmp_trimmed = (input.trim());
          char choice   = tmp_trimmed.charAt(0);

          if( choice != '\0' && (!isLetterOrDigit(choice) || choice == 'z' || choice == 'Z'))
          {
            res = choice;
            tmp[0] = tmp_trimmed.substring(1);
            tmp[0] = tmp[0].trim();
          }
          else
            tmp[0] = tmp_trimmed;
        }
        return res;
    }

    private static long unsignedDivide(long dividend, long divisor)
    {
        long quotient;
        if (divisor == 0) {
            quotient = 0;
        } else if (divisor > 0) {
            if (dividend >= 0) {
                quotient = dividend / divisor;
            } else {
                long dividendIn2 = dividend >>> 1;
                if (dividendIn2 < divisor) {
                    quotient = 1;
                } else {
                       quotient = 2 * (dividendIn2 / divisor);
                       long approxRemainder = dividend - (quotient * divisor);
                       quotient = quotient + (approxRemainder / divisor);
                }
            }
        } else {
            if (dividend >= 0) {
                quotient = 0;
            } else {
                if (dividend >= divisor) {
                    quotient = 1;
                } else {
                    quotient = 0;
                }
            }
        }

        return quotient;
    }

    private static long unsignedRemainder(long dividend, long divisor, long quotient)
    {
        return dividend - (quotient * divisor);
    }

    static private boolean isLetter (char c)
    {
        return Character.isLetter(c);
    }

    static private boolean isLetterOrDigit (char c)
    {
        return Character.isLetterOrDigit(c);
    }

    /*
        Small value stack used while parsing
    */
    private static final class JrStack
    {
        static private final int MAX_STACK = 6;

        int pos = 0;
        int value[]  = new int[MAX_STACK];
        int length[] = new int[MAX_STACK];

        void stack(int val, int len)
        {
            value[pos] = val;
            length[pos] = len;
            pos++;
        }

        int unstack()
        {
            return value[--pos];
        }

        void pop()
        {
            --pos; // remove this alternate top of stack
        }

        int topLength()
        {
          return(length[pos-1]);
        }

        boolean empty()
        {
          return(!(pos>0));
        }

        int stacked()
        {
          return(pos);
        }

        int maxStack()
        {
            return MAX_STACK;
        }
    }

}
