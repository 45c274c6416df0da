package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 *  Interface implemented by all classes which persist their state to
 *  disk and respect COMMIT/ROLLBACK.
 */
interface PsPersistentTransaction
    extends    PsPersistent
{

    /**
     * Transform the object's state at the end of a transaction.
     */
    void    transformForAtEnd();

    /**
     * Complete the unpacking of this object.
     */
    void    completeUnpacking( PsPersist pstore )
        throws ULjException;

} // interface PsPersistentTransaction
