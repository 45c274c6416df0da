package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ConfigFile;
import com.welredex.ultralitej16.ULjException;

/**
  * ConfigFile specifies the filename for the Ultra Lite database file.
**/
public final class JrConfigFile
  extends JrConfigPersistent
  implements ConfigFile
{
  /**
    * Uses the default database file name "reposit.ulj".
   **/
  JrConfigFile() throws ULjException
    {
      this("reposit.ulj");
    }

  /**
    * Constructor for a database as a file.
    * @exception ULjException passes through exceptions from Configuration.setDatabaseName().
    * @param isFileName	is name of database file
   **/
  public JrConfigFile(String isFileName) throws ULjException
    {
      setDatabaseName(isFileName);
    }

  PhysicalStore createStore()
    { return new PsFileStore(_page_size); }
}
