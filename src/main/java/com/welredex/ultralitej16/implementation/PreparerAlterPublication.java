package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

final class PreparerAlterPublication extends PreparerQuery {
    
    public PreparerAlterPublication(JrConnection uconn, Lexer lexer, ParseResult resultArticles, ParseResult alterPublicationClause) throws ULjException {
	super(new PrepStmtAlterPublication(uconn,lexer,resultArticles,alterPublicationClause));
    }

    void checkSemantics() throws ULjException {
	
	((PrepStmtAlterPublication)_prep_stmt).getAlterPubClause().checkSemantics(this);
    }
    
    void optimize() throws ULjException { 
	// No optimization is done on Prepare Statements that perform
	// DDL statements, so this method simply exits

    }
    
    PreparedStatement generate() throws ULjException {
	return _prep_stmt;
    }
}
