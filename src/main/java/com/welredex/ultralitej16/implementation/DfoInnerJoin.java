package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

//
// A DfoInnerJoin joins 2 independent 2-dimensional relations (both child
// Dfos) into a single relation, dropping non-matching rows.
//
final class DfoInnerJoin extends DfoJoin {
    //
    // Constructor
    //
    DfoInnerJoin ( Dfo lhs, Dfo rhs, Expr predicate, short fcn_no ) {
        super( lhs, rhs, predicate, fcn_no );
    }

    //
    // replace a subtree with an index scan
 	//
    void optimizeToIndexDfos ( PreparerQuery psql_inion ) {
        psql_inion.optimizeToIndexDfo( this );
    }

    //
    // create a blurb for showplan
    //
    final void createPlan ( StringBuffer plan ) {
        createPlan( plan, "inner-join" );
    }

    //
    // Fetch a row from this relation
    //
    final byte fetch ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {
        // advance the lhs row if the rhs returns END in the direction of
        // travel

        byte end_state = getPreparedState( dir );
        byte join_state = -3;

        boolean advance_left = true;
        if( _lhs.getState() == 0 ) {
            advance_left = stmt_handle.joinLhsRowDeleteCheckingEnabled() && _lhs.hasDeletedRow();
        }

        while( true ) {
            // advance the lhs table
            if ( advance_left ) {
                advance_left = false;
                join_state = _lhs.fetch ( stmt_handle, dir );
                if ( join_state != 0 )
                    break;
                join_state = _rhs.restart( stmt_handle, dir );
                if( join_state != end_state ) {
                    break;
                }
            }
            // advance the rhs table
            join_state = _rhs.fetch( stmt_handle, dir );
            if ( join_state != 0 ) {
                advance_left = true;
                continue;
            }

            // check join predicate
            if ( _predicate == null )
                break;
            _predicate.evaluate( stmt_handle );
            if( _predicate.isTrue() )
                break;
        }

        _state = join_state;
        return updateFetchCtr();
    }

    Expr getOptimizationPredicate() {
        return _predicate;
    }

}
