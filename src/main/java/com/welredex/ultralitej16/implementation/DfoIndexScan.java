package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

//
// This class scans only those tuples that lie within the bounding
// expressions on the specified columns.  It takes an index and a set of
// bounding expressions on the index.
//
class DfoIndexScan extends DfoTableScan {

    protected short _no_columns;
    protected boolean _reverse_order;
    // bounding expressions
    protected Expr _beg_expr;
    protected Expr _end_expr;
    // returned by getBoundingValue if predicate is unary operator
    protected JrValue _null_retn;
    // to handle strict inequalities in the bounds
    protected boolean _beg_strict_inequality;
    protected boolean _end_strict_inequality;
    // bounding values used to position the scan
    protected JrValue[] _values;
    // is this the first time to fetch 
    protected boolean _first_time;
    // skipping null rows in index
    protected boolean _skipping_nulls;

    DfoIndexScan ( DfoTableScan src, short no_columns,
                   boolean reverse_order, Expr beg_expr, Expr end_expr ) {
        super( src );
        _no_columns = no_columns;
        _reverse_order = reverse_order;
        _beg_expr = beg_expr;
        _end_expr = end_expr;
    }

    protected void checkFetch ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {
        byte actual_dir = getProcessingDirection( dir );
        Expr pred = ( actual_dir == 1 ) ? _end_expr : _beg_expr;
        if ( pred != null && pred.evaluatePredicate( stmt_handle ) != 1 )
        {
            _state = (actual_dir == 1) ? (byte)1 : (byte)-1 ;
        }
    }

    void findOuterReferences ( JrArray array, DfoSubQuery inion ) throws ULjException {
        Expr.findOuterReferences( _beg_expr, array, inion );
        Expr.findOuterReferences( _end_expr, array, inion );
    }

    //
    // Get the bounding value by evaluating the expression
    //
    private JrValue getBoundingValue ( PrepStmtBase stmt_handle,
                                                Expr pred, int offset )
    throws ULjException {
        JrValue value;
        Expr expr = pred.getConjunct( offset );

       if ( expr instanceof ExprUnaryOperator )
           value = _null_retn;
       else {
            ExprBinaryOperator bexpr = (ExprBinaryOperator)expr;
            Expr child2 = bexpr.getRight();

            child2.evaluateExpression( stmt_handle );
            value = child2.getValue();
        }
        return value;
    }

    //
    // Given a processing state, return the calling state, i.e.
    // logical state
    //
    protected final byte getLogicalState( byte state ) {
        byte ret_state = state;
        if( _reverse_order ) {
            if( state == -1 ) 
                ret_state = 1;
            else if( state == 1 )
                ret_state = -1;
        }
        return ret_state;
    }

    //
    // Processing direction given a calling direction
    //
    protected byte getProcessingDirection( byte cur_dir ) {
        return _reverse_order ? (byte)(-1 * cur_dir) : cur_dir;
    }

    //
    // Handle null values in an index by adding predicates such that
    // upon retrieving data, null rows are skipped and strict
    // inequalities added to bounding expressions
    //
    void handleNullsInIndex ( short begin_col, short end_col )
        throws ULjException {
        Expr lower_expr = _beg_expr;
        Expr upper_expr = _end_expr;
        short lower_error_offset = (lower_expr == null ? upper_expr : lower_expr)
                                                .getErrorOffset();
        short upper_error_offset = (upper_expr == null ? lower_expr : upper_expr)
                                                .getErrorOffset();
        int[] columns = _index.getColumnNumbers();

        while ( end_col > begin_col ) {
            end_col--;
            int id_col = columns[end_col];
            boolean forward_index = _index.getOrder( end_col ) == JrIndex.FWD;
            JrColumn col = _index.getTable().getColumn( id_col );

            if( col.isNullable() ) {
                short errorOffset = forward_index ? lower_error_offset : upper_error_offset;
                JrDomain col_domain = col.getDomain();
                //
                // Add the predicate:
                //
                /* Accomplished by creating the following Expr tree:
                    *                   NOT        
                    *                   |
                    *                  IS NULL
                    *                  |
                    *               ExprColumnRef(_columns[index]) 
                */    
                //  first the column reference
                ExprColumnRef colref = new ExprColumnRef( this, id_col, col_domain, errorOffset );
                // the is_null operator
                ExprUnaryOperator isnull = new ExprUnaryOperator( errorOffset, (short)20, (Expr)colref );
                isnull.setExecutionNumber( 69 );
                isnull.setDomainConditional();
 
                // the not expression
                ExprOperator expr =  new ExprUnaryOperator( errorOffset, (short)4, isnull );
                expr.setExecutionNumber( 9 );
                expr.setDomainConditional();

                // add the predicate to the bounding predicate
                if ( forward_index ) {   //    beginning bound
                        if( lower_expr != null )
                                expr = PreparerQuery.andTwoPredicates( lower_expr, expr );
                        lower_expr = expr;
                } else {
                        if( upper_expr != null )
                                expr = PreparerQuery.andTwoPredicates( upper_expr, expr );
                        upper_expr = expr;
                }

                // make the bound just to the beginning of the index
                // because we are adding the not-null predicate
                if( _null_retn == null ) {
                    if (  forward_index )
                                _beg_strict_inequality = true;
                    else 
                                _end_strict_inequality = true;

                    JrValue tmp_val = JrValue.createValue( col_domain );
                    tmp_val.setNull();
                    _null_retn = tmp_val;
                    _skipping_nulls = true;

                }
            }
         }
         _beg_expr = lower_expr;
         _end_expr = upper_expr;
     }

