package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.UUIDValue;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

class PrepStmtQuery extends PrepStmtBase {
    // statement members
    //
    // The select expression
    protected DfoSubQuery    _select_root;
    
    // The ResultSet being traversed (or null).
    private ResultSetUser   _result_set;
    
    // The metadata for this query.
    protected JrArray  _metadata;

    // Constructor with only the root query.
    PrepStmtQuery( JrConnection conn, Lexer lexer, DfoSubQuery root )
    {
        super(conn, lexer, (byte) 1);
        _select_root = root;
    }
    
    PrepStmtQuery( JrConnection conn, Lexer lexer, DfoSubQuery root, byte type)
    {
        super(conn, lexer, type);
        _select_root = root;
    }

    // Complete all the table scans in this query.
    @Override
    void completeTableScans() throws ULjException
    {
        // Walk the dfo bottom-up.
        DfoIterBottomUp iter = new DfoIterBottomUp(_select_root);
        
        for ( Dfo dfo = iter.next(); dfo != null; dfo = iter.next() ) {
            if ( dfo instanceof DfoTableScan ) {
                DfoTableScan scan = (DfoTableScan) dfo;
                scan.complete(this);
            }
        }
    }
    
    // Convert the given value to a UUID.
    private static UUIDValue convertToUUID(final JrValue value) throws ULjException
    {
        JrUUIDValue result = new JrUUIDValue();
        if ( !value.isNull() ) {
            JrValue.convertInternal( value, result );
        }
        return result;
    }

    // Print the plan for this Dfo.
    @Override
    void createPlan( StringBuffer plan )
    {
        boolean is_first = true;
        
        // Start all the plans.
        DfoSubQuery query = _select_root;
        for ( ; query != null; query = query.getNextSubquery() ) {
            query.startPlan();
        }
        
        query = _select_root;
        for ( ; query != null; query = query.getNextSubquery() ) {
            query.createPlan( plan, is_first );
            is_first = false;
        }
    }

    // Get the metadata.
    final JrArray getMetadata()
    {
        if ( _metadata == null ) _metadata = new JrArray();
        return _metadata;
    }

    // Get the ordinal reader matching the given string.
    int getOrdinalReader( final String name ) throws ULjException
    {
        // Find the dot.
        int dot = name.indexOf('.');
        String table_name = ( dot ==-1 ? null : name.substring(0,dot) );
        String col_name = ( dot ==-1 ? name : name.substring(dot+1) );
        
        // Find the matching column.
        int best_col_match = -1;    // best matching column found here.
        int inexact_col_match = -1; // matched only column name without table name.
        boolean multiples_exact = false;     // is there multiple matches?
        boolean multiples_inexact = false;   // is there multiple matches?
        
        // Walk the metadata looking for exact matches.
        JrArray array = getMetadata();
        int i = _metadata.count();
        while ( i > 0 ) {
            MetaData meta_data = (MetaData) array.elementAt(--i);
            if ( meta_data.matchExact( table_name, col_name ) ) {
                if ( best_col_match == -1 ) {
                    best_col_match = meta_data.getColumnNumber();
                } else {
                    multiples_exact = true;
                }
                
                if ( inexact_col_match == -1 ) {
                    inexact_col_match = meta_data.getColumnNumber();
                } else {
                    multiples_inexact = true;
                }
            } else if ( meta_data.matchInexact( table_name, col_name ) ) {
                if ( inexact_col_match == -1 ) {
                    inexact_col_match = meta_data.getColumnNumber();
                } else {
                    multiples_inexact = true;
                }
            }
        }
        
        // Handle the results.
        if ( !multiples_exact && best_col_match != -1 ) {
            return best_col_match;
        } else if ( !multiples_inexact && inexact_col_match != -1 ) {
            return inexact_col_match;
        } else if ( best_col_match == -1 && inexact_col_match == -1 ) {
            JrException.throwException( -143, name );
        } else {
            JrException.throwException( -144, name );
        }
        return -1;  // unreachable
    }

    // Get the root.
    DfoSubQuery getRoot() { return _select_root; }
    
    // Get the i-th select expression.
    private JrValue getSelectValue( int i ) throws ULjException
    {
        ExprList expr = _select_root.getSelectExpr(i);
        return expr.getValue();
    }
    
    // Get the named select expression.
    private JrValue getSelectValue( String name ) throws ULjException
    {
        return getSelectValue( getOrdinalReader(name) );
    }

    // Get the i-th select expression and throw exception if null.
    private JrValue getNonNullSelectValue( int i ) throws ULjException
    {
        ExprList expr = _select_root.getSelectExpr(i);
        
        if ( expr.isNull() ) JrException.throwException( -1050, expr );
        return expr.getValue();
    }
    
    // Get the named select expression and throw exception if null.
    private JrValue getNonNullSelectValue( String name ) throws ULjException
    {
        return getNonNullSelectValue( getOrdinalReader( name ) );
    }
    
