package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.IndexSchema;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

// An index is a tree of nodes.  Each node holds hash values that approximate
// the key columns of its entries, together with references to rows.  Non-leaf
// nodes also reference their child nodes, and every node except the root
// refers to its parent.  All leaf nodes are at the same level and are
// doubly linked.

class JrIndex implements IndexSchema
{
    // The name of an index.
    protected String    _name;

    // Identifier of index in index list for this table.
    protected int       _id;

    // Table this index is associated with.
    protected JrTable   _table;

	// Columns that define the index, by name, in sort order.  _directions
	// holds FWD or BWD for each column.
    protected JrArray   _columns;
    protected JrArray   _directions;

	// Active cursors using this index on its owning table.
	protected JrArray	_cursors;
	
	// Maximum number of entries in a node, indexed by the node type
	// (leaf and root flags).
    protected int []	_limits;

	// Root of the index tree pointed to by this index.
    protected BTNode 	_root;
    
    // Flags affecting this index.
    protected byte 	_flags;
    
    // Maximum number of hash value bytes used.
    protected int 	_max_hash_size;
    
	// Current level of the index.
    protected int 	_level;

	// Table column numbers of the index columns.  Built on first use.
    protected int [] _column_numbers;

	// Position used in index operations.
    protected Position _ops_position;

	// Last leaf node of the tree, used to speed up inserts at the end of
	// the index.
	protected BTNode 	_last_leaf;

	// The path from the root node to the current working node: the
	// position within the node at each level.
	protected int [] 	_last_path;

	// Index flag bits.
    protected static final byte WRITE_VOLATILE = (byte) 0x10;
    protected static final byte MUST_VALIDATE_HASH_SIZE = (byte) 0x40;
    protected static final byte INDEX_PERSISTENT_FLAGS = (byte) 0xf;

    protected static final byte INDEX_UNIQUE_FLAGS = 3;

	// Direction flags.
	static final Boolean FWD = true;
	static final Boolean BWD = false;

    // Value to set on found rows
    protected static final int FIND_FIRST_TIE_BREAKER = 0;
    protected static final int FIND_LAST_TIE_BREAKER = -1;

	// Dummy row that sorts after all rows.  It marks the end of the
	// entries of the last leaf node.
	static final JrRow AFTER_ROWS = new JrRow();

	// Dummy row that sorts before all rows.
	static final JrRow BEFORE_ROWS = new JrRow();

    // Range of child positions in a parent node used when flowing space
    // between nodes or splitting them.  Set by getFlowRange.
    private static int _rangeBeginPosn;
    private static int _rangeEndPosn;

    private static final int CHECK_RANGE = 1;
    
    private static BTNode [] _allocated_nodes;

	// Text of SQL statement used to write an index row.
	private static final String INSERT_INTO_SYSINDEXES =
	"INSERT INTO sysindex" +
	"(table_id,index_id,index_name,index_flags,index_data,hash_size)" +
	"VALUES(?,?,?,?,?,?)";

	// Text of SQL statement used to write an index column row.
	private static final String INSERT_INTO_SYSINDEXCOLS =
	"INSERT INTO sysindexcolumn" +
	"(table_id,index_id,\"order\",column_id,index_column_flags)" +
	"VALUES(?,?,?,?,?)";

	///////////////////////////////////////////////////////////////////////////////
    // CONSTRUCTION/INITIALIZATION
	///////////////////////////////////////////////////////////////////////////////

    JrIndex(String name,
            JrTable table,
            Configuration cfg,
            int maxHashSize)
    throws ULjException
    {
        initialize(name, table, cfg, maxHashSize);
        
        if( table.isSystemTable() )
        {
            // The schema is already complete.
            initializeLimits(cfg);
            initializeRoot();
            
            // Suppress the validate max hash size.
            _flags &= ~MUST_VALIDATE_HASH_SIZE;
        }
    }
    
    JrIndex(JrTable table, String name, Configuration cfg, int maxHashSize)
    throws ULjException
    {
        initialize(name, table, cfg, maxHashSize);
    }
    
    JrIndex(JrTable table, String name, int flags, int maxHashSize)
    throws ULjException
    {
        Configuration cfg = table.getDatabase().getConfiguration();
        initialize(name, table, cfg, maxHashSize);
        _flags |= (byte)flags;

        // Suppress the validate max hash size.
        _flags &= ~MUST_VALIDATE_HASH_SIZE;
        
        initializeLimits(cfg);
    }

    BTNode accessRoot()
    throws ULjException
    {
        _level = _root.getLevel();
        
        if( _last_path == null || _last_path.length < (_level+1) )
            _last_path = new int[_level + 1];
        
        return _root;
    }

    final JrIndex addColumn(String colname)
    throws ULjException
    {
        addColumn(colname, (byte)0);
        return this;    // for convenience
    }

    final IndexSchema addColumn(String colname, byte direction)
    throws ULjException
    {
        synchronized (DbMgr._databases)
        {
            JrColumn col = _table.findColumnRequired(colname);
            JrDomain dom = col.getDomain();
    
            // Verify the type of the column.  The type must be comparable.
            if( !dom.isComparable() )
                JrException.throwException(-650, dom.getName());
            
            // Disallow primary key indexes on columns of this type.
            if( isPrimaryIndex() && dom.getType() == 16 )
                JrException.throwException(-1453, colname);
            
            Boolean directionCode = null;
            
            switch (direction)
            {
                case 0:
                    directionCode = FWD;
                    break;
                    
                case 1:
                    directionCode = BWD;
                    break;
                    
                default:
                    JrException.throwException(-735, direction);
            }
            
            if( (0 != (_flags & 1)) )
            {
                col.setUniqueKey();
            }
                
    		if( (0 != (_flags & 8)) &&
    			(_table.isSystemTable()) )
            {
    			col.setPrimaryKey();
            }
    
            // Attach the column to this object.
            _columns.append(colname);
            _directions.append(directionCode);
        }
        return this;
    }

	final void addColumn(JrColumn column, int direction)
	throws ULjException
	{
		_columns.append(column.getName());
        _directions.append((direction == 1 ? FWD : BWD));
	}

	// Add a cursor to the list of cursors using this index.
    final void addCursor(JrTableUsage cursor)
	throws ULjException
    {
		_cursors.append(cursor);
    }

	// Let the cursors using this index adjust after the index changed.
    private void adjustCursorsAfterChanging(boolean didInsert)
    throws ULjException
    {
		int i = _cursors.count();
		while( i > 0 )
		{
			--i;
			((JrTableUsage)_cursors.elementAt(i)).adjustAfterChangingIndex(didInsert);
		}
    }

	// Let the cursors using this index adjust after the table is truncated.
    void adjustCursorsAfterTruncate()
    throws ULjException
    {
		int i = _cursors.count();
		while( i > 0 )
		{
			--i;
			((JrTableUsage)_cursors.elementAt(i)).adjustCursorsAfterTruncate();
		}
    }

	// Let the cursors using this index adjust before the index changes.
    private void adjustCursorsBeforeChanging(JrRow row)
    throws ULjException
    {
		int i = _cursors.count();
		while( i > 0 )
		{
			--i;
			((JrTableUsage)_cursors.elementAt(i)).adjustBeforeChangingIndex(row);
		}
    }

	// Let the cursors using this index adjust before the table is truncated.
    void adjustCursorsBeforeTruncate()
    throws ULjException
    {
		int i = _cursors.count();
		while( i > 0 )
		{
			--i;
			((JrTableUsage)_cursors.elementAt(i)).adjustCursorsBeforeTruncate();
		}
    }

	private void adjustPosition(
		Position p, BTNode orig_node, int start, int end,
		BTNode dest_node, int shift)
	throws ULjException
	{
		// Only a position on orig_node within [start, end] is moved.
		if( p._curr_node != orig_node )
			return;

		if( p._posn < start )
			return;
		if( p._posn > end )
			return;

		p.setCurrNode(dest_node);
		p._posn += shift;
	}

	// Adjust the operation position and the positions of all cursors
	// using this index.
	private void adjustPositions(
		BTNode orig_node, int start, int end,
		BTNode dest_node, int shift)
	throws ULjException
	{
		adjustPosition(_ops_position, orig_node, start, end, dest_node, shift);

		int i = _cursors.count();
		while( i > 0 )
		{
			--i;
			adjustPosition(((JrTableUsage)_cursors.elementAt(i)).getPosition(),
							orig_node, start, end, dest_node, shift);
		}
	}

	// Allocate a node without contents.
	BTNode allocateNode()
	throws ULjException
	{
		return new BTNode(_max_hash_size);
	}

	// Allocate a leaf node or a non-leaf node.
	BTNode allocateNode(byte flags, BTNode parent)
	throws ULjException
	{
		// The number of elements in a node depends on the node type.
		int max_posn = _limits[(byte) (flags & BTNode.FLAG_MASK_TYPE)];

		return new BTNode(flags, max_posn, parent, _max_hash_size);
	}
	
	// Allocate the contents of a node.
	void allocateNode(BTNode node, byte flags, BTNode parent)
	throws ULjException
	{
		// The number of elements in a node depends on the node type.
		int max_posn = _limits[(byte) (flags & BTNode.FLAG_MASK_TYPE)];

		node.allocate(flags, max_posn);
		node.setParent(_table.getPersistence(), parent);
	}

	// Compare the row with the last row in the index.  If it goes after the
	// last row, position after it; if it is equal, position on it;
	// otherwise leave the position before all rows so that a full search
	// is needed.
	protected void checkLastRow(JrRow row, HashValue hv)
	throws ULjException
	{
		BTNode no;

		if( _last_leaf == null )
		{
			// Go down the right-most path to find the last leaf.
			no = accessRoot();

			while( !no.isLeaf() )
			{
				short p = no.getCount();

				// Stop if the hash is not greater than the last entry of
				// this node.
				if( (hv == null) || (no.compareHash(hv, p-1) < 0) )
				{
					no = no.getChild(p, this);
				}
				else
				{
					_ops_position.setCurrNode(no);
					_ops_position._posn = 0;
					_ops_position._state = Position.BEFORE_ROWS;

					return;
				}
			}

			setLastLeaf(no);

			_ops_position.setCurrNode(no);
		}
		else
		{
			_ops_position.setCurrNode(_last_leaf);
			no = _ops_position.accessNode();

			// Restore the position to work on the root of the table.
			_ops_position.setCurrNode(_root);
		}

		// Compare with the last row of the leaf.
		int ret;
		short posn = no.getCount();
		if (posn > 0)
		{
			ret = compareRows(no, posn-1, row, hv, row.getObjectId(), _column_numbers.length,
								(_flags & 3) == 0);
		}
		else
		{
			ret = -1;
		}

		// Determine if the inserted row is after the last position in the table.
		if (ret < 0)
		{
			_ops_position.setCurrNode(no);
			_ops_position._posn = posn;
			_ops_position._state = Position.AFTER_ROWS;
			_last_path[0] = posn;
		}
		else if( ret == 0 )
		{
			// The row is found.  Just update the state of the position.
			_ops_position.setCurrNode(no);
			_ops_position._posn = posn-1;
			_ops_position._state = Position.ON_ROW_FOUND;
		}
		else
		{
			_ops_position._posn = 0;
			_ops_position._state = Position.BEFORE_ROWS;
		}
	}

