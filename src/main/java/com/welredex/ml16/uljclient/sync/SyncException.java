/*
 * IOException family for sync failures. It can have no message, a given message, or a cause whose
 * message it copies, and two constructors format "bad state" messages from integer states.
 */
package com.welredex.ml16.uljclient.sync;

import java.io.IOException;

public class SyncException extends IOException {
    public SyncException()    {};

    public SyncException( Throwable cause ) {
        // A null cause gives an empty message instead of failing on `getMessage()`.
        super( cause != null ? cause.getMessage() : "" );
        _cause = cause;
    }

    public SyncException( String msg ) { super( msg );}

    /**
     * For example, `SyncException(3, 5)` produces "Bad state: expected 5 not 3".
     */
    public SyncException( int state, int expected )
    {
        // Not in the expected state.
        super( "Bad state: expected "+ expected +
                    " not " + state );
    }

    /**
     * For example, `SyncException(9, 2, 6)` produces "Bad state: expected between 2 and 6, not 9".
     */
    public SyncException( int state, int expNotLessThan, int expNotMoreThan )
    {
        super( "Bad state: expected between "+ expNotLessThan +
                    " and " + expNotMoreThan + ", not " + state );
    }

    @Override
    public Throwable getCause() { return _cause == this ? null : _cause; }

    private Throwable _cause;
}
