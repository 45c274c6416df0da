/*
 * Yields exactly one row with no table behind it, moving between that row and the end states as
 * the direction changes. When a select list is expanded, it adds a single constant 0 item, so the
 * query still has one column to return.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoDummy extends Dfo {

    final void createPlan(StringBuffer buf) {
        appendToPlan(buf, "dummy");
    }

    /**
     * Always returns -2.
     */
    final byte complete(PrepStmtBase statement) throws ULjException {
        return -2;
    }

    /**
     * Trace: prepare(1) gives -1; fetch(1) gives 0 and count 1; fetch(1) gives 1; fetch(-1) gives
     * 0 and count 2.
     */
    final byte fetch(PrepStmtBase statement, byte direction) throws ULjException {
        byte nextState = getState();
        switch (nextState) {
        case 0: nextState = (direction == 1) ? (byte) 1 : (byte) -1; break;
        case -1:
             if(direction == 1) {
                 ++_fetch_ctr;
                 nextState = 0;
             }
             break;
        case 1:
             if(direction == -1) {
                 ++_fetch_ctr;
                 nextState = 0;
             }
             break;
        default: break;
        }
        setState(nextState);
        return nextState;
    }

    final byte prepare(PrepStmtBase statement, byte direction)
      throws ULjException {
        _state = Dfo.getPreparedState(direction);
        return _state;
    }

    final byte restart(PrepStmtBase statement, byte direction)
      throws ULjException {
        return prepare(statement, direction);
    }

    /**
     * Builds a list node that holds a constant 0. If no select list exists yet, the node becomes
     * the head of the subquery's list; otherwise it replaces the right link of selList. Returning
     * the new node lets the caller keep appending after it.
     */
    ExprList buildSelectAll(short error_offset, ExprList selList,
      DfoSubQuery subQueryDfo, JrArray referencedTables)
      throws ULjException {
      Int32Value jrValue = new Int32Value(0);
      ExprConstant constExpr = new ExprConstant(error_offset, jrValue);
      ExprList next = new ExprList(error_offset, constExpr);
        if (selList == null) {
            subQueryDfo.setSelectList(next);
        } else {
            selList.setRight(next);
        }
        return next;
    }
}