	// Compare two index column values.  Nulls sort first; the result is
	// inverted for descending columns.
	private int compareIndexValues(JrValue lval, JrValue rval, int cm)
	{
		int ret;

		if (lval.isNull())
		{
			if (rval.isNull())
			{
				ret = 0;
			}
			else
			{
				ret = -1;
			}
		}
		else if (rval.isNull())
		{
			ret = 1;
		}
		else
			ret = lval.compareValueSameType(rval);

		if( ret != 0 && ((Boolean)_directions.elementAt(cm)).equals(BWD) )
			ret *= -1;

		return ret;
	}

	// Compare two rows, based only on the columns in the index.
	// if lesser than 0, left less than right, greater than 0, left more than right
	final int compareRowColumns(int abs_col_nums[], int n_nums, JrRow left, JrRow right)
	throws ULjException
	{
		int ret = 0;

		for (int cm = 0; cm < n_nums; cm++)
		{
			int col = abs_col_nums[cm];

			ret = compareIndexValues(left.getValue(col), right.getValue(col), cm);
			if (ret != 0)
				break;
		}

		return ret;
	}

	///////////////////////////////////////////////////////////////////////////////
	// compareRows
	//
	// Compares two table rows based on the index on which the scan is based.
	// Return negative for left < right, 0 for left == right, positive for
	// left > right.
	//
	// NOTE!!! Do not modify this routine in any way that would cause binary
	//		   comparisons to change results (other than a fix to the routine).
	//		   The results of compares are used to determine the position of
	//		   a row.  If these results are changed, then rows will become
	//		   lost.
	///////////////////////////////////////////////////////////////////////////////
	final int compareRows(JrRow lrow, JrRow rrow, int abs_col_nums[], int n_nums)
	throws ULjException
	{
		int res = 0;
		
		if (lrow == AFTER_ROWS)
		{
			if (rrow == AFTER_ROWS)
				res = 0;	// the order of two dummy rows
			else
				res = +1; // The after rows row is always greater (goes at the end).
		}
		else if (rrow == AFTER_ROWS)
			res = -1;
		else if (lrow == BEFORE_ROWS)
		{
			if (rrow == BEFORE_ROWS)
				res = 0;	// the order of two dummy rows
			else
				res = -1; // The before row is always less (goes at the beginning).
		}
		else if (rrow == BEFORE_ROWS)
			res = +1;
		else
			res = compareRowColumns(abs_col_nums, n_nums, lrow, rrow);

		return res;
	}

	// Compare the entry at start_pos of a node with a row.  The hash value
	// is compared first; the row is fetched only when the hash cannot
	// decide.  If the compare is equal, the object ids can be used as a
	// tie breaker.
	final int compareRows(
		BTNode no, int start_pos,
		JrRow left, HashValue lhash,
		int objectId,
		int n_cols,
		boolean doCompareId)
	throws ULjException
	{
		int res;

		if( lhash != null )
		{
			res = no.compareHash(lhash, start_pos);

			if( res == 0 )
			{
				if( lhash.isUnique() )
				{
					if( doCompareId )
					{
						res = compareTieBreaker(objectId, no.getRowProxy(start_pos).getObjectId());
					}
				}
				else
				{
					JrRow right = no.getRow(start_pos);

					// Compare the real rows.
					res = compareRows(right, left, _column_numbers, n_cols);
					if( res == 0 && doCompareId )
					{
						res = compareTieBreaker(objectId, right.getObjectId());
					}
				}
			}
		}
		else
		{
			JrRow right = no.getRow(start_pos);

			// Compare the real rows.
			res = compareRows(right, left, _column_numbers, n_cols);
			
			if( res == 0 && doCompareId )
			{
				res = compareTieBreaker(objectId, right.getObjectId());
			}
		}

		return res;
	}

    // Compare two object ids.  Non-negative ids sort before negative ones.
    private static int compareTieBreaker(int operand1, int operand2)
    {
        int retval;
        
        if( operand2 >= 0 )
        {
            if( operand1 >= 0 )
            {
                retval = operand2 - operand1;       // operand2 > operand1 -> positive
            }
            else
            {
                retval = -1;
            }
        }
        else
        {
            if( operand1 >= 0 )
            {
                retval = 1;
            }
            else
            {
                retval = operand2 - operand1;       // operand2 > operand1 -> positive
            }
        }
        
        return( retval );
    }

	// Compare the index columns with the column references in
	// table_refs[tableRef..endRef).  Bit 2 is set when every index column is
	// referenced, bit 1 when every reference is an index column.
    final byte computeCoverage(Expr table_refs[], short tableRef, short endRef)
    {
        byte result = 0;
        
        short colCount = (short)_columns.count();
        
        if( _column_numbers == null )
            createColumnNumberArray();
        
        int i;
        for( i=colCount; i > 0; i-- )
        {
            short colId = (short) _column_numbers[i-1];
            
            int col_j;
            for( col_j=endRef; col_j > tableRef; col_j-- )
            {
                ExprColumnRef cr = (ExprColumnRef)table_refs[col_j-1];
                
                if( colId == cr.getColumnNumber() )
                    break;
            }
            
            if( col_j <= tableRef )
            {
                // index column not referenced
                break;
            }
        }
        
        if( i <= 0 )
            result |= 2;
        
        for( int col_j = endRef; col_j > tableRef; col_j-- )
        {
            ExprColumnRef cr = (ExprColumnRef)table_refs[col_j-1];
            
            int k;
            for( k=colCount; k > 0; k-- )
            {
                if( cr.getColumnNumber() == (short)_column_numbers[k-1] )
                    break;
            }
            
            if( k <= 0 )
            {
                // referenced column not in the index
                return result;
            }
        }
        
        result |= 1;
        
        return result;
    }

	// Build, on first use, the table column numbers of the index columns.
	final int [] createColumnNumberArray()
	{
		int [] ret = _column_numbers;

		if (ret == null)
		{
			int n_cols = _columns.count();

			ret = new int[n_cols];
			_column_numbers = ret;

			for (int cm = n_cols; cm > 0;)
			{
				String col_name = (String)_columns.elementAt(--cm);
			
				// Find the column and get its offset.
				ret[cm] = _table.findColumnNumber(col_name);
			}
		}
		
		return ret;
	}
	
	// Create a position cursor.
	Position createPosition()
	{
		return new Position(this);
	}

	// Create a copy of this index's definition on the given table.  The new
	// index has no data.
	final JrIndex copyIndex(JrConnection connection, JrTable table)
	throws ULjException
	{
		JrIndex o = null;

		if( isPrimaryIndex() )
		{
			o = table.createNewIndex(getName(), true, true, true, _max_hash_size);

			o.setPrimaryIndex();
		}
		else
		{
			boolean unique = isUnique();
			boolean primKey = isUniqueKey();

			o = table.createNewIndex(getName(), unique, primKey, true, _max_hash_size);
		}

		// Copy the columns of the source index.
		JrArray cols = getColumns();
		for (int j = 0; j < cols.count(); j++)
		{
			String colname = (String) cols.elementAt(j);
			JrColumn col = _table.findColumn(colname);

			// Copy the direction of the index.
			int dir = (_directions.elementAt(j) == BWD ? 1 : 0);

			// Set the column in the new index.
			o.addColumn(col.getName(), (byte)dir);
		}

		return o;
	}

    ////////////////////////////////////////////////
	// Count the rows in the index by walking the
	// leaf nodes.
    ////////////////////////////////////////////////
	final int countRows()
	throws ULjException
	{
		_ops_position.getStartingPos();
		
		if( _ops_position.getNextPos() != 0 )
			return 0;

		int row_cnt = -1;

		BTNode no = _ops_position.accessNode();

		do
		{
			row_cnt += no.getCount()+1;
			
			no = no.getRight(this);
		}
		while (no != null);

		return row_cnt;
	}
	
	// Delete a row from an index.
	JrRow delete(DbPersistence db, JrRow row)
	throws ULjException
	{
		int []columnNumbers = createColumnNumberArray();
		HashValue hv = ((_max_hash_size > 0) ? new HashValue(_max_hash_size) : null);

		getHashedValue(row, columnNumbers, columnNumbers.length, hv);

    	JrRow retval;
		
		findRow(_ops_position, row, hv, row.getObjectId(), _column_numbers.length, true);
		
		retval = _ops_position.getRow();
		
    	adjustCursorsBeforeChanging(retval);

		delete(db);

		adjustCursorsAfterChanging(false);

		return retval;
	}

	// Delete the entry at the operation position from the index.  Returns
	// true if the deleted entry was at the end of its leaf.
	protected final boolean delete(DbPersistence persistence)
	throws ULjException
	{
		BTNode no;
		boolean leaf_did_shrink = false;

		// Remove the entry.  On a leaf, the following entries are shifted
		// left.  On a non-leaf node, the entry is replaced by its
		// predecessor, the last entry of a leaf below it, which is then
		// removed from that leaf.

		no = _ops_position.accessNode();

		if (!no.isLeaf())
		{
			BTNode to_node = no;
			to_node.lock();

			int win_posn = _ops_position._posn;
            int level = no.getLevel();

			// Go to the child left of the entry.
			no = no.getChild(_last_path[level], this);

			_last_path[--level] = no.getCount();

			// And follow the right-most children down to the leaf.
			while (!no.isLeaf())
			{
				no = no.getChild(_last_path[level], this);
				_last_path[--level] = no.getCount();
			}

			// Replace the deleted entry with the last entry of the leaf.
			to_node.rowUnref(to_node.getRowProxy(win_posn));
			to_node.entriesPromote(no, _last_path[0] - 1, win_posn);

            markNodeAsUpdated(to_node);
            
			to_node.unlock();

			// Fix up the leaf node.
			no._count--;
			no._rows[_last_path[0]] = null;

			// Adjust positions in other nodes.
			adjustPositions(no, _last_path[0], _last_path[0], no.getRightProxy(), -_last_path[0]);
		}
		else
		{
			no._count--;

			no.entriesShiftLeftNewCount(_ops_position._posn+1, 1);

			leaf_did_shrink = (_ops_position._posn >= no._count);
	
			// Update other positions in the same node.
			adjustPositions(no, _ops_position._posn+1, no._count+1, no, -1);
		}

        markNodeAsUpdated(no);
        
		// Walk up the tree.  A node that has become too small takes an entry
		// from a neighbor that has one to spare; otherwise the nodes of its
		// range are merged and one node is freed, and the parent is
		// examined in turn.
		int level;

		for (level = 1; level <= _level; level++)
		{
			int set_limit = _limits[no.getFlags() & BTNode.FLAG_MASK_TYPE];

			BTNode pno = no.getParentProxy();
			int share_posn = _last_path[level];

			// Compute the range of sibling nodes involved, and the count
			// below which the range can be merged into one node less.
			getFlowRange(pno, share_posn, 0);

			int range_limit = _rangeEndPosn - _rangeBeginPosn + 1;
			int max_count = (set_limit * (range_limit - 1) - 1) / (range_limit);
			
			BTNode lno;
			if( no.getCount() <= max_count )
			{
				// Look for a neighbor with an entry to spare.
				for (int ofs = 0, incr = 1;
					 ofs < range_limit - 1;
					 incr++)
				{
					int next = share_posn+incr;

					if (next <= _rangeEndPosn)
					{
						lno = pno.getChild(next, this);
						referencePage(lno);
						
						if (lno.getCount() > max_count)
						{
							// Flow the space to the right.
							flowSpaceRight(level, share_posn, next, pno, 1, false, false);
							consolidateIndexPageCache();
							return leaf_did_shrink;
						}
						
						ofs++;
					}
					
					next = share_posn-incr;

					if (next >= _rangeBeginPosn)
					{
						lno = pno.getChild(next, this);
						referencePage(lno);

						if (lno.getCount() > max_count)
						{
							// Flow the space to the left.
							flowSpaceLeft(level, share_posn, next, pno, 1, false);
							consolidateIndexPageCache();
							return leaf_did_shrink;
						}
						
						ofs++;
					}
				}

				// Merge the contents of the range, emptying its last node.
				int from_posn = _rangeBeginPosn;
				lno = pno.getChild(from_posn, this);

                markNodeAsUpdated(lno);
				
				for (int to_posn = from_posn+1; to_posn <= _rangeEndPosn; to_posn++)
				{
					BTNode to_node = pno.getChild(to_posn, this);
					int lsize = to_node.getCount();
					int lspace = set_limit - lno.getCount();
					boolean is_last = false;

					if (to_posn == _rangeEndPosn)
					{
						// Take all entries of the last node, and the
						// parent entry as well.
						lspace = lsize + 1;
						is_last = true;
					}
					else if (lspace > lsize)
					{
						lspace = lsize;
					}

					// Perform the flow operation.
					flowSpaceRight(level, from_posn, to_posn, pno, lspace, false,
						is_last);
					
                    markNodeAsUpdated(to_node);
                    
					// On to the next BTNode.
					from_posn = to_posn;
					lno = to_node;
				}

				// The last node is now empty.  Unlink it from the leaf
				// chain, free it and remove it from the parent.
				if (lno.isLeaf())
				{
					BTNode lleft = lno.getLeft(this);
					BTNode lright = lno.getRight(this);
					
					if( lleft != null )
					{
						lleft.setRight(persistence, lright);
                        markNodeAsUpdated(lleft);
					}
					
					if( lright != null )
					{
						lright.setLeft(persistence, lleft);
                        markNodeAsUpdated(lright);
					}
					else
						setLastLeaf(lleft);

                    // Unlink any leaf nodes.
                    lno.setLeft(persistence, null);
                    lno.setRight(persistence, null);
				}

                freeBTNode(lno, persistence, true);
				
				pno._count--;
				pno.entriesShiftLeftNewCount(_rangeEndPosn, 1);
                pno.childrenShiftLeftNewCount(_rangeEndPosn + 1, 1);
                markNodeAsUpdated(pno);

				no = pno;
			}
			else
			{
                // The node is still large enough.
                consolidateIndexPageCache();
				return leaf_did_shrink;
			}
		}

		BTNode ro;

		// An empty non-leaf root is replaced by its only child.

		ro = accessRoot();

		if (ro.getCount() == 0 && !ro.isLeaf())
		{
			freeRoot(persistence);
		}

        consolidateIndexPageCache();
        
		return leaf_did_shrink;
	}

