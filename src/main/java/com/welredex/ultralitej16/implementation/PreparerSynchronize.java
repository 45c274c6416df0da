/*
 * Wraps a new PrepStmtSynchronize, built from the connection, lexer and the two names, in the
 * Preparer base.
 */
package com.welredex.ultralitej16.implementation;

final class PreparerSynchronize extends Preparer {

	PreparerSynchronize( JrConnection conn, Lexer lexer,
                         String synchName, String otherName )
	{
		super( new PrepStmtSynchronize( conn, lexer, synchName, otherName ) );
	}

}
