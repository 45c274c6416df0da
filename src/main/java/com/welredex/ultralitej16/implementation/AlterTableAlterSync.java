/*
 * Changes a table's synchronization setting through a ConstraintSync. execute checks the
 * constraint and applies it to the table in memory; when the constraint reports that the flags
 * should be stored, it writes the table's flags to systable. A failure restores the in-memory
 * flags and rethrows, and the return value tells whether the flags were written.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.TableSchema;
import com.welredex.ultralitej16.ULjException;

final class AlterTableAlterSync extends AlterTableBase {
    private ConstraintSync _constraint;

//
// Constructor
//
    AlterTableAlterSync(JrConnection conn,
                    Lexer lex, ParseResult selector ) {
        super(conn,lex);

        _constraint =
                (ConstraintSync)
                selector.getCreateElements().elementAt(0);
    }

//
// Method used to do the actual alteration
//
    boolean execute() throws ULjException {
        JrDatabase database = _conn.getDatabase();
        JrTable table = database.findTableRequired(_table_name);

        _constraint.checkSemantics(_conn, table);

        // Saved so the catch block can undo flag changes made by the constraint.
        short oldflags = table._flags;
        boolean set_download_flag = false;

        try {
            set_download_flag = _constraint.execute(_conn, table, true);

            //
            // update the flags on the systable, keeping only the top three bits:
            //
            if (set_download_flag) {
                // ~0x1fff clears bits 0 to 12 and keeps bits 13 to 15 (download-only, no-sync,
                // system): flags 0x6005, for example, are stored as 0x6000, that is 24576.
                String sql = "UPDATE " + TableSchema.SYS_TABLES +
                             " SET table_flags = " + (table._flags & ~0x1fff)
                             + " WHERE " + "table_id" + " = " + table.getTableId();
                _conn.executeSql(sql);
            }
        } catch (ULjException e) {
            // Undo changes to the flags bits for the table:
            table._flags = oldflags;
            throw e;
        }

        return(set_download_flag);
    }
}
