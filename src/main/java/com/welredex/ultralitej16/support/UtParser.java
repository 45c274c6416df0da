package com.welredex.ultralitej16.support;

/**
 * This class provides basic name parsing routines to subclasses such as
 * {@link UtOptionListParser}.
 * 
 * 
 */
public class UtParser {

    //~ Constructors 

    /**
     * Creates a new Parser.
     * 
     * @param source
     * @param skip_preceding
     * @param skip_following
     * @param terminators
     * @param open_quotes
     * @param close_quotes
     */
    public UtParser(String source,
        String skip_preceding,
        String skip_following,
        String terminators,
        String open_quotes,
        String close_quotes) {
        _source = source;
        _len = _source != null ? _source.length() : 0;
        _nextPos = 0;

        this.skip_preceding = skip_preceding;
        this.skip_following = skip_following;
        this.terminators = terminators;
        this.open_quotes = open_quotes;
        this.close_quotes = close_quotes;
        this.open_parens = ""; //$NON-NLS-1$
        this.close_parens = ""; //$NON-NLS-1$
    }

    /** For subclasses that control how the string is set */
    protected UtParser(String source) {
        _source = source;
        _len = _source != null ? _source.length() : 0;
        _nextPos = 0;
    }

    //~ Methods 

    /**
     * Return true if we are at the end of the string we are parsing.
     * 
     * @return <code>true</code> if at end of string.
     */
    protected boolean atEOS() {
        return _nextPos >= _len;
    }

    /**
     * Is the specified character in the specified set of characters?
     * 
     * @param c
     *            the character to test
     * @param chars
     *            the set of characters
     * @return <code>true</code> if the character is in the set
     */
    private static boolean isChar(int c, String chars) {
        return chars.indexOf(c) != -1;
    }

    /**
     * Find the index of c in chars.
     * 
     * @param c
     * @param chars
     * @return the index of c, or -1 if not found
     */
    protected static int findChar(int c, String chars) {
        return chars.indexOf(c);
    }

    /**
     * Skip to the indicated character or until EOS.
     * 
     * @param c
     *            The character to skip to.
     */
    private void skipToChar(int c) {
        while (!atEOS() && _source.charAt(_nextPos) != c) {
            _nextPos++;
        }
    }

    /**
     * Skips the next group of characters which are defined in the specified
     * string.
     * 
     * @param chars
     *            The set of characters to skip.
     */
    private void skipChars(String chars) {
        while (!atEOS() && isChar(_source.charAt(_nextPos), chars)) {
            _nextPos++;
        }
    }

    /** Constant returned from parseNextToken for success. */
    public final static int STRING_PARSE_SUCCESS = 0;

    /** Constant returned from parseNextToken for an unbalanced parenthesis. */
    public final static int STRING_PARSE_UNMATCHED_QUOTE = 1;

    /** Constant returned from parseNextToken when at the end of the string. */
    public final static int STRING_PARSE_AT_EOS = 2;

    /**
     * Constant returned from parseNextToken when only a name and no value was
     * found for a name/value pair.
     */
    public final static int STRING_PARSE_NAME_ONLY = 3;

    /**
     * After an unbalanced parenthesis error, the unmatched text is returned
     * here.
     */
    public String getErrorToken() {
        return _errorToken;
    }

