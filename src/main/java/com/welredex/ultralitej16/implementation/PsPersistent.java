package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 *  Interface implemented by all classes which persist their state to
 *  disk. This interface supports schemes both for packing and
 *  unpacking persistent objects.
 */
interface PsPersistent
{
    /**
     * Store the instance in a page of a file.
     *
     * @param file file on which to store the object
     * @param fileOffset offset within the file at which to store the object
     * @param fileSize size of chunk on which to store the object
     * @param operation persistence operation
     * @param table table for which persistence is being performed
     *
     * @return result of packing the object
     */
    short   persist(  byte[] file, int fileOffset, int fileSize, int operation, JrTable table )
        throws ULjException;
    
    /**
     * Restore the instance from the unpacker's current position.
     */
    void    unpack( PsUnpack upk )
        throws ULjException;
    
} // interface PsPersistent
