package com.welredex.ultralitej16.support;

import com.sybase.util.Platform;
import com.sybase.util.win32.Win32Util;

import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.text.MessageFormat;
import java.util.ListResourceBundle;
import java.util.ResourceBundle;

public class UtMsgs {
    static ListResourceBundle _resources;


    //
    // To correct the encoding of the stdout stderr
    //
    public static void correctSTDIOStreamEncoding() {
        // For non-Windows platform, no change needs to be made.
        if (!Platform.isWindows())
            return;

        // If there is no console, then no corrections need to be made.
        if (System.console() == null)
            return;

        // If Windows API do not exist, wherin Win32Util is used, no changes can be made.
        if (!Win32Util.isInstalled())
            return;

        // Get the Windows Console and ANSI Code Page Indentifiers.
        int cCodePage = Win32Util.getConsoleCodePage();
        int aCodePage = Win32Util.getANSICodePage();
        // Get the "file.encoding" system property value.
        String sEncoding = System.getProperty("file.encoding");
        String eCodePage;

        // 936 and 932 are code page identifiers for SC and JC; we need convert them to MS936 or MS932
        if (cCodePage == 936)
            eCodePage = "MS936";
        else if (cCodePage == 932)
            eCodePage = "MS932";
        else
            eCodePage = "Cp" + cCodePage;

        // If it is equal we are good, nothing to do
        if (eCodePage.equals(sEncoding) && aCodePage == cCodePage)
            return;

        try {
            System.setOut(new PrintStream(System.out, true, eCodePage));
            System.setErr(new PrintStream(System.err, true, eCodePage));

        } catch (UnsupportedEncodingException uee) { }
    }


    //
    // Get the string with the given identifier
    //
    public static String getText(String identifier) {
        if (_resources == null) {
            _resources = (ListResourceBundle) ResourceBundle.getBundle("com.welredex.ultralitej16.support.UtMsgsBundle");
        }
        return _resources.getString(identifier);
    }
    
    public static String getErrorMessage(int errno, String p1, String p2) {
        String errorString = Integer.toString(errno);

        try {
            String formatString = getText(errorString);
            if (formatString != null) {
                Object args[] = {Integer.valueOf(errno), p1, p2};
                return (MessageFormat.format(formatString, args));
            } else {
                return (new StringBuffer("ERROR ").append(errorString).toString());
            }
        } catch (Exception e) {
        }
        return (new StringBuffer("ERROR ").append(errorString).toString());
    }
    
    //
    // Get the non-error message string
    //
    public static String getMessage(String msgId, String p1, String p2) {
        try {
            String formatString = getText(msgId);
            if (formatString != null) {
                return MessageFormat.format(formatString, p1, p2);
            } else {
                return "ERROR NO STRING FOR " + msgId;
            }
        } catch (Exception e) {
        }
        return null;
    }
}
