/*
 * Base for plan nodes that wrap exactly one child node and, by default, pass each execution step
 * straight to it. The prepare, fetch, restart and complete methods each forward to the child and
 * store the returned state in _state, so this node reports whatever its child reports unless a
 * subclass overrides that step. The traversal hooks swap the child reference in place, which lets
 * a tree walker descend through the node and later put the original link back.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * internal class DfoSingleChild
 *
 * defines base class containing common properties for
 * all DFOs with single children.
 *
 * @see Dfo
 **/
abstract class DfoSingleChild extends Dfo {

   //-------------------------------------------------------
   // Class members
   //-------------------------------------------------------

   protected Dfo   _child;


   //-------------------------------------------------------
   // Constructors/Initializers
   //-------------------------------------------------------

   /**
    * Default constructor
    */
   DfoSingleChild() {}

   /**
    * DfoSingleChild constructor
    * @param child a Dfo.
    * @see Dfo
    */
   DfoSingleChild( final Dfo child )
   {
      // Uses the child's error offset, so errors raised at this node point at the same SQL token
      // as the child.
      this( child, child.getErrorOffset() );
   }

   /**
    * DfoSingleChild constructor
    * @param child a Dfo.
    * @param error_offset the offset of some important token in the sql string
    * @see Dfo
    */
   DfoSingleChild( final Dfo child, final short error_offset )
   {
      super( error_offset );
      _child = child;
   }


   //-------------------------------------------------------
   // Public Interface
   //-------------------------------------------------------

   final void createPlan( StringBuffer buf, String title )
   {
      appendToPlan( buf, title );
      buf.append( '(' );
      // The child's plan is nested inside the parentheses, so a chain of single-child nodes prints
      // as title(title(...)).
      _child.createPlan( buf );
      buf.append( ')' );
   }

   /**
    * returns the child dfo
    *
    * @return Dfo the child dfo
    */
   final Dfo getChild()
   {
      return _child;
   }

   void makeRowNull( PrepStmtBase stmt_base ) throws ULjException
   {
      _child.makeRowNull( stmt_base );
      // The state is set to 0 only after the child has nulled its row, which is the same value a
      // table scan sets when it nulls its row.
      _state = 0;
   }

   /**
    * sets the child dfo.
    *
    * @param child the child dfo
    */
   final void setChild( Dfo child )
   {
      _child = child;
   }


   //-------------------------------------------------------
   // Package Interface
   //-------------------------------------------------------

   byte complete( PrepStmtBase stmt_base ) throws ULjException
   {
      // The child's state becomes this node's state, so completion results pass up the chain
      // unchanged.
      _state = _child.complete( stmt_base );
      return _state;
   }

   byte fetch( PrepStmtBase stmt_base, byte direction )
      throws ULjException
   {
      _state = _child.fetch( stmt_base, direction );
      return _state;
   }

   byte prepare( PrepStmtBase stmt_base, byte direction )
      throws ULjException
   {
      _state = _child.prepare( stmt_base, direction );
      return _state;
   }

   byte restart( PrepStmtBase stmt_base, byte direction )
      throws ULjException
   {
      _state = _child.restart( stmt_base, direction );
      return _state;
   }

   public final TreeIterable traverseChildFirst( TreeIterable node )
   {
      TreeIterable old_node = _child;

      // With a null child nothing is stored and null is returned, so the caller gets null instead
      // of a node to descend into.
      if ( old_node != null ) {
         _child = (Dfo)node;
      }

      return old_node;
   }

   public final TreeIterable traverseChildReset( TreeIterable node )
   {
      TreeIterable old_node = _child;

      // Unlike traverseChildFirst, the child is overwritten even when the old one is null, so the
      // link saved before descending can always be restored.
      _child = (Dfo)node;

      return old_node;
   }

}
