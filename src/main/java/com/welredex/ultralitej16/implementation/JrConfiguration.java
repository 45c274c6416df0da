package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Configuration;
import com.welredex.ultralitej16.ULjException;

abstract class JrConfiguration implements Configuration {

    JrConfiguration() {
        _passwd = "dba";
    }

    /**
     * Connect to the database.
     * @throws ULjException An error occurred while connecting to the database.
     * @return The new connection to the database.
     */
    abstract JrConnection connectDatabase() throws ULjException;


    /**
     * Virtual function to create a new persistence object.    
     * @throws ULjException An error occurred while creating the new persistence object.
     * @return A new persistence object of the appropriate kind.
     */
    abstract DbPersistence createNewPersistence() throws ULjException;

    /**
     * Verifies that the current connections counter value is zero.
     * @throws ULjException There are connections open for this database.
     */
    final void verifyNoConnection() throws ULjException {
        if ( _num_connections != 0 )
            JrException.throwException( -1276 );
    }

    /**
     * Increases the current connection counter variable to notify that a new DB connection has been established.
     */
    final void incrementConnections() {
        _num_connections++;
    }

    /**
     * Decreases the current connection counter variable to notify that a DB connection has been destroyed.
     */
    final void decrementConnections() {
        _num_connections--;
    }

    final String getPassword() {
        return _passwd;
    }

    /** 
     * Sets the location of the database store. 
     * @throws ULjException The function was called on connections to an existing database.
     */
    public final Configuration setDatabaseName( String /* const */ db_name ) throws ULjException {
        verifyNoConnection();
        _db_name = db_name;
        return this;
    }

    /** 
     * Gets the name of the database store. 
     */
    public final String getDatabaseName() {
        return _db_name;
    }

    /** 
     * Sets the page size. 
     * @throws ULjException The function was called on connections to an existing database or
     * an incorrect page size was given.
     * <BR>The valid range is 256 to 16384.
     */
    public final Configuration setPageSize( int page_size ) throws ULjException {
        verifyNoConnection();
        if( page_size < 256 
            || page_size > 16384 ) {
            JrException.throwException( -644, page_size );
        }
        _page_size = page_size;
        return this;
    }

    /** 
     * Gets the page size. 
     */
    public final int getPageSize() {
        return _page_size;
    }


    /** 
     * Sets the database password.
     * @throws ULjException The function was called on connections to an existing database.
     */
    public final Configuration setPassword( String /* const */ password ) throws ULjException { 
        verifyNoConnection();
        Utility.verifyParameterNotNullOrEmpty( 1, password );
        _passwd = password;
        return this;
    }

    protected String _passwd;
    private String _db_name; 
    int _page_size; 
    protected int _num_connections = 0;
};
