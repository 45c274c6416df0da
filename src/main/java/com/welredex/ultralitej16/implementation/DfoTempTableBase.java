/*
 * Plan node that copies its child's rows into a temporary table and then answers fetches from a
 * scan over that table. At preparation, createTable collects the subclass's data and order
 * expressions, createSchema creates the table and its sort index, and relocate rewrites the
 * subquery's expressions to refer to columns of the internal _scan instead of their original
 * sources. At execution the first fetch drains the child through the subclass's insert, closes the
 * child and sets TMP_FLAG_TEMP_TABLE_BUILT, and later fetches only move _scan. Prepare and
 * complete clear that flag, so the table is filled again on the next run.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * internal class DfoTempTableBase
 *
 * Base class for DFOs that build and scan a temporary table.
 *
 * @see Dfo
 **/
abstract class DfoTempTableBase extends DfoSingleChild
{

   //-------------------------------------------------------
   // Class members
   //-------------------------------------------------------

   /** the scan object used for the temp table */
   protected DfoTableScan _scan = new DfoTableScan();
   /** a list of expressions defining the temp table */
   protected ExprList _exprs;
   /** the temp table */
   protected JrTable _temp_table;

   /** the order by clause flag for creating the schema. */
   static byte TMP_FLAG_ORDER = (byte) 0x80;
   /** the group by clause flag for creating the schema. */
   static byte TMP_FLAG_PRESERVE_GRPBY = (byte) 0x40;

   /** relocation flags for constructing the temp table */
   static byte TMP_FLAG_RELOC_SELECT      = (byte) 0x20;
   /**
    * Each flag uses its own bit of _flags, so several can be combined with OR and tested with a
    * mask.
    */
   static byte TMP_FLAG_RELOC_ORDER_BY    = (byte) 0x10;
   static byte TMP_FLAG_RELOC_GROUP_BY    = (byte) 0x08;
   static byte TMP_FLAG_RELOC_HAVING      = (byte) 0x04;
   static byte TMP_FLAG_RELOC_AGG_FUNS    = (byte) 0x02;

   /** indicates whether the temp table has been built yet */
   static byte TMP_FLAG_TEMP_TABLE_BUILT = (byte) 0x01;

   /** flags for instructing how to construct the schema */
   byte _flags;


   //-------------------------------------------------------
   // Constructors/Initializers
   //-------------------------------------------------------

   /**
    * Constructor
    *
    * @param subquery a DfoSubQuery
    * @param child a Dfo
    */
   DfoTempTableBase( DfoSubQuery subquery, Dfo child )
   {
      super( child );

      // The inner scan takes the subquery's error offset. It has no index until createSchema sets
      // one.
      _scan.setErrorOffset(subquery.getErrorOffset());
   }

   /**
    * Constructor that inserts this dfo between the subquery and its child.
    *
    * @param subquery a DfoSubQuery
    */
   DfoTempTableBase( DfoSubQuery subquery )
   {
      // The subquery's current child must be read before setChild replaces it. The new node then
      // takes over that child and becomes the subquery's child, placing itself between them.
      this( subquery, subquery.getChild() );

      subquery.setChild( this );

      // marked as order by scan...

      _flags |= TMP_FLAG_ORDER;
   }


   //-------------------------------------------------------
   // Public Interface
   //-------------------------------------------------------

   ExprList buildSelectAll(short error_offset, ExprList select_list, DfoSubQuery subquery, JrArray exported_columns)
   throws ULjException {

      // Adds one select-list entry per temp-table expression, each a reference to column i of
      // _scan, and returns the last entry for further appending. For example, three expressions
      // produce references to columns 0, 1 and 2.
      ExprList expr_list = _exprs;

      for (int i = 0; expr_list != null;)
      {
         ExprColumnRef ref_expr = new ExprColumnRef( _scan, i,
                                                     expr_list.getDomain(),
                                                     expr_list.getErrorOffset());

         ExprList nel = new ExprList(ref_expr);

         if (select_list == null) {
            subquery.setSelectList(nel);
         }
         else {
            select_list.setRight(nel);
         }

         select_list = nel;
         expr_list = expr_list.getRightList();
         i++;
      }

      return select_list;
   }

