/*
 * Wraps an expression that has already been analyzed so it can appear again in another tree
 * without being analyzed twice. The wrapper copies the referenced node's domain and flags at
 * construction. When evaluated it reports that node's null state, and it hands out that node's
 * value, so both places share one runtime value.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * ExprTemp can be used to wrap an already analyzed expression
 * in another expression. Because the child has already been
 * analyzed and a mapping to runtime value declared, any additional
 * expressions that use this expression do not need to be analyzed.
 * They can share the same child.
 */
final class ExprTempRef extends Expr
{
    private Expr    _reference;

    ExprTempRef( Expr clone_of )
    {
        super( clone_of.getErrorOffset() );
        _reference = clone_of;
        _domain = clone_of._domain;
        propogateFlags( clone_of );
    }
    
    void        findOuterReferences( JrArray results, DfoSubQuery subquery )
        throws ULjException
    {
        Expr.findOuterReferences( _reference, results, subquery );
    }
    
	Expr getReference()
	{
		return _reference;
	}

	Expr    getReferencedExpression()
    {
    	return _reference.getReferencedExpression();
    }

	/**
	 * Nothing to analyze; the referenced expression was analyzed before it was wrapped.
	 */
	Expr	analyze				( Preparer p ) { return this; }
	Expr	cloneSelf			( JrConnection conn ) throws ULjException
	{
		// The clone wraps the same referenced node rather than copying it.
		return new ExprTempRef( _reference );
	}

	void	evaluate		( PrepStmtBase current )
		throws ULjException
	{
		// Only the null indicator is copied; getValue reads the referenced node directly, so the
		// result reflects whatever that node last computed.
		setNullIndicator( _reference.isNull() );
	}

    JrValue  getValue () throws ULjException 
    {
        return _reference.getValue();
    }

	boolean	isBound     		( BindInfo info )
    	{ return info.exprIsBound( _reference ); }
	boolean	isBound				( PreparerQuery query )
		{ return query.exprIsBound( _reference ); }

	/**
	 * Does this expression match the other.
	 */
	boolean	matches				( Expr other )
	{   return _reference.matches( other );  }
}
