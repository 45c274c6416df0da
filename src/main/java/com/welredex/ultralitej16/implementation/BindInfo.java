package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class BindInfo {
	/**
	 * Init a new BindInfo using the given preparer.
	 * 
	 * @param preparer	the preparer used when merging bounds
	 */
	BindInfo(Preparer preparer) {
		_preparer = preparer;
		_defined = new JrArray();
	}

	/**
	 * Return whether the given DFO has been bound, i.e. it is among the
	 * defined DFOs, or it is reached in the lookup chain from the current
	 * DFO after passing a subquery.
	 */
	boolean dfoHasBeenBound(Dfo dfo) {
		boolean	bound = true;
		
		for (short ii = (short) _defined.count(); ii != 0; ) {
			if ( (Dfo) _defined.elementAt(--ii) == dfo )
				return bound;
		}
		Dfo dfo1 = _curr_dfo;
		
		bound = false;
		while ( dfo1 != null ) {
			if ( dfo == dfo1 )
				return bound;
			if ( dfo1 instanceof DfoSubQuery )
				bound = true;
			dfo1 = dfo1.getLookupLink();
		}

		return false;
	}

	/**
	 * Return whether every DFO of the shallow tree rooted at the given DFO
	 * is bound. The defined DFOs added during the check are removed again.
	 */
	boolean dfoIsBound(Dfo dfo) {
		boolean	bound;
		short	ii = (short) _defined.count();

		// Calculate the set of tables contained in the tree.
		DfoIterBottomUpShallow iter = new DfoIterBottomUpShallow(dfo);
		for ( ; ; ) {
			Dfo dfo1 = iter.next();

			if ( dfo1 == null )
				break;

			if ( (dfo1 instanceof DfoTableScan) ||
			     (dfo1 instanceof DfoTempTableBase) ||
			     (dfo1 instanceof DfoUnionAll) ||
			     (dfo1 instanceof DfoDummy)
			) {
				_defined.append(dfo1);
			}
		}

		// Shallow iterate over the tree again, stopping at the first
		// DFO that is not bound.
		bound = false;
		iter.reset(dfo);
		for ( ; ; ) {
			Dfo dfo1 = iter.next();

			if ( dfo1 == null )
				break;

			bound = dfo1.isBound(this);
			if ( !bound )
				break;
		}
		
		iter.complete();
		while ( _defined.count() > ii )
			_defined.pop();

		return bound;
	}

	/**
	 * Return whether every node of the given expression tree is bound.
	 * A null expression counts as bound.
	 */
	boolean exprIsBound(Expr expr) {
		boolean bound = true;

		if ( expr != null ) {
			ExprIterBottomUp iter = new ExprIterBottomUp(expr);

			bound = false;
			expr = iter.next();
			while ( expr != null ) {
				if ( !expr.isBound(this) )
					break;

				expr = iter.next();
			}
			if ( expr == null )
				bound = true;

			iter.complete();
		}

		return bound;
	}

	/**
	 * Find a bound that can be applied from a comparison expression.<p>
	 * 
	 * Find an index column reference on one side, and a bound expression on the
	 * other, and apply a bound from this.
	 */
	private void findBoundForComparison(IndexBounds bounds,
					    ExprBinaryOperator expr)
		throws ULjException {
			
		Expr 			bound_expr = null;
		ExprColumnRef 	column_ref = null;
		short 			operator = expr.getOperator();
		
		if ( isInIndex(expr.getLeft()) ) {
			column_ref = (ExprColumnRef) getUncastedOperand(expr.getLeft());
			bound_expr = expr.getRight();
		} else if ( isInIndex(expr.getRight()) ) {
			// The column is on the right, so mirror the comparison
			switch ( operator ) {
			case 30:
				operator = 31;
				break;
				
			case 28:
				operator = 29;
				break;
				
			case 29:
				operator = 28;
				break;
				
			case 31:
				operator = 30;
				break;
			}
			bound_expr = expr.getLeft();
			column_ref = (ExprColumnRef) getUncastedOperand(expr.getRight());
		} else
			// No match
			return;

		if ( exprIsBound(bound_expr) ) {
			IndexBound b = new IndexBound(column_ref.getColumnNumber());

			switch ( operator ) {
			case 32:
				b._lower_bound = bound_expr;
				b._lower_equality = true;
				b._upper_bound = bound_expr;
				b._upper_equality = true;
				break;

			case 28:
				b._lower_bound = bound_expr;
				break;

			case 30:
				b._lower_bound = bound_expr;
				b._lower_equality = true;
				break;

			case 29:
				b._upper_bound = bound_expr;
				break;

			case 31:
				b._upper_bound = bound_expr;
				b._upper_equality = true;
				break;

			default:
				break;
			}

			bounds._bounds.append(b);
		}
	}

	/**
	 * Try to find a bound from a LIKE predicate.  Looks like this:<p>
	 *
	 * 		<i>index-column</i> LIKE <i>bound-expr</i><p>
	 */
	private void findBoundForLike(IndexBounds bounds,
				      ExprBinaryOperator expr)
		throws ULjException {
			
		Expr bound_expr = expr.getRight();

		// Is the column in the index we're tracking bounds for?
		if ( !isInIndex(expr.getLeft()) ||
		     !exprIsBound(bound_expr) )
			return;

		// A constant pattern starting with a wildcard gives no usable bound.
		if ( bound_expr instanceof ExprConstant ) {
			CharValue val = (CharValue) bound_expr.getValue();
			if ( val.getSize() > 0 ) {
				char first = val.getData()[0];
		
				if ( (first == '%') || (first == '_') || (first == '[') )
					return;
			}
		}

		ExprColumnRef column_ref = (ExprColumnRef) getUncastedOperand(expr.getLeft());
		if (column_ref.getDomain().getType() != 9)
			return;
		
		// Do we already have bounds on this column?
		if ( bounds.columnInBounds(column_ref,true) != -1 )
			return;
		
		IndexBound bound = new IndexBound(column_ref.getColumnNumber());

		bound._like = true;
		bound._lower_bound = bound_expr;
		bounds._bounds.append(bound);
	}

	/**
	 * Find bound predicates in this expression. Add what is found to the
	 * bounds structure.
	 */
	void findBoundsForPredicate(IndexBounds bounds,
				    Expr expr)
		throws ULjException {
		switch ( ((ExprOperator) expr).getOperator() ) {
		case 2:
			{
				ExprBinaryOperator eand = (ExprBinaryOperator) expr;
				findBoundsForPredicate(bounds, eand.getLeft());

				IndexBounds new_bounds = new IndexBounds();
				findBoundsForPredicate(new_bounds, eand.getRight());

				bounds.mergeAnd(_preparer, new_bounds);
			}
			break;

		case 3:
			{
				ExprBinaryOperator eor = (ExprBinaryOperator) expr;
				findBoundsForPredicate(bounds, eor.getLeft());

				IndexBounds new_bounds = new IndexBounds();
				findBoundsForPredicate(new_bounds, eor.getRight());

				bounds.mergeOr(_preparer, new_bounds);
			}
			break;

		case 24:
			// Only the right operand contributes bounds
			findBoundsForPredicate(bounds, ((ExprBinaryOperator) expr).getRight());
			break;

		case 16:
			findBoundForLike(bounds, (ExprBinaryOperator) expr);
			break;

		case 28:
		case 29:
		case 30:
		case 31:
		case 32:
			findBoundForComparison(bounds, (ExprBinaryOperator) expr);
			break;

		default:
			break;
		}
	}

	/**
	 * Returns the referenced expression, looking through wrapping unary
	 * operators of kind 15.
	 */
	private Expr getUncastedOperand(Expr expr) {
		for ( ; ; ) {
			Expr referenced = expr.getReferencedExpression();

			if ( !(referenced instanceof ExprUnaryOperator) )
				return referenced;

			ExprUnaryOperator uop = (ExprUnaryOperator) referenced;
			if ( uop.getOperator() != 15 )
				return referenced;

			expr = uop.getChild();
		}
	}

	/**
	 * Initialize the BindInfo.
	 */
	void initialize(DfoTableScan curr_dfo, JrArray defined) {
		_curr_dfo = curr_dfo;
		_defined = defined;
	}

	Preparer		_preparer;

	/**
	 * Return whether the given expression is an index column reference.<p>
	 * 
	 * Checks the index being used, and all other suitable indexes to find a
	 * match.
	 */
	private boolean isInIndex(Expr expr)
		throws ULjException {
			
		boolean in_index = false;

		if ( expr instanceof ExprColumnRef ) {
			ExprColumnRef column_ref = (ExprColumnRef) expr;
			// The ColumnRef must point at this scan...
			if ( column_ref.getSource() == _curr_dfo ) {
				// ...and the column number we're looking for.
				short column_number = column_ref.getColumnNumber();

				JrIndex cur_index = _curr_dfo.getIndex();
				JrArray suitable_indexes = cur_index.getTable().getIndexes();

				// Find all indexes that are suitable for this scan
			outerloop:
				for ( short ii = (short) suitable_indexes.count(); ii > 0; ) {
					JrIndex indx = (JrIndex) suitable_indexes.elementAt(--ii);
					// Always permit the current index
					if ( (indx == cur_index) ||
					     (!_curr_dfo.indexIsEstablished()) ||
					     (_curr_dfo.equivalentIndexes (indx, cur_index)) ) {
						int[] cols = indx.getColumnNumbers();

						for ( short jj = (short) cols.length; jj > 0; ) {
							if ( cols[--jj] == column_number ) {
								// Used in an index
								in_index = true;
								break outerloop;
							}
						}
					}
				}
			}
		}
		
		return in_index;
	}

	/** The current table scan */
	DfoTableScan	_curr_dfo;
	/** The current array of defined DFO or table scan objects */
	JrArray			_defined;
}
