/*
 * Describes a foreign key from columns of the table being built or altered to a unique key of
 * another table. One checkSemantics overload validates it against the list of table-definition
 * elements, and the other against an existing table. Both require the referenced columns to be
 * covered by a unique index, and each host column's domain to match the referenced column's.
 * execute then picks a free name if none was given and builds the JrForeignKey column pairs in
 * order. It then either inserts the key into the table's foreign keys or marks a foreign key as
 * added.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class ConstraintForeignKey extends ConstraintBase {

    static byte NULLABLE = 1, NOT_NULLABLE = 0;
    
    String _foreign_table_name;
    JrArray _host_cols;
    JrArray _foreign_cols;
    boolean _nullable;
    int _hash_val;

    public ConstraintForeignKey( Lexer lex, ParseResult name, ExprName fk_name,
				 JrArray host, JrArray foreign, boolean nullable,
				 int hash ){
	_foreign_table_name = fk_name.getName();
	_host_cols = host;
	_foreign_cols = foreign;
	// Without an explicit name the key starts as fkey, and execute may add a numeric suffix to it.
	if( name.isNull() ) {
                _name = "fkey";
                _name_assigned = false;
        } else {
                _name = new ExprName(lex, name).getName();
                _name_assigned = true;
        }
        _nullable = nullable;
	_hash_val = hash;
    }

    /**
     * Maps each referenced column name to its column number, failing on an unknown name, and asks
     * the table for its index on those numbers. If there is no such index, or it is not a unique
     * key, the call raises -1226.
     */
    private int checkRiIndexExists( JrTable table ) throws ULjException {
	int cols = _foreign_cols.count();
	int[] cols_arr = new int[cols];
	for(int i=0;i<cols;i++){
	    cols_arr[i] = table.findColumnNumberRequired(( (IndexColumn)_foreign_cols.elementAt(i) ).getColumnName() );
	}
	JrIndex index = table.getRiIndex( cols_arr );
	if( index == null || !index.isUniqueKey() )
	    JrException.throwException( -1226, _name );
	return cols;
    }

    public void checkSemantics( JrConnection conn, JrArray schema, String tabname ) throws ULjException
    {
	JrTable table = conn.getDatabase().findTableRequired(_foreign_table_name);
	checkRiIndexExists( table );
	for( int i=0 ; i<schema.count() ; i++ ) {
	    if( ((CreateElement)schema.elementAt(i)).getType() != CreateElement.TABLE_CONSTRAINT )
		continue;
	    TableConstraint cons = (TableConstraint)(CreateElement)schema.elementAt(i); // assume this will work
	    // Two foreign keys in the same definition may not share a name, but this is checked only
	    // when this key was named explicitly.
	    if( cons.isForeignKey() && (this!=cons) && _name_assigned &&
		JrDatabase.equalsName(cons.getName(),_name) ) {
		JrException.throwException( -251, _name, tabname );
	    }
	}
	boolean found_col;
	found_col = false;
	// For each position j, host column j must appear among the column definitions with a domain
	// identical to referenced column j. A missing or different column raises -113.
	for( int j=0 ; j<_host_cols.count() ; j++ ) {
	    JrDomain hd = table.findColumnRequired( ( (IndexColumn)_foreign_cols.elementAt(j) ).getColumnName() ).getDomain();
	    String nm = ((IndexColumn)_host_cols.elementAt(j)).getColumnName();
	    for( int i=0 ; i< schema.count() ; i++ ) {
		if( ((CreateElement)schema.elementAt(i)).getType() != CreateElement.COLUMN_DEFINITION ) 
		    continue;
		ColumnDefinition coldef = (ColumnDefinition)schema.elementAt(i);
		if( JrDatabase.equalsName( nm, coldef.getName() ) ) {
		    found_col = true;
		    if( !hd.isIdentical( coldef.getDomain() ) ) {
			JrException.throwException( -113, _name );
		    }
		}
	    }
	    if( !found_col )
		JrException.throwException( -113, _name );
	    found_col = false;
	}
    }


    public void checkSemantics( JrConnection conn, JrTable table ) throws ULjException
    {
	JrTable ref_table = conn.getDatabase().findTableRequired(_foreign_table_name);
	checkRiIndexExists( ref_table );
	// Only an explicit name is checked against the table's existing foreign keys; execute makes a
	// generated name unique.
	if( (table.findForeignKey( _name ) != null ) && _name_assigned )
	    JrException.throwException( -251, _name, table.getName() );
	for( int i=0; i<_host_cols.count(); i++ ) {
	    if( !ref_table.findColumnRequired(((IndexColumn)_foreign_cols.elementAt(i)).getColumnName())
                    .getDomain().isIdentical(table.findColumnRequired(((IndexColumn)_host_cols.elementAt(i)).getColumnName())
                    .getDomain()))
                JrException.throwException( -113, _name );
	}
    }

    // Execute in persistence
    public boolean execute( JrConnection conn, JrTable tab, 
			    boolean temp ) throws ULjException {
	// Example: if fkey and fkey0 already exist as indexes or foreign keys, the loop stops at 1 and
	// the key is named fkey1.
	if( !_name_assigned && ((tab.findForeignKey(_name) != null) ||
				(tab.findIndex( _name ) != null )) ) {
	    int i = 0;
	    while( (tab.findIndex(_name+i) != null ) ||
		   (tab.findForeignKey(_name+i) != null ) )
		i++;
	    _name = _name + i;
	}


	// Fails if the referenced table cannot be found.
	conn.getDatabase().findTableRequired( _foreign_table_name );
	JrForeignKey fkey = conn.getDatabase().
	    createForeignKey(tab.getName(),_foreign_table_name,_name);
	for( int j=0 ; j<_host_cols.count() ; j++ ) {
	    String host = ((IndexColumn)_host_cols.elementAt(j)).getColumnName();
	    String foreign = ((IndexColumn)_foreign_cols.elementAt(j)).getColumnName();
	    fkey.addColumnReference(host,foreign);
	}
	fkey.setRiIndex();
	if( temp )
	    tab.insertIntoForeignKeys( conn, fkey );
	else
	    tab.markForeignKeyAdded();
	return true;
    }

    public boolean isForeignKey() {
	return true;
    }
}
