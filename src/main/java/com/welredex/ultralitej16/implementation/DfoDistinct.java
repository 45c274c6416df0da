/*
 * Marks a distinct step in the plan: it delegates hasDeletedRow to its child, and its fetch
 * returns -3 without reading the child, so subclasses supply the real fetch.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class DfoDistinct extends DfoSingleChild {
    DfoDistinct(Dfo in) { super(in); }

    void createPlan(StringBuffer buf) {
        createPlan(buf, "distinct");
    }

    byte fetch(PrepStmtBase statement, byte direction)
      throws ULjException {
        return -3;
    }

    boolean hasDeletedRow() {
        return _child.hasDeletedRow();
    }

    void makeRowNull(PrepStmtBase statement) throws ULjException {
    }
}
