/*
 * Removes duplicate rows by storing them in a temp table keyed on every select-list expression in
 * ascending order. getOrderList copies the select items into that key and rewrites the select list
 * into column references by position. insert evaluates the data expressions into a row and stores
 * it through insertUnique.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoTempTableDistinct extends DfoTempTableBase
{
    DfoTempTableDistinct( DfoSubQuery dfo_sub_query )
    {
        super( dfo_sub_query );
    }
    
    static void createTempTable( PreparerQuery preparer_query, DfoSubQuery sub_query ) throws ULjException
    {
        DfoTempTableDistinct tmp_dfo = new DfoTempTableDistinct( sub_query );
        tmp_dfo.createTable( preparer_query, sub_query );
    }
    
    final ExprList getDataList( DfoSubQuery sub_query ) { return sub_query.getAggFunCalls(); }

    final ExprList getOrderList(PreparerQuery preparer_query, DfoSubQuery sub_query)
    {
        ExprList order_first = null;
        ExprList order_last = null;
        int     idx = 0;

        for (ExprList el = sub_query.getSelect(); el != null; el = el.getRightList() )
        {
            Expr    expression = el.getLeft();
            ExprList        new_el = new ExprList(expression);
            new_el.setAscending();

            if (order_last == null) order_first = new_el;
            else order_last.setRight( new_el );
            order_last = new_el;

            // The select item becomes a reference to column idx, numbered in select-list order and
            // built from the original expression.
            el.setLeft( createColumnRef( idx++, expression ) );
        }

        return order_first;
    }

    final void insert( PrepStmtBase prep_stmt_base, JrRow new_row ) throws ULjException
    {
        _exprs.evaluateExpression(prep_stmt_base);
        int idx = 0;

        // Values are copied into the row in _exprs order, one column per expression.
        for (ExprList el = _exprs; el != null; el = el.getRightList())
            new_row.setValue( el.getValue(), idx++, _temp_table );
        _temp_table.insertUnique( new_row );
    }
}
