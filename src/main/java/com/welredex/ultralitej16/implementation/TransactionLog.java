/*
 * Keeps transactions in log order and supports two forms. In undo form, each transaction's commit
 * id is its position and each forward link points to the next later transaction on the same row.
 * transformFromUndoFormat resets both to INVALID_COMMIT_ID. sortInsertTransaction keeps a separate
 * array ordered by ascending commit id, and MyIterator walks the log front to back.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class TransactionLog extends JrArray {
    
    protected TransactionLog() {}

    Iterator getIterator() { return new MyIterator(); }

    final Transaction getTransaction(int n) { return (Transaction) elementAt(n); }

    static void sortInsertTransaction(JrArray transactions, Transaction t)
        throws ULjException
    {
        // The transaction array is sorted by commit Id ascending.
        int i = 0;
        int n = 0;
        Transaction t2 = null;
        int cid = 0;

        // One step of an insertion sort: t is appended, then each element whose id is >= t's id
        // moves one slot right. Example: ids [1,3,5] plus a new 3 give [1,3,5,5], then [1,3,3,5],
        // and t lands at index 1. A new entry therefore goes before any equal ids.
        transactions.append(t);
        n = transactions.count();

        if(n > 1) {
            cid = t.getCommitId();
            for(i=n-1; i > 0; i--) {
                t2 = (Transaction) transactions.elementAt(i-1);
                if(t2.getCommitId() >= cid)
                    transactions.setElementAt(t2, i);
                else
                    break;
            }
            transactions.setElementAt(t, i);
        }
    }

    final void transformFromUndoFormat() 
    {
        Transaction t = null;

        int n = count();
        while (n > 0)
        {
            t = getTransaction(--n);
            // Both the id and the forward link are reset, so no position-based number stays in use
            // once the log leaves undo form.
            t.setCommitId(Transaction.INVALID_COMMIT_ID);
            t.setCommitIdForward(Transaction.INVALID_COMMIT_ID);
        }
    }


    final void transformToUndoFormat() throws ULjException 
    {
        if(count() <= 0)
        {
            return;
        }

        Transaction t = null;
        Transaction t2 = null;
        int i, j, n = count();
        JrTable base;

        // number the transactions by their position in the log
        for (i = n - 1; i >= 0; i--)
        {
            // The commit ids become positions 0 to n-1, and the forward links below are these
            // positions.
            getTransaction(i).setCommitId(i);
        }

        // link each transaction forward to the next later transaction on the same row,
        // searching forward from its position in the log
        for (i = n - 1; i >= 0; i--)
        {
            t = getTransaction(i);
            base = t.getTable();
            for (j = i + 1; j < n; j++)
            {
                t2 = getTransaction(j);
                // The match needs the same table object and a shared row, and only the nearest
                // later match is linked. A transaction with no later match keeps its forward link
                // unchanged.
                if(t2.getTable() == base && t2.sharesRowWith(t))
                {
                    t.setCommitIdForward(j);
                    break;
                }
            }
        }

    }

    /** Iterator interface */

    interface Iterator
    {
        Transaction next();
    }

    private final class MyIterator implements Iterator
    {
        private int _trNo = 0;

        MyIterator() { }

        public Transaction next()
        {
            // count() is read on each call, so entries appended during iteration are returned too.
            // null marks the end.
            if (_trNo < count())
                return getTransaction(_trNo++);
            return null;
        }
    }
}
