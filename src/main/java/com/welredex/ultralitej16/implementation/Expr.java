package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

abstract class Expr implements TreeIterable
{
  Expr()
  {
  } //Expr

  Expr( short errOffset )
  {
    _error_offset = errOffset;
  } //Expr

  abstract Expr analyze( Preparer preparer ) throws ULjException;

// Methods to cast a generic expression to another datatype

  protected Expr castToDomain( short type, Preparer preparer ) throws ULjException
  {
    JrDomain domain = _domain;
    Expr expr = this;

    if( domain != null )
    {
    switch ( type )
    {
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
    case 17:
    case 19:
    case 20:
    case 24:
    case 26:
    case 29:
      // if the current domain is exactly the correct type, keep it and act
      // as if the cast has already occurred.
      if( type == domain.getType() )
        return expr;
      // type already requires no modifiers, so fall through to defaults.
    default:
      domain = JrDomain.makeDomain( type, preparer.getDatabase() );
      break;
    case 3:
      // use the numeric domain able to hold the current value
      domain = getNumericDomain( preparer );
      break;
    case 9:
      domain = JrDomain.makeDomain( 9, getStringDomainSize( domain, preparer ) );
      break;
    case 11:
      if( domain.getType() != 11 )
        domain = JrDomain.makeDomain( 11, 16 );
      break;
    } //switch
      expr = addCast( preparer, expr, domain );
    }
    return expr;
  } //castToDomain

  static Expr addCast( Preparer preparer, Expr expr, JrDomain domain )
       throws ULjException
  {
  // for domain type 16 the sizes of equal types are compared as well
    return addCast( preparer, expr, domain, ( domain.getType() == 16 ) );
  } //addCast

  static Expr addCast( Preparer preparer, Expr expr, JrDomain domain, boolean ignoreDefaults )
       throws ULjException
  {
  // An untyped input parameter takes on a new domain when used in a
  // context where its type is known.
  // A NULL constant also has its type deduced if it is applied within
  // a complex expression.
    if( expr instanceof ExprInput )
    {
      expr = ((ExprInput)expr).deduceType( preparer, domain );
    }
    else if( expr.getDomain().getType() == 0 )
    {
      expr.setNullConstantDomain( preparer, domain );
    }
    else
    expr = addCast( expr, domain, ignoreDefaults );

    return expr;
  } //addCast

  static Expr addCast( Expr expr, JrDomain domain, boolean ignoreDefaults )
              throws ULjException
  {
    short type = domain.getType();
    JrDomain exprDomain = expr.getDomain();

    boolean cast = ( exprDomain.getType() != type );
    if( ignoreDefaults && !cast )
    //when ignoring defaults, we only need to check domain size/scale/precision
    //if the types are equal
    {
      switch (type)
      {
        case 3:
          cast = ( domain.getPrecision() != exprDomain.getPrecision() ) ||
                 ( domain.getScale() != exprDomain.getScale() );
          break;

        case 9:
        case 11:
        case 16:
          cast = ( domain.getSize() != exprDomain.getSize() );
          break;
       }
    }

    if (cast)
    {
      // wrap the expression in a cast operator
      Expr result = new ExprUnaryOperator( expr.getErrorOffset(),
                                                      (short)15, expr );
      result.setDomain( domain );
      ((ExprOperator)result).setExecutionNumber( 64 );
      return result;
    }
    else
      return expr;
  }

  Expr checkForColumnReference( Preparer preparer ) throws ULjException
  {
    return this;
  } //checkForColumnReference

  final JrDomain getDomain()
  {
    return _domain;
  }

  final void setDomain( JrDomain domain )
  {
    _domain = domain;
  }

  final void setDomainConditional()
  {
    _domain = JrDomain.CONDITIONAL;
  } //setDomainConditional

  final boolean isConditional()
  {
    return _domain == JrDomain.CONDITIONAL;
  } //isConditional

  final void verifyConditional() throws ULjException
  {
    if( !isConditional() )
      throwException( -156 );
  } //verifyConditional

