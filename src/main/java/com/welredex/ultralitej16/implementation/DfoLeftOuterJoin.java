package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

//
// A DfoLeftOuterJoin joins 2 independent 2-dimensional relations (both child
// Dfos) into a single relation, retaining any non-matching lhs rows.
//
final class DfoLeftOuterJoin extends DfoJoin {

    private boolean _is_matched;

    //
    // Constructor
    //
    DfoLeftOuterJoin ( Dfo lhs, Dfo rhs, Expr predicate, short fcn_no ) {
        super( lhs, rhs, predicate, fcn_no );
    }

    //
    // Outer joins are not optimized for GROUP BY
    //
    boolean optimizeForGroupBy(PreparerQuery psql_inion, DfoSubQuery dinion)
    {
        return(false);
    }

    //
    // replace a subtree with an index scan
 	//
    void optimizeToIndexDfos ( PreparerQuery pStmtOpt ) {
        pStmtOpt.optimizeToIndexDfo( this );
    }

    //
    // create a blurb for showplan
    //
    final void createPlan( StringBuffer plan ) {
      createPlan( plan, "left-outer-join" );
    }

    //
    // Fetch a row from this relation
    //
    final byte fetch ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {

        // advance the lhs row if the rhs returns NO_MORE_ROWS in the
        // direction of travel
        boolean advance_left = false;
        if( _lhs.getState() != 0 || _is_matched == false ||
                ( stmt_handle.joinLhsRowDeleteCheckingEnabled() &&
                    _lhs.hasDeletedRow() ) )
            advance_left = true;

        byte join_state;
        while( true ) {
            // advance the lhs table
            if( advance_left ) {
                advance_left = false;
                join_state = _lhs.fetch ( stmt_handle, dir );
                if( join_state != 0 ) {
                    _state = join_state;
                    break;
                }
                // restart right hand side
                _rhs.restart( stmt_handle, dir );
                _is_matched = false;
            }
            // advance the rhs table
            join_state = _rhs.fetch( stmt_handle, dir );
            if( join_state != 0 ) {
                 if( _is_matched == true ) {
                     advance_left = true;
                     continue;
                 } else {
                     _rhs.makeRowNull( stmt_handle );
                     _state = 0;
                     _rhs._state = 0;
                     break;
                 }
            }
            // check join predicate
            if( _predicate != null )
                _predicate.evaluate( stmt_handle );
            if( _predicate == null || _predicate.isTrue() ) {
               _state = 0;
               _is_matched = true;
               break;
            }
        }

       return updateFetchCtr();
    }

    //
    // Prepare
    //
    final byte prepare ( PrepStmtBase stmt_handle, byte dir )
        throws ULjException {

        _is_matched = false;
        return super.prepare( stmt_handle, dir );
    }

}
