/*
 * Aggregate function node that keeps its own result value, its aggregate type and the subquery
 * that contains it. The result value only exists after generateValue has been called with the
 * domain chosen by the caller. The distinct-tracking flags are reset together by
 * initializeDistinctFunctionValue and carried across clones.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprFuncAgg extends ExprFunc
{
    private byte _func_type;
    private JrValue _value;
    private DfoSubQuery _contained_by;

    /**
     * Distinct-tracking state: whether a value has been seen and whether it was null; both are
     * reset to false together.
     */
    private boolean _distinct_has_value;
    private boolean _distinct_null;

    ExprFuncAgg( short                no_args, 
                 short                func_no, 
                 short                offset, 
                 byte                 func_type,
                 DfoSubQuery contained ) {
        super( no_args, func_no, offset );
        _func_type   = func_type;
        _contained_by = contained;
    }

    final void generateValue( Preparer preparer, JrDomain agg_domain )
        throws ULjException
    {
        _value = JrValue.createValue( agg_domain );
    }

    final byte getAggregateType()
    {
        return _func_type;
    }

    DfoSubQuery getSubQuery()
    {
        return _contained_by;
    }

    final JrValue getValue()
    {
        return _value;
    }

    final void initializeDistinctFunctionValue()
    {
        _distinct_has_value = false;
        _distinct_null   = false;
    }

    final Expr cloneSelf( JrConnection conn )
    {
        // The clone shares the containing subquery and copies the distinct flags but not _value,
        // so generateValue must run on the clone before it is read.
        ExprFuncAgg clone_me = new ExprFuncAgg( _no_args,
                                                _exec_no,
                                                _error_offset, 
                                                _func_type,
                                                _contained_by );
        clone_me._distinct_has_value = _distinct_has_value;
        clone_me._distinct_null = _distinct_null;
        return clone_me;
    }
}
