package com.welredex.ultralitej16;

/**
 *  UUID represents a binary universal (or unique) identifier.
 *  An UltraLite database stores UUIDs in a 16-byte binary string.
 *
 */
public interface UUIDValue {
    /**
     *  Returns the value as a 22- or 36-character long string.
     *
     *  A 36-character string is formatted as S-D-D-D-D where S are 8,
     *  D are 4, and there are four D's, so that
     *  SSSSSSSS-DDDD-DDDD-DDDD-DDDDDDDDDDDD.
     *
     *  A 22-character form consists of a 22-character UTF-8 string that
     *  defines all 128 bits in the unique identifier.
     *  @return A 22- or 36-character long string.
     **/
    String getString() throws ULjException;

    /**
     *  Determine whether the value is NULL.
     *
     *  If it is NULL, it reads as 'NULL' and zeroes are written into
     *  the 16 octets of the binary string.
     *  @return <code>true</code> if the value is NULL; otherwise,
     *  <code>false</code>.
     **/
    boolean isNull();

    /**
     *  Sets the value to either a 22- or 36-character long string.
     *
     *  ULjException will be thrown if the data is not in the format
     *  described in getString.
     *  
     *<p>Also, 'NULL' or 'null' will cause the value to be set to
     *  NULL.</p>
     *  @see #getString()
     **/
    void set(String str) throws ULjException;

    /**
     *  Sets the value to NULL.
     *
     *  The 16 octets of the binary string will all be set to zero.
     *  @see #isNull()
     **/
    void setNull() throws ULjException;
};
