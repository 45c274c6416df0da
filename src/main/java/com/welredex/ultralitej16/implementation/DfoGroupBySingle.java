/*
 * Holds three expression lists (plain expressions, grouping expressions and aggregate functions)
 * and evaluates, binds, traverses and clears them together. Its own fetch aggregates every child
 * row into one result row on the first call. It also rewrites select and order-by lists so that
 * their items refer to computed results through temp references. prepare and restart set
 * _first_time so that aggregation runs again; DfoGroupBy replaces fetch with per-group output.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class DfoGroupBySingle extends DfoDistinct {
    /**
     * Grouping expressions, each an ExprGroupBy; null means no grouping.
     */
    protected ExprList _grp_exprs;
    protected ExprList _agg_funs;
    protected ExprList _exprs;
    /**
     * Tells fetch to aggregate all child rows before reporting the row.
     */
    protected boolean _first_time;

    DfoGroupBySingle(Dfo child, ExprList agg_funs) {
        super(child);
        _agg_funs = agg_funs;
    }

    /**
     * Each aggregate item in the order-by list is replaced by a temp reference to its expression,
     * and both flags are cleared, so sorting reads the computed value.
     */
    void createGroupedFromOrderBy(ExprList exprList) {
        while (exprList != null) {
            if (exprList.isAggregate()) {
                Expr expr = exprList.getLeft();
                new ExprList(expr).setAggregate();
                expr = new ExprTempRef(expr);
                exprList.setLeft(expr);
                expr.setNotAggregate();
                exprList.setNotAggregate();
            }
            exprList = exprList.getRightList();
        }
    }

    /**
     * Each select item is wrapped in an ExprGroupBy and put at the front of the grouping list, so
     * the list is reversed: select a, b gives the grouping order b, a. The select item becomes a
     * temp reference to that ExprGroupBy, and an empty input leaves _grp_exprs untouched.
     */
    void createGroupByFromSelect(ExprList exprList) {
        ExprList grp_exprs = null;
        while (exprList != null) {
            Expr expr = exprList.getLeft();
            expr = new ExprGroupBy(expr);
            ExprList new_exprList = new ExprList(expr);
            if (grp_exprs == null) {
                grp_exprs = new_exprList;
            } else {
                new_exprList.setRight(grp_exprs);
                grp_exprs = new_exprList;
            }
            expr = new ExprTempRef(expr);
            exprList.setLeft(expr);
            exprList.setNotAggregate();
            expr.setNotAggregate();
            exprList = exprList.getRightList();
            _grp_exprs = grp_exprs;
        }

    }

    /**
     * Evaluation order is plain expressions, then grouping expressions, then aggregate functions.
     */
    protected void evaluate(PrepStmtBase statement) throws ULjException {
        Expr.evaluateExpression(statement, _exprs);
        Expr.evaluateExpression(statement, _grp_exprs);
        Expr.evaluateExpression(statement, _agg_funs);
    }

    void findOuterReferences(JrArray result_set, DfoSubQuery myDfo)
      throws ULjException {
        Expr.findOuterReferences(_exprs, result_set, myDfo);
        Expr.findOuterReferences(_grp_exprs, result_set, myDfo);
        Expr.findOuterReferences(_agg_funs, result_set, myDfo);
    }

    protected void initializeBeforeFetch() throws ULjException {
        ExprFunCall.initializeAggregateFunctions(_exprs);
        ExprFunCall.initializeAggregateFunctions(_grp_exprs);
        ExprFunCall.initializeAggregateFunctions(_agg_funs);
    }

    boolean isBound(BindInfo triggerInfo) {
        return triggerInfo.exprIsBound(_exprs) &&
                triggerInfo.exprIsBound(_grp_exprs) &&
                 triggerInfo.exprIsBound(_agg_funs);
    }
    boolean isBound(PreparerQuery preparer) {
        return preparer.exprIsBound(_exprs) &&
               preparer.exprIsBound(_grp_exprs) &&
               preparer.exprIsBound(_agg_funs);
    }

    /**
     * Sets the plain and grouping lists to null but not the aggregate list, clears the child's
     * row, and reports the node as positioned.
     */
    void makeRowNull(PrepStmtBase statement) throws ULjException {
        makeListNull(_exprs);
        makeListNull(_grp_exprs);
        _child.makeRowNull(statement);
        _state = 0;
    }

    void optimizeToIndexDfos(PreparerQuery optReorderData) {
        optReorderData.optimizeToIndexDfoBoundDfo(this);
    }

    void removeSubQueryReferences(Preparer state) throws ULjException  {
        Expr.removeSubQueryReferencesFromList(state, _exprs);
        Expr.removeSubQueryReferencesFromList(state, _grp_exprs);
        Expr.removeSubQueryReferencesFromList(state, _agg_funs);
    }

    final void setGroupByExprs(ExprList grp_exprs) { _grp_exprs = grp_exprs; }

    /**
     * Stops at the first list whose visit returns true.
     */
    boolean traverseAll(TraverseAll traverse) throws ULjException {
        return traverse.visitAll(_exprs) ||
               traverse.visitAll(_grp_exprs) ||
               traverse.visitAll(_agg_funs);
    }

    final void createPlan(StringBuffer buf) {
        createPlan(buf, "group-by");
    }

    /**
     * On the first call, reads the child until it leaves state 0 and still reports one row, so an
     * empty input also gives one aggregate row. After that, 0 moves to the end in the given
     * direction, and an end state returns to 0 when the direction reverses. Example: fetch(1)
     * gives 0, fetch(1) gives 1, fetch(-1) gives 0. Any other state stays at -3.
     */
    byte fetch(PrepStmtBase statement, byte direction) throws ULjException {
        byte targetState = -3;
        if (_first_time) {
            _first_time = false;
            initializeBeforeFetch();
            // aggregate over every child row on the first fetch
            while (_child.fetch(statement,direction) == 0) {
                evaluate(statement);
            }
            targetState = 0;
        } else {
            switch (_state) {
            case 0:
                targetState = (direction == 1)
                              ? (byte) 1
                              : (byte) -1;
                break;
            case -1:
                targetState = (direction != 1)
                              ? (byte) -1
                              : (byte) 0;
                break;
           case 1:
                targetState = (direction == 1)
                              ? (byte) 1
                              : (byte) 0;
                break;
           }
        }
        _state = targetState;
        byte fetchCtrState = updateFetchCtr();
        return fetchCtrState;
    }

    byte prepare(PrepStmtBase statement, byte direction)
      throws ULjException {
        // The inherited prepare runs first, and only then is the aggregation pass armed again.
        super.prepare(statement, direction);
        _first_time = true;
        return _state;
    }

    byte restart(PrepStmtBase statement, byte direction)
      throws ULjException {
        // The child restarts before this node prepares, so the next fetch aggregates over fresh
        // child rows.
        _child.restart(statement, direction);
        _state = prepare(statement, direction);
        return _state;
    }

}