    // Assign the select root.
    void setRoot( DfoSubQuery root ) { _select_root = root; }

    // Are we at a valid row in the result set?
    private boolean stateAfterFetch()
    {
        return ( _select_root.getState() == 0 );
    }

    // Validate that only valid tables in the query can be referenced in expressions.
    @Override
    void validateNoTableReferences( ValidatorForTableRefs validator ) throws ULjException
    {
        validator.visitAll( _select_root );
    }
    
    // Throw exception if the current result set is not at a row.
    private void verifyCanBeRead() throws ULjException
    {
        verifyUsable();
        if ( !stateAfterFetch() ) JrException.throwException( -197 );
    }

    // Throw exception if there is no open result set.
    private void verifyResultSetExists() throws ULjException
    {
        verifyUsable();
        if ( _result_set == null ) JrException.throwException( 111 );
    }

    /***************************************
     * implementation of PreparedStatement *
     ***************************************/

    /*
     * execute the prepared statement. This implementation of this method for SELECT and for parameterized queries
     * returns true to indicate that a result set is available
     * 
     * @return true if a result set is available from a parameterized query.
     * 
     * @throws ULjException if an error occurs
     */
    @Override
    public boolean execute() throws ULjException {
        boolean    result = true; // false means No result set available

        synchronized( DbMgr._databases ) {
            this.verifyUsable();

            if ( _result_set != null ) JrException.throwException( -873, "PreparedStatement" );

            _select_root.prepare( this, (byte) 1 );
        }

        return result;

    }
    

    /**
     * A query always has a result set.
     */
    @Override
    public  boolean hasResultSet() throws ULjException
    {
        verifyUsable();
        return true;
    }

    @Override
    public final ResultSet getResultSet() throws ULjException {
        synchronized( DbMgr._databases ) {
            verifyUsable();

            ResultSetUser   result_set = _result_set; // lock in the result of a prior call to getResultSet()

            if ( result_set == null ) {
                result_set = new ResultSetUser( this );
                _result_set = result_set;
            }

            return result_set;
        }
    }
    
    /**
     * Close the current result set.
     */
    public final void closeRs() throws ULjException
    {
        synchronized( DbMgr._databases ) {
            verifyUsable();

            _select_root.complete( this );
            _result_set = null;
        }
    }
    
    /**
     * Fetch in the direction given by the fetch code and report whether a row is current.
     */

    final boolean doFetch( byte fetch_code ) throws ULjException {
        //
        // Used to implement next() and previous().
        //
        verifyResultSetExists();
        _select_root.fetch(this, fetch_code);
        
        return stateAfterFetch();
    }

    public final boolean next() throws ULjException
    {
        synchronized( DbMgr._databases ) {
            return doFetch( (byte) 1 );
        }
    }
    public final boolean previous() throws ULjException
    {
        synchronized( DbMgr._databases ) {
            return doFetch( (byte) -1 );
        }
    }
    
    /**
     * return true if value retrieved from the column is null
     */
    public final boolean isNull( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return _select_root.getSelectExpr(i_col).isNull();
    }
    public final boolean isNull( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getSelectValue(name).isNull();
    }

    public final boolean getBoolean( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getBoolean();
    }
    public final boolean getBoolean( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getBoolean();
    }
    
    public final byte[] getBytes( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getBytes();
    }
    public final byte[] getBytes( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getBytes();
    }
    
    public final InputStream getBlobInputStream( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getBlobInputStream();
    }
    public final InputStream getBlobInputStream( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getBlobInputStream();
    }
    
    public final Reader getClobReader( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getClobReader();
    }
    public final Reader getClobReader( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getClobReader();
    }
    
    public final Date getDate( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getDate();
    }
    public final Date getDate( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getDate();
    }
    
    public final DecimalNumber getDecimalNumber( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getDecimalNumber();
    }
    public final DecimalNumber getDecimalNumber( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getDecimalNumber();
    }
    
    public final double getDouble( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getDouble();
    }
    public final double getDouble( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getDouble();
    }
    
    public final float getFloat( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getFloat();
    }
    public final float getFloat( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getFloat();
    }
    
    public final int getInt( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getInt();
    }
    public final int getInt( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getInt();
    }
    
    public final long getLong( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getLong();
    }
    public final long getLong( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getLong();
    }
    
    public final int getSize( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(i_col).getSize();
    }
    public final int getSize( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getNonNullSelectValue(name).getSize();
    }
    
    public final String getString( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return getSelectValue(i_col).getString();
    }
    public final String getString( String name ) throws ULjException
    {
        verifyCanBeRead();
        return getSelectValue(name).getString();
    }

    public final UUIDValue getUUIDValue( int i_col ) throws ULjException
    {
        verifyCanBeRead();
        return convertToUUID( getSelectValue(i_col) );
    }
    public final UUIDValue getUUIDValue( String name ) throws ULjException
    {
        verifyCanBeRead();
        return convertToUUID( getSelectValue(name) );
    }

}
