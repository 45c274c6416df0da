/*
 * Extends the base configuration with cache size, row score limits, lazy index loading, keys and
 * encryption choices.
 */
package com.welredex.ultralitej16;

public interface ConfigPersistent extends Configuration {

	public int getCacheSize();
	public ConfigPersistent setCacheSize(int cacheSize) throws ULjException;

	public ConfigPersistent setRowScoreMaximum(int size) throws ULjException;
	public int getRowScoreMaximum();
	public ConfigPersistent setRowScoreFlushSize(int size) throws ULjException;
	public int getRowScoreFlushSize();

	public ConfigPersistent setLazyLoadIndexes(boolean setting) throws ULjException;
	public boolean getLazyLoadIndexes();

	/**
	 * Unlike the other setters here, the key setters return void and declare no ULjException, so
	 * they cannot be chained.
	 */
	public void setEncryptionKey(String encryptionKey);
	public String getEncryptionKey();
	public void setDatabaseKey(String databaseKey) ;
	public String getDatabaseKey();
	public void enableObfuscation();
	public void enableAesDBEncryption();
	/**
	 * Takes the same EncryptionControl type that importDatabaseFile accepts.
	 */
	public ConfigPersistent setEncryption(EncryptionControl encryptionControl) throws ULjException;
	public boolean hasShadowPaging();
}
