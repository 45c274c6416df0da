package com.welredex.ultralitej16.implementation;

// Visit every Dfo twice, depth-first.

final class DfoIterTwice extends DfoIter {

    // Constructor

    DfoIterTwice( Dfo tree ){
        super( tree );
        _visit_twice = true;
    }
}
