/*
 * Builds a Preparer around a PrepStmtSyncProfile statement, through one of two constructors that
 * take different argument sets.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PreparerSyncProfile extends Preparer {

    public
    PreparerSyncProfile(JrConnection connection, Lexer lexer, String url, String dbName, byte dbType, int synchPrepare)
        throws ULjException
    {
	// Only a synchPrepare value of exactly 1 becomes true; any other value, such as 0 or 2, is
	// passed as false.
	super( new PrepStmtSyncProfile( connection, lexer, url, dbName, dbType, synchPrepare == 1 ) );
    }

    public
    PreparerSyncProfile
        (
         JrConnection    connection,
         Lexer           lexer,
         String          dbName,
         String          profile,
         byte            dbType,
         byte            synchActivate
        )
        throws ULjException
    {
	// Unlike the first constructor, the profile name and the synchActivate byte are passed on
	// unchanged.
	super( new PrepStmtSyncProfile( connection, lexer, dbName, profile, dbType, synchActivate ) );
    }
    
}
