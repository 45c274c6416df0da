package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ConfigPersistent;
import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

/**
  * This class provides the basis for the persistent classes: ConfigFile.
**/
abstract class JrConfigPersistent extends JrConfiguration implements ConfigPersistent
{
  //  Instance fields
  private int _cache_size;
  protected boolean _lazy_load_indexes;
  protected boolean _shadow_paging;
  protected boolean _write_at_end;

  protected EncryptionControl _encryption;
  protected String _database_key;

  protected int _row_score_flush_size;
  protected int _row_maximum_threshold;
  protected byte _encryption_type;

  static final byte ENCRYPTION_NONE = 0;
  static final byte ENCRYPTION_OBFUSCATE = 1;
  static final byte ENCRYPTION_AES_DB = 2;

  /**
    * JrConfigPersistent is called only from the constructor of a derived class.
    * It initializes the page size, cache size and other members to default values.
   **/
  JrConfigPersistent()
    {
      _page_size = 1024;
      _cache_size = 20480;

      _shadow_paging = true;
      _row_maximum_threshold = 50000;

      _encryption = null;
      _encryption_type = 0;
    }

  final JrConnection connectDatabase() throws ULjException
    {
      setupEncryption();
      PhysicalStore store = createPhysicalStore();
      JrDatabase db = DbMgr.getActiveDatabase(store.getDBName());
      JrConnection connection;
      if (db == null)
        connection = createOldPersistence(store).connectDatabase(this);
      else
        {
          connection = new JrConnection((PsDatabase)db);
        }
      return connection;
    }

  /*
   * Creates a new database store and returns its persistence handler.
   */
  DbPersistence createNewPersistence() throws ULjException
    {
      PhysicalStore nStore = createPhysicalStore();
      // Creating the store deletes the file, so an active database is refused first.
      if (DbMgr.getActiveDatabase(nStore.getDBName()) != null)
        JrException.throwException(-664); // Database already active
      nStore.create();
      return createPersistence(getConfigurationDatabaseType(), nStore);
    }

  /*
   * This method connects to an old database, returning the persistence handler.
   */
  final DbPersistence createOldPersistence(PhysicalStore oStore)
      throws ULjException
    {
      oStore.open();
      try
        {
          byte[] page0 = new byte[128];
          byte oldVersion = PsPersist.getTypeAndPageSize(oStore, this, page0);

          switch (oldVersion)
            {
              case 1:
                {
                  _shadow_paging = true;
                  _write_at_end = false;
                }
                break;
              case 2:
                {
                  _shadow_paging = false;
                  _write_at_end = false;
                }
                break;
              case 3:
                {
                  _shadow_paging = false;
                  _write_at_end = true;
                }
                break;
              default: JrException.throwException(
                               -1006, getDatabaseName());
            }

          PsPersist persist
            = (PsPersist)createPersistence(oldVersion, oStore);
          persist.createStorePage0(this, page0);
          return persist;
        }
      catch (ULjException ex)
        {
          oStore.close();
          throw ex;
        }
    }

  private DbPersistence createPersistence(byte type_byte, PhysicalStore store)
    {
      if (_write_at_end == true)
        {
          _lazy_load_indexes = false;
          _row_score_flush_size = 0;
          _row_maximum_threshold = 0;
        }
      else if (_row_score_flush_size > 0)
        {
          // force Lazy Load Indexes
          _lazy_load_indexes = true;
        }

      PsPersist ret_value;
      switch (type_byte)
        {
          case 1:
            {
              ret_value = new PsPersistShadow(store);
            }
            break;
          case 2:
            {
              ret_value = new PsPersistNoShadow(store);
            }
            break;
          default:
            {
              ret_value = new PsPersistAtEnd(store);
            }
            break;
        }
      return ret_value;
    }

  private PhysicalStore createPhysicalStore() throws ULjException
    {
      PhysicalStore store = createStore();
      store.setDbName( store.getCanonicalName( getDatabaseName() ) );
      return store;
    }

  abstract PhysicalStore createStore() throws ULjException;

  private byte getConfigurationDatabaseType()
    {
      byte return_value = 1;
      if (_shadow_paging == false)
        {
          if (_write_at_end == true)
            return_value = 3;
          else
            return_value = 2;
        }
      return return_value;
    }

  /**
    * Instructs encryption to use AES-based encryption.
   **/
  public final void enableAesDBEncryption()
    {
      _encryption_type = ENCRYPTION_AES_DB;
    }

  /**
    * Instructs encryption to use obfuscation, a form of very simple encryption.
   **/
  public final void enableObfuscation()
    {
      _encryption_type = ENCRYPTION_OBFUSCATE;
    }

  /*
   * Is the database encrypted, and if so, what kind?
   */
  public final byte getEncryptionType()
    {
      return _encryption_type;
    }

  /**
    * Same as {@link #getEncryptionKey()}.
   **/
  public final String getDatabaseKey()
    {
      return _database_key;
    }

  /**
    * Get key for encryption.
    * The default is null, ie no key is set.
   **/
  public final String getEncryptionKey()
    {
      return _database_key;
    }

