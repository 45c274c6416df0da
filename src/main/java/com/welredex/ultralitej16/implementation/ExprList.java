package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprList extends ExprBinaryOperator {

    private boolean _is_ascending;
    private boolean _select;
    private boolean _order_by;
    private boolean _distinct;

    ExprList(short errOffset, Expr element, Expr list) {
        super(errOffset, (short) 26, element, list);
        copyDomain(element);
        propogateFlags();
    }

    ExprList(short errOffset, Expr element) {
        this(errOffset, element, null);
    }

    ExprList(Expr element) {
        this (element.getErrorOffset(), element, null);
    }
    
    ExprList(ParseResult element, ParseResult list) {
        this(element.getExpr().getErrorOffset(), element.getExpr(), list.getExpr());
    }
    
    ExprList(ParseResult elementMaker) {
        this(elementMaker.getExpr().getErrorOffset(), elementMaker.getExpr(), null);
    }
    
    Expr analyze(Preparer prepare) throws ULjException {
        // Find out if the element expression is a reference to a column
        // expression or some other type, and replace it with a column
        // reference expression, if necessary.
        _lhs = prepare.checkForColumnReference(_lhs);

        Expr element = _lhs;
        JrDomain dom = element.getDomain();
        if (dom == JrDomain.NULL) {
            if (!_select) {
                _domain = JrDomain.NULL;
                return this;
            } else {
                // SELECT NULL will make TINYINT of NULL
                dom = JrDomain.domTiny;
                element.setNullConstantDomain(prepare, dom);
            }
        } else if (dom == null) {
            // All we know now is that element is a parameter of some sort.
            if (_select || _order_by)
                JrException.throwException(-156, this);
        } else {
            element.verifyNotConditional();
        }

        setDomain(dom);
        propogateFlags(element);
        return this;
    }

    /**
     * Link the given list to the end of this list.
     * 
     * @param list
     *            ExprList to append.
     * @return this, the list.
     */
    ExprList append(ExprList list) {
        findRightmost().setRight(list);
        return this;
    }

    static ExprList append(ExprList list1, ExprList list2) {
        return list1 == null ? list2 : list1.append(list2);
    }

    Expr cloneSelf(JrConnection connection) throws ULjException {
        Expr elementClone = _lhs.cloneSelf(connection);
        Expr listClone = cloneExpr(connection, _rhs);
        ExprList copy = new ExprList(_error_offset, elementClone,
                listClone);
        copy.cloneAssign(this);
        copy._is_ascending = _is_ascending;
        copy._select = _select;
        copy._order_by = _order_by;
        copy._distinct = _distinct;
        return copy;
    }

    /**
     * Count the number of terms in this list.
     */
    final int countList() {
        int count = 0;
        ExprList rest = this;
        while (rest != null) {
            ++count;
            rest = rest.getRightList();
        }

        return count;
    }

    final void deduceAggregation() {
        _aggregate = _lhs._aggregate;
    }

    final void evaluate(PrepStmtBase stmt) throws ULjException {
        // Take on the null and true values of the element expression
        _is_null = _lhs._is_null;
        _is_true = _lhs._is_true;
    }

    final ExprList findRightmost() {
        ExprList expr = this;
        while (expr._rhs != null) {
            expr = (ExprList) expr._rhs;
        }
        return expr;
    }

    /**
     * Return the index'th term of the list, counting from 1.
     *
     * @param index
     * @return If index is out of range then null.
     */
    final ExprList getListOperand(int index) {
        if (index > 0) {
            ExprList list = this;
            while (index > 1) {
                --index;
                list = list.getRightList();
                if (list == null)
                    break;
            }
            return list;
        } else {
            return null;
        }
    }

    final Expr getMatchable() {
        // Follow references and matchables until they no longer change.
        Expr arg = getLeft();
        while (true) {
            Expr ref = arg.getReferencedExpression();
            Expr matchable = ref.matchable();
            if (matchable == arg)
                break;
            arg = matchable;
        }
        return arg;
    }

    final ExprList getRightList() {
        return (ExprList)_rhs;
    }

    final JrValue getValue()  throws ULjException {
        return _lhs.getValue();
    }

    final boolean isAscending() {
        return _is_ascending;
    }

    final boolean isOrderBy() {
        return _order_by;
    }

    final Expr makeReferenceForAggregate(DfoSubQuery subq) {
        // The entire list is handled at once.
        makeReferencesForAggregateList(subq, this);
        return this;
    }

    static void makeReferencesForAggregateList(DfoSubQuery subq,
            ExprList list) {
        while (list != null) {
            Expr arg = list.getLeft();
            arg = makeReferencesForAggregateExpr(subq, arg);
            list.setLeft(arg);
            list = list.getRightList();
        }
    }

    /**
     * Position the list to the given index. Return null if index is too high.
     * @param index
     * @return the expression or null;
     */
    final ExprList positionTo(int index) {
        ExprList list = this;
        while (list != null && index > 0) {
            --index;
            list = list.getRightList();
        }
        return list;
    }
    
    protected void propogateFlags() {
        propogateFlags(_lhs);
    }

    final void setAscending() {
        _is_ascending = true;
    }

    final void setNullConstantDomain(Preparer prepare, JrDomain dom)
            throws ULjException {
        _lhs.setNullConstantDomain(prepare, dom);
        _domain = _lhs.getDomain();
        propogateFlags(_lhs);
    }

    final boolean isDistinct() {
        return _distinct;
    }

    final void setDistinct() {
        _distinct = true;
    }

    final void setOrderBy() {
        _order_by = true;
    }

    final void setRight(ExprList rhs) {
        _rhs = rhs;
    }

    final void setSelect() {
        _select = true;
    }
    
}
