/*
 * Turns a parsed query tree of Dfo nodes into an optimized plan and then generates it. optimize
 * runs optimizeQuery, which lets each node optimize itself bottom-up, strips subquery references
 * and derived tables, orders the nodes, and finally walks the tree with a two-pass iterator that
 * pushes predicates down and turns bound table scans into index scans. During that last walk,
 * _predicates, _visible_region_counts, _bound_dfos, _depth and _iterator form a shared stack
 * indexed by tree depth: a node's predicate is recorded on the way down and is consumed or pruned
 * on the way up. Dfo and Expr nodes call back into dfoHasBeenBound, exprIsBound and the
 * optimizeToIndexDfo overloads, so those only mean something while that walk runs. Separate entry
 * points handle DISTINCT through index order, semantic checking and code generation.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

/**
 * Besides what Preparer provides, the fields are per-optimization scratch state. The depth-indexed
 * arrays are allocated at the start of optimizeToIndexDfos and nulled at its end, so an instance
 * runs one optimization walk at a time.
 */
class PreparerQuery extends Preparer {

	// ------------------------------
	// static stuff
	// ------------------------------

	// results of processGroupByDfos()
	static final byte GROUP_BY_FAILURE = 0;
	/**
	 * The results other than GROUP_BY_FAILURE are separate bits, so a caller can test them with &,
	 * as processGroupByDfos does for GROUP_BY_DISTINCT.
	 */
	static final byte GROUP_BY_EXPRS_COMPLETE = 1;
	static final byte GROUP_BY_INDEX_COMPLETE = 2;
	static final byte GROUP_BY_ORDER_ONLY = 4;
	static final byte GROUP_BY_DISTINCT = 8;

	// kinds of processing passed to processGroupByDfos()
	static final byte PROCESSING_DISTINCT = 0;
	/**
	 * In processGroupByDfos, PROCESSING_ORDER_BY falls to the default branches, which neither
	 * record a result nor request a temp table.
	 */
	static final byte PROCESSING_ORDER_BY = 1;
	static final byte PROCESSING_GROUP_BY = 2;

	// ------------------------------
	// members
	// ------------------------------

	// temporary structures, valid only within optimization

	private final static int MAX_DFO = 16; // don't create any more structures
											// that this since the max we can
											// have is
	// 16 active tables
	private DfoIterTwice _iterator; // the DFO node iterator
	/**
	 * Slot d holds the predicate of the node at tree depth d. Slots at depth 16 and deeper are
	 * never written, so nodes that deep get no predicate handling.
	 */
	private Expr[] _predicates; // safe predicates at each depth 0..MAX_DFO
	/**
	 * Paired with _predicates: the predicate in slot d is only used when this count equals
	 * _no_visible_regions, that is, when it lies in the same visible region as the node being
	 * optimized.
	 */
	private byte[] _visible_region_counts; // how many subquery/shortcircuit
											// nodes visible?
	private Dfo[] _bound_dfos; // dfos which, for the current pass,
	// are bound
	private DfoTableScan _current_dfo; // the node for the current index
	// iteration
	private JrIndex _current_index; // the index currently being iterated
	// over
	private byte _depth; // how many nodes we have traversed
	/**
	 * Never exceeds MAX_DFO, because addToBoundDfos drops entries past 16 without telling the
	 * caller.
	 */
	private byte _no_bound_dfos; // how many things in _bound_dfo
	/**
	 * Goes down on entering a temp table or group-by and back up on leaving it. It goes up on
	 * entering a row limit or the right side of a left outer join. Its value therefore labels the
	 * current region and may be negative.
	 */
	private byte _no_visible_regions; // how many regions with subquery nodes
										// do
	// we have on the stack
	private short _index_no_iterating; // which index is being considered now
	/**
	 * _index_no_iterating runs from the starting index up to this count, and reaching the count
	 * ends the iteration.
	 */
	private short _index_count_iterating; // how many indexes to consider
	private boolean _index_reversed; // was the best index run in reverse?
	private boolean _has_derived_table; // was there a derived table in
	// the FROM list?

	private BindInfo _bind_info; // used to find the index bounds of
									// the predicates

	private boolean _must_be_read_only;

	// ------------------------------
	// constructors/initializers
	// ------------------------------

	//PrepStmtQuery constructor.
	PreparerQuery ( JrConnection connection, Lexer lexer, DfoSubQuery query ) {
		// Wraps the query tree in a new PrepStmtQuery, which Preparer then holds as _prep_stmt;
		// the casts to PrepStmtQuery in the methods below rely on this.
		super( new PrepStmtQuery( connection, lexer, query ) );
	}
	
	// Constructor for an already created prepared statement.
	PreparerQuery ( PrepStmtBase prep_stmt ) {
		// No type check is made here, but later methods cast prep_stmt to PrepStmtQuery, so a
		// caller must pass one.
		super( prep_stmt );
	}
	
	// ------------------------------
	// utility methods
	// ------------------------------

	private void addToBoundDfos( Dfo dfo ) {
		// Past 16 entries the dfo is not stored, so dfoHasBeenBound will not find it in the list.
		if( _no_bound_dfos < MAX_DFO ) {
			_bound_dfos[ _no_bound_dfos ] = dfo;
			_no_bound_dfos++;
		}
	}

	/**
	 * Joins two predicates with operator 2 (AND) into one node and keeps the smaller error offset,
	 * so an error report points at the earlier position; for example, offsets 12 and 5 give 5.
	 * Both operands become children of the new node as passed in.
	 */
	static ExprBinaryOperator andTwoPredicates( Expr predicate1, Expr predicate2 ) {
		// The output expression is a domain conditional because it may appear
		// in
		// a WHERE clause and this kind of node is always valid there.

		short e1_cb = predicate1.getErrorOffset();
		short e2_cb = predicate2.getErrorOffset();
		short answer = ( e1_cb <= e2_cb ) ? e1_cb : e2_cb;

		// operator 2 is AND
		ExprBinaryOperator result = new ExprBinaryOperator( answer,
			(short)2, predicate1, predicate2 );

		result.setDomainConditional();
		result.setExecutionNumber( 7 );
		return result;
	}

	// Translate an internal representation describing an index iterator into an
	// expression representing
	// the bounds to request. The expression is given an execution domain chosen
	// (conservatively) to be
	// evaluated at any time. This means the following:
	// - They consider host variables to be valid always.
	// - They consider functions valid always - this is safe because this
	// function is only selected in the
	// optimization phase when it's too late to start disqualifying functions
	// - They consider 'this' (current row number) not be valid always.
	// PERHAPS Perhaps this needs to become a new domain of validity for
	// functions?

