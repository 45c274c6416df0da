/*
 * Handle to an open database. It prepares statements, commits or rolls back, reads and sets
 * options and properties, synchronizes, and creates UUID and decimal value objects.
 * DatabaseManager.connect and createDatabase return it, and getState reports one of the two state
 * codes below. Properties and options are named by the string constants declared here, and their
 * values are passed and returned as strings.
 */
package com.welredex.ultralitej16;

import java.util.Date;

public interface Connection {
	
	/**
	 * These are the two values getState returns as a byte.
	 */
	public static final byte NOT_CONNECTED = 0;
	public static final byte CONNECTED = 1;

	/**
	 * These are property names for getDatabaseProperty, which is read-only here: there is no
	 * matching setter.
	 */
	public static final String PROPERTY_DATABASE_NAME="database_name";
	public static final String PROPERTY_PAGE_SIZE="page_size";

	/**
	 * These are option names for getOption and setOption. Note that OPTION_MAX_HASH_SIZE uses
	 * mixed case, unlike the other snake_case names.
	 */
	public static final String OPTION_DATABASE_ID="global_database_id";
	public static final String OPTION_DATE_FORMAT="date_format";
	public static final String OPTION_DATE_ORDER="date_order";
	public static final String OPTION_NEAREST_CENTURY="nearest_century";
	public static final String OPTION_PRECISION="precision";
	public static final String OPTION_SCALE="scale";
	public static final String OPTION_TIME_FORMAT="time_format";
	public static final String OPTION_TIMESTAMP_FORMAT="timestamp_format";
	public static final String OPTION_TIMESTAMP_WITH_TIME_ZONE_FORMAT="timestamp_with_time_zone_format";
	public static final String OPTION_TIMESTAMP_INCREMENT="timestamp_increment";
	public static final String OPTION_MAX_HASH_SIZE="MaxHashSize";
	public static final String OPTION_ML_REMOTE_ID="ml_remote_id";
	public static final String OPTION_BLOB_FILE_BASE_DIR="blob_file_base_dir";
	public static final String OPTION_ML_SERVER_VERSION="ml_server_protocol_version";

	/**
	 * SYNC_ALL is null, so code comparing a publication name against it must use == rather than
	 * equals, and a null argument cannot be told apart from SYNC_ALL.
	 */
	public static final String SYNC_ALL=null;
	public static final String SYNC_ALL_PUBS = "*";
	public static final String SYNC_ALL_DB_PUB_NAME = "ul_no_pub";
	
	public int getDatabaseId() throws ULjException;
	public void setDatabaseId(int value) throws ULjException;
	public void emergencyShutdown() throws ULjException;
	public PreparedStatement prepareStatement(String sql) throws ULjException;
	public void release() throws ULjException;
	public void dropDatabase() throws ULjException;
	public void changeEncryptionKey(String encryptionKey) throws ULjException;
	public void commit() throws ULjException;
	public void rollback() throws ULjException;
	public void synchronize(SyncParms syncParms) throws ULjException;
	public void setSyncObserver(SyncObserver syncObserver);
	public SyncObserver getSyncObserver();
	/**
	 * The second overload takes an extra int stream type. The first leaves the stream type out.
	 */
	public SyncParms createSyncParms(String userName, String version)
			throws ULjException;
	public SyncParms createSyncParms(int streamType,
			String userName, String version) throws ULjException;
	public byte getState() throws ULjException;

	public DatabaseInfo getDatabaseInfo() throws ULjException;
	/**
	 * Returns a property value from this connection's database, for example
	 * PROPERTY_DATABASE_NAME or PROPERTY_PAGE_SIZE.
	 * @param propertyName the property to be returned
	 * @throws ULjException on error raised by the engine
	 * @return the String value of the requested property
	 */
	public String getDatabaseProperty(String propertyName) throws ULjException;

	/**
	 * Unlike most members here, getLastIdentity declares no ULjException, and it returns a long.
	 */
	public long getLastIdentity();
	
	public String getOption(String optionName) throws ULjException;
	public void setOption(String optionName, String value) throws ULjException;
	public boolean isSynchronizationDeleteDisabled();

	public UUIDValue createUUIDValue() throws ULjException;
	public DecimalNumber createDecimalNumber(int precision, int scale)  throws ULjException;
	/**
	 * This form also supplies an initial value as a string, in the same form DecimalNumber.set
	 * takes.
	 */
	public DecimalNumber createDecimalNumber(final int precision, final int scale, final String value)  throws ULjException;
	public SyncResult getSyncResult ();

	public void resetLastDownloadTime(final String publication) throws ULjException;
	public Date getLastDownloadTime(final String publication) throws ULjException;

}
