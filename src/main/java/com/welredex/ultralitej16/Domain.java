/*
 * Short codes for column data types, as returned by ResultSetMetadata.getDomainType.
 */
package com.welredex.ultralitej16;

public interface Domain {

	/**
	 * The codes are not contiguous: 7, 8, 15, 18, 25, 27 and 28 are unused. ST_GEOMETRY,
	 * LONGBINARYFILE and TIMESTAMP_ZONE are declared out of numeric order.
	 */
	public static short SHORT = 1;
	public static short INTEGER = 2;
	public static short NUMERIC = 3;
	public static short REAL = 4;
	public static short DOUBLE = 5;
	public static short DATE = 6;
	public static short VARCHAR = 9;
	public static short LONGVARCHAR = 10;
	public static short BINARY = 11;
	public static short LONGBINARY = 12;
	public static short TIMESTAMP = 13;
	public static short TIME = 14;
	public static short TINY = 19;
	public static short BIG = 20;
	public static short UNSIGNED_INTEGER = 21;
	public static short UNSIGNED_SHORT = 22;
	public static short UNSIGNED_BIG = 23;
	public static short BIT = 24;
	public static short UUID = 29;
	public static short ST_GEOMETRY = 16;
	public static short LONGBINARYFILE = 17;
	public static short TIMESTAMP_ZONE = 26;

	/**
	 * DOMAIN_MAX is 30, one above the largest code, UUID at 29, so an array of length 30 can be
	 * indexed by every code.
	 */
	public static short DOMAIN_MAX = 30;

}