  final void verifyNotConditional() throws ULjException
  {
    if( isConditional() )
      throwException( -156 );
  } //verifyNotConditional

  boolean isBound( PreparerQuery preparer )
  {
    return true;
  } //isBound

  boolean isBound( BindInfo info )
  {
    return true;
  } //isBound

  final boolean isAggregate()
  {
    return _aggregate;
  } //isAggregate
  final void setNotAggregate()
  {
    _aggregate = false;
  } //setNotAggregate
  final void setAggregate()
  {
    _aggregate = true;
  } //setAggregate

  boolean isAggregateFunction()
  {
    return false;
  } //isAggregateFunction

  void generate( Preparer preparer ) throws ULjException
  {
  } //generate

  static void generate( Expr expr, Preparer preparer ) throws ULjException
  {
    if( expr != null )
      expr.generate( preparer );
  } //generate

  void deduceAggregation()
  {
  } //deduceAggregation
  void deduceAggregation( Expr expr1 )
  {
    if( expr1 != null )
      _aggregate = expr1.isAggregate();
  } //deduceAggregation
  void deduceAggregation( Expr expr1, Expr expr2 )
  {
    _aggregate = ( expr1 != null && expr1.isAggregate() )
              || ( expr2 != null && expr2.isAggregate() );
  } //deduceAggregation

  void copyDomain( Expr ref )
  {
    _domain = ref._domain;
  } //copyDomain
  void cloneAssign( Expr ref ) throws ULjException
  {
    _domain = ref._domain;
    _error_offset = ref._error_offset;
    _is_null = ref._is_null;
    _aggregate = ref._aggregate;
  } //cloneAssign

  abstract boolean matches( Expr expr );

  Expr createReference() throws ULjException
  {
    // replace the expression by a reference to it
    return new ExprTempRef( this );
  } //createReference

  final void setNull()
  {
    _is_null = true;
  } //setNull
  final void setNotNull()
  {
    _is_null = false;
  } //setNotNull
  final void setUnknown()
  {
    _is_null = true;
  } //setUnknown
  final boolean isNull()
  {
    return _is_null;
  } //isNull

  /**
   * Assign the domain of a NULL constant.
   */
  void setNullConstantDomain( Preparer preparer, JrDomain domain )
    throws ULjException
  {
    _domain = domain;
  } // setNullConstantDomain

  final void setNullIndicator( boolean isNull )
  {
    _is_null = isNull;
  } //setNullIndicator

  final void setTrue( boolean result )
  {
    _is_true = result;
    _is_null = false;
  } //setTrue

  final boolean isTrue()
  {
    return _is_true && !_is_null;
  } //isTrue

  final boolean isFalse()
  {
    return (!_is_true && !_is_null);
  }

  final boolean isUnknown()
  {
    return _is_null;
  } //isUnknown

  abstract void evaluate( PrepStmtBase prep ) throws ULjException;

  static void evaluateExpression( PrepStmtBase prep, Expr expr ) throws ULjException
  {
    if( expr != null )
      expr.evaluateExpression( prep );
  } //evaluateExpression

  final void evaluateExpression( PrepStmtBase prep ) throws ULjException
  {
    ExprIterBottomUp iter = new ExprIterBottomUp( this );
    Expr expr;
    try {
      while( (expr = iter.next()) != null )
        expr.evaluate( prep );
    } finally {
      // The walk turns the tree's links as it goes, so a failed evaluate must still finish it.
      iter.complete();
    }
  } //evaluateExpression

  final byte evaluatePredicate( PrepStmtBase prep ) throws ULjException
  {
    evaluateExpression( prep );
    return getConditionalResult();
  } //evaluatePredicate

  byte getConditionalResult()
  {
    if( _is_null )
      return UNKNOWN;
    else if( _is_true )
      return TRUE;
    else
      return FALSE;
  } //getConditionalResult

