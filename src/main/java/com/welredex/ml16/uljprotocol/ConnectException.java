/*
 * Checked exception for connection failures, with an optional message.
 */
package com.welredex.ml16.uljprotocol;

public class ConnectException extends Exception {
    public ConnectException() {
	super();
    }
    public ConnectException(String s) {
	super(s);
    }
};
