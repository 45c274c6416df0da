/*
 * Removes duplicates from a union by inserting the rows its child produces into a temp table
 * through insertUnique, keyed on the child's reference list.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class DfoTempTableUnionDistinct extends DfoTempTableBase
{
    DfoTempTableUnionDistinct( DfoSubQuery dfo_sub_query, Dfo parent )
    {
        super( dfo_sub_query, parent );
    }
    
    final ExprList    getDataList( DfoSubQuery sub_query ) throws ULjException { return null; }
    final ExprList    getOrderList(PreparerQuery preparer_query, DfoSubQuery sub_query) throws ULjException
    {
        // The child must be a DfoUnionAll, and its reference list becomes the key.
        DfoUnionAll    union_dfo = (DfoUnionAll)_child;

        return union_dfo.buildReferenceList();
    }

    void insert( PrepStmtBase prep_stmt_base, JrRow new_row ) throws ULjException
    {
		_exprs.evaluateExpression(prep_stmt_base);
		int idx = 0;
		
		for (ExprList el = _exprs; el != null; el = el.getRightList()) 
			new_row.setValue( el.getValue(), idx++, _temp_table );
		_temp_table.insertUnique( new_row );
    }
}