  /**
   * Return the expression to be used when matching expressions.
   */
  Expr matchable()
  {
    return getReferencedExpression();
  }

  /**
   * Return self in all cases except for inside the pattern matching code where the
   * reference must be resolved to the expression it represents.
   */
  Expr getReferencedExpression()
  {
    return this;
  }

  abstract JrValue getValue() throws ULjException;

  JrValue generateValue() throws ULjException
  {
    return JrValue.createValue( _domain );
  } //generateValue

  protected final void throwException( int errCode ) throws ULjException
  {
    JrException.throwException( errCode, this );
  } //throwException

  final short getErrorOffset()
  {
    return _error_offset;
  } //getErrorOffset

// LIST support //////////////////////////////////////////////////////////

  static Expr findExpr( ExprList list, int nbr )
  {
    ExprList found = findListExpr( list, nbr );
    Expr expr = null;
    if( found != null )
      expr = found.getLeft();
    return expr;
  } //findExpr

  static ExprList findListExpr( ExprList list, int nbr )
  {
    // positions are counted from one
    while( list != null )
    {
      if( --nbr == 0 )
        return list;
      list = (ExprList)list.getRight();
    }
    return null;
  } //findListExpr

  static Expr substituteGroupBy( ExprIter iter, ExprList list, Expr expr ) throws ULjException
  {
    Expr result = expr;
    while( list != null )
    {
      ExprGroupBy groupBy = (ExprGroupBy)list.getLeft();
      if( !groupBy.getExpression().matches( expr ) )
      {
        list = list.getRightList();
        continue;
      }
      // replace the expression by a reference to the matching group by
      result = new ExprTempRef( groupBy );
      if( iter != null )
        iter.replace( result );
      break;
    }
    return result;
  } //substituteGroupBy

// VALIDATOR support /////////////////////////////////////////////////////
  void findOuterReferences( JrArray refs, DfoSubQuery subquery ) throws ULjException
  {
  } //findOuterReferences

  static void findOuterReferences( Expr expr, JrArray refs, DfoSubQuery subquery ) throws ULjException
  {
    if( expr != null )
    {
      ExprIterBottomUp iter = new ExprIterBottomUp( expr );
      Expr subExpr;
      while( (subExpr = iter.next()) != null )
        subExpr.findOuterReferences( refs, subquery );
    }
  } //findOuterReferences

// OPTIMIZER removal of sub-queries /////////////////////////////////////

  static void removeSubQueryReferences( Preparer preparer, Expr expr ) throws ULjException
  {
    if( expr == null )
      return;
    PreparerQuery prep = (PreparerQuery)preparer;
    ExprIterBottomUp iter = new ExprIterBottomUp( expr );
    Expr subExpr;
    while( (subExpr = iter.next()) != null )
    {
      // Lists only deduce the aggregation flag.
      if( subExpr instanceof ExprList )
        subExpr.deduceAggregation();
      else
      {
      Expr refExpr = subExpr.getReferencedExpression();

      if( refExpr instanceof ExprAtomicSelect )
        prep.optimizeQuery( ((ExprAtomicSelect)refExpr).getSubQuery() );
      else
      if( refExpr instanceof ExprSubQueryRef )
      {
      // resolve the reference to the select expression in the sub-query
        ExprSubQueryRef ref = (ExprSubQueryRef)refExpr;
        ExprList select = ref.getSubQuery().getSelect();
        for( int pos = ref.getColumnNumber(); pos > 0; --pos )
          select = (ExprList)select.getRight();

        Expr clone = cloneExpr( prep.getPreparedStatement().getConnection(), select.getLeft() );
        iter.replace( clone );
        select.setLeft( cloneExpr( prep.getPreparedStatement().getConnection(), clone ) );
      } else
      if( refExpr instanceof ExprSubQuery )
      {
        ExprSubQuery subQuery = (ExprSubQuery)refExpr;
        DfoSubQuery query = subQuery.getSubquery();
        prep.optimizeQuery( query );
        Dfo.removeSubQueryReferences( prep, query );
        if( refExpr instanceof ExprSubQueryAny )
          removeSubQueryReferences( prep, ((ExprSubQueryAny)subQuery).getComparison() );
      }
      else
        subExpr.deduceAggregation();
    }
   }
  } //removeSubQueryReferences

