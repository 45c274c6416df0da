package com.welredex.ultralitej16;

/**															
* Configuration control for file-based databases.			
* It contains variables that are used in configuring and opening a 
* file-based J2ME database, or a BlackBerry database that is of type 
* FILE.														
* 															
* <p> All the configuration parameters for a personal store are encapsulated 
* in a ConfigFileME object. 
* A single ConfigFileME object is used by a connection.
*
*/
public interface ConfigFileME extends ConfigPersistent {

}