	// Map a row to a cursor state.
	static byte determineCursorState(JrRow row)
	{
		return (row == AFTER_ROWS ? (byte)1 :
				(row == BEFORE_ROWS ? (byte)-1 :
										(byte)0));
	}
	
	// Determine if the first min_column_count columns of this index all
	// appear in the given index.
	final boolean equivalentForGroupBy(JrIndex group_index,
												int min_column_count)
	{
		boolean bool_ret = false;

        JrArray table_columns1 = group_index._columns;
        int i = min_column_count;

		if (table_columns1.count() >= i)
		{
			do
			{
				if (i <= 0)
                {
					bool_ret = true;
                    break;
                }
			} while( table_columns1.subscriptOf(_columns.elementAt(--i)) != -1 );
		}

		return bool_ret;
	}

    //////////////////////////////////////////////////////////////////////////////
    // findEquiv
    //
    // Find a row in the index with the same key values as the given row,
    // without using the row identifier as a tie breaker.  Returns null if
    // there is none.
    //////////////////////////////////////////////////////////////////////////////
    final JrRow findEquiv(DbPersistence persistence, JrRow row)
    throws ULjException
    {
    	JrRow res = null;
    	
		int []columnNumbers = createColumnNumberArray();
		HashValue hv = ((_max_hash_size > 0) ? new HashValue(_max_hash_size) : null);

		// From the row, set up the values used to position the row.
		getHashedValue(row, columnNumbers, columnNumbers.length, hv);

		// Find the row (skipping the tie breaker on the row identifier).
		findRow(_ops_position, row, hv, row.getObjectId(), _column_numbers.length, false);

		if( _ops_position._state != Position.ON_ROW_FOUND )
			return null;

		res = _ops_position.getRow();

		return res;
	}

	// Locate a row in the table by navigating through the tree structure
	// pointed to by the root BTNode for an index.
    protected byte findRow(Position position,
							   JrRow param_row,
							   HashValue hv,
							   int objectId,
							   int n_nums,
							   boolean use_duplicate_key)
	throws ULjException
    {
    	// Get the root node of this table.
    	BTNode no = accessRoot();

        int level = _level;
        int first;

        for (;;)
        {
			first = 0;
			int last = no.getCount();

			// Binary search within the node.
            for( ; first < last; )
            {
                int  mid = (first + last) >> 1;

                int ret = compareRows(no, mid, param_row, hv, objectId, n_nums, use_duplicate_key);

                if (ret > 0)
                {
                    last = mid;
                }
                else if (ret < 0)
                {
                    first = mid + 1;	// Next row after this.
                }
                else
                {
                    // We have a match, position at this row
                    position.setCurrNode(no);
                    position._posn = mid;
                    position._state = Position.ON_ROW_FOUND;

                    _last_path[level] = mid;

					return position.getCursorState();
                }
            }	// for loop for this BTNode.

            // No exact match in this node.  Descend until a leaf is reached.

            if (no.isLeaf())
                break;
              
            no = no.getChild(first, this);
			_last_path[level--] = first;
        }	// Traverse path to leaf nodes

        position.setCurrNode(no);
        position._posn = first;
        _last_path[0] = first;

        if( (first == no.getCount()) && (no.getRightProxy() == null) )
            position._state = Position.AFTER_ROWS;
        else
            position._state = Position.ON_ROW;

        return position.getCursorState();
    }
	
    // Move entries from the nodes between end and start of pno into the
    // node at start, which is to the right of them.
    private void flowSpaceLeft(int level,
    							int start,
    							int end,
    							BTNode pno,
    							int	lspace,
    							boolean may_split)
    throws ULjException
    {
        BTNode reno = pno.getChild(start, this);
        BTNode relo;

        boolean	is_leaf = reno.isLeaf();

		markNodeAsUpdated(reno);
        markNodeAsUpdated(pno);
        
		// When splitting is allowed and the node next to the far end is
		// full, two entries are moved until that node is reached.
		int parent_row = 0;

		if (may_split && start-1 != end)
		{
			relo = pno.getChild(end+1, this);
			if (relo.isFull())
			{
				lspace = 2;
				parent_row = end+1;
			}
			else
				parent_row = end-1;
		}
		else
			parent_row = end-1;

        DbPersistence persistence = _table.getPersistence();
        
		for (int posn = start; posn-- > end;)
        {
			relo = pno.getChild(posn, this);
			short lsize = relo.getCount();

			short rsize = reno.getCount();

			// Make room at the front of the right node.
			reno.entriesShiftRightOldCount(0, lspace);
			if (!is_leaf)
				reno.childrenShiftRightOldCount(0, lspace);

			// Move the parent entry down into the right node.
			reno.entriesDemote(pno, posn, lspace-1);

			reno._count++;

			// Position in the left node of the first entry to move.
			int ro_posn = lsize - (lspace - 1);

			reno.entriesMove(relo, ro_posn, 0, lspace-1, false);

			if (!is_leaf)
				reno.childrenMoveNewCount(persistence, relo, ro_posn, 0, lspace);
			else
				relo._rows[lsize] = null;

			// Move the entry before the moved ones up into the parent.
			pno.entriesPromote(relo, ro_posn - 1, posn);

			relo._count--;

			adjustPositions(reno, 0, rsize+1, reno, lspace);
			adjustPositions(pno, posn, posn, reno, (lspace - 1) - posn);

			if (is_leaf)
				adjustPositions(relo, ro_posn, ro_posn + lspace-1, reno, -ro_posn);
			else
			{
				adjustPositions(relo, ro_posn+1, ro_posn + lspace-1, reno,
								-(ro_posn+1));
				adjustPositions(relo, ro_posn, ro_posn, pno, posn - ro_posn);
			}

            markNodeAsUpdated(relo);
			// Go to the next pair of BTNodes.
			if (parent_row == posn)
				lspace = 1;
            reno = relo;
        }
    }

	// Move entries from the nodes between start and end of pno into the
	// node at start, which is to the left of them.
	private void flowSpaceRight(int level,
								int start,
								int end,
								BTNode pno,
								int rspace,
								boolean may_split,
								boolean is_last)
	throws ULjException
	{
		BTNode	leno = pno.getChild(start, this);
		BTNode	relo;

		boolean	is_leaf = leno.isLeaf();

		markNodeAsUpdated(leno);
		markNodeAsUpdated(pno);
		
		// When splitting is allowed and the node next to the far end is
		// full, two entries are moved until that node is reached.
		int parent_row = 0;

		if (may_split && start+1 != end)
		{
			relo = pno.getChild(end-1, this);
			if (relo.isFull())
			{
				rspace = 2;
				parent_row = end-1;
			}
			else
				parent_row = end+1;
		}
		else
			parent_row = end+1;

        DbPersistence persistence = _table.getPersistence();

		for (int posn = start; posn++ < end;)
		{
			// Go to the next BTNode to the right.
			relo = pno.getChild(posn, this);

			short rsize = relo.getCount();
			short lsize = leno.getCount();

			// Move the parent entry down to the end of the left node.
			leno.entriesDemote(pno, start, lsize);

			leno._count++;

			leno.entriesMove(relo, 0, lsize+1, rspace-1,
							is_leaf);

			if (!is_leaf)
				leno.childrenMoveNewCount(persistence, relo, 0, lsize+1, rspace);

			// Move the next entry of the right node up into the parent.
			if (!is_last)
			{
				pno.entriesPromote(relo, rspace-1, start);

				relo._count--;
			}

			// Shift the remaining entries of the right node to the front.
			relo.entriesShiftLeftNewCount(rspace, rspace);

			if (!is_leaf)
				relo.childrenShiftLeftNewCount(rspace, rspace);

			// Adjust all positions to the leno BTNode.
			adjustPositions(pno, start, start, leno, lsize - start);
			if (is_leaf)
				adjustPositions(relo, 0, rspace-1, leno, lsize + 1);
			else
			{
				adjustPositions(relo, 0, rspace-2, leno, lsize + 1);
				adjustPositions(relo, rspace-1, rspace-1, pno, start - (rspace-1));
			}

			// Adjust the positions of the entries left in the right node.
			adjustPositions(relo, rspace, rsize+1, relo, -rspace);

            markNodeAsUpdated(relo);
            
			// Go to the next pair of BTNodes.
			if (parent_row == posn)
				rspace = 1;

			leno = relo;
			start = posn;
		}
	}

	// Free a BTNode.  Called from several different locations.
    protected void freeBTNode(BTNode node, DbPersistence persistence, boolean willReuse)
    throws ULjException
    {
    }

