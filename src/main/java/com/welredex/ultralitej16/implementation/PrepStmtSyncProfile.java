/*
 * Runs statements that create, create-or-replace, drop or alter a named sync profile through
 * JrSyncProfile, with the branch chosen by the statement code. The first constructor takes the
 * code from its caller and keeps the flag that only the drop branch reads. The second constructor
 * always sets code 16 and records whether the alter replaces or merges. execute runs the branch
 * under the database-wide lock, between turning the connection's schema-changing mode on and off.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PrepStmtSyncProfile extends PrepStmtBase
{
    static final byte ALTER_REPLACE = 0;
    static final byte ALTER_MERGE = 1;

     // The names of the profile and the merge value.
    private String _profileName;
    private String _profileValue;
    
    private boolean _ifNotExists;
    
     // Type of alter.
    private byte _alterType;
    
    // Sync Profile Constructor
    public PrepStmtSyncProfile(JrConnection conn, Lexer lexer, String profileName, String profileValue, byte type, boolean ifNotExists) throws ULjException
    {
        super( conn, lexer, type );
        _profileName = profileName;
        _profileValue =  profileValue;
        _ifNotExists = ifNotExists;
    }
    
    // Alter Sync Profile Constructor
    public PrepStmtSyncProfile(JrConnection conn, Lexer lexer, String profileName, String profileValue, byte type, byte alterType) throws ULjException
    {
        // Code 16 sends execute to the alter branch, whatever the type argument holds.
        super( conn, lexer, (byte) 16 );
        _profileName = profileName;
        _profileValue =  profileValue;
        _alterType = alterType;
        _ifNotExists = false;
    }
    
    // Prime the statement for execution. This implementation of this method for statements returns true to indicate that a result set is available
    @Override
    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases ) {
            verifyUsable();
            
            _conn.setSchemaChangingOn();
            
            try {
                switch( _stmt_code )
                {
                    case 15: // create sync profile
                        JrSyncProfile.addSyncProfile(_conn, _profileName, _profileValue ) ;
                        break;
                    case 23: // create or replace sync profile
                        // Tries a plain add first and falls back to replacing the profile only on
                        // error code -1223; any other error is rethrown unchanged.
                        try{
                            JrSyncProfile.addSyncProfile( _conn, _profileName, _profileValue );
                        } catch( ULjException ule )
                        {
                            if ( ule.getErrorCode() == -1223 )
                                JrSyncProfile.alterSyncProfileReplace( _conn, _profileName, _profileValue );
                            else
                                throw ule;
                        }
                        break;
                    case 17: // drop sync profile
                        JrSyncProfile.dropSyncProfile(_conn, _profileName, _ifNotExists );
                        break;
                    case 16: // alter sync profile
                        // An _alterType that matches neither constant changes nothing.
                        if( _alterType == ALTER_REPLACE )
                            JrSyncProfile.alterSyncProfileReplace( _conn, _profileName, _profileValue );
                        else if( _alterType == ALTER_MERGE )
                            JrSyncProfile.alterSyncProfileMerge( _conn, _profileName, _profileValue );
                        break;
                }
            } finally {
               // Runs on both success and failure, so the schema-changing mode is turned off even
               // when a branch throws.
               _conn.setSchemaChangingOff();
            }
        }
        // Returns true for every code, including a code that matches no case and does nothing.
        return true;
    }
}
