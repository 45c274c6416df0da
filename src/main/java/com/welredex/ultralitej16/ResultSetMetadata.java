package com.welredex.ultralitej16;

public interface ResultSetMetadata {
	/**
	 * Get the alias name for this column.
	 */
	public String getAliasName(int ordinal) throws ULjException;
	/**
	 * Get the qualified name of the column.
	 */
	public String getQualifiedName(int ordinal) throws ULjException;
	/**
	 * Get the number of columns in this result set.
	 */
	public int getColumnCount() throws ULjException;
	/**
	 * Get the domain type identifier for this column, e.g.
	 * <code>Domain.BINARY</code>. Then pick the appropriate get function on
	 * <code>ResultSet</code>.
	 */
	public short getDomainType(int ordinal) throws ULjException;
	/**
	 * Get the domain name for this column.
	 */
	public String getDomainName(int ordinal) throws ULjException;
	/**
	 * Get the declared size of this column.
	 */
	public int getDomainSize(int ordinal) throws ULjException;
	/**
	 * Get the precision of this column if numeric.
	 */
	public int getDomainPrecision(int ordinal) throws ULjException;
	/**
	 * Get the number of digits after the decimal place.
	 */
	public int getDomainScale(int ordinal) throws ULjException;
	/**
	 * Get the correlation name for this column.
	 */
	public String getCorrelationName(int ordinal) throws ULjException;
	/**
	 * Get the writable name referring to this column. For example, the name
	 * referring to this column in statements to UPDATE or INSERT into this
	 * column.
	 */
	public String getWrittenName(int ordinal) throws ULjException;
	/**
	 * Get the column name as defined in the table.
	 */
	public String getTableColumnName(int ordinal) throws ULjException;
	/**
	 * Get the name of the table where this column is defined.
	 */
	public String getTableName(int ordinal) throws ULjException;
}
