/*
 * Signals failed authentication as a ConnectException, carrying either an optional message or two
 * numeric codes, status and value, which callers read back through the getters; both codes stay 0
 * otherwise.
 */
package com.welredex.ml16.uljprotocol;

/**
 * Exception raised when authentication fails.
 */
public class AuthenticationException extends ConnectException {

    public AuthenticationException() {
	super();
    }

    public AuthenticationException(String s) {
	super(s);
    }

    public AuthenticationException(long status, long value) {
	_status = status;
	_value = value;
    }

    public long getStatus() {
	return _status;
    }

    public long getValue() {
	return _value;
    }

    private long _status;
    private long _value;

};