  /**
    * Same as {@link #setEncryptionKey(String)}.
   **/
  public final void setDatabaseKey(String database_key)
    {
      _database_key = database_key;
    }

  /** 
    * Set key for encryption, used when AES encryption has been enabled
    * using {@link #enableAesDBEncryption()}.
   **/
  public final void setEncryptionKey(String key)
    {
      _database_key = key;
    }

  final EncryptionControl getEncryption()
    {
      return _encryption;
    }

  /**
    * Checks the key against the encryption type and initializes the
    * encryption engine, creating a default one if none was set.
   **/
  final void setupEncryption() throws ULjException
    {
      if (_encryption_type == ENCRYPTION_NONE)
        {
          if (_encryption == null)
            {
              if (_database_key != null)
                JrException.throwException(-1143);
            }
        }
      else if (_encryption_type == ENCRYPTION_OBFUSCATE)
        {
          if (_database_key != null)
            JrException.throwException(-1143);
        }
     else
        {
          if (_database_key == null)
            JrException.throwException(-840);
        }

      if (null != _encryption)
        {
          _encryption.initialize(_database_key);
        }
      else //create a default encryption engine
        {
          if (_encryption_type == ENCRYPTION_AES_DB)
            {
              EncryptionControl new_encryption = new J2SEEncryption();
              new_encryption.initialize(_database_key);
              _encryption = new_encryption;
            }
          else if (_encryption_type == ENCRYPTION_OBFUSCATE)
            {
              EncryptionControl obf_encryption = new Obfuscation();
              obf_encryption.initialize("5ZQIddEa");
              _encryption = obf_encryption;
            }
        }
    }

  /**
    * Returns the size of the cache in bytes.
   **/
  public final int getCacheSize()
    {
      return _cache_size;
    }

  /*
   * Returns true if configured to lazy load indexes.  If configured to write
   * at end, false is always returned regardless of the configuration flag.
   */
  public final boolean getLazyLoadIndexes()
    {
      if (_write_at_end == true)
        return false;
      return _lazy_load_indexes;
    }

  public final int getRowScoreMaximum()
    {
      return _row_maximum_threshold;
    }

  public final int getRowScoreFlushSize()
    {
      return _row_score_flush_size;
    }

  /*
   * Returns true if configured to use shadow paging
   */
  public final boolean hasShadowPaging()
    {
      return _shadow_paging;
    }

  /**
    * Sets the cache size in bytes. The default cache size is 20KB.
    * <P>
    * This setting may not be changed while a connection is using the configuration.
   **/
  public final ConfigPersistent setCacheSize(int cache_size) throws ULjException
    {
      verifyNoConnection();
      _cache_size = cache_size;
      return this;
    }

  /**
    * Sets the encryption engine to be used to encrypt and decrypt the database.
    *
    * @param encryption specifies an EncryptionControl class which controls the encryption and
    * decryption of database pages.
    * @return the reference to this object
   **/
  public final ConfigPersistent setEncryption(EncryptionControl encryption)
    throws ULjException
    {
      verifyNoConnection();
      _encryption = encryption;
      return this;
    }

  /**
    * Sets lazy index loading. Setting it to false also sets the row score
    * flush size to zero.
    */
  public final ConfigPersistent setLazyLoadIndexes(boolean do_lazy_load)
    throws ULjException
    {
      verifyNoConnection();
      _lazy_load_indexes = do_lazy_load;

      //Row Score Size cannot be specified if not lazy_load_indexes.
      if (do_lazy_load == false)
        _row_score_flush_size = 0;
      return this;
    }

  public final ConfigPersistent setRowScoreMaximum(int max_row_score)
    throws ULjException
    {
      verifyNoConnection();
      _row_maximum_threshold = max_row_score;
      return this;
    }

  /**
    * Sets the row score flush size. A size greater than zero also turns on
    * lazy index loading.
   **/
  public final ConfigPersistent setRowScoreFlushSize(int flush_size)
    throws ULjException
    {
      verifyNoConnection();
      _row_score_flush_size = flush_size;

      //Force Lazy Load Indexes
      if (flush_size > 0)
        _lazy_load_indexes = true;

      return this;
    }

  /**
    * If the param is true, then the database will use shadow paging. This is the default.
    *
    * @param shadow_paging  true for shadow paging, false for no shadow paging
    * @see  #setWriteAtEnd
   **/
  public final ConfigPersistent setShadowPaging(boolean shadow_paging)
    throws ULjException
    {
      verifyNoConnection();
      _shadow_paging = shadow_paging;
      return this;
    }

  /**
    * Sets write at end for the database. Write at end is used only when
    * shadow paging is off.
    *
    * @param writeAtEnd true for write at end, false for not write at end
   **/
  public final ConfigPersistent setWriteAtEnd(boolean writeAtEnd)
    throws ULjException
    {
      verifyNoConnection();
      _write_at_end = writeAtEnd;
      return this;
    }

  final public boolean writeAtEnd()
    { return (_write_at_end); }
}