	// Replace an empty non-leaf root by its only child.
    protected void freeRoot(DbPersistence persistence)
	throws ULjException
	{
        BTNode	no = _root.getChild(0, this);
		
		BTNode oldRoot = _root;

		if( no.isLeaf() )
		{
			// Copy the BTNode into a BTNode created for the root.
			setRoot(allocateNode((byte)(BTNode.FLAG_LEAF | BTNode.FLAG_ROOT), null));

            short count = no.getCount();
            
			_root.entriesMove(no, 0, 0, count, true);

			// The boundary row follows the moved rows.
			_root.loadRow(AFTER_ROWS, count);

            // Swap the root node with the old root.
            _root.swap(persistence, oldRoot);
            
			adjustPositions(no, 0, count, _root, 0);

			setLastLeaf(_root);

            // Unlink and free both nodes.
            
            no.setParent(persistence, null);
            
            freeBTNode(oldRoot, persistence, false);
            freeBTNode(no, persistence, true);
		}
		else
		{
            oldRoot.swap(persistence, no);
            
            setRoot(no);
			
			_root.setParent(_table.getPersistence(), null);
			_root.setRoot();
			
			oldRoot.removeChild(_table.getPersistence(), no);
			
			freeBTNode(oldRoot, persistence, false);
		}
	}

	// Accessors
	final int getId()
	{
		return(_id);
	}

	// Return the columns attached to this index.
    final JrArray getColumns()
    {
        return(_columns);
    }

	// Return the column numbers attached to this index.
	final int []getColumnNumbers()
	{
		return(createColumnNumberArray());
	}

	// Return the dummy row that is used for AFTER_ROWS.
	static JrRow getDummyAfterRow()
	{
		return AFTER_ROWS;
	}

	// Return the dummy row that is used for BEFORE_ROWS.
	static JrRow getDummyBeforeRow()
	{
		return BEFORE_ROWS;
	}

	// Compute the range of child positions around posn used for flowing
	// or splitting.
	private void getFlowRange(BTNode pno, int posn, int extra_pno)
	throws ULjException
	{
		// Start one node to the left.
		int lstart = posn-1;

		if (lstart < 0)
			lstart = 0;

		int max_pno = pno.getCount()+1;

		int lend = lstart + 2 + extra_pno;

		// Shuffle ends to keep in bounds.
		if (lend >= max_pno)
		{
			lend = max_pno-1;
			if ((lstart = lend - (2 + extra_pno)) < 0)
				lstart = 0;
		}

		// Store the result.
		_rangeBeginPosn = lstart;
		_rangeEndPosn = lend;
	}

	// Compute the hash value of the index columns of a row.
	// Do not hash the rowid.
	protected final void getHashedValue(JrRow row, int []column_numbers, int n_cols, HashValue hv)
	throws ULjException
	{
		if( hv != null )
		{
			int max_col = 0;
	
			if( n_cols > column_numbers.length )
			{
				n_cols = column_numbers.length;
			}
	
			for( int i=0; i < n_cols; )
			{
				if (max_col >= _max_hash_size)
				{
					hv.notUnique();
					break;
				}
	
				JrValue value = row.getValue(column_numbers[i]);
				
				// Compute hash for value.
				int off = value.hash(hv);

				// Handle invert if applicable.
				if( _directions.elementAt(i).equals(BWD) )
					hv.reverseBits(max_col, off);
				
				max_col = off;

				if( hv.isUnique() )
					i++;
				else
					break;
			}	// column loop
	
			hv.setLength(_max_hash_size);
			hv.testUnique();
		}
	}

    // Return the index level.
    final int getLevel()
    {
        return(_level);
    }

	// Accessor.
	final int getMaxHashSize()
	{
		return _max_hash_size;
	}

	// Accessor.
    final String getName()
	{
		return(_name);
	}

	// Accessor.
    final short getNumberColumns()
	{
		return((short) _columns.count());
	}

	// Return the offset of the index schema data in the root node.
	protected int getOffsetRootSchemaData()
	{
		return 0;
	}

	// Return the sort direction (FWD or BWD) of an index column.
	final Boolean getOrder(int off)
	{
        return((Boolean)_directions.elementAt(off));
	}

	// Accessors.
    final JrTable getTable()
    {
        return(_table);
    }

	// Return the table column number of an index column.
	final int getTableColumnNumber(int off)
	{
		String column = (String) _columns.elementAt(off);
		return _table.findColumnNumber(column);
	}

	// Determine if a column is part of the index.
    final boolean inIndex(String col_name)
	{
		for (int i = 0; i < _columns.count(); i++)
		{
			if( col_name.equals(_columns.elementAt(i)) )
				return true;
		}

		return false;
	}

	// Initialize an index object.
	final void initialize(String name, JrTable table, Configuration cfg, int maxHashSize)
	throws ULjException
	{
		_name = name;
		_table = table;
		_columns = new JrArray();
		_directions = new JrArray();
		_cursors = new JrArray();
		_level = 0;

		// Determine the number of hash bytes used by the index.
        if( maxHashSize == ConstraintIndex.USE_DEFAULT_MAX_HASH_SIZE )
            maxHashSize = table.getDatabase().getOptionInt("MaxHashSize");

        if( maxHashSize > ConstraintIndex.MAX_MAX_HASH_SIZE )
            maxHashSize = ConstraintIndex.MAX_MAX_HASH_SIZE;
        else if( maxHashSize < ConstraintIndex.MIN_MAX_HASH_SIZE )
            maxHashSize = ConstraintIndex.MIN_MAX_HASH_SIZE;

		_max_hash_size = maxHashSize;

		// The hash size must be validated before the index is used.
		_flags = MUST_VALIDATE_HASH_SIZE;
	}
	
	// Compute the number of entries that fit in a node of each type.
    final void initializeLimits(Configuration cfg)
    throws ULjException
    {
        int pageSize = cfg.getPageSize();
        
        _limits = new int[BTNode.FLAG_MASK_TYPE + 1];
        
        _limits[0] = (pageSize - 5 - 2) / (6 + _max_hash_size);
        _limits[BTNode.FLAG_LEAF] = (pageSize - 9 - 4) / (4 + _max_hash_size);
        _limits[BTNode.FLAG_ROOT] = (pageSize - 5 - 2) / (6 + _max_hash_size);
        _limits[BTNode.FLAG_LEAF | BTNode.FLAG_ROOT] = (pageSize - 5 - 4) / (4 + _max_hash_size);
    }

    // Initialize the root node.  A new root node is also a leaf node.
    void initializeRoot()
    throws ULjException
    {
        // Allocate the operation position.
        _ops_position = createPosition();
        
        setRoot(allocateNode((byte)(BTNode.FLAG_ROOT | BTNode.FLAG_LEAF), null));
        
        _root.loadRow(AFTER_ROWS, 0);
    }

    // Insert a row into the index.
    void insert(JrRow proto_row)
    throws ULjException
    {
        HashValue hv;
        int []columnNumbers = createColumnNumberArray();
        
        if (_max_hash_size > 0)
            hv = new HashValue(_max_hash_size);
        else
            hv = null;

        // Set the value into the HashValue array so that it can be
        // appropriately compared later.
        getHashedValue(proto_row, columnNumbers, columnNumbers.length, hv);
        
        insertAddRow(proto_row, true, hv);
    }

	// Add a row to the index, failing on a duplicate.
	private void insertAddRow(JrRow proto_row, boolean indeed_add, HashValue hv)
	throws ULjException
	{
		if( ! (proto_row instanceof PsRow) &&
		    (_flags & 3) == 0 )
		{
			proto_row.assignObjectId();
		}
				
		// Check the last row first, for inserts at the end of the index.
		checkLastRow(proto_row, hv);

		if (_ops_position._state != Position.AFTER_ROWS &&
			_ops_position._state != Position.ON_ROW_FOUND)
		{
		    findRow(_ops_position, proto_row, hv, proto_row.getObjectId(), _column_numbers.length, (_flags & 3) == 0);
		}

		// A found row is a duplicate.

		if (_ops_position._state == Position.ON_ROW_FOUND)
		{
			if( 0 == (_flags & 8) )
			{
				JrException.throwException(-196, _name, _table.getName());
			}
			else
			{
				StringBuffer sb = new StringBuffer();

                for( int i=0; i < _column_numbers.length; i++ )
                {
                	if( i != 0 )
                		sb.append(',');
                	
                	JrValue col = proto_row.getValue(_column_numbers[i]);
					sb.append(col.isNull() ? "<null>" : col.getStringInternal());
                }

				JrException.throwException(-193, _table.getName(), sb.toString());
			}
		}

		// Update all affected cursors with the information about the new row.
		
		if( indeed_add )
        {
            adjustCursorsBeforeChanging(null);
        }

		insertAddEntry(proto_row, hv);

		if (indeed_add)
        {
			adjustCursorsAfterChanging(false);
        }
        
        consolidateIndexPageCache();
	}

	// Add 1 row to the index.
    private void insertAddEntry(JrRow proto_row, HashValue hv)
	throws ULjException
	{
		boolean reset_path = (_ops_position._state == Position.AFTER_ROWS);

		BTNode no = _ops_position.accessNode();

		if (no.isFull())
		{
			if (no.isRoot())
			{
				insertSplitRoot();
			}
			else
			{
				if (reset_path)
				{
					// Set the path to the right-most path of the tree.
					BTNode lno = accessRoot();
					for (int i = _level; i > 0; i--)
					{
						_last_path[i] = lno.getCount();
						lno = lno.getChild(_last_path[i], this);
					}
					_last_path[0] = _ops_position._posn;
				}

				// The leaf is full but is not the root.
				insertSplitTree(reset_path);
			}
		}

		no = _ops_position.accessNode();

		// Add the row to the leaf.
		no.insertRowInLeaf(proto_row, hv, _ops_position._posn, this);

        markNodeAsUpdated(no);
        
        int posn = _ops_position._posn;

        if( posn < 0 )
        	posn = 0;

		// Adjust all positions on the BTNode once the insert is performed.
		adjustPositions(no, posn, no.getCount(), no, 1);
	}

	// Attempt to make room for an insert by moving entries to sibling
	// nodes.  Returns true if room was made.
	private boolean insertFoundSpaceInSiblings(
		int level, BTNode lno, boolean can_split)
	throws ULjException
	{
		BTNode pno, relo;
		boolean	is_leaf = lno.isLeaf();
		boolean ret = false;

		final int set_limit = _limits[lno.getFlags() & BTNode.FLAG_MASK_TYPE];

		// An insert at the start or end of the node needs two free slots
		// in the neighbor on that side.
		final boolean at_start = (_last_path[level-1] <= 0);
		int lspace = (at_start ? 2 : 1);
		final boolean at_end = (_last_path[level-1] >= (set_limit));
		int rspace = (at_end ? 2 : 1);

		// Number of entries to move when the insert is not at an edge.
		int	min_slots = (can_split ? set_limit / 4 : 1);

		pno = lno.getParentProxy();
		int pno_posn = _last_path[level];

		int rcount = 0;

		// Set up the range of siblings to search.
		getFlowRange(pno, pno_posn, 0);

		for (int incr = 1, range_limit = _rangeEndPosn - _rangeBeginPosn;
			 rcount < range_limit;
			 incr++)
		{
			int next = pno_posn - incr;

			if (next >= _rangeBeginPosn)
			{
				relo = pno.getChild(next, this);
				referencePage(relo);

				if (!relo.isFull(lspace))
				{
					ret = true;

					if (!at_start)
					{
						int move_slots = set_limit - relo.getCount();

						if (min_slots > move_slots)
							min_slots = move_slots;

						// Perform the flow.
						flowSpaceRight(level, next, pno_posn, pno, min_slots, false, false);

						_last_path[level-1] -= min_slots;
					}
					else
					{
						// Perform the flow.
						flowSpaceRight(level, next, pno_posn, pno, 1, true, false);

						// The insert position is now at the end of the left node.
						_last_path[level] = --pno_posn;
						int last_posn = pno_posn;

						relo = pno.getChild(last_posn, this);

						if (is_leaf)
							_last_path[level-1] = relo.getCount();
						else
							_last_path[level-1] = relo.getCount();
					}

					break;
				}
				else if (!relo.isFull())
				{
					if (lspace == 2)
						lspace--;
				}

				rcount++;
			}

			next = pno_posn + incr;

			if (next <= _rangeEndPosn)
			{
				relo = pno.getChild(next, this);
				referencePage(relo);

				if (!relo.isFull(rspace))
				{
					ret = true;

					if (!at_end)
					{
						int move_slots = set_limit - relo.getCount();

						if (min_slots > move_slots)
							min_slots = move_slots;

						// Perform the flow.
						flowSpaceLeft(level, next, pno_posn, pno, min_slots, false);
					}
					else
					{
						// Perform the flow.
						flowSpaceLeft(level, next, pno_posn, pno, 1, true);

						// The insert position is now at the start of the right node.
						_last_path[level] = ++pno_posn;

						if (is_leaf)
							_last_path[level-1] = 0;
						else
							_last_path[level-1] = 0;
					}

					break;
				}
				else if (!relo.isFull())
				{
					if (rspace == 2)
						rspace--;
				}

				rcount++;
			}
		}	// for

		return ret;
	}

