/*
 * Immutable column-type value made of a numeric domain code plus size and scale, with shared
 * constants for fixed-size types and factory methods for parameterised ones. The is* predicates
 * classify a type only by testing its domain code against fixed sets, so one domain can fall in
 * several groups: 26 is both signed and a timestamp, and 16 is both signed and binary.
 */
package com.welredex.ml16.uljprotocol;

/**
 * The type of a synchronized column: the engine's domain code, with the
 * size (or precision) and scale where the domain has them.
 */
public final class SyncType {
    public static final SyncType SHORT = new SyncType(1, 2, 0);
    public static final SyncType INT = new SyncType(2, 4, 0);
    public static final SyncType LONG = new SyncType(20, 8, 0);
    public static final SyncType TINY = new SyncType(19, 1, 0);
    public static final SyncType USHORT = new SyncType(22, 2, 0);
    public static final SyncType UINT = new SyncType(21, 4, 0);
    public static final SyncType ULONG = new SyncType(23, 8, 0);
    public static final SyncType BIT = new SyncType(24, 1, 0);
    public static final SyncType REAL = new SyncType(4, 4, 0);
    public static final SyncType DOUBLE = new SyncType(5, 8, 0);
    /**
     * Date and time constants carry size 0.
     */
    public static final SyncType DATE = new SyncType(6, 0, 0);
    public static final SyncType TIME = new SyncType(14, 0, 0);
    public static final SyncType TIMESTAMP = new SyncType(13, 0, 0);
    public static final SyncType TIMESTAMP_ZONE = new SyncType(26, 0, 0);
    public static final SyncType UUID = new SyncType(29, 16, 0);
    public static final SyncType LONGBINARY = new SyncType(12, 0, 0);
    public static final SyncType LONGSTRING = new SyncType(10, 0, 0);

    /**
     * The SRID is stored in the size field, so getSize returns it for this domain.
     */
    public static SyncType ST_GEOMETRY(int srid) {
        return new SyncType(16, srid, 0);
    }

    /**
     * Precision is stored in the size field: NUMERIC(6, 2) gives size 6 and scale 2.
     */
    public static SyncType NUMERIC(byte precision, byte scale) {
        return new SyncType(3, precision, scale);
    }

    public static SyncType STRING(int size) {
        return new SyncType(9, size, 0);
    }

    public static SyncType BINARY(int size) {
        return new SyncType(11, size, 0);
    }

    /**
     * Scale is narrowed to a byte; every factory shown passes either 0 or a byte value, so the
     * cast loses nothing for them.
     */
    private SyncType(int domain, int size, int scale) {
        _domain = domain;
        _size = size;
        _scale = (byte)scale;
    }

    public int getDomain() {
        return _domain;
    }

    public int getSize() {
        return _size;
    }

    public byte getScale() {
        return _scale;
    }

    public boolean isSigned() {
        return _domain == 1 || _domain == 2 || _domain == 20 || _domain == 16 || _domain == 26;
    }

    public boolean isBlob() {
        return _domain == 10 || _domain == 12;
    }

    public boolean isString() {
        return _domain == 9 || _domain == 3 || _domain == 4 || _domain == 5;
    }

    public boolean isInteger() {
        return _domain == 1 || _domain == 2 || _domain == 20 || _domain == 19
            || _domain == 21 || _domain == 22 || _domain == 23 || _domain == 24;
    }

    public boolean isTimestamp() {
        return _domain == 6 || _domain == 13 || _domain == 14 || _domain == 26;
    }

    public boolean isBinary() {
        return _domain == 11 || _domain == 16;
    }

    public boolean isUUID() {
        return _domain == 29;
    }

    /**
     * Creates a printer when given null and returns whichever one it used, so calls can be
     * chained; STRING(20) prints as type(9,20,0).
     */
    public Debug.PrettyPrinter toPrettyPrinter(Debug.PrettyPrinter pp) {
        if (pp == null) {
            pp = new Debug.PrettyPrinter();
        }
        pp.print("type(");
        pp.print(_domain);
        pp.print(',');
        pp.print(_size);
        pp.print(',');
        pp.print(_scale);
        pp.print(')');
        return pp;
    }

    private final int _domain;
    private final int _size;
    private final byte _scale;
}
