/*
 * Leaf plan node that reads rows from one table through a chosen index. During preparation,
 * semanticCheckUp binds the table name to the table's first index, or swaps in a dummy node for
 * DUMMY. The group-by optimizers may later replace that index with one covering the grouping
 * columns, and lookupColumnName turns column names into column references on this scan. At
 * execution, prepare opens a JrTableUsage over _index, fetch and restart move it and copy its
 * physical state into _state, and complete releases it. Column references created against the scan
 * are chained through _references so they can be repointed at a copy.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * internal class DfoTableScan
 *
 * defines the DFO for a single table scan.
 *
 * @see Dfo
 **/
class DfoTableScan extends Dfo
{

   //-----------------------------------------------------------
   // Class members
   //-----------------------------------------------------------

   /** name of the correlation name for this table */
   protected String _correlation_name;
   /** name of the table */
   protected String _table_name;
   /** utility use of the table */
   protected JrTableUsage _table_use;
   /** a DfoInsert lookup_stmt to which the parse tree should be linked */
   protected Dfo _lookup_link;
   /** indicates if an index has been established for this scan */
   protected boolean _index_estabed;
   /* indicates if a scan can never be a bound scan */
   protected boolean _never_bound;
   /** count of the number of order-by columns in optimization index */
   protected short _no_order_by;
   /* linked list of descendent expression column references */
   private ExprColumnRef _references;
   /** the index for this scan */
   protected JrIndex _index;
   /** count of number of group-by columns in optimization index */
   private short _no_group_by;

   //-------------------------------------------------------
   // Constructors/Initializers
   //-------------------------------------------------------
   /**
    * Default constructor
    */
   DfoTableScan() {}

   /**
    * Sets only the table name; the error offset and index are left at their defaults until later
    * steps set them.
    */
   DfoTableScan( String table_name )
   {
      _table_name = table_name;
   }

   /**
    * Constructor
    *
    * @param lexer a Lexer instance
    * @param result a parse result
    */
   DfoTableScan( Lexer lexer, ParseResult result )
   {
      super( result.getTokenOffset() );

      _table_name = lexer.getString( result );
   }

   /**
    * Constructor
    *
    * @param lexer a Lexer instance
    * @param result a parse result
    * @param correlation_result a parse result for the correlation name
    */
   DfoTableScan( Lexer lexer, ParseResult result,
                 ParseResult correlation_result )
   {
      this( lexer, result );

      // A token offset of 0 is read as no correlation name, so _correlation_name stays null and
      // qualified lookups can match only the table name.
      if ( correlation_result.getTokenOffset() != 0 ) {
         _correlation_name = lexer.getString( correlation_result );
      }
   }

   /**
    * Copies the index, names, lookup link and established flag. The never-bound flag, the order-by
    * and group-by counts, the table usage and the reference list are not copied; the references of
    * other are instead repointed at this copy.
    */
   DfoTableScan( DfoTableScan other)
   {
      super( other.getErrorOffset() );

      _index            = other._index;
      _correlation_name = other._correlation_name;
      _table_name       = other._table_name;
      _lookup_link      = other._lookup_link;
      _index_estabed    = other._index_estabed;

      // Afterwards every column reference registered on other reports this scan as its source.
      // Other's list still holds them, and this scan's own _references stays empty.
      relocateColumnRefs(other);
  }


   //-------------------------------------------------------
   // Public Interface
   //-------------------------------------------------------

   /**
    * adds a column reference to the table scan
    */
   void addColumnReference( ExprColumnRef column_ref )
   {
      // Pushes onto the front of a singly linked list threaded through the references themselves,
      // so the newest reference is visited first.
      column_ref.setNextReference( _references );
      _references = column_ref;
   }

   /**
    * Appends one select-list entry per table column, in column order, each a reference to column i
    * of this scan, and returns the last entry so the caller can keep appending. When select_list
    * is null the first entry becomes the subquery's select list, and each later entry is linked to
    * the right of the previous one. For a three-column table and a null select_list, entry 0
    * becomes the list head and entries 1 and 2 follow it.
    */
   ExprList buildSelectAll(short error_offset, ExprList select_list, DfoSubQuery subquery, JrArray exported_columns)
   throws ULjException
   {
      // Requires _index to be set, as semanticCheckUp does for a real table.
      JrTable table = _index.getTable();
      int no_cols = table.getNumCols();

      for ( int i = 0; i < no_cols; i++ ) {
         JrColumn column = table.getColumn( i );

         if (exported_columns != null) {
             // When an export array is given, a metadata entry is recorded for each column before
             // its reference is built.
             MetaData.createSelectStarTableScan(exported_columns, _table_name, _correlation_name, column.getName());
         }

         ExprColumnRef ref_expr = new ExprColumnRef( this, i, column.getDomain(), error_offset );

         ExprList nel = new ExprList( error_offset, ref_expr );
         
         nel.setSelect();

         if ( select_list == null ) {
            subquery.setSelectList( nel );
         }
         else {
            select_list.setRight( nel );
         }

         select_list = nel;
      }

      return select_list;
   }

