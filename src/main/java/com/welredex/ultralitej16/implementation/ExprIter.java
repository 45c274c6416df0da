/*
 * Casts the generic tree iterator's root and visited nodes to Expr for walks over expression
 * trees.
 */
package com.welredex.ultralitej16.implementation;

class ExprIter extends TreeIterator {
    
    ExprIter(Expr root) {
        super(root);
    }
    
    Expr getRoot() {
        return (Expr)_root;
    }
    
    Expr next() {
        return (Expr)super.nextObject();
    }
}
