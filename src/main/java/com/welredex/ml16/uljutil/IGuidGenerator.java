/*
 * Contract for producing a unique id string; generation may throw IOException.
 */
package com.welredex.ml16.uljutil;

import java.io.IOException;

public interface IGuidGenerator {
    public String  generateUniqueId() throws IOException;
}
