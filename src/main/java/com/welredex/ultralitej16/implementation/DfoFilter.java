/*
 * Passes through only the child rows for which the predicate is true. The same predicate is given
 * to the optimizer, to binding and semantic checks, to the search for outer references and the
 * removal of subquery references, and to relocation into a temp table. The node's own state is
 * always the child's last state.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoFilter extends DfoSingleChild {
    private Expr _predicate;

    /**
     * Takes its predicate from the expression of the parse result.
     */
    DfoFilter(ParseResult parse_result) {_predicate = parse_result.getExpr();}
    DfoFilter(Expr expr)               {_predicate = expr;}

    /**
     * Replaces the predicate with the expression that the semantic check returns.
     */
    final void checkSemanticsPredicate(Preparer state, DfoSubQuery outerSubq)
      throws ULjException
    {
        _predicate = state.checkSemanticsConditional(outerSubq, _predicate);
    }

    void findOuterReferences(JrArray result_set, DfoSubQuery myDfo)
      throws ULjException {
        Expr.findOuterReferences(_predicate, result_set, myDfo);
    }

    final Expr getOptimizationPredicate() { return _predicate; }

    final Expr getPredicate() { return _predicate; }

    boolean isBound(BindInfo triggerInfo){
        return triggerInfo.exprIsBound(_predicate);
    }
    boolean isBound(PreparerQuery preparer) {
        return preparer.exprIsBound(_predicate);
    }

    void optimizeToIndexDfos(PreparerQuery optReorderData) {
        optReorderData.optimizeToIndexDfo(this);
    }

    void removeSubQueryReferences(Preparer state) throws ULjException {
        Expr.removeSubQueryReferences(state, _predicate);
    }

    final void setPredicate(Expr predicate) {_predicate = predicate;}

    final boolean traverseAll(TraverseAll traverse) throws ULjException {
        return traverse.visitAll(_predicate);
    }

    final void createPlan(StringBuffer buf) {
        createPlan(buf, "filter");
    }

    byte fetch(PrepStmtBase statement, byte direction)
      throws ULjException {
        // Loops in the same direction until a row passes or the child leaves state 0. A failing
        // row only triggers the next fetch, so _fetch_ctr counts accepted rows only. Any non-zero
        // child state is returned as is.
        do {
            _state = _child.fetch(statement, direction);
            if (_state == 0) {
                _predicate.evaluateExpression(statement);
                if (!_predicate.isTrue()) continue;
                ++_fetch_ctr;
            }
            break;
        } while (true);
        return _state;
    }

    boolean hasDeletedRow() {
        return _child.hasDeletedRow();
    }

    void relocateForTempTable(DfoTempTableBase newInsertDfo) {
        newInsertDfo.relocateExpr(_predicate);
    }
}