	private DfoTableScan convertToIndexScan( DfoTableScan dfo, IndexBounds index_bounds,
		JrIndex index, short no_columns ) throws ULjException {
		// An index scan being re-indexed keeps its scan direction, so the replacement scan runs
		// the same way; any other scan starts forward.
		_index_reversed = false;
		if( dfo.indexIsEstablished() && ( dfo instanceof DfoIndexScan ) ) {
			// may be changing index while traversing it
			DfoIndexScan pScan = (DfoIndexScan)dfo;
			_index_reversed = pScan.isReversed();
		}

		// The index is established before any comparison is built because createComparison looks
		// up the column domain through the scan's index.
		dfo.establishIndex( index );
		int[] column_numbers = index.getColumnNumbers();

		// uniqueEquiScan, likeScan and equiScan decide which scan class is built at the end.
		// equiScan stays true only while every column so far is matched by a single value on both
		// sides.
		boolean uniqueEquiScan = false;
		boolean likeScan = false;
		boolean equiScan = true;
		JrArray bounds_array = index_bounds._bounds;
		Expr absolute_equality = null;
		Expr lower_expr_asc = null;
		Expr upper_expr_asc = null;
		// can the upper / lower bound of the scan still be extended by
		// further columns?
		boolean upper_open = true;
		// The *_open flags are in index order. Once a column lacks a bound on one side, later
		// columns can no longer narrow that side.
		boolean lower_open = true;
		boolean lower_inclusive = true;
		boolean upper_inclusive = true;
		// Set when the pure equality prefix ends, so that the first range bound is ANDed onto the
		// equalities gathered so far.
		boolean reset_expression_start = false;
		short lower_count = 0;
		short upper_count = 0;
		short equality_count = 0;
		short visible_columns = 0;

		IndexBound bound;
		short index_column_no;
		boolean bindex_reverse;
		boolean try_upper;
		boolean try_lower;
		Expr bound_expr;
		Expr next_bound;
		Expr new_bound;
		int i;

		// Iterate the index handling column by column
		columns: for( ;; ) {
			// no_columns is the count found for this index by getNumberIndexColumns, so the walk
			// stops there even if more bounds exist.
			if( visible_columns >= no_columns ) {
				// all columns of a unique index are bound by equalities
				if( equiScan && visible_columns >= column_numbers.length
					&& ( index.isUnique() || index.isUniqueKey() ) ) {
					uniqueEquiScan = true;
				}
				break;
			}
			index_column_no = (short)column_numbers[visible_columns];
			bindex_reverse = index.getOrder( visible_columns ) == JrIndex.BWD;
			// Look for a bound with this column number in our array of bounds.

			for( i = bounds_array.count(); i != 0; ) {
				i--;
				bound = (IndexBound)bounds_array.elementAt( i );

				if( bound._col_no != index_column_no ) {
					continue;
				}
				// this is the bound for the current index column.

				// swap the bound for this column from its current position to
				// the position of the current visible column so that no
				// strays get left after column removal.
				if( i != visible_columns ) {
					// bound is then pointed at the entry in the visible_columns slot, which after
					// the swap holds this column's bound.
					IndexBound temp = (IndexBound)bounds_array.elementAt( visible_columns );
					bound.swap( temp );
					bound = temp;
				}

				// a LIKE bound can only be used on the first column
				if( bound._like ) {
					// A LIKE bound on a later column is skipped, and the search goes on with the
					// remaining bounds for this column.
					if( visible_columns != 0 ) {
						continue;
					}
					likeScan = true;
					// The LIKE pattern is kept in absolute_equality. The break leaves
					// visible_columns unchanged, so the outer loop ends right after.
					absolute_equality = bound._lower_bound;
					break;
				}

				// On a descending column, a bound on the value limits the opposite end of the
				// index order. So the open flag of the opposite side decides whether each value
				// side may still be extended.
				try_upper = bindex_reverse ? lower_open : upper_open;
				try_lower = bindex_reverse ? upper_open : lower_open;

				// A missing side closes that side of the scan for all later columns. If this
				// happens while the scan is still equality-only, the bound expressions must
				// restart from the equalities.
				if( bound._lower_bound == null && try_lower ) {
					if( bindex_reverse ) {
						upper_open = false;
					}
					else {
						lower_open = false;
					}
					if( equiScan ) {
						reset_expression_start = true;
					}
					try_lower = false;
				}

				if( bound._upper_bound == null && try_upper ) {
					if( bindex_reverse ) {
						lower_open = false;
					}
					else {
						upper_open = false;
					}
					if( equiScan ) {
						reset_expression_start = true;
					}
					try_upper = false;
				}
				// With both sides closed, this column adds nothing: visible_columns is not
				// advanced and the outer loop stops.
				if( !upper_open && !lower_open ) {
					break; // no good
				}
				// An equality needs both sides inclusive and the very same bound object, compared
				// by reference, not just equal values.
				if( equiScan && ( bound._upper_equality && bound._lower_equality )
					&& ( bound._upper_bound == bound._lower_bound ) ) {
					// operator 32 is =
					bound_expr = createComparison( dfo, index_column_no,
						(short)32, bound._lower_bound );
					absolute_equality = ( absolute_equality == null ) ? bound_expr
						: andTwoPredicates( absolute_equality, bound_expr );
					equality_count++;
				}
				else {
					// The first column that is not an equality ends the equality prefix for good;
					// no later column can set equiScan again.
					if( equiScan ) {
						equiScan = false;
						reset_expression_start = true;
					}

					if( reset_expression_start ) {
						// Now we are not EQUIs, both bounds start with the
						// equalities found so far
						reset_expression_start = false;
						lower_expr_asc = absolute_equality;
						upper_expr_asc = absolute_equality;
					}

					// On a descending column, a value lower bound extends the upper expression in
					// index order, and a strict > then marks that end non-inclusive.
					if( try_lower ) { // there is a lower bound on this column
						// operator 28 is >, 30 is >=
						short operator = 28;
						if( bindex_reverse ) { // <index> is descending
							if( bound._lower_equality ) {
								operator = 30;
							}
							else {
								upper_inclusive = false;
							}
							next_bound = upper_expr_asc;
						}
						else { // <index> is ascending
							if( bound._lower_equality ) {
								operator = 30;
							}
							else {
								lower_inclusive = false;
							}
							next_bound = lower_expr_asc;
						}
						new_bound = createComparison( dfo, index_column_no, operator,
							bound._lower_bound );
						if( next_bound != null ) {
							new_bound = andTwoPredicates( next_bound,
								new_bound );
						}

						if( bindex_reverse ) {
							upper_expr_asc = new_bound;
						}
						else {
							lower_expr_asc = new_bound;
						}
						lower_count++;
					}
					// Mirror of the lower-bound case: on a descending column, a value upper bound
					// extends the lower expression in index order.
					if( try_upper ) { // there is an upper bound on this column
						// operator 29 is <, 31 is <=
						short operator = 29;
						if( bindex_reverse ) { // <index> is descending
							if( bound._upper_equality ) {
								operator = 31;
							}
							else {
								lower_inclusive = false;
							}
							next_bound = lower_expr_asc;
						}
						else { // <index> is ascending
							if( bound._upper_equality ) {
								operator = 31;
							}
							else {
								upper_inclusive = false;
							}
							next_bound = upper_expr_asc;
						}
						new_bound = createComparison( dfo, index_column_no, operator,
							bound._upper_bound );
						if( next_bound != null ) {
							new_bound = andTwoPredicates( next_bound,
								new_bound );
						}

						if( bindex_reverse )
							lower_expr_asc = new_bound;
						else
							upper_expr_asc = new_bound;
						upper_count++;
					}
				}

				// Only a column that contributed a bound counts as visible, and this count becomes
				// the column count of a range scan.
				visible_columns++;
				continue columns;
			}
			// no usable bound for this column
			break;
		}

		if( equiScan ) {
			// all the bounds were equal, the same expression is used for
			// both the lower and the upper bound
			lower_expr_asc = absolute_equality;
			upper_expr_asc = absolute_equality;

		}

		// Both counts include the shared equality prefix; in the (a, b) example, lower_columns is
		// 2 and upper_columns is 1. They are passed on only for non-unique indexes.
		short lower_columns = (short)( lower_count + equality_count );
		short upper_columns = (short)( upper_count + equality_count );

		DfoIndexScan new_dfo;
		// A full equality match on a unique index gives a DfoEquiScan over the ANDed equalities. A
		// LIKE on the first column gives a DfoLikeScan, and anything else gives a range
		// DfoIndexScan.
		if( uniqueEquiScan ) {
			new_dfo = new DfoEquiScan( dfo, no_columns, false, absolute_equality );
		}
		else if( likeScan ) {
			// Element 0 holds the LIKE bound because the swap above moved it into the first
			// column's slot.
			Expr likeexpr = ( (IndexBound)index_bounds._bounds.elementAt( 0 ) )._lower_bound;
			new_dfo = new DfoLikeScan( dfo, likeexpr );
			new_dfo.setReverse( _index_reversed );
		}
		else {
			DfoIndexScan index_scan;
			if( dfo instanceof DfoIndexScan ) {
				// A new index was selected for the existing index scan, so
				// its bounds are replaced.
				index_scan = ( (DfoIndexScan)dfo );
				index_scan.setBounds( visible_columns, lower_expr_asc,
					upper_expr_asc );
			}
			else {
				index_scan = new DfoIndexScan( dfo, visible_columns,
					_index_reversed, lower_expr_asc, upper_expr_asc );

			}
			// The strictness flags are the negated inclusive flags, so a strict > or < on any
			// column makes its end of the range exclusive.
			index_scan.setStrictness( !lower_inclusive, !upper_inclusive );
			if( !index.isUnique() ) {
				index_scan.handleNullsInIndex( lower_columns,
					upper_columns );
			}
			new_dfo = index_scan;
		}

		// The new node replaces the current node of the optimization walk, so this method may only
		// run while optimizeToIndexDfos holds _iterator.
		_iterator.replace( new_dfo );
		// Bounds beyond the equality prefix plus one are dropped here, so only the kept bounds can
		// later let pruneIndexPredicate remove a predicate.
		getRemovableBounds( index_bounds, equality_count );
		return new_dfo;
	}

