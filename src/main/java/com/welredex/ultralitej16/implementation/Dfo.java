/*
 * Serves as the base node of a query execution tree, where each node answers prepare, fetch,
 * restart and complete with a small byte state. From the subclasses in this document, 0 means a
 * row is current, while -1 and 1 mean the node sits before the start or past the end for a scan
 * direction (1 forward, -1 backward). The two static helpers turn a direction into the matching
 * end state or prepared state. Before execution, orderDfos finds the top of each region that can
 * be reordered and runs the join-order optimizer on it. Most hooks are empty defaults, so a node
 * with no children or expressions needs no overrides.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

abstract class Dfo implements TreeIterable {

    /**
     * Current position: 0 on a row, -1 or 1 at an end, other values from a subclass.
     */
    protected byte _state;
    /**
     * Starts true; getRoots clears it on any node that must not be the top of an optimization
     * region.
     */
    protected boolean _optimize_root;
    /**
     * Number of rows this node has produced, shown in the plan text.
     */
    protected int _fetch_ctr;
    protected short _error_offset;

    abstract byte complete(PrepStmtBase statement) throws ULjException;
    abstract void createPlan(StringBuffer buf);
    abstract byte fetch(PrepStmtBase statement, byte requestFlag) throws ULjException;
    abstract byte prepare(PrepStmtBase statement, byte requestFlag) throws ULjException;
    abstract byte restart(PrepStmtBase statement, byte requestFlag) throws ULjException;


    Dfo() { _optimize_root = true; }

    Dfo(short error_offset) { _error_offset = error_offset; _optimize_root = true; }

    /**
     * Counts a produced row only when the state is 0, then returns that state unchanged so fetch
     * can pass it straight back.
     */
    protected final byte updateFetchCtr() {
        byte prevState = _state;
        if (prevState == 0) {
            ++_fetch_ctr;
        }
        return prevState;
    }

    /**
     * Adds the fetch count after a colon once rows were produced, for example "dummy:3" after
     * three rows.
     */
    void appendToPlan(StringBuffer temp, String s) {
        temp.append(s);
        if (_fetch_ctr != 0) {
            temp.append(':');
            temp.append(_fetch_ctr);
        }
    }

    ExprList buildSelectAll(short error_offset, ExprList selList,
                            DfoSubQuery dfoForSubQuery, JrArray referencedTables)
                                throws ULjException {
        return selList;
    }

    void findOuterReferences(JrArray result_set, DfoSubQuery myDfo)
      throws ULjException {}

    void generate(Preparer preparer) throws ULjException {}

    /**
     * Direction -1 ends at -1; any other direction ends at 1.
     */
    static byte getEndState(byte direction) {
        return (direction == -1) ? (byte) -1 : (byte) 1;
    }

     final short getErrorOffset() { return _error_offset; }

    Dfo getLookupLink() { return null; }

    Expr getOptimizationPredicate() { return null; }

    /**
     * Prepares on the side opposite the direction: forward (1) starts at -1, so the first forward
     * fetch moves to 0, and any other value starts at 1.
     */
    static byte getPreparedState(byte direction) {
        return (direction != 1) ? (byte) 1 : (byte) -1;
    }

    /**
     * Runs two bottom-up passes. The first clears _optimize_root on the parent of any subquery,
     * group-by, temp-table node, child of a union-all, or already-cleared child, so a cleared flag
     * climbs the tree. The second collects each node that is still set and whose parent is missing
     * or cleared, which are the tops of the regions that may be reordered.
     */
    private JrArray getRoots() {
        JrArray result = new JrArray();
        DfoIter dfoIt1 = new DfoIterBottomUp(this);
        DfoIter dfoIt2;
        for(;;) {
            Dfo dfo1 = dfoIt1.next();
            Dfo parent = dfoIt1.getParent();
            if (dfo1 == null) break;
            // The null check on dfo1 comes first, so a finished iteration never reaches these
            // tests.
            if (parent != null && (dfo1 instanceof DfoSubQuery ||
                                   parent instanceof DfoUnionAll ||
                                   dfo1 instanceof DfoGroupBySingle ||
                                   dfo1 instanceof DfoTempTableBase ||
                                   !dfo1._optimize_root)) {
                dfoIt1.getParent()._optimize_root = false;
            }
        }
        dfoIt2 = new DfoIterBottomUp(this);
        for(;;) {
            Dfo dfo2 = dfoIt2.next();
            if (dfo2 == null) break;
            if ((dfo2._optimize_root && dfoIt2.getParent() == null) ||
                (dfo2._optimize_root && !dfoIt2.getParent()._optimize_root)) {
                result.append(dfo2);
            }
        }
        return result;
    }

    final byte getState() { return _state; }

    /**
     * Follows lookup links until it reaches a DfoSubQuery; the chain must lead to one, because the
     * base getLookupLink returns null.
     */
    static DfoSubQuery getSubQueryForDfo(Dfo dfoSubq) {
        while (!(dfoSubq instanceof DfoSubQuery)) {
            dfoSubq = dfoSubq.getLookupLink();
        }
        return (DfoSubQuery) dfoSubq;
    }

    boolean hasDeletedRow() { return false; }

    boolean isBound(BindInfo triggerInfo) { return true; }
    boolean isBound(PreparerQuery preparer) { return true; }

    void lookupColumnName(Preparer state, String column_name, String table_name)
            throws ULjException {}

    /**
     * Walks the list through its right links and sets each element's expression, and the list node
     * itself, to null.
     */
    final void makeListNull(ExprList p) throws ULjException {
        while (p != null) {
            p.getLeft().setNull();
            p.setNull();
            p = (ExprList) p.getRight();
        }
    }

    void makeReferencesForAggregates(DfoSubQuery subquery) {}

    void makeRowNull(PrepStmtBase statement) throws ULjException
    { _state = 0; }

    /**
     * Reads the root count on every pass. A root is reordered only when it has predicates,
     * contains an inner join and does not have too many nodes; otherwise its order is left as
     * built.
     */
    final void orderDfos(Preparer state) throws ULjException {
        JrArray dfos = getRoots();
        int ctr = 0;
        for(;;) {
            if (ctr >= dfos.count()) break;
            Dfo dfo = (Dfo) dfos.elementAt(ctr++);
            OptReorderData optReorderData =
                new OptReorderData(state, dfo);
            optReorderData.build();
            if (optReorderData._predicates != null &&
                optReorderData._has_inner_join &&
                !optReorderData._too_many_dfos) {
                optReorderData.computeOrder();
                optReorderData.reorderDfos();
            }
        }
    }

    boolean optimizeForGroupBy(PreparerQuery data_arg,
                               DfoSubQuery dfoSubq) {
        return true;
    }

    void optimizeQuery(PreparerQuery optReorderData)
            throws ULjException {}

    void optimizeToIndexDfos(PreparerQuery optReorderData)
            throws ULjException {}

    boolean referencesTable(ValidatorForTableRefs p) { return false;}

    void relocateForTempTable(DfoTempTableBase newInsertDfo) {}

    void removeSubQueryReferences(Preparer state)  throws ULjException {}

    /**
     * Calls the instance hook on every node the bottom-up iterator yields from dfo, so each node
     * clears its own expressions; a null dfo does nothing.
     */
    static void removeSubQueryReferences(Preparer state, Dfo dfo) throws ULjException {
        if (dfo != null) {
            DfoIterBottomUp dfoIter = new DfoIterBottomUp(dfo);
            for(;;) {
                Dfo child = dfoIter.next();
                if (child == null) break;
                child.removeSubQueryReferences(state);
            }
        }
    }

    void semanticCheckDown(Preparer preparer) {}

    Dfo semanticCheckUp(Preparer preparer) throws ULjException { return this; }

    final void setErrorOffset(short errorOffset) { _error_offset = errorOffset; }

    final void setState(byte newState) { _state = newState; }

    boolean traverseAll(TraverseAll traverse) throws ULjException {return false;}

    /**
     * The three child traversal defaults return null, so a node that does not override them looks
     * like a leaf to tree iteration.
     */
    public TreeIterable traverseChildNext(TreeIterable previousChild)
    { return null; }
    public TreeIterable traverseChildFirst(TreeIterable do_not_care)
    { return null; }
    public TreeIterable traverseChildReset(TreeIterable do_not_care)
    { return null; }

}
