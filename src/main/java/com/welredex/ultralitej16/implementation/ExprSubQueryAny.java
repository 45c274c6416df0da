/*
 * Evaluates a comparison against every value a subquery yields, producing TRUE as soon as one
 * comparison is true. During analysis the comparison's right side is replaced by a constant of the
 * left side's domain. At run time each value fetched from a CachedValues cache is copied into that
 * constant, and the existing comparison node is evaluated unchanged. The cache is created on the
 * first evaluation and restarted on later ones, so analyze must run before evaluate.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * ExprSubQueryAny represents a comparison operator operating against
 * the values produced by a subquery.  The values returned by the 
 * subquery are joined with the left side of the comparison using 
 * the comparison operator, contained in _cmp.  If the comparison yields
 * TRUE for at least one row of the subquery, this node's result is 
 * TRUE. Otherwise the result is UNKNOWN if the subquery yielded rows and
 * the left side is NULL, and FALSE in all other cases.
 */
final class ExprSubQueryAny extends ExprSubQuery
{
    // The caches for the values of the subquery.
    private CachedValues      _values_cache;
    /**
     * Comparison node whose right operand analyze overwrites; it is the same node passed to the
     * superclass as the reference expression.
     */
    private ExprBinaryOperator _cmp;
    
    ExprSubQueryAny( short expression_type, short operation, Expr ref, Dfo sub )
	{super( expression_type, operation, ref, sub ); _cmp = (ExprBinaryOperator)ref;}
	
    Expr	analyze				( Preparer preparer ) throws ULjException 
	{
		super.analyze( preparer );
		preparer.checkSemanticsExprTree( _cmp );
        // The RHS of the comparison is replaced by a constant of the LHS
        // domain. Each subquery value is copied into it before comparing,
        // so the comparison code works without any changes.
        JrValue clone_value = JrValue.createValue( _cmp.getLeft().getDomain() );
        ExprConstant const_expr = new ExprConstant( _cmp.getErrorOffset(), clone_value );
        _cmp.setRight( const_expr );
        _execution_no = 71;
		return this;
	}
	
	Expr	getComparison			() {return _cmp;}
	
    // Execute the subquery 
	
    final void  evaluate( PrepStmtBase current )
        throws ULjException
    {
        boolean result = false;
        boolean compared = false;
        if ( _values_cache == null )
            _values_cache = new CachedValues( current, this );
        else
            _values_cache.restart( current, this );
        // Loop down the right side and find the constant expression. This is 
        // hacky but it is easy.
        Expr constant_expr = _cmp.getRight();
        // Steps down through unary operator nodes until it reaches the constant that analyze
        // installed as the right operand.
        do {
            if ( constant_expr instanceof ExprConstant )
                break;
            if ( constant_expr instanceof ExprUnaryOperator )
                constant_expr = ( (ExprUnaryOperator) constant_expr ).getChild();
        } while ( true );
        ExprConstant ec = (ExprConstant) constant_expr;
        JrValue copy_value = ec.getValue();
        for ( ;; ) {
            // See if we can get the next value from the subquery.
            JrValue subquery_value = _values_cache.fetch
                ( current, this );
            if ( subquery_value == null ) break;
            // Clone this value and assign it to the RHS of the comparison
            copy_value.set( subquery_value );
            // The constant's null indicator must follow the copied value so the comparison sees a
            // NULL row as NULL.
            if ( copy_value.isNull() ) ec.setNull();
            else ec.setNotNull();
            _cmp.evaluateExpression( current );
            // Example with '=' and left side 5 over rows 3, NULL, 5: the first two rows do not
            // yield TRUE, the third does, and the loop stops with result TRUE.
            if ( _cmp.isTrue() ) {result = true; break;}
            compared = true;
        }
        // Left side 5 over rows 3 and NULL gives FALSE, because UNKNOWN is chosen only when the
        // left side itself is NULL and at least one row was compared; an empty subquery always
        // gives FALSE.
        if ( result ) setTrue( true );
        else if ( compared && _cmp.getLeft().isNull() ) setUnknown();
        else setTrue( false );
    }
    
    /**
     * Bound only when the comparison tree is bound and the superclass check also passes.
     */
    boolean	isBound		( BindInfo info )
    	{ return info.exprIsBound( _cmp ) && super.isBound( info ); }
    	
    boolean	isBound		( PreparerQuery query )
    	{ return query.exprIsBound( _cmp ) && super.isBound( query ); }
    
    final Expr  makeReferenceForAggregate( DfoSubQuery aggregation_dfo )
    {
    	Expr.makeReferencesForAggregateExpr( aggregation_dfo, _cmp );
    	return super.makeReferenceForAggregate( aggregation_dfo );
    }
    
}
