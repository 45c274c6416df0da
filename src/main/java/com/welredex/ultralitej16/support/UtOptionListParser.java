package com.welredex.ultralitej16.support;

/**
 * This class is used to parse a string containing a list of option/value
 * pairs separated by white space or '=' and terminated by ';'.
 * 
 * 
 */
public class UtOptionListParser extends UtParser {

	 //~ Constructors 

    /**
     * Creates a new UtOptionListParser for the String given.
     * 
     * @param optionString
     *            the String containing the option list
     */
    public UtOptionListParser(String optionString) {
        super(optionString, null, null, null, null, null);
    }

	 //~ Methods 

    /**
     * Returns the name from the last name/value pair that was parsed.
     * 
     * @return The name from the last name/value pair that was parsed.
     */
    public String getName() {
        return _name;
    }

    /**
     * Returns the value from the last name/value pair that was parsed.
     * 
     * @return The value from the last name/value pair that was parsed.
     */

    public String getValue() {
        return _value;
    }

    /**
     * Returns the next option name/value pair in the list.
     * 
     * @return STRING_PARSE_SUCCESS for success, STRING_PARSE_AT_EOS if
     *         there are no more pairs in the option string,
     *         STRING_PARSE_NAME_ONLY if a name was found without a
     *         value, STRING_PARSE_UNMATCHED_QUOTE if a value has an
     *         unmatched parenthesis. In the error cases, the offending
     *         text can be obtained with {@link #getErrorToken()}.
     */

    public int parseNextNameValuePair() {
        int result;

        // Get the next named option.
        terminators = NAME_TERMS;
        skip_preceding = NAME_PRECEDING;
        skip_following = NAME_FOLLOWING;
        open_quotes = EMPTY_STR;
        close_quotes = EMPTY_STR;
        open_parens = EMPTY_STR;
        close_parens = EMPTY_STR;
        result = super.parseNextToken();

        // Check for failure or EOS.
        if (result == STRING_PARSE_AT_EOS) {
            if (_token == null || (_token.length() <= 0))
                return result;
            // The option has no value.
            result = STRING_PARSE_NAME_ONLY;
            _errorToken = _token;
            return result;
        }

        // Save the option name.
        _name = _token;

        // Get the option value.
        terminators = VALUE_TERMS;
        skip_preceding = VALUE_PRECEDING;
        skip_following = VALUE_FOLLOWING;
        open_quotes = VALUE_OPEN_QUOTES;
        close_quotes = VALUE_CLOSE_QUOTES;
        open_parens = VALUE_OPEN_PARENS;
        close_parens = VALUE_CLOSE_PARENS;
        result = super.parseNextToken();

        // Check EOS.
        if (result == STRING_PARSE_AT_EOS || result == STRING_PARSE_SUCCESS) {
            result = STRING_PARSE_SUCCESS;
            _value = _token;
        }

        return result;
    }

    //~ Static fields/initializers 

    /** Characters that end a name. */
    private static String NAME_TERMS = "=#"; //$NON-NLS-1$

    /** Characters to skip before a name. */
    private static String NAME_PRECEDING = " ;\n\r\t"; //$NON-NLS-1$

    /** Characters to skip after a name. */
    private static String NAME_FOLLOWING = " \n\r\t"; //$NON-NLS-1$

    /** Characters that end a value. */
    private static String VALUE_TERMS = ";"; //$NON-NLS-1$

    /** Characters to skip before a value. */
    private static String VALUE_PRECEDING = " =\n\r\t"; //$NON-NLS-1$

    /** Characters to skip after a value. */
    private static String VALUE_FOLLOWING = " \n\r\t"; //$NON-NLS-1$

    /** Pair characters that quote a value. */
    private static String VALUE_OPEN_QUOTES = "'\""; //$NON-NLS-1$

    /** Pair characters that quote a value. */
    private static String VALUE_CLOSE_QUOTES = "'\""; //$NON-NLS-1$

    /** Pair characters that enclose a value. */
    private static String VALUE_OPEN_PARENS = "({"; //$NON-NLS-1$

    /** Pair characters that enclose a value. */
    private static String VALUE_CLOSE_PARENS = ")}"; //$NON-NLS-1$

    private static String EMPTY_STR = ""; //$NON-NLS-1$

    //~ Instance fields 

    /** Last name parsed. */
    private String _name;

    /** Last value parsed. */
    private String _value;
}
