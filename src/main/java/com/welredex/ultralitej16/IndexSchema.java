/*
 * Byte constants for index sort order and index kind flags.
 */
package com.welredex.ultralitej16;

public interface IndexSchema {

	public static byte ASCENDING = 0;
	public static byte DESCENDING = 1;
	/**
	 * UNIQUE_KEY through PRIMARY_INDEX are distinct bits (1, 2, 4 and 8), so they can be combined
	 * with OR.
	 */
	public static byte UNIQUE_KEY = 1;
	public static byte UNIQUE_INDEX = 2;
	public static byte PERSISTENT = 4;
	public static byte PRIMARY_INDEX = 8;

}
