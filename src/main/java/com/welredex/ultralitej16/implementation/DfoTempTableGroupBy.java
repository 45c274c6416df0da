/*
 * Groups rows in a temp table keyed on the GROUP BY expressions and folds aggregate results into
 * one stored row per key. getDataList supplies the aggregate calls and records their count as
 * _key_start. getOrderList turns the group-by items into ascending key entries and sizes
 * _key_values. insert either updates the stored row with the same key or inserts a new one, and
 * tempTableBuilt then completes and prepares the scan.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class DfoTempTableGroupBy extends DfoTempTableBase
{
    /**
     * Index in _exprs of the first key expression; the entries before it are the data expressions.
     */
    protected int _key_start;
    /**
     * Reused buffer holding the current row's key, one slot per key expression; getOrderList must
     * allocate it before insert runs.
     */
    protected JrValue[]   _key_values;

    DfoTempTableGroupBy( DfoSubQuery dfo_sub_query )
    {
        super( dfo_sub_query );
    }
    
    static void createTempTable( PreparerQuery preparer_query, DfoSubQuery sub_query ) throws ULjException
    {
        DfoTempTableGroupBy new_dfo = new DfoTempTableGroupBy( sub_query );
        new_dfo.createTable( preparer_query, sub_query );
    }

    ExprList getDataList( DfoSubQuery sub_query ) throws ULjException
    {
        ExprList    el = sub_query.getAggFunCalls();
        
        if ( el != null ) _key_start = el.countList();
        return el;
    }

    ExprList getOrderList(PreparerQuery preparer_query, DfoSubQuery sub_query) throws ULjException
    {
        int         n = 0;
        ExprList    el = sub_query.getGroupBy();
        
        for (ExprList e = el; e != null; e = e.getRightList() )
        {
            Expr    expression = ((ExprGroupBy)e.getLeft()).getExpression();
            
            // The ExprGroupBy wrapper is dropped so the key list holds the bare expression.
            e.setLeft( expression );
            e.setAscending();
            n++;
        }

        _key_values = new JrValue[n];
        sub_query.setGroupBy(null);
        return el;
    }

    final void insert( PrepStmtBase prep_stmt_base, JrRow new_row ) throws ULjException
    {
	    ExprFunCall.initializeAggregateFunctions( _exprs );
		_exprs.evaluateExpression(prep_stmt_base);
		// With _exprs as SUM(x), a and _key_start 1, the key copied below is the value of a.
		ExprList el = _exprs.positionTo(_key_start);
		int idx = 0;

		//copy the key column expressions evaluations into an array
		for (; el != null; el = el.getRightList())
			_key_values[idx++] = el.getValue();

		JrTableUsage index_am = _scan.getTableUsage();
		JrIndex index = _scan.getIndex();

		boolean found = index_am.positionInternal(_key_values,
                                                                      (byte)1);

		if (found) {
			// Some rows  already exist: aggregate into my temp rows
			JrRow orig_row = index_am.getRow();
			JrValue[] orig_values = orig_row.getValues();
			idx=0;

			// Only aggregate expressions are recomputed: each aggregate function is seeded with
			// its stored value and the result is written back into the stored row.
			for (el = _exprs; el != null ; idx++) {
				Expr e = el.getLeft();
				JrValue orig_value = orig_values[idx];
				if (e.isAggregate()) {

					if (e.isAggregateFunction()) {
						// Store the current value for future function calls
						((ExprFunCall)e).set(orig_value);
					}

					e.evaluateExpression(prep_stmt_base);

					if (e.isAggregateFunction()) {
						// Take the updated value
						orig_value.set(e.getValue());
					}
				}
				el = el.getRightList();
			}
			//	WRITE THE DATA
			index.updateTempTableRow(orig_row);
		} else {
			// Need to make a deep copy into my new row's value array
			JrValue[] new_values = new_row.getValues();
			idx= 0;

			for (el = _exprs; el != null; el = el.getRightList(), idx++) {
				JrValue nrd = new_values[idx];

				// A null result is stored with setNull instead of copying its value.
				if (el.isNull())
					nrd.setNull();
				else
					nrd.set(el.getValue());
			}
			index.insert(new_row);
		}
	}

	void tempTableBuilt(PrepStmtBase prep_stmt_base, byte options) throws ULjException
	{
	  // done setup, now we prepare the DFO
		_scan.complete(prep_stmt_base);
		_state = _scan.prepare(prep_stmt_base, options);
	}
}
