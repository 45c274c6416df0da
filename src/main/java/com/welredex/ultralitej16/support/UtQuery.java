/*
 * Runs one SQL query when constructed and exposes its rows through the ResultSet interface. Every
 * getter, null test and cursor move is forwarded unchanged to the result set that the prepared
 * statement returned. The constructor prepares the statement on the given connection and executes
 * it at once, so the cursor can be moved as soon as the object exists. Callers step with next() or
 * previous(), read columns by number or by name, and finish with close().
 */
package com.welredex.ultralitej16.support;

import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ResultSetMetadata;
import com.welredex.ultralitej16.UUIDValue;

import java.io.Reader;

/**
Class that wraps the result set of a query prepared on a connection.
*/

public class UtQuery
    implements ResultSet
{
    /** The class data members */
    private PreparedStatement _ps;
    /**
     * Filled from executeQuery on _ps in the constructor; every ResultSet method of this class
     * reads through this field.
     */
    private ResultSet _rs;

    /**
    Constructor.
    @param conn The connection to use for this query.
    @param sql The SQL to issue.
    */
    public UtQuery( Connection conn, String sql )
        throws com.welredex.ultralitej16.ULjException
    {
        // Preparing must come first because the query is executed on the returned statement; if it
        // throws, no UtQuery is created.
        _ps = conn.prepareStatement( sql );
        // The query is run only here, once; no method runs it again, so the rows seen are those of
        // this single result set.
        _rs = _ps.executeQuery();
    }

    /**
     * Only _ps is closed here; this class makes no separate close call on _rs, and both fields
     * keep their values afterwards.
     */
    public void close()
        throws com.welredex.ultralitej16.ULjException
    {
        _ps.close();
    }
    
    //////////////////////////////////////////////////////////////////
    //
    // ResultSet methods
    //
    //////////////////////////////////////////////////////////////////

    ///////////////
    // Misc. methods
    ///////////////

    public final boolean isNull( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.isNull( colNum ); }

    /**
     * Each getter comes in a column-number and a column-name form, and both pass their argument
     * through untouched.
     */
    public final boolean isNull( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.isNull( colName ); }

    ///////////////
    // Getters
    ///////////////
    
    public final boolean getBoolean( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getBoolean( colNum ); }

    public final boolean getBoolean( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getBoolean( colName ); }
    
    /**
     * Returns the whole value as an array; the stream and reader getters below give the same
     * column kinds as streams instead.
     */
    public final byte[] getBytes( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getBytes( colNum ); }

    public final byte[] getBytes( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getBytes( colName ); }

    public final java.io.InputStream getBlobInputStream( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getBlobInputStream( colNum ); }

    public final java.io.InputStream getBlobInputStream( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getBlobInputStream( colName ); }

    public final Reader getClobReader( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getClobReader( colNum ); }

    public final Reader getClobReader( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getClobReader( colName ); }

    public final java.util.Date getDate( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getDate( colNum ); }

    public final java.util.Date getDate( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getDate( colName ); }
    
    public final DecimalNumber getDecimalNumber( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getDecimalNumber( colNum ); }
        
    public final DecimalNumber getDecimalNumber( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getDecimalNumber( colName ); }
    
    public final double getDouble( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getDouble( colNum ); }

    public final double getDouble( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getDouble( colName ); }
    
    public final float getFloat( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getFloat( colNum ); }

    public final float getFloat( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getFloat( colName ); }

    public final int getInt( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getInt( colNum ); }

    public final int getInt( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getInt( colName ); }
    
    public final long getLong( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getLong( colNum ); }
    
    public final long getLong( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getLong( colName ); }

    /**
     * Gives the number the result set uses for the named column, so a caller can look a name up
     * once and then use the number-based getters.
     */
    public final int getOrdinal( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getOrdinal( colName ); }

    /**
     * Describes the columns of the result set held in _rs, as that result set reports them.
     */
    public final ResultSetMetadata getResultSetMetadata()
        throws com.welredex.ultralitej16.ULjException { return _rs.getResultSetMetadata(); }

    public final int getSize( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getSize( colNum ); }

    public final int getSize( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getSize( colName ); }

    public final String getString( int colNum )
        throws com.welredex.ultralitej16.ULjException { return _rs.getString( colNum ); }

    public final String getString( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getString( colName ); }
  
    public final UUIDValue getUUIDValue( int colNum  )
        throws com.welredex.ultralitej16.ULjException { return _rs.getUUIDValue( colNum  ); }

    public final UUIDValue getUUIDValue( String colName )
        throws com.welredex.ultralitej16.ULjException { return _rs.getUUIDValue( colName ); }
    
    ///////////////////
    // Cursor navigation
    ///////////////////

	public boolean next()
        throws com.welredex.ultralitej16.ULjException { return _rs.next(); }
       

    /**
     * Forwarded like next(); whether moving backwards succeeds is decided by the result set, not
     * by this class.
     */
    public boolean previous()
        throws com.welredex.ultralitej16.ULjException { return _rs.previous(); }

}
