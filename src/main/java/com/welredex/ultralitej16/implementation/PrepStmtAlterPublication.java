/*
 * Prepares and runs an ALTER PUBLICATION statement. The constructor takes the publication name and
 * alteration clause from the parse results. execute resolves the publication id and hands this
 * statement to the clause, which can call back into getTableId, articleExists and getPredicateSql.
 * All of this runs under the global database lock, with schema changing switched on around the
 * clause and a commit only when the clause succeeds.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ULjException;

class PrepStmtAlterPublication extends PrepStmtQuery {

    private  String _name;
    private  AlterPubClause _alt_clause;

    PrepStmtAlterPublication(JrConnection conn, Lexer lexer, ParseResult name,
                    ParseResult alt_clause) {
        super(conn, lexer, null, STMT_ALTER_PUBL);
        _name = lexer.getString(name);
        _alt_clause = alt_clause.getAlterPubClause();
    }

    /**
     * Counts the sysarticles rows for this publication and table id pair with inline SQL, and
     * returns false only when that count is 0. The statement is closed in finally even when the
     * query throws.
     */
    boolean articleExists(int pub_id, int table_id) throws ULjException {
        boolean result = true;
        PreparedStatement st = null;
        try {
            st = _conn.prepareStatement(
                            "SELECT COUNT(*) FROM sysarticles " +
                            "WHERE publication_id = " + pub_id +
                            " AND table_id = " + table_id);

            ResultSet rs = st.executeQuery();
            // COUNT(*) without GROUP BY yields exactly one row, so a single next() positions on
            // it.
            rs.next();
            if (0 == rs.getInt(1)) {
                result = false;
            }
        } finally {
            if (st != null) {
                st.close();
            }
        }
        return result;
    }

    AlterPubClause getAlterPubClause() {
        return _alt_clause;
    }

    /**
     * Returns the article's predicate as a quoted SQL literal, or the bare text NULL when the
     * article has none. For example, a = 'x' becomes 'a = ''x'''. setEndOfPredicate is called on
     * the lexer before the predicate text is read.
     */
    String getPredicateSql(Article art) {
        String predicate_sql_txt = "NULL";
        art.setEndOfPredicate(_lexer);
        String pred_txt = art.getPredicate(_lexer);
        if (null != pred_txt) {
            predicate_sql_txt = "'" + escapeQuotes(pred_txt) + "'";
        }
        return predicate_sql_txt;
    }

    // Doubles single quotes so the text can be embedded in a SQL string literal.
    private static String escapeQuotes(String txt) {
        StringBuffer buff = new StringBuffer(txt.length());
        for (int i = 0; i < txt.length(); i++) {
            char ch = txt.charAt(i);
            if (ch == '\'') {
                buff.append('\'');
            }
            buff.append(ch);
        }
        return buff.toString();
    }

    /**
     * Resolves the article's table name to a table id and checks article presence against
     * one_should_exist. It throws -141 when an expected article is absent and -822 when an
     * unexpected one is present.
     */
    int getTableId(Article art, int pub_id, boolean one_should_exist) throws ULjException {
        JrDatabase db = _conn.getDatabase();
        db.verifyNoSync();
        // convert table name to a table id
        String table_name = art.getTable();
        int table_id = db.findTableRequired(table_name).getTableId();

        boolean does_article_exist = articleExists(pub_id, table_id);
        if (one_should_exist) {
            if (!does_article_exist) {
                JrException.throwException(-141, table_name);
            }
        } else {
            if (does_article_exist) {
                JrException.throwException(-822, table_name);
            }
        }

        return table_id;
    }

    /**
     * Returns true only when the clause and commit complete; any exception from them propagates
     * after schema changing is turned off.
     */
    public boolean execute() throws ULjException {
        boolean retval;
        synchronized (DbMgr._databases) {
            JrDatabase db = _conn.getDatabase();
            JrPublicationSet pubs = db.getPublications();
            // Force reload of the publication information
            pubs.unload();
            int pub_id = JrPublicationSet.getPubIdRequired(_conn, _name);
            _conn.setSchemaChangingOn();
            try {
                _alt_clause.execute(this, pub_id);
                _conn.commit();
            } finally {
                retval = true;
                _conn.setSchemaChangingOff();    // turn off to ensure that it happens even if there is an error
            }
        }
        return retval;
    }

    public boolean hasResultSet() throws ULjException {
        verifyUsable();
        return false;   
    }

}