    boolean isBound( BindInfo bind_info ) {
        return bind_info.exprIsBound( _beg_expr ) &&
               bind_info.exprIsBound( _end_expr );
    }

    boolean isBound( PreparerQuery psql_inion ) {
        return psql_inion.exprIsBound( _beg_expr ) &&
               psql_inion.exprIsBound( _end_expr );
    }

    // Get the _reverse_order member
    final boolean isReversed() {return _reverse_order;}

    boolean traverseAll( TraverseAll chkr ) throws ULjException {
       return   chkr.visitAll( _beg_expr ) ||
                chkr.visitAll( _end_expr );
    }

    void removeSubQueryReferences( Preparer psql_stmt ) throws ULjException {
        Expr.removeSubQueryReferences( psql_stmt, _beg_expr );
        Expr.removeSubQueryReferences( psql_stmt, _end_expr );
    }

    // Setter for bounding expressions
    final void setBounds( short no_columns, Expr beg_expr, Expr end_expr ) {
        _no_columns = no_columns;
        _beg_expr = beg_expr;
        _end_expr = end_expr;
    }

    // Setter for _reverse_order member
    final void setReverse( boolean reverse_order ) {_reverse_order = reverse_order;}

    // Setter for strictness of inequalities in _beg_expr and _end_expr
    final void setStrictness( boolean beg_inequ, boolean end_inequ ) {
        _beg_strict_inequality = beg_inequ ;
        _end_strict_inequality = end_inequ; 
    }

    //
    // Position the scan on the earliest possible key in the index
    //
    protected void start ( PrepStmtBase stmt_handle, byte dir )
    throws ULjException {
        Expr pred;
        boolean is_strict_inequality;
        boolean found_null = false;
        int column = 0;

        boolean skip_nulls = _skipping_nulls;
        // determine which expression goes with this fetch
        if ( getProcessingDirection(dir) == 1 ) {
            pred = _beg_expr;
            is_strict_inequality = _beg_strict_inequality;
        }
        else {
            pred = _end_expr;
            is_strict_inequality = _end_strict_inequality;
        }

        // iterate through the index and get bounding values
        if ( pred != null ) {
            JrValue value = null ;
            for ( column = 0; column < _no_columns; column++ ) {
                value = getBoundingValue( stmt_handle, pred, column );
                if ( skip_nulls || !( found_null = value.isNull() ) ) {
                    _values[column] = value;
                    continue;
                }
                break;
            }
        }

        if( !found_null )  {
            int old_fetch_ctr = _fetch_ctr;
            // re-position the table scan on the first row in this prefix
            if( column == 0 ) 
                _state = super.fetch( stmt_handle, dir );
            else {
            // use the values computed above to get to the first row
                _table_use.positionInternal( _values, dir );
                _state = _table_use.getStateOfTableUse();

            // handle strict inequalities and nulls in index:
            // iterate until the row in the table satisfies bound
            // predicate
                if ( is_strict_inequality ) {
                    while(_state == 0 &&
                            pred.evaluatePredicate( stmt_handle ) != 1 ) {
                            _state = super.fetch( stmt_handle, dir );  
                    }
                }
            }
            _fetch_ctr = old_fetch_ctr;
        }
    }

    // create a blurb for showplan
    void createPlan ( StringBuffer plan ) {
        createPlan( plan, "index-scan" );
    }

    //
    // Move to first row in the prefix, find the subsequent rows as
    // long as they match the bounds
    //
    byte fetch ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {
        if ( _first_time ) {
            _first_time = false;
            start( stmt_handle, dir );
            updateFetchCtr();
        } else
            super.fetch( stmt_handle, dir );

        if (_state == 0) {
            checkFetch( stmt_handle, dir );
            if ( _state != 0 )
                --_fetch_ctr;
        }
        return _state ;
    }

    byte prepare ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {
        byte ret_state;
        ret_state = super.prepare( stmt_handle, getProcessingDirection(dir) );
        _first_time = true;
        _values = new JrValue[_no_columns];
        ret_state = getLogicalState( _state );
        return ret_state;
    }

    byte restart ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {
        _first_time = true;
        return getLogicalState( super.restart( stmt_handle, dir ));
    }

}
