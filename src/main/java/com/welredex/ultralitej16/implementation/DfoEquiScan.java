/*
 * Runs an index scan for one key value, where the end bound is the same expression as the begin
 * bound. fetch uses start on the first call and the inherited fetch when moving back out of an end
 * state. After each step it checks the begin predicate against the current row and treats a row
 * that does not match as the end.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class DfoEquiScan extends DfoIndexScan {

    DfoEquiScan(DfoTableScan child, short error_offset, boolean reversed, Expr index_ptr) {
        super(child, error_offset, reversed, index_ptr, null);
    }

    /**
     * The superclass must generate the bounds first, so that _beg_expr exists before it is copied
     * into _end_expr.
     */
    final void generate(Preparer preparer) throws ULjException {
        super.generate(preparer);
        _end_expr = _beg_expr;
    }

    void createPlan(StringBuffer buf) {
        createPlan(buf, "equi-scan");
    }

    byte fetch(PrepStmtBase statement, byte direction) throws ULjException {
        byte requestFlag = direction;

        if (_first_time) {
            _first_time = false;
            start(statement, requestFlag);
            updateFetchCtr();
        } else {
            byte prevState = _state;
            if ((requestFlag == 1 && prevState == -1) ||
                  (requestFlag == -1 && prevState == 1)) {
                super.fetch(statement, requestFlag);
            } else if (prevState == 0) {
                // From a current row, the state moves straight to the end state for the request
                // direction without calling the inherited fetch.
                _state = (requestFlag == 1) ? (byte) 1 : (byte) -1;
            }
        }
        // a row whose key no longer matches ends the scan in this direction
        if (_state == 0 &&
              1 != _beg_expr.evaluatePredicate(statement)) {
              // Takes back one fetch-count increment, since this row is not reported.
              --_fetch_ctr;
              _state = (requestFlag == 1) ? (byte) 1 : (byte) -1;
        }
        return _state;
    }

}
