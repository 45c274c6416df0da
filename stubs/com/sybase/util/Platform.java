// Stand-in for the maker's utility class Platform, which can't be had here: only the member UtMsgs calls.
package com.sybase.util;

public class Platform {
    public static boolean isWindows() {
        return System.getProperty("os.name", "").startsWith("Windows");
    }
}
