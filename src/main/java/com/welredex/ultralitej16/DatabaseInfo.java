package com.welredex.ultralitej16;

public interface DatabaseInfo {
	/**
	 *  Get the database format version of this database.
	 */
	public int getDbFormat();
	/**
	 * Gets the page size for this database.
	 */
	public int getPageSize();
	/**
	 * Gets the total number of bytes in this database.
	 */
	public int getDbSize();
	/**
	 * The logical log file size in bytes
	 */
	public int getLogSize();
	/**
	 * The number of page reads
	 */
	public int getPageReads();
	/**
	 * the number of page writes
	 */
	public int getPageWrites();
	/**
	 * the current UltraLiteJ engine's version
	 */
	public String getRelease();
	/**
	 * The number of transactions that have been committed.
	 */
	public int getCommitCount ();
	/**
	 * Gets the number of rows marked to upload when the next synchronization
	 * occurs.
	 */
	public int getNumberRowsToUpload ();
}
