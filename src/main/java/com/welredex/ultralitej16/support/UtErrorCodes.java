/*
 * Defines the numeric error codes used with UtException, along with the same codes as decimal
 * strings.
 */
package com.welredex.ultralitej16.support;

/**
 * A class that implements this interface, as UtException does, can use the codes without a prefix.
 */
public interface UtErrorCodes {
    /**
     * Each code is negative and distinct. UtMsgs.getErrorMessage turns a code into a resource key
     * with Integer.toString, so a new code needs a matching bundle entry. Without one, the message
     * falls back to "ERROR" followed by the number.
     */
    public static final int OUT_OF_MEMORY          = -1;
    public static final int ILLEGAL_SWITCH         = -2;
    public static final int NO_VALUE_FOR_SWITCH    = -3;
    public static final int UNEXPECTED_SWITCH_VALUE= -4;
    public static final int VALUE_REQUIRED         = -5;
    public static final int REQUIRED_SWITCH_MISSING= -6;
    public static final int MISSING_OUTPUT_FILE    = -7;
    public static final int CONFLICTING_SWITCHES   = -8;
    public static final int ILLEGAL_VALUE          = -9;
    public static final int FILE_ALREADY_EXISTS    = -10;
    public static final int TYPE_NOT_FOUND         = -11;
    public static final int INPUT_FILE_NOT_FOUND   = -12;
    public static final int MISSING_INPUT_FILE     = -13;
    public static final int GENERATED_FILENAME_TOO_LONG = -14;

    /**
     * These are the string forms of the codes above; for example, ERR_ILLEGAL_SWITCH is "-2". That
     * is the same text getErrorMessage uses as its lookup key, so each string must stay in step
     * with its int constant.
     */
    public static final String ERR_OUT_OF_MEMORY          = Integer.toString(OUT_OF_MEMORY);
    public static final String ERR_ILLEGAL_SWITCH         = Integer.toString(ILLEGAL_SWITCH);
    public static final String ERR_NO_VALUE_FOR_SWITCH    = Integer.toString(NO_VALUE_FOR_SWITCH);
    public static final String ERR_UNEXPECTED_SWITCH_VALUE= Integer.toString(UNEXPECTED_SWITCH_VALUE);
    public static final String ERR_VALUE_REQUIRED         = Integer.toString(VALUE_REQUIRED);
    public static final String ERR_REQUIRED_SWITCH_MISSING= Integer.toString(REQUIRED_SWITCH_MISSING);
    public static final String ERR_MISSING_OUTPUT_FILE    = Integer.toString(MISSING_OUTPUT_FILE);
    public static final String ERR_CONFLICTING_SWITCHES   = Integer.toString(CONFLICTING_SWITCHES);
    public static final String ERR_ILLEGAL_VALUE          = Integer.toString(ILLEGAL_VALUE);
    public static final String ERR_FILE_ALREADY_EXISTS    = Integer.toString(FILE_ALREADY_EXISTS);
    public static final String ERR_TYPE_NOT_FOUND         = Integer.toString(TYPE_NOT_FOUND);
    public static final String ERR_INPUT_FILE_NOT_FOUND   = Integer.toString(INPUT_FILE_NOT_FOUND);
    public static final String ERR_MISSING_INPUT_FILE     = Integer.toString(MISSING_INPUT_FILE);
    public static final String ERR_GENERATED_FILENAME_TOO_LONG = Integer.toString(GENERATED_FILENAME_TOO_LONG);
}
