/*
 * Keeps a subquery's outer column references together with a saved copy of their last values, so
 * the subquery is restarted only when those values change. The constructor collects the
 * references, creates a holder value for each from its column's domain, and prepares the subquery.
 * restart compares the current outer values against the saved ones, and readSubquery fetches the
 * value of the next row. _needs_reload lets a subclass force the next restart.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class CachedOuterReferences
{

    private JrArray _outer_references;
    private JrArray _outer_values;
    /**
     * Set by a subclass to force the next restart regardless of outer values, and cleared whenever
     * restart re-executes.
     */
    protected boolean _needs_reload;

    CachedOuterReferences( final PrepStmtBase stmt, final ExprSubQuery pred )
        throws ULjException
    {
        DfoSubQuery sqry = pred.getSubquery();
        _outer_references = new JrArray();
        _outer_values = new JrArray();
        sqry.findOuterReferences( _outer_references );
        int col_count = _outer_references.count();

        for ( int i = 0; i < col_count; i++ )
        {
            JrValue val = JrValue.createValue(
            ((ExprColumnRef)_outer_references.elementAt( i )).getDomain() );
            _outer_values.append( val );
        }

        sqry.prepare( stmt, (byte)1 );
    }

    final JrValue readSubquery( final PrepStmtBase stmt,
                                final ExprSubQuery pred )
	throws ULjException
    {
        DfoSubQuery sqry = pred.getSubquery();
        // Any return code other than 0 yields null instead of a value.
        int rtn_code = sqry.fetch( stmt, (byte)1 );
        JrValue value = null;
        if ( rtn_code == 0 )
        {
            value = sqry.getSelect().getValue();
        }
        return value;
    }

    /**
     * Re-evaluates and stores the first i outer references, from index i-1 down to 0, leaving
     * later entries untouched.
     */
    private void saveOuterValues( final PrepStmtBase stmt, int i )
        throws ULjException
    {
        while ( i > 0 )
        {
            ExprColumnRef outer_ref = (ExprColumnRef)_outer_references.elementAt( --i );
            outer_ref.evaluate( stmt ); // can ignore return value
            JrValue outer_value = (JrValue)_outer_values.elementAt( i );
            outer_value.setInternal( outer_ref.getValue() );
        }
    }

    /**
     * Scans the references from last to first. At the first mismatch, i is bumped back up so
     * saveOuterValues refreshes that entry and every earlier one. For example, with 3 references
     * and a mismatch at index 1, i becomes 2 and indices 1 and 0 are saved. If nothing differs and
     * no reload is pending, false is returned and the subquery keeps its state.
     */
    boolean restart( final PrepStmtBase stmt, final ExprSubQuery pred )
        throws ULjException
    {
        boolean do_restart = false;
        int i = _outer_values.count();

        if ( !_needs_reload )
        {
            while ( i != 0 )
            {
                ExprColumnRef outerv = (ExprColumnRef)_outer_references.elementAt( --i );
                outerv.evaluate( stmt ); // can ignore return value
                JrValue outv = (JrValue)_outer_values.elementAt( i );
                if ( 0 != outv.compareValueSameType( outerv.getValue() ) )
                {
                    do_restart = true;
                    i += 1;
                    break;
                }
            }
        }
        else
            do_restart = true;

        if ( do_restart )
        {
            _needs_reload = false;
            saveOuterValues( stmt, i );
            pred.getSubquery().restart( stmt, (byte)1 );
        }

        return do_restart;
    }
}
