/*
 * Holds the in-memory state of one open database: its permanent, system and temporary tables, its
 * options, its open connections and the transaction log, and hands storage work to a DbPersistence
 * object. A new database gets its catalog from createSystemTables, which builds the system tables,
 * writes their schema rows and inserts the default options through a connection; later option
 * changes are written back to sysuldata as INSERT, UPDATE or DELETE statements. Row changes become
 * Transaction objects queued on a connection, and checkpoint or cleanUpLog replace the log after
 * storing it. synchronize runs an HTTP sync session whose callbacks land in the inner SyncClient,
 * uploading logged transactions table by table and applying downloaded rows, with shared steps
 * guarded by the DbMgr._databases monitor. When the last connection is released, the database
 * shuts down and removes itself from DbMgr.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljclient.sync.ISyncClient;
import com.welredex.ml16.uljclient.sync.SyncClientException;
import com.welredex.ml16.uljclient.sync.SyncSession;
import com.welredex.ml16.uljclient.sync.SyncSessionFactory;
import com.welredex.ml16.uljprotocol.ServerErrorException;
import com.welredex.ml16.uljprotocol.SyncSchema;
import com.welredex.ml16.uljprotocol.SyncTable;
import com.welredex.ml16.uljsyncstrm.http.SyncHTTPException;
import com.welredex.ml16.uljsyncstrm.http.SyncHTTPSException;
import com.welredex.ml16.uljutil.IGuidGenerator;
import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.DatabaseInfo;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

import java.io.IOException;

class JrDatabase {

    static final int INVALID_OBJECT_ID = 0;


    //The max identifier length
    static final int IDENTIFIER_MAX_LEN = 128;

    //Min for user table id and user index id
    static final int USER_TABLES_START = 32;  

    /**
     * The field _state is set to STATE_CREATING while system tables or publications are built, and
     * finally blocks put it back to STATE_RUNNING; STATE_CLOSING marks a database whose last
     * connection has gone. STATE_ERROR is only the field's initial value, and the constructor
     * replaces it with STATE_RUNNING.
     */
    static final byte STATE_RUNNING = 0;
    static final byte STATE_CREATING = 1;
    static final byte STATE_LOADING = 2;
    static final byte STATE_CLOSING = 3;
    static final byte STATE_ERROR = 4;

    static final int SYNC_ALL_DB_ID = 0;

    protected boolean    _case_sensitive = false;
    /**
     * Ordered list of permanent tables, with system tables first in creation order. Name and id
     * lookups scan it from the end, so a later table wins over an earlier one with the same name,
     * while schemaCreateComplete and the sync code walk it front to back.
     */
    protected JrArray    _tables = new JrArray();
    protected JrArray    _options = new JrArray();
    /**
     * Temporary tables, numbered downward from 65533 by getNextTempTableId, so their ids stay
     * apart from user table ids, which count up from USER_TABLES_START.
     */
    protected JrArray    _temp_tables = new JrArray();    
    /**
     * Open connections; a connection's position in this list is the number that getConnectionIndex
     * returns and release(int) removes, and the database shuts down when the list becomes empty.
     */
    protected JrArray    _connections = new JrArray();
    /**
     * Publication predicates recorded by syncPredicateAdd; syncPredicatesPrepare copies the ones
     * of the publications being sent onto their tables, and syncPredicatesClear empties the list.
     */
    private JrArray    _sync_predicates = new JrArray();
	protected String _name;
    protected DbPersistence _persistence;
    protected Configuration _config;
    /**
     * Replaced wholesale by checkpoint and cleanUpLog, so a reference obtained from
     * getTransactionLog before those calls then points at the replaced log.
     */
    protected TransactionLogDb _transaction_log;
    /**
     * Set at the start of synchronize from the publication set's table list; element i lines up
     * with table i of the schema built by createSyncSchema, and both uploadTables and
     * downloadTables depend on that pairing.
     */
    protected JrArray   _tables_for_sync;
    /**
     * Connection running the current sync; synchronize sets it and its finally block resets it to
     * null, so addDownloadedTransaction and uploadTable only work while a sync is in progress.
     */
    private   JrConnection _download_conn;
    /**
     * Holds _commit_count - 1 when the current sync uploads, otherwise -1;
     * verifyRowNotLockedOrUploading passes it to the log to decide whether a row is part of the
     * upload.
     */
    private   int          _upload_cookie;
    /**
     * Starts at 1, and synchronize uses _commit_count - 1 as the schema's end cookie, so a
     * database that has never had its count changed syncs with cookie 0.
     */
    private int _commit_count = 1;
    
    protected byte _state = STATE_ERROR;
    
    private JrPublicationSet  _publications;
    private JrConnection   _conn_create_schema;

    // Synchronization Parameters
    private boolean    _is_syncing;
    /**
     * The three domain lists are created lazily by their getters on first call, and the getters
     * return the stored list itself, so callers add to the shared instance.
     */
    private JrArray _blob_domains;
    private JrArray _blob_file_domains;
    private JrArray _clob_domains;
    
    /**
     * Built once in the constructor and returned by the matching getters; the timestamp domain
     * also types the download_timestamp column of syspublications.
     */
    private JrDomain   _domain_date;
    private JrDomain   _domain_time;
    private JrDomain   _domain_timestamp;
    private JrDomain   _domain_timestampzone;

    /**
     * Default values that createSystemTables writes as option rows for a new database; setOption
     * refuses to delete each of these names except blob_file_base_dir.
     */
    private static final String  DEFAULT_DATE_FORMAT = "YYYY-MM-DD";
    private static final String  DEFAULT_DATE_ORDER = "YMD";
    private static final String  DEFAULT_NEAREST_CENTURY = "50";
    private static final String  DEFAULT_PRECISION = "30";
    private static final String  DEFAULT_SCALE = "6";
    private static final String  DEFAULT_TIME_FORMAT = "HH:NN:SS.SSS";
    private static final String  DEFAULT_TIMESTAMP_FORMAT = "YYYY-MM-DD HH:NN:SS.SSS";
    private static final String  DEFAULT_TIMESTAMP_ZONE_FORMAT = "YYYY-MM-DD HH:NN:SS.SSS+HH:NN";
    private static final String  DEFAULT_TIMESTAMP_INCREMENT = "1";
    /**
     * Computed once when the class is loaded, from the path JrFTFile reports at that time.
     */
    private static final String  DEFAULT_BLOB_BASE_DIR = JrFTFile.getDefaultPath();
    private static final String  DEFAULT_MAX_HASH_SIZE = "4";
    
    /**
     * Only stores its collaborators, starts an empty transaction log and builds the four domains
     * held in the _domain_ fields; no tables exist yet, and createSystemTables builds them for a
     * new database.
     */
    JrDatabase(String name, DbPersistence d, Configuration c)
    	throws JrException 
    {
        _name = name;
        _persistence = d;
        _config = c;
        _transaction_log = new TransactionLogDb();
        _state = STATE_RUNNING;
        _is_syncing = false;
        
        // Domains used by the engine
        _domain_date = JrDomain.makeDomain(6, this);
        _domain_time = JrDomain.makeDomain(14, this);
        _domain_timestamp = JrDomain.makeDomain(13, this);
        _domain_timestampzone = JrDomain.makeDomain(26, this);
    }
    
    /**
     * The appended connection's number, as getConnectionIndex reports it, is its position at the
     * end of the list, until an earlier connection is removed and shifts it down.
     */
    final void addConnection(JrConnection crsr) throws JrException {
    	_connections.append(crsr);
    }

    final int addCommittedTransaction(Transaction t) throws ULjException {
    	return _transaction_log.addCommittedTransaction(t);
    }
    
    /**
     * Works only during synchronize, since _download_conn is null outside it; the downloaded
     * record joins that connection's pending transactions.
     */
    final void addDownloadedTransaction(Transaction t) throws ULjException {
    	_download_conn.addTransaction(t);
    }
    
    /**
     * Rejects a new table once the list already holds 32767 entries (Short.MAX_VALUE) with error
     * -685; at 32766 tables the append still succeeds. Only the permanent list is counted,
     * temporary tables are not.
     */
    final void addTable(JrTable t) throws JrException {
        if (_tables.count() >= 32767) {
            JrException.throwException(-685, "tables");
        }
        _tables.append(t);
    }  
    
    final void addTempTable(JrTable t) throws ULjException {
    	_temp_tables.append(t);
    }
    
    /**
     * Builds a delete record through the persistence layer, marks it checkpointed and queues it on
     * the connection. When that connection has sync of deletes disabled, the record is marked as
     * already synced before it is queued.
     */
    final void addTransactionDelete(JrConnection crsr, JrTable t,
                                           JrRow row) throws ULjException {
        // create and append transaction
        Transaction trans = getPersistence().createTransactionDelete(t, row);
        
        trans.setCheckpointed();
                 
        // mark as synced if synchronization of deletes is disabled
        if (crsr.isSynchronizationDeleteDisabled()) {
            trans.setSynced(true);
        }
        crsr.addTransaction(trans);        
    }
       
    /**
     * Same sequence as addTransactionDelete for an inserted row, with the connection's insert-sync
     * setting deciding whether the record starts out marked as synced.
     */
    final void addTransactionInsert(JrConnection crsr, JrTable t,
                                        JrRow row) throws ULjException {
        // create and append transaction
        Transaction trans = getPersistence().createTransactionInsert(t, row);

        trans.setCheckpointed();
                
        // mark as synced if synchronization of inserts is disabled
        if (crsr.isSynchronizationInsertDisabled()) {
            trans.setSynced(true);
        }
        crsr.addTransaction(trans);
    }
        
    /**
     * Same sequence for an update, passing both the old and the new row image to the persistence
     * layer; the connection's update-sync setting decides the synced mark.
     */
    final void addTransactionUpdate(JrConnection crsr, JrTable t,
                                           JrRow old_row, JrRow new_row) throws ULjException {
        // create and append transaction
        Transaction trans = getPersistence().createTransactionUpdate(t, old_row, new_row);
       
        trans.setCheckpointed();
                
        if (crsr.isSynchronizationUpdateDisabled()) {
            trans.setSynced(true);
        }
        crsr.addTransaction(trans);
    }
        
    /**
     * Applies the downloaded rows held in the sync result on the given connection. If that fails,
     * it reports progress state 14 to the session, ignoring any error from that report, rolls the
     * connection back while holding the DbMgr._databases lock, and then rethrows the original
     * exception.
     */
    final void applySyncToDb(JrConnection crsr, JrSyncParms sync_obj, SyncSession ss)
            throws ULjException {
        {
            try {
                crsr.applyDownload(this, (JrSyncResult)sync_obj.getSyncResult() );
            }
            catch (ULjException e) {
                try {
                    ss.callSyncProgress( 14 );
                }
                catch (SyncClientException e2) {                    
                }
                synchronized (DbMgr._databases) {
                    crsr.rollback();
                }
                throw e;
            }
       }
    }
        
    /**
     * Runs after the server has accepted the upload: it records the schema's end cookie against
     * the publication tables, trims the log through cleanUpLog, and then marks the upload
     * completed. Any failure unloads the publication set before the exception is rethrown.
     */
    final void applyUploadToDb(JrConnection crsr, SyncSchema schema)
        throws ULjException {        
        try {
            int cookie = schema.getEndCookie();
            getPublications().updateTableCookies(crsr, this, cookie);
            cleanUpLog();
            getPublications().uploadCompleted(crsr, this, cookie, true);
        }
        catch (ULjException e) {
            getPublications().unload();
            throw e;
        }
    }
        
    /**
     * A negative rowsToKeep is treated as 0. When the log needs neither a checkpoint nor a forced
     * save, only tables and uncommitted transactions are stored and committed. Otherwise the log
     * produces a new TransactionLogDb, which is stored keeping rowsToKeep rows (none if a forced
     * save was pending) and adopted after the commit. Error -1132 is rethrown as it is, and every
     * other failure goes to JrException.criticalError.
     */
    final void checkpoint(int rowsToKeep) throws ULjException {
    	
    	if(rowsToKeep < 0) {
    		rowsToKeep = 0;
    	}
    	
        // Read once, so the same value both chooses the path here and, further down, forces
        // rowsToKeep to 0.
        boolean forcedSave = _transaction_log.isForcedSaveRequired();
        if (!_transaction_log.isCheckpointNeeded() && !forcedSave)
        {
            //no log checkpoint needed, only store tables and uncommitted transactions
        	checkPointTables(true);
        	_persistence.storeUncommittedTransactions();
        	_persistence.commit();
            return;
        }
		try {
			TransactionLogDb tlDb = _transaction_log.checkpoint(this);		
        	checkPointTables(true);
	        if(forcedSave) {
	        	rowsToKeep = 0;
	        }	        
	        _persistence.storeTransactions(tlDb, rowsToKeep);
	        _persistence.storeUncommittedTransactions();
	        //commit section 
	        _persistence.commit();
	        // Swapped in only after the commit succeeds; if storing or committing throws,
	        // _transaction_log still refers to the log from before the checkpoint.
	        _transaction_log = tlDb;
		}
		catch (ULjException e) {
			// Only this error code reaches the caller unchanged; any other ULjException raised
			// during the checkpoint is handed to criticalError along with this database.
			if (e.getErrorCode() == -1132) {
				throw e;
			}
			else {
				JrException.criticalError(e, this);
			}
		}		
    }   
    
    /**
     * Empty in this class; because it is neither final nor private, a subclass can supply the
     * table flush that checkpoint calls before it stores transactions.
     */
    void checkPointTables(boolean all) throws ULjException {
    	
    }
        
    /**
     * Builds a trimmed log, stores all of it with rowsToKeep 0, and only then adopts it as the
     * current log; applyUploadToDb calls this after recording the upload's cookies.
     */
    final void cleanUpLog() throws ULjException {
        TransactionLogDb tlDb = _transaction_log.cleanUpLog();
		_persistence.storeTransactions(tlDb, 0);
		_transaction_log = tlDb;
    }
    
    /**
     * Case-insensitive ordering, so compareNames("Abc", "abc") returns 0; a null left name makes
     * the call throw NullPointerException.
     */
    final static int compareNames(String left, String right)
    {
        return left.compareToIgnoreCase(right);
    }
    
    /**
     * Changes only the in-memory list; callers such as createSystemTables and setOption write the
     * matching sysuldata row themselves. Duplicate names are not checked here, and getOptionObject
     * later finds the most recently added one.
     */
    protected final JrOption createDbOption(String option_name, String option_value) throws ULjException {
    	JrOption option = new JrOption(option_name, option_value);
    	_options.append(option);
    	return option;
    }
    
    /**
     * Both tables must exist, or findTableRequired raises -141. The name returned by
     * verifyForeignKeyName replaces the one given, and the new key is marked as added on itself
     * and on the primary table.
     */
    final JrForeignKey createForeignKey(String primary_table,
                                               String ref_table, String fk_name) throws ULjException {
        JrTable t_primary = findTableRequired(primary_table);
        JrTable t_ref = findTableRequired(ref_table);
        
        // Verify name (throws if error).
        fk_name = t_primary.verifyForeignKeyName(fk_name);
        JrForeignKey fk = new JrForeignKey(t_primary, t_ref, fk_name, -1);
        fk.markAsAdded();
        t_primary.markForeignKeyAdded();
        return fk;
    }
    
    
	/**
	 * Builds a schema named after the database with one SyncTable per entry of _tables_for_sync,
	 * in the same order, so schema table i matches list element i. An empty table list raises -956
	 * unless the sync is only a ping, and the finished schema is also handed to the publication
	 * set.
	 */
	private SyncSchema createSyncSchema(JrSyncParms sp)
	    throws  ULjException
	{
		//create new Mobilink schema.
	    int count = _tables_for_sync.count();
	    // Find out which tables are being synced
	    if ( (count == 0) && (!sp.isPingOnly()) ) {
	        // If no tables have been marked for sync, and this isn't a ping, throw an error
	        JrException.throwException(-956, "tables");
	    }
		
		SyncSchema ss = new SyncSchema(_name);

	    for (int i = 0; i < count; i++) {
	        JrTable jrTable = (JrTable)_tables_for_sync.elementAt(i);
	        SyncTable st = jrTable.createSyncTable();
	        ss.addTable(st);
	    }
	    getPublications().setSyncSchema( ss );
		return ss;	
	}
	
	/**
	 * Creates an HTTP session whose client string carries the version number and whose GUID
	 * generator delegates to the static generateUniqueId. The maximum row size is the page size
	 * less 10: a 4096-byte page gives (4096 - 2) - 8 = 4086. An IOException becomes error -1279
	 * carrying its message.
	 */
	final SyncSession createSyncSession( JrSyncParms sp, SyncSchema ss )
		throws ULjException
	{
        SyncSession syncSession = null;
        try {
        	syncSession = SyncSessionFactory.createHTTPSession( ss, sp, "UltraLiteJ "+ VersionNumber.getVersionNumber(), new IGuidGenerator() {
        	      public String generateUniqueId() throws SyncClientException {
        	        return JrDatabase.generateUniqueId();
        	      }
        	    });
        	// leave room for per-row overhead
            syncSession.setMaxRowSize((_config.getPageSize() - 2) - 8);
        }
        catch (IOException e) {
            JrException.throwException(-1279,
                    "createSynsSession", e.getMessage());
        }
        return syncSession;
	}
	
	/**
	 * The persistence layer treats the table as new only while _state is STATE_CREATING; the table
	 * is then flagged as a loaded system table and appended through addTable, so it takes the next
	 * position in _tables.
	 */
	private JrTable createSystemTable(int dt_table_id, String table_name)
	    throws ULjException
	{
		JrTable t = _persistence.createTable(this, table_name, _state == STATE_CREATING, dt_table_id );
		t.setSystemTable();
		t.setLoaded();
		addTable(t);	
		return t;
	}
	
	/**
	 * Declares nine system tables with ids 0 through 8 in a fixed order, each with its columns and
	 * a primary key, then computes prefix bits for all of them. The final loop reads _tables by
	 * position 0 to 8, so it relies on the system tables being the first nine entries of _tables.
	 */
	protected void createSystemSchema(int version) throws ULjException {
		
        JrDomain domID = JrDomain.makeDomain(21);
        JrDomain domShort = JrDomain.makeDomain(22);
        JrDomain domByte = JrDomain.makeDomain(19);
        JrDomain dom_name = JrDomain.makeDomain(9, 128);
        // Incremented once per table, so it reaches 9 and gives each system table its id in
        // declaration order, from systable at 0 to sysuldata at 8.
        int current_table_number = 0;
        
        // Process "systable"
        createSystemTable(current_table_number++, "systable")
            .createSystemColumn("table_id", domID)
            .createSystemColumn("table_name", dom_name)
            .createSystemColumn("table_flags", domShort)
            .createSystemColumn("table_data", domID)
            .createSystemColumnNullable("table_partition_size", domID)
            .createSystemPrimaryKey(0).addColumn("table_id");
        
        // Process "syscolumn"
        createSystemTable(current_table_number++, "syscolumn")
            .createSystemColumn("table_id", domID)
            .createSystemColumn("column_id", domID)
            .createSystemColumn("column_name", dom_name)
            .createSystemColumn("column_flags", domByte)
            .createSystemColumn("column_domain", domByte)
            .createSystemColumn("column_length", domShort)
            .createSystemColumn("column_default", domByte)
            .createSystemColumnNullable("column_default_value", dom_name)
            .createSystemColumnNullable("filename_colid", domID)
            .createSystemPrimaryKey(0).addColumn("table_id")
                                                               .addColumn("column_id");
        
        // Process "sysindex"
        createSystemTable(current_table_number++, "sysindex")
        .createSystemColumn("table_id", domID)
        .createSystemColumn("index_id", domID)
        .createSystemColumn("index_name", dom_name)
        .createSystemColumn("index_flags", domByte)
        .createSystemColumn("index_data", domID)
        .createSystemColumn("hash_size", domShort)        
        .createSystemPrimaryKey(0).addColumn("table_id")
                                                              .addColumn("index_id");
        
        // Process "sysindexcolumn"
        createSystemTable(current_table_number++, "sysindexcolumn")
        .createSystemColumn("table_id", domID)
        .createSystemColumn("index_id", domID)
        .createSystemColumn("order", domID)
        .createSystemColumn("column_id", domShort)
        .createSystemColumn("index_column_flags", domByte)
        .createSystemPrimaryKey(0).addColumn("table_id")
                                                           .addColumn("index_id")
                                                           .addColumn("order");

        // Process "syspublications"
        JrTable pubTable = createSystemTable(current_table_number++, "syspublications");
        pubTable.addColumn("publication_id", domID, false ).setDefault((byte) 1);
        pubTable.createSystemColumn("publication_name", dom_name)
        .createSystemColumn("download_timestamp", _domain_timestamp)
        .createSystemColumn("last_sync_sent", domID)
        .createSystemColumn("last_sync_confirmed", domID)
        .createSystemPrimaryKey(0)
        .addColumn("publication_id");
    
        // Process "sysarticles" 
        JrDomain dom_predicate = JrDomain.makeDomain(9, 128);
        
        createSystemTable(current_table_number++, "sysarticles")
            .createSystemColumn("publication_id", domID)
            .createSystemColumn("table_id", domID)
            .createSystemColumnNullable("predicate", dom_predicate)
            .createSystemPrimaryKey(0)
            .addColumn("publication_id")
            .addColumn("table_id");


        // Process "sysforeignkey"
        createSystemTable(current_table_number++, "sysforeignkey")
            .createSystemColumn("table_id", domID)
            .createSystemColumn("foreign_table_id", domShort)
            .createSystemColumn("foreign_key_id", domID)
            .createSystemColumn("name", dom_name)
            .createSystemColumn("index_name", dom_name)            
            .createSystemPrimaryKey(0)
            .addColumn("table_id")
            .addColumn("foreign_key_id");

        // Process "sysfkcol"
        createSystemTable(current_table_number++, "sysfkcol")
            .createSystemColumn("table_id", domID)
            .createSystemColumn("foreign_key_id", domID)
            .createSystemColumn("item_no", domShort)
            .createSystemColumn("column_id", domShort)
            .createSystemColumn("foreign_column_id", domShort)
            .createSystemPrimaryKey(0)
            .addColumn("table_id")
            .addColumn("foreign_key_id")
            .addColumn("item_no");
            	
        // Process "sysuldata"
        JrTable table=createSystemTable(current_table_number++, "sysuldata");     
        // Unlike the other domains in this method, this one is built against the sysuldata table
        // itself, which has to exist before its long_setting column can use it.
        JrDomain domBlob = JrDomain.makeDomain(12,table);
        
        table.createSystemColumn("name", dom_name)
             .createSystemColumn("type", dom_name)
             .createSystemColumnNullable("setting", dom_name)
             .createSystemColumnNullable("long_setting", domBlob)
             .createSystemPrimaryKey(8)
             .addColumn("name").addColumn("type");
        
        // Computing Prefix Bits for System Table
        for (int j = current_table_number - 1; j >= 0; j--) {
            ((JrTable)_tables.elementAt(j)).computePrefixBits();
        }

	}
	
    /**
     * Builds a brand-new database's catalog: the system schema is created in STATE_CREATING,
     * _state returns to STATE_RUNNING before the schema rows are written, the default options are
     * created in memory, one sysuldata option row is inserted per option, and the default
     * publication row with id 0 is written before an internal commit. The finally block restores
     * STATE_RUNNING and turns schema changes off on the connection even when a step fails.
     */
    final void createSystemTables(JrConnection connection) throws ULjException {
        int version = 20120410;

        _state = STATE_CREATING;
        connection.setSchemaChangingOn();
        try {
            createSystemSchema(version);

            _state = STATE_RUNNING;

            // Writes a catalog row for every table in _tables, here only the nine system tables,
            // through schemaCreateComplete.
            writeSchemaDataRows(connection);
            
            //create database options
            createDbOption("date_format", DEFAULT_DATE_FORMAT);
            createDbOption("date_order", DEFAULT_DATE_ORDER);
            createDbOption("MaxHashSize", DEFAULT_MAX_HASH_SIZE);
            createDbOption("nearest_century", DEFAULT_NEAREST_CENTURY);
            createDbOption("precision", DEFAULT_PRECISION);
            createDbOption("time_format", DEFAULT_TIME_FORMAT);
            createDbOption("timestamp_format", DEFAULT_TIMESTAMP_FORMAT);
            createDbOption("timestamp_with_time_zone_format", DEFAULT_TIMESTAMP_ZONE_FORMAT);
            createDbOption("timestamp_increment", DEFAULT_TIMESTAMP_INCREMENT);
            createDbOption("scale", DEFAULT_SCALE);
            createDbOption("blob_file_base_dir", DEFAULT_BLOB_BASE_DIR);
            
        	//create database options user visible
            PreparedStatement pst = connection.prepareStatement( "INSERT INTO sysuldata( name, type, setting ) VALUES( ?, 'opt' ,? )" );
            // Walks _options from its end; with only the eleven defaults present,
            // blob_file_base_dir is inserted first and date_format last, each with its name and
            // value bound to the two placeholders.
            for( int i = _options.count() ; i > 0; ) {
            	JrOption option = (JrOption)_options.elementAt( --i );
            	pst.set( 1, option.getName() );
            	pst.set( 2, option.getValue() );
            	pst.execute();
            }
            pst.close();
            
            //create "ul_no_pub" with publication_id=0
            JrPublicationSet.writePublicationRow( connection, 0, "ul_no_pub" );
	        // commit
	        connection.commitInternal();
        }
        finally {
	        _state = STATE_RUNNING;
	        connection.setSchemaChangingOff();
        }
    }

    /**
     * Keeps _state at STATE_CREATING while the publication set builds the publication, and
     * restores STATE_RUNNING even if that throws.
     */
    final void createPublication(JrConnection cursor, String publication_name, String[] table_names, String[] where_clauses, boolean use_download_cursor) 
    	throws ULjException 
   	{    	
        _state = STATE_CREATING;
        try {
        	getPublications().createPublication( cursor, this, publication_name, table_names, where_clauses, use_download_cursor );
        }
        finally {
            _state = STATE_RUNNING;
        }
    }

    /**
     * Creates a new table.
     * @param table_name String
     * @return JrTable
     * @exception ULjException
     */
    final JrTable createTable(String table_name) throws ULjException {
        // The duplicate check is case-insensitive because findTable uses equalsName, so creating
        // "Orders" while "ORDERS" exists fails with -110.
        if (findTable(table_name) != null) {
            JrException.throwException(-110,
                                       table_name);
        }
        JrTable table = _persistence.createTable(this, table_name, true, -1);
        addTable(table);
        table.setLoaded();
        return table;   
    }
  
    /**
     * Unlike the insert, update and delete helpers, this one returns the checkpointed record to
     * the caller instead of queuing it on a connection.
     */
    final Transaction createTransactionTruncate(JrTable t, JrRow[] rows_to_insert, int num_rows_to_insert)
        throws ULjException
    {
        Transaction trans = getPersistence().createTransactionTruncate(t, rows_to_insert, num_rows_to_insert);
        trans.setCheckpointed();                    
        return(trans);
    }
    
    /**
     * Removes only the last option whose name matches case-insensitively, scanning from the end;
     * an unknown name raises -200. Only the in-memory list changes, and setOption issues the
     * matching DELETE statement.
     */
    final void deleteOption(String name) throws ULjException {
         int num_options = _options.count();
         for (int i=num_options; i>0; ) {
             JrOption opt = (JrOption)_options.elementAt(--i);
             if (equalsName(opt.getName(), name)) {
                 _options.delete(i);
                 return;
             }
         }
         JrException.throwException( -200, name );         
     } 
    
    /**
     * Downloads each table of _tables_for_sync into schema table i, reusing one row writer that is
     * pointed at each table in turn. If a table's download throws, the remaining tables are
     * skipped.
     */
    final void downloadTables(SyncSession ss, SyncSchema ts)
            throws ULjException, IOException {
        JrSyncParms sp = (JrSyncParms)ss.getProperties();
        JrSyncResult sr = (JrSyncResult)sp.getSyncResult();
        JrIRowWriter row_writer = new JrIRowWriter(this, sr);
        int count = _tables_for_sync.count();        
        for (int i = 0; i < count; i++) {
            JrTable t = (JrTable) _tables_for_sync.elementAt(i);
            row_writer.setTable(t);
            try {
                downloadTable(ss,ts.getTable(i), t, row_writer);
            } finally {
                // Runs even when that table's download throws, so a failed table does not keep its
                // download-delete row.
                t.clearDownloadDeleteRow();
            }
        }
    }

    /**
     * Reads rows until downloadRow returns 0 or 5, then closes the table download on the session.
     */
    private void downloadTable(SyncSession ss, SyncTable st,
            JrTable table, JrIRowWriter row_writer) throws ULjException,
            IOException {     
        ss.beginTableDownload(st, 8);
        int rc = 0;
        do {
            //hold the database lock while each row is applied
            synchronized (DbMgr._databases)  {
                // The lock is taken for each row rather than for the whole table, so other threads
                // can enter DbMgr._databases between rows.
                rc = ss.downloadRow(row_writer);
            }
        } while ((rc != 0) && (rc != 5));        
        ss.endTableDownload(st);
    }  
    
    
    /**
     * Has the same effect as removeTable: the table leaves the in-memory list and nothing else
     * changes here.
     */
    final void drop(JrTable t) {
        _tables.delete(t);  
    }
    
    /**
     * Walks every permanent table from last to first and asks those that have blob files to delete
     * them all; temporary tables are not visited.
     */
    final void dropAllBlobFiles()
    	throws ULjException
    {
        JrTable table;
        int count;

        // Delete all the blob files in each of the tables
        count = _tables.count();
        for (int i = count - 1; i >= 0; i--)
        {
            table = (JrTable)_tables.elementAt(i);
            if (table.hasBlobFile())
                table.dropAllBlobFiles();
        }
    }
    
    /**
     * Asks every permanent table, from last to first, to drop its foreign keys that involve the
     * given index.
     */
    final void dropForeignKeys(JrConnection crsr, JrIndex ix) throws ULjException {
        int count = _tables.count();
        for (int i = count; i > 0; ) {
            ((JrTable)_tables.elementAt(--i)).dropForeignKeys(crsr, ix);
        }
    }
    
    /**
     * Attempts every step even when earlier ones fail: it releases each connection from last to
     * first, shuts persistence down with false, and removes the database from DbMgr, then throws
     * the first exception seen, if any.
     */
    final void emergencyShutdown() throws ULjException
    {
        int count = _connections.count();
        ULjException firstException = null;
        while (count > 0) {
            JrConnection conn = (JrConnection)_connections.elementAt(--count);
            try {
            	conn.emergencyRelease();
            }
            catch (ULjException e) {
            	if(firstException == null) {
            		firstException = e;
            	}
            	// A connection whose emergency release throws is removed here; because the walk
            	// runs backwards, that delete does not shift the positions still to be visited.
            	_connections.delete(count);
            }            
        }
        try {
	        _persistence.shutDown(false);
        }
        catch (ULjException e) {
        	if(firstException == null) {
        		firstException = e;
        	}        	
        }
        try {
        	//delete database from database list
	        DbMgr.delete(this);
        }
        catch (ULjException e) {
        	if(firstException == null) {
        		firstException = e;
        	}        	
        }
        if(firstException != null) {
        	throw firstException;
        }
    }        
  
    /**
     * Searches every permanent table; it returns null when no table has the index and raises -678
     * when two or more tables have an index with that name.
     */
    final JrIndex findIndex(String index_name) throws ULjException {
        JrTable table;
        JrIndex ret_value = null, index;
        int count;

        count = _tables.count();
        for (int i = count; i > 0; )
        {
            table = (JrTable)_tables.elementAt(--i);

            index = table.findIndex(index_name);
            if (index != null)
            {
                if (ret_value != null)
                {
                    // index name is ambiguous
                    JrException.throwException(-678,
                                               index_name);
                }

                ret_value = index;
            }
        }
        return ret_value;
    }

    /**
     * Scans from the last table backwards and returns the first with a matching id; there is no
     * bound on the scan, so the id must belong to a table in _tables.
     */
    final JrTable findTable(int dt_table_id) {
        int count;
        JrTable t;

        count = _tables.count();
        while (true) {
            t = (JrTable)_tables.elementAt(--count);
            if (t.getTableId() == dt_table_id) {
                break; //found
            } // else not found
        }
        return t;
    }

    /**
     * Get the last table with the given name.
     * @param table_name String
     * @return JrTable, or null if not found
     */
    final JrTable findTable(String table_name) {
	    // A null name or a null list gives null rather than an error; findTableRequired turns that
	    // null into -141.
	    JrTable ret_value = null;
	
	    if (_tables != null && table_name != null)
	    {
	        for (int i = _tables.count(); i>0  && ret_value==null;)
	        {
	        	JrTable t = (JrTable)_tables.elementAt(--i);
		        if (equalsName(table_name, t.getName())) {
		        	  ret_value = t;
		          }
	        }
	    }
	    return ret_value;
    }

    /**
     * Raises the same -141 error for a table that exists but is still being created as for a
     * missing table.
     */
    final JrTable findTableExisting(String table_name)
    	throws ULjException
    {
        JrTable table_ret_value = findTableRequired(table_name);
        if (table_ret_value.isBeingCreated())
        {
            // table still being created
            JrException.throwException(-141, table_name);
        }
        return(table_ret_value);
    }
    
    /**
     * When the name itself is null, the error reports "<NULL>" as the table name.
     */
    final JrTable findTableRequired(String table_name) throws ULjException {
        JrTable table_ret_value = findTable(table_name);
        if (table_ret_value == null) {
        	if(table_name == null) {
        		table_name = "<NULL>";
        	}
            JrException.throwException(-141,
                                       table_name);
        }
        return(table_ret_value);
    }  
    
    void forceLogSave() {
        _transaction_log.forceSave();    	
    }

    
    /**
     * Created on first call and stored, so later calls return the same list.
     */
    final JrArray getBlobDomains()
    {
    	JrArray domains = _blob_domains;
    	if(domains == null)
    	{
    		domains = new JrArray();
    		_blob_domains = domains;
    	}
    	return domains;
    }    

    final JrArray getClobDomains()
    {
    	JrArray domains = _clob_domains;
    	if(domains == null)
    	{
    		domains = new JrArray();
    		_clob_domains = domains;
    	}
    	return domains;
    }

    final JrArray getBlobFileDomains()
    {
    	JrArray domains = _blob_file_domains;
    	if(domains == null)
    	{
    		domains = new JrArray();
    		_blob_file_domains = domains;
    	}
    	return domains;
    }

    
    final int getCommitCount() {
    	return _commit_count;
    }
    
    final Configuration getConfiguration() {
    	return _config;
    }
    
    /**
     * Compares by identity and returns the connection's position, or -1 when it is not open on
     * this database.
     */
    final int getConnectionIndex(JrConnection connection) {
        int connection_number = -1;
        int count = _connections.count();
        for (int i = count; i > 0; )  {
            JrConnection conn = (JrConnection)_connections.elementAt(--i);
            if (conn == connection) {
                connection_number = i;
                break;
            }
        }
        return connection_number;
    }
    
    final int getConnectionIndexRequired(JrConnection connection)
        throws ULjException
      {
        int i = getConnectionIndex(connection);
        if (i == -1)  {
            // connection can't be found
            JrException.throwException(-908);
        }
        return i;
    }

    /**
     * Takes a snapshot at call time of the page counters from persistence and configuration, the
     * number of rows waiting to upload, the commit count and the number of log entries.
     */
    final DatabaseInfo getDatabaseInfo() throws ULjException {
    	JrDatabaseInfo dbInfo = new JrDatabaseInfo();
    	dbInfo._page_size = _config.getPageSize();
    	dbInfo._page_count = _persistence.getPageCount();
    	dbInfo._page_reads = _persistence.getPageReads();
    	dbInfo._page_writes = _persistence.getPageWrites();
    	dbInfo._count_rows_to_upload = _transaction_log.countRowsToUpload();
    	dbInfo._commit_count = _commit_count;
    	dbInfo._log_size = _transaction_log.count();
    	return dbInfo;
    }
    
    final JrDomain getDomainDate() {
        return _domain_date;
    }

    final JrDomain getDomainTime() {
        return _domain_time;
    }

    final JrDomain getDomainTimestamp() {
        return _domain_timestamp;
    }

    final JrDomain getDomainTimestampzone() {
        return _domain_timestampzone;
    }

    final JrConnection getDownloadConnection()
    {
    	return _download_conn;
    }
    
    private static int getMaxTableId (JrArray in_tables, int max_so_far)
    {
        int dt_id;
        int count = in_tables.count();
        for (int i = count; i > 0; )
        {
            dt_id = ((JrTable)in_tables.elementAt(--i)).getTableId();
            if (dt_id > max_so_far)
                max_so_far = dt_id;
        }
        return max_so_far;
    }
    
    private static int getMinTableId(JrArray in_tables, int min_so_far)
    {
        int dt_id;
        int count = in_tables.count();
        for (int i = count; i > 0; )
        {
            dt_id = ((JrTable)in_tables.elementAt(--i)).getTableId();
            if (dt_id < min_so_far)
                min_so_far = dt_id;
        }
        return min_so_far;
    }
    
    /**
     * Returns one more than the highest permanent table id, but never less than USER_TABLES_START.
     * With only the system tables (ids 0 to 8) the maximum of 8 is raised to 31 and 32 is
     * returned; with a user table at id 40 the result is 41. Temporary tables are not considered.
     */
    final int getNextTableId()
    {
        int prev_max_id = -1;

        // Find the maximum table id that is in use
        prev_max_id = getMaxTableId(_tables, prev_max_id);

        if (prev_max_id < USER_TABLES_START)
        {
            prev_max_id = USER_TABLES_START -1;
        }

        return (prev_max_id + 1);
    }
    
    /**
     * With no temporary tables this returns 65533; with tables at 65533 and 65532 it returns
     * 65531.
     */
    final int getNextTempTableId()
    {
        int next_dt_id;
     
        next_dt_id = getMinTableId(_temp_tables, 65534) - 1;
     
        return (next_dt_id);
    }

    /**
     * Reads the global_database_id option: a missing option raises -200, and a value that is not
     * an integer raises -201.
     */
    final int getDatabaseId()
    throws ULjException
    {
    	return getOptionInt("global_database_id");
    }
    
    final String getOption(String name)
    throws ULjException
    {
    	return getOptionInternal(name, true);
    }

    final String getOptionAllowNotExist(String name) throws ULjException {
    	return getOptionInternal(name, false);
    }
    
    final String getOptionInternal(String name, boolean throwExc) throws ULjException {
        JrOption option=getOptionObject(name);
        if (option==null) {
        	if(throwExc) {
        		JrException.throwException( -200, name );        		
        	}
        	else {
        		return null;
        	}
        }
        return option.getValue();
    }
    
    /**
     * For example "50" gives 50, while "abc" or a null value makes parseInt throw, which is
     * reported as -201 with the option name and value.
     */
    final int getOptionInt(String name) throws ULjException {
        String val=getOption(name);
        try {
            return Integer.parseInt(val);
        }
        catch (Exception e) {
            JrException.throwException( -201, name, val );
        }
        return 0;
    }
    
    /**
     * Scans from the end and returns the most recently added option whose name matches
     * case-insensitively, or null.
     */
    private JrOption getOptionObject(String name)  {
        int num_options = _options.count();
        for (int i = num_options; i > 0;) {
            JrOption option = (JrOption)_options.elementAt(--i);
            if ((equalsName(option.getName(), name)) ) {
                return option;
            }
        }
        return null;
    }   
    
    final TransactionLogDb getTransactionLog() {
        return _transaction_log;
    }
    
    /**
     * An unknown name with a value adds the option and inserts its sysuldata row; an unknown name
     * with null raises -200. A known name with null deletes the option unless it is one of the
     * twelve protected names below, which raise -200. A known name with a value updates it. The
     * in-memory change happens before the SQL runs, the statement is closed in finally, and the
     * change is committed internally.
     */
    final void setOption(JrConnection connection, String optionName, String value) throws ULjException {
        JrOption option=getOptionObject(optionName);
        String sql="";
        String[] params = new String[0];
        if (option==null) {            	
        	if(value==null) {
                JrException.throwException( -200, optionName );        		
        	}
        	else {
        		sql = "INSERT INTO sysuldata( name, type, setting ) VALUES( ?, 'opt', ? )";
        		params = new String[] { optionName, value };
        		createDbOption( optionName, value );
        	}        	
        } else if (value==null) {
        	//these options cannot be deleted
        	if( optionName.equalsIgnoreCase( "global_database_id" ) ||
        			optionName.equalsIgnoreCase("date_format") ||
			        optionName.equalsIgnoreCase("date_order") ||
			        optionName.equalsIgnoreCase( "MaxHashSize") ||
			        optionName.equalsIgnoreCase("nearest_century") ||
			        optionName.equalsIgnoreCase("precision") ||
			        optionName.equalsIgnoreCase("time_format") ||
			        optionName.equalsIgnoreCase("timestamp_format") ||        
			        optionName.equalsIgnoreCase("timestamp_with_time_zone_format") ||
			        optionName.equalsIgnoreCase("timestamp_increment") ||
			        optionName.equalsIgnoreCase("scale") ||
			        optionName.equalsIgnoreCase("ml_remote_id")) {
				JrException.throwException( -200, optionName );
			}
			sql = "DELETE FROM sysuldata WHERE name = ? AND type = 'opt'";
			params = new String[] { optionName };
			deleteOption(optionName);
        } else {            
			sql = "UPDATE sysuldata SET setting = ? WHERE name = ? AND type = 'opt'";
			params = new String[] { value, optionName };
			option.set(value);
			
        }
        PreparedStatement pst = connection.prepareStatement( sql );
        try {
            for (int i = 0; i < params.length; i++) {
                pst.set( i + 1, params[i] );
            }
            pst.execute();
        } finally {
            pst.close();
        }
        // Each option change is committed on its own, so setRowId and setServerProtocolVersion
        // commit on the sync connection while a sync is running.
        connection.commitInternal();
    }
    
	final String getName()	{
		return _name;
	}
	
    /**
     * Created lazily on first call; the sync code calls this while holding the DbMgr._databases
     * lock.
     */
    final JrPublicationSet getPublications() {
    	if( _publications == null ) {
    		_publications = new JrPublicationSet();
    	}
    	return _publications;
    }
    
    final DbPersistence getPersistence() {
    	return _persistence;
    }
    
    final byte getState() {
        return _state;
    }    

	/**
	 * Returns the live list, so changes made by the caller affect this database directly.
	 */
	final JrArray getTables() {
		return _tables;
	}
	
	
    final boolean isSyncing() {
    	return _is_syncing;
    }
    
    /**
     * Case-insensitive equality; the left name must not be null, and a null right name simply
     * gives false.
     */
    static boolean equalsName(String left, String right) {
        return(left.equalsIgnoreCase(right));
    }    
	
	final void markJoinsToCheckLhs()	{
        int count = _connections.count();
        for (int i = count; i > 0; ) {
            JrConnection conn = (JrConnection)_connections.elementAt(--i);
            conn.markJoinsToCheckLhs();
        }
	}
		   
    /**
     * Stores the current log without replacing it; a pending forced save overrides rowsToKeep with
     * 0.
     */
    final void persistTransactions(int rowsToKeep) throws ULjException {
    	if (_transaction_log.isForcedSaveRequired()) {
    		rowsToKeep = 0;
    	}
        _persistence.storeTransactions(_transaction_log, rowsToKeep);
    }
		
    /**
     * Removes the table's records from the shared log and from each open connection's pending
     * list, then forces the log to be saved.
     */
    final void pruneTransactionsForTable(JrTable t) {
        _transaction_log.pruneTransactionsForTable(t);
        int count = _connections.count();
        for (int i = count; i > 0; ) {
            JrConnection conn = (JrConnection)_connections.elementAt(--i);
            conn.pruneTransactionsForTable(t);
        }
        _transaction_log.forceSave();
    } 
	
	/**
	 * Walks backwards because each release changes _connections; removing the entry at the current
	 * position leaves the lower positions, which are visited next, unchanged.
	 */
	final void release() throws ULjException {
		int count = _connections.count();
		for (int i = count; i > 0; ) {
			JrConnection conn = (JrConnection)_connections.elementAt(--i);
			conn.release(); //this changes _connections
		}
	}
    
    /**
     * Removes the connection at that position. When the last one goes and the database is not
     * already closing, _state is set to STATE_CLOSING first, so a later call on an empty list
     * skips this block; then every table's domains are released, persistence shuts down with true,
     * and the database leaves DbMgr.
     */
    final void release(int connection_number) throws ULjException
    {
        _connections.delete(connection_number);  
        if (_connections.count() == 0 && _state != STATE_CLOSING) {
            _state = STATE_CLOSING;
            int count = _tables.count();
            for (int i = count; i > 0; ) {
                JrDomain.releaseDomainsForTable((JrTable)_tables.elementAt(--i));
            }
            _persistence.shutDown(true);
            DbMgr.delete(this);
        }
    }

    /**
     * Releases the table's own resources before dropping it from the temporary list, so its id
     * becomes free for getNextTempTableId.
     */
    final void releaseTempTable(JrTable table)
    	throws ULjException
    {
        table.release();
        _temp_tables.delete(table);
    }
      
    final void removeTable(JrTable t) {
        _tables.delete(t);
    }
    
    final void saveOnlyUnsyncedTransactions() throws ULjException {
    	_transaction_log.saveOnlyUnsyncedTransactions();	
    }
	
	/**
	 * Runs two passes: every table in _tables writes its catalog rows front to back, and only once
	 * all writes have succeeded are the tables marked as created. If a write throws, tables still
	 * flagged as being created are removed from _tables before the exception is rethrown, while
	 * tables created earlier stay.
	 */
	final void schemaCreateComplete(JrConnection connection)
	    throws ULjException {	    
        int count = _tables.count();
        try {
        	//persist all tables in the order in which they were created
	        for (int i = 0; i < count; i++) {
	            JrTable t = (JrTable)_tables.elementAt(i);
	            t.writeNewTable(connection);
	        }
	
	        for (int i = 0; i < count; i++) {
	            JrTable t = (JrTable)_tables.elementAt(i);
	            t.markAsCreated();
	        }
	        getPublications().unload();
        }
        catch( ULjException e ) {
        	//drop tables still being created
	        for (int i = count; i > 0;) {
	            JrTable t = (JrTable)_tables.elementAt(--i);
	            if(t.isBeingCreated()) {
	            	_tables.delete(t);
	            }
	        }
	        throw e;
        }
	}

    void setCommitCount(int commit_count) {
    	_commit_count = commit_count;
    }    
        
    final void setState(byte _state) {
		this._state = _state;
	}

    final void setSynchronizing(boolean value) {
    	_is_syncing = value;
    }

    /**
     * Replaces t_old in place so t_new keeps its position, then lets every table, t_new included,
     * repoint foreign keys from t_old to t_new. t_old must be in _tables, because the search loop
     * has no lower bound.
     */
    final void swapTables(JrTable t_old, JrTable t_new) {
    	int count = _tables.count();
    	int i = count;    	
    	while (_tables.elementAt(--i) != t_old) {
    	}
    	_tables.setElementAt(t_new, i);

    	count = _tables.count();
        for (int j = count; j > 0; ) {
            JrTable table = (JrTable)_tables.elementAt(--j);
            table.relocateForeignKeys(t_old, t_new);
        }
    }
    
    final void syncPredicateAdd(int jluPublicationId, int tableId, String predicate) {
    	_sync_predicates.append( new JrPublicationPredicate( jluPublicationId, tableId, predicate ) );
    }
    
    final void syncPredicatesClear() {
    	_sync_predicates.clear();
    }
    
    /**
     * Each predicate whose publication id has its bit set in the mask is attached to its table
     * through findTable(int), which needs that table id to exist.
     */
    final void syncPredicatesPrepare(long publicationSendMask) {
    	int count = _sync_predicates.count();
    	for( int i = count; i > 0; ) {
    		JrPublicationPredicate predicate = (JrPublicationPredicate)_sync_predicates.elementAt( --i );
    		// For example, mask 5 (binary 101) selects publications 0 and 2 and skips a predicate
    		// for publication 1. A long shift uses only the low six bits of its count, so id 64
    		// tests bit 0.
    		if( 0 != ( publicationSendMask & ( 1L << predicate.getPublicationId() ) ) ) {
	    		JrTable table = findTable( predicate.getTableId() );
	    		table.addSyncPredicate( predicate.getPredicate() );
    		}
    	}
    }
    
    /**
     * Runs one sync on the given connection. Under the DbMgr._databases lock it picks the tables,
     * builds the schema, records the cookies, creates the session, resets the result and sets
     * _download_conn. The session then calls back into SyncClient for upload and download; if rows
     * were downloaded, they are applied, downloadCompleted is recorded and the download is
     * acknowledged. Progress 13 is reported on failure and 12 on success, and _download_conn is
     * cleared either way.
     */
    final void synchronize(JrConnection crsr, JrSyncParms sp) throws ULjException {        
	        long last_download = 0;
	        
	        // Create a SyncSession with the correct schema, download, publications, etc.
	        SyncSchema ss;
	        SyncSession session;
			SyncClient client;

            // set up the session while holding the database lock
            synchronized (DbMgr._databases) {
                _tables_for_sync = getPublications().getTableList(crsr, this, sp._publications, sp._tableOrder );
				ss = createSyncSchema( sp );
				// With _commit_count at 5, the end cookie and, when the sync uploads,
				// _upload_cookie are both 4; without an upload, _upload_cookie is -1.
				ss.setEndCookie(_commit_count - 1 );
				_upload_cookie = sp.getUpload() ? _commit_count - 1: -1;
				session = createSyncSession( sp, ss );
            	sp._syncResult.reset();
            	_download_conn = crsr;
    			client = new SyncClient( crsr, session, sp, ss );
            }
       try {
            try {
                session.synchronizeClient(client, 1, 2, 3, 5);
                if (sp.getDownload()) {
                    last_download = session.getLastDownload();
                    // When the session reports a last-download value of 0, the sync fails with
                    // -1271 before any downloaded rows are applied.
                    if (last_download == 0) {
                        JrException.throwException(-1271);
                    }
                }
                try {
                    if (sp.getDownload() && (last_download != 0)) {
                        session.callSyncProgress( 9 );
                        applySyncToDb(crsr, sp, session);
                        // Flush the in memory log if rows were sent
                        if (((JrSyncResult)sp.getSyncResult()).getSentRowCount() > 0) {
                            // A forced save makes the next checkpoint or persistTransactions store
                            // the whole log, since both switch rowsToKeep to 0 when one is
                            // pending.
                            _transaction_log.forceSave();
                        }
                        synchronized(DbMgr._databases) {
                            getPublications().downloadCompleted(crsr, last_download);
                        }
                        session.acknowledgeDownload( 10, 11 );
                    }
                } catch (ULjException e) {                	
                    // Tells the server the download failed with the local error code, then
                    // rethrows so the outer handler reports progress 13.
                    session.acknowledgeDownloadFailed(e.getErrorCode(), 10, 11 );
                    throw e;
                }
            } catch (SyncClientException e) {                
                // A SyncClientException that wraps a ULjException from a callback is unwrapped and
                // that exception is rethrown; one without a cause becomes a new error carrying its
                // code and message.
                if (e.getCause() == null) {
                    JrException.throwException(e.getCode(), e.getMessage());
                }
                throw (ULjException) e.getCause();
            } catch (IOException e) {
                JrException.communicationError(e);
            } finally {
				try {
					// Always ends the session, whether the sync succeeded or not; an IOException
					// while ending it is ignored so that it does not replace the sync's outcome.
					session.endSync();
				} catch (IOException e) {
				}
            }
       } catch (ULjException e) {
       		sp.syncProgress( 13 );
    		throw e;
       } finally {
    	   _download_conn = null;
       }
       // Reached only when no exception escaped above, so after a failed sync the list stays set
       // until the next synchronize assigns it again.
       _tables_for_sync = null;
       sp.syncProgress( 12 );
    }
    
    /**
     * Uploads tables in _tables_for_sync order, pairing each with schema table i cast to
     * JrSyncTable; the log count is read under the lock before the loop.
     */
    private void uploadTables(SyncSession ss, SyncSchema ts)
            throws ULjException, IOException {
        int total_rows;
        synchronized (DbMgr._databases) {
            total_rows = _transaction_log.count();
        }
        int count = _tables_for_sync.count();
        for (int i = 0; i < count; i++) {
            JrTable t = (JrTable) _tables_for_sync.elementAt(i);
            uploadTable(ss, (JrSyncTable)ts.getTable(i), t, total_rows);
        }
    }

    /**
     * Opens the table upload on the sync table with the download connection, then sends the
     * table's logged transactions up to the schema's end cookie.
     */
    private void uploadTable(SyncSession ss, JrSyncTable sync_table,
            JrTable table, int total_rows) throws ULjException, IOException { 
        boolean table_end = false;
        
        sync_table.uploadBegin(_download_conn);
        try {
            ss.beginTableUpload(sync_table, 4);
            TransactionLogTable transaction_log_table = _transaction_log.uploadBegin(table);
        	// A table with no log section still has its begin and end sent, so the session sees an
        	// empty table upload.
        	if(transaction_log_table != null) {
				int endCookie = ss.getSchema().getEndCookie();	        	        
	            while (true) {
	            	Transaction transaction;
					synchronized (DbMgr._databases) {		                
						transaction = transaction_log_table.uploadNext(endCookie, _persistence);
						if (transaction == null) {
						   break;
						}
		
						// Fetching and sending each transaction happens under the lock one
						// transaction at a time; one that the session does not accept is marked as
						// not syncing.
						if (!transaction.syncUpload(ss, sync_table)) {
						   transaction.setSyncing(false);
						}	            		
					}
	            }
        	}
            // The end marker is sent only after the whole loop finishes, while uploadEnd on the
            // sync table runs even when the upload throws.
            table_end = true;
        } finally {
            if (table_end) {
                ss.endTableUpload(sync_table);
            }
            sync_table.uploadEnd();
        }
    }   
    
    final void validateNoForeignKeyRefs(JrTable t) throws ULjException {    
        int count = _tables.count();
        for (int i = count; i > 0; ) {
            JrTable other_table = (JrTable)_tables.elementAt(--i);
            if (other_table != t)  {
                other_table.validateNoForeignKeyRefs(t);                    
            }
        }
    }   
    
    final void  validateNoPrepStmtRefs(PreparedStatement prep,
                                              JrTable t) throws ULjException {
        ValidatorForTableRefs validator =
            new ValidatorForTableRefs((PrepStmtBase)prep, t);
        int count = _connections.count();
        for (int i = count; i > 0;) {
            JrConnection conn = (JrConnection)_connections.elementAt(--i);
            conn.validateNoPrepStmtRefs(validator);
        }
    }   
    
    final void verifyNoTransactions(JrTable t) throws ULjException    {    
        _transaction_log.verifyNoTransactions(t);
    }
   
    final void verifyNoSync() throws ULjException {
    	if( _is_syncing ) {
    		JrException.throwException( -1272 );
    	}
    }   
    
    final void verifyOneConnection() throws ULjException {   
        if (_connections.count() != 1) {
            JrException.throwException(-211, "connection");
        }
    }    
    
    /**
     * With nowait only the row's own lock id is checked: 0 means unlocked, and a lock held by the
     * current connection is allowed; any other raises -210 with the current connection's lock id
     * and the table name. Without nowait, every other connection checks its own locks on the row.
     */
    final void verifyRowNotLocked(JrConnection current_connection,
                                         JrRow row, boolean nowait, JrTable t) throws ULjException    {                            
        //check local lock:
        if (nowait) {
            int row_lock = row.getConnLock();        
            if (row_lock != 0 &&
                row_lock != current_connection.getLockID()) {
                JrException.throwException(-210,
                                           Integer.toString(
                                               current_connection.getLockID()),
                                               t.getName());
            }            
            return;
         }                  
        // check all the connection locks:
        int count = _connections.count();
        for (int i = count; i > 0; )  {
            // For each connection other than current_connection
            JrConnection conn = (JrConnection)_connections.elementAt(--i);
            if (!(conn == current_connection)) {
                conn.verifyRowNotLocked(t, row);
            }
        }        
    } 
    
    /**
     * Any lock failure from verifyRowNotLocked is replaced by -839, which names the table and the
     * row's primary key.
     */
    final void verifyRowNotLockedOrUploading(JrConnection current_connection,
    		JrTable t, JrRow row, boolean nowait)
		throws ULjException {
		try {
			verifyRowNotLocked(current_connection, row, nowait, t);
		} catch (ULjException e) {
			//raise different error in case of transaction lock violation:
			JrException.throwException(-839, t.getName(),
					row.getPrimaryKeyString(t));             			       		
		}
		// Runs only when no lock conflict was found; the log then checks the row against the
		// current upload cookie, which is -1 when no upload is running.
		_transaction_log.verifyRowNotLockedOrUploading(t, row, _upload_cookie);
	}      
    
    /**
     * Delegates to schemaCreateComplete, so the system tables' rows are written through the same
     * path that other newly created tables use.
     */
    private void writeSchemaDataRows(JrConnection connection) throws ULjException {
        schemaCreateComplete(connection);
    }
    
    // API methods not supported from this package.
    void changeEncryptionKey(String newEncryptionKey)
    throws ULjException {
    }
  
     ////////////  Sync support ///////////////
    private final class SyncClient implements ISyncClient {
        private JrConnection _conn;
        private SyncSession _session;
        private JrSyncParms _config;
        private SyncSchema _schema;
        /**
         * Set when doUploadTables starts; it decides whether doUploadOK applies the upload's
         * results and whether doUploadFailed clears the syncing marks.
         */
        private boolean _hasUploadBegun;
        /**
         * Set at the end of doUploadOK; after that, doError reports server errors as -857 instead
         * of -794.
         */
        private boolean _hasDownloadBegun;

        SyncClient(JrConnection conn, SyncSession session, JrSyncParms config, SyncSchema schema) {
            _conn = conn;
            _session = session;
            _config = config;
            _schema = schema;
        }
        
        /**
         * With an exception present, the publication set is unloaded and doError throws for it,
         * since doError throws for every non-null exception; the -857 throw is therefore reached
         * only when the exception is null.
         */
        public void doLastStatusFailed(IOException e) throws SyncClientException {
            synchronized (DbMgr._databases) {
                if( e != null ) {                	
                	JrDatabase.this.getPublications().unload();                	
                	doError( e );
                }
                throw new SyncClientException(-857, "PROGRESS_OFFSET_ERROR" );
            }
        }
        
        /**
         * Confirms the last status with the publication set while holding the lock, wrapping a
         * ULjException so the session receives a SyncClientException.
         */
        public void doLastStatusOK() throws SyncClientException {
            try {
                synchronized (DbMgr._databases) {
                	JrDatabase.this.getPublications().confirmLastStatus(_conn, JrDatabase.this);
                }
            } catch (ULjException e) {
                throw new SyncClientException(e);
            }
        }
          
        /**
         * Marks the upload as begun and records it as sent under the lock, then uploads the
         * tables; uploadTables takes the lock for each step itself. On a local error it reverts
         * the sent state and clears the log's syncing marks so the rows can be uploaded again,
         * ignores any error from that cleanup, and rethrows the error wrapped.
         */
        public void doUploadTables() throws IOException {        	       	        	
            _hasUploadBegun = true;                    	
            try {
        		synchronized (DbMgr._databases) {
        			JrDatabase.this.getPublications().uploadCompleted(_conn, JrDatabase.this, _schema.getEndCookie(), false);
        		}
            	uploadTables(_session,_schema);        			
            } catch (ULjException e) {
                try {
                	synchronized (DbMgr._databases) {
                		JrDatabase.this.getPublications().revertUploadSent(_conn, JrDatabase.this);
                		//reset transactions marked for uploading so they can be uploaded again
                		JrDatabase.this._transaction_log.setNotSyncing();
                	}
                } catch (ULjException e2) {
                }
                throw new SyncClientException(e);
            }                  	
        }
     
        
        /**
         * Reverts the sent state and clears the syncing marks only if the upload had begun,
         * ignoring any local error from that cleanup. doError then throws for the I/O failure, or
         * returns quietly when it is null.
         */
        public void doUploadFailed(IOException e) throws SyncClientException {        	
            try {
                synchronized (DbMgr._databases) {                	
                	JrDatabase.this.getPublications().revertUploadSent(_conn, JrDatabase.this);
                	
                	if( _hasUploadBegun ) {
                		//reset transactions marked for uploading so they can be uploaded again
	                	JrDatabase.this._transaction_log.setNotSyncing();
                	}
                }
            }
            catch( ULjException e2 ) {
            }
            doError( e );
        }
        
        /**
         * Upload results are applied only when an upload actually ran, but download mode is
         * entered even when it did not.
         */
        public void doUploadOK() throws SyncClientException { 
            try {
                if (_hasUploadBegun) {
                    _config._syncResult.setUploadOK();
                    synchronized (DbMgr._databases) {
                        JrDatabase.this.applyUploadToDb(_conn, _schema);
                    }
                }
            } catch (ULjException e) {
                throw new SyncClientException(e);
            }        	
            _hasDownloadBegun = true;
        }
        
       
        public boolean hasDownloadBegun() {
            return _hasDownloadBegun;
        }
        
        /**
         * Wraps local errors so the session sees a SyncClientException; downloadTable takes the
         * lock for each row.
         */
        public void doDownloadTables() throws IOException { 
            try {       
            	JrDatabase.this.downloadTables( _session, _schema );
            }
            catch( ULjException e ) {
                throw new SyncClientException(e);
            }
        }
        
        /**
         * Returns without effect for states 9 through 14, the same numbers this class passes to
         * callSyncProgress, syncProgress and acknowledgeDownload; any other state throws -299.
         */
        public void cancelSync( int state ) throws SyncClientException {
			switch( state ) {
				  case 9:
				  case 10:
				  case 11:
				  case 12:
				  case 13:
				  case 14:
				break;
				  default:
					throw new SyncClientException( -299, null );
			}
        }

		/**
		 * Records the authentication value, status and message on the sync result before checking
		 * the status, so they are kept even when checkAuthStatus throws.
		 */
		public void doAuth( int result, int value, String message ) throws SyncClientException {
            JrSyncResult sr = _config._syncResult;
            sr.setAuthValue(value);
            sr.setAuthStatus(result);
            sr.setAuthMessage(message);
        	checkAuthStatus( result );
		}
		
        /**
         * Maps an I/O failure to a result category and calls doError(int...), which throws for
         * each category used here, so the first matching check ends the call: server error gives
         * 2, HTTP gives 4, HTTPS gives 5 and anything else gives 3. A SyncClientException passes
         * through unchanged.
         */
        public void doError( IOException ioExc ) throws SyncClientException {
        	if(ioExc == null) {
        		return;
        	}
        	if(ioExc instanceof SyncClientException) {
        		throw (SyncClientException)ioExc;
        	}
        	if( ioExc instanceof ServerErrorException ) {
        		final ServerErrorException see = (ServerErrorException)ioExc;
        		doError( 2, see.getErrorCode(), see.getErrorString(), null );
        	}
        	if( ioExc instanceof SyncHTTPException ) {
        		final SyncHTTPException she = (SyncHTTPException)ioExc;
        		doError( 4, she.getResponseCode(), she.getResponseMessage(), she.getURL() );
        	}
        	if( ioExc instanceof SyncHTTPSException ) {
        		final SyncHTTPSException she = (SyncHTTPSException)ioExc;
        		doError( 5, she.getErrorCode(), she.getMessage(), she.getURL() );
        	}
        	doError( 3, 0, ioExc.getMessage(), null );
        }

        /**
         * Every case throws, and a result outside 0 to 7 returns normally. Only case 4 stores the
         * code and message on the sync result. For example, result 2 with code -10 and message m
         * throws "(SQLCODE -10) m" with -794 before the download begins, and with -857 after it.
         */
        public void doError(int result, int code, String message, String URL) throws SyncClientException {
            JrSyncResult sr = _config._syncResult;            
            switch (result) {
                case 0:
                    throw new SyncClientException(-857,"GENERAL_FAILURE");
                case 1:
                    throw new SyncClientException(-857,"COOKIE_MISMATCH");
                case 2:
                    throw new SyncClientException((_hasDownloadBegun ? -857 : -794),
							   "(SQLCODE " + code + ") " + message);
                case 3:
                    throw new SyncClientException(-85, message);
                case 4:
                    sr.setStreamErrorCode(code);
                    sr.setStreamErrorMessage(message);    
                    throw new SyncClientException(-85, "(HTTP " + code + ", URL " + URL + ") " + message);
                case 5:                   
                	String errorMsg = ( code == 0 ? "HTTPS_NULL_CERTIFICATE" : "HTTPS_UNAUTHORIZED URL="+URL );                	
                    throw new SyncClientException(-85, errorMsg);
                case 6:
                    throw new SyncClientException(-857,"SERVER_TOO_OLD");
                case 7:
                    throw new SyncClientException(-857,"SERVER_TOO_NEW");
            }
        }           
        /**
         * Only warning 1 is handled, and only when the sync uploads, by flagging ignored rows on
         * the result; other warnings are dropped.
         */
        public void doWarning(int result) {
            JrSyncResult sr = _config._syncResult;
            switch (result) {
                case 1:
                    if (_config.getUpload()) {
                        sr.setIgnoredRows();
                    }
                    break;
            }
        }        
       
        public int getUploadAckState() {
            return 6;
        }
        
        public int getSendingSchemaState() {
            return 7;
        }

        /**
         * Returns null when ml_remote_id has not been stored yet, instead of raising -200.
         */
        public String getRowId() throws SyncClientException {
            try {
                synchronized (DbMgr._databases) {
                    return JrDatabase.this.getOptionAllowNotExist("ml_remote_id");
                }
            } catch (ULjException e) {
                throw new SyncClientException(e);
            }
        }

        /**
         * Writes through setOption, which commits on the sync connection; passing null for an
         * existing id raises -200, because ml_remote_id is a protected option.
         */
        public void setRowId(String rowIdString) throws SyncClientException {
            try {                
                synchronized (DbMgr._databases) {
                    JrDatabase.this.setOption(_conn, "ml_remote_id", rowIdString);
                }
            } catch (ULjException e) {
                throw new SyncClientException(e);
            }
        }

		/**
		 * A missing option reads as version 0; a stored value is parsed as a decimal long.
		 */
		public long getServerProtocolVersion() throws SyncClientException {
            try {            	
            	String version;
				synchronized (DbMgr._databases) {
					version = JrDatabase.this.getOptionAllowNotExist("ml_server_protocol_version");
                }
                if(version == null) {
                	return 0;
                }
				return Long.parseLong(version);
            } catch (ULjException e) {
            	throw new SyncClientException(e);
            }
		}

		/**
		 * Stored as a decimal string through setOption, so the first call inserts the option row
		 * and later calls update it.
		 */
		public void setServerProtocolVersion(long version) throws SyncClientException {
            try {            	
            	String versionStr = String.valueOf(version);
				synchronized (DbMgr._databases) {
					JrDatabase.this.setOption(_conn, "ml_server_protocol_version", versionStr);
                }
            } catch (ULjException e) {
            	throw new SyncClientException(e);
            }
		}
		
		public String generateUniqueId() throws SyncClientException
		  {
		    return JrDatabase.generateUniqueId();
		  }
        
    }
    
    /**
     * Indexed by authentication status; checkAuthStatus uses an entry as the error message for
     * statuses above 2.
     */
    private static String AUTH_STATUS_LABELS[] = new String[] { 
    	"UNKNOWN",
    	"VALID",
    	"VALID_BUT_EXPIRES_SOON",
    	"MOBILINK_PASSWORD_EXPIRED",
    	"INVALID_MOBILINK_ID_OR_PASSWORD",
    	"MOBILINK_ID_IN_USE"
    };
    
    /**
     * Statuses 0 to 2 pass; for example, status 4 throws -857 whose message is the fifth label.
     */
    static void checkAuthStatus( int authStatus ) throws SyncClientException {
        if( authStatus > 2 ) {
        	throw new SyncClientException( -857,AUTH_STATUS_LABELS[authStatus] );
        }
    }
    
    /**
     * Generates a new UUID while holding the global DbMgr._databases lock and returns its string
     * form; a ULjException is wrapped for the sync client.
     */
    static String generateUniqueId() throws SyncClientException {
        try {
	        synchronized (DbMgr._databases) {
	            JrUUIDValue uid = new JrUUIDValue();
	            uid.generateNewUUID();
	            return uid.getStringInternal();
	        }
        }
        catch( ULjException e ) {
        	throw new SyncClientException( e );
        }
    }
}
