package com.welredex.ultralitej16.implementation;

// Shallow iteration, bottom up; the shallow mode only takes
// effect once the iterator is reset.

final class DfoIterBottomUpShallow extends DfoIter {
    DfoIterBottomUpShallow( Dfo tree ) {
        super( tree );
    }

    void reset(TreeIterable tree) {
		_shallow = true;
		super.reset(tree);
		skipFirstVisits();
	}
}
