/*
 * Stands for one select-list column of a subquery inside an expression tree. Analysis marks the
 * preparer as having subqueries, checks the subquery, and takes this node's domain from the
 * matching select-list operand. The node itself never computes a value: evaluate does nothing and
 * getValue returns null.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * Refers to a column of the select list of a subquery.
 */
class ExprSubQueryRef extends Expr
{

    protected DfoSubQuery		_subquery;				// Sub-query
    /**
     * Zero-based; analyze maps column 0 to select-list operand 1.
     */
    private short				_column_no; 			// Column number

	ExprSubQueryRef( DfoSubQuery subquery, int column_no, short err_offset )
	{
		super( err_offset );
		_subquery = subquery;
		_column_no = (short) column_no;
	}

	DfoSubQuery     getSubQuery     ()	{ return _subquery; }
	int             getColumnNumber () { return _column_no; }

	boolean	matches( Expr other )
	{
		Expr expr = other.matchable();
		boolean result = ( this == expr );
		// Two distinct reference nodes match when they name the same subquery object and the same
		// column number.
		if ( !result && expr != null && expr instanceof ExprSubQueryRef )
		{
			ExprSubQueryRef  m = (ExprSubQueryRef ) expr;
			result = (    ( this._subquery == m._subquery )
					    && ( this._column_no == m._column_no ) );
		}
		return result;
	}

	final Expr	cloneSelf( JrConnection conn ){ return null; }
	boolean	traverseAll		( TraverseAll tree_walker )
		throws ULjException
	{
		return tree_walker.visitAll( _subquery );
	}
	
	
	Expr	analyze				( Preparer p ) 
		throws ULjException
	{
        p._has_subqueries = true;
		p.checkSemanticsSubquery( _subquery );
		_domain = _subquery.getSelect().getListOperand( _column_no + 1 ).getDomain();
		return this;
	}
	
	JrValue	getValue		() { return null; }
	void	evaluate		( PrepStmtBase c) throws ULjException {}
	
	/**
	 * Bound once the subquery it points to has been bound.
	 */
	boolean isBound     	( BindInfo info ){ return info.dfoHasBeenBound( _subquery ); }
	boolean isBound         ( PreparerQuery query ){ return query.dfoHasBeenBound( _subquery ); }
	
    Expr makeReferenceForAggregate( DfoSubQuery aggregation_dfo )
    {
    	_subquery.makeReferencesForAggregatesInSubQuery( aggregation_dfo );
    	return this;
    }

   
}
