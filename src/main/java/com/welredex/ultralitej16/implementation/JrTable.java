package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.TableSchema;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

class JrTable implements TableSchema {
    protected int             _table_id;
    protected JrDatabase      _db;
    protected String          _name;
    protected JrArray         _columns;    // set of JrColumn
    protected int[]           _key_columns;
    protected JrArray         _indexes;
    protected JrArray         _foreign_keys;
    protected short           _flags;
    // Counter for autoincrement defaults
    protected long            _autoinc_ctr;
    // Size of the row prefix in bits
    protected int             _prefixBits;
    // Publication membership
    private long              _pubs_membership;
    private long              _last_upload_cookie;
    private int[]             _maximal_coordinates;
    private int               _partition_size;
    protected JrRow           _downloadDeleteRow;
    // SQL SELECT statement for SyncSetup
    protected StringBuffer    _sync_statement;
    // Score of the table for getting a new row handle
    protected int             _row_handle_score;

    // Runtime flags
    protected static final short TABLE_IS_LOADED           = (short) (1<<0);
    protected static final short PENDING_IN_PUB            = (short) (1<<1);
    protected static final short TABLE_IN_CREATION         = (short) (1<<2);
    protected static final short TABLE_IS_TEMPORARY        = (short) (1<<3);

    protected static final short TABLE_HAS_BLOB_OR_CLOB    = (short) (1<<4);
    protected static final short TABLE_ADDED_FOREIGN_KEY   = (short) (1<<5);
    protected static final short TABLE_DEFN_NEEDS_REWRITE  = (short) (1<<6);
    protected static final short TABLE_HAS_BLOBFILE        = (short) (1<<7);
    protected static final short TABLE_HAS_GEOMETRY        = (short) (1<<8);
    protected static final short TABLE_HAS_PARTITION_SIZE        = (short) (1<<9);
    // Same as above, but default
    protected static final short TABLE_HAS_DEFAULT_PARTITION_SIZE        = (short) (1<<10);
    protected static final short TABLE_PERSISTENT_FLAGS    = (short) -(1<<13);

    static final String TEMP_TABLE_INDEX_NAME = "sort-index";
    protected static final String TEMP_TABLE_COL_NAME  = "col-";

    static final int PACK_ORDER_PRIMARY_KEY = 0;
    static final int PACK_ORDER_OTHER = 1;
    static final int PACK_ORDER_BOUND = 2;

    JrTable(JrDatabase db) throws ULjException {
        initialize(db, 0);
    }
    JrTable(JrDatabase db, int tableId, String name, int flags) throws ULjException {
        initialize( db, tableId);
        _name = name;
        _flags |= (byte) flags;
    }
    
    protected final JrColumn addColumn(String name, JrDomain type, boolean isNullable)
    		throws ULjException {
        // Does it already exist?
    	if( findColumnNumber( name) != -1)
    		JrException.throwException( -110, name);
        // Increment the ordinal number of the column
        int id = -1;
        int numCols = _columns.count();
        while (numCols > 0) {
            JrColumn col = (JrColumn)_columns.elementAt(--numCols);
            if (id < col.getColumnId()) {
                id = col.getColumnId();
            }
        }

        // Give the column its own copy of the domain for this table
        JrDomain new_domain = type.cloneForTable(this);

        JrColumn col = new JrColumn(name, new_domain, isNullable);
    	col.setColumnId( id + 1);
        
        _columns.append( col);
        return col;
    }
    
    final void addColumn(JrColumn column) throws ULjException {

        // Only BLOB or CLOB columns need this approach
        JrDomain domain = column.getDomain();
        if( domain.isBlobOrClob() && domain.getTable() != this )
        {   column.setDomain( domain.cloneForTable( this ));
        }

        _columns.append(column);
    }
    
    final int addForeignKey(JrForeignKey key) throws ULjException {
        int ordinal = key.getId();
        if (ordinal == -1) {
            // Increment the ordinal number of the foreign key
            int i = ordinal = _foreign_keys.count();
            while (i > 0) {
                int thisId = ((JrForeignKey)_foreign_keys.elementAt(--i)).getId();
                if (ordinal <= thisId) {
                    ordinal = 1 + thisId;
                }
            }
        }
        _foreign_keys.append(key);
        return ordinal;
    }
    
    // Add an index to the set of indexes
    final void addIndex(JrIndex index) throws ULjException {
        _indexes.append(index);
    }
    
    // Add a SQL SELECT statement to be generated at SyncSetup
    final void addSyncPredicate(String syncPredicate) {
        StringBuffer sync_statement = _sync_statement;
        if (sync_statement == null) {
            _sync_statement = sync_statement = new StringBuffer();
            sync_statement.append("SELECT * FROM ").append(_name).append(" WHERE ( ");
        } else {
            sync_statement.append(" OR ( ");
        }
        sync_statement.append(syncPredicate).append(" )");
    }
    
    // <summary>
    // Adjust any cursors into this table after TRUNCATE TABLE.
    // </summary>
    void adjustCursorsAfterTruncate() throws ULjException {
        int i = _indexes.count();
        while( i > 0)
        ((JrIndex) _indexes.elementAt( --i)).adjustCursorsAfterTruncate();
    }
    
    // Adjust any cursors into this table before TRUNCATE TABLE.
    void adjustCursorsBeforeTruncate() throws ULjException {
        int i = _indexes.count();
        while (i > 0) {
            ((JrIndex)_indexes.elementAt(--i)).adjustCursorsBeforeTruncate();
        }
    }
    
    // <summary>
    // Allocate an array for row values without initializing the values
    // themselves.
    // </summary>
    // <returns>the array of row values</returns>
    JrValue[] allocateRowValuesArray() {
        return new JrValue[_columns.count()];
    }
    
    // Clear the placeholder for the 'deleted' row in SYNC tables
    void clearDownloadDeleteRow() {
        _downloadDeleteRow = null;
    }
    
    void clearSyncStatement() {
        _sync_statement = null;
    }
    
    // <summary>Copy a table into the database, generating a new table_id</summary>
    final JrTable copyTableGenerateNewId() throws ULjException {
        JrTable to_table = _db.getPersistence().createTable(_db, _name, true, -1);
        to_table.setPartitionSize(getPartitionSize());
        
        // The new table has same publication card and bits as old table
        to_table.setPublicationMembership(getPublicationMembership(),
        		getLastUploadedCookie());
        // Copy autoinc counter, prefix bits for format.
        to_table._prefixBits = _prefixBits;
        to_table._autoinc_ctr = _autoinc_ctr;
        to_table._flags = _flags;
        to_table._flags |= TABLE_IN_CREATION;
        
        // Copy the colunm array
        to_table._columns.assign(_columns);
        // Copy the FK array
        to_table._foreign_keys.assign(_foreign_keys);
        // Copy the PK info
        to_table._key_columns = _key_columns;
        to_table._row_handle_score = _row_handle_score;
        return to_table;
    }
    
