package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.DatabaseInfo;
import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.SyncObserver;
import com.welredex.ultralitej16.SyncParms;
import com.welredex.ultralitej16.SyncResult;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.UUIDValue;

import java.util.Date;
import java.util.Random;

final class JrConnection implements Connection {
    public void rollback() throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            verifyUsable();
            rollbackInternal();
        }
    }

    /**
     * Internal function to roll back a statement.
     */
    void rollbackInternal() throws ULjException {         
        try {
            _transaction_log.rollback( _db );
            _transaction_log = TransactionLogConnection.allocate();
            _db.forceLogSave();
            // commit the rolled back transactions
            commitCheckpoint( true );
        } catch( ULjException e ) {
            JrException.criticalError( e , _db );
        }
        _transaction_log.clear();
    }

    public void commit() throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            verifyUsable();
            commitInternal();
        }
    }

    /**
     * Internal function to commit a statement.
     */
    void commitInternal() throws ULjException {
        commitCheckpoint( !_db.isSyncing() );
    }

    /**
     * Changes the encryption key used on the current database.
     * @throws ULjException An error occurred while changing the database encryption key.
     */
    public void changeEncryptionKey( String /*const*/ new_key ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            checkConstraints( CONSTRAINT_NO_UNCOMMITTED | 
                              CONSTRAINT_NO_SYNC );
            _db.changeEncryptionKey( new_key );
        }
    }

    /**
     * Closes a UltraLite connection object, and disconnect from the database. 
     * <BR>This invalidates all prepared statements opened through this connection.
     * @throws ULjException The connection is still within a transaction.
     */
    public void release() throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            checkConstraints( CONSTRAINT_NO_UNCOMMITTED );
            int lock_id = _db.getConnectionIndexRequired( this );
            releaseAllPrepStmts();
            _db.release( lock_id );
            _config.decrementConnections();
            _conn_state = 0;
            _db = null;
            _config = null;
            _prep_stmts = null;
            _observer = null;
            _sync_result = null;
            _transaction_log = null;
        }
    }


    /**
     * Checks the constraints that must be true in order to perform this operation.
     * @param constraints The constraints to be checked.
     * @throws ULjException The constraints are not met.
     */
    private void checkConstraints( /* const */ int constraints ) throws ULjException {
        verifyUsable();

        //--- check for necessary committed transactions
        if( 0 != (constraints & CONSTRAINT_NO_UNCOMMITTED) ) {
            checkAllCommitted( (JrTable) null );
        }
        //--- check that only one connection is open
        if( 0 != (constraints & CONSTRAINT_ONE_CONNECTION) ) {
            _db.verifyOneConnection();
        }
        //--- check for synchronization
        if( 0 != (constraints & CONSTRAINT_NO_SYNC) ) {
            _db.verifyNoSync();
        }
    }

    /**
     * Deletes the database.
     * No other connection to the database may be open.
     */
    public void dropDatabase() throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            checkConstraints( CONSTRAINT_ONE_CONNECTION |
                              CONSTRAINT_NO_SYNC );
            
            _db.dropAllBlobFiles();
            DbPersistence persistence = _db.getPersistence();
            persistence.dropDatabaseContents();
            persistence.dropDatabaseStore();
            _conn_state = 0;
            DbMgr.delete( _db );
            _config.decrementConnections();
            _config = null;
            _prep_stmts = null;
            _observer = null;
            _sync_result = null;
            _transaction_log = null;
        }
    }

    /**
     * Shuts the database down without writing its state.
     * @throws ULjException
     */
    public void emergencyShutdown() throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            verifyUsable();
            _db.emergencyShutdown();
        }
    }

    /**
     * Returns the connection state.
     * @return State of conn.
     */
    public byte getState() {
        return _conn_state;
    }

    /**
     * Gets the DatabaseInfo structure for the database.
     * @return The database info structure.
     */
    public DatabaseInfo getDatabaseInfo() throws ULjException {
    synchronized( DbMgr._databases ) {                                                  //SYNCHRONIZATION
            return _db.getDatabaseInfo();
        }
    }


    /**
     * Returns the current value of the database id.
     * @throws ULjException An error occurred in retrieving the database id.
     * @return The current database id value.
     */
    public int getDatabaseId() throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            verifyUsable();
            return _db.getDatabaseId();
        }
    }

    /**
     * Returns the string representation of a given option.
     * @throws ULjException An error occurred while getting the option.
     * @return A string representation of the option specified by the param parameter.
     */
    public String getOption( /*const*/ String param ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            verifyUsable();
            Utility.validateIdentifier( 1, param );
            return _db.getOption( param );
        }
    }

    /**
     * Returns the value for a requested database property.
     * @param property The property name.
     * @return The value of the property, or the empty string if the property is unknown.
     */
    public String getDatabaseProperty( /*const*/ String property ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            Utility.validateIdentifier( 1, property );
            String retval = "";
            if( property.equals( "database_name" ) ) {
                retval = _config.getDatabaseName();
                
            } else if( property.equals( "page_size" ) ) {
                retval = _config.getPageSize() + "";
            }
            return retval;
        }
    }

    /**
     * Creates a new UUID value.
     * @return The UUIDValue object.
     */
    public UUIDValue createUUIDValue() throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            verifyUsable();
            JrUUIDValue value = (JrUUIDValue)
                    JrValue.createValue( JrDomain.makeDomain( 29 ) );
            value.generateNewUUID( _db );
            return value;
        }
    }


    //========================================================================
    //  Internal cursor API support
    //========================================================================
    /**
     * Creates an internal cursor.
     * @param table_name The name of the table.
     * @param index_name The name of the index.
     * @param mode The mode in which to open the table.
     * @throws ULjException An error occurred while creating the internal cursor.
     * @return The object for the new internal cursor.
     */
    JrTableUsage createInternalCursor( String table_name, String index_name, int mode ) throws ULjException { 
        return new JrTableUsage( this, table_name, index_name, mode ); 
    }

    JrTableUsage createTableUse( String table_name ) throws ULjException { 
        return createInternalCursor( table_name, "primary", 1 );
    }

    void addPreparedStatement( PrepStmtBase stmt ) throws ULjException {
        _prep_stmts.append( stmt );
    }

    void removePreparedStatement( PrepStmtBase stmt ) throws ULjException {
        _prep_stmts.delete( stmt );
    }
    void executeSql( String command ) throws ULjException {
        PreparedStatement pstmt = prepareStatementInternal( command, false );
        try {
            pstmt.execute();
        } finally {
            pstmt.close();
        }
    }

    private void releaseAllPrepStmts() throws ULjException {
        while( true ) {
            int prep_stmts_count = _prep_stmts.count();   // may change after each release
            if( prep_stmts_count == 0 )
                break;
            ((PrepStmtBase) _prep_stmts.elementAt( prep_stmts_count-1 )).close();
        }
        _prep_stmts.clear();
    }

    /**
     * Prepares a statement for execution.
     */
    public PreparedStatement prepareStatement( /*const*/ String stmt ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            verifyUsable();
            Utility.verifyParameterNotNull( 1, stmt );
            return prepareStatementInternal( stmt, false );
        }
    }

    /**
     * This version allows internal prepare, which does not require the UL API lock.
     * <BR>It also allows the caller to ask that a statement be checked as a synchronization predicate.
     */
    PreparedStatement prepareStatementInternal( /*const*/ String stmt, boolean setAsSyncPredicate ) throws ULjException {
        PreparedStatement pstmt_rtnval = null;
        Preparer preparer = Preparer.parse( this, stmt );
        ULjException prepare_err = null;
        try {
            preparer.checkSemanticsInitialization();

            preparer.checkSemantics();

            preparer.checkSemanticsCompletion();

            if( setAsSyncPredicate ) {
                preparer.setAsSyncPredicate();
            }

            preparer.optimize();

            pstmt_rtnval = preparer.generate();       

            addPreparedStatement( (PrepStmtBase) pstmt_rtnval );

        } catch( ULjException err ) {
            prepare_err = err;
        } finally {
            if( pstmt_rtnval == null ) {
                try {
                    preparer.releaseTempTables();
                } catch( ULjException releaseTempTables_err ) {
                    if ( prepare_err == null )
                        prepare_err = releaseTempTables_err;
                } finally {
                    if( prepare_err != null ) {
                        throw prepare_err;
                    }
                }
            }
        }

        return pstmt_rtnval;
    }

    /**
     * Resets the last download timestamp of the specified publication.
     * @param publication The publication name.
     * @throws ULjException An error occurred when resetting the last download timestamp.
     */
    public void resetLastDownloadTime( String /*const*/ publication ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            checkConstraints( CONSTRAINT_NO_UNCOMMITTED );
            Utility.validateIdentifier( 1, publication );
            _db.getPublications().load( this, _db );
            _db.getPublications().resetLastDownloadTime( this, publication );
        }
    }

    /**
     * Retrieves the last download timestamp of specified publication.
     * @param publication The publication name.
     * @throws ULjException An error occurred when getting the last download timestamp.
     * @return The last download timestamp.
     */
    public Date getLastDownloadTime( String /*const*/ publication ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            checkConstraints( CONSTRAINT_NO_UNCOMMITTED );
            TimestampValue timestamp = new TimestampValue( _db.getDomainTimestamp() );
            timestamp.setFromLong( _db.getPublications().getTimestamp( this, _db, publication ) );
            return timestamp.getDate();
        }
    }

    /**
     * Sets the global database id option for this database.
     * @param database_id The new database id.
     * @throws ULjException An error occurred in setting the database id.
     */
    public void setDatabaseId( int database_id ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            try {
                verifyUsable();
                setSchemaChangingOn();
                _db.setOption( this, "global_database_id", String.valueOf( database_id ) );
            } finally {
                setSchemaChangingOff();
            }
        }
    }

    /**
     * Sets an option to a given string value.
     * @throws ULjException An error occurred while setting this option.
     */
    public void setOption( /*const*/ String option, /*const*/ String value ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            checkConstraints( CONSTRAINT_NO_UNCOMMITTED );
            Utility.validateIdentifier( 1, option );
            try {
                setSchemaChangingOn();
                _db.setOption( this, option, value );
            } finally {
                setSchemaChangingOff();
            }
        }
    }

    void setState( byte state ) {
        _conn_state = state;
    }


    /**
     * Creates a SyncParms object for the default stream type.
     * <BR>Only after the SyncParms object is created, can its properties be set, and can it be
     * passed to the synchronize() method.
     * @param user_name The synchronization user name.
     * @param version The synchronization script version.
     * @return The new Parms object.
     */
    public SyncParms createSyncParms( String /*const*/ user_name, String /*const*/ version ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            Utility.validateIdentifier( 1, user_name );
            Utility.validateIdentifier( 2, version );
            return createSyncParms( 0, user_name, version );
        }
    }   /* end of createSyncParms( String, String ) */

    /**
     * Creates a SyncParms object.
     * <BR>Only after the SyncParms object is created, can its properties be set, and can it be
     * passed to the synchronize() method.
     * @param stream_type The type of stream (0 = HTTP, 1 = HTTPS).
     * @param user_name The synchronization user name.
     * @param version The synchronization script version.
     * @return The new Parms object.
     */
    public SyncParms createSyncParms( int stream_type, String /*const*/ user_name, String /*const*/ version ) throws ULjException {
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            Utility.validateIdentifier( 2, user_name );
            Utility.validateIdentifier( 3, version );
            verifyUsable();
            return new JrSyncParms( stream_type, user_name, version );
        }
    }   /* end of createSyncParms( int, String, String ) */

    /**
     * Creates a new value for decimal numbers of a given scale and precision.
     * @param precision The precision for the new DecimalNumber instance.
     * @param scale The scale for the new DecimalNumber instance.
     * @return The new DecimalNumber instance.
     */
    public DecimalNumber createDecimalNumber( int precision, int scale ) throws ULjException {
        synchronized( DbMgr._databases ) {                    //SYNCHRONIZATION
            verifyUsable();
            JrDomain.checkDomain( 3, precision, scale );
            return (DecimalNumber) JrValue.createValue( 
                        JrDomain.makeDomain( 3, precision, scale )
                   );
        }
    }

    /**
     * Creates a new value for decimal numbers of a given scale and precision.
     * @param precision The precision for the new DecimalNumber instance.
     * @param scale The scale for the new DecimalNumber instance.
     * <BR>Refer to <b>set</b> method definition in the <b>DecimalNumber</b> class for restrictions and special case considerations.
     * @param value The value for the new DecimalNumber instance.
     * @return The new DecimalNumber instance.
     */
    public DecimalNumber createDecimalNumber( int precision, int scale, /*const*/ String value ) throws ULjException {
        synchronized( DbMgr._databases ) {                    //SYNCHRONIZATION
            DecimalNumber dec_val = createDecimalNumber( precision, scale );
            dec_val.set( value );
            return dec_val;
        }
    }

    /**
     * Gets the last insert identity for the current connection, or 0 if none.
     * @return The last insert identity.
     */
    public long getLastIdentity() {
        return _last_identity;
    }

    /**
     * Synchronizes the database with a MobiLink server, using an active SyncParms object.
     * @param sync_parms The SyncParms object to be used for synchronization.
     * @throws ULjException Synchronization failed.
     */
    public void synchronize( SyncParms sync_parms ) throws ULjException {
        if( sync_parms == null )
            JrException.throwException( -735 );

        ((JrSyncParms) sync_parms).verifyRequiredParameterSet();
        synchronized( DbMgr._databases ) {                                              //SYNCHRONIZATION
            checkConstraints( CONSTRAINT_NO_UNCOMMITTED | 
                              CONSTRAINT_NO_SYNC );

            _db.setSynchronizing( true );
        }
        try {
            _db.synchronize( this, (JrSyncParms) sync_parms);
        } finally {
            _db.setSynchronizing( false );
        }
    }   /* end of synchronize( SyncParms ) */

    /**
     * Closes all prepared statements and marks the connection as unusable.
     * The first error raised while closing is rethrown afterwards.
     */
    void emergencyRelease() throws ULjException {
        ULjException emergencyRelease_err = null;
        try {
            for( int prep_stmts_count = _prep_stmts.count();
                      prep_stmts_count >0 ;
                  /* N/A */ ) {
                PreparedStatement stmt = (PreparedStatement) _prep_stmts.elementAt( --prep_stmts_count );

                try {
                    stmt.close();
                } catch( ULjException e ) {
                    if( emergencyRelease_err == null )
                        emergencyRelease_err = e;
                    _prep_stmts.delete( prep_stmts_count );
                }
            }
        } finally {
            _conn_state = 0;
        }
        if( emergencyRelease_err != null ) {
            // if there is a pending problem, throw it
            throw emergencyRelease_err;
        }
    }   /* end of emergencyRelease() */

    /**
     * Sets the value for the next seed for the RAND() internal 'function'.
     * @param seed The random seed value.
     */
    void setRandomSeed( int seed ) {
        _random.setSeed( seed );
    }   /* end of setRandomSeed( int ) */

    /**
     * Returns the next 'random' double value from the RAND() internal 'function'.
     * @return The random double value.
     */
    double nextRandomDouble() {
        return _random.nextDouble();
    }   /* end of nextRandomDouble() */

    void checkAllCommitted( JrTable uncommitted_table ) throws ULjException { 
        _transaction_log.checkAllCommitted( uncommitted_table );
    }

    void stopSynchronizationDelete() {
        _flags |= DISABLE_SYNC_DELETE;
    }

    void startSynchronizationDelete() {
        _flags &= ~DISABLE_SYNC_DELETE;
    }
    public boolean isSynchronizationDeleteDisabled() { 
        return (_flags & DISABLE_SYNC_DELETE) != 0; 
    }
    boolean isSynchronizationUpdateDisabled() { 
        return (_flags & DISABLE_SYNC_UPDATE) != 0; 
    }
    boolean isSynchronizationInsertDisabled() { 
        return (_flags & DISABLE_SYNC_INSERT) != 0; 
    }

    final void validateNoPrepStmtRefs( ValidatorForTableRefs validator ) throws ULjException {
        PrepStmtBase current_ps = validator.getCurrentPreparedStatement();
        for( int prep_stmts_count = _prep_stmts.count();
                  prep_stmts_count > 0; ) {
            // assumes all elements are of type PrepStmtBase
            PrepStmtBase prep_stmt = (PrepStmtBase) _prep_stmts.elementAt( --prep_stmts_count );
            // don't check the validator's own prepared statement
            if( prep_stmt != current_ps ) {
                prep_stmt.validateNoTableReferences( validator );
            }
        }
    }

    /**
     * Enables checking of deleted left-hand-side rows of joins in every
     * prepared statement of this connection.
     */
    void markJoinsToCheckLhs() {
        int prep_stmts_count = _prep_stmts.count();
        while ( prep_stmts_count > 0 ) {
            ((PrepStmtBase) _prep_stmts.elementAt( --prep_stmts_count )).joinLhsRowDeleteCheckingEnable();
        }
    }   /* end of markJoinsToCheckLhs() */


    void commitCheckpoint( /*const*/ boolean redo ) throws ULjException {
        try {
            TransactionLogConnection transaction_log = _transaction_log;
            _transaction_log =  TransactionLogConnection.allocate();
            transaction_log.commitCheckpoint( redo, this );
        } catch( ULjException e ) {
            if( e.getErrorCode() != -1132 ) {
                JrException.criticalError( e , getDatabase() );
            }
            throw ( e );
        }
    }

    JrDatabase getDatabase() {
        return _db;
    }

    void applyDownload( JrDatabase db, JrSyncResult sync_result ) throws ULjException { 
        _transaction_log.applyDownload( db, this, sync_result ); 
    }

    void addTransaction( Transaction transaction ) throws ULjException {
        transaction.setConnLock( 0, _lock_id );
        _transaction_log.append( transaction );
    }

    void pruneTransactionsForTable( JrTable table ) { 
        _transaction_log.pruneTransactionsForTable( table ); 
    }

    void verifyRowNotLocked( JrTable tb, JrRow r ) throws ULjException {
        _transaction_log.verifyRowNotLocked( tb, r );
    }

    void verifyUsable() throws ULjException {
        if( _conn_state == 0 ) {
            JrException.throwException( -908 );
        }
        // database state 4 marks a critical error
        if( _db.getState() == 4 ) {
            JrException.throwException( -121, "fatal error" );
        }
    }

    int getLockID() { 
        return _lock_id; 
    }

    TransactionLog populateUncommittedTransactions( TransactionLog tlog ) throws ULjException { 
        return _transaction_log.populateUncommittedTransactions( tlog );
    }

    /**
     * Gets the current sync result.
     * @return The current sync result.
     */
    public SyncResult getSyncResult() {
        return _sync_result;
    }

    void setSyncResult( SyncResult sync_result ) {
        _sync_result = sync_result;
    }

    /**
     * Set the function that receives periodic callbacks during synchronization.
     * @param observer The function that receives periodic callbacks during synchronization.
     */
    public void setSyncObserver( SyncObserver observer ) {
        _observer = observer;
    }

    /**
     * Gets the current function that receives periodic callbacks during synchronization.
     * @return The current function that receives periodic callbacks during synchronization.
     */
    public SyncObserver getSyncObserver() {
        return _observer;
    }

    /**
     * Constructor.
     */
    JrConnection( JrDatabase db ) throws ULjException {
        _db = db;
        _config = (JrConfiguration) db.getConfiguration();
        _transaction_log = new TransactionLogConnection();
        _prep_stmts = new JrArray();
        _conn_state = 1;
        _config.incrementConnections();

        if( _last_lock_id == Integer.MAX_VALUE ) {
            JrException.throwException( -102 );
        }
        ++_last_lock_id;
        _lock_id = _last_lock_id;

        _sync_result = new JrSyncResult();
        _last_identity = 0l;

        _random = new Random();
    }

    boolean isSchemaChanger() { 
        return (_flags & SCHEMA_CHANGER) != 0; 
    }
    void setSchemaChangingOn() { 
        _flags |= SCHEMA_CHANGER; 
    }
    void setSchemaChangingOff() { 
        _flags &= ~SCHEMA_CHANGER; 
    }

    /**
     * Set the last insert identity for the current connection.
     * @param new_identity The new last identity.
     */
    void setLastIdentity( long new_identity ) {
        _last_identity = new_identity; 
    }

    private JrDatabase _db;
    private TransactionLogConnection _transaction_log;
    private JrArray _prep_stmts;
    private JrConfiguration _config;
    private byte _conn_state;
    private byte _flags;
    private SyncObserver _observer;
    private SyncResult _sync_result;
    private long _last_identity;
    private Random _random; 

    private static final byte DISABLE_SYNC_DELETE = 0x01;
    private static final byte DISABLE_SYNC_INSERT = 0x02;
    private static final byte DISABLE_SYNC_UPDATE = 0x04; 
    static final byte DISABLE_SYNC_RECORDING = DISABLE_SYNC_DELETE |
                                               DISABLE_SYNC_INSERT |
                                               DISABLE_SYNC_UPDATE;
    private static final byte SCHEMA_CHANGER = 0x08;
    private static final int CONSTRAINT_NO_UNCOMMITTED = 0x8;
    private static final int CONSTRAINT_ONE_CONNECTION = 0x10;
    private static final int CONSTRAINT_NO_SYNC = 0x20;

    static final int UNLOCKED_LOCK_ID = 0;

    private static int _last_lock_id = 0;
    private int _lock_id;
}
