package com.welredex.ultralitej16.implementation;

final class ExprIterTopDown extends ExprIter {

	private boolean _skip_children;

	ExprIterTopDown(Expr root) {
		super(root);
		_visit_twice = true;
	}

	Expr next() {
		// Just skip visiting the children.
		if (_skip_children) {
			_visiting_down = false;
			_skip_children = false;
		}
		Expr node;
		// Just skip the return to the parent node.
		do {
			node = super.next();
		} while (node != null && !_visiting_down);
		return node;
	}

	void skipChildren() {
		_skip_children = true;
	}

}
