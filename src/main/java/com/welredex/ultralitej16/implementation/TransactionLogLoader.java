/*
 * Lets stored transactions be inserted in order and their rows made canonical.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

interface TransactionLogLoader
{
    void setCanonicalRows() throws ULjException;
    void sortInsert( Transaction aTransaction ) throws ULjException;
}
