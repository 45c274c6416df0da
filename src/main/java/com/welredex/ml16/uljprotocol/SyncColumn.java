/*
 * Immutable description of one sync column: name, type, and whether it is a primary key or
 * nullable. RowPacker uses isNullable and the type's signedness to decide which prefix bits a row
 * has. Keeping primary keys non-nullable matches receiveDeleteRow, which reads only sign bits for
 * key columns.
 */
package com.welredex.ml16.uljprotocol;

public final  class SyncColumn
{

    public SyncColumn(String name, SyncType type)
    {
        this(name, type, false, false);
    }

    public SyncColumn(String name, SyncType type, boolean primaryKey)
    {
        this(name, type, primaryKey, false);
    }

    /* a primary key column is never nullable */
    public SyncColumn(String name, SyncType type, boolean primaryKey, boolean nullable)
    {
        _name  = name;
        _type  = type;
        _pkey     = primaryKey;
        _nullable = primaryKey ? false : nullable;
    }

    public final boolean isNullable()
    {
        return _nullable;
    }

    public final boolean isPrimaryKey()
    {
        return _pkey;
    }

    public final String getName()
    {
        return _name;
    }

    public final SyncType getType()
    {
        return _type;
    }

    /**
     * Prints into pp, creating one when null, and returns it so calls can chain; the output looks
     * like column(name,<type>,pkey=true,nullable=false).
     */
    public final Debug.PrettyPrinter toPrettyPrinter(Debug.PrettyPrinter pp)
    {
        if (pp == null) {
            pp = new Debug.PrettyPrinter();
        }
        pp.print("column(");
        pp.print(_name);
        pp.print(',');
        _type.toPrettyPrinter(pp);
        pp.print(",pkey=");
        pp.print(_pkey);
        pp.print(",nullable=");
        pp.print(_nullable);
        pp.print(')');
        return pp;
    }

    public final  String toString()
    {
        return toPrettyPrinter(null).toString();
    }

    private final String   _name;
    private final boolean  _nullable;
    private final boolean  _pkey;
    private final SyncType _type;
}
