package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

abstract class PrepStmtChanger extends PrepStmtQuery {

    protected DfoTableScan  _table;

    protected ExprList      _column_names;

    protected ExprList      _values;

    /**
     * Ordinal number of IDENTITY column or -1 if there is none.
     */
    protected int           _identity_col_no;


    PrepStmtChanger(
        JrConnection conn, Lexer lexer, DfoTableScan table, ExprList column_list,
        ExprList values, DfoSubQuery select_root, final byte statement_type)
        throws ULjException
    {
        super( conn, lexer, select_root, statement_type );
        _table = table;
        _column_names = column_list;
        _values = values;
        _identity_col_no = -1;
    }

    final DfoTableScan getTableScan()
    {
        return _table;
    }

    /**
     * Returns the table usage for the table whose rows might be
     * updated. This represents either the table or the correlation
     * name.
     */
    protected JrTableUsage findSourceTableUsage()
    {
        Dfo d = _select_root.getChild();
        
        while( d instanceof DfoSingleChild )
            d = ((DfoSingleChild)d).getChild();
        return ((DfoTableScan)d).getTableUsage();
    }

    /**
     * Copies the expression values into the given row and marks the
     * assigned columns in <code>cols</code>.
     */
    final void copyValuesToRow(JrRow row, ExprList values, boolean[] cols) throws ULjException {

        if( cols != null ) { // init all elements to false
            for( int ii = cols.length; ii > 0; )  cols[--ii] = false;
        }
        
        if( values == null ) return;
        
        values.evaluateExpression( this );

        JrTable tbl = _table.getIndex().getTable();

        ExprList col_list = _column_names;
        
        do {
            short ord = ((ExprColumnRef)col_list.getLeft()).getColumnNumber();

            if( values.isNull() ){
                row.setNull(ord, tbl);
            } else {
                JrValue source_value = values.getValue();
                
                switch( source_value.getType() ){
                case 17: 
                    JrException.throwException( -121, "set read-only" );
                    
                case 10:
                case 12:
                    if( source_value.blobIdCopied() )
                        row.setValue( source_value, ord, tbl );
                    else {
                        JrValue target = row.getValues()[ ord ];
                        source_value.shallowCopy( target );
                    }
                    break;

                default:
                    row.setValue( source_value, ord, tbl );
                    break;
                }
            }
            
            values = values.getRightList();
            col_list = col_list.getRightList();
            
            if( cols != null ) cols[ord] = true;
            
        } while( values != null );
    }

    final DfoSubQuery getSelectRoot()
    {
        return _select_root;
    }
    
    final ExprList getColumns()
    {
        return _column_names;
    }

    final ExprList getValues()
    {
        return _values;
    }

    /**
     * Replaces the column names.
     */
    final void setColumnNames( ExprList new_col_names )
    {
        _column_names = new_col_names;
    }

    /**
     * Sets the ordinal number of the IDENTITY column.
     */    
    void setIdentityColumnNumber( int col_no ) {
        _identity_col_no = col_no;
    }


    /**
     * Release any <code>Blob</code>s and
     * <code>Clob</code>s in this statement whose ids were not copied.
     */
    public final void releaseBlobs() throws ULjException {
        ExprList exprList = _values;

        while (exprList != null) {
            JrValue e = exprList.getValue();
            
            if( e != null && !e.isNull() ){
                switch( e.getDomain().getType() ){
                case 10:
                    ClobValue cv = (ClobValue)e;
                    if( !cv.blobIdCopied() )  cv.release();
                    break;
                    
                case 12:
                    BlobValue bv = (BlobValue)e;
                    if( !bv.blobIdCopied() )  bv.release();
                    break;
                }
            }
        
            exprList = exprList.getRightList();
        }
    }


    //////////////////////////////////////////////////////////////////////
    /////////////////////////// PrepStmtBase /////////////////////////
    //////////////////////////////////////////////////////////////////////

    /**
     * Validate that no statements are accessing this table.
     */
    void validateNoTableReferences( ValidatorForTableRefs validator )
        throws ULjException
    {
        JrTable tbl = _table.getIndex().getTable();

        if( tbl == validator.getTable() )  ValidatorForTableRefs.throwTableInUse();

        super.validateNoTableReferences( validator );
    }

    public boolean hasResultSet() throws ULjException
    {
        verifyUsable();
        return false;
    }

    /**
     * Get the host variable ordinal number of the named host variable.
     *
     * @param hostVarName the name of the host variable without ':'
     * @return the ordinal number of the host variable
     */
    public final int getOrdinal( String hostVarName ) throws ULjException {
        return getHostVariableOrdinal( hostVarName );
    }

}
