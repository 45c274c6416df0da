/*
 * Wraps VariableArray so package code can append and replace elements through the superclass's
 * _implementation methods; both constructors pass straight through to the superclass.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.support.VariableArray;

class JrArray extends VariableArray
  {
    public JrArray(int initial_capacity)
      {
        super(initial_capacity);
      }

    public JrArray()
      {
      }

    /*
     * Accessors to the VariableArray methods with _implementation appended.
     */
    final void append(Object obj)
      {
        super.append_implementation(obj);
      }
    final void setElementAt(Object obj, int i)
      {
        super.setElementAt_implementation(obj, i);
      }
  }
