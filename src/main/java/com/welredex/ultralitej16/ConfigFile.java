/*
 * Adds no members; it only gives ConfigPersistent a distinct type, which createConfigurationFile
 * returns.
 */
package com.welredex.ultralitej16;

public interface ConfigFile extends ConfigPersistent {

}
