package com.welredex.ultralitej16.implementation;

final class ExprIterBottomUp extends ExprIter {

	ExprIterBottomUp(Expr root) {
		super(root);
		// Skip the first visit to each subexpression.
		skipFirstVisits();
	}

}