	/** builds a simple comparison, e.g. T.F = c **/
	private Expr createComparison( DfoTableScan scan_dfo, short column_number,
		short opcode, Expr expr ) throws ULjException {

		// Create comparison.
		short e_offset = expr.getErrorOffset();
		// The column's domain comes from the table of the scan's established index, so that index
		// must be set before this call.
		JrDomain col_dom = scan_dfo.getIndex().getTable().getColumn( column_number )
			.getDomain();
		ExprColumnRef left_ref = new ExprColumnRef( scan_dfo, column_number,
			col_dom, e_offset );
		// The caller supplies the operator code. The error offset of the bound value serves both
		// the column reference and the comparison.
		ExprBinaryOperator retval = new ExprBinaryOperator( e_offset, opcode,
			left_ref, expr );

		// Analyze the new comparison so that it can be evaluated.
		retval.analyze( this );
		return retval;

	}

	/**
	 * A dfo is bound if it was added to _bound_dfos during this pass. It is also bound if it is
	 * reached from _current_dfo through lookup links with a DfoSubQuery passed on the way. A node
	 * reached without crossing a subquery, including the current scan itself, counts as unbound.
	 */
	boolean dfoHasBeenBound( Dfo dfo ) {
		byte i = _no_bound_dfos;

		while( i > 0 ) {
			i--;
			if( dfo == _bound_dfos[i] ) {
				return true;
			}
		}
		// check the parents.

		Dfo next = _current_dfo;
		boolean visible_subquery = false;
		while( next != null ) {
			if( dfo == next ) {
				return visible_subquery;
			}
			// The match test runs before a node's own type is examined, so a DfoSubQuery on the
			// chain only makes the nodes after it bound.
			if( next instanceof DfoSubQuery ) {
				visible_subquery = true;
			}
			next = next.getLookupLink();
		}
		return false;
	}

	// Is the current dfo, and all its children in their current place bound?
	// Dfos that are CAN_BE_BOUND in the DFO must be added somewhere to the list
	// if
	// they are to be considered bound
	boolean dfoIsBound( Dfo dfo ) {
		// save no. of bound dfos so far in this pass
		byte no_bound_dfos = _no_bound_dfos;
		// Both passes use the same shallow bottom-up iteration. The first temporarily adds every
		// scan-like node to _bound_dfos, so the nodes can see one another as bound. The second
		// asks each node whether it is bound and stops at the first that is not.
		DfoIterBottomUpShallow iterator = new DfoIterBottomUpShallow( dfo );
		boolean dfo_is_bound = false;
		Dfo this_dfo;

		// Process this DFO
		for( ;; ) {
			this_dfo = iterator.next();
			if( this_dfo == null ) {
				break;
			}
			if( ( this_dfo instanceof DfoTableScan ) || ( this_dfo instanceof DfoTempTableBase )
				|| ( this_dfo instanceof DfoUnionAll )
				|| ( this_dfo instanceof DfoDummy ) ) {

				addToBoundDfos( this_dfo );
			}
		}

		// Now process the children
		iterator.reset( dfo );
		// If the iteration yields no node, dfo_is_bound stays false.
		for( ;; ) {
			this_dfo = iterator.next();
			if( this_dfo == null ) {
				break;
			}
			dfo_is_bound = this_dfo.isBound( this );
			if( !dfo_is_bound ) {
				break;
			}
		}
		iterator.complete();
		// Restoring the count drops the temporary entries, so this check leaves the bound list as
		// the caller had it.
		_no_bound_dfos = no_bound_dfos;
		return dfo_is_bound;
	}

