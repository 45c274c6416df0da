/*
 * A cursor over query rows. next and previous move it, and the getters read columns of the current
 * row by name or by ordinal. getResultSetMetadata describes the columns, and getOrdinal turns a
 * name into an ordinal. Blob and clob columns can be read as streams, and getSize gives a column's
 * size.
 */
package com.welredex.ultralitej16;

import java.io.InputStream;
import java.io.Reader;
import java.util.Date;

public interface ResultSet {

	public ResultSetMetadata getResultSetMetadata() throws ULjException;
	/**
	 * Because both directions are offered, the cursor can move back as well as forward.
	 */
	public boolean next() throws ULjException;
	public boolean previous() throws ULjException;
	public void close() throws ULjException;
	public int getOrdinal(String name) throws ULjException;
	public int getSize(String name) throws ULjException;
	public int getSize(int ordinal) throws ULjException;
	public InputStream getBlobInputStream(String name) throws ULjException;
	public InputStream getBlobInputStream(int ordinal) throws ULjException;
	public Reader getClobReader(String name) throws ULjException;
	public Reader getClobReader(int ordinal) throws ULjException;
	

	/**
	 * Call isNull to tell SQL NULL from a value, because primitive getters such as getInt and
	 * getBoolean cannot return null.
	 */
	public boolean isNull(String name) throws ULjException;
	public boolean getBoolean(String name) throws ULjException;
	public byte[] getBytes(String name) throws ULjException;
	public Date getDate(String name) throws ULjException;
	public DecimalNumber getDecimalNumber(String name) throws ULjException;
	public double getDouble(String name) throws ULjException;
	public float getFloat(String name) throws ULjException;
	public int getInt(String name) throws ULjException;
	public long getLong(String name) throws ULjException;
	public String getString(String name) throws ULjException;
	public UUIDValue getUUIDValue(String name) throws ULjException;



	/**
	 * The ordinal getters mirror the eleven name getters above one for one, with the same return
	 * types.
	 */
	public boolean isNull(int ordinal) throws ULjException;
	public boolean getBoolean(int ordinal) throws ULjException;
	public byte[] getBytes(int ordinal) throws ULjException;
	public Date getDate(int ordinal) throws ULjException;
	public DecimalNumber getDecimalNumber(int ordinal) throws ULjException;
	public double getDouble(int ordinal) throws ULjException;
	public float getFloat(int ordinal) throws ULjException;
	public int getInt(int ordinal) throws ULjException;
	public long getLong(int ordinal) throws ULjException;
	public String getString(int ordinal) throws ULjException;
	public UUIDValue getUUIDValue(int ordinal) throws ULjException;

}
