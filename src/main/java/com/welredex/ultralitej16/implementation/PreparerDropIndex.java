/*
 * Builds an index-drop statement from the first two strings of the parsed name array, setting the
 * if-exists flag only when its value is 1.
 */
package com.welredex.ultralitej16.implementation;

/**
   Data Definition Statement Preparers
*/
class PreparerDropIndex extends Preparer {
    
    public PreparerDropIndex(JrConnection uconn,
	Lexer lexer,
	JrArray id_or_namearray, // ArrayString
	int ifExits)
    {
	super(new PrepStmtDropIndex(uconn,lexer,(String)id_or_namearray.elementAt(0),(String)id_or_namearray.elementAt(1),ifExits == 1));
    }

}
