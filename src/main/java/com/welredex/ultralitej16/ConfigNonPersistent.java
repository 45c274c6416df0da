/*
 * Adds no members; it only gives Configuration a distinct type, which
 * createConfigurationNonPersistent returns.
 */
package com.welredex.ultralitej16;

public interface ConfigNonPersistent extends Configuration {

}
