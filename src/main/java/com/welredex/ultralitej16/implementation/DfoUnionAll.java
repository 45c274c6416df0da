package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

//
// Union and union all operator.
// A distinct union is replaced by a DfoTempTableUnionDistinct
// during the semantic check.
//
final class DfoUnionAll extends Dfo
{
    // Constructor.
    DfoUnionAll( int num_inputs, boolean is_distinct )
    {
	//
	// Allocate room for children.
	//
	_children = new Dfo[num_inputs];
	_child_select = new ExprList[num_inputs];

	_is_distinct = is_distinct;
    }

    // Add a reference that is dependant on operations of the union.
    void addColumnReference( ExprColumnRef reference )
    {
	reference.setNextReference( _references );
	_references = reference;
    }

    // Analyze the select lists of the union.
    void analyzeUnion( Preparer preparer )
            throws ULjException
    {
	int i;

	//
	// Count the columns of the first child.
	//
	ExprList left_list = getUnionChildListExpr( _children[0],
						    1 );
	int num_columns = left_list.countList();

	//
	// Chain down the input list verifying the size of child select lists.
	//
	i = _children.length;
	while( i > 1 )
	{
	    left_list = getUnionChildListExpr( _children[--i],
					       1 );
	    if( num_columns != left_list.countList() )
		JrException.throwException( -153,
                                                                left_list);
	}

	//
	// Check the types on all select lists for all columns.
	//
	for( int col_i=num_columns; col_i > 0; col_i-- )
	{
	    //
	    // Go down the list collecting info about the types.
	    //
	    JrDomain left_domain = JrDomain.NULL;
	    boolean cstr_flag = true;
	    short cstr_len = 0;
	    short num_len = 1;
	    short bin_len = 0;
	    int num_scale = 0;
	    i = _children.length;
	    while( i > 0 )
	    {
		ExprList column = getUnionChildListExpr( _children[--i], col_i);
		JrDomain right_domain = column.getDomain();

		if( _is_distinct &&
		    ( right_domain.isBLOB() || right_domain.isCLOB() ) )
		    JrException.throwException( -710,
						column );

		if( left_domain.getType() == 0 )
		    left_domain = right_domain;
		else 
		{
		    JrDomain domain = ExprList.getCompareDomain( preparer,
								 left_domain,
								 right_domain );
		    if( domain.getType() == 3 )
			left_domain = JrDomain.makeDomain( 3,
							   num_len,
							   num_scale );
		    else
			left_domain = domain;
		}

		switch( left_domain.getType() )
		{
		case 3:
		{
		    JrDomain right = column.getDomain();
		    if( right_domain.getType() != 3 )
			right = column.getNumericDomain( preparer );
		    JrDomain ndom = ExprOperator.combineNumericDomains( right,
							      left_domain );
		    num_len = ndom.getSize();
		    num_scale = ndom.getScale();
		}
		break;
		case 9:
		case 11:
		{
		    // Use the largest column size; a type 16 column counts as 128.
		    short len;
		    if( column.getDomain().getType() == 16 )
			len = 128;
		    else
			len = column.getDomain().getSize();
		    if( len > bin_len )
			bin_len = len;
		}
		break;
		case 16:
		{
		    // Differing sizes give the maximum size.
		    short len = column.getDomain().getSize();
		    if( cstr_flag == true )
		    {
			cstr_len = len;
			cstr_flag = false;
		    }
		    else if( cstr_len != len )
			cstr_len = 32767;
		}
		break;
		}
	    }

	    //
	    // Now that we have the domain fill in the size.
	    //
	    switch( left_domain.getType() )
	    {
	    case 3:
		left_domain.setSize( num_len );
		break;
	    case 10:
	    case 12:
	    case 17:
		left_domain.setSize( (short)0 );
		break;
	    case 16:
		left_domain.setSize( cstr_len );
		break;
	    case 9:
	    case 11:
		left_domain.setSize( bin_len );
		break;
	    default:
		left_domain.setSize(
		    JrDomain.getConstantDomainSize( left_domain.getType() ) );
		break;
	    }

	    //
	    // Now go down the list adding a cast to the common type.
	    //
	    i = _children.length;
	    while( i > 0 )
	    {
		// Add on the cast to get the types to match.
		ExprList column = getUnionChildListExpr( _children[--i],
							 col_i );
		Expr expr;
		Dfo child = _children[i];
		if( child instanceof DfoTempTableBase )
		    expr = new ExprColumnRef( child,
					      col_i - 1,
					      column.getDomain(),
					      column.getErrorOffset()).analyze(preparer);
		else
		    expr = new ExprSubQueryRef( (DfoSubQuery)child,
						col_i - 1,
						column.getErrorOffset()).analyze(preparer);
		Expr cast = Expr.addCast( preparer,
						   expr,
						   left_domain,
						   true );

		// Add the new cast expression to the select list.
		ExprList new_list = new ExprList( cast.getErrorOffset(),
						  cast,
						  _child_select[i] );
		_child_select[i] = new_list;
	    }
	}
    }

