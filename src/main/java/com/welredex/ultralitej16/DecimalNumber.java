/*
 * A decimal value that may be null, read and written as a string. Each arithmetic method takes
 * both of its operands as arguments and returns a DecimalNumber.
 */
package com.welredex.ultralitej16;

public interface DecimalNumber {
	public String getString() throws ULjException;
	public void set (String value) throws ULjException;
	public boolean isNull ();
	public void setNull () throws ULjException;
	public DecimalNumber add (DecimalNumber augend, DecimalNumber addend) throws ULjException;
	public DecimalNumber subtract (DecimalNumber minuend, DecimalNumber subtrahend) throws ULjException;
	public DecimalNumber multiply (DecimalNumber multiplier, DecimalNumber multiplicand) throws ULjException;
	public DecimalNumber divide (DecimalNumber dividend, DecimalNumber divisor) throws ULjException;

}