   final ExprColumnRef createColumnRef( int column, Expr expr )
   {
      // The reference points at the given column of the inner scan but keeps the domain and error
      // offset of expr.
      ExprColumnRef column_ref = new ExprColumnRef( _scan, column,
                                                    expr.getDomain(),
                                                    expr.getErrorOffset() );
      return( column_ref );
   }

   /**
    * creates a new temp table and sort index object.
    *
    * Called prior to processing the order by or group by
    * clauses. This is not executed until all of the expressions for
    * each of the nodes has been built.
    *
    * @param opt_stmt a PreparerQuery
    * @param subquery a DfoSubQuery
    * @param no_distincts number of leading columns left out of the sort index
    */
   private void createSchema( PreparerQuery opt_stmt,
                                  DfoSubQuery subquery,
                                  int no_distincts )
   throws ULjException
   {
      JrDatabase database = opt_stmt.getDatabase();
      DbPersistence persist = database.getPersistence();

      // create the new temporary table for this sort operation

      JrTable temp_table = persist.createTempTable( database );
      JrIndex index = persist.createIndex( "sort-index", temp_table, database.getConfiguration(), true, ConstraintIndex.USE_DEFAULT_MAX_HASH_SIZE );

      index.setTemporaryIndex();

      // Group-by temp tables get a unique sort index.
      if ( this instanceof DfoTempTableGroupBy ) {
         index.setUnique();
      }

      // add the index to the table

      temp_table.addIndex( index );

      ExprList select_expr = _exprs;

      // Columns are named col_0, col_1 and so on. setLength(4) cuts the buffer back to the col_
      // prefix before each number is appended.
      StringBuffer cname = new StringBuffer( "col_" );
      short col_count = 0;

      while ( select_expr != null ) {
         // reset the string buffer length...

         cname.setLength( 4 );
         cname.append( col_count );

         String name = cname.toString();

         // add each column to the database

         JrDomain domain = select_expr.getDomain();

         JrColumn temp_column = new JrColumn(name, domain, true );
         temp_table.addColumn( temp_column );

         // if we are putting column in index...

         if ( col_count >= no_distincts ) {
            // 1 is descending, 0 ascending
            byte ordering =
               ( 0 != ((int)_flags & (int)TMP_FLAG_ORDER) &&
                 !select_expr.isAscending() )
               ? (byte) 1
               : (byte) 0;

            // Only columns at position no_distincts and beyond go into the sort index. A column is
            // descending only when TMP_FLAG_ORDER is set in _flags at this point and its
            // expression is not ascending. For example, with no_distincts 2 and four expressions,
            // col_2 and col_3 form the index.
            index.addColumn( name, ordering );

         }
         select_expr = select_expr.getRightList();
         col_count++;
      }

      // Both table-wide steps run only after every column has been added.
      temp_table.computePrefixBits();
      temp_table.transformTableDomains();

      // validate the max hash size info while the columns are indicated as strings
      // or binaries and not as long varchars or long binaries...
      index.validateMaxHashSize();

      // write the table to the database

      database.addTempTable( temp_table );
      // The scan is pointed at the new index, and later prepare calls open that index.
      _temp_table = temp_table;
      _scan.setIndex( index );

      // let the multi-stmt know...

      opt_stmt.registerTempTable( temp_table );

   }

