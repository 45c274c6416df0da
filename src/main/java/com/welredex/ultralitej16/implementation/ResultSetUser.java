/*
 * Presents one query's results to callers. Row movement and the typed column getters forward to
 * the PrepStmtQuery held in _prep_stmt, and the same object also answers metadata questions, so
 * getResultSetMetadata returns this. Every public method runs inside a lock on DbMgr._databases.
 * Nested calls, such as getColumnCount from verifyColumnNo or getQualifiedName from
 * getWrittenName, re-enter that monitor, which Java permits. close sets _prep_stmt to null, after
 * which verifyNotClosed rejects navigation and metadata calls. The metadata methods go through
 * verifyColumnNo, which accepts columns 1 to getColumnCount and may return null when no metadata
 * entry carries that number.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ResultSetMetadata;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.UUIDValue;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

/**
 * This is the user interface to a result set and its metadata. It
 * delegates to the underlying prepared query.
 **/
final class ResultSetUser implements ResultSet, ResultSetMetadata
{
    ////////////////////////////////////////////////////////////////////////
    // INSTANCE VARIABLES
    ////////////////////////////////////////////////////////////////////////

    PrepStmtQuery           _prep_stmt;                      // query for this result set

    ////////////////////////////////////////////////////////////////////////
    // CONSTRUCTORS
    ////////////////////////////////////////////////////////////////////////

    ResultSetUser( PrepStmtQuery prep_stmt )
    {
        // The query reference is this object's only state. verifyNotClosed treats a null reference
        // as closed.
        _prep_stmt = prep_stmt;
    }

    /**
     * Returns the state of the underlying query.
     **/
    public byte getState()
    {
        // Reads the state from the query's root node, the same node that supplies the select list
        // and the select expressions below.
        return ( _prep_stmt.getRoot().getState() );
    }

    ////////////////////////////////////////////////////////////////////////
    // METHODS
    ////////////////////////////////////////////////////////////////////////

    /** Returns the JrDomain associated with the indicated result set column. */
    private JrDomain    getResultSetDomain( int column ) throws ULjException
    {
        // Called only for its checks: it throws when the result set is closed or the column is out
        // of range. The MetaData it returns is not used here.
        verifyColumnNo( column );

        // The column number is passed unchanged to the root's getSelectExpr, and the domain is
        // taken from that expression.
        JrDomain    result = _prep_stmt.getRoot().getSelectExpr( column ).getDomain();

        return result;
    }

    /**
     * Performs three services:
     *
     * 1. Checks that the result set is open;
     *
     * 2. Checks that the column number is in range;
     *
     * 3. Looks for metadata with a matching column number and returns it.
     */
    private MetaData    verifyColumnNo( int columnNo ) throws ULjException
    {
        // Checks for closure first. getColumnCount below re-enters the lock and checks closure
        // again before it counts the select list.
        verifyNotClosed(); 

        //
        // Column must be in range
        //
        if ( columnNo <= 0 || columnNo > getColumnCount() )
        {
            // The column number is out of range
            JrException.throwException( -159 );
        }

        // Search the statement's metadata for the column.
        JrArray array = _prep_stmt.getMetadata();
        MetaData  result = null;

        int currentKey;
        // Walks the metadata from the last entry down to the first, so when two entries share a
        // column number the later one wins. With no match, result stays null, and the callers turn
        // that into a null name.
        for(  currentKey = array.count(); currentKey > 0; )
        {
            currentKey--;
            MetaData        m = (MetaData) array.elementAt( currentKey );
            if( columnNo == m.getColumnNumber() )
            {
                result = m;
                break;
            }
        }

        return result;
    }
    
    /**
     * Verifies that this ResultSet object is still open.
     **/
    private void verifyNotClosed() throws ULjException
    {
        if( _prep_stmt == null )
        {
            JrException.throwException( -908 );
        }
    }