   final boolean canBeBound()
   {
      return !_never_bound;
   }

   final void createPlan( StringBuffer buf, String title )
   {
      appendToPlan( buf, title );
      buf.append( '[' );
      buf.append( _index.getTable().getName() );
      buf.append( ',' );
      buf.append( _index.getName() );
      buf.append( ']' );
   }

   /**
    * Returns true when index2 keeps the ordering this scan relies on. The first _no_order_by
    * columns must match position by position, and each of the first _no_group_by columns of index1
    * must appear somewhere in index2. With both counts 0 it returns true. Example: with
    * _no_order_by 2, columns (3,5,1) and (3,5) are equivalent, but (3,5,1) and (3,1) are not
    * because position 1 holds 5 against 1.
    */
   final boolean equivalentIndexes( JrIndex index1, JrIndex index2 )
      throws ULjException
   {
      boolean         b_equivalent = false;
      int[] columns1 = index1.createColumnNumberArray();
      int[] columns2 = index2.createColumnNumberArray();

      if ( _no_order_by > 0 ) {
         // If index2 has fewer columns than the order-by count, it cannot supply the ordering, so
         // the result is false.
         if ( _no_order_by <= columns2.length ) {
            // the order columns are the left most index columns

            for ( int i = _no_order_by; i > 0; --i ) {
               if ( columns1[i-1] != columns2[i-1] ) {
                  return( b_equivalent );
               }
            }
         }
         else {
            return( b_equivalent );
         }
      }
      if ( _no_group_by > 0 ) {
         if ( _no_group_by <= columns2.length ) {
            // all group by columns are in the columns of the second index.

            for ( int i = _no_group_by; i > 0; ) {
               // Grouping does not depend on column order, so each group-by column is searched for
               // across all of index2.
               int col1 = columns1[--i];
               boolean b_found = false;

               for ( int j = columns2.length; j > 0; ) {
                  if ( col1 == columns2[--j] ) {
                     (b_found) = true;
                     break;
                  }
               }
               if ( !b_found ) {
                  return( b_equivalent );
               }
            }
         }
         else {
            return( b_equivalent );
         }
      }
      (b_equivalent) = true;
      return( b_equivalent );
   }


   /**
    * establishes the index to bind to for this scan.
    *
    * @param index a JrIndex instance.
    */
   final void establishIndex( JrIndex index )
   {
      _index_estabed = true;
      _index = index;
   }

