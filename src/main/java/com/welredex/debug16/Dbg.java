/*
 * Supplies debug hooks whose bodies are empty in this build. The constant `on` is false, so blocks
 * guarded by it compile to nothing, and `enabled` always returns false. Assertions and the println
 * family discard their arguments. `wassert` forwards to `dbgAssert`, and constructing
 * `AssertionException` calls `trap`. Only `brkOn` does real work: it bumps a shared static counter
 * on every call and prints once the counter equals its argument.
 */
package com.welredex.debug16;

/**
 * An open ended set of various helpful debugging/testing interfaces.  The
 * <code>on</code> static becomes <b>true</b> on the debug build, not on
 * the retail build.  The idea is that a conditional like this:
 *<pre>
 *    if (Dbg.on && x) {
 *    	...
 *    }
 *</pre>
 * generates no code in the retail build because x is known to be false.
 *	<p>
 * See <code>Dbg.println</code> which sends data to
 * to System.out depending on whether a named token in that call is enabled.
 * However the call statement itself generates nothing
 * on the retail build (it is empty). This is helpful because
 * the data supplied to println may be costly to produce.
 *
 * @see com.welredex.debug16.Dbg#println(String, String)
 */

public class Dbg {

        /** The <b>on</b> static is true in a debug build and false
         *  otherwise. In the retail build, conditionals such as
         *  <code>if (Dbg.on) {...}</code> are dropped from
         *  the output code.
         */
    public static 	final 	boolean on       = false;
    private static 	String []_kinds;
    private static 	boolean [] _enabled;
    /**
     * Package-visible call counter. It starts at 0 and only `brkOn` changes it, so it counts every
     * `brkOn` call in the process, whatever argument each call passed.
     */
    static 	int _brkCount;

        /** Specifies that the given condition must be true.
         *  In this build the check does nothing.
         *  A label may be given.
	 *  @param cond the condition
	 *  @param msg the description of the condition
         */

    public static void wassert(boolean cond, String msg) {
	    // Delegating keeps `wassert` and `dbgAssert` as two names for one check, so enabling the
	    // check in `dbgAssert` covers both.
	    dbgAssert (cond, msg);
    }

        /** Specifies that the given condition must be true.
         *  In this build the check does nothing.
         */

    public static void wassert(boolean cond) {
	    dbgAssert (cond);
    }

    /**
     * Unchecked exception for assertion failures. Every construction passes through `trap`, so
     * `trap` is a single hook point for any failure raised this way.
     */
    static class AssertionException extends RuntimeException
    {
	AssertionException(String msg) {
	    super(msg);
	    // `trap` runs after `super(msg)`, so the message is already set when the hook runs.
	    trap();
        }
	AssertionException() {
	    // The no-argument form reuses the message constructor, so it also reaches `trap`.
	    this("Dbg assertion failure");
	}
    }

    /**
     * All members are static. The protected constructor limits creating instances to this package
     * and to subclasses.
     */
    protected Dbg() {}

        /**
         *  Specifies that the given condition must be true.
         *  In this build the check does nothing.
         */

    public static void dbgAssert(boolean cond)
    {
    }

        /**
         *  Specifies that the given condition must be true.
         *  In this build the check does nothing.
         *  A label may be given.
	 *  @param cond the condition to be tested
	 *  @param s the description of the condition
         */
		
    public static void dbgAssert(boolean cond, String s)
    {
    }	

        /**
         *  Calling <code>brkOn</code> on the given
         *  breakpoint count n causes n to be printed
         *  to standard output once the call count reaches n.
         *  @param brkpnt the given break point
         */

    public static void brkOn(int brkpnt) {
        // The count is incremented before the comparison, so the first call sees 1. For example,
        // three calls to `brkOn(3)` print on the third call only.
        _brkCount++;
        // The test is for equality, so the message appears at most once per value of n. Once the
        // count has passed n, calls with that n print nothing.
        if (brkpnt == _brkCount)
            System.out.println("break count reaches "+brkpnt);
    }
    /** Tests for a "kind" (one of string).
     *  @param kind the specified kind.
     *  @return  In this build, this is always false.
     */
    public static final boolean enabled(String kind) {
        // Because this always returns false, code guarded by `if (Dbg.enabled(kind))` never runs
        // in this build.
        return false;
    }
    /** Generates nothing in this build.
     *  @param data the information about the current operation.
     */
    public static void println(String data) {}
    /** Generates nothing in this build.
     *   @param kind the kind of data.
     *   @param  data about the current operation.
     */
    public static void println(String kind, String data) {
    }
    /** Generates nothing in this build.
     *  @param kind the kind of data.
     *   @param who the source of the data.
     *   @param data about the current operation.
     */
    public static void println(String kind, String who, String data) {
   }

    public static void setKinds(String[] kinds) {}

    private static void setupBuffer(){
    }
        private static StringBuffer _buffer = null;



    public static void printEol() {
    }

    public static void printString(String value) {
    }

    public static String[] setEnables(String[] kinds) {
        // The same array is returned unchanged, so a caller can use the result wherever it would
        // use its input.
        return kinds;
    }

    /**
     * Empty hook reached from every `AssertionException` constructor.
     */
    private static void trap() {}


    public static void throwExc()
    {
    }
    public static void throwExc(String s)
    {
    }
    public static void diagnose (Throwable e)
    {
    }
    public static void printStackTrace ()
    {
    }
}
