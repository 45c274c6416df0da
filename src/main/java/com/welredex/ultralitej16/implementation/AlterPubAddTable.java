/*
 * Handles the ADD TABLE clause of ALTER PUBLICATION by inserting one row into the articles catalog
 * table. The constructor keeps the first Article of the parsed selector, checkSemantics has the
 * preparer validate its predicate, and execute resolves the table id for the given publication,
 * renders the predicate as SQL and runs the INSERT on the prepared statement's connection.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.TableSchema;
import com.welredex.ultralitej16.ULjException;

// ALTER PUBLICATION pub_name ADD TABLE ...
class AlterPubAddTable extends AlterPubClause {
    /**
     * Holds only the first element of the parsed article array.
     */
    private Article _new_article;

    AlterPubAddTable(ParseResult selector) {
        _new_article = (Article)selector.getArray().first();
    }

    void checkSemantics(PreparerAlterPublication prep) throws ULjException {
        prep.semanticallyCheckPublicationPredicate( _new_article );
    }

    // Add the given table definition to the given publication.
    void execute(PrepStmtAlterPublication prep, int pub_id) throws ULjException {
        int table_id = prep.getTableId( _new_article, pub_id, false );

        String predicate = prep.getPredicateSql( _new_article );

        JrConnection conn = prep.getConnection();
        // The predicate text from getPredicateSql goes into the VALUES list unquoted, so it must
        // already be SQL for that column; pub_id and table_id are ints and need no quoting.
        conn.executeSql( "INSERT INTO " + TableSchema.SYS_ARTICLES +
                         "( " +
                         "publication_id" + ", " +
                         "table_id" + ", " +
                         "predicate" +
                         " )" +
                         " VALUES" +
                         "( " + pub_id + ", " + table_id + ", " + predicate + ")" );
    }
}
