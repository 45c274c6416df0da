package com.welredex.ml16.uljsyncstrm.http;

/**
 * A helper class to manage cookies.
 *
 * set-cookie  =       "SetCookie:" cookies
 * cookies     =       1#cookie
 * cookie      =       NAME "=" VALUE *(";" cookie-av)
 * NAME        =       attr
 * VALUE       =       value
 * cookie-av   =       "Comment" "=" value
 *               |     "Domain" "=" value
 *               |     "Max-Age" "=" value
 *               |     "Path" "=" value
 *               |     "Secure"
 *               |     "Version" "=" 1*DIGIT
 *
 * ',' and ';' are used as the separators; an expires attribute may contain a ','
 * and is therefore handled first.
 *
 * This helper doesn't interpret the cookies, it simply serializes them
 * into a ';' separated list and preserves their case.
 */
public class CookieManager {
    public CookieManager() {
    }

    public CookieManager(CookieManager other) {
        _cookies.append(other.toString());
    }

    
  /**
    * Use this method to process the standared <Cookie: ...>. It is different from
    * addCookies, it only expect a list of key=value seperated by ',' and ';'
    * and does not skip any attributes.
    */
    public void addClientCookies(String cookieList) {
        int cookieStart;
        int cookieEnd;

        cookieEnd = 0;
        while (cookieEnd < cookieList.length()) {
        	// Step 1: removing spaces and trying to identify the key=value
            cookieStart = skipSpaces(cookieList, cookieEnd);
            if (cookieStart >= cookieList.length())
                break;

            cookieEnd = posOfCommaOrSemiColon(cookieList, cookieStart, true, true);

            String oneCookie = cookieList.substring(cookieStart, cookieEnd);
            
            // Step 2: removing the text between the name and '='
            int equalPos = oneCookie.indexOf('=');
            int spacePos = oneCookie.indexOf(' ');
            if (spacePos >= 0 && spacePos < equalPos) {
                oneCookie = oneCookie.substring(0, spacePos) + oneCookie.substring(equalPos);
            }
            
            removeDuplicate(oneCookie);
            
            // Step 3: appending to the current manager
            if (_cookies.length() > 0 && _cookies.charAt(_cookies.length() - 1) != ';') {
                _cookies.append(";");
            }
            _cookies.append(oneCookie);

            cookieEnd++;
        }
    }
    
