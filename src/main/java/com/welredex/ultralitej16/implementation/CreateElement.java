/*
 * Tags each element of a table definition as a column definition or a table constraint.
 */
package com.welredex.ultralitej16.implementation;

interface CreateElement {

    byte COLUMN_DEFINITION = 0;
    byte TABLE_CONSTRAINT = 1;

    byte getType();
    boolean isPrimaryKey();

}
