/*
 * Carries synchronization flags for a table. checkSemantics rejects a second such constraint in
 * one definition, and rejects a table already in a publication when bit 0x4000 is set. execute
 * copies the flags onto the table.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ConstraintSync extends ConstraintBase {

        private int _error_offset;
        private short _flags;

        ConstraintSync( int error, int flags ) {
                _error_offset = error;
                _flags = (short) flags;
        }

        public void checkSemantics( JrConnection conn, JrArray schema, String tabname ) throws ULjException
        {
                for( int i = schema.count(); i > 0; ) {
                	Object c = schema.elementAt(--i);
                	if( (c instanceof ConstraintSync) && (c != this) ) {
                        	JrException.throwException(-937, "synchronize", _error_offset);
                	}
                }
        }

        public void checkSemantics( JrConnection conn, JrTable table ) throws ULjException
        {
	        if( 0 == ( _flags & 0x4000 ) )
	            return;
            // check if added to publication
            PrepStmtBase.verifyTableNotInPublication( conn, table );
        }
        
        public boolean execute( JrConnection conn, JrTable tab, boolean temp ) throws ULjException {
                // Bits 0x2000 and 0x4000 are cleared first, so afterwards they come only from
                // _flags.
                tab._flags &= ~0x6000;
                tab._flags |= _flags;
                return true;
        }
}
