/*
 * Builds a PrepStmtUpdate from the assignments and filter over a table scan made from two parse
 * results, and hands it to PreparerChanger.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PreparerUpdate extends PreparerChanger {

	PreparerUpdate( JrConnection conn, Lexer lexer,
                    ParseResult pr1, ParseResult pr2,
                    ExprList assignments, DfoFilter filter )
        throws ULjException
	{
		super( new PrepStmtUpdate( conn, lexer, assignments,
                  filter, new DfoTableScan( lexer, pr1, pr2 ) ) );
	}

}
