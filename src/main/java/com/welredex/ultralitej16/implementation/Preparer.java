package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

class Preparer {

    protected PrepStmtBase _prep_stmt;
    
    // used during parse
    protected ExprIter _expr_iterator; 
    protected boolean  _extended_lookup; // true when association lookup is extended to outer queries
    private Dfo _lookup_start; // place to start column lookup
    private Dfo _lookup_list;
    protected DfoIter  _column_lookup_iterator;
    protected DfoSubQuery _current_sub_query;// the sub-query whose scope is currently visible

    private boolean _must_be_read_only;
    protected boolean _is_sync_predicate;
    protected boolean _has_subqueries;

    // state of the current column name lookup
Expr  _lookup_column_reference;
boolean _lookup_stop;
boolean _lookup_ambiguous;
boolean _lookup_found;
boolean _clone_aliases;
byte _lookup_name_type;
Expr _lookup_expr;
ExprList _lookup_alias_bound;


	Preparer(PrepStmtBase p)
	{
		_prep_stmt = p;
	}
	
	final Expr checkForColumnReference(Expr expr) throws ULjException
	{
		if( expr != null) {
		    return expr.checkForColumnReference(this);
		}
		return null;
	}
	
	// For semantic analysis and parse tree restructuring
	void checkSemantics() throws ULjException 
	{
	}
	
	final void checkSemanticsCompletion() throws ULjException
	{
		_column_lookup_iterator = null;
		HostVariable h = HostVariable.completeList(this,_prep_stmt.getHostVariables());
		int count = 0;
		for( HostVariable v = h; v != null; v = v.previous() ) {
			count++;
		}
		_prep_stmt.setHostVarInfo( h, (short)count );
	}
	
	/*
	 * The following function is called to check a search condition.
	 * parameter: dfo is the Dfo node at which the name lookup starts.
	 * returns: Expr, the possibly new/modified predicate
	 */
	final Expr checkSemanticsConditional(Dfo dfo, Expr expr)	throws ULjException
	{
		if( expr != null ) {
		    Dfo savedDfo = _lookup_start; 
		    _lookup_start = dfo;
		    expr = checkSemanticsExprTree(expr);
		    expr.verifyConditional();
		    _lookup_start = savedDfo;
		}
		return expr;
	}
	
	protected final void checkSemanticsDfoTree(Dfo root) throws ULjException 
	{
		if (root != null) {
		    _must_be_read_only = false;
		    _extended_lookup = true;
		    _lookup_start = root;
		    DfoIterTwice it = new DfoIterTwice(root);
		    for (;;) {
			Dfo dfo = it.next();
			if (dfo != null) {
			    if (it.visitingDown()) {
				dfo.semanticCheckDown(this);
			    } else {
				Dfo new_dfo = dfo.semanticCheckUp(this);
				if (new_dfo != dfo) {
				    it.replace(new_dfo);
				}
			    }
			} else {
			    break;
			}
		    }
		}
	}

	protected final void checkSemanticsExprList(ExprList base,JrArray metaDataArray) throws ULjException
	{
		int  pos = 0;
		for( ExprList p = base; p != null; p = p.getRightList() ) {
			ExprList next = p.getRightList();
			_lookup_alias_bound = p; // a select name list can't reference itself, just before thisone
			p.setRight(null);
			checkSemanticsExprTree(p);
			p.setRight(next);
			if( metaDataArray != null ) {
				pos++;
				// the left expr will always be at an inner level
				// of nesting than the list expr p. This is becuase this
				// function is always called with the SELECT list and the
				// SELECT element is always at the outermost level.
				
				// check contradiction in name type
				if( _lookup_name_type != 0 && _lookup_column_reference != p.getLeft() ) {
					_lookup_name_type = 0;
					_lookup_expr = null;
					_lookup_column_reference = null;
				}
				String optional_alias = getAliasName(p);
				if( optional_alias != null && _lookup_name_type == 0 ) {
				    _lookup_name_type = 1;
				    _lookup_expr = null;
				    _lookup_column_reference = null;
				}
				if( _lookup_name_type != 0 ) {
					MetaData md = new MetaData( _lookup_name_type, pos, _lookup_expr, _lookup_column_reference );
					metaDataArray.append(md);
					if( optional_alias != null ) {
						md.addAliasName(optional_alias);
					}
				}

				
			}
		}
		_lookup_alias_bound = null;
	}

