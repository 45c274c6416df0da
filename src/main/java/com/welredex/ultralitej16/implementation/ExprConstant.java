/*
 * Holds literal values and host variables for expressions. The static factories turn lexer tokens
 * into typed JrValues: integers, doubles, numerics, strings and hex strings. An untyped NULL
 * constant starts with domain NULL and no value, and gets one later from setNullConstantDomain or
 * generate. Host variables, and count-star results marked the same way, are cloned and referenced
 * through ExprTempRef so that they are not copied. Ordinary constants are duplicated instead.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprConstant extends Expr
{
    private JrValue _value;
    /**
     * Set by createConstantHv and by markAsCountStarResult; when set, cloneSelf and
     * createReference return an ExprTempRef over this constant.
     */
    private boolean _host_variable;

    ExprConstant( short offset, JrValue value )
    {
        super( offset );

        super.setDomain( value.getDomain() );
        _value = value;
        // The null flag follows the value given at construction.
        _is_null = value.isNull();
    }

    ExprConstant( short offset )
    {
        super( offset );

        // No value is created here; _value stays null until generate or setNullConstantDomain
        // supplies one.
        super.setDomain( JrDomain.NULL );
        _is_null = true;
    }

    Expr cloneSelf( JrConnection conn )
        throws ULjException
    {
        Expr clone = null;

        // A host-variable clone refers back to this constant through ExprTempRef, so it does not
        // take a copy of the current value.
        if ( _host_variable ) {
            clone = new ExprTempRef( this );
        }
        else  if ( _value == null ) {
            ExprConstant c = new ExprConstant( this._error_offset );
            c._domain = this._domain;
            clone = c;
        }
        else {
            // The value is duplicated so the clone does not share a mutable JrValue with this
            // constant.
            JrValue value = _value.duplicate();
            ExprConstant c = new ExprConstant( (short) 0,
                                               value );
            c.cloneAssign( this );
            clone = c;
        }
        return clone;
    }
    static ExprConstant createConstantHv( short offset, JrValue value )
    {
        ExprConstant c = new ExprConstant( offset, value );
        c._host_variable = true;
        return c;
    }

    static final ExprConstant createConstantInt( Lexer lexer, 
                                                 ParseResult pr )
        throws ULjException
    {
        long         value   = lexer.collectLong( pr );
        short        type    = 2;
        // A literal that fits in an int gets domain type 2; anything wider gets type 20. For
        // example, 3000000000 exceeds Integer.MAX_VALUE and becomes type 20.
        if ( value < Integer.MIN_VALUE || value > Integer.MAX_VALUE ) {
            type = 20;
        }
        JrDomain     domain  = JrDomain.makeDomain( type );
        JrValue      bv      =  JrValue.createValue( domain );
        bv.set( value );
        
        return new ExprConstant( pr.getTokenOffset(), bv );
    }

    static final ExprConstant createConstantDouble( Lexer lexer, 
                                                    ParseResult pr )
        throws ULjException
    {
        short offset = pr.getTokenOffset();
        short length = pr.getTokenLength();
        JrDomain domain = JrDomain.makeDomain( 5 );
        DoubleValue dv = (DoubleValue)JrValue.createValue( domain );
        String buf = lexer.getString( offset, length );
        // The token text is parsed with Double.valueOf, so malformed text raises
        // NumberFormatException.
        dv.set( Double.valueOf( buf ).doubleValue() );
        return new ExprConstant( pr.getTokenOffset(), dv );
    }

    static final ExprConstant createConstantNumeric( Lexer lexer, 
                                                     ParseResult pr )
        throws ULjException
    {
        short offset    = pr.getTokenOffset();
        short length    = pr.getTokenLength();

        short scale     = 0;
        short precision = length;

        String sql = lexer.getSql();
        boolean found_dp = false;

        // Scans backward from the token's end to the last '.'; scale counts the digits after it,
        // and precision drops one for the point. For "12.345" (length 6) the result is scale 3,
        // precision 5. If there is no point, the loop leaves scale equal to the length, which the
        // next check resets.
        for (int i = length; i != 0; scale++) {
            i--;
            if (sql.charAt( offset + i ) == (int)'.') {
                found_dp = true;
                precision--;
                break;
            }
        }
        if ( ! found_dp ) {
            // No decimal point: the scale is zero.
            scale = 0;
        }
        JrDomain domain  = JrDomain.makeDomain( 3, 
                                                  precision,
                                                  scale );
        JrValue      value =  JrValue.createValue( domain );
        ((NumericValue)value).set( sql.substring( offset, 
                                                  offset + length ));
        return new ExprConstant( pr.getTokenOffset(), value );
    }

    static final ExprConstant createConstantString( Lexer lexer, 
                                                    ParseResult pr )
        throws ULjException
    {
        short offset = pr.getTokenOffset();
        short length = pr.getTokenLength();
        CharValue value = (CharValue)JrValue.createValue( 
                              JrDomain.makeDomain( 9, 
                                                   length ));
        // The string domain is sized to the token length, and the lexer fills the value from that
        // token span.
        lexer.setCharValue( value, offset, length );
        return new ExprConstant( offset, value );
    }

    static final ExprConstant createHexString( Lexer lexer, ParseResult pr )
        throws ULjException
    {
        short offset         = pr.getTokenOffset();
        short length         = pr.getTokenLength();
        short offset_up      = (short) (offset + length);
        short size_hex       = (short)(length-2); // remove X' and '
        short size_value     = (short)((size_hex + 1) / 2);
        BinaryValue value    = ( BinaryValue ) JrValue.createValue(
                                                 JrDomain.makeDomain( 
                                                     11,
                                                     size_value ));
        String sql           = lexer.getSql();
        int    index         = offset + 2; // skip over X'
        byte[] hex          = new byte[ size_value ];

        // Each output byte takes its high nibble from one digit and its low nibble from the next,
        // provided that digit lies before offset_up; otherwise the low nibble stays zero.
        for ( int i = 0; i < size_value; i++ ) {
            byte byte_value = (byte)(getHexDigit( sql.charAt( index++ ) ) << 4);

            if ( index < offset_up )
                byte_value |= getHexDigit( sql.charAt( index++ ) );

            hex[ i ] = byte_value;
        }
        value.set(hex);
        return new ExprConstant( offset, value );
    }

    final boolean isHostVariable()
    {
        return _host_variable;
    }

    Expr createReference()
        throws ULjException
    {
        Expr reference = null;
        if ( _host_variable ) {
            reference = new ExprTempRef( this );
        }
        else {
            reference = cloneSelf( null );
        }
        return reference;
    }

    final Expr analyze( Preparer preparer )
        throws ULjException
    {
        // Nothing to do here
        return this;
    }

    void evaluate( PrepStmtBase stmt )
    {
        // Nothing to do here
    }

    /**
     * Maps one hex digit to 0–15, for example 'c' gives 12. Any character outside 0-9 and a-f goes
     * through the uppercase branch.
     */
    static byte getHexDigit( char hex )
    {
        int digit = hex;

        // Convert ASCII characters to binary

        if ( digit >= '0' && digit <= '9' ) {
            digit -= '0';
        }
        else if ( digit >= 'a' && digit <= 'f' ) {
            digit -= 'a';
            digit += 10;
        }
        else {
            digit -= 'A';
            digit += 10;
        }
        return (byte)digit;
    }
    
    final void generate( Preparer preparer )
        throws ULjException
    {
        // Only a constant still lacking a value is filled here; constants from the factories
        // already carry one.
        if ( _value == null ) {
            if ( _domain == JrDomain.NULL ) {
                // Give an untyped NULL constant a concrete domain.
                _domain = JrDomain.makeDomain( 19 );
            }
            _value = generateValue();
        }
    }

    final JrValue getValue()
    {
        return _value;
    }

    /**
     * Reuses the host-variable flag, so clones and references of a count-star result become
     * ExprTempRef too.
     */
    final void markAsCountStarResult()
    {
        _host_variable = true;
    }

    boolean matches( Expr expr )
    {
        boolean equal = false;
        expr = expr.matchable();
        // Two constants match when they are the same object, or when they share the same domain
        // instance and their values compare equal.
        if ( expr == this ) {
            equal = true;
        }
        else if ( expr instanceof ExprConstant ) {
            ExprConstant c = (ExprConstant)expr;

            // Constants match when they have the same domain and value.
            if ( _domain == c._domain ) {
                if ( _value.compareValueSameType( c._value ) == 0 ) {
                    equal = true;
                }
            }
        }
        return equal;
    }

    final void setNullConstantDomain( Preparer preparer, 
                                      JrDomain domain )
        throws ULjException
    {
        // Only an untyped NULL takes the given domain; a typed constant is left alone. The new
        // value is created in that domain and then set to null.
        if ( _domain == JrDomain.NULL ) {
            _domain = domain;
            _value = JrValue.createValue( domain );
            _value.setNull();
        }
    }

}
