/*
 * Keeps a B-tree index whose nodes are stored as pages in persistent storage and loaded on demand.
 * A node can be a proxy that is filled from its page only when accessRoot, getChild, getLeft,
 * getParent, getRight or a position reaches it. Each node counts the references held to it by
 * parents, neighbours, the root, the last leaf and positions. The persistence keeps a record of a
 * node's id only while that count is above zero and a page id is set. Changed nodes join a
 * circular list headed by _updated, and checkPoint stores them and then writes the root page id
 * and level into the index's 8-byte schema chunk. When the reference-counting flag is set, row IDs
 * are recorded and removed as rows enter and leave the index.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ConfigPersistent;
import com.welredex.ultralitej16.ULjException;

final class PsIndex extends JrIndex {

    static int LEVEL_OFFSET   = 13;

    /**
     * Offset of the index's 8-byte schema chunk: the root page id is at +0 and the level at +4.
     * The loading constructor reads them, checkPointWrite writes them, and the chunk is freed with
     * length 8. A value of zero leaves the index non-persistent.
     */
    private int         _volatile_data;
    /**
     * Cached root page id, copied into the schema chunk by checkPointWrite. It is set by
     * initializeRoot, by the loading constructor and by updateRootObjectId.
     */
    private int         _root_page_id;
    /**
     * One member of the circular list of changed nodes, linked through _next_updated, or null when
     * the list is empty. New members are spliced in directly after it.
     */
    private BTNodePs    _updated;

    /**
     * Flag bit that makes insert, delete, update and the node row hooks record and remove PsRow
     * row IDs. It is set only for persistent indexes whose configuration enables lazy-loaded
     * indexes.
     */
    protected static final byte   REFERENCE_COUNTING_ROWS     = 0x20;

    /**
     *  PS version for creating new Indexes
     */
    PsIndex(String name, JrTable table, ConfigPersistent config, PsPersist persist, int vd, int max) throws ULjException {
        super(table, name, config, max);

        _volatile_data = vd;
        // With vd zero the persistent bit stays clear, so markIndexAsChanged, markNodeAsUpdated,
        // freeBTNode and releaseIndexPages do nothing for this index.
        if ( 0 != vd ) {
            _flags |= 0x14; // mark persistent, changed
            if ( config.getLazyLoadIndexes())
                _flags |= REFERENCE_COUNTING_ROWS;
        }
        // initializeLimits must run before initializeRoot, which relies on the key parameters
        // being set.
        if ( table.isSystemTable() ) {
            initializeLimits( config );
            initializeRoot();
            _flags &= (~0x40); // remove the init only flag
        }
    }

    /**
     *  PS version for loading indexes from a connection
     */
    PsIndex(PsTable table, String name, int flags, int vd, int max) throws ULjException {
        super(table, name, flags, max);
        PsDatabase db = (PsDatabase)table.getDatabase();
        PsPersist per = (PsPersist) db.getPersistence();

        // With vd zero no root node is allocated here.
        if ( 0 != vd ) {
            _flags |= 0x04; // persistent

            if (((ConfigPersistent)db.getConfiguration()).getLazyLoadIndexes())
                _flags |= REFERENCE_COUNTING_ROWS;

            _volatile_data = vd;
            // Reads back the two ints that checkPointWrite stores at the same offsets.
            _root_page_id = per.readStoreInt(vd + 0);
            _level        = per.readStoreInt(vd + 4);
            _ops_position = createPosition();

            // The root starts as an unloaded proxy built without a parent reference. setRoot
            // raises its count from 0 to 1 but records nothing while the page id is 0. setPageID
            // then records the node under _root_page_id.
            BTNodePs root = (BTNodePs) allocateNode();
            setRoot(root);
            root.setPageID(per, _root_page_id);
        }
    }

    // Root node may be a proxy; make sure it is loaded first
    BTNode accessRoot() throws ULjException {
        // ensureLoaded also reports the root to the page cache through referencePage, even when
        // the root is already loaded.
        ensureLoaded((BTNodePs) _root);
        return super.accessRoot();
    }

    /**
     *  allocate new BTNode persistent version
     */
    BTNode allocateNode() throws ULjException {
        // Builds a parentless node that references no other node, as used for the proxy root.
        return new BTNodePs(_max_hash_size, isReferenceCounting());
    }

    /**
     *  allocate new BTNode persistent version
     */
    BTNode allocateNode(byte loc, BTNode parent) throws ULjException {
        // The low two bits of loc pick the limit, so loc 0x05 gives c = 1 and uses _limits[1]. The
        // node constructor also adds a reference to the parent.
        int c = (byte)(loc & 0x03);
        return new BTNodePs(loc, _limits[c], parent, _max_hash_size, isReferenceCounting(), (PsPersist)_table.getPersistence());
    }

    void checkPoint() throws ULjException {
        checkPoint((PsPersist) _table.getPersistence());
    }

    void checkPoint(PsPersist persist) throws ULjException {
        // Walks the circular list once from the head, storing each node and unlinking it. It stops
        // when the successor is the head again: for A->B->C->A it stores A, B and C, then breaks
        // at C because f == A.
        BTNodePs f, n = _updated;
        if ( null != n ) {
            for (;;) {
                persist.storeBtNode(n, this);
                f = n._next_updated;
                n._next_updated = null;
                n._already_written = false;
                if (f == _updated)
                    break;
                else
                    n = f;
            }
        }
        // The list is empty after this, so hasBeenUpdated returns false until a node is marked
        // again.
        _updated = null;

        // The header is written only for PsTable indexes with the changed bit (0x10) set, and only
        // when persistence is active. The bit is cleared either way.
        if ( _table instanceof PsTable &&
             0 != (_flags & 0x10) ) {
            if ( persist.hasActivePersistence() )
                checkPointWrite(persist);
            _flags &= ~0x10; // clear changed
        }
    }

    /**
     *  Clears the list of updated nodes without writing them.
     */
    void checkPointComplete() {
        // Unlinks every node like checkPoint does, but stores nothing. The loop ends either on a
        // null link or on returning to the head.
        BTNodePs f, n = _updated;
        if ( null != n ) {
            while ( null != n ) {
                f = n._next_updated;
                n._next_updated = null;
                n._already_written = false;
                n = f;
                if (f == _updated)
                    break;
            }
            _updated = null;
        }
    }

    void checkPointWrite(PsPersist persist) throws ULjException {
         // The layout matches the loading constructor: root page id at +0, level at +4.
         persist.writeStoreInt(   _volatile_data + 0, _root_page_id );
         persist.writeStoreInt(   _volatile_data + 4, _level        );
    }

    // Allocation of position
    final Position createPosition() {
        return new PositionPs(this);
    }

    /**
     *  delete: PS override of JrIndex.delete to implement row
     *  reference counting.
     */
    final JrRow delete(DbPersistence p, JrRow row) throws ULjException {
        // The base delete returns the removed row, and that row's ID is dropped when row counting
        // is on.
        JrRow ret = super.delete(p, row);
        if (isReferenceCounting())
            ((PsRow)ret).removeRowID();
        return ret;
    }

    /**
     * A proxy is filled from its page with an unpacker that has no database. Every node passed in,
     * loaded or not, is then reported to the page cache.
     */
    void ensureLoaded(BTNode node) throws ULjException {
        BTNodePs n = (BTNodePs) node;
        if ( n.isProxy() ) {
                PsUnpack fast = new PsUnpack(null); // no database marker for index unpacks
                PsDatabase db = (PsDatabase)_table.getDatabase();
                ((PsPersist)db.getPersistence()).loadBtNode(n, this, fast, (PsTable)_table);
        }
        referencePage(node);
    }

    /**
     *  Each time we reference a row we must make sure the row is in memory
     *  this call performs the lock operation allowing us to lock in an
     *  already locked row for daisy chaining locks.
     */
    protected byte findRow(Position pos, JrRow row, HashValue hash, int flags, int findOption, boolean b_isTemp)
                           throws ULjException {
        // lockInMemory returns the earlier lock state, and the finally block restores exactly that
        // state. A row the caller had already locked therefore stays locked after the search, even
        // if the search throws.
        PsRow pr = (PsRow) row;
        boolean already_locked = pr.lockInMemory();
        try {
            return super.findRow(pos, pr, hash, flags, findOption, b_isTemp);
        } finally {
            pr.unlockInMemory(already_locked);
        }
    }

    void freeSchemaChunk(PsPersist persist) throws ULjException {
        if ( isPersistent()) {
            // The 8 bytes are the two ints that hold the root page id and the level.
            persist.freeSchemaChunk(_volatile_data, 8);
        }
    }

    /**
     *  Removes the node from the caches and the updated list and
     *  releases its page
     */
    protected void freeBTNode(BTNode node, DbPersistence p, boolean b_increment_references) throws ULjException {
        // Non-persistent indexes skip all of this. When b_increment_references is true, one
        // reference to the node is dropped first.
        if ( isPersistent() ) {
            PsPersist persist = (PsPersist) p;
            BTNodePs n = (BTNodePs) node;
            if ( b_increment_references ) {
                n.nodeUnref(persist);
            }

            // remove from updated list here and now!
            BTNodePs f = n._next_updated;
            n._next_updated = null;
            persist.removeFromCache(n);

            // f is null when the node is not in the changed list, so there is nothing to unlink.
            if ( null != f ) {
                // if we are the head of the list, move the head on,
                // or clear it if we were the only node
                if ( _updated == n && f == n ) {
                    _updated = null;
                }
                else {
                    // Walks the cycle from n's successor to find the node pointing at n and links
                    // it to f. For A->B->C->A with head A, removing B gives f = C, then C.next is
                    // A, then A.next is B, so A.next becomes C. The walk ends because n lies on
                    // the cycle.
                    if ( _updated == n ) _updated = f;

                    for ( BTNodePs o = f;; ) {
                        BTNodePs x = o._next_updated;
                        if ( x == n ) {
                            o._next_updated = f;
                            break;
                        }
                        else
                            o = x;
                    }
                }
            }

            int pid = n.getPageID();
            // A page id of 0 means no page was assigned, so none is released.
            if(pid != 0) {
                 persist.releasePage(pid);
            }

            // Drops the node's references to its parent and neighbours.
            n.release(persist);
        }
    }

    protected int getOffsetRootSchemaData() {
        return _volatile_data;
    }

    void insert(JrRow row) throws ULjException {
        // A row with no object id is stored before it is indexed, but only when neither of the two
        // low flag bits is set and persistence is active.
        if ( row.getObjectId() == 0 && 0 == (_flags & 0x03) && _table.getPersistence().hasActivePersistence() )
            ((PsTable)_table).storeRow((PsRow) row);
        super.insert(row);
        if (isReferenceCounting())
            ((PsRow)row).recordRowID();

    }

    /**
     *  Creates the initial root node for this index.  This code depends
     *  on the key params initialized already
     */
    void initializeRoot() throws ULjException {
        // Without active persistence the root keeps page id 0. It still joins the changed list,
        // which takes effect only for persistent indexes.
        super.initializeRoot();
        BTNodePs root = (BTNodePs)_root;
        PsPersist persistence = (PsPersist)(_table.getPersistence());
        if (persistence.hasActivePersistence()) { // at end, pages are given out at shutdown
            _root_page_id = persistence.getNewBtreePageId(_table.getTableId());
            root.setPageID(persistence, _root_page_id);
        }
        markNodeAsUpdated(root); /* join the updated list */
    }

    protected boolean isPersistent() {
        return 0 != (_flags & 0x04);
    }

    private boolean isReferenceCounting() {
       return 0 != (_flags & REFERENCE_COUNTING_ROWS );
    }

    boolean hasBeenUpdated() {
        return null != _updated;
    }

    /**
     * Normal PsIndexes do NOT need to be loaded in this way:
     * the BTNodePs.getChild() method will do that when necessary.
     */
    void load(PsPersist persist, JrTable table) throws ULjException {}

    /**
     * Loads the whole tree starting from the root's page.
     */
    void load(PsPersist persist, JrTable table, PsIndex temp, PsUnpack unpacker, PsRow cached) throws ULjException {
        persist.loadBtNode((BTNodePs)_root, this, temp, cached, unpacker, (PsTable)table, null, AFTER_ROWS);
    }

    /**
     *  The table's indices must have been created already.
     *  Loads the whole index starting from its root.
     */

    void loadUsingSystemIndex(PsTable table, int pos) throws ULjException {
        PsDatabase db = (PsDatabase)table.getDatabase();
        PsPersist persistence = (PsPersist) db.getPersistence();
        // The unpacker is bound to the database and the table, and a fresh row of the table serves
        // as scratch space for the load.
        PsUnpack temp = new PsUnpack(db);
        PsRow cached = (PsRow) table.createRow();
        temp.setTable(table);
        load(persistence, table, null, temp, cached);
    }

    protected void markIndexAsChanged() {
        // Sets the changed bit only on persistent indexes, which makes the next checkPoint rewrite
        // the schema chunk.
        if ( 0 != (_flags & 0x4) /* PERSISTENT */ ) {
            _flags |= 0x10;
        }
    }

    /**
     *  Adds the node to the circular list of updated nodes
     *  so it can be stored at the next checkpoint
     */
    protected void markNodeAsUpdated(BTNode node) {
        if ( isPersistent() ) {
            BTNodePs n = (BTNodePs) node;
            // The written mark is cleared on every call. A node is linked only when its link is
            // null, so marking it twice never adds it twice.
            n._already_written = false;

            // The first node points to itself and becomes the head, and later nodes go right after
            // the head. With A alone (A->A), adding B gives A->B->A, and then adding C gives
            // A->C->B->A.
            if ( n._next_updated == null ) {
                if ( null == _updated ) {
                    n._next_updated = n;
                    _updated = n;
                }
                else {
                    n._next_updated = _updated._next_updated;
                    _updated._next_updated = n;
                }
            }
        }
    }

    /**
     *  PERSISTENT Packs the volatile data offset of a temporary
     *  index into the buffer
     */
    int packForTempTable(byte[] b, int o, PsTable table) {
        // Returns o plus the byte count written by packRowpackedLong. unpackForTempTable reads the
        // value back.
        return o+Utility.packRowpackedLong(b, o, _volatile_data, false);
    }

    void releaseIndexPages(PsPersist persist) throws ULjException {
        PsIndex v = this;
        if ( v.isPersistent() ) {

            // reset the current node for this thread to clear refcounting
            // and reset the last leaf as well
            _ops_position.setCurrNode(null);
            // The position and the last leaf give up their node references first, so those
            // references are not left behind on released nodes.
            setLastLeaf(null);
            // accessRoot loads the root if it is still a proxy.
            BTNodePs n = (BTNodePs) v.accessRoot();
            releaseIndexPages(persist, n, _level);

            // Drops the reference that setRoot took on the root.
            n.nodeUnref(persist);
            v._root = null;

            // now free the index storage itself
            persist.freeSchemaChunk(v._volatile_data, 8);
        }
    }

    private void releaseIndexPages(PsPersist persist, BTNodePs n, int level) throws ULjException {
        BTNode bt;
        int i;
        // A loaded leaf breaks the link to its left neighbour in both directions. A left neighbour
        // that is still a proxy only loses this node's pointer.
        if ( 0 == level ) {
            if ( !n.isProxy()) {
                // the left node is a proxy, deconstruct our pointer
                bt = n.getLeftProxy();
                if ( null != bt) {
                    if ( !bt.isProxy() )
                        bt.setRight(persist, null);
                    n.setLeft(persist, null);
                }
            }
        }
        else {
            // Visits the _count+1 children from last to first. When the children are leaves they
            // are read straight from _children without loading them, while deeper children are
            // loaded through getChild. Each child's reference is dropped after its subtree is
            // released.
            i = n._count + 1;
            int limit = level-1;
            while ( i > 0 ) {
                BTNodePs f;
                if ( 0 == limit) { // last level just map bt.get
                    f = (BTNodePs) n._children[--i];
                }
                else {
                    f = (BTNodePs) n.getChild(--i, this);
                }
                releaseIndexPages(persist, f, limit);
                f.nodeUnref(persist);
            }
        }

        // Row IDs are removed for all _count+1 row slots of a loaded node before the slots are
        // cleared.
        if ( isReferenceCounting() && !n.isProxy() ) {
            i = n._count+1;
            while (i > 0) {
                JrRow row = n._rows[(--i)];
                if (row instanceof PsRow)
                    ((PsRow) row).removeRowID();
                n._rows[i] = null;
            }
        }

        n._count = 0;
        n._rows = null;
        n._hash_values = null;
        n._children = null;
        // Clearing the parent drops this node's reference to it.
        n.setParent(persist, null);

        n._next_updated  = null;

        persist.removeFromCache(n);
        // Removes the node from the cache before its page is released.
        persist.releasePage(n.getPageID());
    }

    protected void setLastLeaf(BTNode last) throws ULjException {
        // Holds exactly one reference on the last leaf. Setting the same node again is a no-op, so
        // its count is not raised twice.
        if (_last_leaf != last) {
            PsPersist persist = (PsPersist) _table.getPersistence();
            if ( null != _last_leaf )
                ((BTNodePs)_last_leaf).nodeUnref(persist);
            super.setLastLeaf(last);
            if ( null != _last_leaf )
                ((BTNodePs)_last_leaf).nodeRef(persist);
        }
    }

    protected void setRoot(BTNode root) throws ULjException {
        // Same pattern for the root: the old root is unreferenced and the new one referenced, with
        // a no-op for the same node.
        if (_root != root) {
            PsPersist persist = (PsPersist) _table.getPersistence();
            if ( null != _root )
                ((BTNodePs)_root).nodeUnref(persist);
            super.setRoot(root);
            if ( null != _root ) {
                ((BTNodePs)_root).nodeRef(persist);
            }
        }
    }

    void setVolatileData(int x) {
        _volatile_data = x;
        // Sets the changed bit directly, without the persistent check that markIndexAsChanged
        // makes.
        _flags |= 0x10; // changed...
    }

    /**
     *  PERSISTENT Creates a temporary index, then reads the packed
     *  data from a stream for the index and applies it to it's
     *  target
     */
    static PsIndex unpackForTempTable(byte[] b, int o, PsTable table) throws ULjException {
        // Reads the offset written by packForTempTable. A nonzero value makes the new index
        // persistent and reads its root and level from that chunk.
        int vp = (int)Utility.unpackRowpackedLong(b, o);
        Utility.getNextOffset();
        PsIndex nu = new PsIndex(table, "sort-index", 0, vp, ConstraintIndex.USE_DEFAULT_MAX_HASH_SIZE);
        return nu;
    }

    JrRow update(JrRow row, JrRow old) throws ULjException {
       PsRow nr = (PsRow)row;
       PsRow or  = (PsRow)old;
       // Both rows stay locked in memory during the base update and return to their earlier lock
       // states afterwards. The new row's ID is recorded and the old row's ID removed.
       boolean nr_locked = nr.lockInMemory(); // lock in and get status
       boolean or_locked = or.lockInMemory(); // lock in and get status
       try {
            JrRow res = super.update(row, old);
            if (isReferenceCounting()){
                nr.recordRowID();
                or.removeRowID();
           }
           return res;
        } finally {
            ((PsRow)row).unlockInMemory(nr_locked);      // unlock to previous state
            ((PsRow)old).unlockInMemory(or_locked);      // unlock to previous state
        }
    }

    void updateRootObjectId() {
        // Copies the root's current page id into the cached field so the next checkPointWrite
        // stores it.
        _root_page_id = ((BTNodePs)_root).getPageID();
    }

    // remove RowID if one has been added
    void updateTempTableRow(JrRow row) throws ULjException {
        super.updateTempTableRow(row);
        // Rows with object id zero are left as the base method handled them.
        if (row.getObjectId() != 0){
            PsRow pr = (PsRow)row;
           if(isReferenceCounting())
               ((PsPersist)_table.getPersistence()).removeRowID(pr); // because the row ID is removed in delete() method but not here
            pr.getTable().deleteTempTableRow(row, false);
        }
    }

    /**
     *  Writes the new index and, with active persistence, stores
     *  its updated nodes right away.
     */
    void writeNewIndex(JrConnection connection, int cat_id, int flags) throws ULjException {
        super.writeNewIndex(connection, cat_id, flags);
        PsPersist persist = (PsPersist) _table.getPersistence();

        // With active persistence the index's changed nodes and header are written at once.
        if ( persist.hasActivePersistence() ) {
            checkPoint(persist);
            checkPointComplete();
        }
    }

    void consolidateIndexPageCache() throws ULjException {
        ((PsPersist) _table.getPersistence()).consolidateIndexPageCache();
    }

    void referencePage(BTNode page) throws ULjException {
        // Only persistent nodes are reported to the page cache. The same check applies in
        // removeFromPageCache.
        if ( page instanceof BTNodePs ) {
            BTNodePs node = (BTNodePs) page;
            PsPersist persist = (PsPersist) _table.getPersistence();
            persist.referencePage(this, node);
        }
    }

    void removeFromPageCache(BTNode page) throws ULjException {
        if ( page instanceof BTNodePs ) {
            BTNodePs node = (BTNodePs) page;
            PsPersist persist = (PsPersist) _table.getPersistence();
            persist.removeFromCache(node);
        }
    }

    /**
     * Persistent node that tracks its page id, its reference count, its place in the changed list
     * and the references to its neighbours and parent.
     */
    static final class BTNodePs extends BTNode {
        /**
         * Number of references held through nodeRef. The persistence records the node only while
         * this is above zero.
         */
        private int _ref_count;
        /**
         * Page id, where 0 means no page has been assigned.
         */
        private int _page_id;

        /* Link in the circular list of updated nodes */
        BTNodePs _next_updated;

        /**
         * Copied from the index's row-counting flag when the node is built.
         */
        boolean  _is_ref_counting;
        /**
         * Reset to false whenever the node is marked as updated or leaves the changed list.
         */
        boolean  _already_written;

        BTNodePs _cache_younger;
        BTNodePs _cache_older;
        /**
         * Set by lock and cleared by unlock.
         */
        boolean  _cache_locked;
        /**
         * Read by setAsProxy to reach the persistence, so it must be set before setAsProxy is
         * called.
         */
        PsIndex  _cache_index;

        BTNodePs(final byte loc, final int limit, final BTNode parent, final int max_hash, final boolean reference_counting, final PsPersist persist) throws ULjException {
           super(loc, limit, parent, max_hash);
           // The child holds a reference to its parent for as long as it points to it.
           if ( parent != null ) {
               ((BTNodePs)parent).nodeRef(persist);
            }
            _is_ref_counting = reference_counting;
        }

        /* Does not increment any reference count */
        BTNodePs(final int max_hash, final boolean reference_counting) {
            // Used by allocateNode() for proxies.
            super(max_hash);
            _is_ref_counting = reference_counting;
        }

        int getPageID() {
            return _page_id;
        }

        BTNode getChild(int loc, JrIndex index) throws ULjException {
            // The child is loaded before it is returned. setParent references this node only when
            // the child pointed elsewhere before.
            BTNodePs child = (BTNodePs)(getChildProxy(loc));
            ((PsIndex) index).ensureLoaded(child);
            child.setParent((PsPersist)(index.getTable().getPersistence()), this);
            return child;
        }

        BTNode getLeft(JrIndex index) throws ULjException {
            // Neighbours and parents are loaded on demand, and a null link is returned unchanged.
            if ( null != _left ) {
                ((PsIndex) index).ensureLoaded(_left);
            }
            return _left;
        }

        BTNode getParent(JrIndex index) throws ULjException {
             if ( null != _parent ) {
                 ((PsIndex) index).ensureLoaded(_parent);
             }
             return _parent;
        }

        BTNode getRight(JrIndex index) throws ULjException {
             if ( null != _right ) {
                 ((PsIndex) index).ensureLoaded(_right);
             }
             return _right;
        }

        JrRow getRow(int i) throws ULjException {
            JrRow result = super.getRow(i);
            // Rows read out of a node are brought into memory before being returned.
            PsRow.ensureInMemory(result);
            return result;
        }

        boolean hasBeenUpdated() {
            // either we are the list, or the list contains us
            return _next_updated != null;
        }

        boolean isReferenceCounting() {
            return _is_ref_counting;
        }

        void loadChild(DbPersistence p, BTNode child, int c) throws ULjException {
            BTNodePs ca = (BTNodePs) child;
            // The child is referenced before the base method links it in. removeChild drops the
            // same reference.
            ca.nodeRef((PsPersist)p);
            super.loadChild(p, child, c);
        }

        /**
         *  Loads count hash values from the buffer, if the index
         *  keeps hash values, and sets the node's count.
         *  @return the offset after the hash values
         */
        int loadHash(byte[] b, int offset, int count) {
            // Each entry takes _max_hash_size bytes, so count 5 with size 4 copies 20 bytes and
            // returns offset+20. With size 0 nothing is copied and the offset is unchanged, but
            // the count is still set.
            if ( 0 < _max_hash_size )
                System.arraycopy(b, offset, _hash_values, 0, count*_max_hash_size);
            _count = (short) count;
            return offset+count*_max_hash_size;
        }

        void lock() {
            _cache_locked = true;
        }

        void nodeRef(final PsPersist persist) throws ULjException {
            // Only the 0-to-1 transition records the node, and only when it has a page. nodeUnref
            // removes the record on the 1-to-0 transition.
            if ( _ref_count++ == 0 && _page_id != 0 ) {
                persist.recordNodeID(this);
            }

        }

        void nodeUnref(final PsPersist persist) throws ULjException {
            if ( 0 == --_ref_count && _page_id != 0 ) {
                persist.removeNodeID(this);
            }
        }

        /**
         * Drops the references to the parent and both neighbours and clears the arrays.
         */
        void release(PsPersist persist) throws ULjException {
            if ( null != _parent )
                ((BTNodePs)_parent).nodeUnref(persist);
            _parent = null;
            if ( null != _left )
                ((BTNodePs)_left).nodeUnref(persist);
            _left = null;
            if ( null != _right )
                ((BTNodePs)_right).nodeUnref(persist);
            _right = null;

            _rows = null; // get rid of as many references to ourselves as possible
            _hash_values = null;
            _children = null;
        }

        void removeChild(DbPersistence p, BTNode child) throws ULjException {
            BTNodePs ca = (BTNodePs) child;
            ca.nodeUnref((PsPersist)p);
        }

        void rowRef(final JrRow row) throws ULjException {
            // Row hooks act only when row counting is on for this node.
            if ( _is_ref_counting ) {
                ((PsRow) row).recordRowID();
            }
        }

        void rowUnref(final JrRow row) throws ULjException {
            if ( _is_ref_counting ) {
                ((PsRow) row).removeRowID();
            }
        }

        /**
         *  Drops the node's contents and its references to other
         *  nodes, turning it back into a proxy.
         */
        void setAsProxy() throws ULjException {
            int i;
            PsPersist persist = (PsPersist)_cache_index.getTable().getPersistence();

            _hash_values = null;

            if ( _is_ref_counting ) {
                // A leaf has _count+1 row slots to check, while an internal node has _count.
                i = isLeaf() ? _count + 1 : _count;
                while (i > 0) {
                    JrRow row = _rows[(--i)];
                    if (row instanceof PsRow)
                        ((PsRow) row).removeRowID();
                }
            }

            _rows = null;

            // Each of the _count+1 children gives up one reference. A child that is still a proxy
            // also loses its pointer to this node.
            if ( null != _children ) {
                i = _count+1;
                while ( i > 0 ) {
                    BTNodePs childnode = (BTNodePs) _children[--i];
                    if ( childnode.isProxy() ) {
                        // drop the proxy's pointer to us
                        childnode.setParent(persist, null);
                    }
                    childnode.nodeUnref(persist);
                }
                _children = null;
            }

            if ( null !=  _parent )
                ((BTNodePs)_parent).nodeUnref(persist);
            _parent = null;
            if ( null != _left )
                ((BTNodePs)_left).nodeUnref(persist);
            _left = null;
            if ( null != _right )
                ((BTNodePs)_right).nodeUnref(persist);
            _right = null;
        }

        void setLeft(DbPersistence p, BTNode left) throws ULjException {
            // Unreferences the old neighbour before referencing the new one, and does nothing for
            // the same node. setParent and setRight follow the same pattern.
            if ( left != _left ) {
                PsPersist persist = (PsPersist) p;
                if ( null != _left )
                    ((BTNodePs)_left).nodeUnref(persist);
                _left = left;
                if ( null != _left )
                    ((BTNodePs)_left).nodeRef(persist);
            }
        }

        /**
         * Sets the page id, keeping the persistence's record of
         * node ids in step.
         */
        void setPageID(final PsPersist persist, final int page_id) throws ULjException {
            // A node that already has a page has its record moved to the new id. A node without
            // one is given the id and then recorded, whatever its reference count.
            if ( 0 != _page_id ) {
                persist.replaceNodeID(this, page_id);
                _page_id = page_id;
            }
            else {
                _page_id = page_id;
                persist.recordNodeID(this);
            }
        }

        void setParent(DbPersistence p, BTNode parent) throws ULjException {
            if ( parent != _parent ) {
                PsPersist persist = (PsPersist) p;
                if ( null != _parent )
                    ((BTNodePs)_parent).nodeUnref(persist);
                _parent = parent;
                if ( null != _parent )
                    ((BTNodePs)_parent).nodeRef(persist);
            }
        }

        void setRight(DbPersistence p, BTNode right) throws ULjException {
            if ( right != _right ) {
                PsPersist persist = (PsPersist) p;
                if ( null != _right )
                    ((BTNodePs)_right).nodeUnref(persist);
                _right = right;
                if ( null != _right )
                    ((BTNodePs)_right).nodeRef(persist);
            }
        }

        int storeHash(byte[] b, int o) {
            // Writes _count entries of _max_hash_size bytes, mirroring loadHash, and returns the
            // advanced offset.
            if ( 0 < _max_hash_size ) {
                // DEAL WITH THE HASH VALUES NOW
                int hr = _count * _max_hash_size;
                System.arraycopy(_hash_values, 0, b, o, hr);
                o += hr;
            }
            return o;
        }

        /**
         *  This performs a pageID swap with another node
         */
        void swap(DbPersistence p, BTNode node) throws ULjException {
            // Both records are removed before the page ids are exchanged, so neither node stays
            // recorded under its old id, and then both are recorded under their new ids.
            BTNodePs n = (BTNodePs) node;
            int tmp = n._page_id;
            PsPersist persist = (PsPersist) p;
            persist.removeNodeID(this);
            persist.removeNodeID(n);
            n._page_id = _page_id;
            _page_id = tmp;
            persist.recordNodeID(this);
            persist.recordNodeID(n);
        }

        void unlock() {
            _cache_locked = false;
        }
    }


    /**
     * Position that holds one reference on its current node.
     */
    static final class PositionPs extends Position {
        protected PositionPs(PsIndex indin) {
            super(indin);
        }

        /**Specialized for reference counting*/
        protected BTNode accessNode() throws ULjException {
            BTNodePs n = (BTNodePs) _curr_node;
            // A proxy is loaded first, which also reports its page. A loaded node is reported
            // directly, so both paths update the page cache.
            if ( n.isProxy() ) {
                 ((PsIndex) _index).ensureLoaded(n);
            }
            else {
                _index.referencePage(n);
            }
            return n;
        }

        void release() throws ULjException {
            // Gives up the reference held on the current node before the base release. reset does
            // the same before the base reset.
            if ( null != _curr_node ){
                DbPersistence p = _index.getTable().getPersistence();
                ((BTNodePs)_curr_node).nodeUnref((PsPersist) p);
            }
            super.release();
        }

        /**Specialized for reference counting*/
        void reset() throws ULjException {
            if ( null != _curr_node ){
                DbPersistence p = _index.getTable().getPersistence();
                ((BTNodePs)_curr_node).nodeUnref((PsPersist) p);
            }
            super.reset();
        }

        protected void setCurrNode(BTNode nu) throws ULjException {
            // Setting the same node is a no-op. Otherwise the old node is unreferenced and the new
            // node referenced after the base assignment.
            if ( nu != _curr_node ) {
                PsPersist persist = (PsPersist) _index.getTable().getPersistence();
                if ( null != _curr_node ) {
                    ((BTNodePs)_curr_node).nodeUnref(persist);
                }
                super.setCurrNode(nu);
                if ( null != _curr_node )
                    ((BTNodePs)_curr_node).nodeRef(persist);
            }
        }
    }
}
