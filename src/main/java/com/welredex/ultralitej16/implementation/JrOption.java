/*
 * Holds a named option whose name is fixed at construction, while its value can be replaced
 * through set.
 */
package com.welredex.ultralitej16.implementation;

final class JrOption {
    JrOption(String name, String value) {
        _name = name;
        _value = value;
    }
    
    String getName() {
        return _name;
    }
    
    String getValue() {
        return _value;
    }
    
    void set(String value) {
        _value = value;
    }
    
    private String  _name;
    private String  _value;
}
