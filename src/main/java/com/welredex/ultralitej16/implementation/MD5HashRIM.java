package com.welredex.ultralitej16.implementation;

import net.rim.device.api.crypto.MD5Digest;

/**
* BlackBerry implementation of MD5Hash.
*/
final class MD5HashRIM extends MD5Hash
{
	/**
	* Constructor
	*/
	MD5HashRIM()
	{
	}

	/**
	* Do final output and return the digest.
	*/
	native byte[] digest();

	native void update(byte[] input, int offset, int length);


	// fields
	private MD5Digest _md5;
}