   final void createTable( PreparerQuery opt_stmt, DfoSubQuery subquery )
   throws ULjException
   {
      // This assignment replaces any flags set earlier, including TMP_FLAG_ORDER from the splicing
      // constructor and the built flag. Aggregate-function relocation is not part of this set.
      _flags = (byte) ( TMP_FLAG_RELOC_SELECT |
                        TMP_FLAG_RELOC_ORDER_BY |
                        TMP_FLAG_RELOC_GROUP_BY |
                        TMP_FLAG_RELOC_HAVING );
      ExprList order_list = getOrderList( opt_stmt, subquery );
      ExprList data_list = getDataList( subquery );

      _exprs = ExprList.append( _exprs, data_list );

      // no_distincts counts every expression in _exprs before the order list is appended, and
      // those columns stay out of the sort index. For example, two data expressions and one order
      // expression make col_0 and col_1 unindexed and col_2 indexed.
      int no_distincts = ( _exprs == null ) ? 0 : _exprs.countList();

      _exprs = ExprList.append( _exprs, order_list );

      // create the physical schema...

      createSchema( opt_stmt, subquery, no_distincts );

      // A union-distinct table relocates only the order-by, whatever the flags say.
      if ( this instanceof DfoTempTableUnionDistinct ) {
         // for a union distinct table only the order-by is relocated...

         relocate( subquery.getOrderBy() );
      }
      else {
         // relocate the select list and the order-by...

         if ( 0 != ( _flags & TMP_FLAG_RELOC_SELECT ) ) {
            relocate( subquery.getSelect() );
         }

         if ( 0 != ( _flags & TMP_FLAG_RELOC_ORDER_BY ) ) {
            relocate( subquery.getOrderBy() );
         }
         // relocate the group-by...

         if ( 0 != ( _flags & TMP_FLAG_RELOC_GROUP_BY ) ) {
            relocate( subquery.getGroupBy() );
         }
         // relocate agg functions...

         if ( 0 != ( _flags & TMP_FLAG_RELOC_AGG_FUNS ) ) {
            relocate( subquery.getAggFuns() );
         }
         // relocate the having...

         if ( 0 != ( _flags & TMP_FLAG_RELOC_HAVING ) ) {
            // The having expression is rewritten and stored back, because relocateExpr may return
            // a new root.
            subquery.setHaving( relocateExpr( subquery.getHaving() ) );
         }
      }
   }

   /**
    * Builds a parallel list in which entry n refers to column n of _scan, with the domain and
    * offset of the nth input expression. An empty input returns null.
    */
   protected final ExprList createReferencingList( ExprList list )
   throws ULjException
   {
      ExprList top_list = null;
      ExprList last_list = null;

      for ( int column = 0; list != null; list = list.getRightList() )
      {
         ExprColumnRef column_ref = createColumnRef( column++, list.getLeft() );

         ExprList col_expr = new ExprList( column_ref );

         if ( top_list == null ) {
            top_list = col_expr;
         }
         else {
            last_list.setRight( col_expr );
         }
         last_list = col_expr;
      }
      return( top_list );
   }

   /**
    * returns the underlying scan dfo.
    *
    * @return DfoTableScan
    */
   final DfoTableScan getUnderlyingScanDfo()
   {
      return( _scan );
   }

   void optimizeToIndexDfos( PreparerQuery opt_stmt )
   {
      opt_stmt.optimizeToIndexDfoBoundDfo( this );
   }

   boolean isBound( BindInfo bind_info )
   {
      // Both binding checks look only at the temp-table expressions, not at the child.
      return bind_info.exprIsBound( _exprs );
   }

   boolean isBound( PreparerQuery opt_stmt )
   {
      return opt_stmt.exprIsBound( _exprs );
   }

   final void relocate( ExprList list )
   {
      while ( list != null ) {
         // Each entry's expression is replaced in place by its relocated form.
         Expr expression = relocateExpr( list.getLeft() );
         // generate and assign a new expression

         list.setLeft( expression );
         list = list.getRightList();
      }
   }