	// If function returns for an exception then the tree is
	// unchanged
	// If the function returns without errors, its possible the tree
	// has been modified, so the user must use th root returned from
	// the call
	protected final Expr checkSemanticsExprTree(Expr root) throws ULjException 
	{
	    if (root != null) {
		ExprIterBottomUp it = new ExprIterBottomUp(root);
		_expr_iterator = it;
		for (;;) {
		    Expr expr = it.next();
		    if (expr != null) {
				Expr new_expr = expr.analyze(this);
				if (new_expr != expr) {
					it.replace(new_expr);
				}
		    } else {
				return checkForColumnReference(it.getRoot());
		    }
		}
	    }
	    return root;
	}
	
	final void checkSemanticsInitialization() throws ULjException
	{
		// create iterator for name lookup
		_column_lookup_iterator = new DfoIterBottomUpShallow(null);
	}

	
	final Expr checkSemanticsPredicate(Dfo dfo, Expr expr, boolean is_synch_pred)	throws ULjException
	{
		// Here we adjust the column lookup context controls to
		// search a single node for column references
		boolean saved_extended_lookup_flag = _extended_lookup;
		Expr new_expr = checkSemanticsConditional(dfo,expr);// i.e. is conditional
		_extended_lookup = saved_extended_lookup_flag;
		return new_expr;
	}

	
	final void checkSemanticsSubquery (DfoSubQuery dfoSubQuery) throws ULjException
	{
		if( !dfoSubQuery.hasBeenAnalyzed() )
		{
			Dfo save_lookup_start = _lookup_start; 
			DfoSubQuery saved_subQuery = _current_sub_query;
			_current_sub_query = dfoSubQuery;
			checkSemanticsDfoTree(dfoSubQuery);
			_lookup_start = save_lookup_start;
			_current_sub_query = saved_subQuery;
		}
	}
	
	static JrArray createArticle(Lexer lx, ParseResult resulta)
	{
		return createArticle(lx,resulta, null, null );
	}

	static JrArray createArticle(Lexer lexer, ParseResult resultd, ParseResult resultm, ParseResult resultWhere )
	{
		Article art = new Article(lexer,resultd,resultm,resultWhere);
		JrArray list = new JrArray();
		list.append(art);
		return list;
	}


	/*
	 * The following accepts a reference to an identifer from the 
	 * parser, and its qualifier (Which may be null).
	 * It determines if the qualified column reference can be associated
	 * with an input Dfo. If it can, a new column reference is created
	 * and returned.
	 * Returns: the new Expr object, or throws an exception.
	 */
	final Expr createColumnReference(ExprName qualifier, ExprName name, Expr assoc)
		throws ULjException
	{
		_lookup_column_reference = null;
		_lookup_name_type = 0;
		_lookup_stop = false;
		_lookup_found = false;
		_lookup_ambiguous = false;
		_lookup_expr = assoc;
		String name_str = name.getName();
		String qualifier_str = null;
		if( qualifier == null ) {
			// an unqualified name may be an alias of the current sub-query
		    if (_current_sub_query != null) {
		        _current_sub_query.findAliasName(this,null,name_str);
		    }
		} else {
			qualifier_str = qualifier.getName();
		}
		if( !_lookup_found ) {
			// look in tree
			Dfo dfo;
			for( _column_lookup_iterator.reset(_lookup_start) ;; ) {
				dfo = _column_lookup_iterator.next();
				if( dfo != null ) {
					dfo.lookupColumnName(this,qualifier_str,name_str);
					if( _lookup_stop ) {
						_column_lookup_iterator.complete();
					} else {
						continue;
					}
				}
				break;
			}	
			if( !_lookup_found && !_lookup_stop && _extended_lookup ) {
			    // check outer queries
			    Dfo root = _current_sub_query;
	    			if( root != null ) {
	    				for( ; ; ) {
	    					root = root.getLookupLink();
	    					if( root == null ) {
	    						break;
	    					} else {
	    						root.lookupColumnName(this,qualifier_str,name_str);
	    					}
	    					if( _lookup_stop ) {
	    						break;
	    					}
	    				}
	    		    }
			}
		}
		if( !_lookup_found ) {
			JrException.throwException( _lookup_ambiguous ? -144 : -143, qualifiedName(qualifier_str, name_str) );
		}
		return _lookup_column_reference;
	}
	
