package com.welredex.ultralitej16.implementation;

// The most basic Dfo iterator.
// Visit every Dfo exactly once, depth-first from the top down.

class DfoIter extends TreeIterator {
   // Constructor

   DfoIter( Dfo tree ){ super(tree); }

   // Get the parent of the item just returned

   Dfo getParent() {return (Dfo)_parent;}

   // Get the root of the tree we are iterating over

   Dfo getRoot() {return (Dfo)_root;}

   // Return the next node of the traversal.

   Dfo next() {
       return (Dfo) super.nextObject();
   }
}