   private void relocate( DfoSubQuery child )
   {
      // Visits every node of a nested subquery bottom up, so each node can move its own references
      // onto this temp table.
      for ( DfoIterBottomUp iter = new DfoIterBottomUp( child );; ) {

         Dfo next_child = iter.next();

         if ( next_child == null ) {
            break;
         }
         else {
            next_child.relocateForTempTable( this );
         }
      }
   }

   final Expr relocateExpr( Expr expression )
   {
      // Walks the expression bottom up and replaces any subexpression matching one of _exprs with
      // a reference to that column of _scan, then returns the possibly new root. Group-by wrappers
      // are unwrapped first, and subquery nodes are handed to the subquery relocation instead of
      // being matched. For example, if _exprs is (a, b+1), then b+1 becomes a reference to column
      // 1.
      if ( expression != null ) {

         ExprIterBottomUp iter = new ExprIterBottomUp( expression );
         for ( ;; ) {
            Expr next = iter.next();

            if ( next == null ) {
               break;
            }

            // The column position restarts at 0 for each visited node, so it counts entries of
            // _exprs from the head.
            int column_pos = 0; // the current column position...

            // unravel all group by's

            for ( Expr expr = next;; )
            {
               // Follows referenced expressions through any number of group-by layers until a node
               // of another kind is reached.
               Expr expr_orig = expr.getReferencedExpression();

               if ( expr_orig instanceof ExprGroupBy ) {
                  expr = ((ExprGroupBy) expr_orig).getExpression();
               }
               else if ( expr_orig instanceof ExprAtomicSelect ) {
                  relocate( ((ExprSubQueryRef)expr_orig).getSubQuery() );
                  break;
               }
               else if ( expr_orig instanceof ExprSubQuery ) {
                  relocate( ((ExprSubQuery) expr_orig).getSubquery() );
                  break;
               }
               else {
                  if ( expr_orig instanceof ExprIf ) {
                     // The branches of an IF are relocated on their own, and the IF as a whole is
                     // still compared with _exprs afterwards.
                     ExprIf if_expr = (ExprIf) expr_orig;

                     if_expr.setTrueExpr( relocateExpr( if_expr.getTrueExpr() ) );
                     if_expr.setFalseExpr( relocateExpr( if_expr.getFalseExpr() ) );
                  }

                  // replace orig_expr with column reference...

                  for ( ExprList list = _exprs; list != null; list = list.getRightList(),
                        column_pos++ ) {
                     // compare the expression with the matching eqexpr

                     Expr matchable = list.getMatchable();

                     // Only the first matching entry is used, so a duplicate expression in _exprs
                     // always maps to its lowest column.
                     if ( matchable.matches( expr_orig ) ) {
                        // With TMP_FLAG_PRESERVE_GRPBY set, a visited group-by node keeps its
                        // wrapper and only its inner expression is swapped; otherwise the visited
                        // node itself is replaced in the tree.
                        ExprColumnRef ref_expr =
                           new ExprColumnRef( _scan, column_pos,
                                              matchable.getDomain(),
                                              matchable.getErrorOffset() );
                        // if we are saving var references...

                        if ( next instanceof ExprGroupBy &&
                              0 != ((int)_flags & (int)TMP_FLAG_PRESERVE_GRPBY) ) {
                           ((ExprGroupBy) next).setExpression( ref_expr );
                        }
                        else {
                           iter.replace( ref_expr );
                        }
                        break;
                     }
                  }
                  break;
               }
            }
         }
         // The iterator's root reflects the replacements, including a replacement of the top node.
         expression = iter.getRoot();
      }
      return( expression );
   }

   void removeSubQueryReferences( Preparer prep_stmt )
   throws ULjException
   {
      Expr.removeSubQueryReferencesFromList( prep_stmt, _exprs );
   }

   /**
    * Hook called once the table is filled and before the first scan fetch; it does nothing here.
    */
   void tempTableBuilt( PrepStmtBase stmt_base, byte direction ) throws ULjException
   {
   }

