/*
 * Answers count(*) by asking an index for its row count, without scanning rows. The count goes
 * into a non-null constant expression that the rest of the query reads through getResultExpr.
 * fetch produces that single row once and then moves between it and the end states as the
 * direction changes. restart simply prepares again, so the count is taken afresh.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoCountStar extends Dfo {
    private JrIndex _index;
    private ExprConstant _result;
    /**
     * Set again by prepare, so each execution reads the index count once.
     */
    private boolean _first_time;

    DfoCountStar(short error_offset, JrIndex index) throws ULjException {
        super(error_offset);
        _index = index;
        // The domain code 2 is passed through unchanged to build the value that holds the count.
        JrValue value = JrValue.createValue(JrDomain.makeDomain(2));
        _result = new ExprConstant(_error_offset, value);
        _result.setNotNull();
        _result.markAsCountStarResult();
        _first_time = true;
    }

    ExprConstant getResultExpr() { return _result; }

    final void createPlan(StringBuffer buf) {
        buf.append("count(*)");
    }

    /**
     * Always returns -4, whatever the state.
     */
    final byte complete(PrepStmtBase statement) throws ULjException {
        return -4;
    }

    /**
     * Trace: prepare(1) gives -1 with _first_time set; fetch(1) stores the count and gives 0;
     * fetch(1) gives 1; fetch(-1) returns to 0.
     */
    final byte fetch(PrepStmtBase statement, byte requestFlag) throws ULjException {
        byte nextState = _state;
        if (_first_time) {
            int n = _index.countRows();
            _result.getValue().set(n);
            _first_time = false;
            nextState = 0;
            ++_fetch_ctr;
        } else {
            switch (nextState) {
            // Any state other than 0, -1 or 1 becomes -3.
            default: nextState = -3; break;
            case 0:
                 nextState = Dfo.getEndState(requestFlag);
                 break;
            case -1:
                 if (requestFlag == 1) {
                     nextState = 0;
                 }
                 break;
            case 1:
                 if (requestFlag == -1) {
                     nextState = 0;
                 }
                 break;
            }
        }
        _state = nextState;
        return _state;
    }

    final byte prepare(PrepStmtBase statement, byte direction) throws ULjException {
        _first_time = true;
        _state = Dfo.getPreparedState(direction);
        return _state;
    }

    /**
     * The node depends on a table only through its index, so the check compares the index's table.
     */
    final boolean referencesTable(ValidatorForTableRefs p) {
        return _index.getTable() == p.getTable();
    }

    final byte restart(PrepStmtBase statement, byte direction) throws ULjException {
        return prepare(statement, direction);
    }
}
