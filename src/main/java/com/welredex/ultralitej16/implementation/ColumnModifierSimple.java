/*
 * Applies one simple column modifier, picked by the code in _modifier, while a column is being set
 * up: nullability, a single-column unique or primary index, cascade delete, or a default action.
 * execute works in memory and returns true when the modifier was fully handled there.
 * executeSchemaSql later writes out the unique index that execute created.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ColumnModifierSimple extends ColumnModifier {

    public ColumnModifierSimple( byte mod, int skip ) {
        super( mod, skip );
    }

    // Execute in memory
    public boolean execute( JrConnection conn, JrColumn col, JrTable tab, 
			    boolean temp ) throws ULjException {
        // Codes 101, 100, 102, 103 and 108 are handled here. Every other code returns false, and
        // all of those except 105 are passed to setDefaultAction.
        boolean ret = true;
	String nm = col.getName();
	switch( _modifier ) {
	case 101:
	    col.setNullable( false );
	    break;
	case 100:
	    col.setNullable( true );
	    break;
	case 102:
	    {
		JrIndex index = 
		    tab.createNewIndex(nm, true, true, true,
				       ConstraintIndex.USE_DEFAULT_MAX_HASH_SIZE );
		index.addColumn( nm, (byte) 0 );
	    }
	    break;
	case 103:
	    {
		JrIndex index = 
		    tab.createNewIndex("prime_key", true, true, true,
				       ConstraintIndex.USE_DEFAULT_MAX_HASH_SIZE);
		index.setPrimaryIndex();
		index.addColumn( nm, (byte) 0 );
	    }
	    break;
	case 105:
	    ret = false;
	    break;
	case 108:
	    col.setCascadeDelete();
	    break;
	case 2:
	    ret = false;
	    col.setDefaultAction( _modifier );
	    // column types 2 and 21 get a 64K default partition size
	    if( !tab.isPartitionSizeSet() ) {
		short type = col.getDomain().getType();
		if( (type == 2) || 
		    (type == 21) )
		    tab.setDefaultPartitionSize(65536);
		else
		    tab.setDefaultPartitionSize(0);
	    }
	    break;
	default:
	    ret = false;
	    col.setDefaultAction( _modifier );
	    break;
	}
	return ret;
    }

    // writes the index created for a UNIQUE column
    void executeSchemaSql( JrConnection conn, 
			JrColumn col, JrTable tab ) 
	throws ULjException {
	if( _modifier == 102 ) {
	    // Relies on execute having just added the index, so it must still be last in getIndexes
	    // when this runs.
	    JrIndex index = (JrIndex)tab.getIndexes().last();
	    index.writeNewIndex( conn, tab.getTableId(), index.getId() );
	}
    }

}