    /**
     * Processes a Set-Cookie style list: each cookie is NAME=VALUE followed by
     * zero or more ';' separated attributes. The attributes are skipped; an
     * expires date may contain a ',', so it is skipped first. A ',' ends a
     * cookie only when it is followed by another token and '='.
     */
    public void addCookies(String cookieList) {
        int cookieStart;
        int cookieEnd;

        cookieEnd = 0;
        while (cookieEnd < cookieList.length()) {
            cookieStart = skipSpaces(cookieList, cookieEnd);
            if (cookieStart >= cookieList.length())
                break;

            if (!isTokenEqual(cookieList, cookieStart))
                break;

            cookieEnd = posOfCommaOrSemiColon(cookieList, cookieList.indexOf('=', cookieStart) + 1, true, true);

            String oneCookie = cookieList.substring(cookieStart, cookieEnd);
            
            // usually the cookie is in the order of NAME=VALUE, but some poor cookies do not follow
            int equalPos = oneCookie.indexOf('=');
            int spacePos = oneCookie.indexOf(' ');
            if (spacePos >= 0 && spacePos < equalPos) {
                oneCookie = oneCookie.substring(0, spacePos) + oneCookie.substring(equalPos);
            }
            
            removeDuplicate(oneCookie);
            
            // appending the cookie, separated with ';'
            if (_cookies.length() > 0 && _cookies.charAt(_cookies.length() - 1) != ';') {
                _cookies.append(";");
            }
            _cookies.append(oneCookie);
            
            while (cookieEnd < cookieList.length() && cookieList.charAt(cookieEnd) == ';') {
                cookieEnd++;
                int expiresPos = skipSpaces(cookieList, cookieEnd);
                if (expiresPos + EXPIRES.length() < cookieList.length() &&
                    cookieList.substring(expiresPos, expiresPos + EXPIRES.length()).equalsIgnoreCase(EXPIRES)) {
                    expiresPos = skipSpaces(cookieList, expiresPos + EXPIRES.length());
                    while (expiresPos < cookieList.length()) {
                        char c = cookieList.charAt(expiresPos);
                        if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                            expiresPos++;
                        } else {
                            break;
                        }
                    }
                    if (expiresPos < cookieList.length() && cookieList.charAt(expiresPos) == ',') {
                        expiresPos++;
                    }
                }

                cookieEnd = posOfCommaOrSemiColon(cookieList, expiresPos, true, true);
                while (cookieEnd < cookieList.length() && cookieList.charAt(cookieEnd) == ',') {
                    cookieStart = skipSpaces(cookieList, cookieEnd + 1);
                    if (cookieStart < cookieList.length() && !isTokenEqual(cookieList, cookieStart)) { // part of the cookie till ';' is valuable
                        cookieEnd = posOfCommaOrSemiColon(cookieList, cookieStart, true, true);
                    } else {
                        break;
                    }
                }
            }

            cookieEnd++;
        }
    }

  /**
    * This method checks whether or not the manager contains any cookie.
    */
    public boolean hasCookies() {
        return _cookies.length() > 0;
    }

    /**
     * This checks to see the following string is in the form:
     * {token} LWS "="
     * Returns true if a token followed by '=' starts at pos.
     */
    private boolean isTokenEqual(String cookieList, int pos) {
        int endPos = pos;
        while (endPos < cookieList.length()) {
            char c = cookieList.charAt(endPos);
            if (c <= ' ' || SEPARATORS.indexOf(c) >= 0)
                break;
            endPos++;
        }
        if (endPos == pos)
            return false;

        int eqPos = skipSpaces(cookieList, endPos);
        if (eqPos < cookieList.length() && cookieList.charAt(eqPos) == '=')
            return true;

        return false;
    }

    /**
     * this only works for common cases, like the ', or ; are not in the 
     * string's body without protection...
     */
    private int posOfCommaOrSemiColon(String cookieList, int start, boolean comma, boolean semiColon) {
        int pos = skipSpaces(cookieList, start);
        while (pos < cookieList.length() &&
            (!comma || cookieList.charAt(pos) != ',') && (!semiColon || cookieList.charAt(pos) != ';')) {
            if (cookieList.charAt(pos) == '\"') {
                pos++;
                while (pos < cookieList.length() &&
                    (cookieList.charAt(pos) != '\"' || cookieList.charAt(pos - 1) == '\\')) {
                    pos++;
                }
            }
            if (pos < cookieList.length())
                pos++;
        }

        return pos;
    }

    // StringBuffer version of the above
    private int posOfCommaOrSemiColon(StringBuffer cookieList, int start, boolean comma, boolean semiColon) {
        int pos = start;
        while (pos < cookieList.length() && cookieList.charAt(pos) == ' ')
            pos++;
        while (pos < cookieList.length() &&
            (!comma || cookieList.charAt(pos) != ',') && (!semiColon || cookieList.charAt(pos) != ';')) {
            if (cookieList.charAt(pos) == '\"') {
                pos++;
                while (pos < cookieList.length() &&
                    (cookieList.charAt(pos) != '\"' || cookieList.charAt(pos - 1) == '\\')) {
                    pos++;
                }
            }
            if (pos < cookieList.length())
                pos++;
        }

        return pos;
    }
    
    /**
     * Removes the first stored cookie that has the same name as the given cookie.
     */
    private void removeDuplicate(String newStyleCookie) {
        int cookieStart = 0;
        while (cookieStart < _cookies.length()) {
            int prev = cookieStart;
            int newStyleCookieIndex = 0;
            while (true) {
                // check to see if token2 matches token1
                if((cookieStart >= _cookies.length()) || (newStyleCookieIndex >= newStyleCookie.length()) || (_cookies.charAt(cookieStart) == '=') || (newStyleCookie.charAt(newStyleCookieIndex) == '=') || (_cookies.charAt(cookieStart) != newStyleCookie.charAt(newStyleCookieIndex))){
                    // either one reached its '=', or there is a character in the newStyleCookie that doesn't match the cookie
                    // in the _cookies buffer at the same offset.
                    break;
                }
                ++cookieStart;
                ++newStyleCookieIndex;
                // as long as they match, index the pointers in the string to be at the end of teh next character to check
            }
            
            int prevStart = cookieStart;
            cookieStart = posOfCommaOrSemiColon(_cookies, cookieStart, false, true);

            if ((prevStart >= _cookies.length()) || (newStyleCookieIndex >= newStyleCookie.length()) || (_cookies.charAt(prevStart) != '=') || (newStyleCookie.charAt(newStyleCookieIndex) != '=')) {  // names differ
                // move on to the cookie after the ';'
                cookieStart++;
            }
            else {
                // remove the stored cookie with the same name, together with one ';'
                int oldCookieStart = prev;
                int oldCookieEnd = cookieStart;
                if (cookieStart == _cookies.length()) {
                    if (oldCookieStart > 0 && _cookies.charAt(oldCookieStart - 1) == ';') {
                        oldCookieStart--;
                    }
                } else {
                    oldCookieEnd++;
                }
                _cookies.delete(oldCookieStart, oldCookieEnd);
                break;
            }
        }
    }

    /**
     * Takes over the cookies of the given manager and leaves it empty.
     */
    public void replaceCookies(CookieManager prevSents) {
        _cookies = prevSents._cookies;
        prevSents._cookies = new StringBuffer();
    }

    private static int skipSpaces(String s, int start) {
        int i;
        for (i = start; i < s.length(); i++)
            if (s.charAt(i) != ' ')
                break;
        return i;
    }
    
    public String toString() {
        return _cookies.toString();
    }

    private static String SEPARATORS = "()<>@,;:\\\"/[]?={} \t";
    private static String EXPIRES = "expires=";

    private StringBuffer _cookies = new StringBuffer();

}