  static void removeSubQueryReferencesFromList( Preparer preparer, ExprList list ) throws ULjException
  {
    removeSubQueryReferences( preparer, list );
  } //removeSubQueryReferencesFromList

  boolean referencesTable( ValidatorForTableRefs valid )
  {
    return false;
  } //referencesTable

// PREPARER support /////////////////////////////////////////////////////

  static Expr createLogicalNot( Expr expr )
  {
    return new ExprUnaryOperator( expr.getErrorOffset(), (short)4, expr );
  } //createLogicalNot

  static Expr applyOperatorNot( ParseResult tokenResult, Expr expr )
  {
    // if the operator identifies a logical not, i.e. not between, not
    // exists, not like, not in etc. apply it here ...
    if( tokenResult.getOperatorApplyNot() )
      return createLogicalNot( expr );
    else
      return expr;
  } //applyOperatorNot

  static Expr createUnaryOperationWithNot( ParseResult operandResult, ParseResult tokenResult )
  {
    Expr expr = new ExprUnaryOperator( tokenResult.getOperator(), tokenResult, operandResult );
    return applyOperatorNot( tokenResult, expr );
  } //createUnaryOperationWithNot

  static Expr createBinaryOperationWithNot( ParseResult tokenResult, ParseResult operandResult, ParseResult operand2Result )
  {
    Expr expr = new ExprBinaryOperator( tokenResult, operandResult.getOperator(), operandResult, operand2Result );
    return applyOperatorNot( operandResult, expr );
  } //createBinaryOperationWithNot

  static Expr createBetween( JrConnection conn, ParseResult testExpr, ParseResult betweenToken,
                             ParseResult lowExpr, ParseResult highExpr ) throws ULjException
  {
    Expr expr = testExpr.getExpr();
    Expr clone = expr.cloneSelf( conn );
    // convert <x> between <low> and <high>
    // into      <x> >= <low> and <x> <= <high>
    int gtE, ltE, com;
    if( betweenToken.getOperatorApplyNot() )
    {
      gtE = 29;
      ltE = 28;
      com = 3;
    }
    else
    {
      gtE = 30;
      ltE = 31;
      com = 2;
    }

    Expr low = lowExpr.getExpr();
    Expr high = highExpr.getExpr();
    expr = new ExprBinaryOperator( low.getErrorOffset(), (short)gtE, expr, low );
    clone = new ExprBinaryOperator( high.getErrorOffset(), (short)ltE, clone, high );
    return new ExprBinaryOperator( betweenToken.getTokenOffset(), (short)com, expr, clone );
  } //createBetween

  static Expr createCompWithSubQ( ParseResult tokenResult, short op, short restrict,
                                  ParseResult query, boolean applyNot ) throws ULjException
  {
    DfoSubQuery bubQuery = (DfoSubQuery)query.getDfo();
    if( bubQuery.getSelect() == null )
      JrException.throwException( -151, bubQuery );
    // create the cross reference into the sub-query
    ExprSubQueryRef ref = new ExprSubQueryRef( bubQuery, 0, bubQuery.getErrorOffset() );
    // tag the operator with any & all
    if( restrict == 36 )
    {
      op = Oper.negateComparison( op );
      applyNot = !applyNot;
    }
    // create the comparison expression
    Expr exprResult = tokenResult.getExpr();
    Expr expr = new ExprBinaryOperator( exprResult.getErrorOffset(), op, exprResult, ref );
    // declare the any or all sub-query
    expr = new ExprSubQueryAny( bubQuery.getErrorOffset(), restrict,
                                             expr, bubQuery );
    if( applyNot )
      expr = new ExprUnaryOperator( expr.getErrorOffset(), (short)4, expr );
    return expr;
  } //createCompWithSubQ