    void copyPartitionSizeAndState(JrTable origTable) {
        if((origTable._flags & TABLE_HAS_PARTITION_SIZE) != 0) {
            this._flags |= TABLE_HAS_PARTITION_SIZE;
            this._partition_size = origTable._partition_size;
        } else if((origTable._flags & TABLE_HAS_DEFAULT_PARTITION_SIZE) != 0) {
            this._flags |= TABLE_HAS_DEFAULT_PARTITION_SIZE;
            this._partition_size = origTable._partition_size;
        }
    }

    void updateSystablePartitionSize(JrConnection conn) throws ULjException {
	if((_flags & (TABLE_HAS_PARTITION_SIZE | TABLE_HAS_DEFAULT_PARTITION_SIZE)) != 0) {
            String dml = "UPDATE systable SET table_partition_size = " + this._partition_size +
                " WHERE table_id = " + this._table_id;
            conn.executeSql(dml);
        }
    }

    // If no partitioned column is left, change the _partition_size to zero
    void recomputePartitionSizeAfterDropColumn(JrConnection conn) throws ULjException {
	boolean foundPartitionedColumn = false;
	int count = _columns.count();
        while( --count >= 0 ) {
	    JrColumn col = (JrColumn) _columns.elementAt( count);
	    // default action 2: partitioned autoincrement
	    if(col.getDefaultAction() == 2) {
		foundPartitionedColumn = true;
		break;
	    }
        }
	if(!foundPartitionedColumn) {
	    _flags &= ~TABLE_HAS_PARTITION_SIZE;
	    _flags &= ~TABLE_HAS_DEFAULT_PARTITION_SIZE;
	    _partition_size = 0;
            String dml = "UPDATE systable SET table_partition_size = null "+
		" WHERE table_id = " + this._table_id;
            conn.executeSql( dml);
	}
    }

    // Create an index, add it to the table, and return the new definition. The
    // caller adds columns to it and invokes validateNewIndex.
    //
    JrIndex createNewIndex(String name, boolean isUnique, boolean isUniqueKey, boolean doLocking, int options)
    		throws ULjException
    	{
    	// Does it already exist?
    	if( findIndex( name) != null || findForeignKey( name) != null)
    		JrException.throwException( -110, name);

    	// Call the persistence agent to create the index
    	JrIndex index = getPersistence().createIndex(name, this, _db.getConfiguration(), doLocking, options);
    	if (isUniqueKey) {
    		index.setUniqueKey();
    	} else if(isUnique) {
    		index.setUnique();
    	}

    	// Increment the ordinal number of the index
    	int id = -1;
    	int numIndexes = _indexes.count();
    	while (numIndexes > 0) {
    		int indexId = ((JrIndex)_indexes.elementAt(--numIndexes)).getId();
    		if (indexId > id) {
    			id = indexId;
    		}
    	}
    	index.setId(id + 1);

    	_indexes.append( index);
    	return index;
    }
    
    JrRow createDownloadDeleteRow() throws ULjException {
        if (_downloadDeleteRow == null) {
            JrValue[] rowValues = createRowValues();
            _downloadDeleteRow = new JrRow(rowValues);
        }
        return _downloadDeleteRow;
    }
    
    final JrRow createDownloadUpsertRow() throws ULjException {
        return createDownloadDeleteRow();
    }
    
    JrRow createRow() throws ULjException {
        JrValue[] rowValues = createRowValues();
        DbPersistence persistence = getPersistence();
        // Retrieve a new row handle
        return new JrRow( rowValues, persistence.getNewRowId());
    }
    
    // Create a row for form a proxy for an existing row.
    JrRow createProxyRow(int rowHandle, boolean withoutBlobValues) throws ULjException {
        getPersistence();
        return new JrRow(rowHandle);
    }
    
    // Create a set of row values to match the schema.
    final JrValue[] createRowValues() throws ULjException {
        boolean foundBlobFile = false;
        JrValue[] rowValues = allocateRowValuesArray();
        int numCols = _columns.count();
        while (numCols > 0) {
            JrColumn jrColumn = (JrColumn) _columns.elementAt(--numCols);
            JrDomain jrDomain = jrColumn.getDomain();
            JrValue jrValue = JrValue.createValue(jrDomain);
            if (!jrColumn.isNullable()) {
                jrValue.setNotNullable();
            } else if (jrDomain.getType() == 24) {
                jrValue.setNull();
            }
            // Type 17 is a blob file
            if (jrDomain.getType() == 17) {
                foundBlobFile = true;
            }
            rowValues[numCols] = jrValue;
        }
        if (foundBlobFile) {
            numCols = _columns.count();
            while (numCols > 0) {
                JrColumn jrColumn = (JrColumn) _columns.elementAt(--numCols);
                if (jrColumn.getDomain().getType() == 17) {
                    int filenameCol = findColumnNumber(jrColumn.getFilenameColumnId());
                    BlobFileValue blobFileValue = (BlobFileValue) rowValues[numCols];
                    blobFileValue.setFilenameValue(rowValues[filenameCol]);
                    blobFileValue.setFilenameColumn((JrColumn) _columns.elementAt(filenameCol));
                }
            }
        }
        return rowValues;
    }

    
    final JrSyncTable createSyncTable() throws ULjException {
        // Copy the table's schema
        JrSyncTable sync_table = new JrSyncTable( _name, _pubs_membership, _sync_statement);
        _sync_statement = null;
        
        // For each user column in the table...
        int numCols = _columns.count();
        for (int i = 0; i < numCols; ++i) {
            JrColumn jrColumn = (JrColumn) _columns.elementAt( i);
            sync_table.addColumn(jrColumn.createSyncColumn());
        }

        return sync_table;
    }
    
    // Create a system column
    // <param name='name'> Name of the column </param>
    // <param name='domain'> Domain of the column </param>
    final JrTable createSystemColumn(String name, JrDomain domain)
    		throws ULjException {
    	return createSystemColumn(name, domain, false);
    }

    // Create a nullable system column
    // <param name='name'> Name of the column </param>
    // <param name='domain'> Domain of the column </param>
    final JrTable createSystemColumnNullable(String name, JrDomain domain)
    		throws ULjException {
    	return createSystemColumn(name, domain, true);
    }