   /**
    * computes the best index for the group by clauses.
    *
    * An optimization of 0 or 2 records the number of group-by columns
    * covered by the chosen index, an optimization of 1 records the
    * number of order-by columns.
    *
    * Returns 0 if no index was chosen, 4 if an index covers the
    * expressions, with 8 added when that index is unique.
    */
   final byte establishGroupByIndex( DfoSubQuery child,
                                     Expr[] exprs, short no_group_by,
                                     byte optimization )
   {
      // The returned mask starts at 0, which means no index was chosen. It becomes 4 on any cover,
      // and 8 is added for a unique full cover.
      byte     expr_cov   = 0;       // coverage mask

      // the group_by expressions of the de-aliased tree...

      // Compute the number of expressions and references that are
      // from this scan.  We are not interested in expressions
      // that are not from this scan...

      short no_relevant_exprs =
         ExprColumnRef.sortDfoExprsToEnd( this, exprs, no_group_by );

      // The search runs only when the count returned by sortDfoExprsToEnd is below no_group_by;
      // otherwise the current index is kept and 0 is returned. For example, with 3 group-by
      // expressions and a returned count of 1, a partially covering index records 2 columns.
      if ( no_relevant_exprs < no_group_by ) {
         // it is possible to create a covering index...

         JrArray indexes = _index.getTable().getIndexes();

         JrIndex best_index = null;
         short no_best_index_cols = -1;

         // Indexes are tried from last to first. A full cover (bit 2 of computeCoverage) records
         // the whole index column count, and a partial cover (bit 1) records only the number of
         // expressions past the returned count.
         for ( int i = indexes.count(); i > 0; ) {
            byte expr_match = 0;
            JrIndex index = (JrIndex) indexes.elementAt( --i );

            expr_match =
               index.computeCoverage( exprs, no_relevant_exprs, no_group_by );

            if ( ((int)expr_match & 2) != 0 ) {
               // we have full coverage...

               best_index = index;
               no_best_index_cols = index.getNumberColumns();
               expr_cov = 4;

               // we will quit if the index is unique...

               if ( index.isUnique() || index.isUniqueKey() ) {
                  // A unique full cover adds 8 and ends the search. A non-unique full cover keeps
                  // searching, so a later match may replace it.
                  expr_cov |= 8;
                  break;
               }
            }
            // If both bits are set, this branch runs after the full-cover branch and overwrites
            // the column count it just recorded with the partial count.
            if ( ((int)expr_match & 1) != 0 ) {
               // we have partial coverage...

               best_index = index;
               no_best_index_cols = (short) ( no_group_by -
                                              no_relevant_exprs );
               expr_cov = 4;

               // we will quit early for any non-zero optimization...

               if ( optimization != 0 ) {
                  // With optimization 0 the loop continues after a partial cover, so the last
                  // match in loop order, which is the lowest-numbered index, wins.
                  break;
               }
            }
         }
         if ( best_index != null ) {
            // set index as the best index...

            establishIndex( best_index );

            // Optimization 1 stores the count as the order-by prefix, and 0 or 2 store it as the
            // group-by count read by equivalentIndexes. Any other value establishes the index
            // without recording a count.
            switch ( optimization ) {
            case 1:
               _no_order_by = no_best_index_cols;
               break;
            case 0:
            case 2:
               _no_group_by = no_best_index_cols;
               break;
            }
         }
      }
      return( expr_cov );
   }

   /**
    * returns the correlation name for this table scan.
    *
    * @return String correlation name for this table scan.
    */
   final String getCorrelationName()
   {
      return( _correlation_name );
   }

   final int getGroupByCount()
   {
      return( _no_group_by );
   }

   /**
    * returns the index which is set for this table scan.
    *
    * @return JrIndex the index which is set for this table scan.
    */
   final JrIndex getIndex()
   {
      return( _index );
   }

   /**
    * returns a lookup link if present.
    *
    * @return Dfo the lookup link.
    */
   final Dfo getLookupLink()
   {
      return( _lookup_link );
   }

   /**
    * returns the table which is set for this table scan.
    *
    * @return String the table which is set for this table scan.
    */
   final String getTableName()
   {
      return( _table_name );
   }

   final JrTableUsage getTableUsage()
   {
      return( _table_use );
   }

   /**
    * indicates whether an index has been established.
    *
    * @return bool true if an index has already been established for this
    *         table scan, false otherwise.
    */
   final boolean indexIsEstablished()
   {
      return( _index_estabed );
   }

   /* the lookup operation */
   final void lookupColumnName( Preparer prep_stmt, String database_tb_name, String column_name )
   {
      // whether or not the correlation name matches...

      boolean     b_match_found     = false;
         // the appropriate column name type
      byte        col_name_type     = 2;

      // Reports its result through prep_stmt's lookup fields. A qualifier is compared with the
      // correlation name first (name type 4) and then with the table name (type 3). An unqualified
      // name has type 2, and a qualifier matching neither name returns without touching prep_stmt.
      JrTable     table             = _index.getTable();

      if ( database_tb_name != null ) {
         // does the correlation name match?
         if ( _correlation_name != null ) {
            if ( JrDatabase.equalsName( database_tb_name, _correlation_name ) ) {
               b_match_found   = true;
               col_name_type   = 4;
            }
         }

         // if no match then does the table name match...
         if( !b_match_found ) {
            if ( JrDatabase.equalsName( database_tb_name, table.getName() ) ) {
               b_match_found   = true;
               col_name_type   = 3;
            }
         }

         // if no match is found we're done. this ain't the one.
         if( !b_match_found ) return;
      }

      // findColumn checks that the column exists, and findColumnNumber supplies its position for
      // the new reference.
      JrColumn column = table.findColumn( column_name );
      if ( column != null ) {
         // A match already recorded in prep_stmt means the name has resolved elsewhere too, so the
         // lookup is marked ambiguous and stopped instead of choosing either one.
         if ( prep_stmt._lookup_found ) {
            // an ambiguous column name is an error...

            prep_stmt._lookup_found = false;
            prep_stmt._lookup_stop = true;
            prep_stmt._lookup_ambiguous = true;
         }
         else {
            // we have found the CR... we're beginning to prepare...

            prep_stmt._lookup_column_reference =
               new ExprColumnRef( this, table.findColumnNumber( column_name ),
                                  column.getDomain(),
                                  prep_stmt._lookup_expr.getErrorOffset());
            prep_stmt._lookup_found = true;
            prep_stmt._lookup_name_type = col_name_type;
         }
      }
   }

