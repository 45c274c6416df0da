/*
 * Wraps a GROUP BY expression and remembers the grouping value of the current group.
 * setGroupingValue stores the wrapped expression's current value, and keepReading reports whether
 * the next row still belongs to the same group. generate must run first, because it creates the
 * stored value. Matching and matchable delegate to the wrapped expression, so the wrapper matches
 * wherever the plain expression would.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprGroupBy extends Expr
{
    private Expr _expr;
    private JrValue       _value;
    private DfoGroupBySingle _group_by;
    private boolean _in_opt_index;

    ExprGroupBy( Expr expr ) {
        super( expr.getErrorOffset() );

        _expr       = expr;
        _domain     = _expr._domain;
        // The wrapper takes the wrapped expression's domain and is marked as aggregate.
        _aggregate  = true;
    }

    void findOuterReferences( JrArray expr_array, DfoSubQuery dfo )
        throws ULjException
    {
        Expr.findOuterReferences( _expr, expr_array, dfo );
    }
    
    final Expr getExpression()
    {
        return _expr;
    }

    Expr getReferencedExpression()
    {
        return _expr.getReferencedExpression();
    }

    final DfoGroupBySingle getGroupByDfo()
    {
        return _group_by;
    }

    final boolean keepReading()
        throws ULjException
    {
        // Keep reading while the expression still equals the grouping
        // value; a NULL matches only a NULL.
        boolean result;
        // Example: with a stored value of 5, a current value of 5 keeps reading and 7 stops; with
        // a stored NULL, only a current NULL keeps reading.
        if ( _expr._is_null ) {
            result = _value.isNull();
        }
        else {
            result = ! _value.isNull();

            if ( result ) {
                result = 0 == _value.compareValueSameType( _expr.getValue() );
            }
        }
        return result;
    }

    final boolean inOptimizationIndex()
    {
        return _in_opt_index;
    }

    final void markInOptimizationIndex()
    {
        _in_opt_index = true;
    }

    final void setExpression( Expr expr )
    {
        _expr = expr;
    }

    final void setGroupByDfo( DfoGroupBySingle dfo )
    {
        _group_by = dfo;
    }

    final void setGroupingValue()
        throws ULjException
    {
        if (_expr._is_null) {
            // A NULL expression stores NULL in the grouping value, so keepReading can treat NULL
            // equal to NULL.
            _value.setNullInternal();
        }
        else {
            _value.setInternal( _expr.getValue() );
        }
    }

    final Expr analyze( Preparer preparer )
    {
        return this;
    }

    final Expr cloneSelf( JrConnection conn )
    {
        return null;
    }

    final void evaluate( PrepStmtBase stmt )
        throws ULjException
    {
        _expr.evaluateExpression( stmt );
    }

    void generate( Preparer preparer )
        throws ULjException
    {
        // The _value is set to the same exact type as the original
        // expression so it can store a NULL that is compared to another
        // NULL as TRUE.
        _value = generateValue();
    }

    final JrValue getValue()
    {
        return _value;
    }

    boolean isBound( BindInfo info )
    {
        boolean bound = info.exprIsBound( _expr );
        // The wrapper is bound only when the wrapped expression is bound and, if a group-by dfo is
        // attached, that dfo is bound as well.
        if ( bound && _group_by != null ) {
            bound = _group_by.isBound( info );
        }
        return bound;
    }

    boolean isBound( PreparerQuery query )
    {
        boolean bound = query.exprIsBound( _expr );
        if ( bound && _group_by != null ) {
            bound = _group_by.isBound( query );
        }
        return bound;
    }

    Expr matchable()
    {
        return _expr;
    }

    final boolean matches( Expr expr )
    {
        return _expr.matches( expr );
    }

    boolean traverseAll( TraverseAll functor )
        throws ULjException
    {
        // Traversal reaches only the wrapped expression, never the wrapper's stored value or dfo.
        return functor.visitAll( _expr );
    }
}
