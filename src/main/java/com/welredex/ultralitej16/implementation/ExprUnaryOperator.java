/*
 * Represents an operator with one operand, covering arithmetic negation, logical and IS-style
 * tests, bitwise complement and conversion. analyze either folds a NULL operand away or chooses a
 * prototype from the operator group and the operand domain, recording an execution number. The
 * init_ methods then fix the result domain and cast the child to the prototype's types. evaluate
 * switches on that execution number to compute this node's value or truth state from the already
 * evaluated child. The traverse methods swap the child so tree walkers can rebuild the tree.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * A unary operator implements a function that runs against a single
 * expression. Type casting is considered to be a unary operator.
 */
class ExprUnaryOperator extends ExprOperator
{

    /**
     * Single operand; analysis may replace it with a cast, a checked column reference or an input
     * with a deduced type.
     */
    protected	Expr			_child;				// Child expression


    /**
     * Constructor used when the operator is known from a parsed token
     * and the operand is taken from a parse result.
     */
    ExprUnaryOperator( short operator, ParseResult opToken, ParseResult p )
    {
        super( opToken.getTokenOffset(), operator );
        _child = p.getExpr();
    }
    
    /**
     * Constructor used when the child expression is already known,
     * for example when cloning (see below).
     */
    ExprUnaryOperator( short error_offset, short operator, Expr child )
    {
        super( error_offset, operator );
        _child = child;
    }

	/**
	 * Replaces the child with the given node and returns the old child.
	 */
	public final TreeIterable 	traverseChildFirst( TreeIterable parent )
	{
		Expr old_child = _child;
		_child = (Expr) parent;
		return old_child;
	}

	/**
	 * Replaces the child with the given node and returns the old child.
	 */
	public final TreeIterable 	traverseChildReset( TreeIterable parent )
	{
		Expr old_child = _child;
		_child = (Expr) parent;
		return old_child;
	}
	
	/**
	 * Returns the child expression.
	 */
	public final Expr 	getChild( )
	{
		return _child;
	}
	
	Expr	analyze				( Preparer p )
		throws ULjException
	{
		Expr returned_expr = this;
        
        // If this is just a NULL constant, promote it to the same
        // type as the parent.
        if (  _child.getDomain() == JrDomain.NULL )
        {
        	// Operators that return a boolean value have a domain of BOOL
        	switch( _operator )
        	{
                case 4:
                case 17:
                case 18:
                case 19:
                case 20:
                    _child.setDomain( JrDomain.makeDomain( 19 ) );
                    setDomain( JrDomain.CONDITIONAL );
                    break;
                default:
                	if ( _child instanceof ExprConstant )
                	    ((ExprConstant) _child).setNullConstantDomain( p, _domain );
                	else _child.setDomain( _domain );
		            // For anything else, just return the child in place
                	// of this expression.
                    returned_expr = _child;
                    break;
        	}
        } 
        else
        {
            // An input parameter is accepted only under operator 15, where deduceType gives it
            // this node's domain; any other operator raises error -156.
            if  ( _child instanceof ExprInput )
            {
                if  ( _operator != 15 )
                    JrException.throwException( -156,  _child );
                _child = ((ExprInput ) _child).deduceType( p, _domain );
            }
            else {_child = p.checkForColumnReference( _child );}

            // The prototype slot depends on the operator's group and the child's possibly replaced
            // domain; lookupImplementation also stores the execution number that evaluate switches
            // on.
            initializeImplementation( p, lookupImplementation( getOperatorGroup( _operator ), _child.getDomain() ) );
        }
        return returned_expr;
	}

	Expr	cloneSelf			( JrConnection conn )
		throws ULjException
	{
		Expr clone_child = _child.cloneSelf( conn );
		// The clone gets error offset 0, and cloneAssign then copies the remaining state from this
		// node.
		Expr returned = new ExprUnaryOperator( (short) 0, getOperator()
											   , clone_child );
		returned.cloneAssign( this );
		return returned;
	}

	void	deduceAggregation( ) {deduceAggregation( _child ); }
	
	// Computes the result of this node from the value of the child.
    final void evaluate( PrepStmtBase current )
        throws ULjException
    {
        // _execution_no comes from the prototype table during analysis. Numeric cases first copy
        // the child's null state and skip the arithmetic when it is NULL. Any other number reaches
        // the default case and leaves the node unchanged.
        switch ( _execution_no )
        {
            case 0:
            case 1:
                if  ( evaluateNull() ) break;
                _value.set( - _child.getValue().getInt() );
                break;
			
            case 2:
                if  ( evaluateNull() ) break;
                _value.set( - _child.getValue().getLong() );
                break;

            case 3:
                if  ( evaluateNull() ) break;
                // Copies the child's value and negates it in place through NumericValue instead of
                // applying unary minus to a primitive.
                _value.set( _child.getValue(  ) );
				((NumericValue) _value).negate();
                break;

            case 4:
                if  ( evaluateNull() ) break;
                _value.set( - _child.getValue().getFloat() );
                break;
			
            case 5:
                if  ( evaluateNull() ) break;
                _value.set( - _child.getValue().getDouble( ) );
                break;
			
            case 9:
                // If the child is unknown, the result is unknown. Otherwise,
                // the result is the opposite of the boolean value.
                if ( _child.isNull() )
                	_is_null = true;
                else
                {
                	_is_true = ! _child.isTrue();
                	_is_null = false;
                }
                break;
                
            case 68:
            	// The child is UNKNOWN? Return TRUE
                setTrue( _child.isUnknown() );
                break;
                
            case 69:
            	// The child is NULL? Return TRUE
                setTrue( _child.isNull() );
                break;

            case 66:
            	// The child is neither NULL nor FALSE? Return TRUE.
                setTrue( ! _child.isNull() && _child.isTrue() );
                break;

            case 67:
            	// The child is neither NULL nor TRUE? Return TRUE.
                setTrue( ! _child.isNull() && ! _child.isTrue() );
                break;

            case 58:
            	// The child is NULL? Return a NULL.
                if ( evaluateNull() ) break;
                ((BinaryValue) _value).executeNOT((BinaryValue) _child.getValue());
                break;

            case 59:
                if  ( evaluateNull() ) break;
                // Bitwise complement of the child's internal long, stored through setLongTrunc;
                // the null flag is then cleared explicitly.
                _value.setLongTrunc( ~ _child.getValue().getLongInternal() );
                _value.setNotNull();
                break;

            case 64:
            	if ( evaluateNull() ) break;
                // Converts the child's value into this node's value, whose domain was fixed during
                // analysis.
                JrValue.convert( _child.getValue(), _value );
                break;

            default:    break;
        }
    }
	
