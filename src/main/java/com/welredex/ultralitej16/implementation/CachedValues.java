/*
 * Adds a fixed 32-entry cache of subquery results on top of outer-reference tracking, so repeated
 * scans with unchanged outer values replay cached rows instead of refetching them.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class CachedValues
    extends CachedOuterReferences
{
    private JrValue[] _values;
    /**
     * Index of the row last returned; it is -1 before the first fetch after each restart.
     */
    private int _posn_subquery;
    /**
     * Number of rows cached so far; fetches past this point read from the subquery.
     */
    private int _cache_extent;

    private static final int CACHE_SIZE = 32;

    CachedValues( final PrepStmtBase stmt, final ExprSubQuery pred )
        throws ULjException
    {
        super( stmt, pred );
        _values = new JrValue[CACHE_SIZE];
        _posn_subquery = -1;
    }

    JrValue fetch( final PrepStmtBase stmt, final ExprSubQuery pred )
        throws ULjException
    {
        JrValue value = null;
        _posn_subquery++;

        // Rows past the cache are read from the subquery. A row that no longer fits sets
        // _needs_reload, so the next restart re-executes the subquery. For example, with 40 rows,
        // rows 0 to 31 are cached and row 32 sets the flag.
        if ( _posn_subquery >= _cache_extent )
        {
            value = readSubquery( stmt, pred );
            if ( value != null )
            {
                if ( _cache_extent < CACHE_SIZE )
                    _values[_cache_extent++] = value;
                else
                    _needs_reload = true;
            }
        }
        else
            value = _values[_posn_subquery];

        return value;
    }

    /**
     * Empties the cache only when the subquery was restarted. Otherwise only the position rewinds,
     * and the cached rows are replayed.
     */
    boolean restart( final PrepStmtBase stmt, final ExprSubQuery pred )
        throws ULjException
    {
        boolean do_restart = super.restart( stmt, pred );
        if ( do_restart )
            _cache_extent = 0;

        _posn_subquery = -1;
        return do_restart;
    }
}
