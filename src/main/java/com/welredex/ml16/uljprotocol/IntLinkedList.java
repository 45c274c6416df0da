/*
 * First-in, first-out queue of ints built from singly linked nodes: add appends at _tail,
 * removeFirst takes from _head, and _size tracks the count.
 */
package com.welredex.ml16.uljprotocol;

/**
 * A linked list of 32 bit values.
 */
class IntLinkedList {

    private static class Node {
	public int el; 
	public Node next;
	public Node(int el, Node next) {
	    this.el = el;
	    this.next = next;
	}
    }

    private Node _head = null;
    private Node _tail = null;
    private int _size = 0;

    public IntLinkedList() {
    }

    public void add(int element) {
	Node newNode = new Node(element, null);
	if (_tail != null) {
	    _tail.next = newNode;
	    _tail = newNode; 
	}
	else {
	    _head = newNode;
	    _tail = newNode;
	}
	_size++;
    }

    public int size() {
	return _size;
    }

    public int removeFirst(){
	// The caller must ensure the list is non-empty, because _head is null when it is empty.
	int returnValue = _head.el;
	_head = _head.next;
	_size--;

	//If list is empty clear all pointers
	if(_size == 0) {
	    // Resetting _tail sends the next add into the empty-list branch instead of linking onto a
	    // node that was already removed.
	    _head = null;
	    _tail = null;
	}
	return returnValue;
    }
}