    // Split a node: a new node is added to the parent and the entries of
    // the range are spread over the nodes.  Returns the node that now
    // holds the insert position.
    private BTNode insertSplitNode(BTNode no, int level, boolean inserting_last)
    throws ULjException
    {
        BTNode ret = no;
        
        int pos = _last_path[level];
        
        BTNode pno = no.getParentProxy();
        
        DbPersistence persistence = _table.getPersistence();
        
        // Determine the range of BTNodes that flow will occur through.
        if (!inserting_last && no.isLeaf())
            getFlowRange(pno, pos, -1);
        else
        {
            _rangeEndPosn = pos;
            _rangeBeginPosn = pos;
        }
        
        // Compute the total available slots in the BTNodes.
        int range_count = _rangeEndPosn - _rangeBeginPosn + 1;
        int total_slots = (range_count * _limits[no.getFlags() & BTNode.FLAG_MASK_TYPE] - 1);
        
        // The new node shares the slots as well.
        range_count++;
        
        // Create a BTNode that will have data copied to it as the split occurs.
        BTNode ho_no = allocateNode(no.getFlags(), null);
        
        // Make room in the parent BTNode for the new BTNodes.
        pno.entriesShiftRightOldCount(_rangeEndPosn, 1);
        pno.childrenShiftRightOldCount(_rangeEndPosn + 1, 1);
        
        pno._count++;

        // Adjust all affected positions.
        adjustPositions(pno, _rangeEndPosn + 1, pno._count, pno, 1);

        // Add the new node to the parent.
        pno.loadChild(persistence, ho_no, _rangeEndPosn + 1);
        
        markNodeAsUpdated(pno);
        markNodeAsUpdated(ho_no);
        
        referencePage(ho_no);
        
        // The node currently being filled.
        BTNode lo_no = ho_no;
        
        BTNode ro_no;
        boolean is_leaf = lo_no.isLeaf();
        
        // Compute a slot allocation per BTNode.
        int avg_slots = total_slots / range_count;
        
        // Walk backwards, moving entries into the node to the right.
        for (int posn = _rangeEndPosn; posn >= _rangeBeginPosn; posn--)
        {
            ro_no = pno.getChild(posn, this);
            
            referencePage(ro_no);
            short lo_count = lo_no.getCount();
            int add_entries = avg_slots - lo_count;
            short ro_count = ro_no.getCount();
            
            if( lo_no != ho_no )
            {
                lo_no.entriesShiftRightOldCount(0, add_entries);
                
                adjustPositions(lo_no, 0, lo_count, lo_no, add_entries);
                
                if (lo_no == no)
                {
                    // Recompute the BTNode-relative position.
                    _last_path[level - 1] += add_entries;
                    
                    ret = no;
                    no = null;
                }
                
                add_entries--;
                
                // Load the parent row.
                lo_no.entriesDemote(pno, posn, add_entries);
                
                // Increment the entries on the node.
                lo_no._count++;
                
                adjustPositions(pno, posn, posn, lo_no, add_entries);
            }
            else if( is_leaf )
            {
                // Link the new leaf in after ro_no.
                lo_no.setRight(persistence, ro_no._right);
                lo_no.setLeft(persistence, ro_no);
                
                ro_no.setRight(persistence, lo_no);
                
                if (ro_no == _last_leaf)
                    setLastLeaf(lo_no);
                
                if( lo_no._right != null )
                {
                    lo_no.getRight(this).setLeft(persistence, lo_no);
                    
                    markNodeAsUpdated(lo_no._right);
                }
            }
            
            int start_posn = ro_count - add_entries;
            
            lo_no.entriesMove(ro_no, start_posn, 0, add_entries, is_leaf);
            
            if (!is_leaf)
            {
                lo_no.childrenMoveNewCount(persistence, ro_no, start_posn, 0, add_entries+1);
            }
            else
            {
                ro_no._rows[ro_count] = null;
            }
            
            // Adjust all positions whose rows are moved.
            adjustPositions(ro_no, start_posn, start_posn + add_entries, lo_no, -start_posn);
            
            if (ro_no == no && _last_path[level-1] >= start_posn)
            {
                // Recompute the BTNode-relative position.
                _last_path[level - 1] -= start_posn;
                ret = lo_no;
                no = null;
            }
            
            pno.entriesPromote(ro_no, start_posn-1, posn);
            
            ro_no._count--;
            
            if (!is_leaf)
                adjustPositions(ro_no, start_posn-1, start_posn-1, pno, posn);
            
            markNodeAsUpdated(ro_no);
            
            // Fill the next node to the left into this one.
            lo_no = ro_no;
        }
        
        return ret;
    }

	// Split a full root, adding a level to the tree.
	private BTNode insertSplitRoot()
	throws ULjException
	{
		BTNode ro = accessRoot();
		int level = ro.getLevel();

        DbPersistence persistence = _table.getPersistence();
        
		if (level == BTNode.MAX_LEVEL)
		{
			StringBuffer sb = new StringBuffer("Index ");
			sb.append(_table.getName());
			sb.append('.');
			sb.append(_name);
			
			JrException.throwException(-685, sb.toString());
		}

		// The old root keeps its type but is no longer the root.
		byte flags = (byte)(ro.getFlags() & ~BTNode.FLAG_ROOT);

		// Create the new left node and the new root.
		BTNode lo_no = allocateNode(flags, null);
		BTNode no = allocateNode(BTNode.FLAG_ROOT, null);

		no.setLevel(level+1);

		lo_no.setLevel(level);

		// The old root becomes the right node.
		BTNode ro_no = ro;

		boolean is_leaf = ro.isLeaf();

		int fin_entries = ro._count;
		int mid_posn = (fin_entries >> 1);

		// Move the first half of the entries to the left node.
		lo_no.entriesMove(ro, 0, 0, mid_posn, is_leaf);

		if (!is_leaf)
			lo_no.childrenMoveNewCount(persistence, ro, 0, 0, mid_posn+1);

		// The middle entry goes up into the new root.
		no._count++;
		no.entriesPromote(ro, mid_posn, 0);
		ro._count--;

		no.loadChild(persistence, lo_no, 0);

		// Remove the entries that have been moved to other nodes.
		ro.reallocShiftLeft(mid_posn+1, flags, _limits[(byte)
											(flags & BTNode.FLAG_MASK_TYPE)]);

		no.loadChild(persistence, ro, 1);
		no.swap(_table.getPersistence(), ro);
		  
		setRoot(no);

		if( is_leaf )
		{
			// Need to fix up the links for the leaf nodes.
			lo_no.setRight(persistence, ro_no);

			ro_no.setLeft(persistence, lo_no);
		}

        referencePage(lo_no);
		referencePage(no);

        markNodeAsUpdated(lo_no);
        markNodeAsUpdated(no);
		markNodeAsUpdated(ro_no);
        
		adjustPositions(ro_no, -1, mid_posn, lo_no, 0);
		adjustPositions(ro_no, mid_posn + 1, fin_entries, ro_no, -(mid_posn + 1));

		// Set up the path in the index.
		_level++;

		if (_last_path.length < _level+1)
		{
			int previous[] = _last_path;
			int i;

			_last_path = new int[_level + 1];
			i = previous.length;

			// Copy the old path.
			while (i > 0)
			{
				_last_path[i-1] = previous[i-1];
				i--;
			}
		}

		// Adjust the path and return the node holding the insert position.

		if (_last_path[_level-1] > mid_posn)
		{
			_last_path[_level] = 1;
			_last_path[_level-1] -= (mid_posn + 1);
			return ro_no;
		}
		else
		{
			_last_path[_level] = 0;
			return lo_no;
		}
	}

	// Make room in a full leaf.  The nodes on the path are locked, then
	// space is looked for in the siblings at each level; where none is
	// found, nodes are split.

	final void insertSplitTree(boolean last_insert)
	throws ULjException
	{
		BTNode ret_bno;

		BTNode []node_usage = new BTNode[_level + 1];

		int level = 0;
		BTNode lno = accessRoot();

		// Lock the nodes down the path.

		for (int i = _level; i > level;)
		{
			lno.lock();
			node_usage[i] = lno;
			
			// On to the next one.
			lno = lno.getChild(_last_path[i--], this);
		}

		lno.lock();
		node_usage[level] = lno;

		// Search for space, going up from the leaf.

		for (level = 1; level <= _level; level++)
		{
			BTNode pno = lno.getParent(this);

			// Attempt to get space from the siblings.
			if (insertFoundSpaceInSiblings(level, lno, last_insert))
			{
				BTNode r_lno = pno.getChildProxy(_last_path[level]);

				if (lno != r_lno)
				{
					// The insert position moved to a sibling.
					r_lno.lock();
					lno.unlock();
					node_usage[level-1] = r_lno;
					lno = r_lno;
				}

				if (--level != 0)
				{
					lno = lno.getChildProxy(_last_path[level]);
				}
				break;
			}

			if (!pno.isFull())
				break;

			lno = pno;
		}

		if (level > 0)
		{
			// Split nodes going back down the path.

			do
			{
				if (level > _level)
				{
					ret_bno = insertSplitRoot();
				}
				else
				{
					ret_bno = insertSplitNode(lno, level, last_insert);
				}

				// Move back down the path.  Level 0 is the leaf level.
				if (ret_bno.isLeaf())
					break;

				lno = ret_bno.getChild(_last_path[--level], this);
			}
			while (true);
		}

		// Unlock the nodes on the path.
		for (int i = node_usage.length; i > 0;)
		{
			if ((lno = node_usage[--i]) != null)
				lno.unlock();
		}
	}

	///////////////////////////////////////////////////////
	// Insert a row unless an equal row is already in the
	// index.  Returns the existing row, or null when the
	// row was inserted.
    ///////////////////////////////////////////////////////
	final JrRow insertUnique(JrRow proto_row)
	throws ULjException
	{
		HashValue hv;
		
		if( _max_hash_size > 0 )
			hv = new HashValue(_max_hash_size);
		else
			hv = null;
		
		// Compute the hash value for the row.
		int []columnNumbers = createColumnNumberArray();
		getHashedValue(proto_row, columnNumbers, columnNumbers.length, hv);

		// Search without the object id tie breaker.
		findRow(_ops_position, proto_row, hv, proto_row.getObjectId(), _column_numbers.length, false);

		if( _ops_position._state == Position.ON_ROW_FOUND )
			return _ops_position.getRow();

		insertAddEntry(proto_row, hv);
		
		consolidateIndexPageCache();
		
		return null;
	}
	
