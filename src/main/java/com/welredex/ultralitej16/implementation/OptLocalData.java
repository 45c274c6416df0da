/*
 * Rebuilds one region of inner joins and filters over base leaves into a left-deep join chain
 * whose leaves follow the optimizer's computed order, with every filter and every former join
 * predicate stacked as a filter on top. OptReorderData drives it: during its bottom-up walk it
 * pushes each leaf's order onto _graph_order and sets the shared _has_inner_join flag, then calls
 * optimize at each region root. optimize runs collection, order assignment, sorting and rebuilding
 * strictly in that sequence, because each step reads the arrays the previous one filled.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class OptLocalData {

    private Dfo[] _leaf;
    private Dfo[] _join;
    private Dfo[]  _filter;
    private int   _leaf_count;
    private int   _join_count;
    private int   _filter_count;
    protected int  _order[];
    protected int  _graph_order[];
    protected int _graph_count;
    private OptReorderData _global_data;

    /**
     * Each array holds 16 entries, so one region must supply at most 16 leaves, joins, filters and
     * pending orders.
     */
    OptLocalData( OptReorderData reorder_data_ ) {
        _leaf = new Dfo[16] ;
        _join = new Dfo[16];
        _filter = new Dfo[16];
        _order = new int[16];
        _graph_order = new int[16];
        _global_data = reorder_data_;
    }

    /**
     * Copies the orders of the leaves just collected off the top of the _graph_order stack into
     * _order, then collapses them into one entry holding their minimum, so the rebuilt region
     * counts as a single leaf at any enclosing level. Example: a graph count of 5 with three
     * leaves gives offset 2; entries 4, 1, 3 go to _order[0..2], _graph_order[2] becomes 1, and
     * the count becomes 3.
     */
    private void assignOrders() throws ULjException{
        int nl = _leaf_count;
        int graph_offset   = _graph_count - nl;
        int min_order      = 0xff;

        while( nl > 0 ) {
            --nl;
            int s = _graph_order[graph_offset + nl];

            _order[nl] = s;
            if( s < min_order ) {
                min_order = s;
            }
        }
        _graph_order[graph_offset] = min_order;
        _graph_count = graph_offset + 1;
    }

    /**
     * Walks depth first, lhs before rhs, so leaves land in the same left-to-right order in which
     * their orders were pushed. Anything that is neither an inner join nor a filter, a left outer
     * join subtree included, is kept whole as a leaf.
     */
    private void collectOptData( Dfo dfo ) throws ULjException{

        if( dfo instanceof DfoInnerJoin ) {
            DfoJoin join = (DfoJoin)dfo;

            collectOptData( join._lhs );
            collectOptData( join._rhs );
            collectOptPredicate( join.getPredicate() );
            // The predicate now lives in a new filter, so it is taken off the join, which the
            // rebuild reuses with new children.
            join.setPredicate( null );
            _join[_join_count++] = dfo;
        } else if( dfo instanceof DfoFilter ) {
            _filter[_filter_count++] = (DfoFilter)dfo;
            collectOptData(((DfoFilter)dfo).getChild() );
        } else {
            _leaf[_leaf_count++] = dfo;
        }
    }

    private void collectOptPredicate( Expr p ) throws ULjException{

        if( p == null ) {
            return;
        }

        DfoFilter filter = new DfoFilter( p );

        _filter[_filter_count++] = filter;
    }

    Dfo optimize( Dfo dfo ) throws ULjException{

        // Clearing the flag means a later call does nothing unless another inner join has been
        // seen since.
        if( _global_data._has_inner_join ) {
            _global_data._has_inner_join = false;
            _leaf_count = _join_count = _filter_count = 0;
            collectOptData( dfo );
            assignOrders();
            sortLeaves();
            dfo = rebuildLocalGraph();
        }
        return dfo;
    }

    /**
     * With sorted leaves A, B, C and two joins, the result is J1(J0(A, B), C), which needs exactly
     * one join fewer than leaves. Filters are then wrapped from the last collected to the first,
     * so _filter[0] ends up outermost.
     */
    private Dfo rebuildLocalGraph() throws ULjException{

        Dfo dfo = _leaf[0];
        int nj = 0;
        int i;

        while( nj < _join_count ) {
            DfoJoin join_dfo = (DfoJoin)_join[nj++] ;

            i = nj;
            join_dfo._lhs = dfo;
            join_dfo._rhs = _leaf[i];
            dfo = join_dfo;
        }
        int nf = _filter_count;
        while( nf > 0 ) {
            DfoFilter filter_dfo = (DfoFilter)_filter[--nf] ;
            filter_dfo._child = dfo;
            dfo = filter_dfo;
        }
        return dfo;
    }

    /**
     * Insertion sort, ascending by _order, that moves each leaf together with its order. The
     * strict comparison keeps equal orders in collection order. Example: orders 3, 1, 2 end as 1,
     * 2, 3.
     */
    private void sortLeaves() throws ULjException{

        int nl = _leaf_count;
        int i = nl - 1;
        int j;

        while( i > 0 ) {
            // invariant: all leaves behind i are "sorted" by graph order.
            --i;
            int o = _order[i];
            Dfo dfo = _leaf[i];

            j=i+1;
            while( j < nl && o > _order[j] ) {
                _order[j-1] = _order[j];
                _leaf[j-1] = _leaf[j];
                ++j;
            }
            _order[j-1] = o;
            _leaf[j-1] = dfo;
        }
    }
}