	// Are all references in this expression bound. In the sense that they
	// don't require accessing a dfo which is other than the current top of the
	// stack. We know that the current dfo to be accessed is at the top at this
	// point
	boolean exprIsBound( Expr expr ) {
		// Every node of the expression, visited bottom-up, must report itself bound through
		// isBound(this). The result is true only when the iterator runs out without a refusal.
		if( expr != null ) {
			boolean expr_is_bound = false;
			ExprIterBottomUp it = new ExprIterBottomUp( expr );
			Expr this_expr;
			for( ;; ) {
				this_expr = it.next();
				if( this_expr == null ) { // all references are bound
					expr_is_bound = true;
					break;
				}
				if( !this_expr.isBound( this ) ) {// if one ref is not bound,
					// return false;
					break;
				}
			}
			it.complete();
			return expr_is_bound;
		}
		// a null expression counts as bound
		return true;
	}

	@Override
	String getAliasName( ExprList column_ref_ex_list ) {
		// Alias lookup is delegated to the root subquery of the statement.
		return ( (PrepStmtQuery)_prep_stmt ).getRoot().getAliasName( column_ref_ex_list );
	}

	private JrIndex getIndex( short index_no ) {
		// index_no is a position in the index list of the current scan's table, as tracked by the
		// index iterator fields.
		JrArray index_array = _current_dfo.getIndex().getTable().getIndexes();
		return ( (JrIndex)index_array.elementAt( index_no ) );
	}

	// delete the index bounds no longer required
	private void getRemovableBounds( IndexBounds index_bounds, short no_equalities ) {
		// Keeps the first no_equalities + 1 bounds and pops the rest; for example, 5 bounds and 2
		// equalities take two pops and leave 3. convertToIndexScan swapped the used bounds to the
		// front, so the kept ones are the equality columns and the slot right after them.
		int j = 0;
		int end_of_bound = no_equalities + 1;

		JrArray bounds_array = index_bounds._bounds;
		j = bounds_array.count();

		while( j > end_of_bound ) {
			bounds_array.pop();
			j--;
		}
	}

	private boolean indexIsEquivalent( int index_number ) throws ULjException {
		// -1 compares the index now being iterated with the scan's established index. A scan with
		// no established index treats any index as equivalent.
		if( index_number == -1 ) {
			if( _current_dfo.indexIsEstablished() ) {
				JrIndex index_iterating = getIndex( _index_no_iterating );
				JrIndex index = _current_dfo.getIndex();
				return _current_dfo.equivalentIndexes( index, index_iterating );
			}
			return true;
		}
		// Any other number is compared with the iterated index unless it is that same position.
		if( index_number != _index_no_iterating ) {
			JrIndex index_iterating = getIndex( _index_no_iterating );
			JrIndex index = getIndex( (short)index_number );
			return _current_dfo.equivalentIndexes( index, index_iterating );
		}
		return true;
	}

	// advance the iterator. return the next index, or null when done
	private JrIndex indexIteratorNext() {
		// Moves to the next position in the table's index list. Once the position reaches
		// _index_count_iterating, _current_index becomes null.
		_index_no_iterating = (short)( _index_no_iterating + 1 );
		_current_index = _index_no_iterating >= _index_count_iterating ? null
			: getIndex( _index_no_iterating );
		return _current_index;
	}

	// start an iterator for the indexes of a DFO
	private void indexIteratorStart( DfoTableScan dfo ) {
		// The scan's current index is used to reach its table, so it must not be null here.
		JrIndex dfo_index = dfo.getIndex();
		JrArray index_array = dfo_index.getTable().getIndexes();
		_current_dfo = dfo;
		// the iterating index
		_index_count_iterating = (short)index_array.count();
		_index_no_iterating = 0;
		_current_index = (JrIndex)index_array.elementAt( _index_no_iterating );

		// With an established index, iteration starts at that index, so indexes listed before it
		// are never considered. This loop relies on that index being in the table's list.
		if( dfo.indexIsEstablished() ) {
			while( _current_index != dfo_index ) {
				_index_no_iterating++;
				_current_index = (JrIndex)index_array.elementAt( _index_no_iterating );
			}
		}
	}

	/**
	 * For the case where there is only a distinct and not a group by or order by
	 * see if it's possible to do this with an index. When a select expression
	 * is not a column reference of a table scan, a distinct temp table is
	 * required instead. Returns false only when the index processing reports
	 * that the distinct was handled.
	 * 
	 * @throws ULjException
	 */
	final boolean optimizeDistinct( DfoSubQuery dfo_sq ) throws ULjException {
		// retcode stays true on every early exit; only the index result can make it false.
		boolean retcode = true;

		short no_predicates = 0;
		// Process the select list
		if( _predicates == null ) { // not allocated in normal use
			_predicates = new Expr[MAX_DFO];
		}
		Expr[] predicates = _predicates;
		ExprList slist = dfo_sq.getSelect();

		boolean dist_handled = true;// OK unless reset later
		while( slist != null ) {
			ExprColumnRef expr_ref;
			Expr this_effective_expr = slist.getLeft().getReferencedExpression();
			// constants can be ignored, anything else that is not a column
			// reference require a temp table
			if( ( this_effective_expr instanceof ExprConstant ) ) {
				// ignored
			}
			else if( !( this_effective_expr instanceof ExprColumnRef ) ) {
				dist_handled = false;
			}
			else if( !( ( (ExprColumnRef)this_effective_expr ).getSource() instanceof DfoTableScan ) ) {
				// all refs must come from a table scan
				dist_handled = false;
			}
			else if( no_predicates >= MAX_DFO ) {
				// not done, the limit is 16;
				dist_handled = false;
			}
			else {
				expr_ref = (ExprColumnRef)( this_effective_expr );
				predicates[no_predicates] = expr_ref;
				no_predicates++;
			}
			// The first unsuitable select item decides the outcome. The subquery is marked as
			// needing a distinct temp table, and the remaining items are not examined.
			if( !dist_handled ) {
				dfo_sq.requiresDistinctTempTable();
				return retcode;
			}
			// The select list is linked: getRightList gives the next item, and null ends it.
			slist = slist.getRightList();
		}
		// For each index find list of columns in column ref exprs
		retcode = processGroupByDfos( dfo_sq, predicates, no_predicates,
			PROCESSING_DISTINCT ) != GROUP_BY_DISTINCT;
		return retcode;
	}

