package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

//
// A DfoJoin joins 2 independent 2-dimensional relations (both child
// Dfos) into a single relation.
//
abstract class DfoJoin extends Dfo {
    protected Dfo _lhs ;
    protected Dfo _rhs ;
    protected Expr _predicate ;
    protected boolean _traversed_left ;  // for iterator

    //
    // Constructor
    //
    DfoJoin( Dfo lhs, Dfo rhs, Expr predicate, short fcn_no ) {
        super( fcn_no );
        _lhs = lhs;
        _rhs = rhs;
        _predicate = predicate;
    }

    //
    // generate the query plan
    //

    final void createPlan( StringBuffer plan, String name ) {
            appendToPlan( plan, name );
            plan.append( '(' );
            _lhs.createPlan( plan );
            plan.append( ',' );
            _rhs.createPlan( plan );
            plan.append( ')' );
    }

    void findOuterReferences( JrArray vector, DfoSubQuery coarse_inion ) throws ULjException {
        Expr.findOuterReferences( _predicate, vector, coarse_inion );
    }

    Expr getPredicate() {
        return _predicate;
    }

    boolean isBound( BindInfo bind_info ) {
        return bind_info.exprIsBound( _predicate );
    }

    boolean isBound( PreparerQuery psql_inion ) {
        return psql_inion.exprIsBound( _predicate );
    }

    boolean isTraversingLHS(){ return _traversed_left; }

    void makeRowNull( PrepStmtBase stmt_handle ) throws ULjException {
        _lhs.makeRowNull( stmt_handle );
        _rhs.makeRowNull( stmt_handle );
        _state = 0 ;
    }

    //
    // Traverse all expressions in this relation
    //
    final boolean traverseAll( TraverseAll chkr ) throws ULjException {
       return chkr.visitAll( _predicate );
    }

    //
    // Remove subquery references from the join predicate
    //
    void removeSubQueryReferences( Preparer preparer )
    throws ULjException {
        Expr.removeSubQueryReferences( preparer, _predicate );
    }

    //
    // Do all semantic checking
    //
    final Dfo semanticCheckUp( Preparer preparer ) throws ULjException {
        if ( _predicate != null ) {
            _predicate = preparer.checkSemanticsPredicate( this, _predicate, true );
                    // determine if predicate is a conditional
        _predicate.verifyConditional();
        }

        return( this );
    }

    void setPredicate( Expr predicate ) {_predicate = predicate;}

    //
    // Do any finalization work required on the Dfo
    //
    final byte complete( PrepStmtBase stmt_handle ) throws ULjException {
        byte eventType = _lhs.complete( stmt_handle );
        if( eventType == -4 ) {
                eventType = _rhs.complete( stmt_handle );
                if( eventType == -4 )
                         eventType = -3 ;
        } else 
                eventType = -3 ;

       return _state = eventType ;
    }

    boolean hasDeletedRow() {
        return _lhs.hasDeletedRow() || _rhs.hasDeletedRow();
    }

    //
    // Prepare
    //
    byte prepare ( PrepStmtBase stmt_handle, byte dir )
        throws ULjException {
        byte ret_state = getPreparedState( dir );
        if( _lhs.prepare( stmt_handle, dir ) != ret_state ||
            _rhs.prepare( stmt_handle, dir ) != ret_state )
            ret_state = -3;

        return _state = ret_state;
    }

    //
    // Locate positions in the query plan where expressions
    // will need to be relocated for a temporary table
    //
    void relocateForTempTable( DfoTempTableBase query_dfo ) {
        query_dfo.relocateExpr( _predicate );
    }

    //
    //  Restart/set scroll direction.
    //
    final byte restart ( PrepStmtBase stmt_handle, byte dir )
    throws ULjException {

        byte ret_state = getPreparedState( dir );
        if( _lhs.restart( stmt_handle, dir ) != ret_state ||
            _rhs.restart( stmt_handle, dir ) != ret_state )
            ret_state = -3;
         return _state = ret_state;
     }

    //
    //  Iteration traversal method: given an iterator item, return
    //  the first item in its subtree
    //
    public TreeIterable traverseChildFirst( TreeIterable to_visit ) {
        Dfo child;
        child = _lhs;
        if( child == null ) {
            child = _rhs;
            if( child != null ) {
                _rhs = (Dfo) to_visit ;
                _traversed_left = false;
            }
        } else {
            _lhs = (Dfo) to_visit ;
            _traversed_left = true;
        }
        return child;
    }

    //
    //  Iteration traversal method: given an iterator item,
    //  return the next item in its subtree.
    //
    public TreeIterable traverseChildNext( TreeIterable to_visit ) {
        Dfo child = null ;
        if( _traversed_left ) {
            child = _rhs;
            if( child != null )
                _rhs = (Dfo) to_visit ;
            _traversed_left = false;
        }
        return child;
    }

    //
    //  Iteration traversal method: reset the iteration variable to the next item, and return
    //  the previous item in its subtree.
    //
    public TreeIterable traverseChildReset( TreeIterable to_visit ) {
        TreeIterable child;
        if( _traversed_left ) {
            child = _lhs;
            _lhs = (Dfo) to_visit ;
        } else {
            child = _rhs;
            _rhs = (Dfo) to_visit ;
        }
        return child;
    }
}
