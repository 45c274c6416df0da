/*
 * Empty subclass that makes the inherited debug16 Dbg members available within this package.
 */
package com.welredex.ml16.uljprotocol;

class Dbg extends com.welredex.debug16.Dbg {
}