	/**
	 * Optimize this query - walk the tree two-phase. This checks the order of
	 * operations and replaces each node with optimization specific structures.
	 */
	final void optimizeQuery( DfoSubQuery dfo_sq ) throws ULjException {

		// Return if the query has already been optimized
		if( dfo_sq == null || dfo_sq.hasBeenOptimized() ) {
			return;
		}

		// First pass takes care of DFOs which can optimize their own children.
		DfoIterBottomUp dfo_iter = new DfoIterBottomUp( dfo_sq );
		Dfo this_dfo;
		for( ;; ) {
			this_dfo = dfo_iter.next();
			if( this_dfo == null ) {
				break;
			}
			// Each node is passed this preparer, so node methods can call back into the methods
			// here.
			this_dfo.optimizeQuery( this );
		}

		// Remove all references to subqueries
		Dfo.removeSubQueryReferences( this, dfo_sq );

		// remove the derived tables
		if( _has_subqueries ) {
			// The same iterator is rewound to the root before the derived-table pass.
			// _has_subqueries comes from Preparer and decides whether this pass runs at all.
			dfo_iter.reset( dfo_sq );
			removeDerivedTables( dfo_iter );
		}

		// Establish the order of nodes
		if( !( dfo_sq.isForceOrder() ) ) {
			// A query marked force-order keeps its nodes in the order written.
			dfo_sq.orderDfos( this );
		}

		// Insert the predicates on the DFOs and use indexes for bound scans
		optimizeToIndexDfos( dfo_sq );
		// Marking comes last, so if an exception is thrown partway, the query stays unmarked and a
		// later call optimizes it again.
		dfo_sq.markAsOptimized();
	}

	/**
	 * install an index and the predicate into a filter with pushdown semantics
	 */
	final void optimizeToIndexDfo( DfoFilter dfo_filter ) {
		// Nodes at depth 16 or deeper are left untouched, as their slots were never filled.
		if( _depth < MAX_DFO ) {
			Expr this_predicate = _predicates[_depth];
			dfo_filter.setPredicate( this_predicate );

			// if the filter has a null predicate then we are in a filter only
			// to
			// preserve
			// previous structure, now get rid of it
			if( this_predicate == null ) {
				// The filter is replaced by its child in the walk, so it disappears from the
				// finished tree.
				_iterator.replace( dfo_filter.getChild() );
			}
		}
	}

	/**
	 * Now optimizeToIndexDfoInnerJoin
	 **/
	final void optimizeToIndexDfo( DfoInnerJoin dfo_ij ) {
		// The bound predicates pushed down and the predicate at this level
		// become the predicate of the join.

		if( _depth < MAX_DFO ) {
			// pushDownPredicates draws on the ancestors' slots (depths below _depth) and removes
			// what it takes. The join's own slot is then ANDed in separately.
			Expr and_push_down = pushDownPredicates();
			Expr this_predicate = _predicates[_depth];
			if( and_push_down == null ) {
				and_push_down = this_predicate;
			}
			else if( this_predicate != null ) {
				and_push_down = andTwoPredicates( and_push_down,
					this_predicate );
			}

			dfo_ij.setPredicate( and_push_down );
		}
	}

	/**
	 * Now optimizeToIndexDfoLeftOuterJoin
	 **/
	final void optimizeToIndexDfo( DfoLeftOuterJoin dfo_loj ) {
		// Leave all other internal nodes as they are.
		if( _depth < MAX_DFO ) {
			// Only its own slot's predicate is set; nothing is pushed down into a left outer join.
			dfo_loj.setPredicate( _predicates[_depth] );
			// Undoes the increment made in optimizeToIndexDfos when this join's left side was
			// finished, which closes the region of its right side.
			_no_visible_regions--;
		}
	}

	/**
	 * the dfo is bound from now on
	 **/
	final void optimizeToIndexDfoBoundDfo( Dfo dfo ) {
		// Lets a node mark itself bound for the rest of the pass.
		addToBoundDfos( dfo );
	}

	/**
	 * use an index for the scan where possible and filter it by the bound
	 * predicates
	 **/
	final void optimizeToIndexDfoLeaf( DfoTableScan dfo_scan ) throws ULjException {
		// The scan may come back as a new node, so the returned node is the one that gets bound
		// and filtered.
		dfo_scan = optimizeToIndexScan( dfo_scan );
		// Adding the scan before collecting predicates lets predicates that read this scan count
		// as bound and move into its filter.
		addToBoundDfos( dfo_scan );

		// Put all of the predicates into a filter that hasn't been used,
		// or have been pruned as far as possible

		Expr and_push_down = pushDownPredicates();
		// When nothing bound can be pushed, the scan stays without a filter.
		if( and_push_down != null ) {
			// Put the filter into the tree.
			DfoFilter dfo_filter = new DfoFilter( and_push_down );
			dfo_filter.setChild( dfo_scan );
			_iterator.replace( dfo_filter );
		}
	}

	private DfoTableScan optimizeToIndexScan( DfoTableScan dfo_scan )
		throws ULjException {
		// Scans that can't be bound keep their plain access path.
		if( dfo_scan.canBeBound() ) {
			_current_dfo = dfo_scan;
			if( _bind_info == null ) {
				// BindInfo is created once and re-initialized for every scan with a snapshot of
				// the dfos bound so far.
				_bind_info = new BindInfo( this );
			}

			// all the dfos bound at this stage
			JrArray dfos = new JrArray();
			for( int i = 0; i < _no_bound_dfos; i++ ) {
				dfos.append( _bound_dfos[i] );
			}
			_bind_info.initialize( dfo_scan, dfos );

			IndexBounds index_bounds = new IndexBounds();

			// Walk up the predicate list to see if there is something that we
			// can
			// create bounds for. Only predicates in the current visible
			// region are considered.
			Expr current_predicate;
			IndexBounds predicate_index_bounds;
			// Walks outward from the nearest ancestor. The bounds of each predicate in the current
			// visible region are merged with an AND.
			for( int i = _depth; i > 0; ) {
				i--;
				current_predicate = _predicates[i];
				if( current_predicate == null ) {
					continue;
				}
				if( _no_visible_regions != _visible_region_counts[i] ) {
					continue;
				}
				// For every predicate try converting the predicate to column
				// bounds, relative to the possible indexes.

				predicate_index_bounds = new IndexBounds();
				_bind_info.findBoundsForPredicate( predicate_index_bounds,
					current_predicate );
				index_bounds.mergeAnd( this, predicate_index_bounds );
			}
			if( index_bounds.count() > 0 ) {
				short found_column_count = 0;
				JrIndex best_index = null;
				// find the index with the most bound columns
				indexIteratorStart( dfo_scan );
				// Keeps the first index with the most bound columns; a later index must bind
				// strictly more to replace it. For example, counts 1, 2, 2 pick the second index.
				while( _index_no_iterating < _index_count_iterating ) {
					short this_found_columns = index_bounds.getNumberIndexColumns( _current_index );
					if( this_found_columns > found_column_count ) {
						found_column_count = this_found_columns;
						best_index = _current_index;
					}
					indexIteratorNext();
				}

				// If an index was found, then change the access to a bounds
				// expression
				if( best_index != null ) {

					// Only reached when some index binds at least one column; found_column_count
					// then limits how many columns are used.
					dfo_scan = convertToIndexScan( dfo_scan, index_bounds,
						best_index, found_column_count );

					// Delete all dependent predicates
					for( int i = _depth; i > 0; ) { // notice >,
						// After the conversion, comparisons already enforced by the kept bounds
						// are removed from every ancestor slot, in any region. A slot whose whole
						// predicate is removed becomes null.
						i--;
						current_predicate = _predicates[i];
						if( current_predicate == null ) {
							continue;
						}
						_predicates[i] = pruneIndexPredicate( index_bounds,
							(DfoIndexScan)dfo_scan, current_predicate );
					}
				}
			}
		}
		return dfo_scan;
	}