	// Return true if this index is persistent.  (Default value is false.)
	protected boolean isPersistent()
	{
		return false;
	}

	// True for any primary index.
	final boolean isPrimaryIndex()
	{
		return	0 != (_flags & 8);
	}

	// True for a unique key index whose columns are all in the column
	// list.  The matching columns are moved to the front of the list.
	boolean isSuitableForRI(int []column_list, int nblah)
	{
		boolean match = false;

		if (0 != (_flags & 1))
		{
			int cmp_cnt = 0;
			int cm2 = _columns.count();

			for (; cm2 > 0;)
			{
				String col_name = (String)_columns.elementAt(--cm2);
				int col_num = _table.findColumn(col_name).getColumnId();

				for (int i = cmp_cnt; i < nblah; i++)
				{
					if (col_num == column_list[i])
					{
					    int temp;
						temp = column_list[cmp_cnt];
						column_list[cmp_cnt++] = column_list[i];
						column_list[i] = temp;
					}
				}
			}

			// All of the columns matched if the two are equal.
			match = (cmp_cnt == nblah);
		}

		return match;
	}

	// Return whether the index is unique.
	protected final boolean isUnique()
	{
		return 0 != (_flags & 2);
	}

	// Return whether the index is a unique key.
	protected final boolean isUniqueKey()
	{
		return 0 != (_flags & 1);
	}
	
	// Hook for subclasses; does nothing here.
	protected void markIndexAsChanged()
	{
	}
	
	// Mark a node as modified.
	protected void markNodeAsUpdated(BTNode node)
	{
	}

	// Remove a cursor from the list of cursors using this index.
	final void removeCursor(JrTableUsage cursor)
	{
		_cursors.delete(cursor);
	}

	// Set an id in an index.
    final void setId(int id)
    {
        _id = id;
    }

	// Set a new name for the index.
    final void setName(String name)
    {
        _name = name;
    }

	// Rename all columns that have the specified name in the index.
	final void renameColumn(String col_name, String new_name)
	{
		int cm = _columns.count();

		for( ; cm > 0; )
		{
			if( ((String)_columns.elementAt(--cm)).equals(col_name) )
				_columns.setElementAt(new_name, cm);
		}
	}

	// Set the last leaf BTNode in the tree.
	protected void setLastLeaf(BTNode last_leaf)
	throws ULjException
	{
		_last_leaf = last_leaf;
	}

	// Set the primary key columns of the table from this index.
	final void setPrimaryIndexColumns()
	throws ULjException
	{
		int columnCount = _columns.count();
		int []primaryIndexColumns = new int[columnCount];

		for( int i=columnCount; i > 0; )
		{
			String columnName = (String)_columns.elementAt(--i);
			primaryIndexColumns[i] = _table.findColumnNumberRequired(columnName);
		}

		_table.setPrimaryIndexColumns(primaryIndexColumns);
	}

	// Set the index as primary index.
	final void setPrimaryIndex()
	{
		// Primary indexes are unique keys.
		_flags |= 0xb;
	}

	// Set the root of the tree being defined.
    protected void setRoot(BTNode root)
    throws ULjException
    {
        _root = root;
    }

	// Temporary indexes carry the primary index flag.
	final void setTemporaryIndex()
	{
		_flags |= 8;
	}

	// Set the index as a unique key.
	final void setUniqueKey()
	throws ULjException
	{
        setUnique();
		_flags |= 1;
	}

	// Set the index as unique.
	final void setUnique()
	{
		_flags |= 2;
	}

    ///////////////////////////////////////////////////////////
	// Replace one row with another.  If the index is unique
	// and the keys compare equal, the row is replaced in
	// place.  Otherwise the row is removed from the index
    // and the new row is inserted.
    ///////////////////////////////////////////////////////////
	JrRow update(JrRow before_row, JrRow after_row)
	throws ULjException
	{
		BTNode no;
        
		int []columnNumbers = createColumnNumberArray();
		
		HashValue before_hv;
		HashValue after_hv;
		
		// Compute the hash value for the row.
		if (_max_hash_size > 0)
		{
			before_hv = new HashValue(_max_hash_size);
			getHashedValue(before_row, columnNumbers, columnNumbers.length, before_hv);
			
			after_hv = new HashValue(_max_hash_size);
			getHashedValue(after_row, columnNumbers, columnNumbers.length, after_hv);
		}
		else
		{
			before_hv = null;
			after_hv = null;
		}

        // Search for the row in the index.
		findRow(_ops_position, before_row, before_hv, before_row.getObjectId(), columnNumbers.length, true);

		JrRow retval;
        
        retval = _ops_position.getRow();
        
        DbPersistence persistence = _table.getPersistence();
        
        adjustCursorsBeforeChanging(before_row);

		boolean update_index = true;

        if( (_flags & 3) == 0 ||
            compareRows(before_row, after_row, columnNumbers, columnNumbers.length) != 0 )
        {
            // Delete the row from the index.
            delete(persistence);
            
            // Insert the after row.  If this fails, then re-add the before row and raise
            // the same error.
            try
            {
                insertAddRow(after_row, false, after_hv);
            }
            catch( ULjException e )
            {
                // Roll the index back to the row.
                try
                {
                    insertAddRow(before_row, false, before_hv);
                }
                catch( ULjException ignore )
                {
                    // Raise the first error as the result of the call.
                }
                throw e;
            }

            update_index = false;
        }
        else
        {
            no = _ops_position.accessNode();
            
            // Replace the row in the node and remember the level.
            int level = no.getLevel();
            
            no.replaceRow(after_row, after_hv, _ops_position._posn, this);
            
			if (!no.isLeaf())
			{
				// The row is also referenced from the leaf below: go to the
				// child left of the entry.
                no = no.getChild(_ops_position._posn, this);

                _last_path[--level] = no.getCount();

				// And follow the right-most children down to the leaf.
				while (!no.isLeaf())
				{
                    no = no.getChild(_last_path[level], this);
					_last_path[--level] = no.getCount();
				}
				
                BTNode leaf_node = no;
				
				// Replace the row in the leaf.
				leaf_node.rowUnref(retval);
                leaf_node.rowRef(after_row);
                
                leaf_node.loadRow(after_row, _last_path[0]);
                
                markNodeAsUpdated(leaf_node);
            }
        }
        
        adjustCursorsAfterChanging(update_index);
        
		return retval;
	}
	
	// Hook for subclasses; does nothing here.
	void updateTempTableRow(JrRow row)
	throws ULjException
	{
	}

	final void updateRollback(JrRow before_row, JrRow current_row)
	throws ULjException
	{
		update(current_row, before_row);
	}
	
	// Validate the max hash size for this index.
	void validateMaxHashSize()
	throws ULjException
	{
		// Only when validation is pending.
		if( 0 != (_flags & MUST_VALIDATE_HASH_SIZE) )
		{
			// Sum the maximum hash sizes of the columns, stopping at the
			// first column that cannot be hashed.
			
			int max_hash_size = 0;
			for (int i = 0, top = _columns.count(); i < top; i++)
			{
				String col_name = (String)_columns.elementAt(i);

				JrColumn	co = _table.findColumn(col_name);

				JrDomain do_col = co.getDomain();

				int size = HashValue.getMaxHashSize(do_col);

				if( size < 0 )
					break;

				max_hash_size += size;
			}

			// Never use more hash bytes than the columns can fill.
			if( max_hash_size < _max_hash_size )
			{
				_max_hash_size = max_hash_size;
			}

			// Adjust the node sizes so that they properly account for hash space requirements.
			initializeLimits(_table.getDatabase().getConfiguration());
			
			initializeRoot();
			
			_flags &= ~MUST_VALIDATE_HASH_SIZE;
		}
	}
	
	// Validate a new index.  Returns true for a primary index.
	final boolean validateNewIndex()
	throws ULjException
	{
		boolean is_valid = false;

		// There must always be a column stored in the index, otherwise nothing
		// can be used to determine row order.

		int column_count = _columns.count();
		if (column_count == 0)
		{
			JrException.throwException(-1274, _name);
		}

		if (isPrimaryIndex())
        {
        	// Mark all primary key columns as unique keys.
			for (int cm = 0; cm < column_count; cm++)
			{
				String column_name = (String)_columns.elementAt(cm);
				JrColumn col = _table.findColumn(column_name);
				col.setUniqueKey();
			}

			setPrimaryIndexColumns();
            
			is_valid = true;
        }
        
        return(is_valid);
	}

	final void verifyNoTableUses()
	throws ULjException
	{
		// Fail if cursors still use this index.
		if( _cursors.count() > 0 )
		{
			JrException.throwException(-214, _table.getName(), _name);
		}
	}
	
	// Write the index schema to the system tables.
	void writeNewIndex(JrConnection connection, int table_id, int index_id)
	throws ULjException
	{
		validateMaxHashSize();

		PreparedStatement ps = connection.prepareStatement(INSERT_INTO_SYSINDEXES);
        try
        {
            // Insert the index schema information.
            ps.set(1, table_id);
            ps.set(2, index_id);
            ps.set(3, _name);
            ps.set(4, (_flags & INDEX_PERSISTENT_FLAGS));
            ps.set(5, getOffsetRootSchemaData());
            ps.set(6, _max_hash_size);
            
            ps.execute();
        }
        finally
        {
            ps.close();
        }

		ps = connection.prepareStatement(INSERT_INTO_SYSINDEXCOLS);
        try
        {
            // Insert one row per index column.
            ps.set(1, table_id);
            ps.set(2, index_id);
            
            int cnt = _columns.count();
            
            for (int cm = 0; cm < cnt; cm++)
            {
                ps.set(3, cm);
                
                // Convert the name of the column into a number.
                String col_name = (String)_columns.elementAt(cm);
                int column_id = _table.findColumnNumber(col_name);
                
                Boolean direction = (Boolean)_directions.elementAt(cm);
                
                ps.set(4, column_id);
                ps.set(5, (direction.equals(FWD) ? 1 : 0));
                
                ps.execute();
            }
        }
        finally
        {
            ps.close();
        }
	}

    // Node update support.
    void consolidateIndexPageCache()
    throws ULjException
    {        
    }
    
    void referencePage(BTNode node)
    throws ULjException
    {
    }
    
    void removeFromPageCache(BTNode node)
    throws ULjException
    {
    }
    
	///////////////////////////////////////////////////////////////////////////////
	// INNER CLASS:
	// INDEX:Position
	///////////////////////////////////////////////////////////////////////////////

	protected static class Position
	{
		// Position states.
        static final byte BEFORE_ROWS = 0;
        static final byte ON_ROW = 1;
        static final byte ON_ROW_FOUND = 2;
        static final byte AFTER_ROWS = 3;
        static final int POSN_BEFORE_FIRST = -1;

        // Map op state to cursor state.
        static final byte MAP_TO_CURSOR_STATE[] =
        {
        	-1,
        	0,
        	0,
        	1,
        };

		// The index in which a position is valid.
		JrIndex _index;

		// Current node in the tree.
		BTNode _curr_node;

		// Current position in the node.  -1 is before the first entry.
		int	_posn;

		// One of the position states above.
		byte _state;

		//////////////////////////////////////////////////////////////
		// Constructor.

		protected Position(JrIndex index)
		{
			_index = index;
		}

		//////////////////////////////////////////////////////////////
        // Protected member functions.

	    // Make sure the current node is accessible.
        protected BTNode accessNode()
        	throws ULjException
        {
        	return _curr_node;
        }

		//////////////////////////////////////////////////////////////
		// Inlines.

