package com.welredex.ultralitejni16.implementation;

import com.welredex.ultralitejni16.DecimalNumber;
import com.welredex.ultralitejni16.ResultSet;
import com.welredex.ultralitejni16.ResultSetMetadata;
import com.welredex.ultralitejni16.ULjException;
import com.welredex.ultralitejni16.UUIDValue;

final class JniResultSet extends JniBase implements ResultSet {
    /**
     * Constructor
     *
     * @param  key  pointer of the underlying C++ object
     */
    JniResultSet( int key )
    {
	super( key );
    }

    /**
     * Returns the column count in the result set.
     *
     * @return Number of columns in the result set
     */
    int getColumnCount()
	    throws ULjException {
	verifyObjectAlive();
	return ulcGetColumnCount();
    }

    /**
     * Returns the precision of the column.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return Precision of column.
     */
    short getDomainPrecision( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	return ulcGetDomainPrecision( columnIndex );
    }

    /**
     * Returns the scale of the column.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return Scale of column.
     */
    short getDomainScale( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	return ulcGetDomainScale( columnIndex );
    }

    /**
     * Returns the size of the column.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return Size of column.
     */
    int getDomainSize( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	return ulcGetDomainSize( columnIndex );
    }

    /**
     * Returns data type of the column.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return Data type of column.
     */
    short getDomainType( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	return ulcGetDomainType( columnIndex );
    }

    /**
     * Returns the name of the domain for the specified column.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return User defined type name.
     */
    String getDomainName( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	return ulcGetDomainName( columnIndex );
    }

    /**
     * Returns the alias name of the column.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return the alias name.
     */
    String getAliasName( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	String name = ulcGetAliasName( columnIndex );
	if ( name != null && name.length() == 0 )
	{
	    // this makes a return of "" from native code to a Java null.
	    name = null;
	}
	return name;
    }

    /**
     * Returns the correlation name of the column.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return the correlation name.
     */
    String getCorrelationName( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	String name = ulcGetCorrelationName( columnIndex );
	if ( name != null && name.length() == 0 )
	{
	    // this makes a return of "" from native code to a Java null.
	    name = null;
	}
	return name;
    }

    /**
     * Returns the qualified name of the column.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return the qualified name.
     */
    String getQualifiedName( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	String name = ulcGetQualifiedName( columnIndex );
	if ( name != null && name.length() == 0 )
	{
	    // this makes a return of "" from native code to a Java null.
	    name = null;
	}
	return name;
    }

    /**
     * Returns the column name of the column from the underlying table.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return the column name.
     */
    String getTableColumnName( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	String name = ulcGetTableColumnName( columnIndex );
	if ( name != null && name.length() == 0 )
	{
	    // this makes a return of "" from native code to a Java null.
	    name = null;
	}
	return name;
    }

    /**
     * Returns the table name of the column
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return the table name.
     */
    String getTableName( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	String name = ulcGetTableName( columnIndex );
	if ( name != null && name.length() == 0 )
	{
	    // this makes a return of "" from native code to a Java null.
	    name = null;
	}
	return name;
    }

    /**
     * Returns the column name of the column exactly as specified
     * in the original SQL statement.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return the written column name.
     */
    String getWrittenName( int columnIndex )
	    throws ULjException {
	verifyObjectAlive();
	String name = ulcGetWrittenName( columnIndex );
	if ( name != null && name.length() == 0 )
	{
	    // this makes a return of "" from native code to a Java null.
	    name = null;
	}
	return name;
    }

    /**
     * Reads from blob.
     * @param columnIndex Ordinal position of blob column in the result set.
     * @param pBuffer Buffer to store the read data.
     * @param cchOffset The start index of where the blob column value is
     * to be written.
     * @param cchLength The length of blob column to be read.
     * @return The 'actual written length' of blob column.
     * @throws java.io.IOException
     */
    int readColumnBytes( int columnIndex, byte[] pBuffer, int cchOffset, int cchLength )
	    throws java.io.IOException {
	try {
	    return ulcReadColumnBytes( columnIndex, pBuffer, cchOffset,
		    cchLength );
	} catch ( ULjException e ) {
	    throw new java.io.IOException( e.getMessage() );
	}
    }

    /**
     * Set the reference to the parent prepared statement object.
     *
     * @param  stmt Reference to the prepared statement
     */
    void setPreparedStatement( JniPreparedStatement stmt ) {
        _prep_stmt = stmt;
    }
    
    ////////////////////////////////
    // Public methods in ResultSet /
    ////////////////////////////////

