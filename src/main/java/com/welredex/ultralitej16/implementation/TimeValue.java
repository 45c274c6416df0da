/*
 * Holds a time of day: copyToSelf reduces minutes modulo 1,440 and zeroes the offset, and string
 * parsing goes through TemporalValue with the time_format option. A static block installs a
 * converter into the shared _table, and it copies, formats or rejects a time value according to
 * the destination's type code.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

//
// This class does the low level stuff for Time types. Unlike a Timestamp
// Value, this class keeps only the time of day in the mins part.
//
final class TimeValue extends TemporalValue
{
    //
    // Conversions for TimeValues
    //

    private static JrPrimitiveConverter _timeConverter = new JrPrimitiveTimeConverter();
    
    // The primitive java converter for time.
    private static class JrPrimitiveTimeConverter extends JrPrimitiveConverter
    {
        public final void convertPrimitive(JrValue src, JrValue dest)
            throws ULjException
        {
            // saveSrcValue runs before any write so that the source survives when src and dest are
            // the same object.
            TimeValue source = ( ( TimeValue ) src );
            // Save the source in case it was the same as the dest
            saveSrcValue(source);
            boolean src_null = src.isNull();
            
            switch( dest.getType() ) {

            default:
                JrValue.errorConversion();
                break;
                
            // For a null source this case and cases 13, 14 and 26 skip the copy, and the final
            // setNull marks dest null.
            case 9:
                if (src_null) {
                    break;
                }
                    
                dest.setInternal(src.getStringInternal());
                break;
                
            case 10:
                // Returns straight away, so the final setNull is skipped and the helper handles
                // nulls.
                convertToLongVarcharInternal(src, dest);
                return;

            case 13:
            case 14:
            case 26:
                if (src_null) {
                    break;
                }
                    
                ((TemporalValue)dest).copyToSelf( source );
                break;
            }
            
            dest.setNull(src_null);
        }
    }

    static {
        // Runs once when the class is initialised and installs this converter in slot 13 of the
        // shared table.
        _table[13] = _timeConverter;
    }

    TimeValue(JrDomain dom) throws ULjException {
        super(dom);
    }



    void copyToSelf( ExpandedTemporalValue ev ) {
        copyToSelf( (TemporalValue) ev );
    }
    

    void    copyToSelf( TemporalValue t ) {
        
        // A null source makes this value null and leaves its old fields as they were.
        if ( t.isNull() ) {
            setNull( true );
        } else {
            _msecs = t._msecs;
            // Only the time of day is kept, so 2,000 minutes becomes 560.
            _mins = t._mins % 1440; // _mins % TemporalValue.MINS_PER_DAY
            // The offset is zeroed whatever the source held.
            _offset = 0;
            setNotNull();
        }
    }
    
    JrValue duplicate() throws ULjException
    {
        TimeValue new_one;

        new_one = new TimeValue( _domain );
        // copyToSelf sets the null state again from this value, so the copy ends with the same
        // nullness.
        new_one.setNull(this.isNull());
        new_one.copyToSelf( this );
        
        return new_one;
    }

    final int hash( HashValue hv ) {
        // Hashes minutes, microseconds and nullness in the same way as timestamps; the offset is
        // left out.
        return hv.hashTimestamp(_mins, _msecs, isNull(), isNullable());
    }

    protected String getTemporalFormatString( DbPersistence p ) throws ULjException {
        return getTemporalFormatString(p, "time_format");
    }
 
    void  setInternal(String str) throws ULjException {
        super.setInternal(str);
        // Parsing may give a date part as well, so minutes are cut to the time of day again, e.g.
        // 1,500 becomes 60.
        _mins = _mins % 1440;
    }

}
