/*
 * Process-wide registry of open databases in the static _databases list, plus the public entry
 * points to connect to, create, import and release databases. Connect and CreateDatabase both
 * register the new connection with its database before returning it. delete finds an entry by
 * identity, and getActiveDatabase finds one by name.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.EncryptionControl;
import com.welredex.ultralitej16.ULjException;

import java.io.InputStream;

/**
    * Keeps track of the open databases and creates connections to them.
    */
public final class DbMgr {

    static JrArray _databases;
    static JrException _out_of_memory;
    static JrException _critical_error;
    static {
        try {
            _out_of_memory = new JrException( -876 );
            _critical_error = new JrException( -300, "fatal", null, (ULjException) null );
            _databases = new JrArray();
        } catch( OutOfMemoryError e ) {}
        catch( ULjException e ) {}
    }

    // package visible methods available to JR impl package
    static void addDatabase( JrDatabase db ) throws JrException {
	_databases.append( db );
    }

    /**
     * Creates a connection to the database described by the configuration.
     *
     * @param config used to specifiy how to startup a new connection.
     * @return returns a Connection to a database
     * @exception ULjException if the configuration is null or the
     *			database cannot be connected.
     */
     
    public static Connection Connect(Configuration config)  throws ULjException {
        if (config == null){
            JrException.throwException(-735);
        }
        // Only JrConfiguration instances are accepted; any other Configuration fails the cast with
        // ClassCastException.
        JrConfiguration jrConfig = (JrConfiguration)config;
        
    	JrConnection conn = jrConfig.connectDatabase();
    	// A null connection becomes error -105 carrying the database name.
    	if (conn == null){
    		JrException.throwException(-105, config.getDatabaseName());
    	}
    	conn.getDatabase().addConnection(conn);

        return conn;
    }
    
    
    /**
      * Creates a new database and returns a connection to it.
      *
      * @param config holds the data specified by the caller to how to create a new database..
      * @return <code>Connection</code> to the newly created database if the database was created.
      * @exception ULjException if the database cannot be created; the
      *			connection is released when the system tables cannot be created.
     */
     public static Connection CreateDatabase(Configuration config) throws ULjException {
	 JrConfiguration jrConfig = (JrConfiguration)config;
	 JrDatabase database = jrConfig.createNewPersistence().createDatabase(jrConfig);
	 JrConnection conn = new JrConnection(database);
	 // The connection is registered before the system tables are built, so a failure there
	 // releases it before the exception is rethrown.
	 database.addConnection(conn);
	 try {
	     database.createSystemTables(conn);
	 } catch (ULjException e) {
	     conn.release();
	     throw e;
	 }								
	 // State 1 is set only once the system tables exist.
	 conn.setState((byte) 1);
	 return conn;
     }
	    
    /**
	* Delete the specified JrDatabase object from the
	* list of databases.
	*/
    static void delete( JrDatabase db ) throws ULjException {
    	// Removing a database that is not in the list raises -300.
    	if( !_databases.delete( db ) )
    	    JrException.throwException( -300, "delete" );
        }
        
    static JrDatabase getActiveDatabase( String name ) {
	JrDatabase job = null;
	// Searches from the most recently appended entry backwards using a case-sensitive name match.
	// Returns null when no database has that name.
	for( int i = _databases.count(); i>0; ) {
	    job = (JrDatabase) _databases.elementAt( --i );
	    if( job.getName().equals( name) ) {
		return job;
	    }
	}
        return null;
    }
     
	/**
	* Imports a SQL dump into a new database file.
	* <p>
     	* @param sqlDump stream containing SQL dump to import
     	* @param dbfile filename of database to create
     	* @param ec EncryptionControl of database to create
     	* @exception throws ULjException if there is an error.
	*/
	public static void importDatabaseFile(InputStream sqlDump, String dbfile,EncryptionControl ec) throws ULjException{
		// ImportBuilder reads the dump from the stream and builds the database through the page
		// writer for dbfile, using ec for encryption.
		PageWriterFile pwf = new PageWriterFile(dbfile, ec);
		ImportBuilder ib = new ImportBuilder(sqlDump,pwf);
		ib.build();
	}

	/**
	 * Release all databases opened by an application.
	 * <p>
	 *
	 * @exception ULjException could be thrown when releasing database resources.
	 */
	public static void Release() throws ULjException {
		// Walks backwards so the remaining indices stay valid even if a release removes its own
		// database from the list.
		for (int ii = _databases.count(); ii > 0;) {
			((JrDatabase) _databases.elementAt(--ii)).release();
		}
	}
        
}
