package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

//
// An article: a table name with an optional predicate.
//

class Article
{
    private ExprName        _table_name;
    private Expr            _predicate;
    private int                _pred_start;
    private int                _pred_end;
    
    Article
    (
     Lexer        lexer,
     ParseResult  name_node,
     ParseResult  start_pred,
     ParseResult  pred
    )
    {
        _table_name = new ExprName( lexer, name_node );
    
        if ( pred != null )
            {
                _predicate = pred.getExpr();
                _pred_start = start_pred.getTokenOffset() + "WHERE".length();
            }
    }

    //
    // Method to pull the predicate text out of the entire query text.
    //
    String
    getPredicate( Lexer lex )
    {
        String         query;
        int            start;
        int            finish;

        if ( ( finish = _pred_end ) == 0 )
            { return null; }
        query = lex.getSql();
        start = _pred_start;

        while ( Lexer.isSpace( query.charAt( start ) ) ) { ++start; }
                
        // Before the close paren

        while ( Lexer.isSpace( query.charAt( --finish ) ) ) { ; }

        return query.substring( start, finish + 1 );
    }


    /**
     * Method to retrieve the predicate expression (no tokenized form).
     */
    Expr
    getPredicateExpr()
    {
        return _predicate;
    }
    
    
    /**
     * Method to return the name of the table that this Article is on.
     */
    String
    getTable()
    {
        return _table_name.getName();
    }

    
    /**
     * Determine if this article references a specified table.
     *
     * @param vtr    The validator holding the table of interest.   
     */
    boolean
    referencesTable( ValidatorForTableRefs vtr )
        throws ULjException
    {
        boolean   references = false;

        if ( ( vtr.getTable().matchesName( _table_name.getName() ) ) )
            { references = true; }
        else
            {
                // Go through the predicate to see if the table is referenced in it.
                vtr.visitAll( _predicate );
            }

        return references;
    }
    
    
    /**
     * Mark the end of the predicate.
     *
     * @param pr  The token that starts right after the predicate.
     */
    void
    setEndOfPredicate( ParseResult pr )
    {
        // We only care about predicates that actually exist.
        if ( _predicate != null )
            { _pred_end = pr.getTokenOffset(); }
    }

    //
    // We've found a semi-colon or end of string;
    // call this to set the end of the predicate.
    //
    void
    setEndOfPredicate( Lexer lex )
    {
        // We only care about predicates that actually exist.
        if ( _predicate != null )
            { _pred_end = lex.getSql().length(); }
    }
}