    // Create a system column
    // <param name='name'> Name of the column </param>
    // <param name='domain'> Domain of the column </param>
    // <param name='nullable'> True iff the column is nullable </param>
    final JrTable createSystemColumn(String name, JrDomain domain, boolean nullable)
    		throws ULjException {
        // Create the column
        addColumn(name, domain, nullable);
        return this;
    }

    // <summary>Create a system primary index for a database</summary>
    final JrIndex createSystemPrimaryKey( int istreamCount) throws ULjException {
        JrIndex primaryKey = createNewIndex("primary", true, true, _db.getState() == 1, istreamCount);
        primaryKey.setPrimaryIndex();
        return primaryKey;
    }

    final void addPublicationMembership(long pubs_membership, long lastUploadCookie) {
        _pubs_membership |= pubs_membership;
        if( lastUploadCookie > _last_upload_cookie) {
        	_last_upload_cookie = lastUploadCookie;
        }
    }
    
    // Check to see whether a column is in an index
    boolean columnInIndex(String columnName) {
        int numIndexes = _indexes.count();
        while (numIndexes > 0) {
            if (((JrIndex)_indexes.elementAt(--numIndexes)).inIndex(columnName) ) {
                return true;
            }
        }
        return false;
    }
    
    void computePrefixBits() {
        _flags &= ~TABLE_HAS_BLOB_OR_CLOB;
        
        // Walk the columns summing up the size
        int prefixBits = 0;
        int handleScore = 2;
        int numCols = _columns.count();
        while (numCols > 0) {
            JrColumn jrColumn = (JrColumn) _columns.elementAt(--numCols);
            JrDomain jrDomain = jrColumn.getDomain();
            // Add the handle score for this domain
            handleScore += jrDomain.getHandleScore();
            // Add one bit for the null-indicator
            prefixBits += ((jrColumn.isNullable())? 1 : 0)
            + jrDomain.getPrefixBitSize();
            short col_type = jrDomain.getType();
            if( col_type == 12 || col_type == 10)
                // These can be blob-valued
                _flags |= TABLE_HAS_BLOB_OR_CLOB;
            else if( col_type == 16) {
                _flags |= TABLE_HAS_GEOMETRY;
            }
            if( col_type == 17) {
                _flags |= TABLE_HAS_BLOBFILE;
            }
        }

        _prefixBits = prefixBits;
        _row_handle_score = handleScore;
    }
    
    // <summary>
    // Delete a row with a specified Status.
    // </summary>
    // <param name='oldRow'> The row object. </param>
    // <returns> The deleted row object. </returns>
    JrRow delete(JrRow oldRow) throws ULjException {

        DbPersistence persistence = getPersistence();
        // First delete rows from all indexes except for the primary index
        JrIndex primaryIndex = null;
        int numIndexes = _indexes.count();
        for (int i = 0; i < numIndexes; ++i) {   // delete row from all indexes
            JrIndex index = (JrIndex)_indexes.elementAt( i);
            if (index.isPrimaryIndex()) {
                primaryIndex = index;
            } else {
                index.delete(persistence, oldRow);
            }
        }

        // Finally delete the row from the primary index
        JrRow deletedRow = primaryIndex.delete(persistence, oldRow);
        // Mark JOINs to check the new OLHS.
        _db.markJoinsToCheckLhs();

        return deletedRow;
    }
    
    // Delete a column from this table
    final int deleteColumn(JrColumn col) {
        // Find the column in the table
        int columnNumber = _columns.count();
        while (col != (JrColumn)_columns.elementAt( --columnNumber)) {
        }
        
        // Delete the column and return the column number
        _columns.delete(columnNumber);
        return columnNumber;
    }
    
    // Called from Upload DELETE and Server UPDATE, this method locates and
    // returns a row, locks the table and returns the row locked.
    // <returns>the locked row</returns>
    JrRow deleteDownloadPrep(JrDatabase db, JrConnection conn, JrRow oldData)
    		throws ULjException {
        JrRow rowToUpdate = getPrimaryIndex().findEquiv(getPersistence(), oldData);
        if (rowToUpdate != null) {
            // Set a lock on the row
            db.verifyRowNotLockedOrUploading(conn, this, rowToUpdate, true /* exclusive */);
        }
        return rowToUpdate;
    }
    
    JrRow deleteTempTableRow(JrRow oldRow, boolean memFile) throws ULjException {
        return delete(oldRow);
    }
    
    private void deleteUsingWhere(JrConnection conn, String tableName,
    		String rowPredicate ) throws ULjException {
        conn.executeSql("DELETE FROM \"" + tableName + "\"" + rowPredicate);
    }
    
    // Drop this table from the schema
    void drop( JrConnection conn) throws ULjException {
        // No index of the table may be in use
        int numIndexes = _indexes.count();
        while (numIndexes > 0) {
            ((JrIndex)_indexes.elementAt(--numIndexes)).verifyNoTableUses();
        }
        
        // Delete any associated blob files from the file system
        dropAllBlobFiles();
        
        // Delete the corresponding record in the schema tables
        dropFromSchema(conn);
        
        _db.pruneTransactionsForTable(this);
    }
    
    // Delete the corresponding records for this table from the schema tables
    protected final void dropFromSchema(JrConnection conn)
    		throws ULjException {
        String whereTableIdIs = " WHERE table_id = " + Integer.toString(_table_id);
        
        // Delete the table, columns, indexes, and foreign keys
        deleteUsingWhere(conn, "systable", whereTableIdIs);
        deleteUsingWhere(conn, "syscolumn", whereTableIdIs);
        deleteUsingWhere(conn, "sysindex", whereTableIdIs);
        deleteUsingWhere(conn, "sysindexcolumn", whereTableIdIs);
        deleteUsingWhere(conn, "sysforeignkey", whereTableIdIs);
        deleteUsingWhere(conn, "sysfkcol", whereTableIdIs);
        
        // Drop the table from the schema
        _db.drop( this);
    }
    
    // <summary>Drop the foreign keys of an index being dropped</summary>
    void dropForeignKeys(JrConnection conn, JrIndex delIndex)
    		throws ULjException {
        int j = _foreign_keys.count();
        while (j > 0) {
            JrForeignKey foreignKey = (JrForeignKey)_foreign_keys.elementAt(--j);
            if (foreignKey.getRiIndex().equals(delIndex)) {
                dropForeignKey(conn, foreignKey);
            }
        }
    }
    
    // Drop a foreign key by name
    final void dropForeignKey( JrConnection conn, String key_name)
    		throws ULjException {
    	JrForeignKey key = findForeignKeyRequired( key_name);
        dropForeignKey( conn, key);
    }
    
