package com.welredex.ultralitej16;

/**															
* Configuration control for object store databases.			
* It contains variables that are used in configuring and opening an 
* object-store-based database.							
*															
* <p> All the configuration parameters for a personal store are encapsulated 
* in a ConfigObjectStore object. 
* A single ConfigObjectStore object is used by a connection.
* 
*/
public interface ConfigObjectStore extends ConfigPersistent {

}
