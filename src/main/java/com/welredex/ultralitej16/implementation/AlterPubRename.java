/*
 * Handles renaming a publication: the new name is read from the lexer at construction, and execute
 * writes it into the publication's catalog row. Before writing, execute refuses a name that a
 * publication already has.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.TableSchema;
import com.welredex.ultralitej16.ULjException;

// ALTER PUBLICATION pub_name to new_pub_name

class AlterPubRename extends AlterPubClause {
    private String _new_name;
    
    AlterPubRename(Lexer lex, ParseResult selector) {
        _new_name = lex.getString(selector);
    }

    // Change the name of the publication.
    void execute( PrepStmtAlterPublication prep, int pub_id ) throws ULjException {
        JrConnection conn = prep.getConnection();
        // getPubId returns -1 when no publication has the name; any other id raises -110 before
        // anything is written, including when the new name equals the current one.
        if( JrPublicationSet.getPubId( conn, _new_name ) != -1 ) {
            JrException.throwException(-110, _new_name);
        }
        // quotes in the name are doubled so the string literal stays intact
        conn.executeSql( "UPDATE " + TableSchema.SYS_PUBLICATIONS +
                         " SET " + "publication_name" + " = '" + _new_name.replace("'", "''") + '\'' +
                         " WHERE " + "publication_id" + " = " + pub_id );
    }
}