    // Drop a foreign key by definition
    private void dropForeignKey(JrConnection conn, JrForeignKey key)
    		throws ULjException {
        int id = key.getId();
        String whereKeyIdIs = " WHERE table_id = " + _table_id + " AND foreign_key_id = " + id;
        // Delete the current composite key from the schema
        deleteUsingWhere(conn, "sysforeignkey", whereKeyIdIs);
        deleteUsingWhere(conn, "sysfkcol", whereKeyIdIs);
        
        // Commit this delete
        conn.commitInternal();
        
        // Now delete the foreign key from the table
        _foreign_keys.delete(key);
    }
    
    void dropIndex(JrConnection conn, JrIndex thisIndex) throws ULjException {
        thisIndex.verifyNoTableUses();
        int id = thisIndex.getId();
        
        // If we're dropping a primary index, error out
        if (thisIndex.isPrimaryIndex()) {
        	JrException.throwException( -118, thisIndex.getName(), _name);
        }
        
        // Delete the index entries from all relevant schema tables
        String rowPredicate = " WHERE table_id = " + _table_id + " AND index_id = " + id;
        deleteUsingWhere(conn, "sysindex", rowPredicate);
        deleteUsingWhere(conn, "sysindexcolumn", rowPredicate);
        
        // Delete any foreign key constraints
        conn.getDatabase().dropForeignKeys(conn, thisIndex);
        
        // Now delete the index from the table
        _indexes.delete(thisIndex);
    }
    
    // <summary> Nothing to load for this table </summary>
    void ensureLoaded() throws ULjException {
    }
    
    // <summary> Find a column by name </summary>
    final JrColumn findColumn(String name) {
        int columnNumber = findColumnNumber( name);
        return columnNumber < 0? null : (JrColumn) _columns.elementAt( columnNumber);
    }
    
    final JrColumn findColumnRequired( String name) throws ULjException {
        JrColumn column = findColumn( name);
        if( column != null)
        	return column;
        JrException.throwException( -143, name, _name); 
        return null;
    }
    
    final int findColumnNumber(String colName) {
        int numCols = _columns.count();
        while (--numCols >= 0) {
            JrColumn col = (JrColumn)_columns.elementAt(numCols);
            if( JrDatabase.equalsName(colName, col.getName()))
                return numCols;
        }
        return -1;
    }

    final int findColumnNumber(int columnOrder) {
        int numCols = _columns.count();
        while (--numCols >= 0) {
            JrColumn col = (JrColumn)_columns.elementAt(numCols);
            if (col.getColumnId() == columnOrder) {
                return numCols;
            }
        }
        return -1;
    }
    
    final int findColumnNumberRequired(String colName) throws ULjException {
        int colNum = findColumnNumber(colName);
        if( colNum < 0)
        	JrException.throwException( -143, _name + '.' + colName);
        return colNum;
    }
    
    protected JrForeignKey findForeignKey( String keyName) throws ULjException {
        int numForeignKeys = _foreign_keys.count();
        while (numForeignKeys > 0) {
        	JrForeignKey fk = (JrForeignKey)_foreign_keys.elementAt(--numForeignKeys);
        	// Is this the key?
        	if( 0 == Utility.compareToIgnoreCase(keyName, fk.getName()))
        		return fk; 
        }   
        
        // Key not found, return null
        return null;
    }
    
    final JrForeignKey findForeignKey(int fk)
    		throws ULjException {
        if(fk < 0) {
            return null;
        } else {
            return (JrForeignKey) _foreign_keys.elementAt(fk);
        }
    }
    
    JrForeignKey findForeignKeyRequired( String name) throws ULjException {
        JrForeignKey foreignKey = findForeignKey( name);
        if (foreignKey == null) {
        	JrException.throwException( -145, name);
        }
        return foreignKey;
    }
    
    // Find an index
    final JrIndex findIndex(String index_name) throws ULjException {
        JrIndex index = null;

        switch( _db.getState())
        { case 1:
          case 2:
            break;
          default:
            ensureLoaded();
        }

        int numIndexes = _indexes.count();
        while( numIndexes > 0) {
            JrIndex thisIndex = (JrIndex) _indexes.elementAt( --numIndexes);
            // Is this the index?
            if (JrDatabase.equalsName( index_name, thisIndex.getName()))
            { index = thisIndex;  break;
            }
        }   
        
        // Index not found, return null
        return index;
    }
    
    final JrIndex findIndex(int id) {
        Object index = null;
        int numIndexes = _indexes.count();
        do {
            index = _indexes.elementAt(--numIndexes);
        } while (((JrIndex)index).getId() != id);
        return (JrIndex)index;
    }
    
    // Find an index or fail
    final JrIndex findIndexRequired(String index_name)
    		throws ULjException {
    	JrIndex index = findIndex(index_name);
    	if (index == null) {
    		JrException.throwException( -183, _name + '.' + index_name);
    	}
    	return index;
    }
    
    final long getAutoincCounter() {
        return _autoinc_ctr;
    }
    
    final JrColumn getColumn( int i) {
        return (JrColumn) _columns.elementAt( i);
    }
    
    final short getFlags() {
        return _flags;
    }
    
    
    final JrIndex getIndex(int i) {
        return (JrIndex) _indexes.elementAt( i);
    }
    
    final int getIndexCount() {
        return _indexes.count();
    }
    
    final JrArray getIndexes() {
        return _indexes;
    }
    
    // Get the maximal upload coordinate for this table
    public final long getLastUploadedCookie() {
        return _last_upload_cookie;
    }
    
    final String getName() {
        return _name;
    }
    
    // Get the number of columns in this table
    final int getNumCols() {
        return _columns.count();
    }
    
    final int getNumForeignKeys() {
        return _foreign_keys.count();
    }
    
    final DbPersistence getPersistence() {
        return _db.getPersistence();
    }
    
    final JrIndex getPrimaryIndex() {
        Object index = null;
        int i = _indexes.count();
        do {
            index = _indexes.elementAt(--i);
        } while (((JrIndex)index).isPrimaryIndex() == false && i != 0);
        return (JrIndex)index;
    }
    
    final long getPublicationMembership() {
        return _pubs_membership;
    }
    
    // Get the index to support a referential integrity constraint
    final JrIndex getRiIndex(int numbers[]) /* this table's columns */ {
        int numColumns = numbers.length;
        JrIndex riIndex = null;
        // Find the first suitable index in the schema
        int numIndexes = _indexes.count();
        int i;
        for (i = 0; i < numIndexes; ++i) {
            JrIndex index = (JrIndex)_indexes.elementAt(i);
            // Is this (also) the index?
            if (index.isSuitableForRI(numbers, numColumns)) {
                riIndex = index;
                break;
            }
        }
        // Return any suitable index, or null
        return riIndex;
    }
    