	/**
	 * optimizeToIndexDfos - insert predicates on the DFOs and use indexes for
	 * bound scans
	 */
	private void optimizeToIndexDfos( DfoSubQuery dfo_sq ) throws ULjException {
		Dfo this_dfo;

		// Need the temp array to store predicates for each region, when reach a
		// node, pull it off the top of the stack.
		_current_sub_query = dfo_sq;
		// Fresh arrays are made for each run, with every slot null. _depth and _no_visible_regions
		// are not reset here and carry over from earlier walks.
		_predicates = new Expr[MAX_DFO];
		_visible_region_counts = new byte[MAX_DFO];
		_bound_dfos = new Dfo[MAX_DFO]; // these
		// determined
		// per pass
		_iterator = new DfoIterTwice( dfo_sq );
		for( ;; ) {
			this_dfo = _iterator.next();
			if( this_dfo == null ) {
				break;
			}
			if( _iterator.visitingDown() ) {
				if( _depth < MAX_DFO ) {
					// Slots are written on the way down, so by the time a leaf is reached, every
					// ancestor's predicate is on the stack.
					_predicates[_depth] = this_dfo.getOptimizationPredicate();
					// if it's a rowlimit opens a visible subquery!
					if( this_dfo instanceof DfoRowLimit ) {
						// A row limit opens its new region before its own count is recorded, so
						// its own predicate lives in the inner region.
						_no_visible_regions++;
					}
					_visible_region_counts[_depth] = _no_visible_regions;
				}
				// references to data protected by a subquery are not
				// allowed;
				// singleton subqueries closes a visible subquery!
				if( this_dfo instanceof DfoTempTableBase ||
					this_dfo instanceof DfoGroupBy ) {
					// A temp table or group-by is recorded in the outer region and then lowers the
					// count for the nodes beneath it.
					_no_visible_regions--;
				}
				_depth++;

			}
			else {
				// if going up
				_depth--;
				// do the optimization
				this_dfo.optimizeToIndexDfos( this );
				// See if we are about to traverse to an LOJ lhs - if so, then
				// any predicates may
				// only refer to the LHS - set this up as though this is a
				// subquery boundary.

				Dfo parent_dfo = _iterator.getParent();
				// When this child has finished the left side of a left outer join, the parent's
				// slot gets a new region and the join's predicate. The nodes visited next then see
				// that predicate in a region of their own.
				if( parent_dfo != null && ( parent_dfo instanceof DfoJoin ) &&
					( (DfoJoin)parent_dfo ).isTraversingLHS() ) {
					if( parent_dfo instanceof DfoLeftOuterJoin ) {
						if( ( _depth - 1 ) < MAX_DFO ) {
							_visible_region_counts[_depth - 1] = ++_no_visible_regions;
							_predicates[_depth - 1] = ( (DfoLeftOuterJoin)parent_dfo )
								.getPredicate();
						}
					}
				}
				// leaving the region of a temp table or group by parent
				if( parent_dfo != null && ( ( parent_dfo instanceof DfoTempTableBase ) ||
					( parent_dfo instanceof DfoGroupBy ) ) ) {
					// Leaving a temp table or group-by child restores the count that was lowered
					// on the way down.
					_no_visible_regions++;
				}

				// leaving a rowlimit closes its region again
				if( this_dfo instanceof DfoRowLimit ) {
					// The same depth test as on the way down, so the increment and decrement of a
					// row limit always pair up.
					if( _depth < MAX_DFO ) {
						_no_visible_regions--;
					}
				}
			}
		}
		// Scratch state is released once the walk ends; _current_dfo and _current_sub_query stay
		// set.
		_predicates = null;
		_visible_region_counts = null;
		_bound_dfos = null;
		_iterator = null;
		
	}

	/**
	 * Asks every table scan reached by a shallow bottom-up walk for an index that gives the
	 * requested order. The first scan that can't, or any left outer join or union all, fails the
	 * whole subquery and requests the matching temp table. The result is GROUP_BY_DISTINCT when every
	 * scan's index handles the distinct, GROUP_BY_ORDER_ONLY after another distinct or group-by
	 * success, and GROUP_BY_FAILURE otherwise, including when there is no table scan.
	 */
	private byte processGroupByDfos( DfoSubQuery dfo_sq, Expr[] predicates,
		short no_predicates, byte processing_type ) {
		Dfo this_dfo;
		byte actions_performed = GROUP_BY_FAILURE;

		// For each index find list of columns in column ref exprs
		boolean failed = false;
		DfoIterBottomUpShallow dfo_iterator = new DfoIterBottomUpShallow(
			dfo_sq );
		for( ;; ) {
			this_dfo = dfo_iterator.next();
			if( this_dfo == null ) {
				break;
			}
			if( this_dfo instanceof DfoTableScan ) {
				byte optimization_results = ( (DfoTableScan)this_dfo )
					.establishGroupByIndex( dfo_sq, predicates, no_predicates,
						processing_type );
				// if an index can't be found then fail out.
				failed = optimization_results == GROUP_BY_FAILURE;
				if( failed ) {
					break;
				}
				switch( processing_type ) {
					case PROCESSING_DISTINCT:
						if( ( optimization_results & GROUP_BY_DISTINCT ) != 0
							&& actions_performed != GROUP_BY_ORDER_ONLY ) {
							actions_performed = GROUP_BY_DISTINCT;
							continue;
						}
						break;
					case PROCESSING_GROUP_BY:
						break;
					// Other processing types skip the result update.
					default:
						continue;
				}
				actions_performed = GROUP_BY_ORDER_ONLY;
			}
			else if( ( this_dfo instanceof DfoLeftOuterJoin ) ||
				( this_dfo instanceof DfoUnionAll ) ) {
				failed = true;
				break;
			}
		}
		dfo_iterator.complete();
		if( failed ) {
			// PROCESSING_ORDER_BY asks for no temp table here.
			switch( processing_type ) {
				case PROCESSING_DISTINCT:
					dfo_sq.requiresDistinctTempTable();
					break;
				case PROCESSING_GROUP_BY:
					dfo_sq.requiresGroupByTempTable();
					break;
				default:
					break;
			}
			actions_performed = GROUP_BY_FAILURE;
		}
		return actions_performed;

	}

