/*
 * Holds only a compile-time false flag, so any block guarded by `FailPoint.on` is dropped as a
 * constant-false condition.
 */
package com.welredex.ml16.uljclient.sync;

public class FailPoint
{
    /**
     *  The <b>on</b> static is true in a debug build and false
     *  otherwise. In the retail build, conditionals such as
     *  <code>if (FailPoint.on) {...}</code> are dropped from
     *  the output code.
    */
    public static final boolean on       = false;

}
