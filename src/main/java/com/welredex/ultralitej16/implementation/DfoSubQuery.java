/*
 * Represents one SELECT query block as a node in a tree of dataflow operators, wrapping a single
 * child chain of scans, filters and unions. Preparation runs in a fixed order. semanticCheckDown
 * saves the enclosing lookup link and subquery and installs this node. semanticCheckUp then
 * resolves the select list, aliases, WHERE, GROUP BY, HAVING and ORDER BY, and restores those
 * links. Finally optimizeQuery stacks grouping, filter, temp-table, distinct and row-limit
 * operators over the child. The _temp_* flags carry decisions from one optimize step to the next,
 * so those steps must keep their order. At run time fetch takes a row from the child and evaluates
 * the select list.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

/**
 * Each clause is held as a linked ExprList whose right links form the list. The child chain in
 * _child grows upward as the constructors and optimizeQuery wrap it in new operators.
 */
final class DfoSubQuery
extends DfoSingleChild
{
    /**
     * Grouping expressions. After analyzeGroupBy, each entry's left holds an ExprGroupBy wrapper.
     * optimizeGroupBy may briefly append a distinct-aggregate argument, and optimizeQuery sets the
     * field to null once a grouping operator or temp table has taken the list.
     */
    protected ExprList _group_by;
    /**
     * ORDER BY entries. analyzeOrderBy rewrites matched entries into references to select items.
     * optimizeOrderBy sets the field to null when an index scan delivers the entire requested
     * order.
     */
    protected ExprList _order_by;
    /**
     * The one aggregate call written with DISTINCT in this block; setFunctionWithDistinct rejects
     * a second one. Its right operand is an ExprList whose first expression is the aggregate's
     * argument.
     */
    protected ExprBinaryOperator _func_distinct;
    /**
     * Set by optimizeGroupByOrderBy when a single temp table can serve both grouping and sorting;
     * the two flags below are then cleared.
     */
    protected boolean _temp_combine_order_group_by;
    /**
     * True when grouping cannot be read in index order, so optimizeQuery builds a group-by temp
     * table. It is set during analysis for any grouping expression that is not a plain column
     * reference, and later by the optimize steps.
     */
    protected boolean _temp_group_by;
    /**
     * True when rows must be sorted in a temp table rather than read in index order;
     * optimizeOrderBy sets it whenever it cannot finish the order from an index.
     */
    protected boolean _temp_order_by;

    /**
     * True only while a clause that may hold aggregate calls is being checked;
     * verifyAggregateFunctionAllowed raises an error when it is false.
     */
    private boolean _aggr_funs_allowed;
    /**
     * Set by markAsRoot on the node that must fill the statement metadata: the root itself, or the
     * last select of a union chain under it.
     */
    private boolean _build_metadata;
    private boolean _for_read_only;
    private boolean _for_update;
    private boolean _force_order;
    private boolean _has_aggregate;
    /**
     * Set at the start of semanticCheckUp and read through hasBeenAnalyzed.
     */
    private boolean _has_been_analyzed;
    private boolean _is_derived_table;
    private boolean _is_distinct;
    private boolean _is_root;
    private boolean _optimized;
    /**
     * Keeps a node from being printed twice when several paths reach it; startPlan resets it.
     */
    private boolean _plan_displayed;
    /**
     * Set by optimizeDistinctOrderBy and passed to the order-by temp table, so that duplicates are
     * removed after the sort instead of by a separate distinct step.
     */
    private boolean _distinct_order_by;
    /**
     * Requests a distinct temp table. It may be set from outside through
     * requiresDistinctTempTable, and it is cleared when grouping or sorting already makes rows
     * distinct.
     */
    private boolean _temp_distinct;
    /**
     * Set when a DISTINCT aggregate must be computed through its own temp table, which happens
     * when grouping itself needs a temp table.
     */
    private boolean _temp_distinct_agg;
    /**
     * Row limit and starting offset taken from the statement. A positive _limit adds a DfoRowLimit
     * as the very last optimize step, so the limit counts fully processed rows.
     */
    private int _limit;
    private int _start_at;
    /**
     * Position of * in the select list. Zero means there is no * and the parsed select list is
     * kept. Any other value leaves _select null until semanticCheckUp builds it from the children.
     */
    private short _star_locn;

    /**
     * Values that were current before semanticCheckDown installed this node. semanticCheckUp puts
     * them back, so that after a nested subquery is checked, lookup returns to the outer scope.
     */
    private Dfo _lookup_link;
    private DfoSubQuery _outer_sub_query;
    /**
     * Chains the non-root subqueries of one prepared statement, starting from the root's own
     * field. generate pushes each new subquery at the front, and getNextSubquery follows the
     * chain.
     */
    private DfoSubQuery _subquery_chain;
    private Expr _having;
    private ExprList _select;

    /**
     * ExprAlias entries, each tied to the select list entry it names. They are used by alias
     * lookup and by the cloning of alias references in GROUP BY and ORDER BY.
     */
    private ExprList _aliases;
    /**
     * Aggregate calls collected by makeReferenceForAggregate. The grouping operator takes
     * ownership of them through getAggFunCalls, which clears the field.
     */
    private ExprList _agg_funs;
    /**
     * For a derived table, the column name list and the table name. Both are checked against the
     * select list in semanticCheckUp and used by lookupInDerivedTable and buildSelectAll.
     */
    private ExprList _derived_col_names;
    private String _derived_table_name;

    //
    // Used to create a DfoSubQuery for UNION processing
    //

    DfoSubQuery(DfoUnionAll union)
    {
        // Only the child is set here; the select list and every clause start as null or zero until
        // the caller sets them.
        _child = union;
    }

    //
    // Used to create a DfoSubQuery over a filtered table scan
    //

    DfoSubQuery(DfoTableScan table_scan, DfoFilter filter)
    {
        _child = table_scan;
        // The filter is inserted between this node and the scan, so the subquery reads only rows
        // that pass it.
        addWhere(filter);
    }

    //
    // Used to create a DfoSubQuery for SELECT processing
    //

    DfoSubQuery(Parser.SelectData select_data, ParseResult select_list,
                        ParseResult table_exprs, ParseResult where_expr,
                        ParseResult group_by_expr, ParseResult having_expr)
    {
        _aliases = select_data._aliases;

        // The assignment both stores the star location and tests it. When a * is present, the
        // select list stays null and semanticCheckUp expands it from the children.
        if ((_star_locn = select_data._star_locn) == 0)
            _select = (ExprList)select_list.getExpr();
        _child = table_exprs.getDfo();

        _group_by = (ExprList)group_by_expr.getExpr();
        _having = having_expr.getExpr();
        _is_distinct = select_data._distinct;
        _force_order = select_data._force_order;

        _start_at = select_data._start_at;
        // The parsed TOP value becomes the row limit; zero or less adds no limit operator.
        _limit = select_data._top;

        // Must follow the assignment of _child, because addWhere places the filter above whatever
        // the child is at that moment.
        addWhere((DfoFilter)where_expr.getDfo());

        // A GROUP BY or HAVING makes the block aggregate even when no aggregate call appears. An
        // aggregate call elsewhere sets the flag through markContainingAggregate.
        if (_group_by != null ||
                _having != null)
            _has_aggregate = true;
    }

    /**
     * Pushes the filter onto the top of the child chain, so the filter reads from the old child
     * and this node reads from the filter. A null filter leaves the chain unchanged.
     */
    private void addWhere(DfoFilter filter)
    {
        if (filter != null)
        {
            filter.setChild(_child);
            _child = filter;
        }
    }

    /**
     * Compares each alias name with every later one using the database's name comparison, so the
     * cost grows with the square of the alias count. The first repeat raises an error reported at
     * the earlier alias. For the aliases x, y, x, the first x is compared with y and then matched
     * by the third entry.
     */
    private void analyzeAliases()
    throws ULjException
    {
        ExprList select_alias = _aliases;
        while (select_alias != null)
        {
            String name = ((ExprAlias)select_alias.getLeft()).getName();
            ExprList next = select_alias;
            while ((next = next.getRightList()) != null)
            {
                if (JrDatabase.equalsName(name,
                        ((ExprAlias)next.getLeft()).getName()))
                    JrException.throwException(-830, select_alias);
            }
            select_alias = select_alias.getRightList();
        }
    }

    /**
     * Checks each grouping expression, replaces references to aliased select items with clones,
     * and wraps each entry in an ExprGroupBy. An expression whose domain is not comparable raises
     * an error. Any grouping expression that is not a plain column reference, such as a+1, sets
     * _temp_group_by, because no index order can supply it.
     */
    private void analyzeGroupBy(Preparer preparer)
    throws ULjException
    {
        if (_group_by != null)
        {
            preparer.checkSemanticsExprList(_group_by, null);

            // Cloning runs before the wrapping loop, because cloneAliasesInExprList replaces the
            // root expression of each entry, and that root must still be the bare expression.
            cloneAliasesInExprList(preparer, _group_by);

            for (ExprList group_by = _group_by; group_by != null;
                    group_by = group_by.getRightList())
            {
                if (!group_by.getDomain().isComparable())
                    JrException.throwException(-710, group_by);
                Expr group = group_by.getLeft();
                if (!(group instanceof ExprColumnRef))
                    _temp_group_by = true;
                group_by.setLeft(new ExprGroupBy(group));
            }
        }
    }

    private void analyzeHaving(Preparer preparer)
    throws ULjException
    {
        // HAVING is checked as a whole tree; aggregate calls are allowed here because
        // semanticCheckUp sets _aggr_funs_allowed around this call.
        if (_having != null)
            preparer.checkSemanticsExprTree(_having);
    }

    /**
     * Resolves ORDER BY names with lookup starting at this node and extended lookup on, so select
     * aliases are visible. Each entry is then matched to a select item, either by position or by
     * expression equality.
     */
    private void analyzeOrderBy(Preparer preparer)
    throws ULjException
    {
        // Make sure expressions in order by list match select list
        if (_order_by != null)
        {
            preparer.setLookupStart(this);
            preparer.setExtendedLookup(true);
            preparer.checkSemanticsExprList(_order_by, null);

            for (ExprList order_by = _order_by; order_by != null;
                    order_by = order_by.getRightList())
            {
                boolean found = false;
                ExprList select = _select;
                Expr order = order_by.getLeft();
                JrDomain dom = order.getDomain();

                // An integer constant is a 1-based position, so ORDER BY 2 picks the second select
                // entry. getListOperand returns null past the end of the list, and that raises an
                // error.
                if (order instanceof ExprConstant && dom.isIntegral())
                {
                    select = select.getListOperand(order.getValue().getInt());
                    if (select == null)
                        JrException.throwException(-152, order);
                    found = true;
                }
                else
                {
                    if (!dom.isComparable())
                        JrException.throwException(-710, order);
                    // Otherwise the first select entry whose expression matches wins. An entry
                    // with no match is left as written and is not linked to any select item.
                    while (select != null)
                    {
                        if (order.matches(select.getLeft()))
                        {
                            found = true;
                            break;
                        }
                        select = select.getRightList();
                    }
                }

                // If found, change to column reference to select list
                if (found)
                {
                    // The ORDER BY entry now references the select expression, and both sides are
                    // flagged. optimizeDistinctOrderBy later reads the select-side flag through
                    // isOrderBy to tell sorted items from unsorted ones.
                    order_by.setLeft(select.getLeft().createReference());
                    order_by.setOrderBy();
                    order_by.setDomain(order_by.getLeft().getDomain());
                    select.setOrderBy();
                }
            }
            // Runs after matching, so that entries not tied to a select item still have their
            // alias references replaced by clones.
            cloneAliasesInExprList(preparer, _order_by);
        }
    }

    /**
     * Adds this subquery's columns when it is a derived table being expanded by a * in an
     * enclosing query dfo. For its own expansion, or for a plain subquery, it adds nothing and
     * returns the tail unchanged. The returned tail lets the caller chain the next child's columns
     * after these.
     */
    @Override
    ExprList buildSelectAll(short select_star_locn, ExprList select_star,
        DfoSubQuery dfo, JrArray metadata)
    throws ULjException
    {
        if (_is_derived_table && this != dfo)
        {
            // Add derived table metadata
            if (metadata != null)
            {
                // Each derived column name is recorded in the statement metadata under the derived
                // table name.
                ExprList derived_col_names = _derived_col_names;
                while (derived_col_names != null)
                {
                    ExprName col_info =
                        (ExprName)derived_col_names.getLeft();
                    MetaData.createSelectStarDerivedColumn(metadata,
                        _derived_table_name, col_info.getName());
                    derived_col_names = derived_col_names.getRightList();
                }
            }

            // Redirect all references to select columns in derived table.

            ExprList select = _select;
            // Creates one ExprSubQueryRef per select item, numbered from zero, so the outer select
            // reads each value produced by this subquery. Each new entry takes the domain of the
            // matching list entry.
            int select_count = select.countList();
            for (int i = 0; i < select_count; i++)
            {
                JrDomain domain = select.getDomain();

                ExprSubQueryRef expr_sub_ref =
                    new ExprSubQueryRef(this, i, select_star_locn);
                expr_sub_ref.setDomain(domain);

                ExprList sub_query_select_list =
                    new ExprList(select_star_locn, expr_sub_ref);
                sub_query_select_list.setDomain(domain);

                // The first new column starts the caller's select list; later ones are appended
                // after the current tail.
                if (select_star == null)
                    dfo.setSelectList(sub_query_select_list);
                else
                    select_star.setRight(sub_query_select_list);

                select_star = sub_query_select_list;
                select = select.getRightList();
            }
        }
        return select_star;
    }

    /**
     * Walks each entry bottom up and replaces every ExprTempRef that points at an aliased select
     * expression with a fresh clone of that expression, so the clause owns its own copy instead of
     * sharing the select list's node. The rebuilt root is stored back, because the replacement may
     * have changed it. Does nothing when there are no aliases.
     */
    private void cloneAliasesInExprList(Preparer preparer,
                                                        ExprList expr_list)
    throws ULjException
    {
        if (_aliases != null)
        {
            while (expr_list != null)
            {
                ExprIterBottomUp iter =
                    new ExprIterBottomUp(expr_list.getLeft());

                Expr child;
                while ((child = iter.next()) != null)
                {
                    if (child instanceof ExprTempRef)
                    {
                        Expr ref = ((ExprTempRef)child).getReferencedExpression();
                        // The temp reference is followed twice to reach the underlying expression
                        // that the alias entries also resolve to.
                        ref = ref.getReferencedExpression();

                        ExprList alias = _aliases;
                        while (alias != null)
                        {
                            // Compares by identity, so only an alias of that exact select node
                            // matches, not one with an equal expression.
                            if (((ExprAlias)alias.getLeft()).getAliasedExpr().
                                    getReferencedExpression() == ref)
                            {
                                Expr clone = ref.cloneSelf(preparer.getConnection());
                                iter.replace(clone);
                                break;
                            }
                            alias = alias.getRightList();
                        }
                    }
                }
                expr_list.setLeft(iter.getRoot());

                expr_list = expr_list.getRightList();
            }
        }
    }

    /**
     * Turns an already parsed subquery into a derived table. It names the table from the lexer
     * token and attaches the column name list; count and duplicate checks happen later in
     * semanticCheckUp.
     */
    static final DfoSubQuery createDerivedTable(Lexer lexer,
        ParseResult query,
        ParseResult derived_table_name,
        ParseResult derived_table_cols)
    {
        DfoSubQuery sub_query = (DfoSubQuery)query.getDfo();
        sub_query._derived_table_name =
            lexer.getString(derived_table_name.getTokenOffset(),
                derived_table_name.getTokenLength());
        sub_query._derived_col_names = (ExprList)derived_table_cols.getExpr();
        sub_query._is_derived_table = true;
        return sub_query;
    }

    /**
     * Wraps the child in a DfoGroupBy that takes the collected aggregate calls, clears them here,
     * and points each grouping expression at the new operator so it can read grouped values.
     * optimizeQuery uses it to perform DISTINCT by grouping.
     */
    private DfoGroupBy createGroupBy()
    {
        DfoGroupBy group_by = new DfoGroupBy(_child, _agg_funs);
        _agg_funs = null;
        _child = group_by;
        for (ExprList group = _group_by; group != null;
                group = group.getRightList())
            ((ExprGroupBy)group.getLeft()).setGroupByDfo(group_by);
        return group_by;
    }

    /**
     * Hands the grouping expressions to the operator and clears them here, then lets the operator
     * derive grouping needs from the order list.
     */
    private void createGroupedSelectItems(DfoGroupBySingle group_by_single)
    throws ULjException
    {
        group_by_single.setGroupByExprs(_group_by);
        _group_by = null;
        group_by_single.createGroupedFromOrderBy(_order_by);
    }

    /**
     * Resolves an unqualified column name against the select aliases; the first alias with an
     * equal name wins. When the preparer sets an alias bound, the alias's select entry must come
     * strictly before the bound entry. With entries e1, e2, e3 and bound e2, an alias on e1
     * passes, while one on e2 or e3 raises an error.
     */
    void findAliasName(Preparer preparer, String table_name,
                                            String column_name)
    throws ULjException
    {
        // Only match columns without table prefixes
        if (table_name == null)
        {
            // Look for matching name in alias list
            ExprList alias = _aliases;
            while (alias != null)
            {
                ExprAlias expr_alias = (ExprAlias)alias.getLeft();
                String alias_name = expr_alias.getName();

                if (alias_name != null && JrDatabase.equalsName(alias_name, column_name) == true)
                {
                    if (preparer._lookup_alias_bound != null)
                    {
                        boolean lookup_stop = false;
                        ExprList entry = expr_alias.getSelectList();
                        ExprList select = _select;

                        while (select != null)
                        {
                            if (select == preparer._lookup_alias_bound)
                            {
                                if (lookup_stop == false)
                                    JrException.throwException(-831, preparer._lookup_expr);
                                break;
                            }
                            else if (select == entry)
                            {
                                lookup_stop = true;
                            }
                            select = select.getRightList();
                        }
                    }

                    // Found aliased expression
                    Expr expr = expr_alias.getAliasedExpr();

                    // If subsequent alias references should be ignored clone
                    // expression otherwise return reference to expression
                    //
                    if (preparer._clone_aliases == true)
                    {
                        // semanticCheckUp sets _clone_aliases while it checks the WHERE filter, so
                        // there the aliased expression is copied and checked anew rather than
                        // shared.
                        preparer._lookup_column_reference =
                            preparer.checkSemanticsExprTree(
                                Expr.cloneExpr(preparer.getConnection(), expr));
                    }
                    else
                        preparer._lookup_column_reference =
                                                expr.createReference();

                    // Marks the lookup as found and stopped, so no further sources are searched
                    // for this name.
                    preparer._lookup_found = true;
                    preparer._lookup_stop = true;
                    preparer._lookup_name_type = 1;

                    break;
                }

                alias = alias.getRightList();
            }
        }
    }

    /**
     * Rewrites an expression so that non-aggregate parts matching a grouping expression become
     * aggregate-marked temp references to that ExprGroupBy. A second pass then spreads the
     * aggregate mark upward. With GROUP BY a and the expression a+1, the operator a+1 does not
     * match, its child a does and is replaced, and the second pass marks a+1 aggregate.
     */
    private Expr fixForGroupBy(Expr expr)
    throws ULjException
    {
        if (expr != null)
        {
            // Walk top down so that an expression is matched against the
            // group by expressions before its children are. A matched
            // expression is replaced and its children are skipped.
            //
            ExprIterTopDown iter = new ExprIterTopDown(expr);
            boolean expr_replaced = false;

            Expr child;
            while ((child = iter.next()) != null)
            {
                // Aggregate nodes and node kinds not listed below are not descended into; lists,
                // IF, operators and column references are.
                boolean skip_children = true;

                if (!child.isAggregate())
                {
                    boolean expr_matched = false;
                    skip_children = false;

                    if (child instanceof ExprList)
                    {
                        // pass
                    }
                    else if (child instanceof ExprIf)
                    {
                        ExprIf expr_if = (ExprIf)child;
                        Expr value = expr_if.getTrueExpr();
                        expr_if.setTrueExpr(value);
                        value = expr_if.getFalseExpr();
                        expr_if.setFalseExpr(value);
                    }
                    else if (child instanceof ExprOperator)
                        expr_matched = true;
                    else if (child instanceof ExprColumnRef)
                        expr_matched = true;
                    else
                        skip_children = true;

                    if (expr_matched == true)
                    {
                        ExprList group_by = _group_by;
                        while (group_by != null)
                        {
                            ExprGroupBy expr_group = (ExprGroupBy)group_by.getLeft();
                            if (child.matches(expr_group.getExpression()) == true)
                            {
                                ExprTempRef ref = new ExprTempRef(expr_group);
                                ref.setAggregate();
                                iter.replace(ref);
                                expr_replaced = true;
                                skip_children = true;
                            }
                            group_by = group_by.getRightList();
                        }
                    }
                }

                if (skip_children == true)
                    iter.skipChildren();
            }

            // The upward pass runs only after a replacement, because only then can a parent become
            // aggregate through a replaced child.
            if (expr_replaced == true)
            {
                expr = iter.getRoot();

                ExprIterBottomUp agg_iter = new ExprIterBottomUp(expr);

                Expr agg_child;
                while ((agg_child = agg_iter.next()) != null)
                {
                    if (agg_child instanceof ExprUnaryOperator)
                    {
                        ExprUnaryOperator unary_op = (ExprUnaryOperator)agg_child;
                        if (unary_op.getChild().isAggregate())
                            agg_child.setAggregate();
                    }
                    else if (agg_child instanceof ExprBinaryOperator)
                    {
                        ExprBinaryOperator binary_op = (ExprBinaryOperator)agg_child;
                        if (binary_op.getRight().isAggregate() || binary_op.getLeft().isAggregate())
                            agg_child.setAggregate();
                    }
                    else if (agg_child instanceof ExprIf)
                    {
                        // An IF becomes aggregate only when its true branch is aggregate and the
                        // false branch is aggregate or absent. An aggregate branch paired with a
                        // non-aggregate branch raises an error at the false branch.
                        ExprIf expr_if = (ExprIf)agg_child;
                        Expr false_expr = expr_if.getFalseExpr();
                        if (expr_if.getTrueExpr().isAggregate())
                        {
                            if (false_expr != null && false_expr.isAggregate() != true)
                            {
                                JrException.throwException(-150, false_expr);
                            }
                            else
                                agg_child.setAggregate();
                        }
                        else if (false_expr != null && false_expr.isAggregate())
                            JrException.throwException(-150, false_expr);
                    }
                }
            }
        }
        return expr;
    }

    /**
     * Unwraps list entries, temp references and group-by wrappers until a plain expression
     * remains, so rewritten ORDER BY entries can be compared with a table scan's column
     * references.
     */
    private static Expr getActualOrderBy(Expr next)
    {
        while (true)
        {
            if (next instanceof ExprList)
                next = ((ExprList)next).getLeft();
            else if (next instanceof ExprTempRef)
                next = ((ExprTempRef)next).getReference();
            else if (next instanceof ExprGroupBy)
                next = ((ExprGroupBy)next).getExpression();
            else
                break;
        }

        return next;
    }

    /**
     * Transfers the collected aggregate calls to the caller and clears the field, so a second call
     * returns null; getAggFuns reads the list without clearing it.
     */
    final ExprList getAggFunCalls()
    {
        ExprList agg = _agg_funs;
        _agg_funs = null;
        return agg;
    }

    final ExprList getAggFuns()
    {
        return(_agg_funs);
    }

    /**
     * Finds the alias whose select entry is this exact list node, compared by identity, and
     * returns its name; returns null when no alias is tied to it.
     */
    final String getAliasName(ExprList expr_list)
    {
        String alias_name = null;
        ExprList aliases = _aliases;

        while(aliases != null)
        {
            ExprAlias expr_alias = (ExprAlias)aliases.getLeft();
            if(expr_list == expr_alias.getSelectList())
            {
                alias_name = expr_alias.getName();
                break;
            }
            aliases = aliases.getRightList();
        }
        return(alias_name);
    }

    final String getDerivedTableName()
    {
        return(_derived_table_name);
    }

    final Expr getHaving()
    {
        return(_having);
    }

    @Override
    final Dfo getLookupLink()
    {
        return(_lookup_link);
    }

    DfoSubQuery getNextSubquery()
    {
        return(_subquery_chain);
    }

    final ExprList getGroupBy()
    {
        return(_group_by);
    }

    final ExprList getOrderBy()
    {
        return(_order_by);
    }

    final ExprList getSelect()
    {
        return(_select);
    }

    /**
     * column_num is 1-based, as in getListOperand. A number past the end of the list raises an
     * error instead of returning null.
     */
    final ExprList getSelectExpr(int column_num)
    throws ULjException
    {
        ExprList select = _select.getListOperand(column_num);
        if (select == null)
            JrException.throwException(-735, column_num);
        return(select);
    }

    final short getSelectStarOffset()
    {
        return _star_locn;
    }

    final boolean hasBeenOptimized()
    {
        return(_optimized);
    }

    final boolean isAggregateSubquery()
    {
        return(_has_aggregate);
    }

    @Override
    boolean isBound(BindInfo bind_info)
    {
        // Both overloads delegate the bound test to the select list alone; the other clauses are
        // not consulted.
        return(bind_info.exprIsBound(_select));
    }

    @Override
    boolean isBound(PreparerQuery preparer)
    {
        return(preparer.exprIsBound(_select));
    }

    final boolean isDerivedTable()
    {
        return(_is_derived_table);
    }

    private static boolean listContainedIn(ExprList list1_expr, ExprList list2_expr)
    throws ULjException
    {
        // Indicates whether or not all expressions in list1_expr have a
        // close enough match in list2_expr
        boolean is_matched = true;

        // Each list1 entry is compared with list2 in order until one matches; the first entry with
        // no match ends the scan with false. For list1 (a, b) and list2 (b, c, a) the result is
        // true; for list1 (a, d) it is false. An empty list1 gives true.
        while (list1_expr != null)
        {
            boolean expr_matched = false;
            ExprList list2 = list2_expr;
            Expr expr = list1_expr.getMatchable();
            while (list2 != null)
            {
                if (list2.getMatchable().matches(expr) == true)
                {
                    expr_matched = true;
                    break;
                }
                list2 = list2.getRightList();
            }
            if (expr_matched == false)
            {
                is_matched = false;
                break;
            }
            list1_expr = list1_expr.getRightList();
        }

        return(is_matched);
    }

    final boolean hasBeenAnalyzed()
    {
        return(_has_been_analyzed);
    }

    final boolean isForceOrder()
    {
        return(_force_order);
    }

    final boolean isRoot()
    {
        return(_is_root);
    }

    /**
     * Resolves a column against the derived table's names when the qualifier is absent or equals
     * the derived table name, ignoring case. The name's position picks the select item: the third
     * name gives col_num 2 and select entry 3. If the ambiguity check returns true, nothing is
     * set. A qualified name that matches no column raises an error; an unqualified one returns
     * without setting a reference.
     */
    private void lookupInDerivedTable(Preparer preparer, String table,
                            String column)
    throws ULjException
    {
        if(_derived_table_name != null &&
            (table == null ||
                Utility.compareToIgnoreCase(_derived_table_name, table) == 0))
        {
            ExprList derived_col_name_expr = _derived_col_names;
            short col_num = 0;
            while(derived_col_name_expr != null)
            {
                ExprName derived_col = (ExprName)derived_col_name_expr.getLeft();
                if(Utility.compareToIgnoreCase(derived_col.getName(),
                    column)==0)
                {
                    if (preparer.lookupCheckAmbiguity() == true)
                        return;
                    ExprList expr_derived_select_col =
                        _select.getListOperand((col_num+1));
                    Expr derived_column_expr = expr_derived_select_col.getLeft();
                    ExprSubQueryRef sub_query_ref =
                        new ExprSubQueryRef(this, col_num, (short)0);
                    sub_query_ref.setDomain(derived_column_expr.getDomain());

                    // The name type passed to the preparer differs between unqualified and
                    // qualified references.
                    byte lookup_name_type = ((table == null) ?
                        (byte)6 : (byte)5);
                    preparer.lookupSetColumnReference(sub_query_ref,
                            lookup_name_type);
                    return;
                }

                col_num++;
                derived_col_name_expr = derived_col_name_expr.getRightList();
            }

            if(table != null)
                JrException.throwException(-143,Preparer.qualifiedName(table,column));
        }
    }

    /**
     * Nulls the grouping values, then the child's row, and resets _state to 0.
     */
    @Override
    void makeRowNull(PrepStmtBase query)
    throws ULjException
    {
        makeListNull(_group_by);
        _child.makeRowNull(query);
        _state = 0;
    }

    final void markAsOptimized()
    {
        _optimized = true;
    }

    /**
     * Flags the root and picks the node that builds metadata. Through a chain of unions it follows
     * each union's last child downward; if that path ends at a subquery, that last select builds
     * metadata instead of the root.
     */
    final void markAsRoot()
    {
        _is_root = true;

        DfoSubQuery optimize_plan = this;
        boolean is_union = false;
        Dfo child = _child;

        while(child instanceof DfoUnionAll)
        {
            child = ((DfoUnionAll)child).getLastChild();
            is_union = true;
        }

        if (is_union == true && child instanceof DfoSubQuery)
            optimize_plan = (DfoSubQuery)child;

        optimize_plan._build_metadata = true;
    }

    final void markContainingAggregate()
    {
        _has_aggregate = true;
    }

    /**
     * Keeps DISTINCT only when the preparer reports that it is still needed for this block.
     */
    private void optimizeDistinct(PreparerQuery preparer)
    throws ULjException
    {
        if (_is_distinct)
            _is_distinct = preparer.optimizeDistinct(this);
    }

    /**
     * When DISTINCT is combined with GROUP BY and every grouping expression also appears in the
     * select list, grouped rows are already distinct, so both distinct flags are cleared. For
     * SELECT DISTINCT a, COUNT(*) ... GROUP BY a, the distinct step is dropped.
     */
    private void optimizeDistinctGroupBy(PreparerQuery preparer)
    throws ULjException
    {
        if ((_is_distinct || _temp_distinct) && _group_by != null)
        {
            // No need to do distinct if the group by expr list is
            // included in the select expr list.
            if (listContainedIn(_group_by, _select) == true)
            {
                // no need for distinct processing
                _is_distinct = false;
                _temp_distinct = false;
            }
        }
    }

    private void optimizeDistinctOrderBy(PreparerQuery preparer)
    throws ULjException
    {
        // If a distinct is being executed with order by, add all
        // the non-order by select items to the order by list so that
        // the distinct can be done on the sorted rows.
        if (_temp_distinct == true && _temp_order_by == true && listContainedIn(_order_by, _select) == true)
        {
            // Each unsorted select item is appended to the order list and its select slot is
            // replaced by a reference, so the sort covers the whole row and equal rows end up next
            // to each other. For SELECT DISTINCT a, b ORDER BY a, the order becomes a, b. This
            // runs only when every order entry is already a select item.
            ExprList last = _order_by.findRightmost();
            ExprList select = _select;
            while (select != null)
            {
                if (!select.isOrderBy())
                {
                    Expr expr = select.getLeft();
                    last.setRight(new ExprList(expr));
                    last = last.getRightList();
                    expr = expr.createReference();
                    select.setLeft(expr);
                }
                select = select.getRightList();
            }

            // The temp table needs to be used to execute the
            // distinct after the sort.
            _is_distinct = false;
            _temp_distinct = false;
            _distinct_order_by = true;
        }
    }

    /**
     * If grouping needs a temp table, a DISTINCT aggregate uses one as well. Otherwise the
     * distinct argument is briefly added as the last grouping key to test whether an index also
     * covers it. If that extended list needs a temp table, the distinct aggregate gets its own
     * temp table and the test is rerun without the extra key.
     */
    private void optimizeGroupBy(PreparerQuery preparer)
    throws ULjException
    {
        // If group by requires a temp table, distinct aggregates are
        // handled by a temp table as well
        if (_temp_group_by == true)
        {
            if (_func_distinct != null)
                _temp_distinct_agg = true;
        }
        else
        {
            if (_func_distinct != null)
            {
                // A distinct aggregate has been used: add its argument
                // as the last group by expression

                // Create expression for group by operator
                ExprList f_distinct_agg = (ExprList)_func_distinct.getRight();
                ExprGroupBy f_distinct_agg_group =
                                    new ExprGroupBy(f_distinct_agg.getLeft());
                ExprList f_distinct_agg_list =
                                        new ExprList((short)0, f_distinct_agg_group);

                if (_group_by == null)
                    _group_by = f_distinct_agg_list;
                else
                    _group_by.append(f_distinct_agg_list);
            }

            optimizeGroupByExprs(preparer);

            if (_func_distinct != null)
            {
                // Remove the distinct aggregate argument again
                ExprList last = null;
                // Walks to the last two entries. If the appended entry is the only one, because
                // grouping was empty before, the list becomes null again; otherwise the entry
                // before it is cut off.
                ExprList prev = _group_by;
                ExprList next = _group_by;
                while ((next = next.getRightList()) != null)
                {
                    last = prev;
                    prev = next;
                }
                if (_group_by.getRightList() == null)
                    _group_by = null;
                else
                    last.setRight(null);

                // If group by temp table needed then rerun the optimization
                if (_temp_group_by == true)
                {
                    _temp_distinct_agg = true;

                    // Cleared before the rerun, so the result reflects only the original grouping
                    // keys.
                    _temp_group_by = false;
                    optimizeGroupByExprs(preparer);
                }
            }
        }
    }

    /**
     * Asks each operator below, walking bottom up, whether it can deliver rows in grouping order.
     * The first refusal stops the walk, forces a temp table, and iter.complete finishes the
     * interrupted walk. If no operator refuses, every grouping expression must still be covered by
     * the optimization index, or a temp table is needed.
     */
    private void optimizeGroupByExprs(PreparerQuery preparer)
    throws ULjException
    {
        if (_group_by != null)
        {
            // Walk the DFOs to see if any of them have optimization to apply
            DfoIterBottomUpShallow iter = new DfoIterBottomUpShallow(_child);
            Dfo child;
            while ((child = iter.next()) != null)
            {
                if (child.optimizeForGroupBy(preparer, this) == false)
                    break;
            }

            if (child != null)
            {
                // One of the DFOs stopped the optimization, so a temp table
                // is needed and the remaining DFOs are cleaned up.
                _temp_group_by = true;
                iter.complete();
            }
            else
            {
                // A temp table is needed if any group by expression
                // was not optimized
                for (ExprList group_by = _group_by; group_by != null;
                        group_by = group_by.getRightList())
                {
                    if (!((ExprGroupBy)group_by.getLeft()).inOptimizationIndex())
                    {
                        _temp_group_by = true;
                        break;
                    }
                }
            }
        }
    }

    /**
     * Returns true only when the order expression contains no function call or subquery.
     * Expressions reached through temp references are checked recursively in the same way.
     */
    private boolean optimizeGroupByOrderByOk(Expr order)
    {
        boolean optimize_ok = false;

        ExprIterBottomUp order_iter = new ExprIterBottomUp(order);
        while (true)
        {
            Expr expr = order_iter.next();
            if (expr == null)
            {
                optimize_ok = true;
                break;
            }
            else if (expr instanceof ExprTempRef)
            {
                // Need to evaluate referenced expression
                order = expr.getReferencedExpression();
                optimize_ok = optimizeGroupByOrderByOk(order);
                if (optimize_ok == false)
                    break;
            }
            else if (expr instanceof ExprFunCall || expr instanceof ExprSubQuery)
            {
                // Function calls and subqueries prevent the optimization
                break;
            }
        }
        // An early exit leaves the walk half done, with the tree's links still turned.
        order_iter.complete();
        return(optimize_ok);
    }

    /**
     * When grouping and sorting both need temp tables and one list is contained in the other, one
     * combined temp table replaces both. For GROUP BY a, b ORDER BY a, the order is inside the
     * grouping. For GROUP BY a ORDER BY a, b, only the reverse holds, so the group columns are
     * flagged for sorting. Order expressions with function calls or subqueries block this.
     */
    private void optimizeGroupByOrderBy(PreparerQuery preparer)
    throws ULjException
    {
        // Try to avoid adding both group by and order by to temp
        // table in cases where one list is contained in the other.
        if (_temp_group_by == true && _temp_order_by == true)
        {
            // Check that the order by expressions allow the optimization
            ExprList order_by = _order_by;
            while (order_by != null)
            {
                if (optimizeGroupByOrderByOk(order_by.getMatchable()) == false)
                    return;
                order_by = order_by.getRightList();
            }

            boolean can_be_combined = false;

            // If order by is contained in group by then the same
            // temp can be used just by controling how data is placed
            // in the temp.
            if (listContainedIn(_order_by, _group_by) == true)
                can_be_combined = true;
            else
            {
                // Do the reverse check to see if the group by is
                // contained in the order by
                if (listContainedIn(_group_by, _order_by) == true)
                {
                    can_be_combined = true;

                    // Mark group by columns that need to be sorted.
                    _group_by.setOrderBy();
                }
            }

            if (can_be_combined == true)
            {
                _temp_group_by = false;
                _temp_order_by = false;
                _temp_combine_order_group_by = true;
            }
        }
    }

    /**
     * When grouping already needs a temp table, sorting does too. Otherwise the method walks
     * operators bottom up to the table scan that owns the first order column. It then looks for an
     * index whose leading columns match the leading order entries in a direction that one forward
     * or backward scan can deliver.
     */
    private void optimizeOrderBy(PreparerQuery preparer)
    throws ULjException
    {
        ExprList order_by = _order_by;
        if(order_by != null)
        {
            if (_temp_group_by == true)
                _temp_order_by = true;
            else
            {
                ExprList order_by_next = order_by;
                Expr order_by_expr = getActualOrderBy(order_by_next);

                DfoIterBottomUpShallow iter = new DfoIterBottomUpShallow(this);

                while (true)
                {
                    Dfo child = iter.next();

                    // Order by optimization only works if we get back to the
                    // DfoTableScan and there is no intervening UNION
                    if (child == null || order_by_expr instanceof ExprColumnRef == false ||
                            child instanceof DfoUnionAll)
                    {
                        _temp_order_by = true;
                        break;
                    }
                    // Filters and other operators between this node and the scan are passed over.
                    if (child instanceof DfoTableScan == false)
                        continue;

                    // If column reference comes from a different DFO then we cant pull optimization out
                    ExprColumnRef order_by_expr_column_ref = (ExprColumnRef)order_by_expr;
                    if (child != order_by_expr_column_ref.getSource())
                    {
                        _temp_order_by = true;
                        break;
                    }

                    DfoTableScan dfo_table_scan = (DfoTableScan)child;
                    JrIndex base_index = dfo_table_scan.getIndex();
                    JrTable table = base_index.getTable();
                    // Indexes are tried from the scan's current index onward, in the table's index
                    // order.
                    int subscript = table.subscriptOf(base_index);
                    int count = table.getIndexCount();
                    int group_by_col_count = dfo_table_scan.getGroupByCount();

                    for (; subscript < count; subscript++)
                    {
                        JrIndex index = table.getIndex(subscript);

                        // When the scan also serves grouping, an index is tried only if its first
                        // group_by_col_count columns are equivalent to the current index, so
                        // grouping order is kept.
                        boolean allow_try =
                            group_by_col_count > 0 ?
                                index.equivalentForGroupBy(base_index, group_by_col_count) : true;

                        if (allow_try == true)
                        {
                            int[] column_numbers = index.createColumnNumberArray();
                            short col = index.getNumberColumns();
                            boolean reversed = false;
                            int column_num = 0;

                            // Loops while the next index column is the column of the next order
                            // entry. With index (a, b, c), ORDER BY a, b covers two columns, while
                            // ORDER BY b fails at once and the next index is tried.
                            while (column_numbers[column_num] == order_by_expr_column_ref.getColumnNumber())
                            {
                                // All columns must be scanned in the same direction
                                boolean desc_order = order_by_next.isAscending() ? index.getOrder(column_num) == JrIndex.BWD : index.getOrder(column_num) == JrIndex.FWD;

                                // desc_order is true when the requested direction is the opposite
                                // of the index's stored direction for this column; such a column
                                // can be served only by reading the index backwards from its first
                                // column.
                                if (desc_order)
                                {
                                    if (reversed == false)
                                    {
                                        // A reversed scan must start at the
                                        // first index column
                                        if (column_num > 0)
                                            break; // Need to try next index
                                        reversed = true;
                                    }
                                }
                                else if (reversed)
                                    break; // Need to try next index

                                order_by_next = order_by_next.getRightList();
                                if (order_by_next != null)
                                    order_by_expr = getActualOrderBy(order_by_next);

                                // Move to next column
                                column_num++;
                                // Coverage ends when the order entries run out, the index columns
                                // run out, or the next entry is not a column of this scan. The
                                // index is then adopted for the column_num columns matched so far.
                                if (order_by_next == null || column_num >= column_numbers.length ||
                                        order_by_expr instanceof ExprColumnRef == false ||
                                        child != ((ExprColumnRef)order_by_expr).getSource())
                                {
                                    if (reversed == true)
                                    {
                                        // A backward read wraps the scan in a DfoIndexScan, which
                                        // is swapped into the tree through the iterator.
                                        dfo_table_scan = new DfoIndexScan(dfo_table_scan, (short)0, true, null, null);
                                        iter.replace(dfo_table_scan);
                                    }

                                    dfo_table_scan.establishIndex(index);
                                    dfo_table_scan.setOrderByCount(column_num);

                                    // Optimize for sort-by is completely done
                                    if (order_by_next == null)
                                    {
                                        // Fully covered: no sort is needed, so the order list is
                                        // dropped and the walk finished.
                                        _order_by = null;
                                        iter.complete();
                                        return;
                                    }

                                    // Partly covered: the remaining entries become the start point
                                    // for further index tries.
                                    order_by = order_by_next;
                                    break;
                                }

                                if (column_num > col)
                                    break;

                                order_by_expr_column_ref = (ExprColumnRef)order_by_expr;
                            }

                            // Restart from the first order by expression not yet covered
                            order_by_next = order_by;
                            order_by_expr = getActualOrderBy(order_by_next);
                        }
                    }
                }

                // Reached only after a break that set _temp_order_by, so a sort in a temp table is
                // still required; this finishes the interrupted walk.
                iter.complete();
            }
        }
    }

    @Override
    final boolean traverseAll(TraverseAll traverser)
    throws ULjException
    {
        // Visits the select, order, group and having expressions in that order, and stops at the
        // first visit that returns true.
        return traverser.visitAll(_select) ||
                traverser.visitAll(_order_by) ||
                traverser.visitAll(_group_by) ||
                traverser.visitAll(_having);
    }

    @Override
    void removeSubQueryReferences(Preparer preparer)
    throws ULjException
    {
        Expr.removeSubQueryReferencesFromList(preparer, _select);
    }

    final void setForceOrder()
    {
        _force_order = true;
    }

    final void setForReadOnly()
    {
        _for_read_only = true;
    }

    final void setForUpdate()
    {
        _for_update = true;
    }

    /**
     * Allows at most one DISTINCT aggregate per query block; a second one raises an error.
     */
    final void setFunctionWithDistinct(ExprBinaryOperator func_distinct)
    throws ULjException
    {
        if (_func_distinct != null)
            JrException.throwException(-863, func_distinct);
        _func_distinct = func_distinct;
    }

    final void setGroupBy(ExprList group_by_expr)
    {
        _group_by = group_by_expr;
    }

    final void setOrderBy(ExprList order_by_expr)
    throws ULjException
    {
        _order_by = order_by_expr;
        // Over a union, every order entry must be an integer constant naming a result position;
        // any other expression raises an error.
        if (_child instanceof DfoUnionAll == true)
        {
            while (order_by_expr != null)
            {
                Expr expr = order_by_expr.getLeft();
                if (expr instanceof ExprConstant == false ||
                        expr.getDomain().isIntegral() == false)
                    JrException.throwException(-152);
                order_by_expr = order_by_expr.getRightList();
            }
        }
    }

    final void setSelectList(ExprList select_list)
    {
        _select = select_list;
    }

    final void startPlan()
    {
        _plan_displayed = false;
    }

    //
    // Methods common to all DFO
    //

    void findOuterReferences(JrArray outer_column_refs)
    throws ULjException
    {
        // Walks every operator in the subtree bottom up and lets each one collect the column
        // references that point outside this subquery.
        DfoIterBottomUp iter = new DfoIterBottomUp(this);

        Dfo child;
        while ((child = iter.next()) != null)
        {
            child.findOuterReferences(outer_column_refs, this);
        }
    }

    @Override
    void findOuterReferences(JrArray outer_column_refs,
                                DfoSubQuery sub_query)
        throws ULjException
    {
        Expr.findOuterReferences(_select, outer_column_refs, sub_query);
    }

    void createPlan(StringBuffer plan, boolean first_child_query)
    {
        if (_plan_displayed == false)
        {
            // Every child query except the first starts on a new indented line; a node already
            // shown is skipped.
            if (first_child_query == false)
                plan.append("\n  ");
            createPlan(plan);
        }
    }

    @Override
    void createPlan(StringBuffer plan)
    {
        if (_plan_displayed == false)
        {
            _plan_displayed = true;
            // The label marks whether this block is the root query or a nested one.
            String prefix = _is_root ? "root" : "subquery";
            createPlan(plan, prefix);
        }
    }

    @Override
    byte fetch(PrepStmtBase query, byte state)
    throws ULjException
    {
        // Only when the inherited fetch returns state 0 are aggregate functions reset and the
        // select list evaluated for the current row.
        _state = super.fetch(query, state);
        if(_state == 0)
        {
            ExprFunCall.initializeAggregateFunctions(_select);
            _select.evaluateExpression(query);
        }

        query.joinLhsRowDeleteCheckingDisable();
        return updateFetchCtr();
    }

    @Override
    final void generate(Preparer preparer)
    throws ULjException
    {
        // Links every non-root subquery of a query statement into the root's chain, newest first,
        // so getNextSubquery can visit them. The root itself, and subqueries of other statement
        // kinds, are not linked.
        PrepStmtBase stmt = preparer.getPreparedStatement();
        if(stmt instanceof PrepStmtQuery)
        {
            DfoSubQuery root = ((PrepStmtQuery)stmt).getRoot();
            if(root != this && root != null)
            {
                _subquery_chain = root._subquery_chain;
                root._subquery_chain = this;
            }
        }
    }

    @Override
    boolean hasDeletedRow()
    {
        return(_child.hasDeletedRow());
    }

    @Override
    void lookupColumnName(Preparer preparer, String table, String column)
        throws ULjException
    {
        lookupInDerivedTable(preparer, table, column);
    }

    /**
     * An expression matching a grouping entry becomes a temp reference to that entry. An aggregate
     * call whose aggregate belongs to this subquery becomes a temp reference to an entry of
     * _agg_funs, reusing a matching entry or pushing a new one at the front, so one aggregate
     * written twice is computed once. Other expressions are returned unchanged.
     */
    final Expr makeReferenceForAggregate(Expr expr)
    {
        if(expr != null)
        {
            // If the expression is grouped we need to create a ROW_REF EXPR
            ExprList group_by = _group_by;
            while (group_by != null)
            {
                Expr group = group_by.getLeft();
                if(expr.matches(group))
                {
                    expr = new ExprTempRef(group);
                    return(expr);
                }
                else
                    group_by = group_by.getRightList();
            }

            // Check to see if expression is a function call that is not
            // nested within another function call.
            if (expr instanceof ExprFunCall == false || expr.isAggregate() == false)
                return(expr);

            Expr left_child = ((ExprFunCall)expr).getLeft();
            if(left_child instanceof ExprFuncAgg && ((ExprFuncAgg)left_child).getSubQuery() == this)
            {
                // Add the expr to aggregate list
                ExprList agg_list = _agg_funs;
                while(agg_list != null)
                {
                    Expr agg_expr = agg_list.getLeft();
                    if(expr.matches(agg_expr))
                    {
                        expr = new ExprTempRef(agg_expr);
                        break;
                    }
                    agg_list = agg_list.getRightList();
                }

                if(agg_list == null)
                {
                    ExprList new_agg_list = new ExprList(expr);
                    new_agg_list.setRight(_agg_funs);
                    _agg_funs = new_agg_list;
                    expr = new ExprTempRef(expr);
                }
            }
        }
        return(expr);
    }

    final void makeReferencesForAggregatesInSubQuery(DfoSubQuery subquery)
    {
        // Lets every operator in the subtree, walking bottom up, turn its own aggregate
        // expressions into references owned by the given subquery.
        DfoIterBottomUp iter = new DfoIterBottomUp(this);

        Dfo child;
        while ((child = iter.next()) != null)
        {
            child.makeReferencesForAggregates(subquery);
        }
    }

    @Override
    final void makeReferencesForAggregates(DfoSubQuery subquery)
    {
        ExprList.makeReferencesForAggregateList(subquery, _select);
        _having = Expr.makeReferencesForAggregateExpr(subquery, _having);
        ExprList.makeReferencesForAggregateList(subquery, _order_by);
        ExprList.makeReferencesForAggregateList(subquery, _group_by);
    }

    @Override
    byte prepare(PrepStmtBase query, byte state)
    throws ULjException
    {
        return(super.prepare(query, state));
    }

    /**
     * Order matters, because each step reads flags set by the steps before it. Operators are then
     * added in this sequence: grouping, HAVING filter, order-by temp table, distinct, and finally
     * the row limit, so the limit applies to finished rows.
     */
    @Override
    void optimizeQuery(final PreparerQuery preparer)
    throws ULjException
    {
        // Try to optimize GROUP BY
        optimizeGroupBy(preparer);

        // Try to optimize DISTINCT
        optimizeDistinct(preparer);

        // Try to optimize ORDER BY
        optimizeOrderBy(preparer);

        // Examine DISTINCT GROUP BY - see if can be turned into GROUP BY
        optimizeDistinctGroupBy(preparer);

        // Examine GROUP BY ORDER BY for combined temp
        optimizeGroupByOrderBy(preparer);

        // Examine DISTINCT ORDER BY - see if the distinct can follow the sort
        optimizeDistinctOrderBy(preparer);

        // Build temp table for distinct aggregates
        if (_temp_distinct_agg == true)
            DfoTempTableDistinctAggregate.createTempTable(preparer, this);

        // Without GROUP BY, an aggregate select list produces one output row. A lone argument-free
        // function over a bare table scan uses DfoCountStar; anything else uses a single-group
        // operator.
        if (_group_by == null)
        {
            // If there are no group bys and the select is an aggregate,
            // group everything so only one row is created
            if (_select != null && _select.isAggregate() == true)
            {
                if (optimizeToCountStarDfo() == true)
                {
                    DfoTableScan child = (DfoTableScan)_child;
                    DfoCountStar count_star_dfo =
                        new DfoCountStar(child.getErrorOffset(),
                                            child.getIndex());
                    _child = count_star_dfo;
                    // The select item now reads its value from the count operator's result
                    // expression.
                    _select.setLeft(count_star_dfo.getResultExpr());
                }
                else
                {
                    DfoGroupBySingle group_by_single =
                        new DfoGroupBySingle(_child, getAggFunCalls());
                    _child = group_by_single;
                    createGroupedSelectItems(group_by_single);
                }
            }
        }
        else
        {
            if(_temp_group_by == true)
                DfoTempTableGroupBy.createTempTable(preparer, this);
            else if (_temp_combine_order_group_by == true)
                DfoTempTableCombined.createTempTable(preparer, this);
            else
            {
                DfoGroupBy group_by = new DfoGroupBy(_child, getAggFunCalls());
                _child = group_by;
                createGroupedSelectItems(group_by);
            }

            // Grouping now belongs to the chosen operator or temp table.
            _group_by = null;
        }

        // Create the filter on top of the group by
        if (_having != null)
        {
            // HAVING becomes a filter above the grouping, so it tests grouped values; the field is
            // cleared because the filter now holds the predicate.
            DfoFilter filter = new DfoFilter(_having);
            _having = null;

            filter.setChild(_child);
            _child = filter;
        }

        if (_temp_order_by == true)
            DfoTempTableOrderBy.createTempTable(preparer, this, _distinct_order_by);

        if (_is_distinct == true)
        {
            if (_temp_distinct == true)
                DfoTempTableDistinct.createTempTable(preparer, this);
            else
            {
                // Create a group by to eliminate duplicate rows using the
                // select list as the group by expressions.
                DfoGroupBy group_by = createGroupBy();
                // DISTINCT without a temp table is done as grouping on every select expression.
                // Order entries are then rewritten so they read the grouped values.
                group_by.createGroupByFromSelect(_select);

                // Check all order by select expressions for grouping
                ExprList order_by_expr = _order_by;
                while(order_by_expr != null)
                {
                    fixForGroupBy(order_by_expr);
                    order_by_expr = order_by_expr.getRightList();
                }
            }
        }

        if (_limit > 0)
            _child = new DfoRowLimit(_child, _start_at, _limit);
    }

    private boolean optimizeToCountStarDfo()
    {
        // If the query is of the form 'select count(*) from <table>'
        // then create a DfoCountStar instead of of a group by.
        boolean have_count_star = false;

        // True only for a single aggregate select item over a bare table scan, where the
        // referenced expression is a function call with no argument list. A WHERE filter makes the
        // child a DfoFilter and rules this out.
        if (_group_by == null && _child instanceof DfoTableScan == true)
        {
            ExprList select = _select;
            if (select != null && select.getRightList() == null &&
                    select.isAggregate())
            {
                Expr select_expr = select.getLeft().getReferencedExpression();
                if (select_expr instanceof ExprFunCall == true)
                {
                    have_count_star = ((ExprFunCall)select_expr).getRight() == null;
                }
            }
        }
        return(have_count_star);
    }

    @Override
    void relocateForTempTable(DfoTempTableBase temp_table)
    {
        // Moves every clause's expressions onto the temp table's columns, so later evaluation
        // reads stored values.
        temp_table.relocate(_select);
        temp_table.relocate(_order_by);
        temp_table.relocate(_group_by);
        temp_table.relocateExpr(_having);
    }

    final void requiresDistinctTempTable()
    {
        _temp_distinct = true;
    }

    final void requiresGroupByTempTable()
    {
        _temp_group_by = true;
    }

    @Override
    final void semanticCheckDown(Preparer preparer)
    {
        // Installs this node as the current lookup link and subquery and saves the previous
        // values, which semanticCheckUp restores.
        preparer._has_subqueries = true;
        _lookup_link = preparer.setLookupLink(this);
        _outer_sub_query = preparer.setCurrentSubQuery(this);
    }

    @Override
    final Dfo semanticCheckUp(Preparer preparer)
    throws ULjException
    {
        // Runs after the children have been checked. It handles the select list, WHERE, GROUP BY,
        // HAVING and ORDER BY in that order, then aggregate rewriting and derived column checks.
        // Aggregate calls are allowed only during the select, HAVING and, for aggregate blocks,
        // ORDER BY checks.
        _has_been_analyzed = true;
        // Names resolve starting at the child, so the select list sees the FROM tables.
        preparer.setLookupStart(_child);
        preparer.setExtendedLookup(true);

        // Build the metadata for the root query, or for the last select of a union
        JrArray metadata = null;
        if (_build_metadata == true)
        {
            metadata = ((PrepStmtQuery)preparer.getPreparedStatement()).getMetadata();
        }

        // Expand the * into the select list if it isn't explicit
        if (_select == null)
        {
            ExprList select_star = null;
            // Let each child add its columns to the select list
            DfoIterBottomUpShallow iter = new DfoIterBottomUpShallow(this);

            Dfo child;
            // Each child appends its columns after the tail returned by the previous child.
            while ((child = iter.next()) != null)
                select_star = child.buildSelectAll(_star_locn, select_star,
                                this, metadata);
        }
        else
        {
            // Check for duplicate aliases
            analyzeAliases();

            // Analyze select list
            _aggr_funs_allowed = true;
            preparer.checkSemanticsExprList(_select, metadata);
            _aggr_funs_allowed = false;
        }

        if (_child instanceof DfoFilter == true)
        {
            DfoFilter filter = (DfoFilter)_child;
            // WHERE is checked with alias cloning on, so aliased expressions used in the predicate
            // are copied rather than shared with the select list.
            preparer._clone_aliases = true;
            filter.checkSemanticsPredicate(preparer, this);
            preparer._clone_aliases = false;
        }

        // GROUP can reference aliased expression but must be cloned
        analyzeGroupBy(preparer);

        _aggr_funs_allowed = true;
        analyzeHaving(preparer);
        // ORDER BY may hold aggregate calls only when the block is aggregate.
        _aggr_funs_allowed = _has_aggregate;

        // Verify order by expressions against the select list
        analyzeOrderBy(preparer);
        _aggr_funs_allowed = false;

        // If it is an aggregate, make all references to aggregate expression a
        // reference to the internal representation that will be retrieved
        // from the group by values.
        if (_has_aggregate == true)
        {
            // Aggregate calls and grouped expressions in the select list, HAVING and ORDER BY
            // become temp references. Every remaining column reference must then be grouped, and
            // neither WHERE nor GROUP BY may hold an aggregate.
            ExprList.makeReferencesForAggregateList(this, _select);
            _having = Expr.makeReferencesForAggregateExpr(this, _having);
            ExprList.makeReferencesForAggregateList(this, _order_by);

            verifyIsAggregate(_order_by);
            verifyIsAggregate(_select);
            verifyIsAggregate(_having);

            if(_child instanceof DfoFilter)
                verifyNotAggregate(((DfoFilter)_child).getPredicate());

            // Check semantics of group by exprs
            ExprList group_by = _group_by;
            while(group_by != null)
            {
                verifyNotAggregate(((ExprGroupBy)group_by.getLeft()).getExpression());
                group_by = group_by.getRightList();
            }
        }

        // Verify derived table column names
        if(_derived_table_name != null)
        {
            // The count of derived names must equal the count of select items. With three select
            // items and two names, the error points at select item 3; with two items and three
            // names, it points at name 3.
            int col_cnt = _select.countList();
            int derived_col_cnt = _derived_col_names.countList();

            if(derived_col_cnt < col_cnt)
            {
                ExprList select_expr_list_error = _select.getListOperand(derived_col_cnt+1);
                JrException.throwException(-163,_derived_table_name,Integer.toString(derived_col_cnt+1),select_expr_list_error);
            }
            else if(derived_col_cnt>col_cnt)
            {
                ExprList derived_col_expr_list_error =
                    _derived_col_names.getListOperand(col_cnt+1);
                ExprName derived_col_error = (ExprName)derived_col_expr_list_error.getLeft();
                JrException.throwException(-812,_derived_table_name,
                    derived_col_error.getName(), derived_col_expr_list_error);
            }

            // Compares each derived name with every later one, ignoring case; the first repeat
            // raises an error at the later name.
            ExprList derived_col_name_expr = _derived_col_names;
            while(derived_col_name_expr != null)
            {
                ExprName derived_col_name = (ExprName)derived_col_name_expr.getLeft();
                String col_name = derived_col_name.getName();
                ExprList expr_list_compare = derived_col_name_expr;

                while((expr_list_compare = expr_list_compare.getRightList()) != null)
                {
                    derived_col_name = (ExprName)expr_list_compare.getLeft();
                    if(Utility.compareToIgnoreCase(col_name, derived_col_name.getName())==0)
                    {
                        JrException.throwException(-144,col_name,expr_list_compare);
                    }
                }
                derived_col_name_expr = derived_col_name_expr.getRightList();
            }
            ((PreparerQuery)preparer).setHavingDerivedTable();
        }

        // Restores the scope saved by semanticCheckDown, so checking continues in the enclosing
        // query.
        preparer.setLookupLink(_lookup_link);
        preparer.setCurrentSubQuery(_outer_sub_query);

        return this;
    }

    final void setHaving(Expr having)
    {
        _having = having;
    }

    void verifyAggregateFunctionAllowed(ExprFunCall fun_call)
    throws ULjException
    {
        // Aggregate calls outside the clauses that allow them raise an error.
        if (_aggr_funs_allowed == false)
            JrException.throwException(-150, fun_call);
    }

    private void verifyIsAggregate(ExprList expr_list)
    throws ULjException
    {
        // Checks each entry and then marks the entry itself aggregate.
        while (expr_list != null)
        {
            verifyIsAggregate(expr_list.getLeft());
            expr_list.setAggregate();
            expr_list = expr_list.getRightList();
        }
    }

    /**
     * Walks top down. Aggregate nodes pass, and an aggregate call's arguments must hold no
     * aggregates, so they are not walked further. A non-aggregate column reference whose source
     * belongs to this subquery raises an error, because it was not turned into a grouped
     * reference. Other non-aggregate nodes, including outer references and constants, are marked
     * aggregate.
     */
    private void verifyIsAggregate(Expr expr)
    throws ULjException
    {
        if(expr != null)
        {
            // Walk top down; a non-aggregate column reference of this
            // subquery is an error.
            ExprIterTopDown iter = new ExprIterTopDown(expr);
            Expr child;
            while ((child = iter.next()) != null)
            {
                if(child.isAggregate())
                {
                    if (child instanceof ExprTempRef == true)
                        child = child.getReferencedExpression();

                    // Descend into FunCalls to look for a total agg call
                    if(child instanceof ExprFunCall)
                    {
                        ExprFunCall function = (ExprFunCall)child;

                        if(function.getLeft() instanceof ExprFuncAgg)
                        {
                            // Don't go through the aggregate
                            verifyNotAggregate((ExprList)function.getRight());
                            iter.skipChildren();
                        }
                    }
                }
                else
                {
                    if(child instanceof ExprColumnRef)
                    {
                        ExprColumnRef col_ref =
                            (ExprColumnRef)child;
                        DfoSubQuery sub_query =
                            Dfo.getSubQueryForDfo(col_ref.getSource());

                        // This reference is not grouped in this sub_query
                        if(sub_query == this)
                            JrException.throwException(-149, "non-aggregate", child);
                    }

                    child.setAggregate();
                }
            }
        }
    }

    /**
     * Raises an error at the first aggregate node found bottom up; an aggregate function call gets
     * a different error than other aggregate nodes.
     */
    private void verifyNotAggregate(Expr expr)
    throws ULjException
    {
        // Any aggregate expression is an error here.
        if (expr != null)
        {
            ExprIterBottomUp iter = new ExprIterBottomUp(expr);
            Expr child;
            while ((child = iter.next()) != null)
            {
                if (child.isAggregate())
                {
                    // This could be a reference to an aggregate
                    Expr ref = child.getReferencedExpression();
                    if (ref instanceof ExprFunCall)
                    {
                        JrException.throwException(-150, child);
                    }
                    else
                        JrException.throwException(-862, "non-aggregate", child);
                }
            }
        }
    }
}