    //
    // Append the next child.
    //
    void append( Dfo child )
    {
	_children[_traversal_no++] = child;
    }

    // Build a SELECT (*) query.
    ExprList buildSelectAll( short keyword,
			     ExprList select_list,
			     DfoSubQuery sub_query,
			     JrArray array )
	    throws ULjException
    {
	// Get the correctly built list of columns.
	ExprList ref_list = buildReferenceList();

	// Either add to the select list or replace the select list.
	if( select_list == null )
	    sub_query.setSelectList( ref_list );
	else
	    select_list.setRight( ref_list );

	return( ref_list.findRightmost() );
    }

    //
    // Build a select list referencing the sub queries.
    //
    ExprList buildReferenceList()
    {
	ExprList create_list = null;
	ExprList sub_list_end = null;
	ExprList select = _child_select[0];
	int i = 0;
	while( select != null )
	{
	    ExprColumnRef col_ref = new ExprColumnRef( this,
						i,
						select.getDomain(),
						select.getErrorOffset() );
	    ExprList temp = new ExprList( col_ref );
	    if( create_list == null )
		create_list = temp;
	    else
		sub_list_end.setRight( temp );
	    sub_list_end = temp;
	    select = select.getRightList();
	    i++;
	}

	return create_list;
    }

    //
    // Find the outer references in the select lists of all children.
    //
    void findOuterReferences( JrArray reference_list,
			      DfoSubQuery sub_query,
			      int level )
	    throws ULjException
    {
	// Increment the level of all child expressions.
	level++;

	int i = _child_select.length;
	while( i > 0 )
	    Expr.findOuterReferences( _child_select[--i].getListOperand(
						level ).getLeft(),
				      reference_list,
				      sub_query );
    }

    ExprList getCurrentSelectList()
    {
	return( _child_select[_curr_child] );
    }

    Dfo getLastChild()
    {
	return( _children[_children.length-1] );
    }

    Dfo getLookupLink()
    {
	return( _lookup_link );
    }

    //
    // For the given column number return the expression for the
    // left most child in the union
    //
    ExprList getUnionChildListExpr( Dfo child, int col_number )
	    throws ULjException
    {
	// Run down the children till we reach the base to iterator.
	while( true )
	{ 
	    if( child instanceof DfoTempTableBase )
		child = ((DfoTempTableBase)child).getChild();
	    else if( child instanceof DfoUnionAll )
		child = ((DfoUnionAll)child)._children[0];
	    else
		break;
	}

	//
	// Got it spin down the list to get the right column number.
	//
	ExprList list = ((DfoSubQuery)child).getSelect();
	while( col_number > 1 && list != null )
	{
	    list = (ExprList)list.getRight();
	    col_number--;
	}

	return( list );
    }

    //
    // If all children bind we're in good shape.
    //
    boolean isBound( BindInfo si )
    {
	int i = _children.length;
	while( i > 0 )
	{
	    if( si.dfoIsBound( _children[--i] ) == false
		|| si.exprIsBound( _child_select[i] ) == false )
		return false;
	}

	// Got to the end and everyone is bound.
	return( true );
    }

    //
    // Then end list of select fields for the union are the only thing
    // returned by the union.
    //
    boolean isBound( PreparerQuery preparer )
    {
	int i = _children.length;
	while( i > 0 )
	{
	    if( preparer.dfoIsBound( _children[--i] ) == false
		|| preparer.exprIsBound( _child_select[i] ) == false )
		return false;
	}

	// Got to the end and everyone is bound.
	return( true );
    }

    //
    // Turn the current child into a null row.
    //
    void makeRowNull( PrepStmtBase execution_info )
	throws ULjException
    {
	// Use the current child and return this to all NULL's.
	_children[_curr_child].makeRowNull( execution_info );
	_child_select[_curr_child].evaluateExpression( execution_info );
	_state = 0;
    }

    //
    // A union is never optimized for group by.
    //
    boolean optimizeForGroupBy( PreparerQuery preparer, DfoSubQuery group_by )
	{ return false; }

    //
    // Remove all references to this subquery which are contained
    // in the list of expressions. All we do is forward this on to
    // our children.
    //
    void removeSubQueryReferences( Preparer preparer )
            throws ULjException
    {
	int i = _children.length;
	while( i > 0 )
	    Expr.removeSubQueryReferencesFromList( preparer,
					 _child_select[--i] );
    }

    //
    // We're not affected by aggregates but the fact that we have
    // sub-queries makes all the up-nodes have sub-queries.
    //
    void semanticCheckDown( Preparer preparer )
    {
	preparer._has_subqueries = true;
	_lookup_link = preparer.setLookupLink( this );
    }