   boolean traverseAll( TraverseAll traverse_all )
   throws ULjException
   {
      // The check short-circuits: _exprs is not visited when visiting _scan returns true.
      return( traverse_all.visitAll( _scan ) ||
              traverse_all.visitAll( _exprs ) );
   }


   //-------------------------------------------------------
   // Package Interface
   //-------------------------------------------------------

   abstract ExprList getDataList( DfoSubQuery subquery )
   throws ULjException;

   abstract ExprList getOrderList( PreparerQuery opt_stmt, DfoSubQuery subquery )
   throws ULjException;

   abstract void insert( PrepStmtBase stmt_base, JrRow table_row ) throws ULjException;

   final void createPlan( StringBuffer buf )
   {
      createPlan( buf, "temp-table" );
   }

   byte complete( PrepStmtBase stmt_base ) throws ULjException
   {
      // if we have a temp table then truncate it...

      if ( _temp_table != null ) {
         // Truncating empties the table, and clearing the built flag makes the next fetch fill it
         // again from the child.
         _temp_table.truncateTableNotCommitted( stmt_base.getConnection() );
         (_flags) &= ~TMP_FLAG_TEMP_TABLE_BUILT;
      }
      // The node's state follows the inner scan's completion state.
      _state = _scan.complete( stmt_base );
      return( _state );
   }

   byte fetch( PrepStmtBase stmt_base, byte direction )
   throws ULjException
   {
      // if the temp table has not been built yet, then build it...
      if ( 0 == ( (int)_flags & (int)TMP_FLAG_TEMP_TABLE_BUILT ) ) {
         // prepare the child table to be used

         _state = _child.prepare( stmt_base, (byte) 1 );

         // The child is drained only when its prepare returns -1. Rows are then inserted while
         // fetch returns 0, with one new temp-table row for each child row.
         if ( _state == -1 ) {
            // Insert each row into sort dfo

            while ( ( _state = _child.fetch( stmt_base, (byte) 1 ) ) == 0 ) {
               JrRow temp_table_row = _temp_table.createRow();

               insert( stmt_base, temp_table_row );
            }
         }

         // and only if all...

         if ( _state != 1 ) {
            // Building counts as finished only when the child's last state is 1. Any other end
            // state, including a prepare that did not return -1, gives -3 without setting the
            // built flag or closing the child, so the next fetch starts the build again.
            _state = -3;
            return( _state );
         }

         // since we've finished building the table, we can close our child.

         _child.complete( stmt_base );

         // indicate that the table has been built

         (_flags) |= TMP_FLAG_TEMP_TABLE_BUILT;

         // The subclass hook runs once per build, after the child is closed and before the first
         // fetch from the scan.
         tempTableBuilt( stmt_base, direction );
      }

      // retrieve the desired row from temp table

      _state = _scan.fetch( stmt_base, direction );

      // update the fetch counter...

      return( updateFetchCtr() );
   }

   void makeRowNull( PrepStmtBase stmt_base ) throws ULjException
   {
      // The null row is applied to the inner scan only, not to the child.
      _scan.makeRowNull( stmt_base );
   }

   byte prepare( PrepStmtBase stmt_base, byte direction )
   throws ULjException
   {
      // prepare the scan...

      _state = _scan.prepare( stmt_base, direction );
      (_flags) &= ~TMP_FLAG_TEMP_TABLE_BUILT;
      // Prepare opens the scan on the temp table before it holds rows and clears the built flag so
      // the first fetch fills it. The child is prepared later, inside fetch.
      return( _state );
   }

   byte restart( PrepStmtBase stmt_base, byte direction )
   throws ULjException
   {
      // Restart is a full complete followed by prepare, so the temp table is truncated and filled
      // again from the child on the next fetch instead of only moving the scan.
      complete( stmt_base );
      _state = prepare( stmt_base, direction );
      return( _state );
   }

}
