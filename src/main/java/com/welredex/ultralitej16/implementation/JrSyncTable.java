/*
 * Describes a table taking part in synchronization, optionally with a filter statement that limits
 * which rows are uploaded. uploadBegin prepares and runs the statement, acceptsRow evaluates its
 * predicate against a candidate row, and uploadEnd closes it; outside that window, or with no
 * statement, acceptsRow accepts every row.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljprotocol.SyncTable;
import com.welredex.ultralitej16.ULjException;

final class JrSyncTable extends SyncTable
{
   private PrepStmtQuery	_ps;
   private String		_sync_stmt;


   JrSyncTable( String tableName, long id, StringBuffer syncStmt )
   {
      super( tableName, id );

      if ( syncStmt != null )
         _sync_stmt = syncStmt.toString();
   }

   boolean acceptsRow( JrRow row )
      throws ULjException
   {
		boolean retval = true;
      if ( _ps != null )
      {
         // The prepared plan must have a filter directly under the root with a table scan beneath
         // it, or these casts fail.
         DfoFilter   filter = (DfoFilter)_ps.getRoot().getChild();
         Expr        expr   = filter.getPredicate();
         JrTableUsage table_use = ((DfoTableScan)filter.getChild()).getTableUsage();
			row.ensureInMemory();
			// The candidate is swapped in so the predicate reads its columns; finally restores the
			// scan's row even if evaluation throws.
			JrRow old_row = table_use.swapRow( row );
			try
			{
				expr.evaluateExpression( _ps );
				retval = expr.isTrue();
			}
			finally
			{
				// Put back the previous row of the table scan.
				table_use.swapRow( old_row );
			}
      }

      return retval;
   }

   void uploadBegin( JrConnection conn )
      throws ULjException
   {
      if ( _sync_stmt != null )
      {
         _ps = (PrepStmtQuery) conn.prepareStatementInternal( _sync_stmt, true );
         _ps.executeQuery();
      }
   }

   void uploadEnd()
      throws ULjException
   {
      if ( _ps != null )
      {
         _ps.close();
         _ps = null;
      }
   }
}