    int getSchemaDataOffset() {
        return 0;
    }
    
    final int getTableId() {
        return _table_id;
    }
    
    final boolean hasBlobOrClob() {
        return 0 != (_flags & TABLE_HAS_BLOB_OR_CLOB);
    }

    final boolean hasGeometry() {
        return 0 != (_flags & TABLE_HAS_GEOMETRY);
    }

    final boolean isPartitionSizeSet() {
        return 0 != (_flags & TABLE_HAS_PARTITION_SIZE);
    }

    final boolean matchesName(String tableName) {
        return 0 == Utility.compareToIgnoreCase( tableName, _name);
    }
    
    final JrColumn getDependentColumn(JrColumn col) {
        int col_id = col.getColumnId();
        JrColumn dependent = null;
        int numCols = _columns.count();
        while (--numCols >= 0) {
            JrColumn aCol = (JrColumn)_columns.elementAt(numCols);
            if (aCol.getFilenameColumnId() == col_id) {
                dependent = aCol;
                break;
            }
        }
        return dependent;
    }
    
    // Drop all blob files associated with persistent table being dropped
    void dropAllBlobFiles() throws ULjException {
        JrIndex primaryKey = getPrimaryIndex();
        JrIndex.Position position = primaryKey.createPosition();
        // Place the position variable at before the top of the index
        position.getStartingPos();
        // 0 means another row was found
        while (position.getNextPos() == 0) {
            deleteBlobFilesFromRow(position.getRow(), null);
        }
    }
    
    // Find if the given FILE name column is unique
    final void verifyUniqueBlobFile(JrColumn col) throws ULjException {
        // Check if the column is unique
        int col_id = col.getColumnId();
        int numCols = _columns.count();
        while (--numCols >= 0) {
            JrColumn aCol = (JrColumn)_columns.elementAt(numCols);
            if (aCol.getFilenameColumnId() == col_id) {
            	JrException.throwException( -110, "TEST2");
            }
        }
    }
    
    final boolean hasBlobFile() {
        return 0 != (_flags & TABLE_HAS_BLOBFILE);
    }
    
    void deleteBlobFile(JrColumn col, JrValue filename) throws ULjException {
        if (col == null || filename.isNull() || !col.isCascadeDelete() ) {
            return;
        }
        String filenameValue = filename.getStringInternal();
        if (filenameValue != null) {
        	try {
	        	// Create a New File object with the full path name
	            JrFTFile filePath = JrFTFile.newInstance(filenameValue);
	            filePath.delete();
	            filePath.close();
        	}
        	catch( IOException e) {}  //just try and delete blob-file
        }
    }
    
    // Delete the blob files of a row, except those still named in the old row
    void deleteBlobFilesFromRow(JrRow newRow, JrRow oldRow) throws ULjException {
        if (!hasBlobFile() || newRow == null) {
            return;
        }
    	JrValue[] newRowValues = newRow.getValues();
        JrValue[] oldRowValues = (oldRow != null)? oldRow.getValues() : null;
        int numCols = newRowValues.length;
        while (numCols > 0) {
            --numCols;
            JrColumn col = getColumn(numCols);
            if (newRowValues[numCols].getType() == 17) {
                JrValue oldFilenameValue = (oldRowValues == null)? null : ((BlobFileValue)oldRowValues[numCols]).getFilenameValue();
                JrValue newFilenameValue = ((BlobFileValue)newRowValues[numCols]).getFilenameValue();
                if (oldFilenameValue == null || newFilenameValue.compareValueSameType(oldFilenameValue) != 0) {
                    deleteBlobFile(col, newFilenameValue);
                }
            }
        }
    }
    
    private void initialize(JrDatabase db, int tableId) {
        _db = db;
        if( tableId == -1)
            tableId = db.getNextTableId(); 
        //  Get the table_id from the database
        _table_id = tableId;
        _columns = new JrArray();
        _indexes = new JrArray();
        _foreign_keys = new JrArray();
        _partition_size = 0;
        _flags = TABLE_IN_CREATION;
    }
    
    void populateDefaultColumn(JrRow row, int colNum, boolean useDefaultValue) throws ULjException {
        int diff = 0;
        long ctr = getAutoincCounter();
        JrColumn column = (JrColumn) _columns.elementAt( colNum);
        JrValue value = row.getValue(colNum);
        switch(column.getDefaultAction()) {
        case 1: // autoincrement
            value.setReadOnly( false);
            if( value.isNull() && useDefaultValue) {
                value.set( ++ctr);
                diff = 1;
            } else {
                long newValue = value.getLong();
                if( newValue > ctr) {
                    ctr = newValue;
                    diff = 1;
                }
            }
            value.setReadOnly( true);
            break;
        case 2: // autoincrement partitioned by global_database_id
        {
        	value.setReadOnly( false);
        	String partitionId = _db.getOptionAllowNotExist("global_database_id");
        	if(partitionId != null) {
        		//If global_database_id option is set
        		long idValue = Long.parseLong(partitionId) & 0xFFFFFFFFL;
              //If table partition size is not set, default to 2^32)
              long effectivePartitionSize = (_partition_size == 0 ? 4294967296L : (long)_partition_size & 0xFFFFFFFFL);
              long idSpaceStart = idValue*effectivePartitionSize;
              if( value.isNull() && useDefaultValue) {
                if(ctr < effectivePartitionSize) {
                  value.set( idSpaceStart + ++ctr);
                  diff = 1;
                }
              } else {
                long newValue = value.getLong() - idSpaceStart;
                if(newValue > 0 && newValue <= effectivePartitionSize && newValue > ctr) {
                  ctr = newValue;
                  diff = 1;
                }
              }
        	}
        	value.setReadOnly( true);
        	break;
        }

        case 3:
        case 4:
        case 5:
        case 8:
            if( value.isNull() && useDefaultValue) {
                setCurrent( value);
            }
            break;
        case 6: // new UUID
            if( value.isNull() && useDefaultValue) {
            	JrUUIDValue gid = new JrUUIDValue();
            	gid.generateNewUUID( _db);
                value.set( gid);
            }
            break;
        case 7: // literal default value
            if( value.isNull() && useDefaultValue) {
                value.set( column.getDefaultValue());
            }
            break;
        }

        if( value.isNull() && (column.inPrimaryKey() || !column.isNullable()))
        	JrException.throwException( -195, column.getName(), getName());
        if( diff != 0)
            setAutoincCounter( ctr);
    }
    
