/*
 * Caches the rows of the syspublications table in a fixed array of up to 64 slots. A slot's index
 * is the row's position in a syspublications scan, and it is also that publication's bit in a long
 * publication mask. load() fills the cache only when _pub_count is zero, and through loadTableInfo
 * it also sets each table's membership bits and sync predicates from sysarticles; unload() and
 * uploadCompleted() reset the count to force a reload. getTableList() turns publication names into
 * a mask, orders the affected tables and ends with prepSync(), whose masks feed setSyncSchema()
 * and the methods that write sync state afterwards. Those writers walk syspublications in the same
 * row order, reject a row whose id differs from the cached slot (updateTimestamp only when
 * loaded), and on failure roll back and unload the cache.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljprotocol.SyncPublication;
import com.welredex.ml16.uljprotocol.SyncSchema;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ULjException;

final class JrPublicationSet
{
    /**
     * One slot per bit of a long mask, so slots 0..63 map to bits 1L << 0 through 1L << 63;
     * createPublication refuses a new row once 64 rows exist.
     */
    static final int	MAX_PUBS = 64;
    /**
     * Bit 0 alone, which loadTableInfo gives to every table; getPublicationMask returns it for no
     * names or for "ul_no_pub".
     */
    static final long	SYNC_ALL_TABLE_MASK = 1L;
    /**
     * -2 has every bit set except bit 0, so it selects slots 1 to 63; getPublicationMask returns
     * it for the single name "*".
     */
    static final long	SYNC_ALL_PUBS_MASK = -2;
    /**
     * Returned by getPubId when no row matches; load also stamps it on stale slots, which ends the
     * slot searches in getPhysID and prepSync.
     */
    static final int	INVALID_PUB_ID = -1;
    static final int	NEVER_UPLOADED = 0;
    /**
     * Download timestamp written into new publication rows and restored by resetLastDownloadTime.
     */
    static final long   INITIAL_TIMESTAMP = 4291612411145748480L;
    /**
     * Passed to writePublicationRow to leave publication_id out, so the table's autoincrement
     * assigns it.
     */
    static final int	AUTO_INC_PUB_ID = -1;
    
    /**
     * Number of slots filled by the last load; zero means unloaded, and load() then rereads the
     * rows.
     */
    private int			_pub_count;
    /**
     * Slots are reused across loads; slots beyond the loaded count keep log_id INVALID_PUB_ID
     * rather than being cleared.
     */
    private SyncPublication _publications[] = new SyncPublication[MAX_PUBS];
    
    // sync state computed by prepSync()
    private long		_confirmMask;
    /**
     * _confirmMask holds the bits of loaded publications whose last_sync_sent differs from
     * last_sync_confirmed; this is how many such bits it has.
     */
    private int			_confirmCount;
    /**
     * Subset of _confirmMask for publications that are not selected in the current sync.
     */
    private long		_checkMask;
    private int			_checkCount;
    /**
     * The requested mask exactly as passed to prepSync, not narrowed to loaded slots;
     * SYNC_ALL_PUBS_MASK stays -2 even when only three publications exist.
     */
    private long		_syncMask;
    private int			_syncCount;
    /**
     * Largest last_sync_sent among selected publications, or 0 when none; setSyncSchema passes
     * only whether it is positive.
     */
    private int			_syncMaxCookie;
    
    
    // constructor
    JrPublicationSet()
    {
        _pub_count = 0;
    }
    
    /**
     * Writes the cached last_sync_sent and last_sync_confirmed of each publication in _confirmMask
     * back to its row, so prepSync must have run first; unlike the other writers it does not call
     * load() and relies on the cache already being filled.
     */
    void confirmLastStatus( JrConnection con, JrDatabase database )
    throws ULjException
    {
        long pubMask = _confirmMask;
        
        try
        {
            // Rebuilds table membership from the cached confirmed cookies before cleanUpLog runs;
            // on failure the cache is dropped so the next load() rereads it.
            loadTableInfo( con, database );
            database.cleanUpLog();
        }
        catch (ULjException e)
        {
            unload();
            throw e;
        }
        
        JrTableUsage cursor;
        
        cursor = con.createTableUse( "syspublications" );
        try
        {
            int pub_idOrdinal = cursor.getOrdinal("publication_id");
            int conftOrdinal = cursor.getOrdinal("last_sync_sent");
            int confcOrdinal = cursor.getOrdinal("last_sync_confirmed");
            
            // Row i is matched to slot i, so this relies on syspublications being scanned in the
            // same order as in load().
            for( int i = 0; cursor.nextInternal(); ++ i )
            {
                if( ( pubMask & (1L << i) ) != 0 )
                {
                    SyncPublication pub = _publications[ i ];
                    // Throws -1279 when the row at this position no longer holds the slot's
                    // publication id.
                    if ( pub.log_id != cursor.getInt(pub_idOrdinal) )
                    {
                        JrException.throwException( -1279, "confirmLastStatus()",
                            "pub.log_id=" + pub.log_id + ",physID=" + i );
                    }
                    cursor.updateBegin();
                    cursor.set( conftOrdinal, pub.last_sync_sent );
                    cursor.set( confcOrdinal, pub.last_sync_confirmed );
                    cursor.updateComplete();
                }
            }
            // Commits all row updates together; the catch below undoes them if any step failed.
            con.commitCheckpoint( false );
        }  // catch+throw ensures failed updates are rolled back
        catch (ULjException e) // rollback any changes above
        {
            con.rollbackInternal();
            unload();			// force release global data
            throw e;
        }
        finally
        {
            cursor.release();
        }
    }
    
    /**
     * Adds a syspublications row with an autoincremented id, plus one sysarticles row per table
     * carrying where[index] as its predicate when where is non-null (where must then have at least
     * tables.length entries). A duplicate name throws -110 unless ignoreTrue, in which case
     * nothing is written.
     */
    void createPublication( JrConnection con, JrDatabase database,
        String name, String[] tables, String[] where, boolean ignoreTrue )
    throws ULjException
    {
        int name_Ordinal;
        PreparedStatement ps;
        int new_pub_id;
        int new_pub_count;
        int index;
        
        JrArray update_tables = new JrArray();	// list of affected tables
        JrTableUsage curr_pub = null;
        
        try
        {
            // get the publication id and publication name ordinals
            curr_pub = con.createTableUse("syspublications");
            curr_pub.getOrdinal("publication_id" ); //get field ordinal
            name_Ordinal = curr_pub.getOrdinal("publication_name" ); //get field ordinal
                       
            // check that the publication name does not exist yet
            new_pub_count = 0;
            // The full scan both detects a duplicate name and counts existing rows for the
            // MAX_PUBS limit.
            while( curr_pub.nextInternal() )
            {
                if( JrDatabase.equalsName( name, curr_pub.getString( name_Ordinal ) ) )
                {
                    if( ignoreTrue )
                    {
                        curr_pub.release();
                        return;	// ignored
                    }
                    JrException.throwException( -110, name );
                }
                new_pub_count++;
            }
            curr_pub.release();
            curr_pub = null;
            
            // With 64 rows already present, a 65th would need bit 64, which a long does not have.
            if( new_pub_count >= MAX_PUBS )
            {
                JrException.throwException( -1106 );
            }
            
            // perform insert
            writePublicationRow(con, AUTO_INC_PUB_ID, name);

            // get the publication ID 
            long counter = database.findTableRequired("syspublications").getAutoincCounter();

            if( counter > Integer.MAX_VALUE)
            {
                JrException.throwException( -685, "publications");
            }
            new_pub_id = (int)counter;
            
            // too many articles ?
            if( tables.length > Short.MAX_VALUE )
            {
                JrException.throwException( -685,
                    "articles" );
            }
            
            // create articles
            ps = con.prepareStatement(
                "INSERT INTO sysarticles( publication_id, table_id, predicate )"
                + " VALUES(?,?,?)" );
            try
            {
                for( index = 0; index < tables.length; ++index )
                {
                    // find table by name
                    JrTable table = database.findTableRequired( tables[index] );
                    
                    // verify the table can be synchronized
                    if( table.noSync() )
                    {
                        JrException.throwException( -956, tables[index] );
                    }
                    
                    // setPendingInPub(true) returning true means the flag was already set, which
                    // here means the same table appears twice in tables.
                    if( table.setPendingInPub( true ) )
                    {
                        JrException.throwException( -110,
                            tables[index] );
                    }
                    // Recorded before the insert, so the finally block clears this table's flag
                    // even if the insert fails.
                    update_tables.append( table );
                    
                    ps.set( 1, new_pub_id);	// publication_id
                    ps.set( 2, table.getTableId());		// table_id
                    String w = null;
                    if( where != null )
                    {
                        w = where[index];
                    }
                    
                    if( w != null )
                    {
                        ps.set( 3, w);
                    }
                    else
                    {
                        ps.setNull( 3 );
                    }
                    ps.execute();
                }
            }
            finally
            {
                ps.close();
            }
            
            // The publication row and all its articles are committed together.
            con.commitInternal();
            
            // Drops the cache so the next load() sees the new publication and its table
            // membership.
            if( new_pub_id > 0 ) unload();
        }
        catch (ULjException e)
        {
            if( curr_pub != null )
            {
                curr_pub.release();
                curr_pub = null;
            }
            throw e;
        }
        finally
        {
            // Runs on success, on the ignored duplicate and on failure, so no table keeps a
            // pending flag set here.
            int count = update_tables.count();
            for( index = 0; index < count; ++index )
            {
                ((JrTable)update_tables.elementAt( index )).setPendingInPub( false );
            }
        }
    }
    
    /**
     * Stamps each publication in the last prepSync mask with the new download timestamp; with
     * SYNC_ALL_PUBS_MASK that is every row but the first.
     */
    void downloadCompleted( JrConnection con, long new_download_timestamp )
    throws ULjException
    {
        updateTimestamp( con, _syncMask, new_download_timestamp );
    }
    
    /**
     * Looks the id up with SQL equality on publication_name, unlike getPhysID, which uses
     * JrDatabase.equalsName on the cache; returns INVALID_PUB_ID when no row is found.
     */
    static int getPubId( JrConnection con, String name )
    throws ULjException
    {
        int id = INVALID_PUB_ID;
        
        PreparedStatement ps;
        ps = con.prepareStatement(
            "SELECT publication_id FROM syspublications WHERE publication_name = ?"
                                 );
        try
        {
            if( name == null )
            {
                ps.setNull( 1 );
            }
            else
            {
                ps.set( 1, name );
            }
            ResultSet rs = ps.executeQuery();
            if( rs.next() )
            {
                id = rs.getInt( 1 );
            }
        }
        finally
        {
            ps.close();
        }
        
        return id;
    }
    
    /**
     * Same as getPubId, but throws -280 with the name when no row exists.
     */
    static int getPubIdRequired( JrConnection con, String name )
    throws ULjException
    {
        int id = JrPublicationSet.getPubId( con, name );
        if( id == JrPublicationSet.INVALID_PUB_ID )
        {
            JrException.throwException( -280, name );
        }
        return id;
    }
    
    /**
     * Returns the cache slot of a loaded publication, searching in order up to the first empty or
     * invalid slot. A null or empty name yields slot 0 and an unknown name throws -280, so the
     * cache must already be loaded.
     */
    int getPhysID( String pub_name )
    throws ULjException
    {
        if( pub_name == null || pub_name.length() == 0 ) return 0;
        
        int i;
        for( i = 0; i < MAX_PUBS && _publications[i] != null &&
            _publications[i].log_id != INVALID_PUB_ID; ++i )
        {
            if( JrDatabase.equalsName( pub_name, _publications[ i ].name ) )
                return i;
        }
        JrException.throwException( -280, pub_name );
        return 0;
    }
    
    long getPublicationMask( JrArray pubs )
    throws ULjException
    {
        // No names means bit 0 alone.
        if( pubs == null || pubs.count() == 0 ) return SYNC_ALL_TABLE_MASK;
        int num_pubs = pubs.count();
        if( 1 == num_pubs )
        {
            String name = (String)pubs.elementAt( 0 );
            if( JrDatabase.equalsName( name, "ul_no_pub" ) )
                return SYNC_ALL_TABLE_MASK;
            if( JrDatabase.equalsName( name, "*" ) )
                return SYNC_ALL_PUBS_MASK;
        }
        
        long mask = 0;
        for( int i = 0; i < num_pubs; ++i )
        {
            String name = (String)pubs.elementAt( i );
            int pub_idx = getPhysID( name );
            // Slot 0 cannot be combined with named publications, so an empty name or one resolving
            // to slot 0 throws -735. For example, names at slots 2 and 5 give (1<<2)|(1<<5) = 36.
            if( pub_idx == 0 )
            {
                JrException.throwException( -735, "ul_no_pub" );
            }
            mask |= 1L << pub_idx;
        }
        return mask;
    }
    
    /**
     * Loads the cache if needed and returns the cached download timestamp; a null or empty name
     * gives slot 0's.
     */
    long getTimestamp( JrConnection con, JrDatabase database, String publication )
    throws ULjException
    {
        load( con, database );
        int idx = getPhysID( publication );
        return _publications[ idx ].download_timestamp;
    }
    
    /**
     * Returns the tables to sync for the selected publications. Named Tables that belong to them
     * come first, in the given order; then every other syncable member table, each preceded by the
     * not-yet-listed tables its foreign keys reference. Pending flags prevent duplicates and are
     * cleared before returning.
     */
    JrArray getTableList(
        JrConnection con,
        JrDatabase database,
        JrArray Publications,
        JrArray Tables
    )
    throws ULjException
    {
        load( con, database );
        JrArray table_list = new JrArray();
        long pub_mask = getPublicationMask( Publications );
        
        try
        {
            // get filtered tables
            if( Tables != null )
            {
                int n = Tables.count();
                for( int index = 0; index < n; ++index )
                {
                    JrTable table
                    = database.findTableExisting( (String)Tables.elementAt( index ) );
                    
                    if( table.noSync() )
                    {
                        JrException.throwException( -956,
                            (String)Tables.elementAt( index ) );
                    }
                    
                    // Named tables outside the selected publications are skipped without error,
                    // but a named no-sync table throws even then; a repeated name throws -110.
                    if( table.isInPub( pub_mask ) )
                    {
                        if( table.setPendingInPub( true ) )
                        {
                            JrException.throwException( -110,
                                (String)Tables.elementAt( index ) );
                        }
                        table_list.append( table );
                    }
                }
            }
            
            // get tables in selected publications
            int n = database._tables.count(); 
            for( int index = 0; index < n; ++index )
            {
                JrTable table = (JrTable)database._tables.elementAt( index );
                // Every table's sync statement is cleared, whether or not it is selected.
                table.clearSyncStatement();
                
                // The pending flag, still set on tables listed above, keeps each table from being
                // appended twice.
                if( table.isInPub( pub_mask ) && ( ! table.noSync() ) &&
                    ( !table.setPendingInPub( true ) ) )
                {
                    // Referenced tables are appended first, so parents precede the tables that
                    // refer to them.
                    table_list = getDependencies( table, table_list, pub_mask );
                    table_list.append( table );
                }
            }
            database.syncPredicatesPrepare( pub_mask );
        }
        finally
        {
            int count = table_list.count();
            for( int index = 0; index < count; ++index )
            {
                ((JrTable)table_list.elementAt( index )).setPendingInPub( false );
            }
            // Runs even if building the list failed, so the sync masks follow the requested
            // publications.
            prepSync( pub_mask );
        }
        
        return table_list;
    }
    
    
    /**
     * Depth-first over foreign keys, last to first. A referenced table is appended after its own
     * referenced tables if it is in the mask, syncable and not already pending, and the pending
     * flag also stops recursion on cyclic references. Example: C references B and B references A,
     * so the list gains A then B, and the caller then appends C.
     */
    JrArray getDependencies( JrTable table, JrArray list,
        long pub_mask )
    throws ULjException
    {
        for( int iFK = table.getNumForeignKeys()-1; iFK >=0; --iFK )
        {
            JrTable new_table = table.findForeignKey( iFK ).getForeignTable();
            if( new_table.isInPub( pub_mask ) && ( ! new_table.noSync() ) &&
                ( !new_table.setPendingInPub( true ) ) )
            {
                list = getDependencies( new_table, list, pub_mask );
                list.append( new_table );
            }
        }
        return list;
    }
    
    void load( JrConnection con, JrDatabase database )
    throws ULjException
    {
        // Does nothing while the cache is loaded or the database has no table list.
        if( _pub_count > 0 || database._tables == null )
        {
            return;
        }
        
        // Slots from an earlier load are marked invalid, so any slot past the new count ends the
        // searches in getPhysID and prepSync.
        for( int i = 0; i < MAX_PUBS; ++i )
        {
            if( _publications[ i ] != null )
            {
                _publications[ i ].log_id = INVALID_PUB_ID;
            }
        }
        
        
        JrTableUsage cursor;
        
        cursor = con.createTableUse( "syspublications" );
        try
        {
            // get the field ordinals
            int pub_idOrdinal = cursor.getOrdinal("publication_id");
            int pub_nameOrdinal = cursor.getOrdinal("publication_name");
            int download_timestampOrdinal = cursor.getOrdinal("download_timestamp");
            int conftOrdinal = cursor.getOrdinal("last_sync_sent");
            int confcOrdinal = cursor.getOrdinal("last_sync_confirmed");
            
            
            int i = 0;
            int id;
            while (cursor.nextInternal())
            {
                id = cursor.getInt( pub_idOrdinal );
                if( _publications[i] == null )
                {
                    _publications[i] = new SyncPublication();
                } 
                // Each slot keeps both the row's id and its position i, which later writers check
                // against row i of a fresh scan.
                _publications[ i ].set(
                        id,
                        i,
                        cursor.getString(pub_nameOrdinal),
                        ((TimestampValue)cursor.getValue(download_timestampOrdinal)).getAsLong(),
                        cursor.getInt(conftOrdinal),
                        cursor.getInt(confcOrdinal));
                ++i;
            } 
            _pub_count = i;
        }
        finally
        {
            cursor.release();
        }
        // Membership is rebuilt on each load because it carries the last_sync_confirmed values
        // just read.
        loadTableInfo( con, database );
    }
    
    /**
     * Gives every table bit 0 with slot 0's last_sync_confirmed, then, for each sysarticles row,
     * adds the bit and confirmed cookie of its publication and registers any non-null predicate by
     * publication id. Slot 0 must be loaded.
     */
    private void loadTableInfo( JrConnection con, JrDatabase database )
    throws ULjException
    {
        database.syncPredicatesClear();
        JrTableUsage cursor;
        
        // table publication membership
        int tnum = database._tables.count();
        while( tnum > 0 )
        {
            JrTable table = (JrTable)database._tables.elementAt( --tnum );
            table.setPublicationMembership( 1L, _publications[ 0 ].last_sync_confirmed );
        }
        cursor = con.createInternalCursor( "sysarticles", "primary", -1 );
        try
        {
            int pub_idOrdinal = cursor.getOrdinal("publication_id");
            int table_idOrdinal = cursor.getOrdinal("table_id");
            int predicateOrdinal = cursor.getOrdinal("predicate");
            
            // z only moves down from the last loaded slot, so the search relies on each article's
            // publication sitting at or below the previous article's slot.
            int z = _pub_count - 1;
            while (cursor.nextInternal())
            {
                int pub_id = cursor.getInt( pub_idOrdinal );
                // A publication id of 0 ends the scan of articles.
                if( pub_id == 0 )
                {
                    break;
                }
                while( _publications[z].log_id != pub_id )
                    --z;
                long mask = 1L << z;
                int tab_id = cursor.getInt( table_idOrdinal );
                database.findTable( tab_id ).addPublicationMembership( mask, _publications[ z ].last_sync_confirmed );
                if( ! cursor.isNull( predicateOrdinal ) )
                {
                    database.syncPredicateAdd( pub_id, tab_id,
                        cursor.getString( predicateOrdinal ) );
                }
            }
        }
        finally
        {
            cursor.release(); 
        }
        
    }
    
    /**
     * Example: slots 1 and 2 have sent != confirmed and sync_mask selects only slot 2, whose
     * last_sync_sent is 7; the result is confirmMask 6, confirmCount 2, checkMask 2, checkCount 1,
     * syncCount 1 and syncMaxCookie 7.
     */
    private void prepSync( long sync_mask )
    {
        long confirmMask = 0;
        int confirmCount = 0;
        long checkMask = 0;
        int checkCount = 0;
        int syncCount = 0;
        int syncMaxCookie = 0;
        for( int i = 0; i < MAX_PUBS; ++i )
        {
            long mask = 1L << i;
            // Stops at the first empty or invalid slot, so only loaded publications are counted.
            if( _publications[i] == null ||	_publications[i].log_id == INVALID_PUB_ID )
            {
                break;
            }
            boolean selected = (sync_mask & mask) != 0;
            
            if( _publications[i].last_sync_sent != _publications[i].last_sync_confirmed )
            {
                confirmMask |= mask;
                confirmCount++;
                if( ! selected )
                {
                    checkMask |= mask;
                    checkCount++;
                }
            }
            
            if( selected )
            {
                syncCount++;
                if( _publications[i].last_sync_sent > syncMaxCookie )
                {
                    syncMaxCookie = _publications[i].last_sync_sent;
                }
            }
        }
        _confirmMask = confirmMask;
        _confirmCount = confirmCount;
        _checkMask = checkMask;
        _checkCount = checkCount;
        _syncMask = sync_mask;
        _syncCount = syncCount;
        _syncMaxCookie = syncMaxCookie;
    }
    
    /**
     * Resets one publication's download timestamp to INITIAL_TIMESTAMP; the name is resolved
     * against the cache, which this method does not load, and a null or empty name means slot 0.
     */
    void resetLastDownloadTime( JrConnection con, String pub_name )
    throws ULjException
    {
        long mask = 1L << getPhysID( pub_name );
        updateTimestamp( con, mask, INITIAL_TIMESTAMP );
    }
    
    /**
     * Undoes an unconfirmed upload for the publications in the last sync mask by setting
     * last_sync_sent back to last_sync_confirmed, both in the cache and in the rows.
     */
    void revertUploadSent( JrConnection con, JrDatabase database )
    throws ULjException
    {
        // Taken from the last prepSync; load() leaves the masks unchanged.
        long pubMask = _syncMask;
        
        load( con, database );
        
        JrTableUsage cursor = con.createTableUse( "syspublications" );
        try
        {
            int pub_idOrdinal = cursor.getOrdinal("publication_id");
            int conftOrdinal = cursor.getOrdinal("last_sync_sent");
            for( int i = 0; cursor.nextInternal(); ++ i )
            {
                if( ( pubMask & (1L << i) ) != 0 )
                {
                    SyncPublication pub = _publications[ i ];
                    int id = cursor.getInt(pub_idOrdinal);
                    if ( pub.log_id != id )
                    {
                        JrException.throwException( -1279, "revertUploadSent()",
                            "pub.log_id=" + pub.log_id + ",physID=" + i + ",pubID=" + id );
                    }
                    
                    cursor.updateBegin();
                    pub.last_sync_sent = pub.last_sync_confirmed;
                    
                    cursor.set( conftOrdinal, pub.last_sync_sent );
                    cursor.updateComplete();
                }
            }
            con.commitCheckpoint( false );
        }  // catch+throw ensures failed updates are rolled back
        catch (ULjException e) // rollback any changes above
        {
            con.rollbackInternal();
            unload();			// force release global data
            throw e;
        }
        finally
        {
            cursor.release();
        }
    }
    
    /**
     * The final flag is true when any selected publication has a positive last_sync_sent in the
     * cached state.
     */
    void setSyncSchema( SyncSchema schema )
    {
        schema.setPublications( _publications, _confirmMask, _confirmCount, _checkMask, _checkCount, _syncMask, _syncCount, _syncMaxCookie > 0 );
    }
    
    /**
     * Keeps the array; the next load() overwrites the slots it reads.
     */
    void unload()
    {
        _pub_count = 0;
    }
    
    /**
     * Records the cookie as last uploaded on every table that belongs to a publication in the last
     * sync mask.
     */
    void updateTableCookies(JrConnection con, JrDatabase database, int cookie)
    {
        int tnum = database._tables.count();
        while( tnum > 0 )
        {
            JrTable table = (JrTable)database._tables.elementAt( --tnum );
            if( table.isInPub( _syncMask ) )
            {
                table.setLastUploadedCookie( cookie );
            }
        }
    }
    
    /**
     * Writes download_timestamp into each row whose scan position has its bit set in pubMask, and
     * updates the cached copy as well when the cache is loaded.
     */
    private void updateTimestamp( JrConnection con,
        long pubMask, long download_timestamp )
    throws ULjException
    {
        JrTableUsage cursor;
        cursor = con.createTableUse( "syspublications" );
        try
        {
            int pub_idOrdinal = cursor.getOrdinal("publication_id");
            int download_timestampOrdinal = cursor.getOrdinal("download_timestamp");
            
            for( int i = 0; cursor.nextInternal(); ++ i )
            {
                if( ( pubMask & (1L << i) ) != 0 )
                {
                    if( _pub_count > 0 )
                    {
                        SyncPublication pub = _publications[ i ];
                        int id = cursor.getInt(pub_idOrdinal);
                        if ( pub.log_id != id )
                        {
                            JrException.throwException( -1279, "updateTimestamp()",
                                "pub.log_id=" + pub.log_id + ",physID=" + i
                                + ",pubID=" + id );
                        }
                        pub.download_timestamp = download_timestamp;  // update dl_timestamp
                    }
                    cursor.updateBegin();
                    ((TimestampValue)cursor.getValue(download_timestampOrdinal)).setFromLong(download_timestamp);
                    cursor.updateComplete();
                }
            }
            con.commitCheckpoint( true );
        }  // catch+throw ensures failed updates are rolled back
        catch (ULjException e) // rollback any changes above
        {
            con.rollbackInternal();
            unload();			// force release global data
            throw e;
        }
        finally
        {
            cursor.release();
        }
    }
    
    /**
     * Stores the upload cookie as last_sync_sent of each publication in the last sync mask, and
     * also as last_sync_confirmed when committed. For example, cookie 12 with committed false
     * leaves confirmed at its old value, so the next prepSync puts that publication in
     * _confirmMask.
     */
    void uploadCompleted( JrConnection con, JrDatabase database, int cookie, boolean committed )
    throws ULjException
    {
        long pubMask = _syncMask;
        
        // load publications
        load( con, database );
        
        JrTableUsage cursor = con.createTableUse( "syspublications" );
        try
        {
            int pub_idOrdinal = cursor.getOrdinal("publication_id");
            int conftOrdinal = cursor.getOrdinal("last_sync_sent");
            int confcOrdinal = cursor.getOrdinal("last_sync_confirmed");
            for( int i = 0; cursor.nextInternal(); ++ i )
            {
                if( ( pubMask & (1L << i) ) != 0 )
                {
                    SyncPublication pub = _publications[ i ];
                    int id = cursor.getInt(pub_idOrdinal);
                    if ( pub.log_id != id )
                    {
                        JrException.throwException( -1279, "uploadCompleted()",
                            "pub.log_id=" + pub.log_id + ",physID=" + i + ",pubID=" + id );
                    }
                    cursor.updateBegin();
                    pub.last_sync_sent = cookie;
                    cursor.set( conftOrdinal, pub.last_sync_sent );
                    if( committed )
                    {
                        pub.last_sync_confirmed = cookie;
                        cursor.set( confcOrdinal, pub.last_sync_confirmed );
                    }
                    cursor.updateComplete();
                }
            }
            con.commitCheckpoint( false );
        }  // catch+throw ensures failed updates are rolled back
        catch (ULjException e) // rollback any changes above
        {
            con.rollbackInternal();
            unload();			// force release global data
            throw e;
        }
        finally
        {
            cursor.release();
        }
        
        // Forces the next load() to reread the rows and rebuild table membership from the new
        // confirmed values.
        _pub_count = 0;
    }
    
    /**
     * Used when the caller supplies an explicit publication id.
     */
    private static String INSERT_INTO_SYSPUBLICATIONS =
            "INSERT INTO syspublications( publication_id, publication_name, "
            + "download_timestamp, last_sync_sent, last_sync_confirmed ) VALUES(?,?,?,?,?)";
    
    /**
     * Leaves out publication_id so the autoincrement counter assigns it.
     */
    private static String  INSERT_INTO_SYSPUBLICATIONS_AUTO_ID =
        "INSERT INTO syspublications( publication_name, "
        + "download_timestamp, last_sync_sent, last_sync_confirmed ) VALUES(?,?,?,?)";
    
    /** Write a new row into the syspublications table. */
    static void writePublicationRow( JrConnection con, int pubId, String pubName ) throws ULjException
    {
        // Parameter positions shift by one when the id is left out: the name is parameter 1 and
        // the timestamp 2 in the auto-id form, and 2 and 3 otherwise.
        PrepStmtBase ps = (PrepStmtBase) con.prepareStatement((pubId == AUTO_INC_PUB_ID ? INSERT_INTO_SYSPUBLICATIONS_AUTO_ID : INSERT_INTO_SYSPUBLICATIONS));
        try
        {
            int index = 1;
            // set publication_id
            if (pubId != AUTO_INC_PUB_ID)
            {
                ps.set( index++, pubId );
            }
            // set publication_name
            ps.set( index++, pubName );
            // set download_timestamp, for new publication
            JrDomain domain = JrDomain.makeDomain( 13, con.getDatabase() );
            TimestampValue dt = new TimestampValue(domain);
            dt.setFromLong( INITIAL_TIMESTAMP );
            ps.set( index++, dt );
            // set last_sync_sent
            ps.set( index++, 0 );
            // set last_sync_confirmed
            ps.set( index++, 0 );
            
            ps.execute();
        }
        finally
        {
            ps.close();
        }
    }
    
}
