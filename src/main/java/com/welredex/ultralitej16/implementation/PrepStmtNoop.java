/*
 * A statement whose execute does nothing and returns true without checking whether the statement
 * is usable.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PrepStmtNoop extends PrepStmtBase {

    PrepStmtNoop( JrConnection conn, Lexer lexer ) throws ULjException {

        super( conn, lexer, (byte) 22 );
    }

    /**
     * Do nothing!
     */
    public final boolean execute() throws ULjException {

        return true;
    }

}
