/*
 * Builds a PrepStmtTruncate over a table scan of the single parsed table and hands it to
 * PreparerChanger.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PreparerTruncate extends PreparerChanger {

	PreparerTruncate( JrConnection conn, Lexer lexer, ParseResult pr )
        throws ULjException
	{
		super( new PrepStmtTruncate( conn, lexer,
                     new DfoTableScan( lexer, pr ) ) );
	}

}
