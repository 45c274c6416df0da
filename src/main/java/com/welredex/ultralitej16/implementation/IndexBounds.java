/*
 * Collects IndexBound entries and combines two collections the way AND and OR combine predicates:
 * mergeAnd narrows existing bounds or adds new ones, while mergeOr keeps only the columns bounded
 * in both collections and widens those bounds. Constant bounds that are not host variables are
 * compared by value through compareBounds; other bounds are combined only when their expressions
 * match. getNumberIndexColumns then reports how many leading columns of an index the collected
 * bounds cover.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class IndexBounds
{
    JrArray _bounds = new JrArray();

    /**
     * Compares two bound values. When the two domains have different types, either value is first
     * converted into the compare domain chosen by ExprOperator, and the sign of the result comes
     * from compareValueSameType.
     */
    static int compareBounds( Preparer sp,
			      Expr a,
			      Expr b) throws ULjException
    {
        JrDomain adom = a.getDomain();
        JrDomain bdom = b.getDomain();
        JrValue av = a.getValue();
        JrValue bv = b.getValue();

	if( adom.getType() != bdom.getType() ) {
	    JrDomain ud = ExprOperator.getCompareDomain( sp, adom, bdom );
	    short utype = ud.getType();
	    if( av.getType() != utype ) {
		JrValue sv = JrValue.createValue( ud );
		sv.set( av );
		av = sv;
	    }
	    if( bv.getType() != utype ) {
		JrValue sv = JrValue.createValue( ud );
		sv.set( bv );
		bv = sv;
	    }
	}
	return av.compareValueSameType( bv );
    }

    short count() {
	return ( short ) _bounds.count();
    }

    /**
     * Scans from the last entry backward and stops at the first entry for the column. It returns
     * that entry's index only if its LIKE flag equals like; otherwise it returns -1, as it also
     * does when no entry has the column.
     */
    short columnInBounds( ExprColumnRef cref, boolean like ) { //this is linear search
	short n = cref.getColumnNumber(); //-1 == no
	for( short i = ( short ) _bounds.count(); i-- > 0; ) {
	    IndexBound b = ( IndexBound ) _bounds.elementAt( i );
	    if( b._col_no == n)
		if( like == b._like )
		    return i;
		else
		    return ( short ) -1;
	}
	return ( short ) -1;
    }

    /* returns how many columns of the index have their expressions in the
     * index bounds list.
     */
    short getNumberIndexColumns( JrIndex i ) {
	short numcols = i.getNumberColumns();
        boolean equalities = true;
	boolean lower_bounds = true;
	short rc = ( short ) 0;
	// Walks the index columns in order and stops at the first column that has no bound. It also
	// stops once the columns so far neither all have upper bounds nor all have lower bounds. For
	// example, on an index (a,b,c) with a bounded on both sides, b on its lower side only and c on
	// its upper side only, it returns 2.
	for( ; rc < numcols; rc++ ) {
	    int col_num = i.getTableColumnNumber( rc );
	    int c;
	    for( c = _bounds.count(); c-- > 0; ) {
		IndexBound b = ( IndexBound ) _bounds.elementAt( c );
		if( b._col_no == col_num ) {
		    equalities = (equalities && b._upper_bound != null);
		    lower_bounds = (lower_bounds && b._lower_bound != null);
		    if((!( equalities || lower_bounds ))){
			return rc;
		    } 
		    break;
		}
	    }
	    if( c < 0 )
		return rc;
	}
	return rc;
    }

    void mergeAnd( Preparer sp, IndexBounds src ) throws ULjException {
	// For each source bound, finds this collection's entry on the same column. A LIKE bound on
	// either side means the source bound is dropped. Otherwise a missing limit is taken from the
	// source, and two constant limits keep the tighter value: the larger lower limit and the
	// smaller upper limit. Matching non-constant limits stay, losing their equality flag when the
	// source's flag is false.
	for( short i = ( short ) src._bounds.count(); i-- > 0; ) {
	    IndexBound b = ( IndexBound ) src._bounds.elementAt( i );
	    short col_no = b._col_no;
	    boolean foundit = false;
	    for( short j = ( short ) _bounds.count(); j-- > 0; ) {
		IndexBound bb = ( IndexBound ) _bounds.elementAt( j );
		if( bb._col_no == col_no ) {
		    if( bb._like || b._like ) { //if either is a LIKE bound - don't merge them
			foundit = true;
			break;
		    }
		    Expr eb = b._lower_bound;
		    Expr ebb = bb._lower_bound;
		    if( ebb == null ) {
			bb._lower_bound = eb;
			bb._lower_equality = b._lower_equality;
		    } else if( eb != null ) {
			if( eb instanceof ExprConstant
			    && ebb instanceof ExprConstant
			    && ! ((ExprConstant)eb).isHostVariable()
			    && ! ((ExprConstant)ebb).isHostVariable()  ) {
			    int rc = compareBounds( sp, eb, ebb );
			    if( rc > 0 ) {
				bb._lower_bound = eb;
				bb._lower_equality = true;
			    } else if( rc == 0 ) {
				if( b._lower_equality == false )
				    bb._lower_equality = false;
			    }
			} else if( ebb.matches( eb ) ) {
			      if( b._lower_equality == false )
				bb._lower_equality = false;
			}
		    }


		    eb = b._upper_bound;
		    ebb = bb._upper_bound;
		    if( ebb == null ) {
			bb._upper_bound = eb;
			bb._upper_equality = b._upper_equality;
		    } else if( eb != null ) {
			if( eb instanceof ExprConstant
			    && ebb instanceof ExprConstant
			    && ! ((ExprConstant)eb).isHostVariable()
			    && ! ((ExprConstant)ebb).isHostVariable()  ) {
			    int rc = compareBounds( sp, eb, ebb );
			    if( rc < 0 ) {
				bb._upper_bound = eb;
				bb._upper_equality = true;
			    } else if( rc == 0 ) {
				if( b._upper_equality == false )
				    bb._upper_equality = false;
			    }
			} else if( ebb.matches( eb ) ) {
			      if( b._upper_equality == false )
				bb._upper_equality = false;
			}
		    }
		    foundit = true;
		    break;
		}
	    }
	    // A column with no entry here receives the source's IndexBound object itself, not a copy.
	    if( ! foundit )
		_bounds.append( b );
	}
    }

    void mergeOr( Preparer sp, IndexBounds src ) throws ULjException {
	// Iterates backward so that removeBound, which moves the last entry into slot i, only moves an
	// entry that has already been handled.
	for( short i = ( short ) _bounds.count(); i-- > 0; ) { // for each of our own bounds -
	    IndexBound b = ( IndexBound ) _bounds.elementAt( i );
	    short col_no = b._col_no;
	    int j;
	    IndexBound bb = null;
	    for( j = ( short ) src._bounds.count(); j-- > 0; ) {
		bb = ( IndexBound ) src._bounds.elementAt( j );
		if( bb._col_no == col_no )
		    break;
	    }
	    // A column bounded only in this collection is left unrestricted by the other OR branch, so
	    // its bound is dropped.
	    if( j < 0 ) {
		removeBound( i );
	    } else {
		// at this point bb is the bound of the same column on the other
		// branch of the OR
		Expr ebb = bb._lower_bound;
		Expr eb = b._lower_bound;
		// We only know how to OR LIKE expressions with other LIKE
		// expressions that are exactly the same.
		if( b._like != bb._like)
		    removeBound( i );
		else if( b._like ) {
		    if( ! eb.matches( ebb ) )
			removeBound( i );
		} else {
		    // A limit present in only one branch is cleared. Two constant limits keep the looser
		    // value, the smaller lower limit and the larger upper limit, and take the source's
		    // equality flag when it is set. Non-constant limits that differ also clear that side.
		    if( ebb == null )
			b._lower_bound = null;
		    else if( eb != null ) {
			if( eb instanceof ExprConstant
			    && ebb instanceof ExprConstant
			    && ! ((ExprConstant)ebb).isHostVariable()
			    && ! ((ExprConstant)eb).isHostVariable()  ) {
			    int rc = compareBounds( sp, ebb, eb );
			    if( rc <= 0 ) {
				b._lower_bound = ebb;
				if( bb._lower_equality )
				    b._lower_equality = true;
			    }
			} else if( eb.matches( ebb ) ) {
			      if( bb._lower_equality )
				b._lower_equality = true;
			} else {
			    b._lower_bound = null;
			}
		    }

		    ebb = bb._upper_bound;
		    eb = b._upper_bound;
		    if( ebb == null )
			b._upper_bound = null;
		    else if( eb != null ) {
			// constant bounds are compared by value
			if( eb instanceof ExprConstant
			    && ebb instanceof ExprConstant
			    && ! ((ExprConstant)ebb).isHostVariable()
			    && ! ((ExprConstant)eb).isHostVariable()  ) {
			    int rc = compareBounds( sp, ebb, eb );
			    if( rc >= 0 ) {
				b._upper_bound = ebb;
				if( bb._upper_equality )
				    b._upper_equality = true;
			    }
			} else if( eb.matches( ebb ) ) {
			      if( bb._upper_equality )
				b._upper_equality = true;
			} else {
			    b._upper_bound = null;
			}
		    }
		}
	    }
	    // An entry left with neither limit restricts nothing and is removed.
	    if( b._upper_bound == null && b._lower_bound == null )
		removeBound( i );
	}
    }
    /**
     * Removes in constant time by overwriting slot idx with the last entry and then popping, so
     * the order of entries is not kept.
     */
    private void removeBound( short idx ) {
	_bounds.setElementAt( _bounds.elementAt( _bounds.count() - 1 ), idx );
	_bounds.pop();
    }
}
