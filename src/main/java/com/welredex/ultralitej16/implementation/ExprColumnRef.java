/*
 * Represents a reference to one column of a data-flow source (a Dfo) and reads that column's
 * current value on demand. For a table scan, the value comes from the scan's current row; for a
 * DfoUnionAll, it comes from the union's current select list. The constructor swaps a temp-table
 * source for its underlying scan. It then registers the reference with the scan or union, so the
 * source knows which columns are used. Evaluation only records the null flag, and the value itself
 * is read lazily through getValue.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ExprColumnRef extends Expr
{
    private Dfo _source;
    private int _col_no;

    /**
     * Link to the next reference in a chain that other code builds through setNextReference; this
     * class only stores it.
     */
    private ExprColumnRef _next;

    ExprColumnRef( Dfo    dfo, 
                   int    col_no, 
                   JrDomain dom, 
                   short    offset )
    {
        super( offset );

        // Use the underlying scan dfo of a temp table.
        if ( dfo instanceof DfoTempTableBase ) {
            // Redirecting to the underlying scan means later value reads and matches() comparisons
            // all see the scan itself, never the temp-table wrapper.
            dfo = ( (DfoTempTableBase)dfo).getUnderlyingScanDfo();
        }

        _source  = dfo;
        _col_no  = col_no;

        super.setDomain( dom );

        // A null source registers nothing, and getValue will then return null.
        if ( dfo != null ) {
            addColumnReference();
        }
    }

    private void addColumnReference() 
    {
        // For DfoTableScans and DfoUnionAll keep track of columns referenced.
        
        if ( _source instanceof DfoTableScan ) {
            ( (DfoTableScan)_source).addColumnReference( this );
        }
        else if ( ! ( _source instanceof DfoTempTableBase )) {
            ( (DfoUnionAll)_source).addColumnReference( this );
        }
    }

    final Expr analyze( Preparer preparer )
        throws ULjException
    {
        // Nothing to do.
        return this;
    }

    final Expr cloneSelf( JrConnection conn )
        throws ULjException
    {
        // Building the copy through the constructor registers the clone with the same source, so
        // the source tracks both references.
        ExprColumnRef e = new ExprColumnRef( _source, 
                                             _col_no, 
                                             _domain, 
                                             _error_offset);
        e.cloneAssign( this );
        return e;
    }

    void cloneAssign( ExprColumnRef clone_me )
    {
        _source      = clone_me._source;
        _col_no      = clone_me._col_no;
        super._domain      = clone_me._domain;
        super._error_offset = clone_me._error_offset;
        super._domain    = clone_me._domain;
        super._is_null   = clone_me._is_null;
    }

    Expr createReference()
        throws ULjException
    {
        // Reference is exactly the same as the original expression....
        return cloneSelf( null );
    }

    void findOuterReferences( JrArray expr_array, 
                              DfoSubQuery dfo )
        throws ULjException
    {
        // A column reference is outer when walking the lookup links from its source never reaches
        // the given subquery dfo; in that case it is appended to the array. Union sources delegate
        // the search, passing the column number along.
        if ( ! ( _source instanceof DfoUnionAll )) {
            Dfo search = _source;
            while ( search != null ) {
                if ( search == dfo ) {
                    return;
                }
                search = search.getLookupLink();
            }
            expr_array.append( this );
        }
        else {
            ((DfoUnionAll)_source).findOuterReferences( expr_array, 
                                                        dfo, 
                                                        _col_no );
        }
    }

    final void evaluate( PrepStmtBase stmt )
        throws ULjException
    {
        // Only the null flag is refreshed here, from the value getValue reads at this moment.
        if ( getValue().isNull() ) {
            setNull();
        }
        else {
            setNotNull();
        }
    }

    final short getColumnNumber()
    {
        return (short)_col_no;
    }

    ExprColumnRef getNextReference()
    {
        return _next;
    }

    final Dfo getSource()
    {
        return _source;
    }

    final JrValue getValue()
        throws ULjException
    {
        JrValue value = null;

        if ( _source instanceof DfoTableScan ) {
            JrTableUsage rel = ((DfoTableScan)_source).getTableUsage();

            if ( rel != null ) {
                JrRow    row = rel.getRow();
                // The row must be in memory before a column value is taken from it.
                row.ensureInMemory();
                value = row.getValue( _col_no );
            }
        }
        else if ( _source instanceof DfoUnionAll ) {
            DfoUnionAll set = (DfoUnionAll)_source;
            // The lookup position is _col_no + 1, so column 0 reads the select-list entry at
            // position 1.
            Expr e = Expr.findExpr( set.getCurrentSelectList(), _col_no + 1);
            value = e.getValue();
        }

        // Null is returned when the source is neither a scan nor a union, or when the scan has no
        // table usage.
        return value;
    }

    boolean isBound( BindInfo info )
    {
        return info.dfoHasBeenBound( _source );
    }

    boolean isBound( PreparerQuery query )
    {
        return query.dfoHasBeenBound( _source );
    }

    boolean matches( Expr expr )
    {
        boolean matches = false;

        if ( expr != null ) {
            expr = expr.matchable();

            if ( expr instanceof ExprColumnRef ) {
                ExprColumnRef ecr = (ExprColumnRef)expr;
                // Two references match only when they name the very same source object and the
                // same column number; matchable() has already unwrapped any wrapper around the
                // other expression.
                matches = _source == ecr._source && 
                          _col_no == ecr._col_no;
            }
        }
        return matches;
    }

    /**
     * Partitions the first size entries so that references to dfo end up at the back, and returns
     * how many entries are left in front. Every entry must be an ExprColumnRef. Example with size
     * 4 and [A(dfo), B, C(dfo), D]: the array becomes [D, B, A, C] and the method returns 2. The
     * order of the remaining entries is not preserved.
     */
    static short sortDfoExprsToEnd( Dfo dfo,
                                    Expr[] exprs, 
                                    short size )
    {
        short index = size;
        while ( index > 0 ) {
            index--;

            ExprColumnRef ref = (ExprColumnRef)exprs[ index ];
            if ( dfo == ref.getSource() ) {
                size--;
                exprs[  index ] = exprs[ size ];
                exprs[ size ]   = ref;
            }
        }
        return size;
    }

    final void setNextReference( ExprColumnRef next )
    {
        _next = next;
    }

    /**
     * The new scan registers this reference; the previous source is not told about the change.
     */
    final void setSource( DfoTableScan source )
    {
        _source = source;
        source.addColumnReference( this );
    }
}