    /**
     * Close the ResultSet.
     */
    public void close()
            throws ULjException {
	verifyObjectAlive();
        if ( _prep_stmt._parent != null )
	    ((JniConnection) _prep_stmt._parent).verifyObjectAlive();
        ulcClose(); // just free our C++ object 
        _prep_stmt.resultSetClosed(); // give our PreparedStatement a chance to do some bookkeeping
        _prep_stmt = null; // clean-up Java object referenced in this one
    }

    /**
    * Returns an InputStream providing access to a BLOB column.
    * 
    * NOTE: Information retrieved from an InputStream should be considered
    * invalid if the current row of the ResultSet is changed or the ResultSet is
    * closed.
    * 
    * @param columnIndex Column index of BLOB column.
    * @return An InputStream to read from BLOB column data.
    */
    public java.io.InputStream getBlobInputStream(int columnIndex)
            throws ULjException{
        verifyObjectAlive();
        return new JniBlobInputStream( this, columnIndex );
    }

    /**
    * Returns an InputStream providing access to a BLOB column.
    * 
    * NOTE: Information retrieved from an InputStream should be considered
    * invalid if the current row of the ResultSet is changed or the ResultSet is
    * closed.
    * 
    * @param columnName Name of BLOB column.
    * @return An InputStream to read from BLOB column data.
    */
    public java.io.InputStream getBlobInputStream(java.lang.String columnName)
            throws ULjException{
        verifyObjectAlive();
        return new JniBlobInputStream( this, getOrdinal(columnName) );
    }

    /**
     * Get the value of a column in the current row as a Java boolean.
     *
     * @param column Ordinal position of column in the result set.
     * @return The boolean value.
     */
    public native boolean
            getBoolean(int column)
            throws ULjException;

