package com.welredex.ultralitejni16.implementation;

/* 
* We keep track of the version number with the following constants.
*/
class VersionNumber
{
  public static final int ASA_MAJOR = 16;
  public static final int ASA_MINOR = 0;
  public static final int ASA_PATCH = 0;
  public static final int BLD_NUM   = 1324;

  private static String VERSION_STRING = "16.0.0.1324";
  
  static String getVersionNumber()
  {
	return VERSION_STRING;
  }
}
