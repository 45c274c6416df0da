/*
 * Sorts rows by storing them in a temp table keyed on the ORDER BY list. getDataList makes the
 * select list refer into the temp table and stores the aggregate calls followed by the original
 * select items. getOrderList hands the ORDER BY list over as the key, and insert stores each
 * evaluated row.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoTempTableOrderBy extends DfoTempTableBase
{
    /**
     * When true, rows go through insertUnique; otherwise they go through insertIntoIndexes.
     */
    private boolean _insert_unique;
    
    DfoTempTableOrderBy( DfoSubQuery dfo_sub_query, boolean insert_unique )
    {
        super( dfo_sub_query );
        _insert_unique = insert_unique;
        _flags |= TMP_FLAG_ORDER;
    }
    
    static void createTempTable( PreparerQuery preparer_query, DfoSubQuery sub_query, boolean insert_unique ) throws ULjException
    {
        DfoTempTableOrderBy new_dfo = new DfoTempTableOrderBy( sub_query, insert_unique );
        new_dfo.createTable( preparer_query, sub_query );
    }
    
    final ExprList    getDataList( DfoSubQuery sub_query ) throws ULjException
    {
        ExprList    agg_fun_calls = sub_query.getAggFunCalls();
        ExprList    select_list = sub_query.getSelect();

        sub_query.setSelectList( createReferencingList(select_list) );
        
        if ( agg_fun_calls == null ) return select_list;
        // append links the select items onto the aggregate call list itself, so the returned list
        // starts with the aggregate calls.
        agg_fun_calls.append( select_list );
        return agg_fun_calls;
    }

    final ExprList    getOrderList(PreparerQuery preparer_query, DfoSubQuery sub_query) throws ULjException
    {
		_flags |= TMP_FLAG_ORDER;
        ExprList    list = sub_query.getOrderBy();
        // The list is detached from the subquery once it is handed over as the key.
        sub_query.setOrderBy(null);
        return list;
    }

    final void insert(PrepStmtBase prep_stmt_base, JrRow new_row ) throws ULjException
    {
		_exprs.evaluateExpression(prep_stmt_base);
		int idx = 0;
		
		for (ExprList el = _exprs; el != null; el = el.getRightList()) 
			new_row.setValue( el.getValue(), idx++, _temp_table );
		if (_insert_unique)
		   _temp_table.insertUnique( new_row );
		else 
		    _temp_table.insertIntoIndexes(new_row);
    }
}
