/*
 * Handles the ALTER TABLE clause of ALTER PUBLICATION by replacing the predicate of an existing
 * article row. Like the ADD TABLE clause it keeps the first parsed Article and checks its
 * predicate, but execute passes true instead of false to getTableId and issues an UPDATE keyed on
 * the publication id and table id.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.TableSchema;
import com.welredex.ultralitej16.ULjException;

// ALTER PUBLICATION pub_name ALTER TABLE...
class AlterPubAlterTable extends AlterPubClause {
    private Article _new_article;

    AlterPubAlterTable(ParseResult selector) {
        _new_article = (Article)selector.getArray().first();
    }

    void checkSemantics(PreparerAlterPublication prep) throws ULjException {
        prep.semanticallyCheckPublicationPredicate( _new_article );
    }

    // Change the given publication to use the given table definition.
    void execute( PrepStmtAlterPublication prep, int pub_id ) throws ULjException {
        int table_id = prep.getTableId( _new_article, pub_id, true );

        String predicate = prep.getPredicateSql( _new_article );
        JrConnection conn = prep.getConnection();
        // Only the predicate column changes; if no article row matches the pair of ids, the UPDATE
        // changes nothing and no error is raised here.
        conn.executeSql( "UPDATE " + TableSchema.SYS_ARTICLES +
                         " SET " + "predicate" + " = " + predicate +
                         " WHERE " + "publication_id" + " = " + pub_id +
                         " AND " + "table_id" + " = " + table_id );
    }
}
