// Stand-in for the maker's Windows helper Win32Util, which can't be had here: only the members UtMsgs calls,
// answered from this JVM's console and platform charsets.
package com.sybase.util.win32;

import com.sybase.util.Platform;

import java.io.Console;
import java.nio.charset.Charset;

public class Win32Util {
    public static boolean isInstalled() {
        return Platform.isWindows();
    }

    public static int getConsoleCodePage() {
        Console console = System.console();
        return codePage(console != null ? console.charset().name() : null);
    }

    public static int getANSICodePage() {
        return codePage(System.getProperty("native.encoding", Charset.defaultCharset().name()));
    }

    // The number in a Windows charset name: windows-1252, IBM437, x-mswin-936, MS932, Cp850.
    private static int codePage(String charset) {
        if ("GBK".equalsIgnoreCase(charset))
            return 936;
        if ("windows-31j".equalsIgnoreCase(charset) || "Shift_JIS".equalsIgnoreCase(charset))
            return 932;
        String digits = charset == null ? "" : charset.replaceAll("^\\D*(\\d+)\\D*$", "$1");
        return digits.matches("\\d+") ? Integer.parseInt(digits) : 0;
    }
}
