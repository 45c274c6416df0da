/*
 * Provides a cursor over one table in the order of one index, tracking its place with an index
 * Position and a state byte: -1 before the first row, 0 on a row, +1 past the last. nextInternal,
 * previousInternal and positionInternal move the Position and replace the current row, pairing
 * refRow and unrefRow so persistent rows record their row IDs only while held. Updating is staged:
 * updateBegin builds a work row with copy flags, set changes columns, and updateComplete fills
 * untouched columns and writes; delete, truncate and truncateDownload remove rows and log
 * transactions. next, previous, delete and both truncate methods synchronize on DbMgr._databases.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class JrTableUsage
{
   protected JrConnection	_connection;
   private JrTable              _table;
   private JrIndex              _index;
   /**
    * 1 means forward; positionInternal multiplies lookup flags by this value and restart compares
    * against it.
    */
   private byte                 _direction;
   private JrIndex.Position     _position;
   private byte                 _state; // Negative one (-1) means address is below first row.
                                       // Positive one (+1) means address is above last row.
                                       // Zero means physically positioned on a row.
   private boolean              _current_deleting;	// Indicates we need to store the position
							// but need to wait for the node and
							// next pointer to be locked
   private boolean              _current_deleted;  // Indicates the current row has been deleted.
   private JrRow                _row;

   // The remaining private variables are used only when performing UPDATE operations.

   private JrRow 	      _update_row;      // The new values of row.
   /**
    * Allocated on the first updateBegin and reused; getUpdateValue clears an entry when that
    * column is written.
    */
   private boolean[]         _copy;            // Flags to say whether this row be copied into
                                                // update_row at completion of UPDATE operation.

   // Construct a cursor that will iterate over the specified table in the given direction.
   JrTableUsage( JrConnection conn, String table_name, String index_name, int dir )
      throws ULjException
   {
			this( conn, conn.getDatabase().findTableExisting( table_name ), index_name, dir );
   }

   // Construct a cursor that will iterate over the specified table in the given direction.
   protected JrTableUsage( JrConnection conn, JrTable table, String index_name, int dir )
      throws ULjException
   {
      this( conn, table, table.findIndexRequired( index_name), dir );
   }

   JrTableUsage( JrConnection conn, JrTable table, JrIndex index, int dir )
      throws ULjException
   {
	_connection = conn;
      _table = table;
      _index = index;
      _direction = (byte) dir;

      // release undoes this registration with the index.
      _index.addCursor( this );
      // A forward cursor (dir 1) starts before the first row and any other direction starts past
      // the last, so the first move enters from the proper end.
      _state = (byte) (( dir == 1 ) ? -1 : 1);
      _position = index.createPosition();
   }

   /**
    * Completes the work flagged by adjustBeforeChangingIndex: if the row was found again, the
    * current row is re-read from the Position, otherwise the cursor is marked as sitting on a
    * deleted row.
    */
   void adjustAfterChangingIndex( boolean found_old_row )
      throws ULjException
   {
      if ( _current_deleting )
      {
		if ( found_old_row )
		{
		    JrRow old_row = _row;
		    _row = _position.getRow();
		    if ( old_row != _row )
		    {
			unrefRow( old_row );
			refRow( _row );
		    }
		}
		else
			_current_deleted = true;
		_current_deleting = false;
      }
      else if ( ( !_current_deleted ) && ( _state == 0 ) )
      {
      }
   }

   void adjustBeforeChangingIndex( JrRow old_row )
      throws ULjException
   {
      // Acts only when physically on a live row that is the row being changed; setting
      // _current_deleting lets adjustAfterChangingIndex re-read or mark it deleted.
      if ( _state != 1 && _state != -1 && !_current_deleted )
      {
		if ( _row == old_row )
		{
			// Set position to the current row. This is
			// necessary only if an earlier cursor deletes
			// this row while changing an index, so we set
			// the position to redo the deletion in this
			// index when leaf is lockable
			_position.goToLeaf();
			_current_deleting = true;
		}

      }
   }

   void adjustCursorsAfterTruncate()
      throws ULjException
   {
	// The table now has no rows, so there's no work to do here.
   }

   void adjustCursorsBeforeTruncate()
      throws ULjException
   {
	// Back up the cursor so that it is positioned before the
	// beginning of the truncated table.
   _position.reset();
   // Same start rule as the constructor, so the next move enters the now-empty table from the
   // proper end.
   _state = (byte) (( _direction == 1 ) ? -1 : 1);
   }

   void consolidateIndexPageCache()
      throws ULjException
   {
      DbPersistence persist = _table.getPersistence();
      // Only PsPersist storage consolidates its index page cache; other persistence does nothing
      // here.
      if ( persist instanceof PsPersist )
      	((PsPersist) persist).consolidateIndexPageCache();
   }

   void makeRowNull()
      throws ULjException
   {
      unrefRow( _row );
      // Replaces the current row with one newly created by the table and sets state 0, so column
      // reads work without the cursor being on an indexed row.
      _row = _table.createRow();
      _state = 0;
   }

   int getInt( int column_num )
      throws ULjException
   {
      return getValue( column_num).getIntInternal();
   }

   /**
    * Accepts "column" or "table.column"; only the first dot splits, and the prefix must name this
    * table or error -141 is raised. For "orders.id" on table orders, k=6 gives prefix "orders" and
    * column "id"; the result is the zero-based column number plus one.
    */
   int getOrdinal( String coldotname )
      throws ULjException
   {
      int i = 0;
      int j = coldotname.length();
      for( int k = 0; k < j; k++ )
      {
	if( coldotname.charAt( k ) == '.' )
	{
		i = k + 1;
		// verify tablename
		String tname = coldotname.substring( 0, k );
		if ( !JrDatabase.equalsName( tname, _table.getName() ) )
			JrException.throwException( -141, tname );
		break;
	}
      }

     String name = coldotname.substring( i, j );
     return _table.findColumnNumberRequired( name ) + 1;
   }

   byte getPhysicalState()
   {
      return _state;
   }

   JrIndex.Position getPosition()
   {
      return _position;
   }

   JrRow getRow()
      throws ULjException
   {
      _row.ensureInMemory();
      return _row;
   }

   byte getStateOfTableUse()
   {
      return _state;
   }

   String getString( int column_num )
      throws ULjException
   {
      return getValue( column_num).getString();
   }

   JrTable getTable()
   {
      return _table;
   }

   JrRow getUpdateRow()
   {
      return _update_row;
   }

   private JrValue getUpdateValue( int column_num )
      throws ULjException
   {
	verifyRowUpdateable();
	// Column numbers are one-based: valid values run from 1 to the column count, anything else
	// raises -735.
	if ( column_num <= 0 || column_num > _copy.length )
		JrException.throwException( -735, column_num );

	JrValue val = _update_row.getValue( column_num - 1 );
	val.checkReadOnly();
	// Clearing the copy flag keeps updateComplete from overwriting the new value with the old one.
	_copy[column_num - 1] = false;  // To be thorough, we should copy the old value back, but there's no need.
      return val;
   }

   JrValue getValue( int column_num )
      throws ULjException
   {
		// Converts the one-based column number to the row's zero-based index.
		return _row.getValue( column_num - 1 );
   }

   void insert( JrConnection trans, JrRow row, boolean[] auto_incr_bits )
      throws ULjException
   {
      // Check if this row is locked by another connection.

		JrDatabase database = trans.getDatabase();

		// Temporary tables skip both the lock check and the transaction log.
		if( _table.isTemporary() == false )
		{
			database.verifyRowNotLocked( _connection, row, false, _table );
		}

      _table.insert( row, auto_incr_bits );

      if( _table.isTemporary() == false )
      {
			database.addTransactionInsert( trans, _table, row );
		}
   }

   boolean isNull( int column_num )
      throws ULjException
   {
      return getValue( column_num).isNull();
   }

   boolean nextInternal()
      throws ULjException
   {
      if ( _direction == 1 )
      {
	// After the current row was deleted, the Position is only revalidated with verifyPos instead
	// of being stepped, so the row that now occupies that slot is not skipped; past the end
	// nothing moves.
	if (_current_deleted)
	    {if (_state == 0)
		 _state = _position.verifyPos();
	    }
	
	else
	    {if ( _state != 1 )
		{if ( _state == -1 )
			 _state = _position.getStartingPos();
		 _state = _position.getNextPos();
		}
	    }
      }
      else
      {
	    // A cursor whose direction is not 1 walks the index backward for next.
	    if (_state != -1)
		{if ( _state == 1 )
			 _state = _position.getEndingPos();
		 _state = _position.getPrevPos();
		}
      }

      // Any move leaves the cursor off the deleted row.
      _current_deleted = false;

      boolean retval = false;
      JrRow old_row = _row;
      if ( _state == 0 )
      {
	 _row = _position.getRow();
         retval = true;
      }

      // References change only when the row object changes, so staying on the same row leaves its
      // row ID recorded.
      if ( old_row != _row )
      {
	    unrefRow( old_row );
	    refRow( _row );
      }
      consolidateIndexPageCache();
      return retval;
   }

   /**
    * Walks the cursor from its current state to the end, inserting each row into the new index; a
    * persistent row is pinned in memory during the insert and unpinned only if lockInMemory
    * returned true.
    */
   void populateNewIndex( JrIndex index )
      throws ULjException
   {
      _table.ensureLoaded();
      boolean oldLockState = false;
		while( nextInternal() )
		{
			if( _row instanceof PsRow )
			{
				oldLockState = ((PsRow) _row).lockInMemory();
			}
			index.insert( _row );
			if( oldLockState )
			{
				((PsRow) _row).unlockInMemory( oldLockState );
			}
		}
   }

   boolean positionInternal( JrValue[] vals, byte flags )
      throws ULjException
   {
      // Flips the lookup sense for a backward cursor: flags 1 with direction -1 becomes -1.
      flags *= _direction;	// adjust for direction of cursor

      JrRow new_lookup_row = _table.createRow();

      // Set this new row to be the "work row".
      new_lookup_row.setAsWorkRow();

      int[]  colnum_array = _index.createColumnNumberArray();
      int  colnum_array_size = colnum_array.length;

      int  vals_size = vals.length;
      // Only key columns are filled: three values against a two-column index use the first two,
      // and fewer values give a partial-key lookup.
      if ( vals_size > colnum_array_size )
         vals_size = colnum_array_size;

      for ( int i = 0; i < colnum_array_size && i < vals_size; ++i )
         new_lookup_row.getValue( colnum_array[i] ).set( vals[i] );

      JrRow old_row = _row;
      _row = _position.lookUpRow( new_lookup_row, flags, vals_size );
      _current_deleted = false;	// New position, so no longer deleted

      boolean retval;
      // No row found means the cursor ran off its far end: +1 going forward, -1 going backward.
      if ( _row == null )
        {unrefRow( old_row );
	     if (_direction == 1)
	       _state = 1;
	     else
	       _state= -1;

           retval = false;
		 }

      else
		{_state = 0;
         // True only when the row landed on matches the lookup, although the cursor is positioned
         // on a row either way.
         retval = _position.isOnFoundRow();
		 if (old_row != _row)
			 {unrefRow( old_row );
			  refRow( _row );}
		}
      consolidateIndexPageCache();
      return retval;
   }

   boolean previousInternal()
      throws ULjException
   {
      // Mirror of nextInternal: for a backward cursor, previous steps the index forward, including
      // the deleted-row revalidation.
      if ( _direction == -1 )
      {
	if (_current_deleted)
		{if (_state == 0)
			 _state = _position.verifyPos();
		}

	else
		{if ( _state != 1 )
			{if ( _state == -1 )
				 _state = _position.getStartingPos();
			 _state = _position.getNextPos();
			}
      	}
      }

      else
      {
	    if (_state != -1)
		{if( _state == 1 )
			 _state = _position.getEndingPos();
		 _state = _position.getPrevPos();
		}
      }

      _current_deleted = false;

      boolean retval = false;
      if ( _state == 0 )
      {
         JrRow old_row = _row;
	 _row = _position.getRow();
        if ( old_row != _row )
			{
			unrefRow( old_row );
			refRow( _row );}
         retval = true;
      }

      consolidateIndexPageCache();
      return retval;
   }

   /**
    * Unregisters from the index and drops every reference; afterwards _connection is null, so
    * verifyCanBeUsed raises -908 on any further use.
    */
   void release()
      throws ULjException
   {
      if ( _index != null )
         _index.removeCursor( this );

	_table = null;
	_index = null;

	_position.release();
	_position = null;

		unrefRow( _row );
	_row = null;
	if (_update_row != null)
		{
		_update_row = null;
		_copy = null;
		}

	_connection = null;
   }

   private void reLookupRow()
	   throws ULjException
   {
      if ( _row != null )
         _position.lookUpRow( _row, _direction, _index.getNumberColumns() );
   }

   void set( int column_num, int val )
      throws ULjException
   {
      getUpdateValue( column_num ).set( val );
   }

   JrRow swapRow( JrRow new_row )
      throws ULjException
   {
      JrRow old_row = _row;
	// Returns the old row so callers such as JrSyncTable.acceptsRow can swap it back.
	refRow( new_row );
	unrefRow( _row );
      _row = new_row;
      return old_row;
   }

   void verifyCanBeUsed()
	  throws ULjException
   {
	if( _connection == null )
		{
			JrException.throwException( -908 );
		}
	_connection.verifyUsable();
   }
   // Delete the row that is currently the focus of attention.  This method
   // can be called only when the cursor is positioned on a row that has
   // not been deleted.
   void delete()
			throws ULjException
   {
		// verifyCanBeRead requires a live current row; _current_deleted then makes the next move
		// revalidate instead of stepping.
		synchronized( DbMgr._databases )
		{
			verifyCanBeRead();
			JrDatabase database = _connection.getDatabase();
			database.verifyRowNotLocked( _connection, _row, true, _table );

			JrRow saved_row = _row;
			_table.delete( _row );
			_current_deleted = true;    // _row has been deleted.

			database.addTransactionDelete( _connection,  _table, saved_row );
		}
   }

	int
	truncate()
		throws ULjException
	{
		synchronized( DbMgr._databases )
		{
			verifyCanBeUsed();

			int total_rows = 0;

			// Temporary tables delete each row as the cursor walks them, with no lock checks or
			// logging, and return the count.
			if ( _table.isTemporary() )
			{
				// Special handling for deleting rows from a temporary table. No
				// need to log anything.
				JrTable temp_base_table = _table;

				temp_base_table.adjustCursorsBeforeTruncate();
				while( nextInternal() == true )
				{
					temp_base_table.deleteTempTableRow( _row, true );
					_current_deleted = true;
					++total_rows;
				}
				temp_base_table.adjustCursorsAfterTruncate();

				return total_rows;
			}

			// Rows are batched into truncate transactions of at most unitOfWork rows: with 100 per
			// batch, 250 rows give batches of 100, 100 and 50. A full batch is flushed just before
			// the next row is stored, and row_list is reused.
			int unitOfWork = getTruncateMaxRows();
			JrRow[] row_list = new JrRow[unitOfWork];
			int rowCount = 0;
			JrArray	 transList = new JrArray();

			JrDatabase database = _connection.getDatabase();
			try {
				while( nextInternal() == true )
				{
					database.verifyRowNotLocked( _connection, _row, true, _table );
					if ( rowCount == unitOfWork )
					{
						transList.append( database.createTransactionTruncate( 
							_table, row_list, rowCount ) );
						rowCount = 0;
					}
					JrRow saved_row = _row;
					_table.delete( _row );
					_current_deleted = true;
					row_list[rowCount++] = saved_row;
					++total_rows;
				}
				if ( rowCount > 0 )
				{
					transList.append( database.createTransactionTruncate( 
							_table, row_list, rowCount ) );
					rowCount = 0;
				}
				// Transactions are added to the connection newest batch first.
				for ( int i=transList.count()-1; i>=0; i-- )
				{
					_connection.addTransaction( (Transaction)transList.elementAt( i ) );
				}
			}
			catch ( ULjException e ) 
			{
				// Put the rows of the unfinished batch back into the indexes
				// and roll back the batches already created.
				for ( int i=rowCount; i>0; )
				{
					_table.insertIntoIndexes( row_list[--i] );
				}
				for ( int i=transList.count()-1; i>=0; i-- )
				{
					((Transaction)transList.elementAt( i )).rollback( database );
				}
				throw e;
			}

			consolidateIndexPageCache();
			return total_rows;
		}
	}
	/**
	 * Unlike truncate, rows are not deleted here or marked deleted; they are collected into
	 * truncate transactions flagged as downloaded and handed to the database, and the check also
	 * refuses rows that are uploading.
	 */
	int
	truncateDownload()
		throws ULjException
	{
		synchronized( DbMgr._databases )
		{

			int total_rows = 0;
			int unitOfWork = getTruncateMaxRows();
			JrRow[] row_list = new JrRow[unitOfWork];
			int rowCount = 0;
			Transaction trans=null;
			JrArray	 transList = new JrArray();

			JrDatabase database = _connection.getDatabase();
			try {
				while( nextInternal() == true )
				{
					database.verifyRowNotLockedOrUploading( _connection,  _table, _row, false );
					if ( rowCount == unitOfWork )
					{
						trans = database.createTransactionTruncate( 
							_table, row_list, rowCount );
						transList.append( trans );
						rowCount = 0;
					}
					row_list[rowCount++] = _row;
					++total_rows;
				}
				if ( rowCount > 0 )
				{
					trans = database.createTransactionTruncate( 
							_table, row_list, rowCount );
					transList.append( trans );
					rowCount = 0;
				}
				for ( int i=transList.count()-1; i>=0; i-- )
				{
					trans = (Transaction)transList.elementAt( i );
					trans.setDownloaded();
					database.addDownloadedTransaction( trans );
				}
			}
			catch ( ULjException e ) 
			{
				throw e;
			}
			
			return total_rows;
		}
	}

	private int
			getTruncateMaxRows()
					throws ULjException
	{
			// Rows per truncate transaction that fit in one page: usable page size minus the
			// measured size of an empty truncate transaction plus one packed int, divided by the
			// packed size of one int per row. With a usable size of 4086, a fixed part of 20 and 1
			// per row, this gives 4066.
			int pageSize= _connection.getDatabaseInfo().getPageSize();		
			// Subtract the fixed per-page overhead.
			pageSize -= 2;
			pageSize -= 8;
 
			TransactionTruncate tdfo = new TransactionTruncate( _table, null);
			int fixedSize = PsPersist.transactionPersist( null, 0, 0, tdfo);
			fixedSize += Utility.packInt(null, 0, 0);
			int rowSize = Utility.packInt(null, 0, 0);

			return (pageSize-fixedSize)/rowSize;
	}

   /**
    * Unlike updateComplete, the update row is written without filling untouched columns from the
    * current row, and _update_row stays set afterwards.
    */
   void update()
      throws ULjException
   {
      JrDatabase database = _connection.getDatabase();
      database.verifyRowNotLocked( _connection, _row, true, _table );

      verifyRowUpdateable();
      _update_row.endBlobUpdatePhase();
      database.getPersistence().rowUseSubsequent( _row );

      JrRow old_row = _row;
      JrRow new_row = _table.update( old_row, _update_row );

      // Reset the object id of the updated row.
      new_row.setObjectId( 0 );
      database.addTransactionUpdate( _connection, _table, new_row, _update_row );
      consolidateIndexPageCache();
   }

   void updateBegin()
      throws ULjException
   {
      // Requires a live current row; all copy flags start true and primary index columns are then
      // made read-only, so getUpdateValue rejects key changes through checkReadOnly.
      verifyCanBeRead();

      _update_row = _table.createRow();
      if ( null == _copy )
         _copy = new boolean[_table.getNumCols()];

      for ( int i = 0; i < _copy.length; i++ )
      {
		_update_row.getValue( i).setReadOnly(false);
		_copy[i] = true;
      }

      _table.markPrimaryIndexColumnsReadOnly( _update_row );
   }

   void updateComplete()
      throws ULjException
   {
       try
      {
         verifyRowUpdateable();
         JrDatabase database = _connection.getDatabase();
         database.verifyRowNotLocked( _connection, _row, true,_table );
		   database.getPersistence().rowUseSubsequent( _row );
		   _update_row.endBlobUpdatePhase();

         // Walks columns from last to first, copying each still-flagged old value into the update
         // row, then leaves every column read-only.
         for ( int i = _copy.length; i > 0; )
         {
			JrValue old_val = _row.getValue( --i);
			JrValue new_val = _update_row.getValue( i);
            if ( _copy[i] )
			{
			   new_val.setReadOnly( false );
			   new_val.setInternal( old_val );
			}
			new_val.setReadOnly( true );
		 }

		JrRow old_row = _row;
         JrRow new_row = _table.update( old_row, _update_row );

         // Reset the object id of the updated row.
         new_row.setObjectId( 0 );
         database.addTransactionUpdate( _connection, _table, new_row, old_row );
      }
      finally
      {
         // Clearing the update row even on failure ends the update phase, so later set calls raise
         // -197 until updateBegin is called again.
         _update_row = null;
      }
   }

   // Returns true if the current row has been deleted.  Otherwise, returns false.
   boolean hasDeletedRow()
   {
      return _current_deleted;
   }

   byte restart( byte dir )
	    throws ULjException
   {
      _current_deleted = false;

      _position.reset();
      unrefRow( _row );
      _row = null;
      // A dir equal to the cursor's direction goes before the first row (-1), any other goes past
      // the last (+1); the new state is returned.
      _state = (byte) (( _direction == dir ) ? -1 : 1);
      return _state;
   }

   boolean next()
	  throws ULjException
   {
      synchronized( DbMgr._databases )
		{
			verifyCanBeUsed();
			return this.nextInternal();
		}
   }

   boolean previous()
	  throws ULjException
   {
      synchronized( DbMgr._databases )
		{
			verifyCanBeUsed();
			return this.previousInternal();
		}
   }

   private void refRow( JrRow row )
      throws ULjException
   {
      // Only persistent rows of tables that are neither system nor temporary record a row ID;
      // unrefRow mirrors this to remove it.
      if( ( row != null ) && ( row instanceof PsRow ) )
      {
         PsRow psRow = (PsRow) row;
         PsTable  cur_table = psRow.getTable();
	 if ( ( cur_table != null ) && !cur_table.isSystemOrTemporary() )
         	psRow.recordRowID();
      }
   }

   private void unrefRow( JrRow row )
      throws ULjException
   {
      if( ( row != null ) && ( row instanceof PsRow ) )
      {
         PsRow psRow = (PsRow) row;
         PsTable  cur_table = psRow.getTable();
	 if ( ( cur_table != null ) && !cur_table.isSystemOrTemporary() )
         	psRow.removeRowID();
      }
   }

   private void verifyCanBeRead()
	  throws ULjException
   {
	verifyCanBeUsed();

   	// Error -197 unless the cursor is on a row (state 0) that has not been deleted.
   	if ( _state != 0 || _current_deleted == true )
	{
                 JrException.
		   throwException( -197 );
	}
   }

   void verifyRowUpdateable()
      throws ULjException
   {
      // Error -197 unless updateBegin has run and the current row has not been deleted since.
      if ( _update_row == null || _current_deleted == true )
      {
       JrException.
	throwException( -197 );
      }
   }
}
