/*
 * Holds objects in a backing array in which only the first _used slots are live. Storage grows
 * through ensure, which at least doubles the array, and subclasses add elements through the
 * protected *_implementation methods. The removal methods null the slots they free, while assign
 * and removeNulls leave old slots set. Search and delete compare by identity (==), not equals.
 */
package com.welredex.ultralitej16.support;

/**
<p>VariableArray is a growable array of objects.  Subclasses provide the
public operations built on append_implementation(), insert_implementation()
and setElementAt_implementation().
*/

public class VariableArray {
  /**
   * Its length is only capacity; _used counts the live elements at the front.
   */
  private Object[] _array;
  private int _used;

/** Constructor */
  protected VariableArray() {
    _array = new Object[8];
  }

/** Constructor to set capacity of the array.
@param capacity Initial size of the array, may be 0. */
  protected VariableArray(int capacity) {
    // A capacity of 0 works: the first ensure(0) finds doubling gives 0 and grows the array to
    // length 1.
    _array = new Object[capacity];
  }

/** Add an object to the end of the array, increasing the size of the array.
@param o The object to append to the array. */
  protected void append_implementation(Object o) {
    // Growing first makes subscript _used a valid slot before the store.
    ensure(_used);
    _array[_used++] = o;
  }

/**
Assign other variable array's contents to this one.  Slots beyond the copied
elements are not cleared.
@param aSource The source array, can be of any size.
*/
public void assign(VariableArray aSource) {
  int newSize = aSource._used;
  if( newSize > 0 ) {
    // ensure makes the length greater than newSize, so there is room for the copy plus one spare
    // slot.
    ensure(newSize);
    System.arraycopy(aSource._array,0,_array,0,newSize);
  }
  _used = newSize;
}

/** Release the references held by the used slots and reset the array to 0 elements. */
public void clear() {
  for( int i=_used; i>0; --i ) {
    _array[i - 1] = null;
  }
  _used = 0;
}

/** Return number of used elements in the array.
@return The number of elements in the array, that is used for any one time.
 */
public int count() {
  return _used;
}

/** Delete the "ind"th element from an array, shifting the following elements down.
@param ind Element subscript to delete.
*/
public  void delete(int ind)
{
  // Later elements slide down one, keeping their order; e.g. [a,b,c,d] with delete(1) gives
  // [a,c,d] and slot 3 is nulled.
  --_used;
  for( int i=ind; i<_used; ++i ) {
    _array[i] = _array[i+1];
  }
  _array[_used] = null;
}

/** Delete the last occurrence of the element value from an array.
@param o The object to delete, if found.
@return true if deleted, false otherwise.
*/
public  boolean delete(Object o) {
  boolean found = false;
  // Scanning from the end means the last of several equal references is removed.
  for( int i=_used; i>0; ) {
    if( _array[--i] == o) {
      delete(i);
      found = true;
      break;
    }
  }
  return found;
}

/** Return the subscript'th element.
@param aSubscript Element subscript to retrieve.
@return The element.
*/
public Object elementAt(int aSubscript) {
  // Not checked against count(); a subscript below capacity but at or past count() reads an unused
  // slot instead of failing.
  return _array[aSubscript];
}

/** Grow the array if needed so that subscript (size) can be stored.
@param size The subscript that must fit into the array.
*/
private void ensure(int size) {
  Object[] local = _array;
  int local_length = local.length;
  if( size >= local_length ) {
    // E.g. length 8: ensure(8) grows to 16, but ensure(40) grows to 41 because doubling is not
    // enough.
    if( size >= (local_length *= 2) ) {
      local_length = size + 1;
    }
    _array = new Object[local_length];
    System.arraycopy(local,0,_array,0,_used);
  }
}

/** Return a reference to the first element of the array. */
public Object first() {
  return _array[0];
}

/** Insert an object at the specified position.
@param pos Insertion position in the array.
@param o Value to insert.
*/
protected void insert_implementation(int pos, Object o) {
  // Room for one more element is made before the shift; pos must lie between 0 and count().
  ensure( _used );
  Object[] local = _array;
  for( int i=_used; i>pos; --i ) {
    local[i] = local[i - 1];
  }
  local[pos] = o;
  ++_used;
}

/** Return a reference to the last element of the array. */
public  Object last() {
  return _used > 0 ? _array[_used - 1] : null;
}

/** Pop last element off stack; return a reference to the "end" element. */
public  Object pop() {
  Object object = null;
  int top = _used - 1;
  if( top >= 0 ) {
      object = _array[top];
      _array[top]=null; // Do not allow array to keep on referencing this object.
      _used = top;
  }
  return(object);
}

/** Remove the last element of the array if it matches
the argument, do nothing otherwise.
@param object The object to pop off if it matches the last element.
*/
public  void pruneLast(Object object) {
  int last = _used - 1;
  if (last >= 0 && _array[last] == object) {
    _used = last;
    _array[last]=null; // Do not allow array to keep on referencing this object.
    _used = last;
  }
}

/** Remove an element from the array by moving the last element
into its place, without shifting the other elements.  The order
of the elements is not kept.
@param pos The position of the element to remove.
*/
public  void remove(int pos) {
  int last = _used -1;
  // The last element fills the gap, so no shifting is needed; e.g. [a,b,c,d] with remove(1) gives
  // [a,d,c].
  if (pos <= last) {
    _array[pos] = _array[last];
    _array[last]=null; // Do not allow array to keep on referencing this object.
    _used = last;
  }
}

/** Remove the nulls from the array, without leaving any gaps!
         Important This could change the mapping !
*/
public void removeNulls() {
  int newNext = 0;
  int len = _used;
  // Survivors keep their order; e.g. [a,null,b] becomes [a,b], with slot 2 still holding b.
  for (int i = 0; i < len; i++) {
    Object obj = _array[i];
    if(obj != null){ 
      _array[newNext] = obj; 
      newNext++;
    }
  }
  _used=newNext;
}


/** Reverse the order of elements in the array. */
public void reverse() {
  for( int left=0, right=_used-1; left<right; ++left, --right ) {
    Object temp = _array[left];
    _array[left] = _array[right];
    _array[right] = temp;
  }
}


/** Set the element specified by "element" to "o", growing the array if needed.
@param o The object to store.
@param element The subscript of the object to set.
*/
protected void setElementAt_implementation(Object o, int element) {
  ensure(element);
  _array[element] = o;
  // Writing past the end extends the count to element+1; e.g. count 2 with setElementAt(x,5) gives
  // count 6.
  if( ++element > _used ) {
    _used = element;
  }
}

/** Return the subscript of an element in the array, -1 if not found.
@param o The object to search for.
@return The subscript of the last instance of the object, -1 if not found.
*/
public int subscriptOf( Object o ) {
  int subscript = _used;
  // Stops at the last match while scanning down, and ends at -1 when there is none.
  while( --subscript >= 0 ) {
    if( o == _array[subscript] ) {
      break;
    }
  }
  return subscript;
}
}
