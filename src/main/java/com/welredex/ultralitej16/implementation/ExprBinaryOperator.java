/*
 * Holds a binary SQL expression with a left and right operand, carrying it from parse through type
 * analysis to runtime evaluation. analyze resolves column references and input-parameter types and
 * gives null constants a domain. It may also turn an add into a concatenation, or a
 * spatial-function comparison into index-friendly range comparisons, before it picks an operator
 * prototype whose execution number drives evaluate. The init_* overrides cast the children to the
 * domains required by that prototype or by the numeric precision rules, and set this node's result
 * domain. evaluate reads the children's already-computed values and writes the result into _value
 * or the truth flags, using three-valued logic for nulls.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.Unsigned64;

class ExprBinaryOperator extends ExprOperator {

    /**
     * Left and right operands, replaced in place as analysis adds casts or rewrites the node; for
     * the '.' operator both are ExprName, and for IN the right side is an ExprList chain.
     */
    protected Expr _lhs;
    protected Expr    _rhs;


    ExprBinaryOperator( short error_offset, short operator, Expr lhs, Expr rhs ) {
            super( error_offset, operator );
            this._lhs = lhs;
            this._rhs = rhs;
    }

    /**
     * Builds the node from parse results, taking the error offset from the operator token so that
     * errors point at the operator rather than at either operand.
     */
    ExprBinaryOperator( ParseResult lhsResult,
        short operator,
        ParseResult opResult,
        ParseResult rhsResult ) {
        this(
            opResult.getTokenOffset(),
            operator,
            lhsResult.getExpr(),
            rhsResult.getExpr() );
    }


    /**
     * Returns the analyzed expression, which can be this node, the left child (for some null
     * cases) or a new AND node from bitFuncUseIndex, so callers must use the returned value.
     */
    @Override
    Expr analyze( Preparer prep ) throws ULjException {

        // the '.' operator is turned into a column reference instead
        if( _operator == 34 ) return this;

        // an input parameter takes its type from the other side
        if( _lhs instanceof ExprInput ) {
            // Two parameter markers leave no side with a known type to copy, so error -156 is
            // raised against the right one.
            if( _rhs instanceof ExprInput ) {
                JrException.throwException( -156, _rhs );
            }
            // The typed side is resolved to a column reference first, so that deduceType copies
            // the domain of the resolved column rather than of a bare name.
            _rhs = prep.checkForColumnReference( _rhs );
            _lhs = ((ExprInput)_lhs).deduceType( prep, _rhs, this );
        } else {
            _lhs = prep.checkForColumnReference( _lhs );
            if ( _rhs instanceof ExprInput ) {
                _rhs = ((ExprInput)_rhs).deduceType( prep, _lhs, this );
            } else {
                _rhs = prep.checkForColumnReference( _rhs );
            }
        }
        // check for null arguments 
        JrDomain lhsDomain = _lhs.getDomain();
        JrDomain rhsDomain = _rhs.getDomain();
        // A null literal has no type of its own, so it borrows the other side's domain; when both
        // sides are null, the operators listed below fold to the left null, and all others get a
        // small integer domain on both sides.
        if( lhsDomain == JrDomain.NULL ) {
            if ( rhsDomain == JrDomain.NULL ) {
                switch( _operator ) {
                case 2:
                case 3:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                    break;
                // these operators simply yield the null lhs
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 13:
                case 14:
                case 24:
                    return _lhs;
                case 16:
                    JrDomain.makeDomain( 9, 1 );
                    break;
                default:
                    break;
                }
                _lhs.setNullConstantDomain(prep, JrDomain.domTiny);
                _rhs.setNullConstantDomain(prep, JrDomain.domTiny);
            } else {
                // Only the left side is null here, so it adopts the right side's domain, e.g. NULL
                // + col makes the null literal the same type as col.
                _lhs.setNullConstantDomain(prep, rhsDomain);
            }
        } else if ( rhsDomain == JrDomain.NULL ) {
            // for this operator a null rhs leaves the lhs as the result
            if( _operator == 24 ) return _lhs;
            // Mirror case of the left-null branch: the null right side takes the left domain.
            _rhs.setNullConstantDomain(prep, lhsDomain);
        }   
        // an add of two string operands becomes a string concat
        if( _operator == 5 &&
            domainIsConcatable(_lhs.getDomain()) &&
            domainIsConcatable(_rhs.getDomain()) ) {
            // Operator 13 then finds a concatenation prototype during the lookup below, instead of
            // an arithmetic one.
            _operator = 13;
        }
            
        // we look for bit functions that can be rewritten 
        // into indexes.  This is in the binary because we return a new
        // binary expression.  
        ExprBinaryOperator replacementExpr = bitFuncUseIndex( this, prep );
        // When a rewrite happened, the prototype lookup and initialization apply to the returned
        // node, not to this one.
        ExprBinaryOperator binaryExpr = (replacementExpr != null) ? replacementExpr : this ;
        // lookupImplementation also stores the matched prototype's execution code, which later
        // selects the branch in evaluate.
        int oper_no = binaryExpr.lookupImplementation( 
                        getOperatorGroup(binaryExpr._operator), 
                        binaryExpr._lhs.getDomain(),
                        binaryExpr._rhs.getDomain() );
        binaryExpr.initializeImplementation( prep, oper_no );
        return binaryExpr;
    }

    // Used by bitFuncUseIndex below.
    protected static Integer getSLongConstantValue(Expr expr) throws ULjException {
        // Reads a constant's integer value for the integer-like domain types listed; any other
        // type yields null, which tells bitFuncUseIndex not to rewrite.
        Integer retVal = null;

        switch( expr.getDomain().getType() ) {
            case 1:
            case 2:
            case 19:
            case 21:
            case 22:
            case 24:
            JrValue tempValue = expr.getValue();

            // a missing or null value maps to -1
            if( tempValue == null || tempValue.isNull() ) {
                // A null constant becomes -1, which bitFuncCheckOp never accepts because it only
                // accepts 0 or 1, so comparing with NULL never triggers the index rewrite.
                retVal = new Integer( -1 );
            } else {
                retVal = new Integer( tempValue.getIntInternal() );
            }
            break;

            default:

                break; // therefore, retVal remains null
        }

        return retVal;
    }

    // this is used in bitFuncUseIndex.
    private static boolean bitFuncCheckOp( 
            short operator, 
            int constantValue,
            boolean reverseOp) {
        // Accepts a comparison with a constant only in forms that a function result of 1 satisfies
        // and 0 does not: f > 0, 0 < f, f >= 1, 1 <= f, f = 1 and f != 0. reverseOp is true when
        // the constant is on the left, which is why > and < only match in one orientation each.
        boolean foundOp = false;

        switch( operator ) {
        case 28:
            foundOp = !reverseOp && constantValue == 0;
            break;
        case 29:
            foundOp = reverseOp && constantValue == 0;
            break;
        case 30:
            foundOp = !reverseOp && constantValue == 1;
            break;
        case 31:
            foundOp = reverseOp && constantValue == 1;
            break;
        case 32:
            foundOp = constantValue == 1;
            break;
        case 33:
            foundOp = constantValue == 0;
            break;
        default:
            break;
        }
        return foundOp;
    }

    // if a bit function is compared against a constant we want to
    // rewrite the query to do an index lookup.
    // 
    // a simple example is st_equals( ga, ?) == 1 => 
    //      ga = ? 
    //
    // For st_intersectsrect the column is compared against the
    // second and third arguments:
    //      ga >= arg2 and ga <= arg3
    // and the original comparison is kept and and-ed with that.
    //
    private ExprBinaryOperator bitFuncUseIndex( ExprBinaryOperator binExpr, Preparer prep ) throws ULjException {
        // Returns a replacement node, or null when no rewrite applies; the st_equals case rewrites
        // binExpr in place and returns it.
        ExprFunc arg1  = null;
        ExprList arg2  = null;
        Expr localExpr = null;
        short operator=0;
        short offset=0;

        operator = binExpr.getOperator();
        offset = getErrorOffset();

        // The constant may sit on either side; the non-constant side must be a binary node, which
        // is how a function call with its argument list appears here.
        if( binExpr.getRight() instanceof ExprConstant && 
                binExpr.getLeft() instanceof ExprBinaryOperator ) {

            Integer value = getSLongConstantValue( binExpr.getRight() );
            if( value != null && bitFuncCheckOp( operator, value.intValue(), false ) ) {
                localExpr = binExpr.getLeft();
            }
        } else if( binExpr.getLeft() instanceof ExprConstant && 
                binExpr.getRight() instanceof ExprBinaryOperator ) {
            Integer value = getSLongConstantValue( binExpr.getLeft() );
            if( value != null && bitFuncCheckOp( operator, value.intValue(), true ) ) {
                localExpr = binExpr.getRight();
            }
        }
        
        // The call node's left child is the function and its right child is the argument list,
        // whose first, second and third entries are reached through getLeft and getRightList.
        if( localExpr !=null && ((ExprBinaryOperator)localExpr).getLeft() instanceof ExprFunc ) {
            int funcId = 0;
            arg1 = (ExprFunc) ((ExprBinaryOperator)localExpr).getLeft();
            arg2 = (ExprList) ((ExprBinaryOperator)localExpr).getRight();

            // check for st_equals
            funcId = ExprFunCall.lookupName( new ExprName (offset, "st_equals"));
            // Each spatial function is identified by comparing the call's execution number with
            // the execution code of that function's first prototype.
            int func_proto = SqlSemantics.func_protos[SqlSemantics.getFunctionPrototypesStart(funcId)];
            if(arg1.getExecutionNumber() == SqlSemantics.getPrototypeExecCode(func_proto) ) {
                // f(a, b) = 1 becomes a = b with operator 32, reusing this node so the caller
                // needs no new tree.
                binExpr.setLeft( arg2.getLeft() );
                binExpr.setRight( arg2.getRightList().getLeft() );
                binExpr.setOperator( (short) 32 );
                return binExpr;
            }

            // check for st_intersectsrect
            funcId = ExprFunCall.lookupName( new ExprName (offset, "st_intersectsrect"));
            func_proto = SqlSemantics.func_protos[SqlSemantics.getFunctionPrototypesStart(funcId)];
            
            // Builds (arg1 >= arg2) and (arg1 <= arg3) as comparison nodes (execution 6) joined by
            // an AND (execution 7), giving a range an index can use.
            if(arg1.getExecutionNumber() == SqlSemantics.getPrototypeExecCode(func_proto) ) {
                // column >= arg2
                ExprBinaryOperator gander = new ExprBinaryOperator( 
                    offset, 
                    (short) 30, 
                    arg2.getLeft(), 
                    arg2.getRightList().getLeft() );

                gander.initializeRewrite( prep, (short) 6 );

                // column <= arg3
                ExprBinaryOperator elander = new ExprBinaryOperator( 
                    offset, 
                    (short) 31, 
                    arg2.getLeft(), 
                    arg2.getRightList().getRightList().getLeft() );
                 
                elander.initializeRewrite( prep, (short) 6 );

                // and the two together
                ExprBinaryOperator andlander = new ExprBinaryOperator( offset, (short) 2, gander, elander);
                // The original comparison is re-initialized as a plain comparison, and is kept
                // because the range test alone may match rows the function itself rejects.
                andlander.initializeRewrite( prep , (short) 7 );
                
                // we need to use the original context expression as
                // well as the new AndLander expression we just created
        
                binExpr.initializeRewrite( prep, (short) 6 );

                // The outer AND's execution number is set directly to the logical-and code used by
                // evaluate.
                ExprBinaryOperator coverAll = new ExprBinaryOperator( 
                    offset, 
                    (short) 2, 
                    binExpr, 
                    andlander);
                coverAll._execution_no = 7 ;

                return coverAll;
            }

        }

        return null;
    }

    // these functions are for initializing functions
    // which cast or narrow or move values around 

    private void castChildren( Preparer prep, JrDomain domain ) 
                                                throws ULjException {
        // addCast wraps each child so that it produces values of the given domain, replacing the
        // stored operand.
        _lhs = addCast( prep, _lhs, domain );
        _rhs = addCast( prep, _rhs, domain );
    }

    
    private void castChildrenSelf( Preparer prep, JrDomain domain )
                                                throws ULjException {
        // The result domain is the same as the operand domain, e.g. for decimal add, mul and div
        // both children and the result share one precision and scale.
        _domain = domain;
        castChildren (prep, domain);
    }

    private static Expr castForCompare( 
                                final Preparer    prep, 
                                final Expr        expr, 
                                final JrDomain    domain )
                                                throws ULjException {

        // Leaves the operand unchanged when it already has the target type or when the target is
        // type 9; otherwise a cast is added.
        short exprType = expr.getDomain().getType();
        if ( domain.getType() == exprType ||
            domain.getType() == 9 || 
            domain.getType() == 11 && 
            exprType == 11 ) {
            return expr;
        }
        return addCast ( prep, expr, domain );
    }
    
    // check for column reference.  if op is '.' , or name.name 
    // we must turn this expression into a column reference.
    //
    @Override
    final Expr checkForColumnReference(Preparer prep) 
                                throws ULjException {

        // Only the '.' operator becomes a column reference, built from the two names on either
        // side of the dot; any other operator returns this node.
        Expr result = this;
        if (_operator == 34) {
            result = prep.createColumnReference( (ExprName)_lhs, (ExprName)_rhs, this);
        }
        return result;
    }

    @Override
    Expr cloneSelf(JrConnection cnxn)
    throws ULjException {
        // Children are cloned first so the copy shares no operand nodes with this tree, then
        // cloneAssign copies this node's remaining state.
        Expr clhs = _lhs.cloneSelf(cnxn);
        Expr crhs = cloneExpr(cnxn, _rhs);
        Expr retexpr = new ExprBinaryOperator(_error_offset, _operator, clhs, crhs);
        retexpr.cloneAssign(this);
        return retexpr;

    }

    @Override
    void deduceAggregation() {
        deduceAggregation( _lhs, _rhs);
    }

    private static boolean domainIsConcatable( JrDomain domain ) { 
        // Types 9 and 29 are the only ones treated as strings for the add-to-concat rewrite in
        // analyze.
        switch (domain.getType() ) {
        case 9:
        case 29:
            return true;
        default:
            return false;
        }
    }

 
    /**
     * Runs after both children have been evaluated: their values are read once up front, and the
     * branch is chosen by the execution number fixed during analysis.
     */
    @Override
    void evaluate( PrepStmtBase base) throws ULjException {
        JrValue lhsValue = _lhs.getValue();
        JrValue rhsValue = _rhs.getValue();
        switch (_execution_no) {
            case 6:
                evaluateComparison();
                break;

            // logical and
            case 7:
                // SQL AND with nulls: null AND false is false, null AND true or null is null, and
                // otherwise it is the plain conjunction.
                _is_null = false;
                if (_lhs.isNull()) {
                    if (_rhs.isNull() || _rhs.isTrue()) {
                        _is_null = true;
                    } else {
                        _is_true = false;
                    }
                    break;
                }
                if (_rhs.isNull()) {
                    if (_lhs.isTrue()) {
                        _is_null = true;
                    } else {
                        _is_true = false;
                    }
                    break;
                }
                _is_true = _lhs.isTrue() && _rhs.isTrue();
                break;

            // logical or
            case 8:
                // SQL OR with nulls: null OR true is true, null OR false or null is null, and
                // otherwise it is the plain disjunction.
                _is_null = false;
                if (_lhs.isNull()) {
                    if (_rhs.isNull()) {
                        _is_null = true;
                    } else if (_rhs.isTrue()) {
                        _is_true = true;
                    } else {
                        _is_null = true;
                    }
                    break;
                }
                if (_rhs.isNull()) {
                    if (_lhs.isTrue()) {
                        _is_true = true;
                    } else {
                        _is_null = true;
                    }
                    break;
                }
                _is_true = _lhs.isTrue() || _rhs.isTrue();
                break;

            // Each arithmetic branch first calls evaluateNull, so a null on either side makes the
            // result null and skips the computation.
            case 10:
            case 13:
                {
                if (!evaluateNull()) {
                    // Short operands are added as int, so 30000 + 30000 passes 60000 to set.
                    short left = (short) lhsValue.getInt();
                    short right = (short) rhsValue.getInt();
                    _value.set(left + right);
                }
                }
                break;


            case 11:
            case 14:
                {
                if (!evaluateNull()) {
                    int left = lhsValue.getInt();
                    int right = rhsValue.getInt();
                    _value.set(left + right);
                }
                }
                break;

            case 12:
            case 15:
                {
                if (!evaluateNull()) {
                    long left = lhsValue.getLong();
                    long right = rhsValue.getLong();
                    _value.set(left + right);
                }
                }
                break;
            // Adds the right temporal value to the left, writing the sum into _value.
            case 16:
                {
                if (!evaluateNull()) {
                    TemporalValue left = (TemporalValue) lhsValue;
                    TemporalValue right = (TemporalValue) rhsValue;
                    left.addDate(right, _value);
                }
                }
                break;

            case 18:
                {
                if (!evaluateNull()) {
                    TemporalValue left = (TemporalValue) lhsValue;
                    // The right side is a day count, e.g. 3 moves the left date forward three
                    // days.
                    left.addDays(rhsValue.getIntInternal(),_value);
                }
                }
                break;

            case 19:
                {
                // Adds a numeric day amount to a timestamp; case 31 makes the same call with the
                // last flag set to true.
                if (!evaluateNull()) 
                    ((TimestampValue)_value).addDaysNumeric( (TimestampValue)lhsValue, (NumericValue) rhsValue,  false );
                }
                break;
            case 20:
                {
                if (!evaluateNull()) {
                    float left = lhsValue.getFloat();
                    float right = rhsValue.getFloat();
                    _value.set(left + right);
                }
                }
                break;

            case 21:
                {
                if (!evaluateNull()) {
                    double left = lhsValue.getDouble();
                    double right = rhsValue.getDouble();
                    _value.set(left + right);
                }
                }
                break;


            case 22:
                {
                if (!evaluateNull()) 
                    ((NumericValue)_value).add( (DecimalNumber)lhsValue, 
                                       (DecimalNumber)rhsValue );
                }
                break;

            case 23:
            case 26:
                {
                if (!evaluateNull()) {
                    short left = (short) lhsValue.getInt();
                    short right = (short) rhsValue.getInt();
                    _value.set(left - right);
                }
                }
                break;

            case 24:
            case 27:
                {
                if (!evaluateNull()) {
                    int left = lhsValue.getInt();
                    int right = rhsValue.getInt();
                    _value.set(left - right);
                }
                }
                break;

            case 25:
            case 28:
                {
                if (!evaluateNull()) {
                    long left = lhsValue.getLong();
                    long right = rhsValue.getLong();
                    _value.set(left - right);
                }
                }
                break;


            case 29:
                {
                if (!evaluateNull()) {
                    TemporalValue left = (TemporalValue) lhsValue;
                    // Subtraction reuses addDays with the count negated, so a right value of 3
                    // moves the date back three days.
                    left.addDays(-rhsValue.getIntInternal() ,_value);
                }
                }
                break;

            case 30 :
                {
                if (!evaluateNull() ) {
                    // Difference in minutes divided by 1440 minutes per day, truncated toward
                    // zero; a gap of 2000 minutes gives 1 day, and -2000 gives -1.
                    long left = ((TimestampValue)lhsValue).getMins();
                    long right = ((TimestampValue)rhsValue).getMins();
                    long result = (left - right) / 1440L;
                    _value.set( result );
                }
                }
                break;

            case 31:
                {
                if (!evaluateNull() ) 
                    ((TimestampValue)_value).addDaysNumeric( (TimestampValue)lhsValue, (NumericValue)rhsValue, true );
                }
                break;
            case 32:
                {
                if (!evaluateNull()) {
                    float left = lhsValue.getFloat();
                    float right = rhsValue.getFloat();
                    _value.set(left - right);
                }
                }
                break;

            case 33:
                {
                if (!evaluateNull()) {
                    double left = lhsValue.getDouble();
                    double right = rhsValue.getDouble();
                    _value.set(left - right);
                }
                }
                break;

            case 34:
                {
                if (!evaluateNull()) 
                    ((NumericValue)_value).subtract( (DecimalNumber) lhsValue, (DecimalNumber) rhsValue );
                }
                break;


            case 37:

                if( !evaluateNull() ) {
                    short a = (short) lhsValue.getInt();
                    short b = (short) rhsValue.getInt();
                    // Short operands multiply as int, so 300 * 300 keeps 90000 instead of wrapping
                    // in 16 bits.
                    int result = a * b;
                   _value.set(result);
                }
               break;

            case 35:
            case 38:
                if( !evaluateNull() ) {
                    int a = lhsValue.getInt();
                    int b = rhsValue.getInt();
                    int result = a * b;
                   _value.set(result);
                }
                break;

            case 36:
            case 39:
                if( !evaluateNull() ) {
                   long a = lhsValue.getLong();
                   long b = rhsValue.getLong();
                   _value.set(a * b);
               }
                break;

            case 40:
                if( !evaluateNull() ) {
                   float a = lhsValue.getFloat();
                   float b = rhsValue.getFloat();
                   _value.set(a * b);
               }
                break;

            case 41:
                if( !evaluateNull() ) {
                   double a = lhsValue.getDouble();
                   double b = rhsValue.getDouble();
                   _value.set(a * b);
               }
                break;


            case 42:
                if( !evaluateNull() ) {
                    ((NumericValue)_value).multiply( (DecimalNumber) lhsValue , 
                                            (DecimalNumber) rhsValue );
                }
                break;


            case 43:
            case 46:
                {
                if( !evaluateNull() ) {
                   short a  = (short) lhsValue.getInt();
                   short b  = (short) rhsValue.getInt();
                   // A zero divisor raises error -628 before the Java division, so no
                   // ArithmeticException escapes; integer results truncate, e.g. 7 / 2 gives 3 and
                   // -7 / 2 gives -3.
                   if( b == 0 ) throwException( -628 );
                   _value.set( a / b );
                }
                }
               break;

            case 44:
            case 47:
                {
                if( !evaluateNull() ) {
                   int a = lhsValue.getInt();
                   int b = rhsValue.getInt();
                   if( b == 0 ) throwException( -628 );
                   

                   _value.set( a / b );
                }
                }
               break;

            case 45:
                {
                if( !evaluateNull() ) {
                   long a = lhsValue.getLong();
                   long b = rhsValue.getLong();
                   if( b == 0 ) throwException( -628 );
                   _value.set( a / b );
                }
               }
               break;

            case 48:
                {
                if( !evaluateNull() ) {
                  long a = lhsValue.getLong();
                  long b = rhsValue.getLong();
                  if( b == 0 ) throwException( -628 );
                  // the 2 long args here dont sign extend so we do the divide
                  // as unsigned 
                  _value.set( Unsigned64.divide( a, b ) );
                }
               }
               break;

            case 49:
                {
                if( !evaluateNull() ) {
                   float a = lhsValue.getFloat();
                   float b = rhsValue.getFloat();
                   // Float and double division also reject an exact zero divisor rather than
                   // producing infinity or NaN.
                   if( b == 0.0F ) throwException( -628 );
                   _value.set( a / b );
                }
               }
               break;

            case 50:
                {
                if( !evaluateNull() ) {
                   double a = lhsValue.getDouble();
                   double b = rhsValue.getDouble();
                   if( b == 0.0 ) throwException( -628 );
                   _value.set( a / b );
                }
               }
               break;

            case 51:
                {
                if( !evaluateNull() ) {
                    ((NumericValue)_value).divide( (DecimalNumber)lhsValue, (DecimalNumber)rhsValue );
                }
               }
               break;

            case 52:
                {
                if( !evaluateNull() ) {
                    ((BinaryValue)_value).executeAND((BinaryValue)lhsValue, (BinaryValue)rhsValue);
                }
                }
                break;

            case 53:
                {
                if( !evaluateNull() ) {
                    // Bitwise operations on integer values work on the raw long, truncate the
                    // result to the node's size, and then mark the value as not null.
                    long a = lhsValue.getLongInternal();
                    long b = rhsValue.getLongInternal();
                    _value.setLongTrunc( a & b );
                    _value.setNotNull();
                }
                }
               break;


            case 54:
                {
                if( !evaluateNull() ) {
                    ((BinaryValue)_value).executeOR((BinaryValue)lhsValue, (BinaryValue)rhsValue);
                }
                }
               break;

            case 55:
                {
                if( !evaluateNull() ) {
                    long a = lhsValue.getLongInternal();
                    long b = rhsValue.getLongInternal();
                    _value.setLongTrunc( a | b );
                    _value.setNotNull();
                }
                }
               break;

            case 56:
                {
                if( !evaluateNull() ) {
                    ((BinaryValue)_value).executeXOR((BinaryValue)lhsValue, (BinaryValue)rhsValue);
                }
                }
               break;

            case 57:
                {
                if( !evaluateNull() ) {
                    long a = lhsValue.getLongInternal();
                    long b = rhsValue.getLongInternal();
                    _value.setLongTrunc( a ^ b );
                    _value.setNotNull();
                }
                }
               break;

            // LIKE yields a truth value rather than a stored value; the left side is the string
            // and the right side the pattern.
            case 65:
                {
                if (!evaluateNull()) 
                    setTrue( Like.like(
                            (CharValue)lhsValue,
                            (CharValue)rhsValue ));
                }
                break;

            // Concatenation writes both strings into the varchar _value, whose size init_concat
            // set to the sum of the operand sizes.
            case 60:
                ((CharValue)_value).concat((CharValue)lhsValue, (CharValue)rhsValue);
                break;

            case 61:
                {
                if( !evaluateNull() ) {
                    short a = (short) lhsValue.getInt();
                    short b = (short) rhsValue.getInt();
                    if( b == 0 ) throwException( -628 );
                    // Java % takes the sign of the dividend, so -7 % 3 gives -1 and 7 % -3 gives
                    // 1.
                    _value.set( a % b );
                }
                }
               break;

            case 62:
                {
                if( !evaluateNull() ) {
                   int a = lhsValue.getInt();
                   int b = rhsValue.getInt();
                   if( b == 0 ) throwException( -628 );
                   _value.set( a % b );
                }
                }
               break;

            // Decimal remainder, on the decimal domain chosen by init_remnum.
            case 63:
                ((NumericValue)_value).remainder( lhsValue, rhsValue );
                break;

            default:
                break;

        }
    }

    /**
     * Sets the truth flags from one three-way comparison; the operator code picks the test, and a
     * null operand makes the result null rather than false.
     */
    private void evaluateComparison() throws ULjException {
        if (_lhs.isNull() || _rhs.isNull() ) {
            _is_null = true;
            return;
        } 
        // compareValueSameType relies on init_comparison having cast both operands toward a common
        // compare domain.
        int result = _lhs.getValue().compareValueSameType(_rhs.getValue());

        switch( getOperator() ) {
        case 28:
            setTrue( result > 0 );
            break;
        case 29:
            setTrue( result < 0 );
            break;
        case 30:
            setTrue( result >= 0 );
            break;
        case 31:
            setTrue( result <= 0 );
            break;
        case 32:
            setTrue( result == 0 );
            break;
        case 33:
            setTrue( result != 0 );
            break;
        default:
            break;
        }
    }

    /**
     * Sets this node's null flag from the children's flags and returns it, so callers compute the
     * value only when it returns false.
     */
    private boolean evaluateNull() {
        if( _rhs._is_null || _lhs._is_null) {
            _is_null = true;
            return true;
        } else {
            _is_null = false;
            return false;
        }
    }

    /**
     * Decimal add/sub result: the larger scale, plus the larger count of integer digits, plus one
     * digit for a carry. For example, (10,2) + (5,4) gives scale 4 and precision 4 + max(8,1) + 1
     * = 13.
     */
    final JrDomain getNumericAddSubDomain( Preparer prep ) 
                                                throws ULjException {
        JrDomain leftType = _lhs.getNumericDomain(prep);
        JrDomain rightType = _rhs.getNumericDomain(prep);

        // one extra digit of precision leaves room for a carry
        // out of the integer part.
        int scale = Math.max(leftType.getScale(), rightType.getScale());
        int precision = scale + 
            Math.max(
                    leftType.getPrecision() - leftType.getScale(),
                    rightType.getPrecision() - rightType.getScale() ) 
            + 1;
        
        return JrDomain.makeDomain(3, precision, scale);
    }

    /**
     * Decimal division result. For (10,2) / (5,1), the scale is 2 + (5-1) + 1 = 7 and the
     * precision is 7 + (10-2) + 5 = 20.
     */
    final JrDomain getNumericDivDomain( Preparer prep )
                                                throws ULjException {
        JrDomain leftDomain = _lhs.getNumericDomain(prep);
        JrDomain rightDomain = _rhs.getNumericDomain(prep);
		
        int scale = leftDomain.getScale() + 
        (rightDomain.getPrecision() - rightDomain.getScale() ) + 1;
        int precision = scale + 
                        (leftDomain.getPrecision() - leftDomain.getScale()) +
                        rightDomain.getPrecision();
        
        return JrDomain.makeDomain(3, precision, scale);
    }

    /**
     * Decimal product: precisions and scales both add, so (10,2) * (5,1) gives precision 15 and
     * scale 3.
     */
    final JrDomain getNumericMultDomain( Preparer prep )
                                                throws ULjException {
        JrDomain leftDomain = _lhs.getNumericDomain(prep);
        JrDomain rightDomain = _rhs.getNumericDomain(prep);
        int scale = leftDomain.getScale() + rightDomain.getScale();
        int precision = leftDomain.getPrecision() + rightDomain.getPrecision();

        return JrDomain.makeDomain(3, precision, scale);
    }

    final Expr getLeft() {
        return _lhs;
    }

    final Expr getRight() {
        return _rhs;
    }


    // sets up a rewritten expression; the children are not
    // initialized here.
    private void initializeRewrite(Preparer prep, short execution)
                                                throws ULjException {
        // Used for nodes created by rewrites: it looks up a prototype from the children's current
        // domains and initializes it, but leaves the children themselves unanalyzed.
        _execution_no = execution;
        int oper_no = lookupImplementation( 
                        getOperatorGroup(_operator), 
                        _lhs.getDomain(),
                        _rhs.getDomain() );
        initializeImplementation( prep, oper_no );
    }

    @Override
    final void init_bitwise_bin()
                                                throws ULjException {
        // The result takes the larger operand size, e.g. sizes 4 and 8 give a type-11 domain of
        // size 8.
        short lhsSize = _lhs.getDomain().getSize();
        short rhsSize = _rhs.getDomain().getSize();
        short size = lhsSize > rhsSize ? lhsSize : rhsSize;
        _domain = JrDomain.makeDomain(11, (size));
    }

    @Override
    final void init_cast_dbl_dbl(Preparer prep)
                                                throws ULjException {
        // Both operands and the result become the double domain created with type 5.
        JrDomain domain = JrDomain.makeDomain(5);
        castChildrenSelf( prep , domain );
    }

    @Override
    final void init_logical()
                                                throws ULjException {
        // AND and OR need boolean operands on both sides, and the node itself becomes conditional.
        _lhs.verifyConditional();
        _rhs.verifyConditional();
        setDomainConditional();
    }


    @Override
    final void init_comparison(final Preparer prep) 
                                                throws ULjException {
        // Comparison operands must be values, not conditions, and blob or clob operands are
        // rejected with error -710.
        _lhs.verifyNotConditional();
        _rhs.verifyNotConditional();

        if ( _lhs.isBlob() || _lhs.isClob() || _rhs.isBlob() || _rhs.isClob() ) {
            throwException( -710 );
        }

        // if LHS and RHS are the same type nothing is needed.
        // anything else needs to go down the widening/convert logic
        if (_lhs.getDomain().getType() != _rhs.getDomain().getType()) {

            JrDomain lhsDomain = _lhs.getDomain();
            JrDomain rhsDomain = _rhs.getDomain();

            // When the types differ, getCompareDomain picks a common domain and the switch decides
            // how each side is cast to it.
            JrDomain cmpDomain = getCompareDomain( prep, lhsDomain, rhsDomain);

            switch (cmpDomain.getType()) {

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
                _lhs = castForCompare( prep, _lhs, cmpDomain);
                _rhs = castForCompare( prep, _rhs, cmpDomain);
                break;

            case 11:
                // For type 11 the common domain takes the larger size, e.g. sizes 4 and 16 compare
                // as size 16.
                short lhsSize = lhsDomain.getSize();
                short rhsSize = rhsDomain.getSize();
                short size = lhsSize < rhsSize ? rhsSize : lhsSize;
                JrDomain domain = JrDomain.makeDomain(11, size);
                _lhs = castForCompare( prep, _lhs, domain);
                _rhs = castForCompare( prep, _rhs, domain);
                break;

            case 3:
                // For the decimal compare domain, each side is cast to its own numeric domain
                // rather than to one shared precision.
                _lhs = castForCompare( prep, _lhs, _lhs.getNumericDomain(prep));
                _rhs = castForCompare( prep, _rhs, _rhs.getNumericDomain(prep));
                break;

            default:
                // otherwise don't assume anything about the domain
                break;
            }

        }
        setDomainConditional();
    }

        
    @Override
    final void init_regular_operator(Preparer prep, int oper_no) 
                                                throws ULjException {
        // The result domain comes from the chosen prototype, and each child is cast to the domain
        // the prototype declares for its side.
        setResultDomainFromPrototype( oper_no, prep );

            _lhs = _lhs.castToDomain(
                SqlSemantics.getPrototypeDomainLhs(oper_no),
                prep);

            _rhs = _rhs.castToDomain(
                SqlSemantics.getPrototypeDomainRhs(oper_no),
                prep);
    }

    @Override
    final void init_timestamp_numeric(Preparer prep, int oper_no)
                                                throws ULjException {
        setResultDomainFromPrototype(oper_no, prep);

        // The left operand is forced to type 13 and the right to decimal type 3, matching the
        // timestamp-plus-number branches in evaluate.
        _lhs = _lhs.castToDomain((short) 13, prep);

        _rhs = _rhs.castToDomain((short) 3, prep);
    }


    @Override
    final void init_swap_args( Preparer prep, int oper_no)
                                                throws ULjException {
        setResultDomainFromPrototype( oper_no, prep );

        // The children are exchanged: the old right side, cast to the prototype's right domain,
        // becomes the left operand. A temporary holds the old left because _lhs is overwritten
        // first.
        Expr tempLhs = _lhs ;
        _lhs = _rhs.castToDomain(
                SqlSemantics.getPrototypeDomainRhs(oper_no),
                prep);
        _rhs = tempLhs.castToDomain(
                SqlSemantics.getPrototypeDomainLhs(oper_no),
                prep);
    }

    @Override
    final void init_args_to_bigint(Preparer prep)
                                                throws ULjException {
        // Both operands and the result are widened to the type-20 domain.
        JrDomain domain = JrDomain.makeDomain(20);
        castChildrenSelf( prep, domain );
    }

    @Override
    final void init_addsub(Preparer prep)
                                                throws ULjException {
        JrDomain domain = getNumericAddSubDomain( prep );
        castChildrenSelf(prep, domain);
    }


    @Override
    final void init_concat(Preparer prep)
                                                throws ULjException {
        // Both sides become type 9, and the result size is the sum of their string sizes, e.g. 10
        // and 20 give a varchar of 30.
        _lhs = _lhs.castToDomain( (short) 9, prep );
        _rhs = _rhs.castToDomain( (short) 9, prep );
        _domain = CharValue.makeVarcharDomain(
                        getStringDomainSize(_lhs.getDomain(), prep) +
                        getStringDomainSize(_rhs.getDomain(), prep) );
    }

    @Override
    final void init_div(Preparer prep)
                                                throws ULjException {
        JrDomain domain = getNumericDivDomain( prep );
        castChildrenSelf(prep, domain);
    }

    /**
     * Expands x IN (a, b, c) in place. First the list is walked so that parameter markers take x's
     * domain. Then this node becomes OR(OR(x = a, x = b), x = c), and a one-element list turns it
     * directly into x = a.
     */
    @Override
    void init_in(Preparer prep) throws ULjException {
        // first check that the lhs is not a conditional
        _lhs.verifyNotConditional();

        // input parameters on the rhs take the domain of the lhs
        ExprList exprList = (ExprList)_rhs;
        // The first pass assigns domains to parameter markers before any comparison is built, so
        // init_comparison sees typed operands.
        while (exprList != null) {
            Expr expr = exprList.getLeft();

            if (expr instanceof ExprInput) {
                JrDomain domain = _lhs.getDomain();
                expr.setDomain(domain);
                exprList.setDomain(domain);
            } else {
                expr.verifyNotConditional();
            }

            exprList = exprList.getRightList();
        }

        // the rhs list is turned into an OR of equality comparisons
        ExprBinaryOperator orExpr = null;
        ExprBinaryOperator eqExpr = null;

        exprList = (ExprList)_rhs;
        while (true) {
            Expr exprLeft = exprList.getLeft();
            // Only the first comparison uses the original left node; every later one gets
            // createReference so the same node is not attached twice.
            Expr leftArg = (eqExpr == null) ? _lhs : _lhs.createReference();
            ExprList nextExprList = exprList.getRightList(); // This is null if the rhs has one element

            // With a single element, this node becomes the equality itself (operator 32, execution
            // 6) instead of wrapping it.
            if ((nextExprList == null) && (orExpr == null)) { // only one element in the rhs
                _operator = 32;
                _execution_no = 6;
                init_comparison(prep);
                break;
            }

            ExprBinaryOperator cmpExpr = new ExprBinaryOperator(
                            exprLeft.getErrorOffset(),
                            (short) 32,
                            leftArg,
                            exprLeft);
            cmpExpr._execution_no = 6;
            cmpExpr.init_comparison(prep);
            eqExpr = cmpExpr;

            // The first comparison only seeds the OR chain; nothing is joined until a second
            // element appears.
            if (orExpr == null) {
                orExpr = cmpExpr;
                exprList = nextExprList;
                continue;
            } else if ( nextExprList == null ) {
                // At the last element this node becomes the top OR, with the chain built so far as
                // its left side and the last comparison as its right.
                _operator = 3;
                _execution_no = 8;
                _lhs = orExpr;
                _rhs = cmpExpr;
                init_logical();
                break;
            } 

            // Middle elements extend the chain leftward, so for four elements the left side is
            // OR(OR(x = a, x = b), x = c).
            orExpr = new ExprBinaryOperator(
                            exprLeft.getErrorOffset(),
                            (short) 3,
                            orExpr,
                            cmpExpr);
            orExpr.init_logical();
            orExpr._execution_no = 8;            
            exprList = nextExprList;
        }
    }

    @Override
    final void init_like(Preparer prep)
                            throws ULjException {

        // LIKE operands must be values; a condition on either side raises error -156 for that
        // operand.
        if (_lhs.isConditional()) {
            JrException.throwException( -156, _lhs );
        } else if ( _rhs.isConditional()) {
            JrException.throwException( -156, _rhs );
        }        

        // both sides are cast to a varchar of the combined size
        int lhsStringDomain = getStringDomainSize( _lhs.getDomain(), prep);
        int rhsStringDomain = getStringDomainSize( _rhs.getDomain(), prep);
        // Both sides are cast to one varchar sized to the sum of their string sizes, e.g. 12 and 8
        // give 20.
        int actualSize = lhsStringDomain + rhsStringDomain ;
        castChildren( prep , CharValue.makeVarcharDomain(actualSize) );

        setDomainConditional();
    }

    @Override
    final void init_mul(Preparer prep)
                                                throws ULjException {
        // Children and result share the product domain from getNumericMultDomain.
        JrDomain domain = getNumericMultDomain( prep );
        castChildrenSelf (prep, domain);
    }

    @Override
    final void init_remnum(Preparer prep, int oper_no)
                                                throws ULjException {
        // Remainder works on decimals: both sides are cast to type 3, the result domain comes from
        // getRemainderDomain, and the aggregate flags of each child are carried up.
        _lhs = _lhs.castToDomain((short) 3, prep);
        _rhs = _rhs.castToDomain((short) 3, prep);
        JrDomain resultDomain = getRemainderDomain(_lhs.getDomain(),
                                                _rhs.getDomain());
        _domain = resultDomain;
        propogateFlags(_lhs);
        propogateFlags(_rhs);
    }

    @Override
    final boolean isAggregateFunction() {
        // Operator 27 is always treated as aggregate; operator 25 only when the aggregate flag is
        // set on this node.
        return _operator == 27 ||
            _aggregate && _operator == 25;
    }



    /**
     * Searches the prototype table slice for the operator group, from that group's start to the
     * next group's start, for a match on the two domains. It records the match's execution code
     * and returns its index.
     */
    private int lookupImplementation( int oper_no, JrDomain lhsDomain, JrDomain rhsDomain) {
        short operPos = SqlSemantics.getOperatorPrototypesStart(oper_no);
        short operMax = SqlSemantics.getOperatorPrototypesStart( oper_no + 1);
        int oper_no_found = lookupImplementation( SqlSemantics.operSem, 
                operPos, 
                operMax, 
                lhsDomain, 
                rhsDomain);
        setExecutionNumber( SqlSemantics.getPrototypeExecCode(SqlSemantics.operSem[oper_no_found ]));
        return oper_no_found;
    }

    @Override
    final boolean matches( final Expr expr) {
        boolean  result;

        // Matches by identity first, then structurally: the matchable form must be a binary node
        // with the identical domain object, the same operator and matching children.
        result = (this == expr);

        if ( !result ){
            Expr op2 = expr.matchable();

            result = (this == op2);

            if ( !result && (op2 != null) && 
                    (op2 instanceof ExprBinaryOperator)&& 
                    (_domain == op2._domain) ){

                ExprBinaryOperator bop2 = (ExprBinaryOperator)op2;

                if (_operator == bop2._operator){
                    // A null child matches only a null child; otherwise the comparison recurses
                    // through the child's matchable form.
                    if ((_lhs == null ? bop2._lhs == null:
                                        bop2._lhs != null && _lhs.matchable().matches(bop2._lhs)) &&
                        (_rhs == null ? bop2._rhs == null:
                                        bop2._rhs != null && _rhs.matchable().matches(bop2._rhs))){

                        result = true;
                    }
                }
            }
        }

        return result;
    }

    @Override
    protected void propogateFlags( ){
        // This node is marked aggregate when either child is; a missing right child is allowed.
        boolean aggregate = _lhs.isAggregate();

        if (!aggregate && _rhs != null )
            aggregate = _rhs.isAggregate();
        if (aggregate) 
            setAggregate();
    }

    final void setLeft(Expr expr) {
        _lhs = expr;
    }

    @Override
    void setNullConstantDomain(Preparer prep, JrDomain domain)
                                                throws ULjException {
        // Only the left child is retyped, and this node takes the same domain.
        _lhs.setNullConstantDomain(prep, domain);
        _domain = domain;
        propogateFlags(_lhs);
    }

    final void setRight(Expr expr) {
        _rhs = expr;
    }

    /**
     * Records which child slot currently holds the traversal's back pointer: true for the right
     * slot, false for the left.
     */
    private boolean _traversed;
    
    /**
     * Child-first traversal without a stack: the first child is returned and its slot temporarily
     * holds ti, normally the way back up. The left child comes first, or the right one when there
     * is no left; with no children it returns null and changes nothing.
     */
    @Override
    public final TreeIterable traverseChildFirst(TreeIterable ti) {
        Expr retval;
        if (_lhs == null) {
            retval = _rhs;
            if (retval != null) {
                _rhs = (Expr)ti;
                _traversed = true;
            }
        } else {
            retval = _lhs;
            _lhs = (Expr)ti;
            _traversed = false;
        }
        return retval;
    }
    @Override
    public final TreeIterable traverseChildNext(TreeIterable ti) {
        // Moves to the right child only if it has not been visited and exists, parking ti in the
        // right slot; otherwise returns null to end this node's children.
        if (!_traversed && _rhs != null) {
            Expr retval = _rhs;
            _rhs = (Expr)ti;
            _traversed = true;
            return retval;
        }
        return null;
    }
    @Override
    public final TreeIterable traverseChildReset(TreeIterable ti) {
        // Puts ti back into whichever slot _traversed names and returns the value that had been
        // parked there.
        if (_traversed) { // rhs
            Expr retval = _rhs;
            _rhs = (Expr)ti;
            return retval;
        } else {
            Expr retval = _lhs;
            _lhs = (Expr)ti;
            return retval;
        }
    }

}
