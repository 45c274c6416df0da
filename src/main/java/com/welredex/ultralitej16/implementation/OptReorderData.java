/*
 * Picks a join order for a query's base scans by cost, then rewrites the operator tree to follow
 * it. build collects every table scan and dummy bottom up into _dfo, and every filter and join
 * predicate into a list, each tagged with a visible region number that changes around left outer
 * joins. computeOrder then greedily gives each collected node an order number. It costs a scan by
 * the best index bounds its region's predicates allow once the already placed nodes are known,
 * with one step of lookahead when no cheap choice exists. reorderDfos finally walks the tree again
 * and hands those orders to OptLocalData to rebuild each inner join region; it reads the orders
 * computeOrder wrote, so the three must run in that sequence.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class OptReorderData {

  /**
   * Predicates form a singly linked list, newest first, because appendPredicate prepends.
   */
  static class OptPredicate {
    protected OptPredicate _next;
    protected Expr          _predicate;
    private int             _visible_region;

    OptPredicate( OptPredicate next_, Expr pred_, int visible_region_ ) {
      _next = next_;
      _predicate = pred_;
      _visible_region = visible_region_;
    }
  }

  /**
   * One collected scan or dummy; its _order stays UNDEFINED_ORDER until computeOrder places it.
   */
  private static class OptDfo {
    private static final int UNDEFINED_ORDER = 0xff;
    private Dfo _dfo;
    private int _visible_region;
    private int _initial_cost;
    private int _order;

    OptDfo( Dfo dfo_, int visible_region_ ) {
      _dfo = dfo_;
      _visible_region = visible_region_;
      _order = UNDEFINED_ORDER;
      _initial_cost = 0xfffffff;
    }
  }

  private OptDfo[]      _dfo;
  private int           _dfo_count;
  protected OptPredicate _predicates;
  private Dfo           _root;
  private Preparer      _preparer;
  private int            _visible_region;
  private int            _visible_region_next;
  protected boolean    _too_many_dfos;
  protected boolean     _has_inner_join;
  protected boolean     _disable_optimization;
  private int            _best_cost;
  private int            _temp_cost;
  private BindInfo      _bind_info;

  /**
   * Costs are relative scores where lower is better; MAX_COST marks a node or index that could not
   * be costed. COST_CMP_NO_INDEX also serves as the threshold below which computeOrder accepts a
   * pick without lookahead.
   */
  private static final int MAX_COST = 0xfffffff;
  private static final int COST_TABLE_SCAN = 100;
  private static final int COST_CMP_NO_INDEX  = 80;
  private static final int COST_BEST_REDUCTION = 70;
  private static final int COST_ONE_FENCE_POST = 67;
  private static final int COST_TWO_FENCE_POSTS = 45;
  private static final int COST_LIKE_INDEX = 45;
  private static final int COST_PART_IDX_EQUALS = 40;
  private static final int COST_FULL_IDX_EQUALS = 30;
  private static final int COST_EQUI_SCAN = 5;

  OptReorderData( Preparer pre_, Dfo dfo_ ){
    _dfo = new OptDfo[32];
    _preparer = pre_;
    _root = dfo_;
  }

  /**
   * Only 32 nodes are recorded; further ones are dropped, and only _too_many_dfos reports it.
   */
  private void appendDfo( Dfo dfo_ ) throws ULjException{

    if( _dfo_count >= 32 ) {
      _too_many_dfos = true;
    } else {
      _dfo[_dfo_count] = new OptDfo( dfo_, _visible_region );
      ++_dfo_count;
    }
  }

  private void appendPredicate( Expr p ) throws ULjException{

    if( p != null ) {
      _predicates = new OptPredicate( _predicates, p, _visible_region );
    }
  }

  void build() throws ULjException{

    buildDfos();
    buildPredicates();

  }

  /**
   * Only filters and joins contribute predicates, and every DfoJoin seen sets _has_inner_join. The
   * region number is adjusted the same way as in buildDfos, which matters because costOfLeafNode
   * compares region numbers from the two passes.
   */
  private void buildPredicates() throws ULjException{

    Expr p = null;
    DfoIter iter = new DfoIter( _root );

    while(true) {
      Dfo dfo = iter.next();

      if( dfo == null ) {
        break;
      }
      p = null;
      if( dfo instanceof DfoFilter ) {
        p = ((DfoFilter)dfo).getPredicate();
      } else if( dfo instanceof DfoJoin ) {
        p = ((DfoJoin)dfo).getPredicate();
        _has_inner_join = true;
      } else if (dfo instanceof DfoSubQuery) {
        ;
      } else if( dfo instanceof DfoTableScan ) {
        ;
      } else if( dfo instanceof DfoDummy ) {
        ;
      } else if( dfo instanceof DfoGroupBySingle ) {
        ;
      } else if( dfo instanceof DfoCountStar ) {
        ;
      } else if( dfo instanceof DfoUnionAll ) {
        ;
      } else if( dfo instanceof  DfoTempTableBase ) {
        ;
      } else if( dfo instanceof DfoRowLimit ) {
      }

      if( p != null ) {
        appendPredicate( p );
      }
      if( dfo instanceof DfoLeftOuterJoin ) {
        --_visible_region;
      }
      Dfo parent = iter.getParent();

      if( parent != null && parent instanceof DfoLeftOuterJoin ) {
        ++_visible_region;
      }
    }
  }

  /**
   * Visits bottom up and stops at the first group-by, temp table, subquery or child of a
   * union-all, so only nodes visited before such a node are collected. Nodes are appended in
   * visiting order, and reorderDfos relies on this when it indexes _dfo by counting scans and
   * dummies in its own bottom-up walk.
   */
  void buildDfos() throws ULjException{
    DfoIter iter = new DfoIterBottomUp( _root );

    while( true ) {
      Dfo dfo = iter.next();
      if( dfo == null ) {
        return;
      }

      if( dfo instanceof DfoGroupBySingle ) {
        break;
      } else if( dfo instanceof DfoTempTableBase ) {
        break;
      } else if( iter.getParent() instanceof DfoUnionAll ) {
        break;
      } else if( dfo instanceof DfoSubQuery ) {
        break;
      } else if( dfo instanceof DfoTableScan ) {
        appendDfo( dfo);
      } else if( dfo instanceof DfoDummy ) {
        appendDfo( dfo );
      } else if( dfo instanceof DfoDistinct ) {
        ;
      } else if( dfo instanceof DfoJoin ) {
        ;
      } else if( dfo instanceof DfoSubQuery ) {
        ;
      } else if( dfo instanceof DfoFilter ) {
        ;
      } else if( dfo instanceof DfoRowLimit ) {
        ;
      } else if( dfo instanceof DfoCountStar ) {
        ;
      } else if( dfo instanceof DfoUnionAll ) {
        ;
      } else if( dfo instanceof DfoGroupBySingle ) {
        ;
      }
      if( dfo instanceof DfoLeftOuterJoin ) {
        --_visible_region;
      }
      Dfo parent = iter.getParent();
      if( parent != null && parent instanceof DfoLeftOuterJoin ) {
        ++_visible_region;
      }
    }
    iter.complete();
  }

  /**
   * Method computeCost estimates the cost of executing the dfo at the
   * specified index in the table.
   * @param dfoInx index of the dfo
   * @param bounds_stack dfos already placed in the order
   * @return the estimated cost
   * @throws ULjException
   */
  private int computeCost( int dfoInx, JrArray bounds_stack ) throws ULjException{
    // Only dummies and table scans get a real estimate, with a dummy costing 1; every other kind
    // keeps MAX_COST, and _dfo holds only those two kinds.
    Dfo dfo = _dfo[dfoInx]._dfo;
    int cost = MAX_COST;

    if( dfo instanceof DfoDummy ) {
      cost = 1;
    } else if( dfo instanceof DfoTableScan ) {
      cost = costOfLeafNode( dfoInx, bounds_stack );
    } else if( dfo instanceof DfoFilter ) {
    } else if( dfo instanceof DfoGroupBySingle ) {
    } else if( dfo instanceof DfoDistinct ) {
    } else if( dfo instanceof DfoJoin ) {
    } else if( dfo instanceof DfoSubQuery ) {
    } else if( dfo instanceof DfoRowLimit ) {
    } else if( dfo instanceof DfoCountStar ) {
    } else if( dfo instanceof DfoUnionAll ) {
    }
    return cost;
  }

  /**
   * Costs every collected node but picks only among unplaced ones, and the strict comparison makes
   * the lowest index win a tie. If nothing unplaced costs less than MAX_COST, it returns
   * _dfo_count, which is not a valid node. The minimum is left in _best_cost for computeOrder.
   */
  int findBestDfo(
  JrArray bounds_stack
  ) throws ULjException{


    int i = _dfo_count;
    int min_cost = MAX_COST;
    int best_dfo = i;          // an invalid dfo number
    for( i = 0; i < _dfo_count; ++i ) {
      OptDfo odfo = _dfo[i];
      int cost = computeCost( i, bounds_stack );

      if( odfo._order == OptDfo.UNDEFINED_ORDER && cost < min_cost ) {
        min_cost = cost;
        best_dfo = i;
      }
    }
    _best_cost = min_cost;
    return best_dfo;
  }

  /**
   * Fills order slots 0, 1, and so on one at a time, pushing each placed node onto bounds_stack so
   * that later scans can be bound against it.
   */
  void computeOrder() throws ULjException{

    JrArray bounds_stack = new JrArray();

    for( int order = 0; _dfo_count > order; ++order ) {
      int best_dfo = findBestDfo(bounds_stack);

      // A pick costing below 80, or the last remaining node, is taken as is. Otherwise each
      // unplaced candidate is placed tentatively, and the cheapest next pick it allows decides.
      // Example: if A and B each cost 100 alone, and placing A lets B use an index at 30 while
      // placing B leaves A at 80, then A is chosen.
      if( _best_cost < COST_CMP_NO_INDEX || _dfo_count - order <= 1 ) {
      } else {
        // examine the next tier
        int min_cost = MAX_COST;

        for( int i = 0; i < _dfo_count; ++i ) {
          OptDfo odfo = _dfo[i];

          if( odfo._order != OptDfo.UNDEFINED_ORDER ) {
            continue;
          }
          // The tentative placement hides the candidate from findBestDfo and makes it bindable;
          // both are undone after the probe. The probe also overwrites _best_cost.
          odfo._order = order;
          bounds_stack.append( odfo._dfo );
          findBestDfo( bounds_stack );
          if( _best_cost < min_cost ) {
            min_cost = _best_cost;
            best_dfo = i;
          }
          bounds_stack.pop();
          odfo._order = OptDfo.UNDEFINED_ORDER;
        }
      }
      _dfo[ best_dfo]._order = order;
      bounds_stack.append(_dfo[best_dfo]._dfo);
    }
  }

  /**
   * Rates one index against the merged bounds, walking the index's columns in order while each has
   * an equality bound; i ends at the first column without one. The bounds are scanned from last to
   * first. A matching bound whose upper and lower are
   * different references clears is_equal and stops the scan, and a LIKE bound on column 0 also
   * stops it. An equality keeps scanning, so without a stop, bound ends as the earliest matching
   * entry.
   */
  private int costOfIndex( JrIndex index_, IndexBounds bounds_ ) {
    int is_equal = 1;
    int i = 0;
    IndexBound bound = null;
    int index_column[] = index_.getColumnNumbers();
    JrArray bounds = bounds_._bounds;
      while( i < index_column.length ) {
          int col_no = index_column[i];
          int j = bounds.count();
          IndexBound col_bound = null;
          while( j > 0 ) {
              IndexBound bound_;

              --j;
              bound_ = (IndexBound)bounds.elementAt(j);
              if( col_no == bound_._col_no ) {
                  col_bound = bound_;
                  if( bound_._like ) {
                      if( col_no == 0 ) {
                          break;
                      }
                  } else if( bound_._upper_bound != bound_._lower_bound ) {
                      is_equal = 0;
                      break;
                  }
              }
          }
          if( col_bound == null || ( i > 0 && ( is_equal == 0 || col_bound._like ) ) ) {
              is_equal = 1;
              break;
          }
          bound = col_bound;
          if( is_equal == 0 || bound._like ) {
              break;
          }
          ++i;
      }
    int result = MAX_COST;

      // With no matching bound the cost is a full scan, 100, when there are no bounds at all, or
      // 80 when bounds exist only on other columns. Example: an equality on the first of two index
      // columns only reaches the is_equal branch with i 1, below length 2, and costs 40.
      if( bound == null ) {
                result = bounds.count() == 0
            ? COST_TABLE_SCAN : COST_CMP_NO_INDEX;
            } else if( is_equal != 0 ) {

                if( i >= index_column.length ) {
                    result = index_.isUnique() || index_.isUniqueKey()
                        ? COST_EQUI_SCAN : COST_FULL_IDX_EQUALS;
                } else {
                    result = COST_PART_IDX_EQUALS;
                }
            } else if( bound._like ) {
                result = COST_LIKE_INDEX;
            } else if( bound._upper_bound != null && bound._lower_bound != null ) {
                result = COST_TWO_FENCE_POSTS;
            } else {
                result = COST_ONE_FENCE_POST;
            }

    
    return result;
  }


  /**
   * Returns 0 when the scan already has an established index, so such a scan always wins.
   * Otherwise it binds against the placed nodes, turns each predicate of the scan's own visible
   * region into index bounds, ANDs them into one set, and costs the best index for that set.
   */
  private int costOfLeafNode(
  int nodeNumber,
  JrArray bounds_stack
  ) throws ULjException{

    int result;
    OptDfo odfo = _dfo[nodeNumber];
    int saveCost = odfo._initial_cost;
    int visibleRegion = odfo._visible_region;
    DfoTableScan scan = (DfoTableScan)odfo._dfo;
    scan.getIndex().getTable();


    if( scan.indexIsEstablished() ) {
      result = 0;
    } else {
      BindInfo bindInfo = new BindInfo( _preparer );
      OptPredicate optPredicate = null;

      bindInfo.initialize( scan, bounds_stack );

      IndexBounds indexBounds = new IndexBounds();

      for( optPredicate = _predicates;
          optPredicate != null; optPredicate = optPredicate._next ) {
        // Predicates from another region are skipped, so conditions across a left outer join
        // boundary never narrow this scan.
        if( visibleRegion != optPredicate._visible_region ) {
          continue;
        }

        {
          IndexBounds pred_bounds = new IndexBounds();

          bindInfo.findBoundsForPredicate(
          pred_bounds,
          optPredicate._predicate );
          indexBounds.mergeAnd( _preparer , pred_bounds );
        }
      }
      result = costOfLeafNode( nodeNumber, indexBounds );
    }
    return result;
  }

  /**
   * Takes the minimum of costOfIndex over all the table's indexes; a table with no indexes yields
   * MAX_COST.
   */
  private int costOfLeafNode(
  int nodeNumber,
  IndexBounds bounds
  ) throws ULjException{

    DfoTableScan scan = (DfoTableScan)_dfo[nodeNumber]._dfo;
    JrArray indexes = scan.getIndex().getTable().getIndexes();
    int j;
    int cost = MAX_COST;

    j = indexes.count();
    while( j > 0 ) {
      --j;
      int col_cost = costOfIndex( (JrIndex)indexes.elementAt( j ), bounds );

      if( col_cost < cost ) {
        cost = col_cost;
      }
    }
    return cost;
  }

  /**
   * Method getDfoNumber finds the index of the given dfo.
   * @param query_table
   * @return the index, or -1 if the dfo is not present
   * @throws ULjException
   */
  private int getDfoNumber( Dfo query_table ) throws ULjException{
    int dfoNumber;

    dfoNumber = _dfo_count;
    // Searches by reference from the last entry down; when nothing matches, the loop ends at -1.
    while( --dfoNumber >= 0 ) {
      if( _dfo[dfoNumber]._dfo == query_table ) {
        break;
      }
    }
    return dfoNumber;
  }

    private int getDfoNumber( ExprColumnRef expr_ ) throws ULjException{
        return getDfoNumber( expr_.getSource() );
    }
    

    /**
     * Repeats the bottom-up walk of buildDfos, so the n-th scan or dummy met is _dfo[n], and
     * pushes its order onto the graph-order stack of local_opt_data. When a node's parent is a
     * subquery, group-by, temp table, left outer join or distinct, that node roots an optimizable
     * region and is replaced by the result of optimize.
     */
    void reorderDfos() throws ULjException {
    Dfo dfo = _root;
    OptLocalData local_opt_data = new OptLocalData( this );
   
    DfoIter iter = new DfoIterBottomUp( dfo );
    
    // Cleared here and set by any join that is not a left outer join, since that case is tested
    // first. optimize clears it again, so each region is rebuilt only when it held an inner join.
    _has_inner_join = false;
        //
        //  Rearrange ordering of inner join clauses to follow the computed
        //  order of the dfos.
        //
    int dfoIndex = 0;
    while( true ) {
      dfo = iter.next();
      if( dfo == null ) {
        return;
      }
      if( dfo instanceof DfoGroupBySingle ) {
        break;
      } else if( dfo instanceof DfoTempTableBase ) {
        break;
      } else if( dfo instanceof DfoUnionAll ) {
        break;
      } else if (dfo instanceof DfoSubQuery) {
        break;
      } else if( dfo instanceof DfoTableScan ) {
        local_opt_data._graph_order[local_opt_data._graph_count++] =_dfo[dfoIndex++]._order;
      } else if( dfo instanceof DfoDummy ) {
        local_opt_data._graph_order[local_opt_data._graph_count++] =_dfo[dfoIndex++]._order;
      } else if( dfo instanceof DfoDistinct ) {
        ;
      } else if( dfo instanceof DfoLeftOuterJoin ) {
        // A left outer join pops its right side's order and keeps the smaller of the two in the
        // left side's entry, so the whole join counts as one leaf with its earliest order.
        // Example: entries 2, 0 become one entry 0.
        int graph_order = local_opt_data._graph_order[--local_opt_data._graph_count];
        if( local_opt_data._graph_order[local_opt_data._graph_count-1] > graph_order ) {
          local_opt_data._graph_order[local_opt_data._graph_count-1] = graph_order;
        }
      } else if( dfo instanceof DfoJoin ) {

        _has_inner_join = true;
      } else if( dfo instanceof DfoSubQuery ) {

      } else if( dfo instanceof DfoFilter ) {

      } else if( dfo instanceof DfoTempTableBase ) {

        ;
      } else if( dfo instanceof DfoRowLimit ) {

        ;
      } else if( dfo instanceof DfoCountStar ) {
          ;
      } else if( dfo instanceof DfoUnionAll ) {
            ;
      } else if( dfo instanceof DfoGroupBySingle ) {
      }
      Dfo parent = iter.getParent();
      if( parent == null ) {
        continue;
      } else if( parent instanceof DfoSubQuery ) {

        iter.replace( local_opt_data.optimize( dfo ) );

      } else if( parent instanceof DfoGroupBySingle ) {

        iter.replace( local_opt_data.optimize( dfo ) );

      } else if( parent instanceof DfoTempTableBase ) {

        iter.replace( local_opt_data.optimize( dfo ) );

      } else if( parent instanceof DfoLeftOuterJoin ) {

        iter.replace( local_opt_data.optimize( dfo ) );

      } else if( parent instanceof DfoDistinct ) {

        iter.replace( local_opt_data.optimize( dfo ) );

      } else if( parent instanceof DfoJoin ) {
      } else if( parent instanceof DfoTableScan ) {
      } else if( parent instanceof DfoDummy ) {
      } else if( parent instanceof DfoSubQuery ) {
          ;
      } else if( parent instanceof DfoFilter ) {
      } else if( parent instanceof DfoRowLimit ) {
      } else if( parent instanceof DfoCountStar ) {
          ;
      } else if( parent instanceof DfoUnionAll ) {
        break;            // nothing below here that's optimizable
      }
    }
    iter.complete();
  }

  /**
   * Returns a fixed 1000 whatever the node.
   */
  private int tableScanCost( Dfo dfo ) throws ULjException{
    return 1000;
  }
}
