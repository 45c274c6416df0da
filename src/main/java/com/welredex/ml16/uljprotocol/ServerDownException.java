package com.welredex.ml16.uljprotocol;

import java.io.IOException;

/**
 * Exception raised when the server cannot be reached.
 */
public class ServerDownException extends IOException {
}