    /**
     * Get the value of a column in the current row as a Java boolean.
     *
     * @param columnName Name of column in the result set.
     * @return The boolean value.
     */
    public boolean
            getBoolean(java.lang.String columnName)
            throws ULjException {
        return getBoolean(getOrdinal(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java byte array.
     *
     * @param column Ordinal position of column in the result set.
     * @return The byte array value.
     */
    public native byte[]
            getBytes(int column)
            throws ULjException;

    /**
     * Get the value of a column in the current row as a Java byte array.
     *
     * @param columnName Name of column in the result set.
     * @return The byte array value.
     */
    public byte[]
            getBytes(java.lang.String columnName)
            throws ULjException {
        return getBytes(getOrdinal(columnName));
    }

    /**
    * Returns a java.io.Reader providing access to a CLOB column. 
    * 
    * NOTE:Information retrieved from a Reader should be considered invalid if
    * the current row of the ResultSet is changed or the ResultSet is closed.
    * 
    * @param columnIndex Column index of CLOB column.
    * @return A java.io.Reader to read from CLOB column.
    */
    public java.io.Reader getClobReader( int columnIndex ) 
            throws ULjException{
        verifyObjectAlive();
        return new JniClobReader( this, columnIndex );
    }

    /**
    * Returns a java.io.Reader providing access to a CLOB column. 
    * 
    * NOTE:Information retrieved from a Reader should be considered invalid if
    * the current row of the ResultSet is changed or the ResultSet is closed.
    * 
    * @param columnName Name of CLOB column.
    * @return A java.io.Reader to read from CLOB column.
    */
    public java.io.Reader getClobReader(String columnName) 
            throws ULjException{
        verifyObjectAlive();
        return new JniClobReader( this, getOrdinal(columnName) );
    }

    /**
     * Gets the value of a column in the current row as a Java Date object.
     *
     * @param column Ordinal position of column in the result set.
     * @return The date/time value.
     */
    public java.util.Date
            getDate(int column)
            throws ULjException {
        java.util.Calendar c = new java.util.GregorianCalendar();
        c.clear();
	ulcGetDate( column, c );
        return c.getTime();
    }

    /**
     * Gets the value of a column in the current row as a Java Date object.
     *
     * @param columnName Name of column in the result set.
     * @return The date/time value.
     */
    public java.util.Date
            getDate(java.lang.String columnName)
            throws ULjException {
        return getDate(getOrdinal(columnName));
    }

    /**
     * Returns the value of a column in the current row as a DecimalNumber object.
     *
     * @param columnName Name of column in the result set.
     * @return The DecimalNumber value.
     */
    public DecimalNumber getDecimalNumber(String columnName)
        throws ULjException {
        return getDecimalNumber(getOrdinal(columnName));
    }

    /**
     * Returns the value of a column in the current row as a DecimalNumber object.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return The DecimalNumber value.
     */
    public DecimalNumber getDecimalNumber(int columnIndex)
        throws ULjException {

        // Precision and scale are chosen from the column's domain type
        int p = 0;
        int s = 0;
        switch (getDomainType(columnIndex)) {
            case 1:
            case 2:
            case 19:
            case 21:
            case 22:
                p = 11; // enough for 32 bits + sign
                break;
            case 3:
                // Gets static precision and scale
                ResultSetMetadata rsmd = getResultSetMetadata();
                p = rsmd.getDomainPrecision(columnIndex);
                s = rsmd.getDomainScale(columnIndex);
                break;
            case 4:
            case 5:
                p = 30; // max precision + sign
                s = 6; // default scale for floats
                break;
            case 9:
                // Scan for scale
                if(isNull(columnIndex)){
                    p=1;
                    break;
                }
                String str = getString(columnIndex);
                for(int a=0; a<str.length(); a++){
                    if(str.charAt(a) == '.') {
                        s=str.length()-a-1;
                        break;
                    }
                }
                p=str.length();
                break;
            case 20:
            case 23:
                p = 22; // 64 bits + sign
                break;
            default:
                // unsupported type
                throw new JniException(-157, "NUMERIC", (String) null, (String) null, (ULjException) null, -1);
        }
        JniDecimalNumber dn = new JniDecimalNumber(p, s);
        if (!isNull(columnIndex)) {
            dn.set(getString(columnIndex));
        }

        return dn;
    }

    /**
     * Get the value of a column in the current row as a Java double.
     *
     * @param column Ordinal position of column in the result set.
     * @return The double value.
     */
    public native double
            getDouble(int column)
            throws ULjException;

    /**
     * Get the value of a column in the current row as a Java double.
     *
     * @param columnName Name of column in the result set.
     * @return The double value.
     */
    public double
            getDouble(java.lang.String columnName)
            throws ULjException {
        return getDouble(getOrdinal(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java float.
     *
     * @param column Ordinal position of column in the result set.
     * @return The float value.
     */
    public native float
            getFloat(int column)
            throws ULjException;

    /**
     * Get the value of a column in the current row as a Java float.
     *
     * @param columnName Name of column in the result set.
     * @return The float value.
     */
    public float
            getFloat(java.lang.String columnName)
            throws ULjException {
        return getFloat(getOrdinal(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java int.
     *
     * @param column Ordinal position of column in the result set.
     * @return The int value.
     */
    public native int
            getInt(int column)
            throws ULjException;

    /**
     * Get the value of a column in the current row as a Java int.
     *
     * @param columnName Name of column in the result set.
     * @return The int value.
     */
    public int
            getInt(java.lang.String columnName)
            throws ULjException {
        return getInt(getOrdinal(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java long.
     *
     * @param column Ordinal position of column in the result set.
     * @return The long column value.
     */
    public native long
            getLong(int column)
            throws ULjException;

    /**
     * Get the value of a column in the current row as a Java long.
     *
     * @param columnName Name of column in the result set.
     * @return The long column value.
     */
    public long
            getLong(java.lang.String columnName)
            throws ULjException {
        return getLong(getOrdinal(columnName));
    }

    /**
     * Get the index (ordinal number) of the column with the specified name.
     *
     * @param name Name of column in the result set.
     * @return The ordinal position of the column.
     */
    public native int
            getOrdinal(java.lang.String name)
            throws ULjException;

    /**
     * Get metadata for the result set.
     *
     * @return The ResultSetMetaData object.
     */
    public ResultSetMetadata
            getResultSetMetadata()
            throws ULjException {
        verifyObjectAlive();
        JniResultSetMetadata md = _metadata;
        if (md == null) {
            md = new JniResultSetMetadata(this);
            _metadata = md;
        }
        return md;
    }

    /**
     * Returns the size of the byte representation of the data type (in case of binary, this will
     * be the length of the column).
     *
     * @param column Ordinal position of column in the result set.
     * @return The size of the column value.
     */
    public native int
            getSize(int column)
            throws ULjException;

    /**
     * Returns the size of the byte representation of the data type (in case of binary, this will
     * be the length of the column).
     *
     * @param columnName Name of column in the result set.
     * @return The size of the column value.
     */
    public int
            getSize(java.lang.String columnName)
            throws ULjException {
        return getSize(getOrdinal(columnName));
    }

    /**
     * Get the value of a column in the current row as a Java String.
     *
     * @param column Ordinal position of column in the result set.
     * @return The String value.
     */
    public native String
            getString(int column)
            throws ULjException;

    /**
     * Get the value of a column in the current row as a Java String.
     *
     * @param columnName Name of column in the result set.
     * @return The String value.
     */
    public String
            getString(java.lang.String columnName)
            throws ULjException {
        return getString(getOrdinal(columnName));
    }

    /**
     * Gets the value of a column as a UUIDValue object.
     *
     * @param columnIndex Ordinal position of column in the result set.
     * @return The UUIDValue object.
     */
    public native UUIDValue
            getUUIDValue(int columnIndex)
            throws ULjException;

    /**
     * Gets the value of a column as a UUIDValue object.
     *
     * @param columnName Name of column in the result set.
     * @return The UUIDValue object.
     */
    public UUIDValue
            getUUIDValue(String columnName)
            throws ULjException {
	    return getUUIDValue(getOrdinal(columnName));	    
    }

    /**
     * Returns true if the column value is null.
     *
     * @param column Ordinal position of column in the result set.
     * @return The null indicator.
     */
    public native boolean
            isNull(int column)
            throws ULjException;

    /**
     * Returns true if the column value is null.
     *
     * @param columnName Name of column in the result set.
     * @return The null indicator.
     */
    public boolean
            isNull(java.lang.String columnName)
            throws ULjException {
        return isNull(getOrdinal(columnName));
    }

    /**
     * Move to the next row of the result set.
     *
     * @return True if successful, false if there are no more rows.
     */
    public native boolean
            next()
            throws ULjException;

    /**
     * Move to the previous row of the result set.
     *
     * @return True if successful, false if there are no more rows.
     */
    public native boolean
    	previous()
    	throws ULjException;

    /**
     * Move to the row just before the first row in the result set.
     *
     * @return True if successful, false if there are no rows.
     */
    public native boolean
    	beforeFirst()
    	throws ULjException;

    /**
     * Move to the first row of the result set.
     *
     * @return True if successful, false if there are no rows.
     */
    public native boolean
    	first()
    	throws ULjException;
    
    /**
     * Move to the last row of the result set.
     *
     * @return True if successful, false if there are no rows.
     */
    public native boolean
    	last()
    	throws ULjException;

    /**
     * Move to the row just after the last row in the result set.
     *
     * @return True if successful, false if there are no rows.
     */
    public native boolean
    	afterLast()
    	throws ULjException;

    /**
     * If the integer parameter is positive, move rows positions forward; if
     * negative, move rows positions backward; if zero, do nothing.
     *
     * @param offset Number of rows to move.
     * @return True if successful, false if there are no rows.
     */
    public native boolean
    	relative( int offset )
    	throws ULjException;

    /**
     * Returns the number of rows in the result set, counting up to the
     * specified limit.
     *
     * @param limit Maximum number of rows to count.
     * @return The number of rows in the result set, up to the specified limit
     */
    public native long 
    	getRowCount( long limit )
    	throws ULjException; 

    /* ----------------------- native interface -------------------- */
    // native methods that handle the actual work

    private native int ulcGetColumnCount() throws ULjException;
    private native short ulcGetDomainPrecision( int columnIndex ) throws ULjException;
    private native short ulcGetDomainScale( int columnIndex ) throws ULjException;
    private native short ulcGetDomainSize( int columnIndex ) throws ULjException;
    private native short ulcGetDomainType( int columnIndex ) throws ULjException;
    public native String ulcGetAliasName( int columnIndex ) throws ULjException;
    public native String ulcGetCorrelationName( int columnIndex ) throws ULjException;
    public native String ulcGetQualifiedName( int columnIndex ) throws ULjException;
    public native String ulcGetWrittenName( int columnIndex ) throws ULjException;
    public native String ulcGetTableColumnName( int columnIndex ) throws ULjException;
    public native String ulcGetTableName( int columnIndex ) throws ULjException;
    public native String ulcGetDomainName( int columnIndex ) throws ULjException;
    private native void ulcClose() throws ULjException;
    private native int ulcReadColumnBytes( int columnIndex, byte[] pBuffer,
	    int cchOffset, int cchLength ) throws ULjException;
    private native void ulcGetDate( int column, java.util.Calendar c )
            throws ULjException;

    // private variables
    private JniResultSetMetadata _metadata; // reference to result set metadata
    private JniPreparedStatement _prep_stmt;  // reference to the statement that created us
}