    /**
     * Returns the next token from the source string.
     * 
     * @return an error or success code -- STRING_PARSE_SUCCESS,
     *         STRING_PARSE_AT_EOS, or STRING_PARSE_UNMATCHED_QUOTE.
     */
    protected int parseNextToken() {
        int quote_index = -1;
        int paren_index = -1;
        int paren_count = 0;
        int token_start;
        boolean done_flag = false;
        boolean terminator_flag = false;

        if (atEOS()) {
            if (_nextPos > 0
                && (_nextPos == _len)
                && (findChar(_source.charAt(_nextPos - 1), terminators) >= 0)) {
                _token = ""; //$NON-NLS-1$
                _nextPos++;
                return STRING_PARSE_AT_EOS;
            }
            _token = null;
            return STRING_PARSE_AT_EOS;
        }

        // Skip leading characters do not count for name/value.
        skipChars(skip_preceding);

        // Save start of name/value
        token_start = _nextPos;

        if (atEOS()) {
            _token = ""; //$NON-NLS-1$
            return STRING_PARSE_AT_EOS;
        }

        // If first character is a simple quote, then skip the quoted
        // section and look for terminators and white space until the 
        // next token. Ex. 'a c' skip to next space
        quote_index = findChar(_source.charAt(_nextPos), open_quotes);
        if (quote_index >= 0) {
            // Skip the quoted part.
            _nextPos++;
            skipToChar(close_quotes.charAt(quote_index));

            // Without a matching quote, fall to the scanning method.
            if (!atEOS()) {
                // Save the name value.
                token_start++;
                _token = _source.substring(token_start, _nextPos);
                _nextPos++;

                // Skip characters that do not count for name/value.
                skipChars(skip_following);

                // If at EOS or on a terminator, then consume the terminator
                // and return. If there is more, then fall to scanning
                // method.
                if (atEOS()) {
                    done_flag = true;
                }
                else if (findChar(_source.charAt(_nextPos), terminators) >= 0) {
                    terminator_flag = true;
                    _nextPos++;
                    done_flag = true;
                }
                else {
                    token_start--;
                    _nextPos = token_start;
                }
            }
            else {
                _nextPos = token_start;
            }
        }

        if (!done_flag) {
            // Skip until end of token keeping track of parens along the way.
            while (true) {

                if (paren_index < 0) {
                    if (atEOS()) {
                        int walker_index;

                        // At EOS, remove trailing skip_following.
                        walker_index = _nextPos;

                        // Remove the trailing skip_following.
                        while (--walker_index >= token_start
                            && isChar(_source.charAt(walker_index), skip_following)) {
                            ; // intentional
                        }
                        _token = _source.substring(token_start, walker_index + 1);
                        break;
                    }

                    // If found terminator that is not inside parens, then remove 
                    // trailing skip_following, save the token and consume
                    // the terminator.
                    if (findChar(_source.charAt(_nextPos), terminators) >= 0) {
                        int walker_index = _nextPos;
                        terminator_flag = true;
                        _nextPos++;

                        // Remove the trailing skip_following.
                        while (--walker_index >= token_start
                            && isChar(_source.charAt(walker_index), skip_following)) {
                            ; // intentional
                        }
                        _token = _source.substring(token_start, walker_index + 1);
                        break;
                    }

                    // Start a paren group if this is an opening paren.
                    paren_index = findChar(_source.charAt(_nextPos), open_parens);
                    if (paren_index >= 0) {
                        paren_count = 1;
                    }
                }
                else {
                    // If an existing paren group is open, then count nested
                    // opening parens of the same type until the matching
                    // closing paren is found.
                    // If we hit EOS, then return an error.
                    if (atEOS()) {
                        _token = null;
                        _errorToken = _source.substring(token_start);
                        return STRING_PARSE_UNMATCHED_QUOTE;
                    }
                    if (_source.charAt(_nextPos) == open_parens
                        .charAt(paren_index)) {
                        ++paren_count;
                    }
                    else if (_source.charAt(_nextPos) == close_parens
                        .charAt(paren_index)) {
                        if (--paren_count == 0) {
                            paren_index = -1;
                        }
                    }
                }

                _nextPos++;
            }
        }

        // At the end of the string without a consumed terminator.
        return atEOS() && !terminator_flag ? STRING_PARSE_AT_EOS : STRING_PARSE_SUCCESS;
    }

    /** The string being parsed. */
    protected String _source;

    /** Length of the string. */
    private int _len;

    /** Index of the next character to process. */
    protected int _nextPos;

    /** Characters to skip before a token. */
    protected String skip_preceding;

    /** Characters to skip after a token. */
    protected String skip_following;

    /** Characters that end a token. */
    protected String terminators;

    /** List of matching quote characters that quote the name or value */
    protected String open_quotes;

    /** List of matching quote characters that quote the name or value */
    protected String close_quotes;

    /**
     * List of matching characters that should be treated as a parenthesized
     * expression while scanning the string.
     */
    protected String open_parens;

    /**
     * List of matching characters that should be treated as a parenthesized
     * expression while scanning the string.
     */
    protected String close_parens;

    /** Set to the last token obtained from parseNextToken */
    protected String _token;

    /** Set to the last error token obtained from parseNextToken */
    protected String _errorToken;
}