  /**
   * Create a temporary reference to an expression.  i.e. one created at the work table.
   */
  Expr makeReferenceForAggregate( DfoSubQuery subquery )
  {
    return subquery.makeReferenceForAggregate( this );
  } //makeReferenceForAggregate

  /**
   * Replace each sub-expression by the reference the sub-query makes for it.
   * @param subquery sub-query supplying the references
   * @param expr expression to replace the sub-expressions in
   * @return the expr, possibly adjusted
   */
  static Expr makeReferencesForAggregateExpr( DfoSubQuery subquery, Expr expr )
  {
    if( expr != null )
    {
      ExprIterTopDown iter = new ExprIterTopDown( expr );
      Expr subExpr;
      while( (subExpr = iter.next()) != null )
      {
        Expr refExpr = subExpr.makeReferenceForAggregate( subquery );
        refExpr.deduceAggregation();
        if( refExpr != subExpr )
          iter.replace( refExpr );
      }
      expr = iter.getRoot();
    }
    return expr;
  } //makeReferencesForAggregateExpr

  Expr deleteConjunct( Expr thisOne )
  {
    if( thisOne == this )
      return null;

    Expr result = this;
    if( this instanceof ExprBinaryOperator )
    {
      ExprBinaryOperator binExpr = (ExprBinaryOperator)this;
      if( binExpr.getOperator() == 2 )
      {
        result = binExpr.getLeft().deleteConjunct( thisOne );
        Expr blankedRight = binExpr.getRight().deleteConjunct( thisOne );
        if( result == null )
          result = blankedRight;
        else
        if( blankedRight == null )
          ;
        else
        // both sides remain; keep this AND with the reduced operands
        {
          binExpr.setLeft( result );
          binExpr.setRight( blankedRight );
          result = this;
        }
      } //if AND
    }
    return result;
  } //deleteConjunct

  Expr getConjunct( int nbr )
  {
    Expr result = null;
    int idx = 0;
    TreeIterable prev = null;
    TreeIterable current = this;
    // modified walk the tree method. Avoid recursion.
    while( true )
    {
      if( current instanceof ExprBinaryOperator && ((ExprBinaryOperator)current).getOperator() == 2 )
      {
        TreeIterable parent = current;
        current = current.traverseChildFirst( prev );
        prev = parent;
        continue;
      }

      if( idx == nbr )
        result = (Expr)current;
      ++idx;

      while( true )
      {
        if( prev == null )
          return result;
        TreeIterable cur = prev.traverseChildReset( current );
        current = prev.traverseChildNext( cur );
        if( current != null )
          break;
        current = prev;
        prev = cur;
      }
    }
  } //getConjunct

  boolean traverseAll( TraverseAll iter ) throws ULjException
  {
    return false;
  } //traverseAll

  boolean isBlob()
  {
    return _domain.getType() == 12;
  } //isBlob

  boolean isClob()
  {
    return _domain.getType() == 10;
  } //isClob

  /**
   * Function to determine the maximum number of characters required to hold
   * a value of the domain specified as a string.
   */
  protected static int getStringDomainSize( JrDomain exprDomain, Preparer prep ) throws ULjException
  {
    int stringLength;
    switch( exprDomain.getType() )
    {
    case 0:
      stringLength = 1;
      break;
    case 3:
      stringLength = exprDomain.getPrecision() + 1 + 1;
      break;
    case 6: //use date_format db option
      stringLength = getOptionStringSize( "date_format", prep );
      break;
    case 10:
    case 12:
      stringLength = 32767;
      break;
    case 13: //use timestamp_format db option
      stringLength = getOptionStringSize( "timestamp_format", prep ) + 5;
      break;
    case 14: //use time_format db option
      stringLength = getOptionStringSize( "time_format", prep ) + 5;
      break;
    case 16:
      stringLength = 75;
      break;
    case 26: // use timestamp_with_time_zone_format db option
      stringLength = getOptionStringSize( "timestamp_with_time_zone_format", prep ) + 5;
      break;
    default:
    stringLength = exprDomain.CharCount();
    break;
    } //switch
    return stringLength;
  } //getStringSize

