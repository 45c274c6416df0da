package com.welredex.ml16.uljprotocol;

import java.io.IOException;
import java.io.OutputStream;

/*
 _num_bits = number of used bits
 _num_bytes = number of used bytes
 _bytes = actual array storing the bits
 MAX_SIZE = maximum number of bits in a bit set
*/
public class ProtocolBitset implements IProtocolItem {

    // Constructors, etc.
    public ProtocolBitset(int size) {
	_num_bits = size;
	_num_bytes = (BITS_PER_BYTE + size - 1) / BITS_PER_BYTE;
	_bytes = new byte[_num_bytes];
    }

    public ProtocolBitset(int size, boolean value) {
	this(size);
	setAllBits(value);
    }

    public void serialize(OutputStream os) throws IOException {
	serializeLength(os);
	if (_num_bits > 0)
	    os.write(_bytes);
    }

    protected void serializeLength(OutputStream os) throws IOException {
	ProtocolUInt16 pui16 = new ProtocolUInt16(_num_bits);
	pui16.serialize(os);
    }

    protected int getNumBits() {
	return _num_bits;
    }

    protected int getNumBytes() {
	return _num_bytes;
    }

    private void checkIndex(int i) {
    } 

    /**
     * Utility to return appropriate byte offset into _bytes.
     */ 
    private int getByteIndex(int index) {
	checkIndex(index);
	return index / BITS_PER_BYTE;
    }
	
    /**
     * Utility to return appropriate bit masks from the input index.
     */
    private byte getMask(int index) {
	checkIndex(index);
	return (byte) (1 << (index % BITS_PER_BYTE));
    }

    /**
     * Getter for retrieving individual bit value.
     */  
    public boolean getBit(int index) {
	int byte_index = getByteIndex(index);
	byte mask = getMask(index);
	return (_bytes[byte_index] & mask) == mask;
    }

    /**
     * setBit(index, boolean)
     *
     * Setter with variable flag to allow for setting of the bit
     * at some offset with an on and off value.
     */
    public void setBit(int index, boolean value) {
	int byte_index = getByteIndex(index);
	byte mask = getMask(index);

	if (value) {
	    // setting a bit to true
	    _bytes[byte_index] |= mask;
	}
	else {
	    // setting a bit to false
	    _bytes[byte_index] &= mask ^ -1;
	}
    }

    /**
     * setBit(index)
     *
     * Setter function to designate a value at an offset.
     */     
    public void setBit(int index) {
	setBit(index, true);
    }

    /**
     * setAllBits(boolean)
     *
     * Sets every bit to the given value.
     */
    public void setAllBits(boolean bool) {
	for (int i = 0; i < _num_bits; i++) {
	    setBit(i, bool);
	}
    }
    
    /**
     * unsetBit(index)
     * 
     * Setter function to unset a bit at a particular offset.
     */
    public void unsetBit(int index) {
	setBit(index, false);
    }

	
    /**
     * getNumSet()
     *
     * Function to return the number of set bits.
     */     
    public int getNumSet() {
	int count = 0;
	for (int byte_index = 0; byte_index < _num_bytes; byte_index++) {
	    byte current = _bytes[byte_index];
	    while(current != 0) {
		count += current & 1;
		current = (byte)((current & 0xFF) >>> 1);
	    }
	}
 	return count;
    }

	
    /**
     * intersect(ProtocolBitSet, ProtocolBitSet)
     * 
     * Function to return the intersection of two sets. The function will do an AND
     * operation between each bit in the sets.
     */
    public static ProtocolBitset intersect(ProtocolBitset arg1, ProtocolBitset arg2) {	
	// The resulting set should only be as large as the smallest one is to avoid null pointers.
	ProtocolBitset result = new ProtocolBitset(Math.min(arg1._num_bits, arg2._num_bits));

	// Go through each byte of the result and AND the corresponding input bytes.
	int length = result._num_bytes;
	for (int i = 0; i < length; i++) {
	    result._bytes[i] = (byte)(arg1._bytes[i] & arg2._bytes[i]);
	}
	return result;
    }

    private static final int BITS_PER_BYTE = 8;
    private static final int MAX_SIZE = Character.MAX_VALUE;     // In bits.
    protected int _num_bits;
    protected int _num_bytes;
    protected byte[] _bytes;
}
