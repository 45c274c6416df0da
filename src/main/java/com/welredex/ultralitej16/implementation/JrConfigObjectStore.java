package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ConfigObjectStore;
import com.welredex.ultralitej16.ULjException;

/**
* BlackBerry implementation of ConfigObjectStore.
*/
public class JrConfigObjectStore extends JrConfigPersistent implements ConfigObjectStore
{
	/**
	* Constructor for the given store name. All other functions are in base class.
	*/
	public JrConfigObjectStore(String storeName) throws ULjException
	{
	}

	public final native PhysicalStore createStore() throws ULjException; 
	
}
