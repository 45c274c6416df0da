/*
 * Checks row-changing statements built on one table scan, an optional column list, an optional
 * sub-query and an optional VALUES list. checkSemantics analyzes the scan first so the table is
 * known, then resolves the column list against that scan only, or builds it from every table
 * column when a subclass asks for that. It then analyzes the sub-query and matches values to
 * columns one to one, casting each value to its column's domain. generate adds code for the values
 * and records the table's identity column number.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

   /*
    Base preparer for statements that change table rows
    */
class PreparerChanger extends PreparerQuery {

    PreparerChanger(PrepStmtChanger prep_stmt_query) throws ULjException
    {
	super(prep_stmt_query);
    }

    // Returns whether a column list covering all table columns must be built
    // when the statement has none.
    boolean buildSelectAllRequired() { return false; }

    void checkSemantics() throws ULjException
    {
	short error_offset;
	JrTable table = null;

	PrepStmtChanger prepStmtChanger = (PrepStmtChanger) _prep_stmt;
	
	// analyze scan tree
	DfoTableScan scan = prepStmtChanger.getTableScan();
	if( scan != null ) {
	    setLookupLink(null); // set lookup link for sub-query
	    checkSemanticsDfoTree(scan);
	    table = scan.getIndex().getTable();
	}
	if(table != null) 
	    _prep_stmt.verifyWhenSystemOperation(table, "changing system table");
	ExprList select_list = prepStmtChanger.getColumns();
	if( select_list == null ) {
	    if( buildSelectAllRequired() ) {
		// Build a column list of all table columns.
		int num_cols = table.getNumCols();
		error_offset = scan.getErrorOffset();
		ExprList left_list = null;
		ExprList right_list = null;
		// Chains one select-marked column reference per table column, in column order, with
		// left_list as the head and right_list as the tail; a 3-column table gives col0 -> col1 ->
		// col2.
		for( int index = 0; index < num_cols; index++ ) {
		    JrColumn column = table.getColumn(index);
		    ExprColumnRef column_ref = new ExprColumnRef(scan,index,column.getDomain(),error_offset);
		    ExprList next_list = new ExprList(error_offset,column_ref);
		    next_list.setSelect();
		    if( left_list == null ) {
			left_list = next_list;
		    } else {
			right_list.setRight(next_list);
		    }
		    right_list = next_list;
		}
		select_list = left_list;
		((PrepStmtChanger)getPreparedStatement()).setColumnNames(left_list);
	    }
	} else {
	    // Listed names are searched for only in the target scan, and turning off extended lookup
	    // keeps the search from moving on to outer queries.
	    setLookupStart( scan );
	    setExtendedLookup(false);
	    checkSemanticsExprList(select_list,null);
	    
	    // now check all are column references
	    for( ExprList p = select_list; p != null; p = p.getRightList() ) {
	    	// Each listed item must resolve to a plain column reference, so any other expression
	    	// raises error -131.
	    	if( !(p.getLeft() instanceof ExprColumnRef) ) {
	    	    JrException.throwException( -131, p);
	    	}
	    }
	}

	DfoSubQuery dfoSubQueryRoot = prepStmtChanger.getSelectRoot();
	if( dfoSubQueryRoot != null ) {
	    setCurrentSubQuery(dfoSubQueryRoot);
	    setLookupLink(null);
	    checkSemanticsDfoTree(dfoSubQueryRoot);
	}

	// check VALUES and cast if required
	ExprList valueList = prepStmtChanger.getValues();
	if( valueList != null ) {
	    checkSemanticsExprList(valueList,null);
	    ExprList p0 = select_list;
	    ExprList p1 = valueList;
	    // Columns and values are walked in step, and if one list ends first, error -207 is raised
	    // on the leftover entry; three columns with two values fail on the third column, and
	    // values with no column list fail at once unless the subclass built one.
	    for(;;) {
		// column and value counts must match
		if( p0 == null ) {
		    if( p1 == null ) {
			break;
		    }
		    JrException.throwException(-207, p1 );
		} else if( p1 == null ) {
		    JrException.throwException(-207, p0 );
		}
		JrDomain domain = p0.getDomain();
		Expr value_expr = p1.getLeft();
		// Each value goes through Expr.addCast with its column's domain and is stored back with
		// that domain, so later steps see values typed as their target columns.
		value_expr = Expr.addCast(this, value_expr, domain );
		p1.setLeft(value_expr);
		p1.setDomain( domain );
		p0 = p0.getRightList();
		p1 = p1.getRightList();
	    }
	}
    }
    
    final PreparedStatement generate() throws ULjException
    {
		PrepStmtChanger prepStmtChanger = (PrepStmtChanger) super.generate();
		
		ExprGenerator generator = new ExprGenerator(this);
		
		generator.visitAll(prepStmtChanger._values);
		
		DfoTableScan scan = prepStmtChanger.getTableScan();
		if( scan != null ) {
			prepStmtChanger.setIdentityColumnNumber(scan.getIndex().getTable().getIdentityColumnNumber());
		} 
	
		return prepStmtChanger;
    }
}
