/*
 * Evaluates EXISTS by reading the subquery through a CachedOuterReferences cache and recording
 * whether it returned a row. The first evaluation creates the cache and reads. Later evaluations
 * re-read only when restart reports true, and otherwise reuse the remembered answer.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * This class handles subqueries with EXISTS (select ...)  
 */
final class ExprSubQueryExists extends ExprSubQuery
{
	private CachedOuterReferences _values_cache;
	
	/**
	 * Result of the last subquery read, kept between evaluations so it can be reused.
	 */
	private boolean					_exists;

    ExprSubQueryExists( short expression_type, short negate, Expr expr, Dfo sub)
    {super( expression_type, negate, expr, sub );}
    
	Expr	analyze				( Preparer preparer ) throws ULjException 
	{
		super.analyze( preparer );
		_execution_no = 72;
		return this;
	}

    // This query exists if there is at least one row in the sub-query.
	
    final void  evaluate( PrepStmtBase current )
        throws ULjException
    {
		// Cache outer references present in the subquery
        if ( _values_cache == null ) {
            _values_cache = new CachedOuterReferences( current, this );
            // A non-null result from readSubquery means at least one row exists.
            _exists = ( ( ( _values_cache.readSubquery( current, this ) ) == null ) ? false : true );
        } else {
			// Restart the caches; if the query changed, see if
			// at least one row is now in the result.
            if  ( _values_cache.restart( current, this ) ) {
                _exists = ( ( ( _values_cache.readSubquery( current, this ) ) == null ) ? false : true );
            }
        }
        setTrue( _exists );
    }
    
}
