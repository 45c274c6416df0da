/*
 * Base settings shared by every configuration: page size, database name and password. Each setter
 * returns a Configuration and may throw ULjException.
 */
package com.welredex.ultralitej16;

public interface Configuration {

	public int getPageSize();
	public Configuration setPageSize(int pageSize) throws ULjException;
	public String getDatabaseName();
	public Configuration setDatabaseName(String databaseName) throws ULjException;
	public Configuration setPassword(String password) throws ULjException;
	
}
