/*
 * Turns a SQL string into short token codes for the parser and decodes the text of accepted
 * tokens. getNextToken moves pos past whitespace and line comments, sets offset and length to the
 * span of one raw token, and returns its code. getToken wraps it: it looks ahead to merge some
 * sequences of codes into one code, and rewinds pos and offset when no sequence matches. A ':'
 * followed by an identifier is added to a linked list of host variables, which setHostVarInfo
 * hands to a prepared statement and then clears. After a token is accepted, collectInt,
 * collectLong, getString and setCharValue read its digits or characters back from the SQL string,
 * undoing doubled quotes and backslash-x hex escapes.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * The Lexer class has methods for scanning a SQL string.
 * It takes a String and advances a pointer along it returning
 * lexemes.
 */
final class Lexer {
	/**
	 * Step sizes used for the binary search through the sorted keyword table.
	 */
    private static final int NUM_KEYWORDS = Parser.keyword.length;
    /**
     * Each step is about half the one before, rounded up. For a table of 100 entries the steps are
     * 50, 25, 12, 6, 3, 2, 1 and 0, which add up to 99, so the search can reach every index from 0
     * to 99.
     */
    private static final int KEY_IDX_0 = ((NUM_KEYWORDS+0)/2);
    private static final int KEY_IDX_1 = ((NUM_KEYWORDS+1)/4);
    private static final int KEY_IDX_2 = ((NUM_KEYWORDS+3)/8);
    private static final int KEY_IDX_3 = ((NUM_KEYWORDS+7)/16);
    private static final int KEY_IDX_4 = ((NUM_KEYWORDS+15)/32);
    private static final int KEY_IDX_5 = ((NUM_KEYWORDS+31)/64);
    private static final int KEY_IDX_6 = ((NUM_KEYWORDS+63)/128);
    private static final int KEY_IDX_7 = ((NUM_KEYWORDS+127)/256);
    
    ////////////////////////////////////////////////////////////////////////
    
    /**
     * Attempts to lex past the end of the query string 
     */
    private static final short TK_EOS = 0;

    //////////////////////////////////////////////////////////////////////////////////////////////
    
    private String orig_str;

    /**
     * Starts at 0 and only moves forward, except when getToken rewinds after an unsuccessful
     * look-ahead.
     */
    private int pos; // the current position in the string
    /**
     * For a string literal this points past the opening quote. For a quoted identifier it points
     * at the first character inside the quotes.
     */
    private int offset; // the position at the beginning of the last token returned
    /**
     * Set by every getNextToken call, including look-ahead calls made by getToken.
     */
    private int length; // the length of the token at offset returned
    /**
     * Number of characters the last string literal decodes to, counted without its enclosing
     * quotes and with each escape counted as one character.
     */
    private int _literal_length; // The length of the escaped string
    /**
     * Set once the end of the SQL string has been reached; host variables
     * are only registered before that.
     */
    private boolean _completed_first_lexing;
    /**
     * Head of the list, newest entry first. It is null when no host variable has been registered
     * since the last setHostVarInfo call.
     */
    private HostVariable _host_vars;
    /**
     * Counts every entry added through createHostVariable, whether it is named or anonymous.
     */
    private short _host_var_count;
    
    ////////////////////////////////////////////////////////////////////////////////////////////    
    
