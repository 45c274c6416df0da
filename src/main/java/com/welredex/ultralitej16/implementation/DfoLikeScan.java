package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

//
// This class scans only those tuples that match the like pattern
// on the column of a index 
//
final class DfoLikeScan extends DfoIndexScan {
    // like pattern used as bounds
    // this expression evaluates to a string value
    private Expr _like_pattern;            // pattern being like'd
    private JrValue _beg_key;
    private JrValue _end_key;
    private boolean _have_bounds;

    DfoLikeScan ( DfoTableScan scan_dfo, Expr pattern ) throws ULjException {
        // one column, not reversed and no bounding expressions
        super( scan_dfo, (short)1, false, null, null );
        _like_pattern = pattern;
    }

    protected void checkFetch ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {
        if( _have_bounds ) {   // not a null pattern
            // get column id from index
            int[] col_ids = _index.getColumnNumbers();
            boolean within_bounds = true;
            boolean forward = ( dir == 1 );
            CharValue ptn = (CharValue)_table_use.getRow().getValue(col_ids[0]);
            if( ptn.isNull() )
                within_bounds = false;
            else {
                CharValue head = (CharValue)_beg_key;
                int ix = head.getSize();
                // check whether head is larger than row
                if( ix > ptn.getSize() )
                    within_bounds = false;
                else {
                    char[] head_data = head.getData();
                    char[] data = ptn.getData();
                    while( within_bounds && ix != 0 ) {
                        --ix;
                        char chh = head_data[ix];
                        char chp = data[ix];
                        if( ( chh != chp ) &&
                             (Character.toLowerCase(chh)
                                     != Character.toLowerCase(chp)) )
                            within_bounds = false ;
                   }
                }
            }

            if( !within_bounds )
                _state = forward ? (byte)1 : (byte)-1;
        }
    }

    //
    // Generate, then allocate the key values for the pattern bounds
    //
    void generate( Preparer parser ) throws ULjException {
        super.generate( parser );
        //initialize the key arrays
        JrDomain like_dom = JrDomain.makeDomain( 9, _like_pattern.getDomain().getSize() ); 
        _beg_key = new CharValue( like_dom );
        _end_key = new CharValue( like_dom );
    }

    final boolean traverseAll( TraverseAll chkr ) throws ULjException {
        return chkr.visitAll( _like_pattern ) &&
               super.traverseAll( chkr ) ;
    }

    //
    // Position the scan on the earliest possible key in the index
    //
    protected void start ( PrepStmtBase stmt_handle, byte dir )
    throws ULjException {
        _have_bounds = false;
        _like_pattern.evaluateExpression( stmt_handle );
        if( !_like_pattern.isNull() ) {
            _have_bounds = Like.setLikeValue( _beg_key, _like_pattern.getValue());
        }

        if ( _have_bounds ) {
            boolean reverse_scan = (dir == -1);
            // reverse likescan
            if( _reverse_order )
                reverse_scan = ! reverse_scan;
            // BWD index
            if ( _index.getOrder(0) == JrIndex.BWD )
                reverse_scan = ! reverse_scan;
            JrValue tmp = _beg_key;
            _beg_key = _end_key;
            _end_key = tmp;
            _beg_key.set( _end_key );
            if( reverse_scan ) {
                CharValue max = (CharValue)_end_key;
                int max_len = max.getSize();
                char[] data = max.getData();
                data[ max_len ] = '\uFFFF';
                max_len++;
                max.setSize( max_len );
            }

            _values[0] = _end_key ;
            _table_use.positionInternal( _values, dir );
           _state = _table_use.getPhysicalState();
        } else {     // no bounds: plain scan step
            if ( dir == 1 )
                 _table_use.nextInternal();
            else
                 _table_use.previousInternal();
            _state = _table_use.getPhysicalState();
        }
    }

    //
    // create a blurb for showplan
    //
    final void createPlan ( StringBuffer plan ) {
            createPlan( plan, "like-scan" );
    }
}
