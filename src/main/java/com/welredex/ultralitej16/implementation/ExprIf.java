/*
 * Evaluates IF and the CASE forms: a condition selects between a true result and an optional false
 * result. A simple CASE is built as a chain. createCase makes the first WHEN with the condition
 * test = when. Each later createWhen records the top node and its WHEN value, and analyze builds
 * the equality condition from the top's test operand. Analysis settles the result domain from both
 * branches. evaluate chooses a branch from the condition's flags and copies its value into _value.
 * traverseChildFirst and traverseChildReset swap the condition out and back in.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprIf extends ExprOperator
{
    private Expr _true;
    private Expr _false;
    private Expr _condition;

    // The following fields are only used for CASE expressions.
    //
    //      CASE test_expr
    //          WHEN when_expr[1] THEN result[1]
    //          WHEN when_expr[2] THEN result[2]
    //          [ELSE ...]
    //      END CASE
    //
    // The _condition expression stores
    //      test _expr = when_expr[1]
    private ExprIf  _top_expr;
    private Expr    _when_expr;
    /**
     * Set by every CASE factory: when the condition is unknown, evaluation takes the false branch
     * rather than giving NULL.
     */
    private boolean _false_when_unknown;

    ExprIf( short          offset, 
            ParseResult condition, 
            ParseResult true_result,
            ParseResult false_result )
    {
        this( offset, 
              condition.getExpr(), 
              true_result.getExpr(), 
              false_result == null ? null : false_result.getExpr());
    }

    ExprIf( short offset, Expr condition, Expr t, Expr f )
    {
        super( offset, (short)35 );

        _condition = condition;
        _true = t;
        _false = f;
    }

    ExprIf( short offset )
    {
        super( offset, (short)35 );
    }

    final Expr analyze( Preparer preparer ) 
        throws ULjException
    {
        // For a later WHEN, the condition is built by comparing a fresh reference to the top's
        // test operand against this WHEN's value. This relies on the top's condition still being
        // the ExprBinaryOperator that createCase built. Clearing _top_expr and _when_expr
        // afterwards sends any later analysis through the plain branch.
        if (_top_expr != null) {
            Expr test_expr =
                ((ExprBinaryOperator)_top_expr._condition).getLeft().
                    createReference();

            _condition = new ExprBinaryOperator( _error_offset,
                                                 (short)32,
                                                 test_expr,
                                                 _when_expr );
            preparer.checkSemanticsExprTree( _condition );
            _top_expr = null;
            _when_expr = null;
        }
        else {
            // A plain IF or first-WHEN condition must pass the column-reference check and be a
            // conditional expression.
            _condition = preparer.checkForColumnReference( _condition );
            _condition.verifyConditional();
        }
        _true = preparer.checkSemanticsExprTree( _true );
        _true.verifyNotConditional();

        JrDomain t_domain = _true.getDomain();
        // With no false branch, the result takes the true branch's domain.
        if ( _false == null ) {
            _domain = t_domain;
            if (t_domain != JrDomain.NULL)
                propogateFlags( _true );
        }
        else {
            _false = preparer.checkSemanticsExprTree( _false );
            _false.verifyNotConditional();

            JrDomain f_domain = _false.getDomain();

            // A branch with domain NULL takes the other branch's domain. If both are NULL, the
            // result is NULL and the compare-domain step is skipped.
            if (t_domain == JrDomain.NULL) {
                if (f_domain == JrDomain.NULL) {
                    _domain = JrDomain.NULL;
                    return this;
                }
                else
                    t_domain = f_domain;
                _true.setDomain( t_domain );
            }
            else if (f_domain == JrDomain.NULL) {
                f_domain = t_domain;
                _false.setDomain( f_domain );
            }
            // Types in the first list keep the compare domain as it is. Type 3 combines both
            // branches' numeric domains, and types 9 and 11 are resized to the wider branch. Any
            // other type leaves the domain null.
            JrDomain domain = getCompareDomain( preparer, t_domain, f_domain );
            short    type   = domain.getType();

            switch (type) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 6:
            case 10:
            case 12:
            case 13:
            case 14:
            case 16:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 26:
            case 29:
                // The compare domain is used as is.
                break;

            case 3:
                domain = combineNumericDomains( _true.getNumericDomain( preparer ),
                                                _false.getNumericDomain( preparer ));
                break;                   

            case 9:
            case 11:
                {
                    // Example: with branch widths 10 and 25, the domain is made with width 25.
                    int t_size = getStringDomainSize( t_domain, preparer );
                    int f_size = getStringDomainSize( f_domain, preparer );
                    domain = JrDomain.makeDomain( type, 
                                       t_size >= f_size ? t_size : f_size );
                    break;
                }
            default:
                domain = null;
            }
            _domain = domain;
        }
            
        return this;
    }

    final Expr cloneSelf( JrConnection conn ) 
        throws ULjException
    {
        // Only the condition and the two branches are cloned; domain, value and flags are then
        // copied from this node.
        Expr t = cloneExpr( conn, _true );
        Expr f = cloneExpr( conn, _false );
        Expr c = cloneExpr( conn, _condition );
        ExprIf if_expr =  new ExprIf( _error_offset, c, t, f );
        if_expr._false_when_unknown = _false_when_unknown;
        if_expr.cloneAssign( this );
        if_expr.propogateFlags( this );
        return if_expr;
    }

    final static ExprIf createCase( short       offset, 
                                    ParseResult test, 
                                    ParseResult when, 
                                    ParseResult result )
    {
        // Starts a simple CASE: the first WHEN's condition is test = when, with no false branch
        // yet.
        ExprBinaryOperator test_each = new ExprBinaryOperator( 
                                                        offset,
                                                        (short)32,
                                                        test.getExpr(),
                                                        when.getExpr() );
        ExprIf expr = new ExprIf( offset, test_each, result.getExpr(), null );
        expr._false_when_unknown = true;
        return expr;
    }

    static ExprIf createWhen( short       offset, 
                              ExprIf top, 
                              ParseResult when, 
                              ParseResult result )
    {
        // The condition is left unset here and is built in analyze from the top node's test
        // operand.
        ExprIf expr = new ExprIf( offset );
        expr._false_when_unknown = true;
        expr._top_expr  = top;
        expr._when_expr = when.getExpr();
        expr._true      = result.getExpr();
        return expr;
    }

    static ExprIf createWhenNoExpr( short       offset, 
                                    ParseResult test, 
                                    ParseResult result )
    {
        // A searched-CASE WHEN: the condition is used as written.
        ExprIf expr = new ExprIf( offset, test.getExpr(), 
                                  result.getExpr(), null );
        expr._false_when_unknown = true;
        return expr;
    }

    void deduceAggregation()
    {
        deduceAggregation( _true, _false );
    }

    final void evaluate( PrepStmtBase stmt )
        throws ULjException
    {
        // Choosing the branch: an unknown condition gives NULL for IF, but the false branch for
        // CASE. A true condition picks _true, otherwise _false is used. A missing branch, such as
        // a CASE with no ELSE whose condition fails, gives NULL.
        Expr e = _false;
        boolean is_null = false;

        if (_condition._is_null) {
            if (! _false_when_unknown ) {
                is_null = true;
            }
        }
        else if (_condition._is_true ) {
            e = _true;
        }

        if ( e == null ) {
            // No expression for this outcome: the result is NULL.
            is_null = true;
        }

        _is_null = is_null;

        if ( ! is_null ) {
            e.evaluateExpression( stmt );
            if ( e.isNull() ) {
                is_null = true;
            }
            else {
                _is_null = false; 
                // The chosen branch's value is copied into this node's own value, which must
                // already exist.
                _value.set( e.getValue() );
            }
        }

        if ( is_null ) {
            _is_null = true; 
            _value.setNull();
        }
    }

    final void findOuterReferences( JrArray expr_array, DfoSubQuery dfo ) 
        throws ULjException
    {
        // Only the two result branches are searched.
        Expr.findOuterReferences( _true, expr_array, dfo );
        Expr.findOuterReferences( _false, expr_array, dfo );
    }

    final Expr getFalseExpr()
    {
        return _false;
    }

    /**
     * Character width used when a branch is converted to a string. For numerics it is precision
     * plus 2, so precision 10 gives 12. Date and time types read the format option, and the time
     * and timestamp types add 5; types 10 and 12 use 32767, and other types use the domain's
     * character count.
     */
    protected static int getStringDomainSize( JrDomain domain, Preparer preparer)
        throws ULjException
    {
        int    type = domain.getType();
        int    size;
        switch (type) {
        case 0:
            size = 1;
            break;
        case 3:
            size = domain.getPrecision() + 2; // + 1 for '.' + 1 for sign
            break;
        case 6:
            size = getOptionStringSize("date_format", preparer);
            break;
        case 10:
        case 12:
            size = 32767;
            break;
        case 13:
            size = getOptionStringSize("timestamp_format", preparer) + 5;
            break;
        case 14:
            size = getOptionStringSize("time_format", preparer) + 5;
            break;
        case 16:
            size = 75;
            break;
        case 26:
            size = getOptionStringSize("timestamp_with_time_zone_format", preparer) + 5;
            break;
        default:
            size = domain.CharCount();
            break;
        }
        return size;
    }

    final Expr getTrueExpr()
    {
        return _true;
    }

    boolean isBound( BindInfo info )
    {
        // Bound only when both result branches are bound.
        return info.exprIsBound( _true ) && info.exprIsBound( _false );
    }

    boolean isBound( PreparerQuery info )
    {
        return info.exprIsBound( _true ) && info.exprIsBound( _false );
    }

    final Expr makeReferenceForAggregate( DfoSubQuery aggregate )
    {
        // Both branches are rewritten for the aggregate first; then the aggregate supplies a
        // reference for this whole node.
        _true  = Expr.makeReferencesForAggregateExpr( aggregate, _true );
        _false = Expr.makeReferencesForAggregateExpr( aggregate, _false );
        return aggregate.makeReferenceForAggregate( this );
    }

    final boolean matches( Expr e )
    {
        boolean matches = (this == e);
        if ( ! matches && e != null ) {
            e = e.matchable();
            if ( e instanceof ExprIf ) {
                ExprIf ei = (ExprIf)e;
                // Matches require equal conditions and pairwise matching of the true and false
                // branches.
                matches = _condition.matches( ei._condition ) &&
                          (_true  == null ? _false == null 
                                          : _true.matches( ei._true )) &&
                          (_false == null ? ei._false == null 
                                          : _false.matches ( ei._false ));
            }
        }
        return matches;
    }

    final void setFalseExpr( Expr expr )
    {
        _false = expr;
    }

    final void setNullConstantDomain( Preparer preparer, 
                                      JrDomain domain )
        throws ULjException
    {
        // The domain is pushed into both branches before it is taken as this node's own domain;
        // flags then come from the true branch.
        _true.setNullConstantDomain( preparer, domain );

        if ( _false != null ) {
            _false.setNullConstantDomain( preparer, domain );
        }
        _domain = domain;
        super.propogateFlags( _true );
    }

    final void setTrueExpr( Expr expr )
    {
        _true = expr;
    }

    boolean traverseAll( TraverseAll functor )
        throws ULjException
    {
        // Stops at the first visit that returns true. The condition is not visited here; it is
        // reached through traverseChildFirst.
        return functor.visitAll( _true ) || 
               functor.visitAll( _false ) || 
               functor.visitAll( _top_expr ) ||
               functor.visitAll( _when_expr );
    }

    /**
     * Installs the given node as the condition and returns the previous one, so a tree iterator
     * can descend into the condition and later restore it.
     */
    public final TreeIterable traverseChildFirst( TreeIterable new_condition )
    {
        Expr condition = _condition;
        _condition = (Expr)new_condition;
        return condition;
    }

    public final TreeIterable traverseChildReset( TreeIterable new_condition )
    {
        Expr condition = _condition;
        _condition = (Expr)new_condition;
        return condition;
    }
}