	// try to replace anything involving the loop scan from this dfo with an
	// index
	// implementation
	private static Expr pruneIndexComparison( IndexBounds index_bounds,
		DfoIndexScan dfo, ExprBinaryOperator exp_bo ) {
		// Returns null when the comparison is already enforced by the scan's bounds, and the
		// comparison unchanged otherwise. The column side must belong to this scan. A column on
		// the right is handled by mirroring the operator, so 5 < T.x is read as T.x > 5.
		Expr other_side = null;
		Expr left = exp_bo.getLeft();
		Expr right = exp_bo.getRight();
		Expr retval = exp_bo;
		short opcode = exp_bo.getOperator();
		IndexBound col_bound;
		ExprColumnRef column_ref = null;

		if( ( left instanceof ExprColumnRef ) ) {
			column_ref = (ExprColumnRef)left;
			if( column_ref.getSource() == dfo ) {
				other_side = exp_bo.getRight();
			}
			else {// this column is not for this index scan
				column_ref = null;
			}
		}
		if( column_ref == null ) {
			// try the other side...
			if( ( right instanceof ExprColumnRef ) ) {
				column_ref = (ExprColumnRef)right;
				if( column_ref.getSource() == dfo ) {
					// Only the local opcode is mirrored; the expression node itself is not
					// rewritten.
					other_side = exp_bo.getLeft();
					// swap the opcodes: > and <, >= and <=
					switch( opcode ) {
						case 28:
							opcode = 29;
							break;
						case 29:
							opcode = 28;
							break;
						case 30:
							opcode = 31;
							break;
						case 31:
							opcode = 30;
							break;
						default:
							break;
					}
				}
				else {
					column_ref = null;// this column is not for this index scan
				}
			}
		}

		if( column_ref != null ) {
			boolean possible_match = false;
			Expr bound_to_match = null;
			// The returned value is used as the position of the column's bound in the list, and -1
			// means there is none.
			short bounds_count = index_bounds.columnInBounds( column_ref, false );

			if( bounds_count != -1 ) { // There is a bound mirroring the WHERE
										// predicate
				col_bound = ( (IndexBound)index_bounds._bounds
					.elementAt( bounds_count ) );
				switch( opcode ) {
					// = is only removable if the bound is an equality
					case 32:

						if( ( col_bound._upper_bound == col_bound._lower_bound ) &&
							( col_bound._upper_equality &&
							col_bound._lower_equality ) ) {
							possible_match = true;
							bound_to_match = col_bound._lower_bound;
						}
						break;

					// predicate is < or <= so a matching upper bound makes the
					// predicate removable, but < not equals to <=
					case 29:
						if( col_bound._upper_bound != null ) {
							if( !( col_bound._upper_equality ) ) {
								possible_match = true;
								bound_to_match = col_bound._upper_bound;
							}
						}
						break;

					case 31:
						if( col_bound._upper_bound != null ) {
							possible_match = true;
							bound_to_match = col_bound._upper_bound;
						}
						break;
					// predicate is > or >= so a matching lower bound make the
					// predicate removable, but > isn't equal to >=
					case 28:
						if( col_bound._lower_bound != null ) {
							if( !( col_bound._lower_equality ) ) {
								possible_match = true;
								bound_to_match = col_bound._lower_bound;
							}
						}
						break;

					case 30:
						if( col_bound._lower_bound != null ) {
							possible_match = true;
							bound_to_match = col_bound._lower_bound;
						}
						break;
					default:
						break;
				}

				// The operator must fit as well as the value. For example, T.x > 5 is removed
				// against a lower bound of 5 that is not inclusive, but not against an inclusive
				// one.
				if( possible_match ) {
					// The other side must match the bound's expression through Expr.matches; the
					// column side is already known to belong to this scan.
					boolean this_match = other_side.matches( bound_to_match );
					if( this_match ) { // remove the predicate
						retval = null;
					}
				}
			} // if(bounds_count!=-1)
		}
		return retval;
	}

	// try to replace anything involving the loop scan from this dfo with an
	// index
	// implementation
	private static Expr pruneIndexPredicate( IndexBounds index_bounds,
		DfoIndexScan dfo, Expr predicate ) {
		ExprBinaryOperator exp_bo;
		Expr left_ex;
		Expr right_ex;
		short operator;
		// Recurses through AND, OR and NOT and prunes comparisons at the leaves. The result is the
		// predicate with the removable parts dropped, or null if nothing is left. Other operators
		// and non-binary expressions are kept whole.
		Expr retval = predicate;

		if( predicate instanceof ExprBinaryOperator ) {
			exp_bo = (ExprBinaryOperator)predicate;
			operator = exp_bo.getOperator();
			switch( operator ) {
				case 2: // AND
				case 3: // OR

					left_ex = exp_bo.getLeft();
					right_ex = exp_bo.getRight();
					left_ex = pruneIndexPredicate( index_bounds, dfo, left_ex );
					right_ex = pruneIndexPredicate( index_bounds, dfo, right_ex );

					// If one side is removed, the node collapses to the other side; if both are,
					// retval becomes the null right side. Only when both survive is the existing
					// node updated in place.
					if( left_ex == null ) {
						retval = right_ex;
					}
					else if( right_ex == null ) {
						retval = left_ex;
					}
					else {
						exp_bo.setLeft( left_ex );
						exp_bo.setRight( right_ex );
					}
					break;
				case 24:// NOT: only removable if operand removable
					// The single operand of NOT is read from the right side.
					right_ex = exp_bo.getRight();
					right_ex = pruneIndexPredicate( index_bounds, dfo, right_ex );
					if( right_ex == null ) {
						retval = null;
					}
					else {
						exp_bo.setRight( right_ex );
					}
					break;
				case 28:
				case 29:
				case 30:
				case 31:
				case 32:
					retval = pruneIndexComparison( index_bounds, dfo, exp_bo );
					break;
				default:
					break;
			}
		}
		return retval;
	}