		final boolean atBeforeRows()
		{
			return (_state == BEFORE_ROWS);
		}

		// Get the Cursor state matching the position state.
		final byte getCursorState()
		{
			return MAP_TO_CURSOR_STATE[_state];
		}

		//////////////////////////////////////////////////////////////
		// Navigation through the index tree.

		// Move to the position after all rows.
        final byte getEndingPos()
        	throws ULjException
        {
            BTNode no = _index.accessRoot();

            while( !no.isLeaf() )
            {
                // Get the right-most entry.
                short posn = no.getCount();
				no = no.getChild(posn, _index);
            }

			setCurrNode(no);
			_posn = _curr_node.getCount();

			_state = AFTER_ROWS;

			return MAP_TO_CURSOR_STATE[_state];
        }

		//////////////////////////////////////////////////////////////////
		// getNextPos(startpos)
		//
		// From the current, valid position, generate the next position.
		//////////////////////////////////////////////////////////////////
        final byte getNextPos()
        	throws ULjException
        {
    		// After all rows, stay there.
    		if( _state == AFTER_ROWS )
    			return MAP_TO_CURSOR_STATE[_state];

    		// Without a node there is no position.
    		if( _curr_node == null )
    			return -3;

    		accessNode();

    		_posn++;

    		if (!_curr_node.isLeaf())
    		{
				BTNode no = _curr_node;

    			// Go down to the left-most leaf of the next subtree.
    			while( !no.isLeaf() )
    			{
                    no = no.getChild(_posn, _index);

    				_posn = 0;
    			}

				setCurrNode(no);
    		}

    		if (_posn > _curr_node.getCount())
    		{
    		    // Go to the first pos of the right node.

    			setCurrNode(_curr_node.getRight(_index));

				_posn = 0;

                _state = ON_ROW;
    		}
    		else
    		{
                _state = (_curr_node.getRowProxy(_posn) == getDummyAfterRow() ? AFTER_ROWS : ON_ROW);
    		}

            return MAP_TO_CURSOR_STATE[_state];
        }

		//////////////////////////////////////////////////////////////
		// From the current, valid position, generate the previous position.

        final byte getPrevPos()
        	throws ULjException
        {
    		if( _state == BEFORE_ROWS )
    			return MAP_TO_CURSOR_STATE[_state];

    		if( _curr_node == null )
    			return -3;

            accessNode();

			BTNode nno = _curr_node;

			if (!nno.isLeaf())
			{
                // Go down to the right-most leaf of the subtree at the position.
    			while (!nno.isLeaf())
    			{
                    nno = nno.getChild(_posn, _index);

    				_posn = nno.getCount();
    			}

				setCurrNode(nno);
			}

			// Now to step to the left.
			
			_posn--;

			if (_posn < 0)
			{
				// Find the left sibling node.
				BTNode lno = null;

				// The root has no left sibling.
				if (!_curr_node.isRoot())
				{
					lno = _curr_node.getLeft(_index);
				}

				if (lno != null)
				{
					setCurrNode(lno);

					// Position on the last entry of the left node.
					_posn = _curr_node.getCount();

					_state = ON_ROW;
				}
				else
				{
					// Before all rows.
					_posn = POSN_BEFORE_FIRST;

					_state = BEFORE_ROWS;
				}
			}
			else
				_state = ON_ROW;
            
            return MAP_TO_CURSOR_STATE[_state];
        }

		//////////////////////////////////////////////////////////////
		// Return the row at the position, or null if the position is
		// not on a row.

        final JrRow getRow()
                  throws ULjException
        {
            if( _state == BEFORE_ROWS || _state == AFTER_ROWS )
                return null;
            
            accessNode();
            
            return _curr_node.getRow(_posn);
        }

		//////////////////////////////////////////////////////////////
		// Move to the beginning of all rows for this index.  Starts
		// by going down to the leftmost leaf node.

        final byte getStartingPos()
            	throws ULjException
        {
			reset();

            BTNode no = _index.accessRoot();
            
            // Fetch the left-most entry.
            
            for( ; !no.isLeaf(); )
            {
				no = no.getChild(0, _index);
            }

			setCurrNode(no);
            _posn = POSN_BEFORE_FIRST;
            
            _state = BEFORE_ROWS;
            
            return MAP_TO_CURSOR_STATE[_state];
        }

		//////////////////////////////////////////////////////////////
		// Move a position on a non-leaf node down to the leaf.

		final void goToLeaf()
		throws ULjException
		{
			if( _state == ON_ROW || _state == ON_ROW_FOUND || _state == AFTER_ROWS )
			{
				BTNode no = accessNode();

				while( !no.isLeaf() )
				{
					no = no.getChild(_posn, _index);

					_posn = no.getCount();
				}

				setCurrNode(no);
			}
		}
		
		//////////////////////////////////////////////////////////////
		// Return whether the position is on a row found by an exact
		// match.

        final boolean isOnFoundRow()
        {
			return _state == ON_ROW_FOUND;
        }

		//////////////////////////////////////////////////////////////
		// Look up a row matching the first length index columns of
		// proto_row.
		//

        final JrRow lookUpRow(JrRow proto_row, int find_type, int length)
                throws ULjException
        {
			// Clear the position.
			reset();

			int []columnNumbers = _index.createColumnNumberArray();
			HashValue hv = null;
			
			if( _index._max_hash_size > 0 )
			{
				hv = new HashValue(_index._max_hash_size);
				_index.getHashedValue(proto_row, columnNumbers, length, hv);

				// A partial key cannot decide a compare by hash alone.
				if( length < columnNumbers.length )
				{
					hv.notUnique();
				}
			}
			
			// Test for the need to perform tie breakers on row identifiers.
			boolean dtb = ((!_index.isUnique()) || (length < columnNumbers.length));

			byte start_result = _index.findRow(
				this, proto_row, hv, (find_type == 1 ? FIND_FIRST_TIE_BREAKER : FIND_LAST_TIE_BREAKER),
				length, dtb);

            JrRow retval = null;
            
			// Without an exact match, step back one position.
			
			if (find_type != 1 && start_result != -1)
			{
				if( _state != Position.ON_ROW_FOUND )
					start_result = getPrevPos();
			}

			// Return the row if the position is on one.
			
			if( start_result == 0 )
        		retval = getRow();
           
            return retval;
        }

		// Surrender resources held by the position.
		void release()
		throws ULjException
		{
			_curr_node = null;
			_index = null;
		}
		
		////////////////////////////////////////////////////////////////
		// Prepare the position for reuse.
		////////////////////////////////////////////////////////////////

		void reset()
		throws ULjException
		{
			_curr_node = null;
			_state = BEFORE_ROWS;
		}

		//////////////////////////////
		// Set the current node in the position.
		protected void setCurrNode(BTNode node)
		throws ULjException
		{
			_curr_node = node;
		}

        ////////////////////////////////////////////
        // Re-check whether the position is after
        // all rows.
        ////////////////////////////////////////////
        final byte verifyPos()
        	throws ULjException
        {
        	accessNode();

			if( _curr_node.isLeaf() )
			{
	        	if( _curr_node.getRowProxy(_posn) == getDummyAfterRow() )
	        		_state = AFTER_ROWS;
			}

			return MAP_TO_CURSOR_STATE[_state];
        }
	}	// END INNER CLASS:  Position

	///////////////////////////////////////////////////////////////////////////////
	// INNER CLASS:
	// INDEX:BTNode
	///////////////////////////////////////////////////////////////////////////////

	// Each BTNode in the index contains:
	//	1) Row references, with their hash values when hashing is used.
	//	2) Child node references (non-leaf nodes only).
	//	3) _flags indicating the node type, the presence of hash values and
	//		the level of the node.
	//	4) A reference to the parent node (null for the root).
	//	5) References to the left and right leaf nodes (leaf nodes only).

	protected static class BTNode
	{
	static final byte FLAG_LEAF = (byte) (1 << 0);
	static final byte FLAG_ROOT = (byte) (1 << 1);
	static final byte FLAG_HAS_HASHES = (byte) (1 << 2);
	static final byte FLAG_MASK_TYPE = (byte) 0x03;
	static final byte FLAG_MASK_LEVEL = (byte) 0xe0;
	static final int LEVEL_SHIFT = 5;
	static final int MAX_LEVEL = 7;
	
	// Fields common to a BTNode of any type.
	protected byte _flags;
    protected short _count;
    
	// Parent node, null at the root.
	protected BTNode _parent;
    
	// Leaf node to the left of this leaf node.
	protected BTNode _left;

	// Leaf node to the right of this leaf node.
	protected BTNode _right;

    protected JrRow [] _rows;
	protected byte [] _hash_values;
	protected BTNode [] _children;	// non-leaf nodes only
	protected int _max_hash_size;
	
	// Incremented at construction to aid in debugging.
	protected int _myuid;
	static int s_myuid = 0;

	//////////////////////////////////////////////////////////////
	// Constructor for a node whose contents are allocated later.

	protected BTNode(int max_hash_size)
	{
		_myuid = s_myuid++;
        _max_hash_size = max_hash_size;
	}

	//////////////////////////////////////////////////////////////
	// Constructor.

	BTNode(byte flags, int max_posn, BTNode parent, int max_hash_size)
	{
		_myuid = s_myuid++;
        
        // Set max hash size first so it can be used to compute storage requirements.
        _max_hash_size = max_hash_size;
        
		_parent = parent;
		
		allocate(flags, max_posn);
	}
	
	// Allocate the content information for a node.
	void allocate(byte flags, int max_posn)
	{
		_flags = flags;
		
		if( _max_hash_size > 0 )
		{
			_hash_values = new byte[max_posn * _max_hash_size];
			
			_flags |= FLAG_HAS_HASHES;
		}
        
        if( !isLeaf() )
        {		
			// Non-leaf nodes need extra BTNode space.
			_children = new BTNode[max_posn+1];
			
			max_posn--;
		}

        // Allocate row references for all BTNodes.
        _rows = new JrRow[max_posn+1];
	}
	
	//////////////////////////////////////////////////////////////
	// Move children from another node into this one.

	final short childrenMoveNewCount(DbPersistence persistence, BTNode lr, int start, int lstart, int nblah)
	throws ULjException
	{
		for( int i = nblah; i > 0; )
		{
			--i;
			BTNode node = lr._children[start+i];
			_children[i+lstart] = node;
			node.setParent(persistence, this);
			lr._children[start+i] = null;
		}
		
		return (short) nblah;
	}

    // Shift the array to the left.  The count is the new count.
	final void childrenShiftLeftNewCount(int start, int nblah)
	{
		int firstSrc = start;
		int moveCount = _count + 1 - start + nblah;
		int firstDest = firstSrc - nblah;

		if( moveCount > 0 )
			System.arraycopy(_children, firstSrc, _children, firstDest, moveCount);

		firstSrc += moveCount;
        firstDest += moveCount;
		for( ; firstSrc > firstDest; )
		{
			_children[--firstSrc] = null;
		}
	}

    // Shift the array to the right.  The count is the old count.
	final void childrenShiftRightOldCount(int start, int nblah)
	{
		int firstSrc = start;
		int moveCount = _count + 1 - start;
		int firstDest = firstSrc + nblah;

		if( moveCount > 0 )
			System.arraycopy(_children, firstSrc, _children, firstDest, moveCount);
	}
	
	final int compareHash(HashValue hv, int posn)
	throws ULjException
	{
		int src_start = posn * _max_hash_size;
		int src_len = hv.getLength();

		if( src_len >= _max_hash_size )
			src_len = _max_hash_size;

		// Have to invert for compare.
		int ret = -hv.compareHash(_hash_values, src_start, src_start + src_len);

		return ret;
	}
	
