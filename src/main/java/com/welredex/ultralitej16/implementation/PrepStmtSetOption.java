/*
 * Applies one option name and value, parsed from a statement, to the owning connection. The
 * constructor takes the name from the first fragment's name expression and the value from the
 * second fragment's constant. execute passes both to the connection under the database-wide lock
 * and reports that no result set exists.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PrepStmtSetOption extends PrepStmtBase
{
    // The option name and value.
    private String _option_name;
    private String _option_value;
    
    // Constructor only.
    PrepStmtSetOption( JrConnection conn, Lexer lexer, ParseResult first_fragment, ParseResult second_fragment ) throws ULjException
    {
        super(conn, lexer, (byte) 3);
        
        _option_name = ((ExprName)first_fragment.getExpr()).getName();

        JrValue final_value = ((ExprConstant)second_fragment.getExpr()).getValue();
        // A null constant leaves _option_value null, and setOption then receives null as the
        // value.
        if ( final_value != null ) {
        	_option_value = final_value.getStringInternal();
        }
    }
    
    // Prime the statement for execution.
    @Override
    public  final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases ) {
            verifyUsable();
            _conn.setOption( _option_name, _option_value );
        }
        return false;
    }
    
}