	// Push the bound conjuncts of the expression into the array
	private Expr pushDownConjuncts( Expr to_push, JrArray push_down_array ) {
		// Splits an AND tree: bound leaves move into push_down_array, and the returned expression
		// holds what remains, or null if everything moved. For example, (p AND q) with only p
		// bound appends p and returns q. AND nodes are reused, not rebuilt.
		ExprOperator e_op = (ExprOperator)to_push;
		Expr left_ex;
		Expr right_ex;

		if( e_op.getOperator() == 2 ) { // AND
			ExprBinaryOperator e_bo = (ExprBinaryOperator)e_op;
			left_ex = e_bo.getLeft();
			right_ex = e_bo.getRight();
			// recurse down the tree
			left_ex = pushDownConjuncts( left_ex, push_down_array );
			right_ex = pushDownConjuncts( right_ex, push_down_array );
			if( left_ex == null ) {
				to_push = right_ex;
			}
			else if( right_ex == null ) {
				to_push = left_ex;
			}
			else {
				e_bo.setLeft( left_ex );
				e_bo.setRight( right_ex );
			}
		}
		else {
			// Parts that are not ANDs, including ORs, move only as a whole.
			if( exprIsBound( to_push ) ) {
				push_down_array.append( to_push );
				to_push = null;
			}
		}
		return to_push;
	}

	// create a filter which stores the predicates
	private Expr pushDownPredicates() {
		Expr this_predicate;

		// List up all of them (remove them from the optimization domain as you
		// go along).
		JrArray predicate_array = new JrArray();
		// Ancestor slots are scanned from nearest to farthest. Only predicates of the current
		// region are taken, and each slot keeps just the part that could not move.
		for( int i = _depth; i > 0; ) { // Notice >
			i--;
			this_predicate = _predicates[i];
			if( this_predicate == null ) {
				continue;
			}
			// Don't push aggregates down
			if( this_predicate.isAggregate() ) {
				continue;
			}
			if( _no_visible_regions == _visible_region_counts[i] ) {
				_predicates[i] = pushDownConjuncts( this_predicate,
					predicate_array );
			}
		}

		// Roll the predicates up into one large expression.
		Expr to_insert = null;
		// The array is read from the end, so the first predicate collected becomes the right-most
		// operand; for example, collected p, q, r give ((r AND q) AND p).
		for( int i = predicate_array.count(); i > 0; ) { // Notice >
			i--;
			this_predicate = (Expr)predicate_array.elementAt( i );
			if( to_insert == null ) {
				to_insert = this_predicate;
			}
			else {
				to_insert = andTwoPredicates( to_insert, this_predicate );
			}
		}
		return to_insert;
	}

	/**
	 * Checks the semantics of the predicate of the article, using a query on
	 * the article's table filtered by that predicate.
	 */
	void semanticallyCheckPublicationPredicate( Article article ) throws ULjException {

		Expr root_expr = article.getPredicateExpr();
		if( root_expr == null ) {
			return;// all succeed
		}

		DfoTableScan dfo_table = new DfoTableScan(
			article.getTable() );

		DfoFilter dfo_filter = new DfoFilter( root_expr );
		// The statement's root is overwritten with a table scan under a filter that carries the
		// article predicate; whatever root was set before is replaced.
		DfoSubQuery dfo_sq = new DfoSubQuery( dfo_table, dfo_filter );
		( (PrepStmtQuery)_prep_stmt ).setRoot( dfo_sq );

		// Runs Preparer's checkSemantics rather than the override in this class.
		super.checkSemantics();
	}

	final void setHavingDerivedTable() {
		_has_derived_table = true;
	}

	/**
	 * Swaps the two operands and mirrors the ordering operator so the comparison keeps its
	 * meaning; for example, 5 < T.x becomes T.x > 5. = and other operators are kept as they are.
	 */
	private static void switchComparisonOperands( ExprBinaryOperator boper ) {
		Expr expr;
		expr = boper.getLeft();
		boper.setLeft( boper.getRight() );
		boper.setRight( expr );
		short opcode = boper.getOperator();
		// swap > and <, >= and <=
		switch( opcode ) {
			case 28:
				opcode = 29;
				break;
			case 29:
				opcode = 28;
				break;
			case 30:
				opcode = 31;
				break;
			case 31:
				opcode = 30;
				break;
			default:
				break;
		}
		boper.setOperator( opcode );
	}

	// ------------------------------
	// override methods
	// ------------------------------

	// -------------- checkSemantics abstract impl ------------------
	@Override
	void checkSemantics() throws ULjException {

		// The semantic check covers the whole tree, starting from the statement's root.
		Dfo root_dfo = ( (PrepStmtQuery)_prep_stmt ).getRoot();
		checkSemanticsDfoTree( root_dfo );
	}

	// -------------- generate ------------------

	@Override
	PreparedStatement generate() throws ULjException {
		PrepStmtQuery prepStmt = (PrepStmtQuery)_prep_stmt;
		// Generate code on the expression
		ExprGenerator generator = new ExprGenerator( this );
		// The same statement object is returned after the generator has visited every node of its
		// tree.
		generator.visitAll( prepStmt.getRoot() ); // traverse the tree
		return prepStmt;
	}

	// -------------- optimize ------------------

	@Override
	void optimize() throws ULjException {
		final DfoSubQuery root_subquery = ( (PrepStmtQuery)_prep_stmt )
			.getRoot();
		// The tree is optimized in place from the root subquery, and a root that is already
		// optimized is left as it is.
		optimizeQuery( root_subquery );
	}

	/**
	 * Replaces each derived table by the node visited before it and links the
	 * table scans to the root of the iteration for name lookups.
	 */
	private void removeDerivedTables( DfoIterBottomUp dfo_iter ) {
		// A derived-table subquery is replaced by the node visited just before it in bottom-up
		// order, and that replacement does not become last_visited. Every other table scan gets
		// the iteration root as its lookup link, which is the chain dfoHasBeenBound walks.
		Dfo dfo = null;
		Dfo last_visited = null;
		Dfo list_root = dfo_iter.getRoot();
		for( ;; ) {
			dfo = dfo_iter.next();
			if( dfo == null ) {
				break;
			}
			if( ( dfo instanceof DfoSubQuery ) &&
				( ( (DfoSubQuery)dfo ).isDerivedTable() ) ) {
				dfo_iter.replace( last_visited );
			}
			else {
				last_visited = dfo;
				if( dfo instanceof DfoTableScan ) {
					( (DfoTableScan)dfo ).setLookupLink( list_root );
				}
			}
		}
	}

}