    /**
     * Close this ResultSet.
     */
    public void close() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // verifyNotClosed comes first, so a second close throws instead of calling closeRs on
            // a null query. closeRs runs before the field is cleared, and the lock keeps other
            // threads from using the query in between.
            verifyNotClosed();
            _prep_stmt.closeRs();
            _prep_stmt = null;
        }
    }

    public ResultSetMetadata getResultSetMetadata() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // Returns this object, so metadata calls share the result set's open or closed state.
            return this;
        }
    }

    public boolean next() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            // The return value is whatever the query reports for the move. A closed result set
            // throws before the query is reached.
            return _prep_stmt.next();
        }
    }
    
    public boolean previous() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            verifyNotClosed();
            return _prep_stmt.previous();
        }
    }

    public String getAliasName( int columnIndex ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            MetaData  m = verifyColumnNo( columnIndex );
            // A column that is in range but has no metadata entry yields null, not an error.
            if( m == null ) { return null; }
            
            return m.getAliasName();
        }
    }

    public int getColumnCount() throws ULjException
    {
        synchronized( DbMgr._databases )
        {
        	verifyNotClosed();
            // The count is the size of the root's select list, and it is the upper bound of
            // verifyColumnNo's range check.
            return _prep_stmt.getRoot().getSelect().countList();
        }
    }

    public String getCorrelationName( int columnIndex )  throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            MetaData  m = verifyColumnNo( columnIndex );
            if( m == null ) { return null; }
            
            return m.getCorrelationName();
        }
    }

    public String getDomainName( int i ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            // Each getDomain* method follows this same path: it checks the column through
            // getResultSetDomain, then reads one property of that column's domain.
            return getResultSetDomain( i ).getName();
        }
    }
    
    public int getDomainPrecision( int columnIndex ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return getResultSetDomain( columnIndex ).getPrecision();
        }
    }

    public int getDomainScale( int columnIndex ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return getResultSetDomain( columnIndex ).getScale();
        }
    }
    
    public int getDomainSize( int columnIndex ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return getResultSetDomain( columnIndex ).getSize();
        }
    }

    public short getDomainType( int candidate ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            return getResultSetDomain( candidate ).getType();
        }
    }

    public  String getQualifiedName( int candidate ) throws ULjException
    {
        synchronized( DbMgr._databases ) {
            // We just need to get the column name in the select list.
            // This method will do error checking.
            MetaData m = verifyColumnNo( candidate );
            if( m == null ) {
                return null;
            }
            
            // The qualifier is the correlation name, e.g. "X" in
            //    select X.Remarks from XID as X
            // and falls back to the table name when there is none.
            String tn  = m.getCorrelationName();
            // Tracing the cases: for select X.Remarks from XID as X, the result is "X.Remarks".
            // With no correlation name but a table T, the result is "T.Remarks". With neither, as
            // for count(*), the result is the alias.
            if( tn == null )
            {
                tn = m.getTableName();
            }
            if( tn == null )
            {
                // We are doing something like this:
                //   select count(*) from t
                //
                // Qualified name is exposition name
                return m.getAliasName();
            }
            else
            {
                // Standard column, qualified name is qualifier.column
                return tn + '.' + m.getColumnName();
            }
        }
    }
    
    public String getTableColumnName( int columnIndex ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            MetaData m = verifyColumnNo( columnIndex );
            
            if( m == null ) { return null; }
            else { return m.getTableColumnName(); }
        }
    }
    
    public String getTableName( int columnIndex ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            MetaData  m = verifyColumnNo( columnIndex );
            if( m == null ) { return null; }
            
            return m.getTableName();
        }
    }


    public String getWrittenName( int i ) throws ULjException
    {
        synchronized( DbMgr._databases )
        {
            String rc = null;
            MetaData m = verifyColumnNo( i );
            if( m != null )
            {
                // The metadata's name type decides which name is exposed. A name type not listed
                // below gives null.
                switch ( m.getNameType() )
                {
                    case 1:
                    {
                        // The written name is the alias.
                        rc = m.getAliasName();
                    }
                    break;
                    
                    case 2:
                    case 6:
                    {
                        // Exposed as the column name.
                        rc = m.getColumnName();
                    }
                    break;
                    
                    case 3:
                    {
                        // Exposed as table.column
                        rc = m.getTableName() + '.' + m.getTableColumnName();
                    }
                    break;
                    
                    case 4:
                    case 5:
                    {
                        // Return the full name.
                        rc = getQualifiedName( i );
                    }
                    break;

                    default:
                    {
                        // We are not exposing these names.
                        rc = null;
                    }
                    break;
                }
            }
            
            return rc;
        }
    }


    /**
     * Each data getter from here down passes the column index or name unchanged to the query under
     * the shared lock. No closed or range check is made in this class for them.
     */
    public boolean isNull(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.isNull( columnIndex );
        }
    }

    /**
     * Name-based overloads pass the column name through as given, and the query resolves it.
     */
    public boolean isNull(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.isNull( columnName );
        }
    }

    public boolean getBoolean(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getBoolean( columnIndex );
        }
    }

    public boolean getBoolean(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getBoolean( columnName );
        }
    }

    public byte[] getBytes(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getBytes( columnIndex );
        }
    }

    public byte[] getBytes(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getBytes( columnName );
        }
    }

    public InputStream getBlobInputStream(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            // The lock is held only for this call, not while the caller reads from the returned
            // stream or reader.
            return _prep_stmt.getBlobInputStream( columnIndex );
        }
    }

    public InputStream getBlobInputStream(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getBlobInputStream( columnName );
        }
    }

    public Reader getClobReader(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getClobReader( columnIndex );
        }
    }

    public Reader getClobReader(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getClobReader( columnName );
        }
    }

    public Date  getDate(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getDate( columnIndex );
        }
    }

    public Date getDate(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getDate( columnName );
        }
    }

    public DecimalNumber getDecimalNumber(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getDecimalNumber( columnIndex );
        }
    }

    public DecimalNumber getDecimalNumber(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getDecimalNumber( columnName );
        }
    }

    public double getDouble(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getDouble( columnIndex );
        }
    }

    public double getDouble(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getDouble( columnName );
        }
    }

    public float getFloat(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getFloat( columnIndex );
        }
    }

    public float getFloat(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getFloat( columnName );
        }
    }

    public int getInt(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getInt( columnIndex );
        }
    }

    public int getInt(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getInt( columnName );
        }
    }

    public long getLong(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getLong( columnIndex );
        }
    }

    public long getLong(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getLong( columnName );
        }
    }


    public int getOrdinal( String columnName ) throws ULjException
    {
        synchronized( DbMgr._databases ) {
            
            // Maps a column name to its ordinal through the query's getOrdinalReader.
            return _prep_stmt.getOrdinalReader( columnName );
        }
    }

    public int getSize(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getSize( columnIndex );
        }
    }

    public int getSize(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getSize( columnName );
        }
    }

    public String getString(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getString( columnIndex );
        }
    }

    public String getString(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getString( columnName );
        }
    }

    public UUIDValue getUUIDValue(int columnIndex) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            // Like every getter here, hands back the query's result directly; this class neither
            // copies nor caches values.
            return _prep_stmt.getUUIDValue( columnIndex );
        }
    }
    public UUIDValue getUUIDValue(String columnName) throws ULjException {
        synchronized( DbMgr._databases )
        {      
            return _prep_stmt.getUUIDValue( columnName );
        }
    }
}
