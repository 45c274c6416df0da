package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoTempTableDistinctAggregate extends DfoTempTableBase
{
	JrConnection                _conn;

	private DfoTempTableDistinctAggregate( DfoSubQuery dfo_sub_query )
	{
		super( dfo_sub_query );
		_flags &= ~ TMP_FLAG_ORDER;
	}

	static void createTempTable( PreparerQuery preparer_query, DfoSubQuery sub_query ) throws ULjException
	{
		DfoTempTableDistinctAggregate new_dfo = new DfoTempTableDistinctAggregate( sub_query );
		new_dfo.createTable( preparer_query, sub_query );
	}

	private int      findExpr(ExprList _exprs, Dfo dfo, int column_nbr) throws ULjException
	{	
		// search the expression list. See if the expression is already there
		// (column reference and it's referencing the same table and has the same
		// column number

		int idx= 0;

		for (ExprList el = _exprs; el != null; el = el.getRightList()) {
			Expr expression = el.getLeft();

			if (expression instanceof ExprColumnRef) {

				if (((ExprColumnRef)expression).getSource() == dfo &&
						((ExprColumnRef)expression).getColumnNumber()  == column_nbr)
					return idx;
			}
			idx++;
		}

		return -1;
	}

	private int      findExpr(ExprList _exprs, ExprColumnRef expr) throws ULjException
	{	return findExpr(_exprs, expr.getSource(), expr.getColumnNumber());
	}

	private void getExpr( Expr e )        throws ULjException
	{
		if (null == e) return;

		// Collect the column references of the expression tree that are not yet in the list
		ExprIterBottomUp expr_iter_map = new ExprIterBottomUp(e);
		for (e = expr_iter_map.next(); e != null; e = expr_iter_map.next() ) {
			// if we replaced the expression with another we should completely ignore
			// the current expressions children and all processing of it. This only can
			// be done by iterating on the replaced expression
			while (e.getReferencedExpression() != e) {
				e = e.getReferencedExpression();
			}
			if (e instanceof ExprColumnRef)
				if (-1 == findExpr(_exprs, (ExprColumnRef)e)) {
					Expr new_expr = Expr.cloneExpr(_conn, e);
					ExprList new_el = new ExprList(
                                                                           (short)0, new_expr);
					
					if (_exprs == null) _exprs = new_el;
					else _exprs.append(new_el);
				}
		}
	}

	private void buildExprList(boolean substitute_order_by, DfoSubQuery sub_query) throws ULjException
	{

	// Ignore the select list if we are grouping
		if ((sub_query._group_by == null))
		getExprFromList(sub_query.getSelect());


		// Ignore the order by list if it is being substituted
		if (!substitute_order_by) {
			getExprFromList(sub_query._order_by);
		}
		getExprFromList(sub_query._group_by);
		getExpr(sub_query.getHaving());
		getExprFromList(sub_query.getAggFuns());
	}

	private void getExprFromList(ExprList el) throws ULjException
	{
		while (el != null) { 
			getExpr(el.getLeft());
			el = el.getRightList();
		}
	}

	ExprList getOrderList( PreparerQuery preparer_query, DfoSubQuery sub_query ) throws ULjException
	{
		boolean substitute_order_by = false;

		_flags |= TMP_FLAG_PRESERVE_GRPBY;
		_flags |= TMP_FLAG_RELOC_AGG_FUNS;
		_flags &= ~TMP_FLAG_RELOC_ORDER_BY;

		boolean  have_order_by = false;
		boolean have_group_by = false;

		boolean group_by_exists = (sub_query.getGroupBy() != null);

		if (sub_query._temp_group_by) {
			// reset the flag as this temp table was created to do the group by
			sub_query._temp_group_by = false;
		} else if (sub_query._temp_group_by && sub_query.getGroupBy() == null) {
			substitute_order_by = true;
		} else if (sub_query._temp_combine_order_group_by) {
			if (sub_query.getGroupBy().isOrderBy()) {
				sub_query._temp_order_by = true;
			}
			// clear this flag, it is handled here
			sub_query._temp_combine_order_group_by = false;
		} else {
			have_order_by = sub_query._order_by != null;
			have_group_by = group_by_exists;
		}

		if (group_by_exists) {
			byte mask = (byte)(TMP_FLAG_RELOC_SELECT | TMP_FLAG_RELOC_HAVING);
			if (sub_query._temp_order_by)
				mask |=	 TMP_FLAG_RELOC_ORDER_BY;
			// reset the flags so that we do the entire right side of the Dfo. Including the
			// having, select and order lists
			_flags &= ~(mask);
		}

		// We are only going to consider SELECT, ORDER BY, HAVING, ... as those are all we process
		ExprBinaryOperator func_distinct = sub_query._func_distinct;
		ExprList func_list = (ExprList)func_distinct.getRight();
		(func_distinct).setRight(null);
		// leave out the distinct function's arguments; their expression is cloned below
		buildExprList(substitute_order_by, sub_query);
		(func_distinct).setRight(func_list);

		ExprList order_by = null;

		if (have_order_by || have_group_by) {
			DfoIterBottomUp dfo_iter_map = new DfoIterBottomUp (sub_query);

			//check for a prefix that's useable
			for (Dfo dfo = dfo_iter_map.next(); dfo != null; dfo = dfo_iter_map.next()) {

				DfoTableScan	dfo_ts;

				if (dfo instanceof DfoTempTableBase) dfo_ts = _scan;
				else if (dfo instanceof DfoTableScan) dfo_ts = (DfoTableScan)dfo;
				else break;

				if (dfo_ts._index_estabed) {
					short seg_cnt = dfo_ts._no_order_by;
					if (have_order_by && have_group_by && seg_cnt < dfo_ts.getGroupByCount()) {
						seg_cnt = (short)dfo_ts.getGroupByCount();
					}
					JrIndex _index = dfo_ts._index;

					boolean reverse_order = false;

					if ((dfo instanceof DfoIndexScan || dfo instanceof DfoLikeScan)	&& ((DfoIndexScan)dfo)._reverse_order) {
						reverse_order = true;
					}

					for (int i = 0; i < seg_cnt ; i++) {
						int col_number = _index.getColumnNumbers()[i];
						JrColumn ta_col = (JrColumn)_index.getColumns().elementAt(col_number);
						int column_id = ta_col._column_id;
						if (-1 == findExpr(_exprs, dfo, column_id)) break;

						Expr expr = new ExprColumnRef(dfo, i, ta_col.getDomain(), (short)0);

					ExprList next_el = new ExprList(expr);
						if (null == order_by) {
							order_by = next_el;
						} else {
							order_by.append(next_el);
						}

						boolean descending = false;

						if ( ((Boolean)(_index._directions.elementAt(col_number))).equals(JrIndex.BWD)) {
							if (!reverse_order) descending = true;
						} else { // index scan is in FWD
							if (reverse_order) descending = true;
						}
						if (!descending)
							next_el.setAscending();
					}
				}
			}
		} else if (substitute_order_by) {
			// use the order by list as is when substituting for it
			order_by = sub_query._order_by;
			sub_query._order_by = null;
		} else {
			for (ExprList el = sub_query.getGroupBy(); el != null; el = el.getRightList()) {
				Expr e = ((ExprGroupBy)el.getLeft()).getExpression();
				Expr new_expr = Expr.cloneExpr(_conn, e);
				ExprList e_tmp = new ExprList(new_expr);
				if (order_by == null) order_by = e_tmp;
				else order_by.append(e_tmp);
			}
		}


		Expr new_expr = Expr.cloneExpr(_conn, func_list.getLeft());
		ExprList new_el = new ExprList(new_expr);

		if (null == order_by) {
			order_by = new_el;
		} else {
			order_by.append(new_el);
		}

		return order_by;

	}


	final void insert(PrepStmtBase prep_stmt_base, JrRow new_row) throws ULjException
	{
		_exprs.evaluateExpression(prep_stmt_base);
		int idx = 0;

		for (ExprList el = _exprs; el != null; el = el.getRightList())
			new_row.setValue( el.getValue(), idx++, _temp_table );
		_temp_table.insertUnique( new_row );
	}
	
	void tempTableBuilt(PrepStmtBase prep_stmt_base, byte options) throws ULjException
	{
		// done setup, now we prepare the DFO
		_scan.complete(prep_stmt_base);
		_state = _scan.prepare(prep_stmt_base, options);
	}
	
	final ExprList    getDataList( DfoSubQuery sub_query ) { return null; }
}
