package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * Simple statements like COMMIT, ROLLBACK, etc.
 */
final class PrepStmtSimple extends PrepStmtBase
{
    // Constructor.
    PrepStmtSimple( JrConnection conn, Lexer lexer, byte type )
    {
        super( conn, lexer, type );
    }
    
    // Print the plan.
    @Override
    void createPlan( StringBuffer plan ) { ; }
    
    // Prime the statement for execution. This implementation of this method for simple commands executes the command
    // and returns false to indicate that a result set is not available
    @Override
    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases ) {
            verifyUsable();

            switch( _stmt_code )
            {
                case 0: // COMMIT
                    _conn.commitInternal();
                    break;
                    
                case 2: // ROLLBACK
                    _conn.rollback();
                    break;
                    
                case 6:
                    _conn.startSynchronizationDelete();
                    break;
                    
                case 7:
                    _conn.stopSynchronizationDelete();
                    break;
            }
        }

        return false;
    }
    
}
