/*
 * Runs an ALTER TABLE under the global database lock. It first checks that nothing is uncommitted,
 * no sync is running, and the table has no open transactions or cursors. It then applies the
 * alteration with schema changing on and commits internally.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class PrepStmtAlterTable extends PrepStmtBase {

    AlterTableBase _at;

    PrepStmtAlterTable(JrConnection conn, Lexer lxr, AlterTableBase at)
                    throws ULjException {
        super(conn, lxr, STMT_ALTER_TABLE);
        _at = at;
    }

    public final boolean execute() throws ULjException {
        synchronized (DbMgr._databases) {
            try {
                // Cannot alter tables when anything is uncommitted.
                _conn.checkAllCommitted(null);
                JrDatabase db = _conn.getDatabase();
                db.verifyNoSync();
                _at.verifyTableNoTransactions();
                _at.verifyTableNoCursors();
                _at.checkAlterationTable(this);
                _conn.setSchemaChangingOn();
                try {
                    _at.execute();
                    _conn.commitInternal();
                }
                finally {
                    // Placed in finally so schema changing mode is off before the catch below
                    // rolls back.
                    _conn.setSchemaChangingOff();
                }
            } catch (ULjException e) {
                _conn.rollback();
                throw e; // rethrow the original exception
            }
        }
        return true;
    }

}