   /**
    * Only the table usage's current row is nulled, so prepare must have created _table_use first.
    */
   void makeRowNull( PrepStmtBase stmt_base ) throws ULjException
   {
      _table_use.makeRowNull();
      _state = 0;
   }

   /**
    * Looks for an index that contains every group-by column taken from this scan, matching names
    * without regard to case. Indexes are tried from last to first. An index with 31 or more
    * columns, or one missing a grouping column, is skipped. The first index that passes both
    * checks ends the loop, whether or not it is then chosen. An index is chosen only if the
    * matched columns fill its leading positions.
    */
   boolean optimizeForGroupBy( PreparerQuery opt_stmt, DfoSubQuery top_subquery )
   {
      boolean b_best_index_set = false;

      // we have only one table to evaluate.  Checking for defined columns
      // is unnecessary since we control the environment...

      boolean     b_refs_scan = false;
      JrTable     table             = _index.getTable();
      JrArray     indexes           = table.getIndexes();

      next_index:
      for ( int i = indexes.count(); i > 0; ) {
         // eff_cols gets one bit per index position where a grouping column was found.
         int eff_cols = 0;

         // examine each index

         JrIndex index = (JrIndex) indexes.elementAt( --i );
         JrArray columns = index.getColumns();

         // The position bits are held in an int, so indexes with 31 or more columns are skipped.
         if ( columns.count() >= 31 ) {
            // handle only indexes with fewer than 31 columns...

            continue;
         }

         // check each grouping column to see if its in the index...

         for ( ExprList group_by = top_subquery.getGroupBy();
               group_by != null; group_by = group_by.getRightList() ) {
            ExprGroupBy group_expr = (ExprGroupBy) group_by.getLeft();
            ExprColumnRef column_expr = (ExprColumnRef)
                           group_expr.getExpression().getReferencedExpression();

            if ( column_expr.getSource() == this ) {
               // match the name from the names stored in the table object...
               //
               b_refs_scan = true;

               String col_name = table.getColumn( column_expr.getColumnNumber() ).getName();
               boolean b_found = false;

               // name with other names in the index, marking its index position...

               for ( int j = columns.count() ; j > 0; ) {
                  if ( 0 == Utility.compareToIgnoreCase( (String) columns.elementAt( --j ), col_name ) ) {
                     // Grouping columns that repeat set the same bit again, so they add no new
                     // position.
                     eff_cols |= 1 << j;
                     b_found = true;
                     break;
                  }
               }

               // the column is not in this index, try the next one...

               if ( !b_found ) {
                  // A grouping column from this scan that is missing rules out the whole index;
                  // the scan moves on to the next index without reaching the final break.
                  continue next_index;
               }
            }
         }

         // if we find a best match, assume its the index

         if ( (eff_cols+1) == 1 << top_subquery.getGroupBy().countList() ) {
            // set best index match for optimization.

            for ( ExprList group_by = top_subquery.getGroupBy();
                  group_by != null; group_by = group_by.getRightList() ) {

               // Reached only when eff_cols+1 equals 1 << n, where n is the number of group-by
               // entries, that is, when exactly the low n bits are set. For example, with 2
               // entries found at index positions 0 and 1, eff_cols is 3 and 3+1 equals 4, so the
               // grouping columns form the index's leading prefix.
               ExprGroupBy group_expr = (ExprGroupBy) group_by.getLeft();
               ExprColumnRef column_expr = (ExprColumnRef)
                           group_expr.getExpression().getReferencedExpression();
               if ( column_expr.getSource() == this ){
                  // Only group-by entries whose column comes from this scan are marked as served
                  // by the index.
                  group_expr.markInOptimizationIndex();
               }
            }
            establishIndex( index );
            (_no_group_by) = (short) columns.count();
            // The group-by count just stored is the index's full column count, not the number of
            // grouping entries.
            b_best_index_set = true;
         }
         // we are done either way...
         break;
      }
      // True when an index was chosen, or when no examined group-by column came from this scan, so
      // there was nothing to optimize.
      return( b_best_index_set || !b_refs_scan );
   }

