package com.welredex.ultralitej16.support;

import java.util.Hashtable;

/**
 * A Hashtable whose String keys match ignoring case; an entry keeps the spelling of the key first put.
 */
public class CaseInsensitiveStringHashTable extends Hashtable {
    public synchronized Object get(Object key) {
        return super.get(findKey(key));
    }

    public synchronized Object put(Object key, Object value) {
        return super.put(findKey(key), value);
    }

    private Object findKey(Object key) {
        if (key instanceof String) {
            for (Object k : keySet()) {
                if (k instanceof String && ((String)k).equalsIgnoreCase((String)key)) {
                    return k;
                }
            }
        }
        return key;
    }
}
