/*
 * Supplies a dotted version string built once from the four numeric build constants below.
 */
package com.welredex.ml16.uljprotocol;

class VersionNumber
{
	static String getVersionNumber()
	{  return VERSION_STRING;  }

	// The version of the file
	public static final int ASA_MAJOR = 16;
	public static final int ASA_MINOR = 0;
	public static final int ASA_PATCH = 0;
	public static final int BLD_NUM = 1324;

	/**
	 * Joins major, minor, patch and build as 16.0.0.1324 when the class is initialized.
	 */
	private static String VERSION_STRING = ASA_MAJOR + "." +
			ASA_MINOR + "." +
			ASA_PATCH + "." +
			BLD_NUM;

}
