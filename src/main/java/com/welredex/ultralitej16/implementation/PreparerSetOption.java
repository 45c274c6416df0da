/*
 * Wraps the parsed user id and option description in a PrepStmtSetOption; the base class's empty
 * semantic check applies.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PreparerSetOption extends Preparer {

    PreparerSetOption(JrConnection conn,Lexer lexer,ParseResult optionUserId,	ParseResult setOptionDesc) throws ULjException
    {
	super( new PrepStmtSetOption(conn,lexer,optionUserId,setOptionDesc) );
    }

}
