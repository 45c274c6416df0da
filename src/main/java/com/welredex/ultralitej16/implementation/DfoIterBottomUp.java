package com.welredex.ultralitej16.implementation;

// Visit every Dfo exactly once, depth first from the bottom up.

final class DfoIterBottomUp extends DfoIter {
    DfoIterBottomUp( Dfo tree ) {
        super( tree );
        skipFirstVisits();
    }

    void reset(TreeIterable tree) {
		super.reset(tree);
		skipFirstVisits();
	}
}
