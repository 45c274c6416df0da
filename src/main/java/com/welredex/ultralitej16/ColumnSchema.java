/*
 * Byte codes naming how a column gets its default value: none, auto-increment, global
 * auto-increment, current date, time or timestamp, unique ID, constant, UTC timestamp or auto file
 * name.
 */
package com.welredex.ultralitej16;

public interface ColumnSchema {

	public static byte COLUMN_DEFAULT_NONE = 0;
	public static byte COLUMN_DEFAULT_AUTOINC = 1;
	public static byte COLUMN_DEFAULT_GLOBAL_AUTOINC = 2;
	public static byte COLUMN_DEFAULT_CURRENT_DATE = 3;
	public static byte COLUMN_DEFAULT_CURRENT_TIME = 4;
	public static byte COLUMN_DEFAULT_CURRENT_TIMESTAMP = 5;
	public static byte COLUMN_DEFAULT_UNIQUE_ID = 6;
	/**
	 * The codes run from 0 to 9 with no gaps and no repeats, so one byte identifies each kind.
	 */
	public static byte COLUMN_DEFAULT_CONSTANT = 7;
	public static byte COLUMN_DEFAULT_CURRENT_UTC_TIMESTAMP = 8;
	public static byte COLUMN_DEFAULT_AUTOFILENAME = 9;

}
