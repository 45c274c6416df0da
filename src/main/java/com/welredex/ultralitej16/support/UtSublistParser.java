/*
 * Splits a string into the text before its first bracketed group and the text inside that group,
 * counting nesting so a group such as "(a(b)c)" is taken whole. Only the kind of bracket that
 * opened the group is counted; other brackets inside it are treated as plain characters. The
 * constructor sets the bracket pairs, detachSublist scans from the inherited position _nextPos,
 * and the two getters then return its results.
 */
package com.welredex.ultralitej16.support;

/**
Class that parses a string to:
<ul>
<li>Look for a parenthesized expression within a string.
<li>If the expression (sublist) is found, return the sublist
and the part of the original string that preceded the sublist.
</ul>
*/

public class UtSublistParser
    extends UtParser
{
    //////////////////////////////////////////////////////////////////
    //
    // Instance Data Members
    //
    //////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////
    // Private data members

    private String _sublistBase;
    private String _sublist;

    //////////////////////////////////////////////////////////////////
    //
    // Constructor
    //
    //////////////////////////////////////////////////////////////////

    public UtSublistParser( String source ) // Constructor
    {
        super( source );
        _source = source;
        // The two strings are matched by position: index 0 pairs '(' with ')', index 1 pairs '{'
        // with '}'.
        open_parens = "({";
        close_parens = ")}";
    }

    //////////////////////////////////////////////////////////////////
    //
    // Public Methods
    //
    //////////////////////////////////////////////////////////////////

    /**
    Parse the member "_source" to look for an expression surrounded
    by "(" and ")" or "{" and "}". If found, then do the following:
    <ul>
    <li>Pull the expression between the brackets from "_source" and place
    in the member "_sublist".
    <li>Place everything from the start of "_source" to the opening bracket
    in "_sublistBase".
    <li>Return 0.
    </ul>
    <p>If no expression is found, then place the entire string "_source"
    into "_sublistBase" and return 0.
    <p>If an opening bracket is never closed, then set both "_sublistBase"
    and "_sublist" to null and return 1.
    @return 1 if an opening bracket is not closed, 0 otherwise.
    */
    public int detachSublist()
    {
        char ch;
        // Negative while outside a group; once a group opens it holds the index of its bracket
        // pair.
        int paren_subscript = -1;
        int start_pos = -1;
        int end_pos = -1;
        int paren_depth = 0;

        // Defaults kept when no opening bracket is met: the whole string as base and no sublist.
        _sublistBase = _source;
        _sublist = null;
        for( ;; ) {
            if( paren_subscript >= 0 ) {
                if( atEOS() ) { // End of string
                    // E.g. "f(a" reaches the end at depth 1, so both results become null.
                    _sublistBase = _sublist = null;
                    return 1;
                } else if( _source.charAt(_nextPos) ==
                    open_parens.charAt(paren_subscript) )
                {
                    ++paren_depth;
                } else if( (_source.charAt(_nextPos) ==
                    close_parens.charAt(paren_subscript)) &&
                    (--paren_depth == 0) )
                {
                    end_pos = _nextPos;
                    _sublist = _source.substring(start_pos,end_pos);
                    // Leaves _nextPos on the closing bracket; _nextPos is not reset at the start,
                    // so a later call scans on from here.
                    break;
                }
            } else {
                if( atEOS() ) {
                    break;
                }
                ch = _source.charAt(_nextPos);
                // The result is used as the index into both bracket strings, and a negative value
                // means no opener.
                paren_subscript = findChar( ch, open_parens );
                if( paren_subscript >= 0 ) {
                    paren_depth = 1;
                    _sublistBase = _source.substring(0,_nextPos);
                    // The start skips past the opener, and continue avoids a second advance at the
                    // loop's end.
                    start_pos = ++_nextPos;
                    continue;
                }
            } // end of if
            ++_nextPos;
        } // end of "for" loop
        if( _sublistBase == null ) {
            _sublistBase = _source;
        }
        return 0;
    }

    //////////////////////////////////////////////////////////////////
    //
    // Accessor Methods
    //
    //////////////////////////////////////////////////////////////////

    //////////////////////////////////////////////////////////////////
    // Methods related to _sublist

    public String getSublistBase()
        { return _sublistBase; }
    public String getSublist()
        { return _sublist; }
}
