/*
 * Walks a Dfo or Expr tree bottom up and hands each node to visit. It stops at the first node for
 * which visit, or the node's own traverseAll, returns true. The result says whether such a node
 * was found, and a null root gives false; subclasses override the visit methods.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/** Traverse an entire Dfo or Expr tree. */
class TraverseAll {
    boolean visitAll( Dfo follow ) throws ULjException
    {
        boolean return_value = false;
        if( follow == null ) {
            return return_value;
        }
        DfoIterBottomUp iter_bu = new DfoIterBottomUp( follow );
        try {
            while( true ) {
                Dfo clause = iter_bu.next();
                if( clause == null ) {
                    break;
                }
                // visit runs first. Only when it returns false does the node traverse its own
                // contents with this same visitor.
                if( visit( clause ) || clause.traverseAll( this ) ) {
                    return_value = true;
                    break;
                }
            }
        } finally {
            // Finishes the iterator on every exit, including an early stop or an exception.
            iter_bu.complete();
        }
        return return_value;
    }

    boolean visitAll( Expr expr ) throws ULjException
    {
        boolean return_value = false;
        if( expr == null ) {
            return return_value;
        }
        ExprIterBottomUp iter = new ExprIterBottomUp( expr );
        try {
            while( true ) {
                Expr expr_t= iter.next();
                if( expr_t == null ) {
                    break;
                }
                if( visit( expr_t ) || expr_t.traverseAll( this ) ) {
                    return_value = true;
                    break;
                }
            }
        } finally {
            // Same cleanup as in the Dfo walk, so the Expr iterator is finished on every exit.
            iter.complete();
        }
        return return_value;
    }

    boolean visit( Dfo follow ) throws ULjException
    {
        // Does nothing. Subclasses override this.
        return false;
    }

    boolean visit( Expr follow ) throws ULjException
    {
        // Does nothing. Subclasses override this.
        return false;
    }
}