  static int getOptionStringSize( String option, Preparer preparer ) throws ULjException
  {
    return preparer.getDbOption( option ).length();
  } //getOptionStringSize

  abstract Expr cloneSelf( JrConnection conn ) throws ULjException;

  static Expr cloneExpr( JrConnection conn, Expr expr ) throws ULjException
  {
    Expr result = null;
    if( expr != null )
      result = expr.cloneSelf( conn );
    return result;
  } //cloneExpr

  /**
   * Returns the NUMERIC domain of the remainder when dividing two values.
   */
  static final JrDomain getRemainderDomain( JrDomain leftDom, JrDomain rightDom ) throws ULjException
  {
    int precision = rightDom.getPrecision();
    int scale = rightDom.getScale();

    int left = leftDom.getScale();

    if( scale < left )
    {
      precision += left - scale;
      scale = left;
      if( precision > 127 )
        precision = 127;
    }
    return JrDomain.makeDomain( 3, precision, scale );
  } //getRemainderDomain

  /**
   * Returns the numeric domain associated with this constant.
   */
  final JrDomain getNumericDomain( Preparer prep ) throws ULjException
  {
    JrDomain result = getNumericDomain( prep, _domain );
    if( _domain == JrDomain.NULL )
      setNullConstantDomain( prep, result );
    return result;
  } //getNumericDomain

  /**
   * Helper routine returns the NUMERIC domain necessary to hold the result of an operation
   * on the domain passed in.
   */
  static final JrDomain getNumericDomain( Preparer prep, JrDomain dom )
    throws ULjException
  {
    JrDomain result = null;

    switch ( dom.getType() )
    {
    case 0:
      result = JrDomain.makeDomain( 3, 1 );
      break;
    case 1:
    case 22:
      result = JrDomain.makeDomain( 3, 5 );
      break;
    case 2:
    case 21:
      result = JrDomain.makeDomain( 3, 10 );
      break;
    case 3:
      result = dom;
      break;
    case 4:
    case 5:
    case 9:
      // use the default precision and scale
      result = JrDomain.makeDomain( 3, prep.getDefaultPrecision(), prep.getDefaultScale() );
      break;
    case 6:
    case 20:
    case 23:
      result = JrDomain.makeDomain( 3, 20 );
      break;
    case 19:
      result = JrDomain.makeDomain( 3, 3 );
      break;
    case 24:
      result = JrDomain.makeDomain( 3, 1 );
      break;
    default:
      JrException.throwConvErrException( dom.getType(), 3 );
      break;
    }
    return result;
  }  //JrDomain getNumericDomain


  final static byte TRUE = 1;
  final static byte UNKNOWN = 0;
  final static byte FALSE = -1;
  //The false flag is achieved by setting _is_true to false and leaving _is_null false.

  protected boolean _is_true;
  protected boolean _is_null;
  protected boolean _aggregate;
  protected void propogateFlags()
  {
  }

  /**
   * Copy the null, truth and aggregate flags from a sub-expression.
   */
  protected final void propogateFlags( Expr subExpr )
  {
    _is_null = subExpr._is_null;
    _is_true = subExpr._is_true;
    _aggregate = subExpr._aggregate;
  } // propogateFlags

  protected JrDomain _domain;
  protected short _error_offset;

/////////////////////////////////////////////////////////////////////////////
// TREE ITERABLE support
/////////////////////////////////////////////////////////////////////////////

  public TreeIterable traverseChildFirst( TreeIterable parent )
  {
    return null;
  } //traverseChildFirst
  public TreeIterable traverseChildReset( TreeIterable child )
  {
    return null;
  } //traverseChildReset
  public TreeIterable traverseChildNext( TreeIterable cur )
  {
    return null;
  } //traverseChildNext

} //Expr
