/*
 * Deletes each row that a table scan with its filter yields. The constructor wraps the table and
 * filter in a DfoSubQuery as the select root, with no column or value lists. execute prepares the
 * subquery and deletes the current row through the source table usage for every fetch that returns
 * 0. It counts the deletions in _update_count and completes the subquery even on error.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class PrepStmtDelete extends PrepStmtChanger {

    PrepStmtDelete(
        JrConnection conn, Lexer lexer, DfoFilter filter, DfoTableScan table )
        throws ULjException
    {
        super( conn, lexer, null, null, null,
               new DfoSubQuery(table, filter), (byte) 5 );
    }


    // PrepStmtBase methods //////////////////////////////////////////////

    public final boolean execute() throws ULjException
    {
        synchronized( DbMgr._databases ){

            _select_root.prepare( this, (byte) 1 );
            try {
                _update_count = 0;
                JrTableUsage tuo = findSourceTableUsage();
                
                while( 0 == _select_root.fetch( this, (byte) 1 ) ){
                    tuo.delete();
                    _update_count++;
                }
            } finally {
                _select_root.complete(this);
            }
            
        }

        return true;
    }

}
