/*
 * Builds and throws this package's error exceptions, each carrying a numeric code, a message text,
 * an optional SQL offset and an optional chained exception. The static throwException overloads
 * funnel into the constructors, which look up the message text by code through JrMsgs and fill its
 * %1 and %2 placeholders through getErrorMessage and substituteFragment. Expression-based
 * overloads take the offset, and for named expressions a tag, from the Expr. criticalError marks
 * the database with state 4, appends the error to a shared chain held by DbMgr, and throws that
 * shared object instead of the one passed in.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

final class JrException extends ULjException {

    //================================================================
    //  Throwing functions
    //================================================================
    static void throwException( /*const*/ int code ) throws JrException {
        throwException( code, null, null, (ULjException) null );
    }

    static void throwException( /*const*/ int code, String tags_text ) throws JrException {
        throwException( code, tags_text, null, (ULjException) null );
    }

    static void throwException( /*const*/ int code, String first_tag, String second_tag ) throws JrException {
        throwException( code, first_tag, second_tag, (ULjException) null );
    }

    static void throwException( /*const*/ int code, /*const*/ int parameter ) throws JrException {
        // The integer is written in decimal as the first tag, so a page size of 100 fills %1 with
        // the text 100.
        throwException( code, Integer.toString( parameter ), (String) null, (ULjException) null );
    }

    static void throwException( /*const*/ int code, String first_tag, String second_tag, ULjException next ) throws JrException {
        // Every String-tag overload ends here, with no SQL offset.
        throw new JrException( code, first_tag, second_tag, next );
    }
    static void throwException( /*const*/ int code, Dfo dfo ) throws JrException {
        throw new JrException( code, dfo );
    }

    static void throwException( /*const*/ int code, String first_tag, Expr e ) throws JrException {
        throw new JrException( code, first_tag, e );
    }

    static void throwException( /*const*/ int code, Expr e ) throws JrException {
        throw new JrException( code, e );
    }

    static void throwException( /*const*/ int code, String first_tag, String second_tag, Expr e ) throws JrException {
        throw new JrException( code, first_tag, second_tag, e );
    }

    /**
     * The position becomes the SQL offset; it only shows in the message if %1 is present and
     * first_tag is null.
     */
    static void throwException( /*const*/ int code, String first_tag, int pos ) throws JrException {
        throw new JrException( code, first_tag, null, null, pos );
    }

    //------------------------------------------------------
    //  Construction
    //------------------------------------------------------
    JrException( /*const*/ int code ) throws JrException {
        this( code, null, null, (ULjException) null, -1 );
    }
    JrException( /*const*/ int code, String tags_text, String second, ULjException next ) throws JrException {
        this( code, tags_text, second, next, -1 ); 
    }
    /**
     * Every constructor ends here; the message must be complete before super() is called, so it is
     * built from the arguments first. An offset of -1 means no SQL position.
     */
    private JrException( /*const*/ int code, String first_tag, String second_tag, ULjException next, int offset ) throws JrException {
        super( getErrorMessage( code, first_tag, second_tag, offset ) );
        _code = code;
        _next = next;
        _error_offset = offset;
    }
    JrException( /*const*/ int code, String first_tag, String second_tag, Expr e ) throws JrException {
        this( code, first_tag, second_tag, null, e.getErrorOffset() );
    }

    JrException( /*const*/ int code, String first_tag, Expr e ) throws JrException {
        // For a named expression its name becomes the second tag; otherwise %2 gets no tag.
        this( code, first_tag, e instanceof ExprName ? ((ExprName) e).getName() : null, null, e.getErrorOffset() );
    }

    JrException( /*const*/ int code, Expr e ) throws JrException {
        // Here the expression's name fills the first tag instead.
        this( code, e instanceof ExprName ? ((ExprName) e).getName() : null, null, null, e.getErrorOffset() );
    }

    JrException( /*const*/ int code, Dfo dfo ) throws JrException {
        this( code, null, null, null, dfo.getErrorOffset() );
    }

    //----------------------------------------------------------------
    //  Static Interface
    //----------------------------------------------------------------
    static void outOfMemory() throws JrException { 
        // Throws the exception object held by DbMgr rather than constructing a new one.
        throw DbMgr._out_of_memory; 
    }

    static void communicationError( IOException e ) throws JrException {
        // Converts the IOException into code -85, with its message text as the first tag.
        throwIOException( -85, e );
    }

    static void communicationError() throws JrException {
        throw new JrException( -85 );
    }

    static void throwIOException(/*const*/ ULjException ex) throws IOException {
        throw new IOException( ex.getMessage() );
    }

    static void throwIOException(/*const*/int code, IOException e) throws JrException {
        throwException(code, e.getMessage());
    }

    /**
     * If e is already the shared critical error nothing changes. Otherwise the database goes to
     * state 4, which verifyUsable rejects, and the chain from DbMgr._critical_error is walked
     * through _next links while they are JrException, stopping early if e is found; e is attached
     * at the end only when not already in the chain. The shared object is thrown in every case,
     * with e reachable through its chain.
     */
    static void criticalError( ULjException e, JrDatabase db ) throws JrException  {
        if( DbMgr._critical_error != e ) {
            db.setState( (byte) 4 );
            // tack on the new exception to the end
            JrException last = DbMgr._critical_error;
            while( last != e && last._next instanceof JrException ) {
                last = (JrException) last._next;
            }
            if( last != e ) {
                last._next = e;
            }
        }
        throw DbMgr._critical_error;
    };

    static void throwConvErrException( JrDomain domains, JrDomain domaind ) throws JrException {
        JrException.throwException( -157, domains.getName(), domaind.getName() );
    }

    static void throwConvErrException( int domain_types, int domain_typed ) throws JrException {
        JrException.throwException( -157, 
  	                                JrDomain.getName( domain_types ),
        	                        JrDomain.getName( domain_typed ) );
	}

    static void throwOverflowException( JrDomain domain ) throws JrException {
        throwOverflowException( domain.getString() );
    }

    static void throwOverflowException( String value ) throws JrException {
        JrException.throwException( -158, value );
    }

    static void throwUnderflowException( String value ) throws JrException {
        JrException.throwException( -1280, value );
    }

    /**
     * Compares only the first two characters of sub, stopping one short of the end so i+1 stays in
     * range; for "value %1 bad" and "%1" it returns 6. Returns -1 when not found or when msg is
     * shorter than two characters.
     */
    static int getOffset( StringBuffer msg, String sub ) {
        int last_char = msg.length() - 1;
        char first_char = sub.charAt(0);
        int i;
        for( i=0; i<last_char; ++i) {
            if( msg.charAt( i ) == first_char &&
                msg.charAt( i+1 ) == sub.charAt( 1 ) ) { 
                return i;
            }
        }
        return -1;
    }

    /**
     * Without the placeholder, a non-null tag is appended after a space; with it, the two
     * placeholder characters are replaced by the tag, or by "at offset N" when the tag is null and
     * an offset is known, so "error %1" with offset 12 becomes "error at offset 12".
     */
    private static void substituteFragment( StringBuffer msg, String patt, String tag, int offset ) {
        int i = getOffset(msg, patt);
        if (i < 0) {
            if (tag != null ) {
                msg.append(' ');
                msg.append(tag);
            }
        } else {
            if (tag == null && offset != -1) {
                tag = "at offset " + offset;
            }
            msg.delete( i, i + 2 );
            msg.insert( i, tag );
        }
    }

    private static String getErrorMessage( int code, String first_tag, String second_tag, int offset ) throws JrException {
        StringBuffer msg = new StringBuffer( JrMsgs.getText( code ) );
        substituteFragment( msg, "%1", first_tag, offset );
        // Offset text is offered to %2 only when a first tag exists, so it never appears in both
        // placeholders.
        substituteFragment( msg, "%2", second_tag, (first_tag != null) ? offset : -1 );
        return msg.toString();
    }


    //----------------------------------------------------------------
    //  Internal Interface
    //----------------------------------------------------------------
  
    public int getErrorCode() {
        return _code; 
    }
  
    public int getSqlOffset() {
        return _error_offset; 
    }

    public ULjException getCausingException() {
        return _next;
    }

    /**
     * Returns the same link as getCausingException; criticalError extends this chain.
     */
    ULjException getNextException() {
        return _next;
    }

    //================================================================
    //  Data members
    //================================================================
    private ULjException _next; 

    private int _code;
  
    private int _error_offset;  // needed for locating error in SQL statement
}