    /**
     * Sets indicators from the child to this. NULL indication is only
     * transferred upwards. 
     * 
     * @return true if the child is NULL, false otherwise.
     */
    final private boolean evaluateNull(  )
    {
    	// Example: a NULL child makes this node NULL and returns true, so the caller skips
    	// computing from the child's value.
    	_is_null = _child._is_null;
        _value.setNull( _is_null );
        return _is_null;
    }
	
    void generate( Preparer p )
    	throws ULjException
    {
    	super.generate( p );
  	}

    void init_bitwise_bin() throws ULjException 
	{ 
		// The result domain is built from code 11 with the child's size, so the output matches the
		// operand's size.
		_domain = JrDomain.makeDomain( 11, _child.getDomain().getSize() );
	}

    final void init_cast( Preparer p )
    	throws ULjException
    {
        // Verify that we can create a value for this domain. Otherwise, we cannot
        // assign the consumer's value to ourself.
        if ( ! _domain.isComparable() )
        	JrException.throwException( -157 , null, _domain.getName(), this );
        // If the child is a string and no size was explicitly set, apply default 
        // sizing rules.
        createDefaultStringDomain( p, _child );
    }
	
    final void init_is_expr() throws ULjException
    {
        // The operand must be a conditional expression, and this node's result is conditional too.
        _child.verifyConditional();
        setDomainConditional( );
    }
	
    final void init_is_null() throws ULjException
    {
        // Unlike init_is_expr, the operand here must not be conditional.
        _child.verifyNotConditional();
        setDomainConditional( );
    }

    final void init_logical() throws ULjException
    {
        _child.verifyConditional();
        setDomainConditional( );
    }

    final void init_regular_operator( Preparer p, int  found_proto )
    	throws ULjException
    {
        // Get domain for this expression from the prototype and make
        // sure the type of _child  in this statement matches the prototype.
        setResultDomainFromPrototype( found_proto, p );
        // The cast runs after the result domain is set and converts the child to the prototype's
        // left-operand domain.
        _child = _child.castToDomain( SqlSemantics.getPrototypeDomainLhs( found_proto ), p );
    }

    final void init_unminus_numeric( Preparer p, int  found_proto )
    	throws ULjException
    {
        // Make sure the type of _child matches the prototype and take
        // the domain for this expression from it.
        _child = _child.castToDomain( SqlSemantics.getPrototypeDomainLhs( found_proto ), p );
        _domain = _child.getDomain();
        propogateFlags( _child );
    }

    /**
     * Locates an implementation in the SQL semantics prototype table.
     * 
     * @param group the prototype group to search
     * @param domain the source domain which is the quick check for a match.
     * @return the prototype
     */
    private int lookupImplementation( int group, JrDomain domain )
    {
        // Get the range of prototypes within which we can find the desired
        // prototype for this operator.
        int prototype;
        // Searches operSem from this group's first prototype up to the next group's first, so the
        // following group's start marks the end of the range.
        int slot = lookupImplementation
            (
             SqlSemantics.operSem, 
             SqlSemantics.getOperatorPrototypesStart( group ),
             SqlSemantics.getOperatorPrototypesStart( group + 1), 
             domain 
             );
        // Cache the execution code number in the node.
        prototype = SqlSemantics.operSem[ slot ];
        // Storing the execution code here is what selects the case that evaluate runs.
        setExecutionNumber( SqlSemantics.getPrototypeExecCode( prototype ) );
        return slot;
    }

    Expr	getReferencedExpression()
    {
    	// Operator 15 is transparent here: the child's referenced expression is returned.
    	if ( _operator == 15 )
    	    return _child.getReferencedExpression();
        // For any other unary operator, this never represents
        // a bare column name.
        return this;
    }

    /**
     * Does this expression match the other.
     */
    boolean matches( Expr other )
    {
        boolean result = ( this == other );
        if ( !result )
        {
            Expr expr = other.matchable();
            result = ( expr == this );
            // A structural match needs the same domain object, the same operator and matching
            // children. The identity checks before it catch the node itself and any node that
            // matchable maps back to this one.
            if ( !result && expr != null && expr instanceof ExprUnaryOperator && this._domain == expr._domain )
            {
                ExprUnaryOperator copy = (ExprUnaryOperator) expr;
                // Same operator applied to matching children.
                result    =    ( _operator == ((ExprOperator) expr)._operator )
                            && _child.matches( ( copy  )._child );
            }
        }
        return result;
    }

    /**
     * Sets appropriate flags from the child.
     */
    protected void propogateFlags(  )
    {
        // Only the aggregate flag is carried up from the child.
        if (  _child.isAggregate() ) setAggregate();
    }
}
