/*
 * Handles the DELETE TABLE clause of ALTER PUBLICATION by removing the article row that links the
 * named table to the publication. The table name is read from the lexer at construction, and
 * execute looks the table up with findTableRequired and deletes by publication id and table id. It
 * keeps the base class's empty checkSemantics.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.TableSchema;
import com.welredex.ultralitej16.ULjException;

// ALTER PUBLICATION pub_name DELETE TABLE <table-name>
class AlterPubDeleteTable extends AlterPubClause {
    private String _old_name;

    AlterPubDeleteTable(Lexer lex, ParseResult selector) {
        _old_name = lex.getString(selector);
    }

    // Delete the given table definition from the given publication.
    void execute( PrepStmtAlterPublication prep, int pub_id ) throws ULjException {
        // find the table_id of the table to remove
        JrConnection conn = prep.getConnection();
        JrDatabase d = conn.getDatabase();
        JrTable t = d.findTableRequired( _old_name );
        int table_id = t.getTableId();
        // A table that exists but is not in the publication matches no row, so nothing is deleted.
        conn.executeSql( "DELETE " +
                         "FROM " + TableSchema.SYS_ARTICLES + " " +
                         "WHERE " + "publication_id" + " = " + pub_id + " " +
                         "AND " + "table_id" + " = " + table_id );
    }
}
