/*
 * Turns numeric error codes into text with an error, warning or neutral tag, using per-language
 * code and message tables that are loaded on the first lookup. The language comes from setLanguage
 * or, failing that, from the default locale's language, with English as the fallback. Changing the
 * language discards the loaded tables so the next getText reloads them. The load methods give
 * DateValue the English day and month name arrays.
 */
package com.welredex.ultralitej16.implementation;

import java.util.Locale;

// Holds the error code to message tables of the selected language
// and the day and month names used for dates.

public final class JrMsgs
{
  /**
   * LANG_CODE_UNSET (zero) in _specified_lang means no choice yet, so selectLanguage checks the
   * locale.
   */
  public static final int LANG_CODE_UNSET = 0;
  public static final int LANG_CODE_EN = 1;
  public static final int LANG_CODE_FR = 2;
  public static final int LANG_CODE_DE = 3;
  public static final int LANG_CODE_JA = 4;
  public static final int LANG_CODE_ZH = 5;
  
  /**
   * These are parallel tables: _msgs[i] is the text for _codes[i], and _codes must be sorted in
   * ascending order for the binary search in getText. A null _msgs causes a load.
   */
  static int[]     _codes = null;
  static String[]  _msgs = null;
  static int      _specified_lang = 0;
  static int      _loaded_lang = 0;

  static String getDefaultText( int error_code )
  {
    StringBuffer buffer = new StringBuffer();
    // The sign picks the tag. For example, -100 gives "UltraLiteJ Error[-100]: ", 100 gives a
    // Warning tag, and 0 gives a tag with no label.
    if( error_code < 0 )
    {
      buffer.append( "UltraLiteJ Error[" );
    }
    else if( error_code > 0 )
    {
      buffer.append( "UltraLiteJ Warning[" );
    }
    else
    {
      buffer.append( "UltraLiteJ [" );
    }
    buffer.append( error_code );
    buffer.append( "]: " );
    return(buffer.toString());
  }


  static String getText( int error_code ) throws JrException
  {
    // Tables load on the first lookup, and load again after setLanguage clears them.
    if( null == _msgs )
    {
      switch( selectLanguage() )
      {
        case LANG_CODE_JA:
         JrMsgsJA.loadErrMsgs();
         break;
        case LANG_CODE_EN:
         JrMsgsEN.loadErrMsgs();
         break;
        case LANG_CODE_ZH:
         JrMsgsZH.loadErrMsgs();
         break;
        case LANG_CODE_FR:
         JrMsgsFR.loadErrMsgs();
         break;
        case LANG_CODE_DE:
         JrMsgsDE.loadErrMsgs();
         break;
      }
    }
    StringBuffer error_text = new StringBuffer( getDefaultText( error_code ) );
    String code_text;
    // Zero is answered before the search, so it needs no table entry.
    if( error_code == 0 )
    {
      error_text.append( "NO ERROR" );
      return( error_text.toString() );
    }
    // A negative index means the code is not in the table, so the undefined placeholder follows
    // the usual prefix.
    int code_index = Utility.binarySearch( _codes, error_code );
    if( code_index >= 0 )
    {
      code_text = _msgs[ code_index ];
    }
    else
    {
      code_text = "<SQLCODE UNDEFINED>";
    }
    error_text.append( code_text );
    return( error_text.toString() );
  }


  static void loadDayNames() throws JrException
  {
    // The array reference is shared, not copied, so DateValue sees the same entries; index 0 is
    // Sunday.
    DateValue._day_names = _day_names;
  }
  static String[] _day_names =
  {
      "Sunday",
      "Monday",
      "Tuesday",
      "Wednesday",
      "Thursday",
      "Friday",
      "Saturday",
  };


  static void loadShortDayNames() throws JrException
  {
    DateValue._short_day_names = _short_day_names;
  }
  static String[] _short_day_names =
  {
      "Sun",
      "Mon",
      "Tue",
      "Wed",
      "Thu",
      "Fri",
      "Sat",
  };


  static void loadMonthNames() throws JrException
  {
    DateValue._month_names = _month_names;
  }
  /**
   * The names are indexed from 0 for January to 11 for December.
   */
  static String[] _month_names =
  {
      "January",
      "February",
      "March",
      "April",
      "May",
      "June",
      "July",
      "August",
      "September",
      "October",
      "November",
      "December",
  };


  static void loadShortMonthNames() throws JrException
  {
    DateValue._short_month_names = _short_month_names;
  }
  static String[] _short_month_names =
  {
      "Jan",
      "Feb",
      "Mar",
      "Apr",
      "May",
      "Jun",
      "Jul",
      "Aug",
      "Sep",
      "Oct",
      "Nov",
      "Dec",
  };


  /**
   * Only cased letters count, so digits and uncased letters such as CJK ideographs return false.
   */
  static boolean isLetter( char ch )
  {
    return( Character.isUpperCase( ch ) || Character.isLowerCase( ch ) );
  }


  private static int selectLanguage()
  {
    // A nonzero choice wins, whether set directly or cached from an earlier locale check. The
    // locale is read again only after setLanguage(0).
    if( _specified_lang != 0 )
    {
      return( _specified_lang );
    }
    Locale loc = Locale.getDefault();
    if( loc.getLanguage().equals( Locale.FRENCH.getLanguage() ) )
    {
      _specified_lang = LANG_CODE_FR;
    }
    else if( loc.getLanguage().equals( Locale.GERMAN.getLanguage() ) )
    {
      _specified_lang = LANG_CODE_DE;
    }
    else if( loc.getLanguage().equals( Locale.JAPANESE.getLanguage() ) )
    {
      _specified_lang = LANG_CODE_JA;
    }    
    else if( loc.getLanguage().equals( Locale.CHINESE.getLanguage() ) )
    {
      _specified_lang = LANG_CODE_ZH;
    }
    else
    {
      // Any other locale language, such as Spanish, falls back to English.
      _specified_lang = LANG_CODE_EN;
    }
    return( _specified_lang );
  }
  
  public static void setLanguage( int lang_code )
  {
    // Setting the same code keeps the loaded tables. Any change drops them so the next getText
    // loads the new language.
    if( lang_code != _specified_lang )
    {
      _specified_lang = lang_code;
      _msgs = null;
      _codes = null;
    }
  }  
}
