/*
 * Evaluates a sub-query used as a single value: analysis requires exactly one select column and
 * takes its domain, generate creates the value holder, and evaluate fetches the first row, copying
 * its first column, or NULL when there is none. generate must run before evaluate, which writes
 * into that holder.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprAtomicSelect extends ExprSubQueryRef
{
  ExprAtomicSelect( DfoSubQuery sub )
  {
    super( sub, 0, (short)0 );
    short offset = sub.getSelectStarOffset();
    // Without a select-star offset, errors point at the select list.
    if( offset == 0 )
    {
      ExprList select = sub.getSelect();
      if( select != null )
        offset = select.getErrorOffset();
    }
    _error_offset = offset;
  } //ExprAtomicSelect

  final Expr analyze( Preparer prep ) throws ULjException
  {
    prep.checkSemanticsSubquery( _subquery );
    ExprList select = _subquery.getSelect();
    // The result is a single value, so exactly one select column is allowed.
    if( select == null || select.getRightList() != null )
      JrException.throwException( -151, this );
    _domain = select.getDomain();
    return super.analyze( prep );
  } //analyze

  final void evaluate( PrepStmtBase prep ) throws ULjException
  {
    DfoSubQuery sub = _subquery;
    sub.prepare( prep, (byte)1 );
    try
    {
      if( sub.fetch( prep, (byte)1 ) == 0 )
      {
        // get first column
        ExprList select = sub.getSelect();
        _value.setInternal( select.getValue() );

        if( _value.isNull() )   setNull();
        else                    setNotNull();

        // make sure there is only ONE row
        if( sub.fetch( prep, (byte)1 ) != 1 )
          JrException.throwException( -186, this );
      }
      else
      {
        // if no rows return NULL
        _value.setNull();
        setNull();
      }
    } //try
    finally
    {
      // Completes the sub-query even when a fetch or the one-row check throws.
      sub.complete( prep );
    } //finally
  } //evaluate

  void generate( Preparer prep ) throws ULjException
  {
    _value = generateValue();
  } //generate

  final JrValue getValue()
  {
    return _value;
  } //getValue

  private JrValue _value;

} //ExprAtomicSelect