    Lexer(String s)
    {
        super();
        // pos, offset and length all start at 0, so scanning begins at the first character.
        this.orig_str = s;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Somebody else holds onto the result of this function.
     * Each new host variable is prepended to the linked list.
     */
    final HostVariable createHostVariable(short offset, String name)
    {
        // The new node points at the old head, so the list runs from the most recent variable back
        // to the first one.
        _host_vars = new HostVariable(_host_vars, name, offset);
        _host_var_count++;
        return _host_vars;
    }
    
    final Expr createHostVariableExpr(short offset)
    {
        // Repeated calls with the same offset find the node created by the first call, so they
        // share one variable instead of adding new ones.
        HostVariable var = HostVariable.findHostVariable(_host_vars, offset);
        if (var == null) {
            // A variable that was not registered by name in getToken is added with a null name.
            var = createHostVariable(offset, null);
        }
        return var.getTargetExpression();
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Converts a hex digit to its value; any other character is returned unchanged.
     */
    private static int hexDigit(char ch)
    {
        // Example: 'b' gives 'b' - ('a' - 10) = 11, and '7' gives 7. Any character that is not a
        // hex digit subtracts 0 and comes back as its own char value.
        int offset =   ch >= '0' && ch <= '9' ? '0'
                     : ch >= 'a' && ch <= 'f' ? 'a'-10
                     : ch >= 'A' && ch <= 'F' ? 'A'-10 
                                              : 0;
                                      
        return ch - offset;
       
    }
    
    private static boolean isHex(char ch)
    {
        return (ch >= '0' && ch <= '9') || (ch >= 'a' && ch <= 'f') || (ch >= 'A' && ch <= 'F');
    }
    
    /**
     * Valid only right after a string literal has been scanned, since each literal overwrites it.
     */
    final short getLiteralLength() {
    	return (short)_literal_length;
    }
    
    /**
     * Scans the next raw token, skipping whitespace and comments, and
     * returns its token code.
     */
    private short getNextToken() throws ULjException
    {
    	// 190 is also the code the operator branch uses for a character it does not recognise. An
    	// unterminated string literal keeps this code.
    	short tokenName = 190;
        int i;
        int dotIndex;	// position after the period; in the operator branch, the number of characters consumed
        // This local shadows the field this.length. Inside this method, length means the length of
        // the SQL string.
        int	length		= orig_str.length();

        while (true)
        {
            // Reaching the end sets the flag that stops getToken from registering host variables
            // again if the same string is scanned once more.
            if(pos >= length)
            {
            	tokenName = TK_EOS;
                _completed_first_lexing = true;
            	break;
            }
            
            /* Ignore leading spaces. */
            char ch = orig_str.charAt(pos);
            // Only the five ASCII whitespace characters accepted by isSpace are skipped.
            if (isSpace(ch))
            {
                pos++;
            }
            else if ((ch == '-' || ch == '/') && (pos < length-1) && ch == orig_str.charAt(pos+1))
            {
                // Skips the two comment characters and then everything up to and including the
                // next newline.
                pos+=2;
                while(true)
                {
                    if(pos >= length)
                    {
                    	// A comment that runs to the end of the string ends lexing.
                    	tokenName = TK_EOS;
                        _completed_first_lexing = true;
            			this.length = pos - offset;
                		return tokenName;
                    }
                    if(orig_str.charAt(pos++)=='\n')
                    	break;
                }
            }
            else
            {
            	// Only set for decimal numbers, so only they may take an exponent suffix at the
            	// end of this branch.
            	boolean hasExponent = false;
                /* Now pos points to the first character of the token. */
            	offset = pos;
                // isLetter accepts ASCII letters only. An identifier must start with a letter but
                // may continue with letters, '_' or digits.
                if (isLetter(ch))
                {
                    /* Keyword or identifier. */
                    int nondigit = 1;
                    while(++pos < length)
                    {
                        ch = orig_str.charAt(pos);
                        if (isLetter(ch) || ch == '_')
                            continue;
                        if (!isDigit(ch))
                            break;
                        // A name that contains a digit cannot be a keyword, so it skips the
                        // keyword lookup.
                        nondigit = 0;
                    }

                    // 185 is the identifier code. Quoted identifiers also return this code.
                    tokenName = 185; // identifier
                    if(nondigit != 0)
                    {
                        String s = orig_str.substring(offset, pos);

                        /*
                         ** Quick binary search through the sorted keyword table.
                         */
                        int keyword = 0;

                        // Each step moves forward by the step size when s sorts at or after the
                        // candidate entry under JrDatabase.compareNames. After the last step,
                        // keyword is the last entry that does not sort after s.
                        if (JrDatabase.compareNames(s, Parser.keyword[keyword
                                + KEY_IDX_0]) >= 0)
                            keyword += KEY_IDX_0;

                        if (JrDatabase.compareNames(s, Parser.keyword[keyword
                                + KEY_IDX_1]) >= 0)
                            keyword += KEY_IDX_1;

                        if (JrDatabase.compareNames(s, Parser.keyword[keyword
                                + KEY_IDX_2]) >= 0)
                            keyword += KEY_IDX_2;

                        if (JrDatabase.compareNames(s, Parser.keyword[keyword
                                + KEY_IDX_3]) >= 0)
                            keyword += KEY_IDX_3;

                        if (JrDatabase.compareNames(s, Parser.keyword[keyword
                                + KEY_IDX_4]) >= 0)
                            keyword += KEY_IDX_4;

                        if (JrDatabase.compareNames(s, Parser.keyword[keyword
                                + KEY_IDX_5]) >= 0)
                            keyword += KEY_IDX_5;

                        if (JrDatabase.compareNames(s, Parser.keyword[keyword
                                + KEY_IDX_6]) >= 0)
                            keyword += KEY_IDX_6;

                        if (JrDatabase.compareNames(s, Parser.keyword[keyword
                                + KEY_IDX_7]) >= 0)
                            keyword += KEY_IDX_7;

                        // Only an exact match becomes a keyword. Its code is 3 plus its index in
                        // Parser.keyword, so the order of that table fixes keyword codes from 3
                        // upward.
                        if (JrDatabase.compareNames(s, Parser.keyword[keyword]) == 0)
                            tokenName = (short) (3 + keyword);
                    }
                }
                else if (ch == '\'')
                {
                    // Starts at 2 to count the opening and closing quotes, which are not part of
                    // the decoded literal.
                    int escaped_characters = 2;
                    while (length > ++pos)
                    {
                        ch = orig_str.charAt(pos);
                        if (pos > length)
                        {
                        }
                        // Two quotes in a row stand for one quote character. A quote that is last
                        // in the string, or is not followed by another quote, closes the literal.
                        if (ch == '\'')
                        {
                            if (pos == length - 1
                                    || orig_str.charAt(pos + 1) != '\'')
                            {
                                /* found the ending quote */
                                pos++;
                                tokenName = 186; // string literal
                                break;
                            }
                            // The doubled quote adds one to the count, and the extra pos++ skips
                            // its second character.
                            escaped_characters++;
                            pos++;
                        }
                        else if (ch == '\\' && pos + 3 < length
                                && (orig_str.charAt(pos+1) == 'x' || orig_str.charAt(pos+1) == 'X')
                                 && isHex(orig_str.charAt(pos+2)) && isHex(orig_str.charAt(pos+3)))
                        {
                            // A backslash, 'x' and two hex digits decode to one character, so
                            // three of the four are counted as escape characters.
                            escaped_characters += 3;
                            pos += 3;
                        }
                    }

                    /* Get rid of the escape sequences. */
                    _literal_length = pos - offset - escaped_characters;
                    // Moves offset past the opening quote. The token length still counts the
                    // closing quote and the raw escape characters.
                    offset++;
                }
                else if (ch == '"')
                {
                    // offset skips the opening quote. No escapes are recognised inside a quoted
                    // identifier.
                    offset++;
                    while (length > ++pos)
                    {
                        if (orig_str.charAt(pos) == '"')
                        {
                            break;
                        }
                    }
                    // length covers only the characters between the quotes. pos then moves past
                    // the closing quote.
                    this.length = pos++ - offset;
                    // With no closing quote, the pos++ above would go one past the end, so pos is
                    // clamped back to the string length.
                    if (pos > length)
                        pos = length;
                    return 185; // quoted identifier

                }
                else if (isDigit(ch))
                {
                    // A leading 0x or 0X starts a hex literal. Its digits are decoded later by
                    // collectLong.
                    if (pos + 1 < length && orig_str.charAt(pos) == '0' && (orig_str.charAt(pos+1)=='x' || orig_str.charAt(pos+1)=='X'))
                    {
                        pos++;          // Skip over the leading 0
                        pos++;          // Skip the x
                        int start = pos;
                        int val = 0;
                        char d;
                        while(length > pos)
                        {
                        	ch = orig_str.charAt(pos);
                            if(ch >= '0' && ch <= '9')
                                d = '0';
                            else if(ch >= 'a' && ch <= 'f')
                                d = 'a'-10;
                            else if(ch >= 'A' && ch <= 'F')
                                d = 'A'-10;
                            else
                                break;
                            val = (val<<4) + (ch - d);
                            pos++;
                        }
                        // 0x with no hex digits after it is a syntax error. Up to 8 hex digits
                        // give code 184, and more than 8 give code 187.
                        if(start == pos)
                        {
                            syntaxError();
                        }
                        else if(pos-start <= 8)
                        {
                            tokenName = 184;
                        }
                        else
                        {
                            tokenName = 187;
                        }
                    }
                    else
                    {
                        // Starts as code 184 and changes to 189 at the first '.'. A second '.'
                        // ends the token.
                        hasExponent = true;
                        tokenName = 184;
                        dotIndex = 0;
                        while (length > pos) {
                        	ch = orig_str.charAt(pos);
                            if (isDigit(ch))
                                pos++;
                            else if (ch == '.' && dotIndex == 0)
                            {
                                tokenName = 189;
                                pos++;
                                dotIndex = pos;
                                continue;
                            }
                            else
                                break;
                        }
                        // make a quick check to see if it is an integer or a byte
                        if (tokenName == 184) {
                            // The value is kept in two parts: acc holds the low 56 bits and nn
                            // collects the carry above them. nn goes past 127 only when the value
                            // reaches 2^63. So 9223372036854775807 stays 184, while
                            // 9223372036854775808 becomes 189.
                            i = offset;
                            int nx = pos - i;
                            long acc = 0;
                            short nn = 0;
                            while (nx != 0) {
                                acc = (10L*acc + (orig_str.charAt(i++) - '0'));
                                nn = (short) (nn * 10 + (int) (acc >>> 56));
                                acc &= 0xFFFFFFFFFFFFFFL;
                                if (nn > 127) {
                                    tokenName = 189;
                                    break;
                                }
                                nx--;
                            }
                        }
                    }
                }
                else if (ch == '.' && pos + 1 < length && isDigit(orig_str.charAt(pos + 1)))
                {
                    // Handles a number that starts with a dot, such as .5. It gets code 189 and
                    // may take an exponent.
                    while (true)
                    {
                        pos++;
                        if(pos >= length || !isDigit(orig_str.charAt(pos)))
                            break;
                    }
                    hasExponent = true;
                    tokenName = 189;
                }
                else if ((pos + 1 < length)
                      && ((ch == '-' && orig_str.charAt(pos + 1) == '-')
                        || (ch == '/' && orig_str.charAt(pos + 1) == '/')))
                {
                    pos += 2;
                    // if the next char is '\n' then pos remains incremented
                    while (orig_str.charAt(pos) != '\n' && length > pos )
                    {
                        pos++;
                    }
                    break;
                }
                else
                {
                    // dotIndex is reused here as the number of characters the operator takes up.
                    // It is 1 unless a two-character form matches.
                    dotIndex = 1;
                    tokenName = 190;

                    char nextC;

                    // A 0 here means there is no next character, so two-character forms such as <=
                    // cannot match at the end of the string.
                    if (pos >= length-1)
                        nextC = 0;
                    else
                        nextC = orig_str.charAt(pos+1);
                        
                    
                    switch(ch)
                    {
                    case ',' :
                        tokenName = 168;
                        break;
                    case '?' :
                        tokenName = 179;
                        break;
                    case '(' :
                        tokenName = 164;
                        break;
                    case ')' :
                        tokenName = 165;
                        break;
                    case ':':
                        tokenName = 172;
                        break;
                    case '*':
                        tokenName = 166;
                        break;
                    case '/':
                        tokenName = 171;
                        break;
                    case '&':
                        tokenName = 163;
                        break;
                    case '|':
                        // A single | and a double || get different codes.
                        if (nextC == '|')
                        {
                            tokenName = 182;
                            dotIndex = 2;
                        }
                        else
                            tokenName = 181;
                        break;
                    case '=':
                        tokenName = 176;
                        break;
                    // <, <= and <> get three different codes.
                    case '<':
                        tokenName = 173;
                        if (nextC == '=')
                        {
                            tokenName = 174;
                            dotIndex = 2;
                        }
                        else if (nextC == '>')
                        {
                            tokenName = 175;
                            dotIndex = 2;
                        }
                        break;
                    case '>':
                        tokenName = 177;
                        if (nextC == '=')
                        {
                            tokenName = 178;
                            dotIndex = 2;
                        }
                        break;
                    // A '!' that is not followed by =, < or > keeps code 190 and uses up only the
                    // '!'.
                    case '!':
                        if (nextC == '=')
                        {
                            tokenName = 160;
                            dotIndex = 2;
                        }
                        else if (nextC == '<')
                        {
                            tokenName = 159;
                            dotIndex = 2;
                        }
                        else if (nextC == '>')
                        {
                            tokenName = 161;
                            dotIndex = 2;
                        }
                        break;
                    case '~':
                        tokenName = 183;
                        break;
                    case '+':
                        tokenName = 167;
                        break;
                    case '-':
                        tokenName = 169;
                        break;
                    case '%':
                        tokenName = 162;
                        break;
                    case '^' :
                        tokenName = 180;
                        break;
                    case '.':
                        tokenName = 170;
                        break;
                    }

                    // An unrecognised character is still consumed, so scanning never gets stuck on
                    // it.
                    pos += dotIndex;
                }

                // An exponent needs e or E, an optional sign and at least one digit. For example
                // 1.5e-3 gives code 188, and 1e with nothing after it is a syntax error.
                if (hasExponent && pos < length && (orig_str.charAt(pos) == 'e' || orig_str.charAt(pos) == 'E')) {
                    pos++;
                    if (pos < length && (orig_str.charAt(pos) == '-' || orig_str.charAt(pos) == '+')) 
                        pos++;
                    if (pos >= length || !isDigit(orig_str.charAt(pos))) 
                        syntaxError();
                    while (length > pos && isDigit(orig_str.charAt(pos))) 
                        pos++;
                    tokenName = 188;
                }
                break;
            }
        }

        // For string literals this length is measured from the shifted offset, so it includes the
        // closing quote.
        this.length = pos - offset;
        return tokenName;
    }
    
    /**
     * Combines certain token sequences into a single token. If no sequence
     * matches, the position is reset to just after the first token.
     * A ':' followed by an identifier registers a host variable.
     */
    final short getToken() throws ULjException
    {
        // The first raw token. The cases below read further tokens only to test for a longer
        // sequence.
        short tk = getNextToken();
        // Saved so that pos and offset can be put back to just after this token when the
        // look-ahead does not match.
        int tkRememberPos = pos;
        int tkRememberOffset = offset;
        
        switch(tk)
        {
        // On a full match the merged code is returned, and pos and offset stay on the last token
        // that was read.
        case 23:
            if (getNextToken() == 104
             && getNextToken() == 26)           return 24;
            break;
            
        case 33:
            switch(getNextToken())
            {
            case 39:                            return 34;
            case 134:                           return 35;
            case 135:                           return 36;
            case 149:
                if (getNextToken() == 135)      return 37;
                break;
            }
            break;

        case 64:
            if (getNextToken() == 90)           return 65;
            break;

        case 80:
            switch(getNextToken())
            {
            case 59:                return 85;
            case 96:
                switch(getNextToken())
                {
                case 59:            return 81;
                case 101:           return 82;
                case 140:           return 83;
                case 145:           return 84;
                }
                break;
            case 101:               return 86;
            case 140:               return 87;
            case 145:               return 88;
            }
            break;

        case 96:
            switch(getNextToken())
            {
            case 12:                return 97;
            case 73:                return 98;
            case 92:                return 99;
            case 101:               return 100;
            }
            break;

        case 111:
            if (getNextToken() == 90)           return 112;
            break;

        case 135:
            if (getNextToken() == 156
             && getNextToken() == 134
             && getNextToken() == 158)          return 136;
            break;

        // A ':' followed by an identifier becomes code 179, the same code as '?'. The saved offset
        // and pos are moved to the identifier.
        case 172:
            if (isHostVariable(getNextToken()))
            {
                tkRememberPos = pos;
                tkRememberOffset = offset;
                tk = 179;
                // The identifier's offset and text are recorded only before the end of the string
                // has been reached, so a later pass over the same Lexer adds no duplicates.
                if (!_completed_first_lexing)
                {
                    createHostVariable((short) tkRememberOffset, orig_str.substring(offset, offset + this.length));
                }
                // A directly following :name pair is consumed together with the first one. offset
                // stays on the first identifier.
                if (getNextToken() == 172 && isHostVariable(getNextToken()))
                {
                    tkRememberPos = pos;
                }
            }
            break;

        default:
            // Tokens that never start a merged sequence come back without any look-ahead.
            return tk;
        }

        // Reached when a look-ahead fails or after a host variable. It puts the lexer back to the
        // saved position.
        offset = tkRememberOffset;
        pos = tkRememberPos;
        return tk;
    }
    
    /**
     * Only an identifier token can name a host variable.
     */
    private static boolean isHostVariable(short tk)
    {
    	// 185 is the identifier code, so quoted identifiers can name a host variable too.
    	return tk==185;
    }

    ////////////////////////////////////////////////////////////////////////////////////////////
    
    static boolean isSpace(char ch)
    {
        return ch == ' ' || ch == '\n' || ch == '\t' || ch == '\r' || ch == '\f';
    }
    
    private static boolean isLetter(char ch)
    {
        // ASCII letters only. Other letters fall through to the operator branch of getNextToken.
        return (ch >= 'a' && ch <= 'z' || ch >= 'A' && ch <= 'Z');
    }

    private static boolean isDigit(char ch)
    {
        return ch >= '0' && ch <= '9';
    }

    /**
     * Decodes the value as a long, then throws an overflow exception if it does not fit in an int.
     */
    final int collectInt(ParseResult parseResult) throws ULjException {
        long longValue = collectLong(parseResult);
        if (longValue < Integer.MIN_VALUE || longValue > Integer.MAX_VALUE) {
            JrException.throwOverflowException(Long.toString(longValue));
        } 
        return (int) longValue;
    }
    
    final long collectLong(ParseResult parseResult)
    {
        int i = parseResult.getTokenOffset();
        int end = i + parseResult.getTokenLength();
        long val = 0;
        // Reads the token's own text. 0x1F gives 1*16 + 15 = 31, and 42 gives 4*10 + 2 = 42.
        if (orig_str.charAt(i) == '0' && ((i + 1) < end)
                  && (orig_str.charAt(i + 1) == 'x' || orig_str.charAt(i + 1) == 'X'))
        {
            for(i=i+2; i < end ; i++)
                val = (val<<4) + hexDigit(orig_str.charAt(i)); 
        }
        else
        {
            for(; i < end ; i++)
                val = val*10 + (orig_str.charAt(i) - '0');
        }
        return val;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    final short getLength()
    {
        return (short)length;
    }
    
    final short getOffset()
    {
        return (short)offset;
    }
    
    final String getSql()
    {
        return orig_str;
    }
    
    /**
     * length is the number of characters to produce, not the number of source characters read, and
     * offset is a local copy that moves past every escape.
     */
    final String getString(short offset, short length)
    {
    	int sqlLength = orig_str.length();
    	StringBuffer string = new StringBuffer(length);
    	for (int i=0; i<length; i++)
    	{
    		char ch = orig_str.charAt(offset++);
    		// The second quote of a doubled pair is skipped, so the pair turns into one quote.
    		if (ch == '\'' && (offset < sqlLength) && (orig_str.charAt(offset) == '\''))
    			offset++;
    		else if (ch == '\\' && ((offset+2) < sqlLength)) {
    		    char ch1 = orig_str.charAt(offset);
    		    if ((ch1 == 'x') || (ch1 == 'X')) {
                    char ch2 = orig_str.charAt(offset+1);
                    char ch3 = orig_str.charAt(offset+2);
                    if (isHex(ch2) && isHex(ch3)) {
                        // Example: \x41 gives 4*16 + 1 = 65, which is 'A'.
                        ch = (char)((hexDigit(ch2) << 4) + hexDigit(ch3));
                        offset +=3;
                    }
    		    }
            }
    		
    		string.append(ch);
    	}
    	return string.toString();
    }
    
    final String getString(ParseResult parseResult)
    {
        return getString(parseResult.getTokenOffset(), parseResult.getTokenLength());
    }

    /**
     * Decodes the same way as getString, but writes into the buffer of value after setting its
     * size to length.
     */
    final void setCharValue(CharValue value, short offset, short length) 
    throws ULjException
    {
        value.allocate(length);
        char[] chars = value.getData();
    	int sqlLength = orig_str.length();
    	for (int i=0; i<length; i++)
    	{
    		char ch = orig_str.charAt(offset++);
    		if (ch == '\'' && (offset < sqlLength) && (orig_str.charAt(offset) == '\''))
    			offset++;
    		else if (ch == '\\' && ((offset+2) < sqlLength)) {
    		    char ch1 = orig_str.charAt(offset);
    		    if ((ch1 == 'x') || (ch1 == 'X')) {
                    char ch2 = orig_str.charAt(offset+1);
                    char ch3 = orig_str.charAt(offset+2);
                    if (isHex(ch2) && isHex(ch3)) {
                        ch = (char)((hexDigit(ch2) << 4) + hexDigit(ch3));
                        offset +=3;
                    }
                }
            }
            chars[i] = ch;
        }
    }
    
    void setHostVarInfo(PrepStmtBase stmt)
    {
        // The list is handed over newest first, together with its count.
        stmt.setHostVarInfo(_host_vars, _host_var_count);
        // Clearing both fields means the next statement starts with no host variables.
        _host_vars = null;
        _host_var_count = 0;
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////
    
    /**
     * Throws a SQL syntax error for the current token.
     */
    final void syntaxError() throws ULjException
    {
		// Error code -131, with the text from the current token's start up to pos. When called in
		// the middle of a token, this text is only the part scanned so far.
		JrException.throwException(-131, orig_str.substring(offset, pos), offset);
    }

}