	PreparedStatement generate() throws ULjException
	{
		return _prep_stmt;
	}
	
	// Overridden by descendents to return non-null pointer if needed 
	String getAliasName(ExprList p)
	{
		return null;
	}

	final DfoSubQuery getCurrentSubQuery()
	{
		return _current_sub_query;
	}

	final JrDatabase getDatabase()
	{
		return getConnection().getDatabase();
	}

	final String getDbOption(String sz) throws ULjException
	{
		return getDatabase().getOption(sz);
	}

	final JrConnection getConnection()
	{
		return _prep_stmt.getConnection();
	}
	
	final int getDefaultPrecision() throws ULjException
	{
		return getDatabase().getOptionInt("precision");
	}

	final int getDefaultScale()	throws ULjException
	{
		return getDatabase().getOptionInt("scale");
	}
	
	final PrepStmtBase getPreparedStatement()
	{
		return _prep_stmt;
	}
	
	final boolean lookupCheckAmbiguity()
	{
		boolean returned_value = false;
		if (_lookup_found ) {
			_lookup_ambiguous = true;
			_lookup_stop = true;
			returned_value = true;
		} 
		_lookup_found = true;
		return returned_value;
	}
	
	final void lookupSetColumnReference(Expr cr,byte type )
	{
		_lookup_column_reference = cr;
		_lookup_name_type = type;
	}
		
	void optimize() throws ULjException 
	{
	}
	
	static final Preparer parse(JrConnection uconn, String strSQL)
		throws ULjException
	{
		Lexer lexer = new Lexer(strSQL);
		return Parser.parseSQL(uconn, lexer);
	}


	static String qualifiedName(String qualifier,String name)
	{
		StringBuffer buffer = new StringBuffer();
		if( qualifier != null) {
			buffer.append(qualifier);
			buffer.append('.');
		}	
		buffer.append(name);
		return buffer.toString();
	}

	// Frees the temporary tables of the prepared statement.
	final void releaseTempTables() throws ULjException 
	{
		_prep_stmt.releaseTempTables();
	}
    
    final void registerTempTable(JrTable temp_table) throws ULjException {

	_prep_stmt.registerTempTable(temp_table);
    }

	final void setAsSyncPredicate()
	{
		_is_sync_predicate = true;
		DfoTableScan dfoScan = (DfoTableScan) ((DfoFilter) ((PrepStmtQuery)_prep_stmt).getRoot().getChild()).getChild();
		dfoScan.setNeverBound();
	}
	
	final DfoSubQuery setCurrentSubQuery(DfoSubQuery dfo)
	{
		DfoSubQuery old_dfo = _current_sub_query;
		_current_sub_query = dfo;
		return old_dfo;
	}

	
	final void setExtendedLookup(boolean value)
	{
		_extended_lookup = value;
	}

	
	final Dfo setLookupLink(Dfo link)
	{
		Dfo old_link = _lookup_list;
		_lookup_list = link;
		return old_link;
	}
	
	final Dfo setLookupStart(Dfo dfo)
	{
		Dfo old_start = _lookup_start;
		_lookup_start = dfo;
		return old_start;
	}


    /*
     * A Preparer for all simple Statements
     */
    static final class PreparerSimple extends Preparer {
	    PreparerSimple(JrConnection uconn,Lexer lexer,byte typestmt) {
	        super(new PrepStmtSimple(uconn,lexer,typestmt));
	    }
    }
}