	// Basic entry copy operation.  Used by other similar routines
	final void entriesCopy(BTNode lr, int start, int lstart, int nblah)
	{
		if( nblah > 0 )
		{
			// Move the entries themselves.
			System.arraycopy(lr._rows, start, _rows, lstart, nblah);
			
			if( _hash_values != null )
			{
				System.arraycopy(lr._hash_values, start * _max_hash_size, _hash_values, lstart * _max_hash_size, nblah * _max_hash_size);
			}
		}
	}

    // Move an entry of the parent node lro down into this node.
	final short entriesDemote(BTNode lro, int rstart, int lstart)
	throws ULjException
	{
		entriesCopy(lro, rstart, lstart, 1);

		if( isLeaf() )
        {
    		rowUnref(_rows[lstart]);
        }

		lro.entriesFill(rstart, 1);

		return 1;
	}
	
	final void entriesFill(int start, int nblah)
	{
		// Clear the row references.
		for (int index = start + nblah; index > start;)
			_rows[--index] = null;
			
		// Zero the space for hash values.
		if( _hash_values != null )
		{
			Utility.zeroByteArray(_hash_values, start * _max_hash_size,
										(start + nblah) * _max_hash_size);
		}
	}
	
	///////////////////////////////////////////////////////////////////////////
	// entriesMove
	//
	// Move a set of entries from another node and adjust the counts.  For
	// leaves, the row after the moved entries is copied as well.
    ///////////////////////////////////////////////////////////////////////////
	final short entriesMove(BTNode lr, int rstart, int lstart, int nblah, boolean is_leaf)
	{
		short move_count;

		// Core move operation
		entriesCopy(lr, rstart, lstart, nblah);

		lr.entriesFill(rstart, nblah);

		_count += nblah;
		lr._count -= nblah;

		move_count = (short) nblah;

		if( is_leaf )
		{
			_rows[lstart + nblah] = lr._rows[rstart + nblah];
		}

		return move_count;
	}

    // Copy an entry of the child node lri up into this node.  A leaf keeps
	// its row reference; only its hash value is cleared.
    final short entriesPromote(BTNode lri, int lstart, int rstart)
    throws ULjException
    {
		entriesCopy(lri, lstart, rstart, 1);

		if( !lri.isLeaf() )
		{
			lri.entriesFill(lstart, 1);
		}
		else
		{
			// The row is now referenced by this node.
			rowRef(_rows[rstart]);
			
			// Clear the hash value.
			if( _hash_values != null )
			{
				Utility.zeroByteArray(lri._hash_values, lstart * _max_hash_size,
									(lstart + 1) * _max_hash_size);
			}
		}

		return 1;
	}

    // Shift the array to the left.  The count is the new count.
    final void entriesShiftLeftNewCount(int start, int nblah)
    {
		int move_count = _count + nblah - start;
		int firstDest = start - nblah;

		if (isLeaf())
			++move_count;

		if (move_count > 0)
			System.arraycopy(_rows, start, _rows, firstDest, move_count);

		// Null out the moved entries.
		for (int index = start + move_count; index > firstDest + move_count;)
			_rows[--index] = null;

		if( (_hash_values != null) && ((_count+nblah-start) > 0) )
		{
			System.arraycopy(_hash_values, start * _max_hash_size,
							_hash_values, firstDest * _max_hash_size,
							(_count + nblah - start) * _max_hash_size);

			Utility.zeroByteArray(_hash_values,
									(firstDest + (_count + nblah - start)) *
									_max_hash_size,
									(firstDest + (_count + nblah - start) + nblah) *
									_max_hash_size);
		}
	}

    // Shift the array to the right.  The count is the old count.
	final void entriesShiftRightOldCount(int start, int nblah)
	{
		int move_count = _count - start;
		int firstDest = start + nblah;

		if( isLeaf() )
			move_count++;

		if( move_count > 0 )
			System.arraycopy(_rows, start, _rows, firstDest, move_count);

		if((_hash_values != null) && ((_count - start) > 0) )
		{
			System.arraycopy(_hash_values, start * _max_hash_size,
							_hash_values, firstDest * _max_hash_size,
							(_count - start) * _max_hash_size);
		}
	}

    // Return a child node.  Subclasses may load it.
    BTNode getChild(int posn, JrIndex index)
    throws ULjException
    {
        return getChildProxy(posn);
    }
    
    // For cases where the proxy is accessed directly.
    final BTNode getChildProxy(int posn)
    {
        return _children[posn];
    }

	// Return the count of entries in the BTNode.
    final short getCount()
	{
		return _count;
	}

	// Return the flags.
    final byte getFlags()
	{
		return _flags;
	}

	// Return the left leaf node.
    BTNode getLeft(JrIndex index)
    throws ULjException
    {
        return _left;
    }
    
    // For cases where the proxy is accessed directly.
    final BTNode getLeftProxy()
    {
        return _left;
    }
	
    // Return the tree level for this node.
    final int getLevel()
	{
        return((_flags & FLAG_MASK_LEVEL) >> LEVEL_SHIFT);
	}

	// Accessor.
    final int getMaxHashSize()
    {
        return _max_hash_size;
    }
    
	// Return the parent node.
    BTNode getParent(JrIndex index)
    throws ULjException
    {
        return _parent;
    }
    
    // For cases where the proxy is accessed directly.
    final BTNode getParentProxy()
    {
        return _parent;
    }
    
	// Return the right leaf node.
    BTNode getRight(JrIndex index)
    throws ULjException
    {
        return _right;
    }
	
    // For cases where the proxy is accessed directly.
    final BTNode getRightProxy()
    {
        return _right;
    }
	
	// Return the row at a position.
    JrRow getRow(int posn)
    throws ULjException
    {
        return getRowProxy(posn);
    }

	// Return the row reference at a position.
    final JrRow getRowProxy(int posn)
    {
        return(_rows[posn]);
    }

	// Insert a row into a leaf at a position.
    final void insertRowInLeaf(JrRow lro, HashValue hv, int posn, JrIndex index)
    {
		if( posn == -1 )
            posn = 0;
            
        entriesShiftRightOldCount(posn, 1);
        
        _count++;
        
        replaceRow(lro, hv, posn, index);
    }

	// Test to see if the node is full.  A leaf uses one row slot for
	// the row after its entries.
	final boolean isFull()
	{
		if( isLeaf() )
			return _count == _rows.length - 1;
		else
			return _count == _rows.length;
	}

    final boolean isFull(int posn_needed)
    {
        if( isLeaf() )
            return _count >= _rows.length - posn_needed;
        else
            return _count >= _rows.length + 1 - posn_needed;
    }

    // Is this a leaf node.
    final boolean isLeaf()
    {
		return(0 != (_flags & FLAG_LEAF));
	}

    // Check the flags for a leaf node.
    static boolean isLeaf(byte flags)
	{
		return(0 != (flags & FLAG_LEAF));
	}

	// True if the contents have not been allocated.
    final boolean isProxy()
	{
		return(_rows == null);
	}

    // Is this the root node.
    final boolean isRoot()
    {
		return(0 != (_flags & FLAG_ROOT));
    }

	// Check the flags for a root node.
    static boolean isRoot(byte flags)
    {
        return(0 != (flags & FLAG_ROOT));
    }
    
    // Set a child node.
    void loadChild(DbPersistence persistence, BTNode node, int posn)
    throws ULjException
    {
		_children[posn] = node;
        
		node.setParent(persistence, this);
	}
	
    // Set a row reference.
    void loadRow(JrRow lro, int posn)
    {
        _rows[posn] = lro;
    }
    
    // Lock a BTNode cache entry for exclusive operation.
    void lock()
    {
    }
    
    // Drop the entries before start, reallocating the arrays for the
	// given flags and entry count.
	final void reallocShiftLeft(int start, byte flags, int new_entry_count)
	{
		BTNode [] old_children = _children;
		
		JrRow [] old_rows = _rows;
		byte [] old_hash_values = _hash_values;
		
		_flags = flags;

		if( _max_hash_size > 0)
		{
			if( _hash_values.length != new_entry_count * _max_hash_size )
			{
				_hash_values = new byte[new_entry_count * _max_hash_size];
				_flags |= FLAG_HAS_HASHES;
			}
		}
        
		// Non-leaf nodes need extra BTNode space for pointers.

		if( !isLeaf() )
		{
			if( old_children.length != new_entry_count + 1 )
				_children = new BTNode[new_entry_count + 1];

			new_entry_count--;
		}

		if( old_rows.length != new_entry_count + 1 )
			_rows = new JrRow[new_entry_count + 1];

		int move_count = _count;
		if( isLeaf() )
			move_count++;

		if( move_count > 0 )
		{
			// Move the entries that are present.
			System.arraycopy(old_rows, start, _rows, 0, move_count);
			
			if( old_rows == _rows )
			{
				for (int index = start + move_count; index > start;)
					old_rows[--index] = null;
			}
		}
        
		if( (_hash_values != null) && (_count > 0) )
		{
			System.arraycopy(old_hash_values, start * _max_hash_size,
							_hash_values, 0,
							_count * _max_hash_size);

			if( old_hash_values == _hash_values )
			{
				Utility.zeroByteArray(_hash_values, start * _max_hash_size,
										(start + _count) * _max_hash_size);
			}
		}
		
		if( _children != null )
		{
			for( int cm = 0, move_count2 = _count+1; cm < move_count2; cm++ )
			{
				_children[cm] = old_children[start+cm];
				old_children[start+cm] = null;
			}
		}
	}
	
	// Remove a child from the set of children for an interior node.
	void removeChild(DbPersistence persistence, BTNode child)
	throws ULjException
	{
	}

    // Replace the row at a position.
    final private void replaceRow(JrRow lro, HashValue hv, int posn, JrIndex index)
    {
        _rows[posn] = lro;
        
		// If hash values are being used, store the hash value used for this row.
		if( hv != null )
		{
			if( posn < _count )
			{
                System.arraycopy(hv.getData(), 0, _hash_values, posn * _max_hash_size, _max_hash_size);
			}
		}
        
        if( index != null )
        {
            index.markNodeAsUpdated(this);
        }
    }
    
    // Hook for subclasses; does nothing here.
	void rowRef(JrRow row)
	throws ULjException
	{
	}

	// Hook for subclasses; does nothing here.
	void rowUnref(JrRow row)
	throws ULjException
	{
	}

    // Set the left leaf node.
    void setLeft(DbPersistence persistence, BTNode left)
    throws ULjException
    {
        _left = left;
    }

	// Set the level of the node in the tree.
    final void setLevel(int level)
	{
		_flags &= ~FLAG_MASK_LEVEL;
		_flags |= ((level << LEVEL_SHIFT) & FLAG_MASK_LEVEL);
	}

    // Set the parent node.
    void setParent(DbPersistence persistence, BTNode parent)
    throws ULjException
    {
        _parent = parent;
    }
    
    // Set the right leaf node.
    void setRight(DbPersistence persistence, BTNode right)
    throws ULjException
    {
        _right = right;
    }

    // Setup the root bit for the node.
    final void setRoot()
    {
		_flags |= FLAG_ROOT;
    }

    // Hook for subclasses; does nothing here.
    void swap(DbPersistence persistence, BTNode node)
    throws ULjException
    {
    }
    
    // Unlock a BTNode cache entry for exclusive operation.
    void unlock()
    {
    }
	}	// END INNER CLASS:  Index:BTNode
} // class JrIndex
