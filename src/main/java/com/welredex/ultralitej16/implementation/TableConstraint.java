/*
 * Declares what every table constraint provides: a settable name, semantic checks against either
 * an existing table or a row type with a table name, execution on a table, and a foreign-key test.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * A table constraint
 */

interface TableConstraint
extends    CreateElement
{
    String  getName();
    void    setName( String name );
    void    checkSemantics( JrConnection conn, JrTable table ) throws ULjException;
    void    checkSemantics( JrConnection conn, JrArray rowType, String tableName ) throws ULjException;
    boolean execute(JrConnection conn, JrTable table, boolean allowConstraints) throws ULjException;
    boolean isForeignKey();
}
