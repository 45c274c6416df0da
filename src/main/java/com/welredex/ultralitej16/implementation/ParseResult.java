/*
 * Holds the value of one parser production: an object (an array of elements, an expression, a dfo,
 * a domain or a clause), an integer, or a token or operator code. A token or operator carries its
 * source offset and length and a flag asking for NOT to be applied. Most assign variants replace
 * the object and reset offset, length and the NOT flag, while the append variants add to the
 * current array, creating it when absent. Getters cast _object unchecked, so a caller must read
 * with the getter matching the last assign or get a ClassCastException.
 */
package com.welredex.ultralitej16.implementation;

final class ParseResult {

  private Object _object ;
  private short _token    ;
      private int    _integer ;
  private short _token_offset ;
  private short _token_length ;
  private boolean    _apply_not  ;

  /**
   * Starts a fresh array holding one column, dropping any previous object.
   */
  void assign( IndexColumn col )                {
    _object = new JrArray();
    ((JrArray)_object).append( col );

    _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }

  /**
   * Unlike append(CreateElement), this leaves token offset, length and the NOT flag as they were.
   */
  void append( IndexColumn col_ )                {
      if( _object == null ) {
            _object = new JrArray();
        }
      ((JrArray)_object).append( col_ );
  }

  void assign( AlterPubClause clause_) {
    _object = clause_;

    _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }

  void assign( AlterTableBase alter_ ){
    _object = alter_;

    _token_offset = _token_length = 0;
    _apply_not  = false;
  }

  void assign( CreateElement element ) {

    _object = new JrArray();
    ((JrArray)_object).append( element );

    _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }

  void append( CreateElement element ) {

        if( _object == null ) {
            _object = new JrArray();
        }
    ((JrArray)_object).append( element );

    _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }

  /**
   * Reuses an existing array by clearing it rather than allocating, so _object must be null or a
   * JrArray here.
   */
  void assign( ColumnModifier cm ){

        if( _object == null ) {
            _object = new JrArray();
        }
        ((JrArray)_object).clear();
        ((JrArray)_object).append( cm );

        _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }

    void append( ColumnModifier cm ){
      if( _object == null ) {
        _object = new JrArray();
      }
      ((JrArray)_object).append( cm );
    }


    void assign( Dfo dfo_ ) {

        _object = dfo_;

        _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }
  void assign( JrDomain dom_ ) {

        _object = dom_;

        _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }
  void assign( Expr expr_ ) {

        _object = expr_;

        _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }
  /**
   * Leaves _object untouched, so isNull afterwards depends on what was stored before.
   */
  void assign( int i_ ) {

        _integer = i_;

        _token_offset = _token_length =    0 ;
    _apply_not  =    false ;
  }

    void assign( Parser.UnionArray union ) {
        _object = union;

        _token_offset = _token_length =    0 ;
        _apply_not  =    false ;
    }
  /**
   * Copies every field except _integer, so an integer result is not carried over.
   */
  void assign( ParseResult pr ) {

            _object = pr._object;
            _token = pr._token    ;
            _token_offset = pr._token_offset ;
            _token_length = pr._token_length ;
            _apply_not  =     pr._apply_not  ;
  }

  /**
   * Records a token by position and clears _object, so isNull is false only through a nonzero
   * length.
   */
  void assign( short tok_, short tok_start_,
     short tok_len_ ) {
        _token = tok_    ;
        _token_offset = tok_start_ ;
        _token_length = tok_len_ ;

        _object = null;
        _apply_not  =    false ;
  }

  /**
   * Sets only the object; the token fields keep their previous values.
   */
  void assign( JrArray reg ) {
            _object = reg;
  }

  /**
   * Operators get length 0 and no object, so an operator result reports isNull as true.
   */
  void assignOperator(short op_,     short tok_start_) {

        _token = op_    ;
        _token_offset = tok_start_ ;
    _apply_not  =    false ;

        _object = null;
        _token_length = 0;
  }
  void assignOperator(short op_,    ParseResult lhs_) {

        assignOperator( op_, lhs_.getTokenOffset() );
  }

  /**
   * Same as assignOperator, but sets the NOT flag that getOperatorApplyNot exposes.
   */
  void assignOperatorApplyNot(short op_,    short tok_start_ ) {
        _token = op_;
        _token_offset = tok_start_ ;

        _apply_not  =     true ;
        _token_length = 0;
        _object = null;
  }

  void assignOperatorApplyNot(short op_,     ParseResult lhs_) {
        assignOperatorApplyNot(op_, (lhs_.getTokenOffset())    );
  }

  void clear() {
    _object = null    ;
    _token_offset = 0;
    _token_length = 0;
    _apply_not  =     false ;
  }

    AlterPubClause getAlterPubClause() {
        return (AlterPubClause)_object;
    }

    AlterTableBase getAlterTable() {
        return (AlterTableBase)_object;
    }

    JrArray getArray() {
      return (JrArray)_object;
  }
  Dfo getDfo() {
      return (Dfo)_object;
  }

    JrArray getIndexColumns() {
        return (JrArray)_object;
    }
  JrArray getCreateElements() {
      return (JrArray)_object;
  }
    JrArray getColumnModifiers() {
        return (JrArray)_object;
    }
    JrDomain getDomain() {
    return (JrDomain)_object;
  }
  Expr getExpr() {
    return (Expr)_object;
  }
  int getInteger() {
    return _integer;
  }
  short getOperator() {
    return _token    ;
  }
  boolean getOperatorApplyNot() {
    return _apply_not;
  }

  short getTokenLength() {
    return _token_length;
  }
  short getTokenOffset() {
    return _token_offset;
  }
  Parser.UnionArray getUnionArray(){
      return (Parser.UnionArray)_object;
  }
  /**
   * True only with no object and a zero-length token; an integer alone does not count.
   */
  boolean isNull() {

    return _object == null && _token_length == 0;
  }
  /**
   * Names the last element of the current array, which must be a TableConstraint.
   */
  void setConstraintName( String name_ ) {

    TableConstraint constraint = (TableConstraint)
                                 ((JrArray)_object).elementAt( ((JrArray)_object).count() - 1);
    constraint.setName( name_ );
  }
}
