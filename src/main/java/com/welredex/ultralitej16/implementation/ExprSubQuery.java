/*
 * Wraps a subquery as an operator expression: analysis runs the preparer's semantic checks on it
 * and gives this node a conditional domain, while binding checks, aggregate references and visitor
 * traversal are passed to the held subquery. Evaluation does nothing here, and cloning yields a
 * temporary reference to this node rather than a copy.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class ExprSubQuery extends ExprOperator {

    DfoSubQuery _subquery;

    ExprSubQuery(short errOffset, short token, Expr subAst, Dfo subquery) {
        super(errOffset, token);
        _subquery = (DfoSubQuery)subquery;
    }
    
    Expr analyze(Preparer prep) throws ULjException {
        
        prep.checkSemanticsSubquery(_subquery);
        setDomainConditional();
        
        return this;
    }
    
    Expr cloneSelf(JrConnection connection) throws ULjException {
        // just create a temporary reference
        return new ExprTempRef(this);
    }
    
    void evaluate(PrepStmtBase stmt) throws ULjException {
    }
    
    DfoSubQuery getSubquery()
    {
        return _subquery;
    }
    
    boolean isBound(BindInfo info) {
        return info.dfoIsBound(_subquery);
    }
    
    boolean isBound(PreparerQuery prep) {
        return prep.dfoIsBound(_subquery);
    }
    
    Expr makeReferenceForAggregate(DfoSubQuery subq) {        
        _subquery.makeReferencesForAggregates(subq);
        return this;
    }
    
    /**
     * Only identity matches, so two distinct subquery nodes never match each other.
     */
    boolean matches(Expr arg) {
       return arg == this;
    }
    
    boolean traverseAll(TraverseAll visitor) throws ULjException {
        return visitor.visitAll(_subquery);
    }
}