   void optimizeToIndexDfos( PreparerQuery opt_stmt )
      throws ULjException
   {
      opt_stmt.optimizeToIndexDfoLeaf( this );
   }

   boolean referencesTable( ValidatorForTableRefs val_stmt )
   {
      return val_stmt.getTable().matchesName( _table_name );
   }

   void relocateColumnRefs( Dfo old_table_scan )
   {
      // old_table_scan must be a DfoTableScan. Its list is walked but not moved, so this scan's
      // own _references is left unchanged.
      for ( ExprColumnRef column_ref =
               ((DfoTableScan)old_table_scan)._references;
            column_ref != null; ) {
         ExprColumnRef next = column_ref.getNextReference();

         column_ref.setSource( this );
         column_ref = next;
      }
   }

   final void semanticCheckDown( Preparer prep_stmt )
   {
      // Keeps whatever link prep_stmt returns when this scan is passed to setLookupLink.
      _lookup_link = prep_stmt.setLookupLink( this );
   }

   final Dfo semanticCheckUp( Preparer prep_stmt )
      throws ULjException
   {
      Dfo table_front = this;

      // are we really a dual table...

      if ( JrDatabase.equalsName( _table_name, "DUMMY" ) ) {
         // replace dual table with a dual table dfo...

         table_front = new DfoDummy();
         // The replacement DfoDummy takes this scan's error offset. The caller must use the
         // returned node in place of this scan.
         table_front.setErrorOffset(_error_offset);
      }
      else {
         // simply use the first index...

         _index = prep_stmt.getDatabase().
                     findTableExisting( _table_name ).getIndex( 0 );
      }
      // For a real table the scan starts on index 0 of the named table; the group-by optimizers
      // may later replace that index.
      return( table_front );
   }

   /**
    * sets the index for the table scan.
    *
    * @param index JrIndex
    */
   final void setIndex( JrIndex index )
   {
      _index = index;
   }

   /**
    * sets the lookup link for this table scan.
    *
    * @param link the lookup link
    */
   final void setLookupLink( Dfo link )
   {
      _lookup_link = link;
   }

   final void setNeverBound()
   {
      _never_bound = true;
   }


   //-------------------------------------------------------
   // Package Interface
   //-------------------------------------------------------

   byte complete( PrepStmtBase stmt_base )
      throws ULjException
   {
      // Releases the usage if prepare created one and sets the state to -2. A second call finds
      // _table_use null and only resets the state.
      if ( _table_use != null ) {
         _table_use.release();
      }
      _table_use = null;
      _state = -2;
      return( _state );
   }

   void createPlan( StringBuffer buf )
   {
      createPlan( buf, "table-scan" );
   }

   byte fetch( PrepStmtBase stmt_base, byte direction )
      throws ULjException
   {
      // perform the move...

      if ( direction == 1 ) {
         // Direction 1 moves forward; any other value moves backward.
         _table_use.nextInternal();
      }
      else {
         _table_use.previous();
      }

      // The scan state copies the table usage's physical state after the move, before the fetch
      // counter is updated.
      _state = _table_use.getPhysicalState();

      // update the fetch counter...

      return( updateFetchCtr() );
   }

   boolean hasDeletedRow()
   {
      // Asks the table usage only while the state is 0; in any other state it reports no deleted
      // row.
      return( _state == 0 ? _table_use.hasDeletedRow() : false );
   }

   byte prepare( PrepStmtBase stmt_base, byte direction )
      throws ULjException
   {
      // Each prepare opens a new table usage on _index's table, positioned for the given
      // direction, so _index must already be set.
      _table_use = new JrTableUsage( stmt_base.getConnection(),_index.getTable(), _index, direction );
      _state = _table_use.getPhysicalState();
      return( _state );
   }

   byte restart( PrepStmtBase stmt_base, byte direction )
      throws ULjException
   {
      // restart the table usage

      _table_use.restart( direction );
      // Restart reuses the usage that prepare created instead of opening a new one.
      _state = _table_use.getPhysicalState();
      return( _state );
   }

   final void setOrderByCount( int no_order_by_count )
   {
      _no_order_by = (short) no_order_by_count;
   }


}
