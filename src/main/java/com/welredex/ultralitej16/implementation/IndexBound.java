/*
 * Holds the range limits gathered for one table column: an optional lower and upper bound
 * expression, an equality flag for each limit, and a flag marking a bound that came from LIKE.
 */
package com.welredex.ultralitej16.implementation;

final class IndexBound
{
    Expr _lower_bound;
    Expr _upper_bound;
    short _col_no;
    boolean _lower_equality;
    boolean _upper_equality;
    boolean _like;

    IndexBound( short col_no ) {
	_col_no = col_no;
	_lower_bound = _upper_bound = null;
	_lower_equality = _upper_equality = _like = false;
    }

    /**
     * Exchanges all six fields with the other bound, so two entries can trade contents in place;
     * swapping with itself returns at once.
     */
    void swap( IndexBound b ) {
	if( b == this )
	    return;
        Expr i = _lower_bound;
        _lower_bound = b._lower_bound;
        b._lower_bound = i;

        i = _upper_bound;
        _upper_bound = b._upper_bound;
        b._upper_bound = i;

        short ii = _col_no;
        _col_no = b._col_no;
        b._col_no = ii;

        boolean bool = _lower_equality;
        _lower_equality = b._lower_equality;
        b._lower_equality = bool;

        bool = _upper_equality;
        _upper_equality = b._upper_equality;
        b._upper_equality = bool;

        bool = _like;
        _like = b._like;
        b._like = bool;

    }
}
