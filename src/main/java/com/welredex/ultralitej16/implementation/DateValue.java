/*
 * Holds a DATE as an unsigned 32-bit minute count in the inherited _mins field and converts it to
 * integers, strings and other temporal types. Conversion goes through a converter registered in
 * JrValue._table. Values are packed as row-packed unsigned longs. Static helpers split minute
 * counts into day and time parts, build them from a calendar date, and test leap years. Dates
 * after year 7910 use a marker form that holds a day count instead of minutes. Day and month name
 * arrays are loaded on first use.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;
import java.io.InputStream;

final class DateValue extends TemporalValue {
    private static JrValue.JrPrimitiveConverter _dateConverter;
    static String[] _day_names;
    static String[] _short_day_names;
    static String[] _month_names;
    static String[] _short_month_names;

    DateValue(JrDomain domain) throws ULjException {
        super(domain);
    }

    protected String getTemporalFormatString(DbPersistence persistence) throws ULjException {
        return this.getTemporalFormatString(persistence, "date_format");
    }

    void copyToSelf(ExpandedTemporalValue emv) {
        if (emv.isNull()) {
            this.setNull(true);
        } else {
            this.copyToSelf(emv._mins);
        }

    }

    void copyToSelf(TemporalValue mv) {
        if (mv.isNull()) {
            this.setNull(true);
        } else {
            this.copyToSelf(mv._mins);
        }

    }

    /**
     * Clears milliseconds and offset, then drops the time of day unless the value is at or above
     * 4160749568, the marker range set by jDay. Example: 1051899915, which is 75 minutes into a
     * day, becomes 1051899840.
     */
    private void copyToSelf(int imins) {
        this._msecs = 0;
        this._offset = 0;
        if (-134217728 != (imins & -134217728)) {
            long mins = 4294967295L & (long)imins;
            mins -= mins % 1440L;
            imins = (int)mins;
        }

        this._mins = imins;
        this.setNotNull();
    }

    JrValue duplicate() throws ULjException {
        DateValue dv = new DateValue(this._domain);
        dv.setNull(this.isNull());
        dv.copyToSelf(this);
        return dv;
    }

    final int hash(HashValue hv_buf) {
        return hv_buf.hashDate(this._mins, this.isNull(), this.isNullable());
    }

    int pack(byte[] buf, int offset, int row_size_estimate, int partition_size) throws ULjException {
        // Masking treats _mins as unsigned, so marker values pack as positive longs.
        offset += Utility.packRowpackedLong(buf, offset, 4294967295L & (long)this._mins, false);
        return offset;
    }

    int unpack(byte[] buf, int offset, int row_size_estimate, int partition_size) throws ULjException {
        // The position after the value is read from Utility.getNextOffset immediately after the
        // unpack call.
        this.copyToSelf((int)Utility.unpackRowpackedLong(buf, offset));
        offset = Utility.getNextOffset();
        return offset;
    }

    int unpack(InputStream is, byte[] buf, int offset, int partition_size) throws ULjException, IOException {
        this.copyToSelf((int)Utility.unpackRowpackedLong(is));
        // The stream form returns partition_size as the next offset instead of a byte position.
        offset = partition_size;
        return offset;
    }

    static String[] getDayNames() throws ULjException {
        // Filled on first use by JrMsgs.loadDayNames; the other three name arrays follow the same
        // pattern.
        if (_day_names == null) {
            JrMsgs.loadDayNames();
        }

        return _day_names;
    }

    static String[] getShortDayNames() throws ULjException {
        if (_short_day_names == null) {
            JrMsgs.loadShortDayNames();
        }

        return _short_day_names;
    }

    static String[] getMonthNames() throws ULjException {
        if (_month_names == null) {
            JrMsgs.loadMonthNames();
        }

        return _month_names;
    }

    static String[] getShortMonthNames() throws ULjException {
        if (_short_month_names == null) {
            JrMsgs.loadShortMonthNames();
        }

        return _short_month_names;
    }

    /**
     * Applies the Gregorian rule to the unsigned year: 1900 is not a leap year, and 2000 and 2024
     * are.
     */
    static boolean isLeapYear(int iyear) {
        long year = 4294967295L & (long)iyear;
        if (year % 4L != 0L) {
            return false;
        } else if (year % 100L != 0L) {
            return true;
        } else if (year % 400L != 0L) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Marker values yield their low bits, which hold the day count; other values yield minutes
     * divided by 1440. Example: 1051899840 gives day 730486.
     */
    static int jDate_DateComponent(int imins) {
        long mins = 4294967295L & (long)imins;
        if (mins > 4160749567L) {
            imins = (int)(mins & ~4160749568L);
        } else {
            imins = (int)(mins / 1440L);
        }

        return imins;
    }

    /**
     * Returns minutes past midnight, from 0 to 1439. Marker values carry no time and give 0.
     */
    static int jDate_TimeComponent(int imins) {
        long mins = 4294967295L & (long)imins;
        if (mins > 4160749567L) {
            mins = 0L;
        } else {
            mins %= 1440L;
        }

        return (int)mins;
    }

    /**
     * Shifts the year to start in March so the leap day comes last, then counts days from whole
     * centuries, remaining years and months. Example: 1 March 2000 gives 730485 + 0 + 0 + 1 =
     * 730486 days, returned as 1051899840 minutes. Year 0 always gives 0.
     */
    static int jDay(int imonth, int iday, int iyear) {
        long month = 4294967295L & (long)imonth;
        long day = 4294967295L & (long)iday;
        long year = 4294967295L & (long)iyear;
        long ysave = year;
        long days;
        long qc_cycle;
        long rem;
        if (year == 0L) {
            days = 0L;
        } else {
            if (month > 2L) {
                month -= 3L;
            } else {
                month += 9L;
                --year;
            }

            qc_cycle = year / 100L;
            rem = year - qc_cycle * 100L;
            qc_cycle *= 146097L;
            qc_cycle /= 4L;
            rem *= 1461L;
            rem /= 4L;
            days = month * 153L + 2L;
            days /= 5L;
            days = qc_cycle + rem + days + day;
            // After year 7910 the minute count would run into the marker range, so the day count
            // itself is stored with the marker bits set.
            if (ysave > 7910L) {
                days |= 4160749568L;
            } else {
                days *= 1440L;
            }
        }

        return (int)days;
    }

    void ymd(int year, int month, int day) throws ULjException {
        ExpandedTemporalValue emv = JrValue.createExpandedTemporalValue(this._domain);
        emv.setYMD((short)year, (byte)month, (byte)day);
        this.copyToSelf(emv._mins);
    }

    static {
        _dateConverter = new JrPrimitiveDateConverter();
        JrValue._table[5] = _dateConverter;
    }

    private static class JrPrimitiveDateConverter extends JrValue.JrPrimitiveConverter {
        private JrPrimitiveDateConverter() {
        }

        public final void convertPrimitive(JrValue v, JrValue result) throws ULjException {
            DateValue value = (DateValue)v;
            JrValue.saveSrcValue(value);
            boolean isNull = value.isNull();
            // Integer, string and temporal targets receive a value only when the source is not
            // null, and setNull below copies the null state. Long varchar targets return through
            // convertToLongVarcharInternal without that step. Any other target type raises a
            // conversion error.
            switch(result.getType()) {
                case 2:
                    if (isNull) {
                        break;
                    }

                    result.setInternal(value.convertDateToInteger());
                    break;
                case 9:
                    if (isNull) {
                        break;
                    } else {
                        result.setInternal(v.getStringInternal());
                        break;
                    }
                case 6:
                case 13:
                case 26:
                    if (isNull) {
                        break;
                    } else {
                        ((TemporalValue)result).copyToSelf(value);
                        break;
                    }
                case 10:
                    convertToLongVarcharInternal(v, result);
                    return;
                default:
                    JrException.throwConvErrException(6, result.getType());
            }

            result.setNull(isNull);
        }
    }
}
