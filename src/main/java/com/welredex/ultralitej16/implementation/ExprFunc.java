/*
 * Base node for a function call, identified by its argument count and execution number. Analysis
 * and evaluation do nothing here, and getValue returns null; subclasses such as ExprFuncAgg hold a
 * value.
 */
package com.welredex.ultralitej16.implementation;

class ExprFunc extends Expr
{
    protected short _no_args;
    protected short _exec_no;

    ExprFunc( short no_args, short func_no, short offset )
    {
        super( offset );
        _no_args = no_args;
        _exec_no = func_no;
    }

    short getExecutionNumber()
    {
        return _exec_no;
    }

    final Expr analyze( Preparer preparer )
    {
        // Not needed.
        return this;
    }

    Expr cloneSelf( JrConnection conn )
    {
        return new ExprFunc( _no_args, _exec_no, _error_offset );
    }

    final void evaluate( PrepStmtBase stmt )
    {
        // Not needed.
    }

    JrValue getValue()
    {
        return null;
    }

    boolean matches( Expr expr )
    {
        // Matching compares only the argument count and execution number; arguments are not
        // compared here.
        boolean matches = (expr == this);
        if ( ! matches ) {
            expr = expr.matchable();
            if ( expr instanceof ExprFunc ) {
                ExprFunc func = (ExprFunc)expr;
                matches = _no_args == func._no_args &&
                          _exec_no == func._exec_no;
            }
        }
        return matches;
    }
}