    //
    // First analyze union/union all and create a union distinct
    // if this is a distinct operation.
    //
    Dfo semanticCheckUp( Preparer preparer )
	    throws ULjException
    {
	// Verify the structure of the union.
	analyzeUnion( preparer );

	Dfo new_node = this;

	// Replace if a distinct union.
	if( _is_distinct )
	{
	    DfoSubQuery sub_query = preparer.getCurrentSubQuery();
	    DfoTempTableUnionDistinct table =
		new DfoTempTableUnionDistinct( sub_query, this );

	    // Create a new table as a place holder for this one.
	    table.createTable( (PreparerQuery)preparer, sub_query );

	    new_node = table;
	}

	return new_node;
    }

    byte complete( PrepStmtBase execution_info )
	    throws ULjException
    {
	int i = 0;
	while( i < _children.length )
	    _children[i++].complete( execution_info );
	return( _state = -4 );
    }

    //
    // Run through each of the query plans for the children and intersperse
    // it with "union".
    //
    void createPlan( StringBuffer buffer )
    {
	buffer.append( "union" );
	char ch = '(';
	int i = _children.length;
	while( i > 0 )
	{
	    buffer.append( ch );
	    ch = ',';
	    _children[--i].createPlan( buffer );
	}
	buffer.append( ')' );
    }

    byte fetch( PrepStmtBase execution_info, byte fetch_flag )
	    throws ULjException
    {
	byte result = _state;

	// Go forward or backward depending on flag.
	while( true )
	{
	    // Stop at the end.
	    if( fetch_flag == 1 &&
		_curr_child >= _children.length )
	    {
		_curr_child = _children.length - 1;
		result = 1;
		break;
	    }
	    // Return to start.
	    if( fetch_flag == -1 && _curr_child < 0 )
	    {
		_curr_child = 0;
		result = -1;
		break;
	    }

	    // Fetch the next row.
	    result = _children[_curr_child].fetch( execution_info,
					fetch_flag );
	    // On a successful fetch copy the row up the data chain.
	    if( result == 0 )
	    {
		_child_select[_curr_child].evaluateExpression(
		    execution_info );
		break;
	    }

	    // If at the end go onwards.
	    if( fetch_flag == 1 )
		_curr_child++;
	    else
		_curr_child--;
	}

	// Save the return code and return.
	_state = result;
	return updateFetchCtr();
    }
    

    boolean hasDeletedRow()
    {
	// Do it for my child if the fetch was fine and the child.
	boolean result = false;
	if( _state == 0 )
	    result = _children[_curr_child].hasDeletedRow();

	// Return the result.
	return( result );
    }
    

    byte prepare( PrepStmtBase execution_info, byte fetch_flag )
	    throws ULjException
    {
	int i = 0;
	while( i < _children.length )
            _children[i++].prepare( execution_info, fetch_flag );
	if( fetch_flag == 1 )
	    _curr_child = 0;
	else
            _curr_child = _children.length - 1;
        _state = ( fetch_flag == 1 ) ?
                                        (byte)-1 :
                                        (byte)1;
	return( _state );
    }


    //
    // Restart all children.
    //
    byte restart( PrepStmtBase execution_info, byte fetch_flag )
	    throws ULjException
    {
	int i = 0;
	while( i < _children.length )
            _children[i++].restart( execution_info, fetch_flag );

	if( fetch_flag == 1 )
	    _curr_child = 0;
	else
            _curr_child = _children.length - 1;
        _state = ( fetch_flag == 1 ) ?
                                        (byte)-1 :
                                        (byte)1;
	return( _state );
    }


    //
    // Perform an action on all expressions of the union of selects.
    //
    boolean traverseAll( TraverseAll ta )
	    throws ULjException
    {
	boolean flag = false;
	int i = _child_select.length;
	while( i > 0 && flag == false )
	    flag = ta.visitAll( _child_select[--i] );
	return( flag );
    }

    //
    // Set or return the first/next child.
    //
    public TreeIterable traverseChildFirst( TreeIterable child )
		{
		_traversal_no = 0;
		TreeIterable old_child = _children[0];
		_children[0] = (Dfo)child;
		return( old_child );
		}

    public TreeIterable traverseChildNext( TreeIterable child )
		{
		TreeIterable old_child = null;
		_traversal_no++;
		if( _traversal_no < _children.length )
			{
			old_child = _children[_traversal_no];
			_children[_traversal_no] = (Dfo)child;
			}
		return( old_child );
		}

    public TreeIterable traverseChildReset( TreeIterable child )
		{
		// We always set or return the POS.
		TreeIterable old_child = _children[_traversal_no];
		_children[_traversal_no] = (Dfo)child;
		return( old_child );
		}

				// Members.
    private Dfo [] _children;
    private ExprList [ ] _child_select;
    private int _traversal_no;

    private boolean _is_distinct;
    private int _curr_child;
    private Dfo _lookup_link;

    private ExprColumnRef _references;
}
