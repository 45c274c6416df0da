/*
 * The calls a TreeIterator makes on a node to step through its children, given the parent context
 * that the iterator carries.
 */
package com.welredex.ultralitej16.implementation;

/**
   Interface for tree nodes that a TreeIterator can walk through.
*/
interface TreeIterable
{
    TreeIterable traverseChildFirst( TreeIterable parent );
    TreeIterable traverseChildReset( TreeIterable parent );
    TreeIterable traverseChildNext( TreeIterable current );
}