    void insert( JrRow row, boolean[] wasSpecified)
    		throws ULjException {
        // Populate default values
        int numCols = _columns.count();
        for (int i = 0; i < numCols; ++i) {
            populateDefaultColumn(row, i, !wasSpecified[i]);
        }

        // Insert row into each index
        insertIntoIndexes(row);
    }

    void insertIntoIndexes(JrRow row) throws ULjException {
        ensureLoaded();
        
        int numIndexes = _indexes.count();
        int i = numIndexes;
        try {
            while (i > 0) {
                ((JrIndex)_indexes.elementAt(--i)).insert(row);
            }
        } catch( ULjException exception)
        { // Something went wrong, so back out the work that has been done
            i = i + 1;
            while (i < numIndexes) {
                ((JrIndex)_indexes.elementAt(i)).delete(getPersistence(), row);
                ++i;
            }
        
            throw exception;
        }
    }
    
    final void insertIntoForeignKeys( Connection conn, JrForeignKey foreignKey)
    		throws ULjException {
        String insertForeignKey = "INSERT INTO sysforeignkey( table_id, foreign_table_id, foreign_key_id, name, index_name ) VALUES(?,?,?,?,?)";
        PreparedStatement stmt = conn.prepareStatement( insertForeignKey);
        try
        {
            foreignKey.insert(stmt);
        } finally {
            stmt.close();
        }

        String insertFkCol = "INSERT INTO sysfkcol( table_id, foreign_key_id, item_no, column_id, foreign_column_id ) VALUES(?,?,?,?,?)";
        stmt = conn.prepareStatement(insertFkCol);
        try
        {
            foreignKey.insertColumns(stmt);
        } finally {
            stmt.close();
        }
    }
    
    // <summary>
    // Insert a row into a table if it does not already exist.
    // </summary>
    // <param name='row'> A row object to be inserted. </param>
    // <returns> The newly inserted row. </returns>
    JrRow insertUnique(JrRow row) throws ULjException {
        // Make sure we're loaded
        ensureLoaded();
        // The first index checks for uniqueness on insert
        return ((JrIndex)_indexes.elementAt(0)).insertUnique(row);
    }
    
    final boolean isBeingCreated() {
        return 0 != (_flags & JrTable.TABLE_IN_CREATION);
    }
    
    // <summary>
    // Test whether a table is marked as DOWNLOAD ONLY
    // </summary>
    // <returns> true if the table is DOWNLOAD ONLY; otherwise false </returns>
    final boolean isDownloadOnlyTable() {
        return 0 != (_flags & 0x2000);
    }
    
    // Test if a table is in a set of publications
    final boolean isInPub(long pubs_membership) {
        return 0 != (_pubs_membership & pubs_membership);
    }
    
    final boolean isSystemOrTemporary() {
        return 0 != (_flags & ~0x7ff7);
    }
    
    final boolean isSystemTable() {
        return 0 != (_flags & ~0x7fff);
    }
    
    // <summary>Test to see if the table is a temporary table</summary>
    // <returns>true if a temporary table; otherwise false </returns>
    final boolean isTemporary() {
        return 0 != (_flags & JrTable.TABLE_IS_TEMPORARY);
    }
    
    // <summary> Mark the table to indicate that a Foreign Key has been added. </summary>
    final void markForeignKeyAdded() {
        _flags |= TABLE_ADDED_FOREIGN_KEY;
    }
    
    final void markPrimaryIndexColumnsReadOnly(JrRow row) throws ULjException {
        for (int i = _key_columns.length; i > 0;) {
            row.getValue( _key_columns[--i]).setReadOnly( true);
        }
    }
    
    // <summary>Populate a new index on a table that already has data in it.</summary>
    final void populateNewIndex(JrConnection conn, JrIndex new_index)
    		throws ULjException {
    	// Retrieve the table being indexed
    	JrTableUsage tableUsage = new JrTableUsage(conn, this, (JrIndex) _indexes.elementAt( 0), 1);
    	try { tableUsage.populateNewIndex(new_index); } finally { tableUsage.release(); }
    }
    
    final boolean noSync() {
        return 0 != (_flags & ~0x3fff);
    }
    
    final boolean noUpload() {
        return 0 != (_flags & ~0x1fff);
    }
    
    final void rename(String name) {
        _name = name;
    }
    
    boolean rowsHaveSamePrimaryKey(JrRow row_1, JrRow row_2)
    		throws ULjException {
        if( row_1 == row_2)
            return true;
        
        JrIndex primary_index = getPrimaryIndex();
        int[] temp = primary_index.createColumnNumberArray();
        
        return (primary_index.compareRowColumns(temp, temp.length, row_1, row_2) == 0);
    }
    
    void setAutoincCounter(long ctr) {
        _autoinc_ctr = ctr;
    }
    
    // Replace a column
    final void setColumn(JrColumn col, int colNum) throws ULjException {
        _columns.setElementAt(col, colNum);
    }

    final void setPartitionSize(int partition_size) {
        _flags |= TABLE_HAS_PARTITION_SIZE;
        _partition_size = partition_size;
    }

    final void setDefaultPartitionSize(int partition_size) {
        _flags |= TABLE_HAS_DEFAULT_PARTITION_SIZE;
        _partition_size = partition_size;
    }

    private void setCurrent( JrValue value) throws ULjException {
        JrValue temp = JrValue.createValue( value.getJrDomain());
        ((TemporalValue) temp).setCurrent();
        value.setReadOnly( false);
        value.set( temp);
        value.setReadOnly( true);
    }
    
    // Update the maximal upload coordinate for this table
    public final void setLastUploadedCookie(long last_upload_cookie) {
        _last_upload_cookie = last_upload_cookie;
    }
    
    final void setLoaded() {
        _flags |= TABLE_IS_LOADED;
    }
    
    final boolean setPendingInPub( boolean state) {
        boolean wasSet = 0 != (_flags & PENDING_IN_PUB);
        
        if(state)
            _flags |= PENDING_IN_PUB;
        else
            _flags &= ~PENDING_IN_PUB;
        
        return wasSet;
    }
    
    final void setPublicationMembership(long pubs_membership,
    		long last_upload_cookie) {
        _pubs_membership = pubs_membership;
        _last_upload_cookie = last_upload_cookie;
    }
    
    void storeRow(PsRow row) throws ULjException {
    }
    
    final int subscriptOf(JrIndex target) {
        return _indexes.subscriptOf(target);
    }
    
