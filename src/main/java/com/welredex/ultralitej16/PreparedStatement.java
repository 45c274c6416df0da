/*
 * Binds parameters to a prepared SQL statement and runs it. Each value can be bound by column name
 * or by ordinal through the set overloads. executeQuery returns a ResultSet directly, while
 * execute returns a boolean and leaves hasResultSet, getResultSet and getUpdateCount to read the
 * outcome. Large values can be written through blob output streams and clob writers. getPlan and
 * getPlanTree describe the plan, and close ends the statement.
 */
package com.welredex.ultralitej16;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;

public interface PreparedStatement {

	public ResultSet executeQuery() throws ULjException;
	public String getPlanTree() throws ULjException;
	public String getPlan() throws ULjException;
	public boolean execute() throws ULjException;
	public int getUpdateCount() throws ULjException;
	public boolean hasResultSet() throws ULjException;
	public ResultSet getResultSet() throws ULjException;
	public void close() throws ULjException;
	public int getOrdinal(String name) throws ULjException;
	/**
	 * The stream and writer give a way to write binary or character data piece by piece, instead
	 * of passing a whole byte[] or String to set.
	 */
	public OutputStream getBlobOutputStream(String name) throws ULjException;
	public OutputStream getBlobOutputStream(int index) throws ULjException;
	public Writer getClobWriter(String name) throws ULjException;
	public Writer getClobWriter(int index) throws ULjException;


	/**
	 * Each name overload here has an ordinal twin below taking the same value type. getOrdinal
	 * converts a name to its ordinal.
	 */
	public void set(String name, float value) throws ULjException;
	public void set(String name, byte[] value) throws ULjException;
	public void set(String name, double value) throws ULjException;
	public void set(String name, boolean value) throws ULjException;
	public void set(String name, int value) throws ULjException;
	public void set(String name, long value) throws ULjException;
	public void set(String name, String value) throws ULjException;
	public void set(String name, DecimalNumber value) throws ULjException;
	public void set(String name, Date value) throws ULjException;

	/**
	 * setNull is the only way to bind SQL NULL to a float, double, boolean, int or long parameter,
	 * because those primitive overloads cannot take null.
	 */
	public void setNull(String name) throws ULjException;

	public void set(int ordinal, float value) throws ULjException;
	public void set(int ordinal, byte[] value) throws ULjException;
	public void set(int ordinal, double value) throws ULjException;
	public void set(int ordinal, boolean value) throws ULjException;
	public void set(int ordinal, int value) throws ULjException;
	public void set(int ordinal, long value) throws ULjException;
	public void set(int ordinal, String value) throws ULjException;
	public void set(int ordinal, DecimalNumber value) throws ULjException;
	public void set(int ordinal, Date value) throws ULjException;
	
	/**
	 * The UUID overloads call their int parameter index rather than ordinal, and are declared
	 * apart from the other ordinal setters.
	 */
	public void set(int index, UUIDValue value) throws ULjException;
	public void set(String name, UUIDValue value) throws ULjException;

	public void setNull(int ordinal) throws ULjException;
	
}
