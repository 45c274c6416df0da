package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * This class does the low level stuff for TimeStamp types.
 *
 */
final class TimestampValue extends TemporalValue
{
    //
    // Conversions for TimestampValues.
    //
    
    private static JrPrimitiveConverter _timestampConverter = new JrPrimitiveTimestampConverter();
    
    // The primitive java converter for timestamp.
    private static class JrPrimitiveTimestampConverter extends JrPrimitiveConverter
    {
        public final void convertPrimitive(JrValue src, JrValue dest)
            throws ULjException
        {
            TimestampValue source = ( ( TimestampValue ) src );
            // Save the source in case it was the same as the dest
            saveSrcValue(source);
            boolean src_null = src.isNull();
            
            switch( dest.getType() )
            {
            default:
                JrValue.errorConversion();
                break;
            case 9:
                if (src_null) {
                    break;
                }
                    
                dest.setInternal(src.getStringInternal());
                break;
                    
            case 10:
                convertToLongVarcharInternal(src, dest);
                return;
                    
            case 2:
                if (src_null) {
                    break;
                }
                    
                // Convert to an integer of the form YYYYMMDD.
                JrDatabase db = src.getJrDomain().getDatabase();
                DateValue d = new DateValue(db.getDomainDate());

                d.setNotNull();

                d._mins = source._mins;
                d._msecs = 0;
                dest.setInternal(d.convertDateToInteger());
                break;

            case 6:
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
        _table[12] = _timestampConverter;
    }

    TimestampValue( JrDomain d ) throws ULjException {
        super( d );
    }  

    void    addDaysNumeric( TimestampValue my, NumericValue n, boolean isSubtraction ) throws ULjException {

        // Expand our input to minutes and microseconds
        this.expandTime(n);
        int mics = _msecs;
        int mins = _mins;

        // If it's a subtraction, flip the signs
        if (isSubtraction) {
            mics = 0 - mics;
            mins = 0 - mins;
        }

        // Move ourselves to the current date...
        _msecs = my.getMicSecs();
        _mins = my.getMins();

        // ...and add in the difference:
        addMicroSeconds(mics, this);
        addMins(mins, this);
        setNotNull();
    }

    void    copyToSelf( ExpandedTemporalValue t ) {
        copyToSelf( ( TemporalValue ) t );
    }

    void    copyToSelf( TemporalValue t )
    {
        
        if ( t.isNull() ) {
            setNull( true );
        } else {
            _msecs = t.getMicSecs();
            _mins = t.getMins();
            setNotNull();
        }
    }
    
    JrValue duplicate() throws ULjException {
        JrDomain d = _domain.getDatabase().getDomainTimestamp();
        TimestampValue  newValue = new TimestampValue(d);
        newValue.setNull(this.isNull());
        newValue.copyToSelf( this );

        return newValue;
    }


    //
    // Split a numeric number of days into whole minutes and microseconds,
    // stored in _mins and _msecs.
    //
    private void    expandTime(NumericValue n) throws ULjException {

        JrDomain d = getDefaultNumericDomain();

        NumericValue value = new NumericValue(d);
        NumericValue minsValue = new NumericValue(d);
        NumericValue msecsValue = new NumericValue(d);

        // Set minsValue to contain the number of mins

        value.setInternal(TemporalValue.MINS_PER_DAY);
        minsValue.multiplyNumeric(value, n);

        // Set tempMins to mins.*
        _mins = minsValue.getIntInternal();

        value.setInternal(_mins);

        value.negate();
        msecsValue.add(value, minsValue, false);

        ///////////////////////////////////////////////////////////
        // Move the rest to microseconds:
        ///////////////////////////////////////////////////////////

        value.setInternal(600000000L);
        minsValue.multiplyNumeric(value, msecsValue);

        // set nTempMics = the microseconds represented in the numeric
        // with a little round-off.
        _msecs = (minsValue.getIntInternal() + 5) / 10;
    }

    // Returns the default domain, based on the database's options
    private JrDomain getDefaultNumericDomain() throws ULjException
    {
        return JrDomain.makeDomain(3,
                               getIntegralOptionValue("precision"),
                               getIntegralOptionValue("scale"));
    }

    // Get the value of an integral option.  Throws a JrException on
    // parsing errors.
    private int getIntegralOptionValue(String option_name)
    throws ULjException
    {
        JrDatabase db = this._domain.getDatabase();
        int value = 0;
        try {
            value = Integer.parseInt(db.getOption(option_name));
        } catch (NumberFormatException e) {
            JrException.throwException(-201,
                                 option_name);
        }
        return value;
    }

    final int hash( HashValue hv ) {
        return hv.hashTimestamp(_mins, _msecs, isNull(), isNullable());
    }

    long getAsLong() {
        return ((long)_mins << 32) + _msecs;
    }

    protected String getTemporalFormatString( DbPersistence p ) throws ULjException {
        return getTemporalFormatString(p, "timestamp_format");
    }

    void   setFromLong(long value) {
        _mins = (int)(value >> 32);
        _msecs = (int)value;
        setNotNull();
    }
}
