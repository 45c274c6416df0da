/*
 * Visitor that runs generate on every Dfo and Expr reached during a traversal, using one preparer
 * throughout. Each visit returns false; traversals such as ExprIf.traverseAll chain visits with
 * ||, so false lets the walk continue.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprGenerator extends TraverseAll
{
    private Preparer _preparer;

    ExprGenerator( Preparer preparer )
    {
        _preparer = preparer;
    }

    final boolean visit( Dfo dfo ) 
        throws ULjException
    {
        dfo.generate( _preparer );
        return false;
    }

    final boolean visit( Expr expr ) 
        throws ULjException
    {
        expr.generate( _preparer );
        return false;
    }
}
