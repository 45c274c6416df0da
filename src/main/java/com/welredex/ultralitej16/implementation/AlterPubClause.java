package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

// superclass for all PUBLICATION alteration clauses

abstract class AlterPubClause {

    //
    // Verify the semantics of this alteration clause. Default behavior
    // is to do nothing.
    //
    void checkSemantics(PreparerAlterPublication prep)
        throws ULjException {}
    
    //
    // Execute this alteration clause.
    //
    abstract void execute( PrepStmtAlterPublication prep, int pub_id ) throws ULjException;

}
