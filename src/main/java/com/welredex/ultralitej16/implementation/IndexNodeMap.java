/*
 * Maps page ids, boxed as Integer keys, to cached B-tree nodes in a HashMap created with an
 * initial capacity of 1024. get, put and remove wrap that map, and clearForTable drops every node
 * whose page the page table assigns to the given table.
 */
package com.welredex.ultralitej16.implementation;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Map from page id to B-tree node.
 */
final class IndexNodeMap
{
  protected HashMap<Integer,PsIndex.BTNodePs> _node_map;

  IndexNodeMap()
  {
    _node_map = new HashMap<Integer,PsIndex.BTNodePs>( 1024 );
  }

  final void clear()
  {
    _node_map.clear();
    _node_map = null;
  }

  void clearForTable( PsTable table )
  {
    short table_number = (short)table.getTableId();
    PsPersist persistence = (PsPersist) table.getPersistence();
    Collection<PsIndex.BTNodePs> values = _node_map.values();
    Iterator<PsIndex.BTNodePs> it = values.iterator();
    // Removes entries through the iterator, which allows deletion while the values view is being
    // walked.
    while( it.hasNext() )
    {
      PsIndex.BTNodePs node = it.next();
      int page_id = node.getPageID();
      if( persistence.getPageTable().getTableNumber( page_id ) == table_number )
        it.remove();
    }
  }

  final PsIndex.BTNodePs get( int p_id )
  {
      Integer key = new Integer( p_id );
      return _node_map.get( key );
  }

  final void put( int p_id, PsIndex.BTNodePs node )
  {
      Integer key = new Integer( p_id );
      _node_map.put( key, node );
  }

  void remove( int p_id )
  {
      Integer key = new Integer( p_id );
      _node_map.remove( key );
  }
}
