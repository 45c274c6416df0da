package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * This class represents a name that should evaluate to a column reference.
 */
class ExprName extends Expr {

    /**
     * The name.
     */
    private String _name;

    /**
     * If the argument of an aggregate function is '*', this is true.
     */
    private boolean _star_argument;

    ExprName(short errOffset, String name) {
        super(errOffset);
        _name = name;
    }

    ExprName(Lexer lex, ParseResult name) {
        super(name.getTokenOffset());
        _name = lex.getString(name);
    }

    final Expr analyze(Preparer prep) {
        return this;
    }

    final Expr checkForColumnReference(Preparer prep) throws ULjException {
        // Replace this name with a column reference created from it.
        return prep.createColumnReference(null, this, this);
    }

    final Expr cloneSelf(JrConnection connection) {
        return new ExprName(getErrorOffset(), _name);
    }

    final void evaluate(PrepStmtBase stmt) {
        // Don't try to (re)evaluate
    }

    final String getName() {
        return _name;
    }

    final JrValue getValue() {
        return null;
    }

    final boolean hasStarArgument() {
        return _star_argument;
    }

    final boolean matches(Expr arg) {
        return false;
    }

    final void removeStarArgument() {
        _star_argument = false;
    }

    final void setStarArgument() {
        _star_argument = true;
    }
    
}
