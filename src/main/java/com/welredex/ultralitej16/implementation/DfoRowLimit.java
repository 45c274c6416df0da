package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

// Handles row limits:
// Returns only the rows from the start position up to the limit.

final class DfoRowLimit extends DfoSingleChild {
    // start at and end at values of the limits
    private int _start_at;
    private int _limit;
    private int _offset;
    private boolean _first_time;


    DfoRowLimit( Dfo child, int start_at ,  int limit ) {
        super( child );
        _start_at = start_at;
        // actually the limit holds startAt + limit - 1
        _limit = start_at + limit - 1;
    }

    // get the limit (count)
    
    int getLimit() throws ULjException {
            return _limit - _start_at + 1;
    }

    //
    // Fetch forward until _offset reaches position.
	// Returns the state of the last fetch, or -1 if no fetch was needed.
    //

    private byte moveToBound ( PrepStmtBase stmt_handle, int position ) 
    throws ULjException {

       byte ret_state = -1;

       while ( _offset < position ) {
                _offset++;
                ret_state = _child.fetch( stmt_handle, (byte)1 );
                if ( ret_state != 0 )
                        break;
        }
        return ret_state;
    }

    //
    // Position on the bound for the given direction:
    // _limit when fetching backward, _start_at otherwise.
    //

    private byte moveAtStart( PrepStmtBase stmt_handle, byte dir) throws ULjException {
        _offset = 0;
        byte ret_state;
        if( dir == -1 ) {
                ret_state = moveToBound( stmt_handle, _limit );
                if( ret_state == 0 ) {
                        ret_state = 1;
                        _offset++;
                }
        } else {
                ret_state = moveToBound( stmt_handle, _start_at );
                if( ret_state == 0 )
                        ret_state = -1;
                _offset--;
         }
         return ret_state;
     }

    //
    // Complete
    //
    byte complete( PrepStmtBase stmt_handle ) throws ULjException {
        _offset = 0;
        return _state = _child.complete( stmt_handle );
    }

    // create a blurb for showplan
    final void createPlan ( StringBuffer plan ) {
            createPlan( plan, "row-limit" );
    }

    //
    //  Fetch the next row.
    //
 
    byte fetch ( PrepStmtBase stmt_handle, byte dir ) 
    throws ULjException {

	byte ret_state = _state;
               // move to the actual bound
        if ( _first_time ) {
                ret_state =  moveAtStart( stmt_handle, dir );
              _first_time = false;
        }
	
        if ( dir == 1 ) {
                if ( ret_state != 1 ) {
                        _offset++; // will be just inside the limit
                        if ( _offset > _limit) {
                                ret_state = 1;
                                _offset = _limit + 1;
                        } else if ( _offset == _start_at)
                               ret_state = _child.getState(); //already at the start
                         else 
				 ret_state = _child.fetch ( stmt_handle, dir );
                }
        } else { // backward
                if ( ret_state != -1 ) {
                        _offset--; // will be just inside the limit
                        if ( _offset < _start_at) {
                                ret_state = -1;
                                _offset = _start_at - 1;
                        } else if ( _offset == _limit)
                                ret_state = _child.getState(); //already at end
                         else 
				ret_state = _child.fetch ( stmt_handle, dir);
                }
        }
        _state = ret_state;
        return updateFetchCtr();
    }

    // True if a deleted row is present as part of this row.
    boolean hasDeletedRow() {return _child.hasDeletedRow();}


    //
    //  Prepare to scroll.
    //

    byte prepare ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {
        _first_time = true;
        return _child.prepare( stmt_handle, dir );
    }

    //
    //  Restart/set scroll direction.
    //

    byte restart ( PrepStmtBase stmt_handle, byte dir ) throws ULjException {
        _first_time = true;
        return super.restart( stmt_handle, dir );
    }
}
