/*
 * Walks a tree of TreeIterable nodes that have no parent links: the iterator itself keeps the
 * current node and its parent, and asks nodes for their children. Each step either goes down to a
 * first child or, on the way up, moves to the next sibling or climbs to the parent; _visiting_down
 * records which direction the walk is in. nextObject returns the root on its first call. After
 * that it returns every arrival when _visit_twice is set, or only the upward visits otherwise,
 * which puts children before their parents. Nothing here sets _visit_twice or _shallow, so both
 * start false.
 */
package com.welredex.ultralitej16.implementation;

/**
   Base class for DfoIterator and ExprIterator.
*/
class TreeIterator {
   /**
      Constructor.
   */
    TreeIterator( TreeIterable root )
    {
        reset( root );
    }
    
   /**
      Run the iterator until there are no more objects to visit.
   */
    final void complete()
    {
        // _current becomes null only after the walk climbs above the root, so this loop drains
        // every remaining node.
        while( _current != null ) {
            nextObject();
        }
    }
    
   /**
      Restart the iteration at a new root.
   */
    void reset( TreeIterable new_root )
    {
        _root = new_root;
        _current = new_root;
        // The next call to nextObject returns this root itself without moving.
        _first_time = true;
        _visiting_down = true;
    }
    
   /**
      Get the next object the iterator visits, returning the newly visited object.
      Returns null when there are no more objects being traversed.
   */
    TreeIterable nextObject()
    {
        TreeIterable return_value = _current;
        // Stops moving once both _current and _parent are null, so later calls keep returning
        // null.
        if( return_value != null || _parent != null ) {
            if( _first_time ) _first_time = false;
            else {
                return_value = traverseNext();
                // Example: after the first call, with _visit_twice false, a root R with leaf
                // children A and B yields A, then B, then R, then null.
                if( ! _visit_twice ) return_value = skipFirstVisits();
            }
        }
        return return_value;
    }
    
   /**
      Replace the current object in the iterator with another.
      <p>
      Note that the replace does not change the parent of the current that is being traversed,
      so the new object needs to have the same parent as the original current.
   */
    final void replace( TreeIterable new_current )
    {
        if( _root == _current ) _root = new_current;
        _current = new_current;
        // Marks the replacement as already visited on the way down, so the next step moves to a
        // sibling or the parent and never into the replacement's children.
        _visiting_down = false;
    }

   /**
      Returns the object that initially starts the traversal
    */
    final TreeIterable getRootObject()
    {
        return _root;
    }

   /**
      The object the iterator is currently on.
    */
    protected TreeIterable _current;
    
   /**
      The parent of the _current object.
    */
    protected TreeIterable _parent;

   /**
      Set to the root when reset() was called.
    */
    protected TreeIterable _root;

   /**
      True if not iterating yet, but the current node needs to be visited.
    */
    protected boolean _first_time;

   /**
      True if nodes are returned on the way down the tree as well as on the way up.
   */
    protected boolean _visit_twice;
    
   /**
      True if the iterator has just reached _current and its children are still to be traversed.
    */
    protected boolean _visiting_down;
    
   /**
      True if sub-query and union nodes below the root are not descended into.
    */
    protected boolean _shallow;
    
   /**
      Skip the visits made on the way down the tree.
   */
    final TreeIterable skipFirstVisits()
    {
        TreeIterable return_value = _current;
        while( return_value != null && _visiting_down ) return_value = traverseNext();
        return return_value;
    }

   /**
      Get the next object when traversing the tree top down.
   */
    private final TreeIterable traverseNext()
    {
        if( _visiting_down ) {
            _visiting_down = false;
            // In shallow mode, sub-query and union nodes are not entered unless they have no
            // parent, so the root is always entered.
            if( ! _shallow || ! (_current instanceof DfoSubQuery
                              || _current instanceof DfoUnionAll
                              || _current instanceof DfoTempTableUnionDistinct) || _parent == null )
            {
                // If there is no child, _visiting_down stays false and the same node is returned
                // again as its upward visit.
                TreeIterable current_t = _current.traverseChildFirst( _parent );
                if( current_t != null ) {
                    _parent = _current;
                    _current = current_t;
                    _visiting_down = true;
                }
            }
        } else {  // Visiting up the tree.
            TreeIterable current_t = null;
            TreeIterable parent_t = null;
            if( _parent != null ) {
                // The node returned by traverseChildReset is passed to traverseChildNext, and it
                // becomes the new _parent if there is no next sibling.
                parent_t = _parent.traverseChildReset( _current );
                current_t = _parent.traverseChildNext( parent_t );
            }
            if( current_t == null ) {
                // No sibling is left, so the walk climbs to the parent. At the root this sets
                // _current to null and ends the walk.
                _current = _parent;
                _parent = parent_t;
            } else {
                _current = current_t;
                _visiting_down = true;
            }
        }
        return _current;
    }

   /**
      True if the iterator is visiting a node for the first time.
   */
    boolean visitingDown() { return _visiting_down; }
}