    JrRow update(JrRow oldRow, JrRow newRow)
    		throws ULjException {
        int numIndexes = _indexes.count();
        int i = 0;
        JrIndex primaryIndex = null;
        try {
            // Update indexes
            while (i < numIndexes) {
                JrIndex index = (JrIndex)_indexes.elementAt( i);
                // Don't update the primary index here
                if (index.isPrimaryIndex() == false) {
                    index.update(oldRow, newRow);
                } else {
                    primaryIndex = index;
                }
                ++i;
            }

            // Finally, update the primary index with the row
            return primaryIndex.update(oldRow, newRow);

        } catch( ULjException compositeException)
        { // Backout the attempt to update the row in the indexes
            while( --i >= 0) {
                JrIndex index = (JrIndex)_indexes.elementAt(i);
                try {
                    if (!index.isPrimaryIndex()) {
                        index.updateRollback( oldRow, newRow);
                    }
                } catch( ULjException ignored) {}
            }

            // Throw the composite error exception
            throw compositeException;
        }
    }

    // <summary>
    // Validate a name as a Foreign Key name.
    // </summary>
    // <param name='findName'> An index name to be validated. </param>
    // <returns> The validated index name. </returns>
    final String verifyForeignKeyName(String findName) throws ULjException {
        // Do a lookup of the Foreign Keys on the Table
        if( findForeignKey( findName) != null || findIndex( findName) != null) {
        	JrException.throwException( -110, findName);
        }
        return findName;
    }

    // If this table is being created, write itself to the schema
    final JrRow writeNewTable(JrConnection conn) throws ULjException {
        // Write to the raw text Schema tables
        JrRow newRow = null;

        if (0 != (_flags & TABLE_IN_CREATION)) {
            // A table must have at least one column
            if( _columns.count() == 0)
            	JrException.throwException( -1273, _name);

            // Temporarily mark Table as not being created
            JrTable thisTable = _db.findTable("systable");
            short oldFlags = (short)(thisTable._flags & JrTable.TABLE_IN_CREATION);
            thisTable._flags &= ~JrTable.TABLE_IN_CREATION;
            // Insert row into systable
            String table_insert = "INSERT INTO systable( table_id, table_name, table_flags, table_data, table_partition_size ) VALUES(?,?,?,?,?)";
            PreparedStatement stmt = conn.prepareStatement( table_insert);
            try
            {
                stmt.set( 1, _table_id);
                stmt.set( 2, _name);
                stmt.set( 3, 0xFFFF & (_flags & ~0x1fff));  // protect against negative result
                stmt.set( 4, getSchemaDataOffset());
                if((_flags & (TABLE_HAS_PARTITION_SIZE | TABLE_HAS_DEFAULT_PARTITION_SIZE)) != 0) {
                  stmt.set(5, _partition_size); 
                } else {
                  stmt.setNull(5);
                }
                stmt.execute();
            } finally { stmt.close(); thisTable._flags |= oldFlags; }

            computePrefixBits();

            // Make sure that at least one index is valid (verify the primary key)
            int numIndexes = _indexes.count();
            boolean foundValidIndex = false;
            int i = 0;
            while( i < numIndexes) {
            	JrIndex index = ((JrIndex)_indexes.elementAt( i));
            	if(index.validateNewIndex()) {
            		foundValidIndex = true;
            	}
            	++i;
            }
            if( !foundValidIndex) {
            	JrException.throwException( -118, _name);
            }

            // For each column in the table, insert a record into 'syscolumn'
            thisTable = _db.findTable("syscolumn");
            oldFlags = (short)(thisTable._flags & JrTable.TABLE_IN_CREATION);
            thisTable._flags &= ~JrTable.TABLE_IN_CREATION;

            try { 
                int numColumns = _columns.count();
                for (i = 0; i < numColumns; ++i) {
                    JrColumn col = (JrColumn)_columns.elementAt(i);
                    col.writeNewColumn(conn, _table_id, i);
                }
            } finally { thisTable._flags |= oldFlags; }

            // For each index in the table, insert a record into 'sysindex'
            // and write out each column in the index to 'sysindexcolumn'
            JrTable thisIndexTable = _db.findTable("sysindex");
            short oldIndexFlags = (short)(thisIndexTable._flags & JrTable.TABLE_IN_CREATION);
            thisIndexTable._flags &= ~JrTable.TABLE_IN_CREATION;
            JrTable thisIndexColumnTable = _db.findTable("sysindexcolumn");
            short oldIndexColumnFlags = (short)(thisIndexColumnTable._flags & JrTable.TABLE_IN_CREATION);
            thisIndexColumnTable._flags &= ~JrTable.TABLE_IN_CREATION;

            try { 
                int numIndexes2 = _indexes.count();
                for (i = 0; i < numIndexes2; ++i) {
                    JrIndex index = (JrIndex)_indexes.elementAt(i);
                    index.writeNewIndex(conn, _table_id, index.getId());
                }
            } finally { thisIndexTable._flags |= oldIndexFlags; thisIndexColumnTable._flags |= oldIndexColumnFlags; }
        }

        // If this table added any Foreign Keys, now write them to the schemas
        if( 0 != (_flags & TABLE_ADDED_FOREIGN_KEY)) {
            for( int nFk4Rhs = _foreign_keys.count(); nFk4Rhs > 0;) {
                JrForeignKey fk4Rhs = (JrForeignKey)_foreign_keys.elementAt( --nFk4Rhs);
                if (fk4Rhs.hasBeenAdded()) {
                    fk4Rhs.setRiIndex();
                }
            }
            String insertForeignKey = "INSERT INTO sysforeignkey( table_id, foreign_table_id, foreign_key_id, name, index_name ) VALUES(?,?,?,?,?)";
            PreparedStatement stmt = conn.prepareStatement( insertForeignKey);
            try { 
                for( int nFk4Rhs = _foreign_keys.count(); nFk4Rhs > 0;) {
                    JrForeignKey fk4Rhs = (JrForeignKey)_foreign_keys.elementAt( --nFk4Rhs);
                    if (fk4Rhs.hasBeenAdded()) {
                        fk4Rhs.insert(stmt);
                    }
                }
            } finally { stmt.close(); }
            String insertFKCol = "INSERT INTO sysfkcol( table_id, foreign_key_id, item_no, column_id, foreign_column_id ) VALUES(?,?,?,?,?)";
            stmt = conn.prepareStatement(insertFKCol);
            try { 
                for( int nFk4Rhs = _foreign_keys.count(); nFk4Rhs > 0;) {
                    JrForeignKey fk4Rhs = (JrForeignKey)_foreign_keys.elementAt( --nFk4Rhs);
                    if (fk4Rhs.hasBeenAdded()) {
                        fk4Rhs.insertColumns(stmt);
                    }
                }
            } finally { stmt.close(); }
            _flags &= ~TABLE_ADDED_FOREIGN_KEY;
        }

        return newRow;
    }
    
