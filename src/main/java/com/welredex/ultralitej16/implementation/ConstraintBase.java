/*
 * Default table constraint that checks nothing and stores nothing. Subclasses override the checks
 * and execute, and use _name_assigned to tell an explicit name from a generated one.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

class ConstraintBase implements TableConstraint {

    String _name;
    boolean _name_assigned;

    public void checkSemantics( JrConnection conn, JrArray schema, String nm ) throws ULjException
    {
	// intentionally empty, override as needed
    }

    public void checkSemantics( JrConnection conn, JrTable table ) throws ULjException
    {
	// intentionally empty, override as needed
    }

    // Execute in persistence
    public boolean execute( JrConnection conn, JrTable tab, 
			    boolean temp ) throws ULjException {
	return false; // no storage for default constraint
    }

    public byte getType() {
	return CreateElement.TABLE_CONSTRAINT;
    }

    public boolean isForeignKey() {
	return false;
    }

    public boolean isPrimaryKey() {
	return false;
    }

    public String getName(){return _name;}
    /**
     * Any name set here counts as explicit, so subclasses will not replace it with a generated
     * one.
     */
    public void setName(String n)
    {
	_name = n; 
	_name_assigned = true;
    }
}
