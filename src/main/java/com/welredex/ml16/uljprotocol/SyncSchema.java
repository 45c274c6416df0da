package com.welredex.ml16.uljprotocol;

import java.util.Vector;

/**
 * What one synchronization covers: the tables in upload/download order,
 * the publications with their masks (bit i of a mask stands for pubs[i]),
 * and the commit count that ends this upload.
 */
public class SyncSchema {
    public SyncSchema(String dbName) {
    }

    public void addTable(SyncTable table) {
        _tables.addElement(table);
    }

    public SyncTable getTable(int i) {
        return (SyncTable)_tables.elementAt(i);
    }

    public int getTableCount() {
        return _tables.size();
    }

    public void setEndCookie(int cookie) {
        _endCookie = cookie;
    }

    public int getEndCookie() {
        return _endCookie;
    }

    /** Keeps the array itself: the client updates these entries in place. */
    public void setPublications(SyncPublication[] pubs, long confirmMask, int confirmCount,
                                long checkMask, int checkCount, long syncMask, int syncCount,
                                boolean uploadedBefore) {
        _pubs = pubs;
        _confirmMask = confirmMask;
        _confirmCount = confirmCount;
        _syncMask = syncMask;
    }

    public SyncPublication[] getPublications() {
        return _pubs;
    }

    /** The number of valid entries in getPublications(). */
    public int getPublicationCount() {
        int n = 0;
        while (_pubs != null && n < _pubs.length && _pubs[n] != null && _pubs[n].log_id != -1) {
            n++;
        }
        return n;
    }

    public long getSyncMask() {
        return _syncMask;
    }

    public long getConfirmMask() {
        return _confirmMask;
    }

    public int getConfirmPubCount() {
        return _confirmCount;
    }

    /** The next publication after prev (null: the first) whose confirm bit is set. */
    public SyncPublication getConfirmPub(SyncPublication prev) {
        int n = getPublicationCount();
        int i = 0;
        if (prev != null) {
            while (i < n && _pubs[i] != prev) {
                i++;
            }
            i++;
        }
        for (; i < n; i++) {
            if ((_confirmMask & (1L << i)) != 0) {
                return _pubs[i];
            }
        }
        return null;
    }

    public boolean isConfirmPubsCorrected() {
        return _confirmPubsCorrected;
    }

    public void setConfirmPubsCorrected() {
        _confirmPubsCorrected = true;
    }

    private final Vector _tables = new Vector();
    private int _endCookie;
    private SyncPublication[] _pubs;
    private long _confirmMask;
    private int _confirmCount;
    private long _syncMask;
    private boolean _confirmPubsCorrected;
}
