package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.SyncParms;
import com.welredex.ultralitej16.ULjException;

class PrepStmtSynchronize extends PrepStmtBase
{
     // The profile to synchronize.
    private String _profileName; 
    
    // The optional merge value
    private String _mergeValue;
    
    // Sync Profile Constructor
    public PrepStmtSynchronize( JrConnection conn, Lexer lexer, final String profileName, final String mergeValue )
    {
        super( conn, lexer, (byte) 18 );
	_profileName = profileName;
	_mergeValue = mergeValue;
    }
    
    // Prime the statement for execution. This implementation of this method for statements returns true to indicate that a result set is available
    @Override
    public final boolean execute() throws ULjException
    {
        verifyUsable();
        
        final SyncParms       sync_parms = JrSyncProfile.getSyncParms( _conn, _profileName, _mergeValue );

        _conn.setSyncResult( sync_parms.getSyncResult() );
        _conn.synchronize( sync_parms );
            
        return true;
    }
}
