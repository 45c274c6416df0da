/*
 * Keeps a statement's host variables in a singly linked chain through _previous, newest first;
 * each variable owns an ExprInput built from its hole number. The two findHostVariable methods
 * walk the chain from a given start, matching by hole number or by name. completeList runs once
 * the chain is built and makes all variables that share a name read a single value.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * A HostVariable holds the ExprInput for the value of a named or numbered
 * host variable of a statement.
 * <p>
 * @see ExprInput
 */
final class HostVariable
{
    private HostVariable    _previous;  // previous HostVariable in chain
    private String          _name;      // name specified for variable
    private ExprInput       _expr;      // ExprInput to hold the variable's value.
    private short           _offset;    // Hole number as specified in the SQL statement.

    /**
     * Constructor for HostVariable.
     */
    HostVariable
        (
            HostVariable    previous,
            String          name,
            short           hole_number
        )
    {
        _previous = previous;
        _name = name;
        _offset = hole_number;
        _expr = new ExprInput( hole_number );
    }


    /**
     * Return the HostVariable associated with a given hole number.
     */
    static  final   HostVariable    findHostVariable( HostVariable first, short hole_number )
    {
        // The start node itself is tested first; the result is null when nothing matches.
        for ( /* */; (first != null) && (first._offset != hole_number) ; first = first._previous );

        return first;
    }

    /**
     * Return the HostVariable associated with a given name.
     */
    static  final   HostVariable    findHostVariable( HostVariable first, String name )
    {
        // Names are matched with JrDatabase.equalsName.
        for ( /* */; (first != null) && !JrDatabase.equalsName(name, first._name); first = first._previous);

        return first;
    }

    /**
     * Remove duplicate host variables with the same name. Return the resulting list.
     */
    static  final   HostVariable    completeList( final Preparer preparer,
                                                  HostVariable   return_head ) throws ULjException
    {
        HostVariable    tail = return_head;
        HostVariable        last_host_var = null;

        while ( tail != null )
        {
            final String            hv_name = tail._name;
            final HostVariable      next = tail._previous;
            HostVariable            first = tail;

            if ( hv_name != null )
            {
                // find the earliest variable with the same name
                for ( HostVariable found; ( (found = findHostVariable( first._previous, hv_name )) != null ); first = found );
            }
            
            final ExprInput first_expr = first._expr;
            ExprConstant    constant_expr = first_expr.getConstantExpr();

            // The constant is made only once per name; later duplicates reuse it.
            if ( constant_expr == null )
            {
                final JrValue   jr_value = JrValue.createValue( first_expr.getDomain() );
                constant_expr = ExprConstant.createConstantHv( first_expr.getErrorOffset(), jr_value );
                first_expr.setExpr( constant_expr );
            }
            
            if ( tail != first )
            {
                final ExprInput     tail_expr = tail._expr;

                // The duplicate's input becomes a cast of a reference to the shared constant, in
                // the duplicate's own domain.
                tail_expr.setExpr( Expr.addCast( new ExprTempRef( constant_expr ), tail_expr.getDomain(), false ) );

                // Unlinks the duplicate. For head C(x) then B(y) then A(x): C is rewritten to read
                // A's constant and dropped, so head becomes B, and the result is B then A.
                if ( last_host_var == null ) { return_head = next; }
                else { last_host_var._previous = next; }
            }
            else { last_host_var = tail; }

            tail = next;
        }

        return return_head;
    }

    /**
     * Return the name.
     */
    final String getName()
    {
        return _name;
    }

    /**
     * Return the ExprInput that holds the host variable's value.
     */
    final ExprInput getTargetExpression()
    {
        return _expr;
    }

    /**
    *  Return the previous element for a linked list.
    */
   final HostVariable previous() { return _previous; }

}
