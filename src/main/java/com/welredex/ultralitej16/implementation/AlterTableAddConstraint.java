/*
 * Adds a table constraint in place, without copying the table: execute finds the table, lets the
 * constraint check itself against it, rejects primary keys with -112 and then has the constraint
 * apply itself with the flag true.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class AlterTableAddConstraint extends AlterTableBase {
    private TableConstraint _constraint;

//
// Constructor
//
    public AlterTableAddConstraint(JrConnection conn,
                    Lexer lex, ParseResult selector ) {
        super(conn, lex);

        // The constraint is the first create element of the parsed selector.
        _constraint =
            (TableConstraint)
            selector.getCreateElements().elementAt(0);
    }
//
// Method used to do the actual alteration
//
    boolean execute() throws ULjException {
        JrDatabase database = _conn.getDatabase();
        JrTable table = database.findTableRequired(_table_name);

        _constraint.checkSemantics(_conn, table);
        if (_constraint.isPrimaryKey()) {
            JrException.throwException(-112,
                _constraint.getName(),_table_name);
        }

        // Runs only after both checks have passed, so a rejected primary key leaves the table
        // unchanged.
        _constraint.execute(_conn, table, true);

        return(true);
    }
}
