package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ConfigNonPersistent;
import com.welredex.ultralitej16.ULjException;

/**
  * The JrConfigNonPersistent class specifies a Ultra Lite database which will not be
  * persistent. A name must be supplied which identifies the database.
**/
public final class JrConfigNonPersistent extends JrConfiguration implements ConfigNonPersistent
{
  public JrConfigNonPersistent(String identifier) throws ULjException
    {
      _page_size = 1024;
      setDatabaseName(identifier);
    }

  final JrConnection connectDatabase() throws ULjException
    {
      JrConnection connection = null;
      JrDatabase db = DbMgr.getActiveDatabase(getDatabaseName());
      if (db != null)
        {
          connection = new JrConnection(db);
        }
      return connection;
    }

  final DbPersistence createNewPersistence()
    {
      return new NonPersist();
    }
}
