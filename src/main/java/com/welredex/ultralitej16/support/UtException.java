/*
 * A checked exception that carries a numeric error code, a message built from that code by UtMsgs,
 * and an optional link to another UtException. Every static throwException overload ends in the
 * four-argument form.
 */
package com.welredex.ultralitej16.support;

/**
 *
 * Class that handles exceptions.
 *
 */
public class UtException extends Exception implements UtErrorCodes {
    private int _code;
    /**
     * getNextException returns this link, and a null link ends the chain.
     */
    private UtException _next;

    /**
     * Built once when the class loads. outOfMemory throws this same instance every time, so its
     * stack trace comes from class initialization, not from the call site.
     */
    private static UtException _out_of_memory = new UtException(OUT_OF_MEMORY);

    /**
     * Leaves the code at 0, which is not one of the UtErrorCodes values.
     */
    public UtException(String msg) {
        super(msg);
    }

    public UtException (int code) {
        super(UtMsgs.getErrorMessage(code, null, null));
        _code = code;
        _next = null;
    }
    
    public UtException (int code, String value1, String value2, UtException next) throws UtException {
        super(UtMsgs.getErrorMessage(code, value1, value2));
        _code = code;
        _next = next;
    }
    
    public int getErrorCode() {
        return _code;
    }
    
    public UtException getNextException() {
        return _next;
    }
    
    public static void throwException(int code) throws UtException {
        throwException(code, null, null, null);
    }
    
    /**
     * The int value becomes the first message parameter, as text.
     */
    public static void throwException(int code, int value) throws UtException {
        throwException(code, Integer.toString(value), null, null);
    }
    
    public static void throwException(int code, String value) throws UtException {
        throwException(code, value, null, null);
    }
    
    public static void throwException(int code, String value1, String value2) throws UtException {
        throwException(code, value1, value2, null);
    }

    public static void throwException(int code, UtException next) throws UtException {
        throwException(code, null, null, next);
    }
    
    public static void throwException(int code, String value, UtException next) throws UtException {
        throwException(code, value, null, next);
    }
    
    public static void throwException(int code, String value1, String value2, UtException next) throws UtException {
        throw new UtException(code, value1, value2, next);
    }
    
    public static void outOfMemory() throws UtException {
        throw _out_of_memory;
    }
}
