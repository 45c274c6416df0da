/*
 * Builds a temp table whose sort key merges ORDER BY and GROUP BY, and reuses the group-by
 * aggregation of DfoTempTableGroupBy. getOrderList moves matching group-by expressions into the
 * ORDER BY list and appends the group-by items that ORDER BY lacks. It then detaches both lists
 * from the subquery and sizes the key buffer that the inherited insert uses.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoTempTableCombined extends DfoTempTableGroupBy
{
    DfoTempTableCombined( DfoSubQuery dfo_sub_query )
    {
        super( dfo_sub_query );
        _flags |= TMP_FLAG_ORDER;
    }
    
    static void createTempTable( PreparerQuery preparer_query, DfoSubQuery sub_query ) throws ULjException
    {
        DfoTempTableCombined new_dfo = new DfoTempTableCombined( sub_query );
        new_dfo.createTable( preparer_query, sub_query );
    }

    final ExprList    getOrderList( PreparerQuery preparer_query, DfoSubQuery sub_query ) throws ULjException
    {
        int         n = 0;
        ExprList    el;
        ExprList    order_by_start = sub_query.getOrderBy();
        ExprList    order_by_end = null;

        // Each ORDER BY item that matches a GROUP BY item takes over that group-by expression, and
        // the group-by item is left holding an ExprTempRef to it, which is how the second loop
        // recognises keys already placed.
        for (el = order_by_start; el != null; el = el.getRightList() )
        {
            Expr                    matchable = el.getMatchable();
            ExprList                grp_by_list;

            for (grp_by_list = sub_query.getGroupBy() ; grp_by_list != null; grp_by_list = grp_by_list.getRightList())
            {
                if ( grp_by_list.getMatchable().matches(matchable) )
                {
                    ExprGroupBy group_by = (ExprGroupBy)grp_by_list.getLeft();
                    Expr reference = group_by.getExpression();

                    el.setLeft(reference);
                    group_by.setExpression( new ExprTempRef(reference) );
                    break;
                }
            }
            order_by_end = el;
            n++;
        }
        sub_query.setOrderBy(null);

        for (el = sub_query.getGroupBy(); el != null; el = el.getRightList() )
        {
            ExprGroupBy group_by = (ExprGroupBy)el.getLeft();
            Expr        reference = group_by.getExpression();
            boolean     found = false;

            if ( reference instanceof ExprTempRef )
            {
                    Expr orig_ref = ((ExprTempRef)reference).getReference();

                    // Scans the ORDER BY items for the one that took this expression, comparing by
                    // identity.
                    for ( ExprList e = order_by_start; e != el; e = e.getRightList() )
                    {
                    found = ( orig_ref == e.getLeft() );
                    if ( found ) break;
                    }
            }

            // For example, ORDER BY b with GROUP BY a, b: b was moved in the first loop, so only a
            // is appended here, giving the key b, a and n = 2.
            if ( !found )
            {
                ExprList new_el = new ExprList(reference);
                order_by_end.setRight( new_el );
                group_by.setExpression( new ExprTempRef(reference) );
                order_by_end = new_el;
                n++;
            }
        }
        sub_query.setGroupBy(null);
        _key_values = new JrValue[n];

        // insert reads key values starting at position _key_start in _exprs, so it is set to the
        // current length of _exprs.
        if ( _exprs != null ) _key_start = _exprs.countList();

        _flags |= TMP_FLAG_ORDER;
        return order_by_start;
    }
}
