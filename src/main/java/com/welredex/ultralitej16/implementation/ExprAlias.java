/*
 * Names a select-list entry by its alias; the aliased expression is the left side of the stored
 * list node.
 */
package com.welredex.ultralitej16.implementation;

final class ExprAlias extends ExprName
{
  private ExprList _select;

  ExprAlias( short errorOffset, String alias, ExprList select )
  {
    super( errorOffset, alias );

    _select = select;

  } //ExprAlias

  Expr getAliasedExpr()
  {
    return _select.getLeft();
  } //getAliasedExpr

  ExprList getSelectList()
  {
    return _select;
  } //getSelectList

} //ExprAlias
