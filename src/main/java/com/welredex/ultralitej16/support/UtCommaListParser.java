package com.welredex.ultralitej16.support;

/**
 * This class splits up a comma separated list of items.
 *
 */

public class UtCommaListParser extends UtParser {
    public UtCommaListParser(String s) {
        super(
                s,
                " \n\r\t",  // EOL characters
                " \n\r\t",  // blank characters
                ",",        // operator characters
                "\"'",      // string start characters
                "\"'"       // escape characters
                );
    }

    /**
     * Skips empty tokens of type 0; a type-2 token with text is reported as 0.
     */
    @Override
    public int parseNextToken() {
        int type;

        // skip empty tokens
        do {
            type = super.parseNextToken();
        } while (type == 0 && getToken().length() == 0);

        if (type == 2) {
            String name = getToken();
            if (name != null && name.length() > 0) {
                return 0;
            }
            return 2;
        }
        return type;
    }

    public int parseNextBlankToken() {
        int type = super.parseNextToken();

        if (type == 2) {
            String name = getToken();
            if (name != null) {
                type = 0;
            }
        }
        return type;
    }

    public String getToken() {
        return _token;
    }
}
