package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

final class PreparerCreatePublication extends PreparerQuery {

    PreparerCreatePublication(JrConnection uconn, Lexer lexer, ParseResult result0,ParseResult result1,ParseResult result2,int optautoSync)
    {
	super(new PrepStmtCreatePublication(uconn,lexer,result0,result1,result2,optautoSync==1));
    }

    // Set the end of predicate of the first article and append it to the article list.
    static JrArray prependArticle(ParseResult result0,ParseResult result1,ParseResult publication) {
	JrArray list = publication.getArray();
	Article article = (Article)result0.getArray().first();
	article.setEndOfPredicate(result1);
	list.append(article);
	return list;
    }

    void checkSemantics() throws ULjException {
	// check the predicate of each article
	PrepStmtCreatePublication prepxx = (PrepStmtCreatePublication)_prep_stmt;
	JrArray article_list = prepxx.getArticles();
	int count = article_list.count();
	for( int index = 0; index < count; ++index ) {
	    Article article = (Article)article_list.elementAt(index);
	    semanticallyCheckPublicationPredicate(article);
	}
    }

    void optimize() throws ULjException { 
	// No optimization is done on Prepare Statements that perform
	// DDL statements, so this method simply exits

    }
    
    PreparedStatement generate() throws ULjException {
	return _prep_stmt;
    }
}
