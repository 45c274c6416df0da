/*
 * Computes aggregates for each group of consecutive child rows whose grouping values agree, giving
 * one output row per group. initializeBeforeFetch resets the aggregates and records the grouping
 * values of the current child row. keepReading evaluates each new row and reports whether it
 * continues the group. The row that breaks a group stays current in the child and becomes the
 * first row of the next group. _direction remembers the last request so that a change of direction
 * first moves the child one step.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoGroupBy extends DfoGroupBySingle {
    private byte _direction;

    DfoGroupBy(Dfo child, ExprList agg_funs) {
        super(child,agg_funs);
    }

    /**
     * Overloads the inherited no-argument reset: it resets first, then stores the current row's
     * value for each grouping expression. With no grouping expressions, only the reset happens.
     */
    protected void initializeBeforeFetch(PrepStmtBase statement)
        throws ULjException  {

        super.initializeBeforeFetch();
        if (_grp_exprs == null) return;
        ExprList grp_exprs = _grp_exprs;
        do {
            ExprGroupBy groupExpr = (ExprGroupBy) grp_exprs.getLeft();
            groupExpr.evaluate(statement);
            groupExpr.setGroupingValue();
            grp_exprs = grp_exprs.getRightList();
        } while (grp_exprs != null);
    }

    /**
     * With no grouping expressions, every row is evaluated and belongs to one group. Otherwise it
     * stops at the first grouping expression that reports false, and the aggregates are evaluated
     * only when all of them continue.
     */
    private boolean keepReading (PrepStmtBase statement)
      throws ULjException {
        if (_grp_exprs == null) { evaluate(statement); return true; }
        boolean rc = true;
        ExprList grp_exprs = _grp_exprs;
        do {
            ExprGroupBy grp_expr = (ExprGroupBy) grp_exprs.getLeft();
            grp_expr.evaluate(statement);
            rc = grp_expr.keepReading();
            if (rc == false) break;
            grp_exprs = grp_exprs.getRightList();
        } while (grp_exprs != null);
        if (rc != false) evaluate(statement);
        return rc;
    }

    final byte fetch(PrepStmtBase statement, byte requestFlag) throws ULjException {
        byte targetState;

        // On a row with a changed direction, the child is moved one step first, and an end reached
        // there ends this node too.
        if (_state == 0 && requestFlag != _direction) {
            _direction = requestFlag;
            targetState = _child.fetch(statement, requestFlag);
            if (targetState != 0) { _state = targetState; return _state; }
        }
            targetState = _child.getState();
        _direction = requestFlag;
        // If the child is at the end of the requested direction, this node ends as well; if it is
        // at the opposite end, one fetch brings it back onto a row.
        if (targetState == -1) {
            if (requestFlag == -1) {_state = -1; return _state; }
            targetState = _child.fetch(statement, requestFlag);
        } else if (targetState == 1) {
            if (requestFlag == 1) {_state = 1; return _state; }
            targetState = _child.fetch(statement, requestFlag);
        }
        if (targetState != 0) {
            targetState = (requestFlag == 1) ? (byte) 1 : (byte) -1;
        } else {
            // The current child row opens the group. If keepReading rejects even that row, the
            // result is -3.
            initializeBeforeFetch(statement);
            if (!keepReading(statement)) {
                targetState = -3;
            } else {
                // Reads until the child ends or a row starts a new group, then reports one group
                // row whichever way the loop stopped.
                do {
                    targetState = _child.fetch(statement, requestFlag);
                    if (targetState != 0) break;
                } while (keepReading(statement) != false);
                targetState = 0;
                ++_fetch_ctr;
            }
        }
        _state = targetState;
        return targetState;
    }

}