    final JrDatabase getDatabase() {
        return _db;
    }
    // <summary>
    // Get the number of bytes in the pack or unpack prefix for rows in this
    // table.
    // </summary>
    // <returns>the size of the prefix in bytes <returns>
    final int getPrefixSize() {
        // Use bit-shift instead of divide by eight
        return (_prefixBits+7) >> 3;
    }
 // Function to return an Identity column for a table
    // If a table contains no Identity column, the function must return -1
    int getIdentityColumnNumber() {
        int identityColumnNumber = -1;

        int nColNum = getNumCols() - 1;

        while (nColNum >= 0) {
            JrColumn colSchema = this.getColumn(nColNum);
            byte defAction = colSchema.getDefaultAction();
            // autoincrement or partitioned autoincrement
            if (defAction == 1 || defAction == 2 ) {
                identityColumnNumber = nColNum;
                break;
            }

            nColNum--;
        }

        return identityColumnNumber;
    }

    final int getPartitionSize() {
        return _partition_size;
    }

    final int getRowHandleScore() {
        return _row_handle_score;
    }

    // <summary> A table has been created.  Mark it accordingly </summary>
    // <remarks> If a table had a FK, then mark it created as well </remarks>
    final void markAsCreated() {
        if( 0 != (_flags & (TABLE_IN_CREATION | TABLE_ADDED_FOREIGN_KEY))) {
            for( int nFk = _foreign_keys.count(); nFk > 0;) {
                JrForeignKey fk = (JrForeignKey)_foreign_keys.elementAt( --nFk);
                fk.markAsCreated();
            }
            _flags &= ~(TABLE_IN_CREATION | TABLE_ADDED_FOREIGN_KEY);
        }
    }

    final void relocateForeignKeys(JrTable oldTable, JrTable newTable) {
        int i = _foreign_keys.count();
        while (i > 0) {
            JrForeignKey fk = (JrForeignKey)_foreign_keys.elementAt( --i);
            fk.relocateForeignKey( oldTable, newTable);
        }
    }

    void renameColumn( String colName, String newName)
    { JrColumn column = findColumn( colName);

        column.setName( newName);

        // Now, rename the column in all indexes
        for( int i = 0; i < _indexes.count(); ++i)
        { ((JrIndex) _indexes.elementAt( i)).renameColumn( colName, newName);
        }
    }

    // Set the flags of the table
    final void setFlags(short flags) {
        _flags = flags;
    }

    /**
     * Method to set the primary index columns array this table.
     */
    final void setPrimaryIndexColumns(int[] colArray)
    { for( int i = colArray.length; i > 0; )
      { ((JrColumn) _columns.elementAt( colArray[--i])).setPrimaryKey(); 
      }
      _key_columns = colArray;
    }

    // <summary>
    // Set the table type flags to indicate that the table is a system table.
    // </summary>
    final void setSystemTable() {
        _flags |= 0xffffc000;
    }

    // Set the table ID.
    final void setTableId( int tableId) {
        _table_id = tableId;
    }

    final int truncateDownload( JrConnection conn) throws ULjException {
        JrTableUsage tableUsage = new JrTableUsage(conn, this, (JrIndex) _indexes.elementAt( 0), 1);
        int nRows;
        try { nRows = tableUsage.truncateDownload(); } finally { tableUsage.release(); }

        return nRows;
    }

    final int truncateTableNotCommitted( JrConnection conn) throws ULjException {
        JrTableUsage tableUsage = new JrTableUsage(conn, this, (JrIndex) _indexes.elementAt( 0), 1);
        int rowCount;
        try { rowCount = tableUsage.truncate(); } finally { tableUsage.release(); }
        return rowCount;
    }

    // Check that there are no foreign key relations before dropping the table with the FK
    final void validateNoForeignKeyRefs(JrTable delTable)
    		throws ULjException {
        int nFk4Rhs = _foreign_keys.count();
        while (nFk4Rhs > 0) {
            if( delTable == ((JrForeignKey) _foreign_keys.elementAt( --nFk4Rhs)).getForeignTable())
                JrException.throwException(-214, delTable.getName());
        }
    }

    // <summary>
    // Intialize a JrTable to be used as a temporary table.
    // </summary>
    final void initializeAsTempTable() throws ULjException {
        _flags |= JrTable.TABLE_IS_LOADED | JrTable.TABLE_IS_TEMPORARY | 0x4000;
        _table_id = _db.getNextTempTableId();
        _name = "temporary-table";
    }
    
    void release() throws ULjException {
        // Make sure that domains on this table aren't bound.
        JrDomain.releaseDomainsForTable(this);
    }
    
    // <summary>
    // Restore the row into the indexes found in the table. The row parameter
    // must be the old row returned after a DELETE.
    // </summary>
    // <param name='row'> This is the old row returned after a DELETE. </param>
    void rollbackDeletedRow(JrRow row) throws ULjException {
        // Put the row into all indexes again
        insertIntoIndexes( row);
    }
    
    final void transformTableDomains() {
        int numCols = _columns.count();
        while (numCols > 0) {
            ((JrColumn)_columns.elementAt(--numCols)).transformDomain( this);
        }
    }
    
    final void validateMaxHashSize() throws ULjException {
        int numIndexes = _indexes.count();
        while (numIndexes > 0) {
            ((JrIndex)_indexes.elementAt(--numIndexes)).validateMaxHashSize();
        }
    }
    
    final void verifyNotBeingUsed() throws ULjException {
        // Check that no other connections have the table involved in a cursor.
        int numIndexes = _indexes.count();
        while (numIndexes > 0) {
            ((JrIndex)_indexes.elementAt(--numIndexes)).verifyNoTableUses();
        }
    }
    
    private final static String INSERT_INTO_SYSTABLES = "INSERT INTO systable( table_id, table_name, table_flags, table_data, table_partition_size ) VALUES(?,?,?,?,?)";
    private final static String INSERT_INTO_FKEYS = "INSERT INTO sysforeignkey( table_id, foreign_table_id, foreign_key_id, name, index_name ) VALUES(?,?,?,?,?)";
    private final static String INSERT_INTO_FKEY_COLUMNS = "INSERT INTO sysfkcol( table_id, foreign_key_id, item_no, column_id, foreign_column_id ) VALUES(?,?,?,?,?)";

}
