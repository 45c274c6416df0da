/*
 * Recursive-descent SQL parser over Lexer.getToken(). It reads one token ahead, never more, so a
 * '?' host variable is registered before the next token is lexed and host variables keep their
 * textual order. parseSQL builds the Preparer for one statement: query trees of Dfo and Expr
 * nodes, and the schema objects (ColumnDefinition, Constraint*, AlterTable*, AlterPub*, Article).
 * Names, functions and types are resolved later by the preparers. Lists handed to create and
 * alter objects are reversed, because their consumers walk them from the end (foreign key column
 * lists excepted: ConstraintForeignKey walks them from the start); ExprList chains
 * are in textual order.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class Parser
{
	/**
	 * Sorted keyword table: the token number of keyword[i] is 3 + i. Entries holding a blank or a
	 * '~' are the slots of folded token sequences or unused slots; no identifier can match them.
	 */
	static final String[] keyword = {
		"ADD", "ALL", "ALTER", "AND", "ANY", "AS", "ASC", "AT", "AUTOINCREMENT",	// 3
		"BETWEEN", "BIGINT", "BINARY", "BIT", "BY", "BY ~",				// 12
		"CASE", "CAST", "CHAR", "CHAR ~1", "CHAR ~2", "CHECK", "CHECK ON COMMIT",	// 18
		"CHECKPOINT", "COMMIT", "CONSTRAINT", "CONVERT", "CREATE", "CROSS",		// 25
		"CROSS ~1", "CROSS ~2", "CURRENT", "CURRENT DATE", "CURRENT TIME",		// 31
		"CURRENT TIMESTAMP", "CURRENT UTC TIMESTAMP", "CURRENT ~",			// 36
		"DATE", "DATE ~", "DATETIMEOFFSET", "DATETIMEOFFSET ~", "DECIMAL",		// 39
		"DEFAULT", "DELETE", "DESC", "DISTINCT", "DOUBLE", "DOWNLOAD", "DROP",	// 44
		"ELSE", "END", "ENDIF", "ENDIF ~", "EXISTS", "EXISTS ~1", "EXISTS ~2",	// 51
		"EXISTS ~3", "FALSE", "FILE", "FLOAT", "FOR", "FORCE", "FOREIGN",		// 58
		"FOREIGN KEY", "FROM", "FROM ~", "GLOBAL", "GROUP", "HASH", "HAVING",	// 65
		"IF", "IN", "INDEX", "INNER", "INSERT", "INT", "INTEGER", "INTO", "IS",	// 72
		"IS NOT FALSE", "IS NOT NULL", "IS NOT TRUE", "IS NOT UNKNOWN",		// 81
		"IS~FALSE", "IS~NULL", "IS~TRUE", "IS~UNKNOWN", "JOIN", "KEY", "LEFT",	// 85
		"LIKE", "LONG", "LONG ~1", "LONG ~2", "NOT", "NOT BETWEEN", "NOT IN",	// 92
		"NOT LIKE", "NOT NULL", "NULL", "NUMERIC", "OFF", "ON", "ONLY", "OPTION",	// 99
		"OR", "ORDER", "OUTER", "OUTER ~", "PRIMARY", "PRIMARY KEY", "PROFILE",	// 107
		"PUBLICATION", "READ", "REAL", "REFERENCES", "RENAME", "REPLACE",		// 114
		"ROLLBACK", "SELECT", "SET", "SET ~", "SMALLINT", "SOME", "SOME ~",	// 120
		"START", "STOP", "STORE", "SYNCHRONIZATION", "SYNCHRONIZE", "TABLE",	// 127
		"THEN", "TIME", "TIMESTAMP", "TIMESTAMP WITH TIME ZONE", "TINYINT", "TO",	// 133
		"TOP", "TRUE", "TRUNCATE", "UNION", "UNIQUE", "UNIQUEIDENTIFIER",		// 139
		"UNKNOWN", "UNSIGNED", "UPDATE", "USING", "UTC", "VALUES", "VARBINARY",	// 145
		"VARCHAR", "VARCHAR ~", "WHEN", "WHERE", "WITH", "WITH ~", "ZONE"		// 152
	};

	/**
	 * Read by the DfoSubQuery constructor for one SELECT.
	 */
	static final class SelectData
	{
		/**
		 * Chain of ExprAlias nodes in select-list order; null when no select item has an alias.
		 */
		ExprList _aliases;
		/**
		 * Source offset of the '*' that stands for the whole select list; stays 0 when a list of
		 * expressions is given.
		 */
		short _star_locn;
		boolean _distinct;
		boolean _force_order;
		/**
		 * Value of START AT; 1 when the query has no START AT.
		 */
		int _start_at = 1;
		/**
		 * Value of TOP; 0 when the query has no TOP.
		 */
		int _top;
	}

	/**
	 * The operands of a chain of one kind of UNION, collected so that DfoUnionAll gets its count.
	 */
	static final class UnionArray
	{
		final JrArray _queries = new JrArray();
		/**
		 * True for UNION DISTINCT and false for UNION ALL; one array holds operands of only one
		 * kind.
		 */
		boolean _is_distinct;

		DfoSubQuery build()
		{
			// The operand count is passed before any append, so the union node is sized up front;
			// the result is wrapped in a DfoSubQuery so it can stand wherever a single query term
			// can.
			DfoUnionAll u = new DfoUnionAll(_queries.count(), _is_distinct);
			for (int i = 0; i < _queries.count(); i++)
				u.append((Dfo)_queries.elementAt(i));
			return new DfoSubQuery(u);
		}
	}

	private final JrConnection _conn;
	private final Lexer _lexer;
	private short _tok;		// current token
	private short _off;		// its offset
	private short _len;		// its length (the literal length for a string)

	private Parser(JrConnection conn, Lexer lexer)
	{
		_conn = conn;
		_lexer = lexer;
	}

	static Preparer parseSQL(JrConnection uconn, Lexer lexer) throws ULjException
	{
		Parser p = new Parser(uconn, lexer);
		// Primes the one-token lookahead, because every parsing method reads _tok as its current
		// token on entry.
		p.next();
		Preparer prep = p.statement();
		// Any token other than 0 left after the statement, as in "COMMIT x", is reported as a
		// syntax error.
		if (p._tok != 0)
			lexer.syntaxError();
		// Runs only after the whole statement is parsed, so every host variable the lexer
		// registered is attached to the prepared statement.
		lexer.setHostVarInfo(prep.getPreparedStatement());
		return prep;
	}

	// ------------------------------
	// tokens
	// ------------------------------

	private void next() throws ULjException
	{
		_tok = _lexer.getToken();
		_off = _lexer.getOffset();
		_len = _tok == 186 ? _lexer.getLiteralLength() : _lexer.getLength();
	}

	/**
	 * Consumes the current token only when it matches, so optional keywords cost nothing when
	 * absent.
	 */
	private boolean accept(int tok) throws ULjException
	{
		if (_tok != tok)
			return false;
		next();
		return true;
	}

	/**
	 * Advances only on a match; a mismatch is reported while the unexpected token is still
	 * current.
	 */
	private void expect(int tok) throws ULjException
	{
		if (_tok != tok)
			_lexer.syntaxError();
		next();
	}

	/**
	 * True if the current token is the identifier w, a word that is not a keyword.
	 */
	private boolean isWord(String w)
	{
		// Comparing the length first makes this an exact match rather than a prefix test: "MERGED"
		// (length 6) fails against "MERGE", while the case-insensitive region test lets "merge"
		// match. Keywords never match, since their tokens differ from the identifier token 185.
		return _tok == 185 && _len == w.length() && _lexer.getSql().regionMatches(true, _off, w, 0, _len);
	}

	private void expectWord(String w) throws ULjException
	{
		if (!isWord(w))
			_lexer.syntaxError();
		next();
	}

	/**
	 * Snapshot of the current token's kind, offset and length, taken before it is consumed.
	 */
	private ParseResult token()
	{
		ParseResult pr = new ParseResult();
		pr.assign(_tok, _off, _len);
		return pr;
	}

	/**
	 * Consumes a token of the given kind and returns it.
	 */
	private ParseResult take(int tok) throws ULjException
	{
		// The snapshot must be taken before expect, which moves _tok on to the next token.
		ParseResult pr = token();
		expect(tok);
		return pr;
	}

	private ParseResult name() throws ULjException
	{
		return take(185);
	}

	private String nameString() throws ULjException
	{
		return _lexer.getString(name());
	}

	private String string() throws ULjException
	{
		return _lexer.getString(take(186));
	}

	private int integer() throws ULjException
	{
		return _lexer.collectInt(take(184));
	}

	private static ParseResult pr(Expr e)
	{
		ParseResult pr = new ParseResult();
		pr.assign(e);
		return pr;
	}

	private static ParseResult pr(Dfo d)
	{
		ParseResult pr = new ParseResult();
		pr.assign(d);
		return pr;
	}

	/**
	 * Builds an operator result for IS, BETWEEN, LIKE and IN, flagged for negation when their NOT
	 * form was written.
	 */
	private static ParseResult op(int code, short off, boolean not)
	{
		ParseResult pr = new ParseResult();
		if (not)
			pr.assignOperatorApplyNot((short)code, off);
		else
			pr.assignOperator((short)code, off);
		return pr;
	}

	private static void notImplemented(String feature) throws ULjException
	{
		JrException.throwException(-134, feature);
	}

	/**
	 * IF NOT EXISTS (want_not) or IF EXISTS; returns 1 when present.
	 */
	private int ifExists(boolean want_not) throws ULjException
	{
		// Returns 0 without consuming anything when IF is absent; after IF, NOT is required only
		// for the IF NOT EXISTS form, and EXISTS is required in both forms.
		if (!accept(72))
			return 0;
		if (want_not)
			expect(96);
		expect(55);
		return 1;
	}

	// ------------------------------
	// statements
	// ------------------------------

	private Preparer statement() throws ULjException
	{
		// The first token is saved before next() so that the switch and the error message still
		// see it after it has been consumed.
		short tok = _tok, off = _off, len = _len;
		// SELECT or an opening parenthesis starts a query and is left unconsumed, because
		// queryTerm reads it itself.
		if (tok == 121 || tok == 164)
			return query();
		next();
		switch (tok)
		{
		case 76:	// INSERT
			return insert();
		case 147:	// UPDATE
			return update();
		case 45:	// DELETE
		{
			// FROM is optional, so DELETE t and DELETE FROM t parse the same.
			accept(66);
			ParseResult t = name();
			ParseResult corr = correlation();
			return new PreparerDelete(_conn, _lexer, where(), t, corr);
		}
		case 141:	// TRUNCATE
			// TRUNCATE requires the TABLE keyword.
			expect(132);
			return new PreparerTruncate(_conn, _lexer, name());
		case 29:
			return create();
		case 50:
			return drop();
		case 5:
			return alter();
		case 131:	// SYNCHRONIZE {USING 'opts' | PROFILE n [[MERGE] 'opts']}
		{
			// Two forms: USING with an options string and no profile name, or PROFILE with a name,
			// where the options string is optional and null when absent.
			if (accept(148))
				return new PreparerSynchronize(_conn, _lexer, null, string());
			expect(113);
			String n = nameString();
			// MERGE is a plain word, not a keyword, so it is matched by text and skipped; only the
			// name and the options reach the preparer.
			if (isWord("MERGE"))
				next();
			return new PreparerSynchronize(_conn, _lexer, n, _tok == 186 ? string() : null);
		}
		case 122:	// SET OPTION
			return setOption();
		case 26:	// COMMIT
		case 120:	// ROLLBACK
			// WORK is optional and ignored.
			if (isWord("WORK"))
				next();
			return new Preparer.PreparerSimple(_conn, _lexer, tok == 26 ? PrepStmtBase.STMT_COMMIT : PrepStmtBase.STMT_ROLLBACK);
		case 25:
			return new Preparer.PreparerSimple(_conn, _lexer, PrepStmtBase.STMT_CHECKPOINT);
		case 127:	// START / STOP SYNCHRONIZATION DELETE
		case 128:
			// Both forms require SYNCHRONIZATION DELETE; only the statement type differs.
			expect(130);
			expect(45);
			return new Preparer.PreparerSimple(_conn, _lexer,
					tok == 127 ? PrepStmtBase.STMT_START_SYNC_DELETE : PrepStmtBase.STMT_STOP_SYNC_DELETE);
		}
		// Any other first token ends here, and the message quotes that token's source text using
		// the saved offset and length.
		JrException.throwException(-131, _lexer.getSql().substring(off, off + len), off);
		return null;
	}

	private Preparer query() throws ULjException
	{
		// queryExpr parses only the query expression; ORDER BY, FOR and OPTION are attached here
		// to the root it returns, so they apply to a whole union and not just to its last term.
		DfoSubQuery root = queryExpr();
		if (accept(108))
		{
			expect(16);
			ExprList head = null;
			do {
				ExprList node = new ExprList(expr());
				// A sort key is ascending unless DESC follows; ASC is optional and only consumed.
				if (!accept(46))
				{
					accept(9);
					node.setAscending();
				}
				head = ExprList.append(head, node);
			} while (accept(168));
			root.setOrderBy(head);
		}
		if (accept(62))
		{
			// FOR must be followed by UPDATE or by READ ONLY; any other token fails at expect.
			if (accept(147))
				root.setForUpdate();
			else
			{
				expect(115);
				expect(105);
				root.setForReadOnly();
			}
		}
		if (accept(106))
		{
			// The full form OPTION ( FORCE ORDER ) is required token by token.
			expect(164);
			expect(63);
			expect(108);
			expect(165);
			root.setForceOrder();
		}
		// Only the outermost query is marked here.
		root.markAsRoot();
		return new PreparerQuery(_conn, _lexer, root);
	}

	private Preparer insert() throws ULjException
	{
		// INTO is optional.
		accept(79);
		DfoTableScan table = new DfoTableScan(_lexer, name());
		ExprList cols = null;
		if (accept(164))
		{
			cols = nameList();
			expect(165);
		}
		// Without VALUES the rest must be a query expression, giving INSERT ... SELECT.
		if (!accept(150))
			return new PreparerInsert(_conn, _lexer, table, cols, queryExpr());
		expect(164);
		ExprList values = exprList();
		expect(165);
		// A comma after the first parenthesised row would start a second row; multi-row VALUES is
		// rejected as not implemented.
		if (_tok == 168)
			notImplemented("VALUES");
		return new PreparerInsert(_conn, _lexer, table, cols, values);
	}

	private Preparer update() throws ULjException
	{
		ParseResult t = name();
		ParseResult corr = correlation();
		expect(122);
		ExprList head = null;
		// Each SET item is one ExprList node whose value is the target column (possibly q.c) and
		// whose right link holds the new value expression.
		do {
			ExprList c = new ExprList(column(name()));
			expect(176);
			c.setRight(new ExprList(expr()));
			head = ExprList.append(head, c);
		} while (accept(168));
		return new PreparerUpdate(_conn, _lexer, t, corr, head, where());
	}

	private DfoFilter where() throws ULjException
	{
		return accept(155) ? new DfoFilter(expr()) : null;
	}

	/**
	 * An optional correlation name; offset 0 when absent. RIGHT, FULL and NATURAL are left for
	 * the join syntax that they start.
	 */
	private ParseResult correlation() throws ULjException
	{
		if (accept(8))
			return name();
		if (_tok == 185 && !isJoinWord())
			return name();
		return new ParseResult();
	}

	private Preparer create() throws ULjException
	{
		switch (_tok)
		{
		case 132:	// TABLE
		{
			next();
			// ifExists(true) requires NOT, so only IF NOT EXISTS is accepted here.
			int if_not_exists = ifExists(true);
			ParseResult t = name();
			expect(164);
			JrArray elements = new JrArray();
			do {
				// An element starting with SYNCHRONIZE is a table-level sync clause, one starting
				// with an identifier is a column definition, and anything else must be a table
				// constraint.
				if (_tok == 131)
					elements.append(synchronize());
				else if (_tok == 185)
					elements.append(columnDefinition());
				else
					elements.append(tableConstraint());
			} while (accept(168));
			expect(165);
			elements.reverse();
			return new PreparerCreateTable(_conn, _lexer, new ExprName(_lexer, t), elements, if_not_exists);
		}
		case 143:	// UNIQUE INDEX
		case 74:
		{
			// The case is entered on UNIQUE or on INDEX; UNIQUE is consumed when present and INDEX
			// is then required either way.
			boolean unique = accept(143);
			expect(74);
			int if_not_exists = ifExists(true);
			// The index name is optional: CREATE INDEX ON t (c) leaves it as an empty result.
			ParseResult ix = _tok == 185 ? name() : new ParseResult();
			expect(104);
			String t = nameString();
			JrArray cols = indexColumns(true);
			return new PreparerCreateIndex(_conn, _lexer, ix, t, cols, unique, if_not_exists, maxHashSize());
		}
		case 114:	// PUBLICATION
		{
			next();
			int if_not_exists = ifExists(true);
			ParseResult p = name();
			expect(164);
			JrArray articles = new JrArray();
			do {
				Article art = article();
				articles.append(art);
				// When a comma follows an article, that comma token is recorded as the end of its
				// WHERE predicate; the last article's end is the closing parenthesis, passed to
				// the preparer separately.
				if (_tok == 168)
					art.setEndOfPredicate(token());
			} while (accept(168));
			ParseResult end = take(165);
			articles.reverse();
			ParseResult list = new ParseResult();
			list.assign(articles);
			return new PreparerCreatePublication(_conn, _lexer, p, list, end, if_not_exists);
		}
		case 107:	// OR REPLACE SYNCHRONIZATION PROFILE
			next();
			// After OR, REPLACE is required; profile() then requires SYNCHRONIZATION PROFILE.
			expect(119);
			return profile(PrepStmtBase.STMT_CREATE_OR_REPLACE_SYNC_PROFILE);
		}
		// Any other token after CREATE is treated as the start of SYNCHRONIZATION PROFILE, so
		// profile() reports the syntax error when it is not.
		return profile(PrepStmtBase.STMT_CREATE_SYNC_PROFILE);
	}

	private Preparer profile(byte type) throws ULjException
	{
		expect(130);
		expect(113);
		String n = nameString();
		// The trailing 0 fills the position where ALTER passes its merge flag and DROP passes its
		// IF EXISTS result.
		return new PreparerSyncProfile(_conn, _lexer, n, string(), type, 0);
	}

	private Preparer drop() throws ULjException
	{
		short tok = _tok;
		// The object kind is checked before it is consumed, so every token reaching the switch has
		// a case.
		if (tok != 132 && tok != 74 && tok != 114 && tok != 130)
			_lexer.syntaxError();
		next();
		switch (tok)
		{
		case 132:	// TABLE
		{
			int if_exists = ifExists(false);
			return new PreparerDropTable(_conn, _lexer, name(), if_exists);
		}
		case 74:	// INDEX [t.]ix
		{
			int if_exists = ifExists(false);
			// For a qualified t.ix the first name read becomes the table and the second the index;
			// for an unqualified name the table stays null.
			String n = nameString(), t = null;
			if (accept(170))
			{
				t = n;
				n = nameString();
			}
			JrArray a = new JrArray();
			// The array holds the index name first and the table name (possibly null) second.
			a.append(n);
			a.append(t);
			return new PreparerDropIndex(_conn, _lexer, a, if_exists);
		}
		case 114:	// PUBLICATION
		{
			int if_exists = ifExists(false);
			return new PreparerDropPublication(_conn, _lexer, pr(nameList()), if_exists);
		}
		case 130:	// SYNCHRONIZATION PROFILE
		{
			// Here IF EXISTS comes after PROFILE, not directly after DROP.
			expect(113);
			int if_exists = ifExists(false);
			return new PreparerSyncProfile(_conn, _lexer, nameString(), null, PrepStmtBase.STMT_DROP_SYNC_PROFILE, if_exists);
		}
		}
		return null;
	}

	private Preparer alter() throws ULjException
	{
		if (accept(130))	// SYNCHRONIZATION PROFILE n {REPLACE | MERGE} 'opts'
		{
			expect(113);
			String n = nameString();
			byte merge = 0;
			// MERGE sets merge to 1 and REPLACE leaves it 0; the shared next() then consumes
			// whichever was written.
			if (isWord("MERGE"))
				merge = 1;
			else if (_tok != 119)
				_lexer.syntaxError();
			next();
			return new PreparerSyncProfile(_conn, _lexer, n, string(), PrepStmtBase.STMT_ALTER_SYNC_PROFILE, merge);
		}
		if (accept(114))	// PUBLICATION
		{
			ParseResult p = name();
			AlterPubClause clause;
			short tok = _tok;
			// The clause keyword is checked before it is consumed, so only RENAME, DELETE, DROP,
			// ADD and ALTER can follow the publication name.
			if (tok != 118 && tok != 45 && tok != 50 && tok != 3 && tok != 5)
				_lexer.syntaxError();
			next();
			if (tok == 118)
			{
				// TO is optional in RENAME.
				accept(138);
				clause = new AlterPubRename(_lexer, name());
			}
			else if (tok == 45 || tok == 50)
			{
				expect(132);
				clause = new AlterPubDeleteTable(_lexer, name());
			}
			else
			{
				ParseResult pa = new ParseResult();
				JrArray a = new JrArray();
				a.append(article());
				pa.assign(a);
				// ADD and ALTER both parse one article wrapped in a one-element array; the saved
				// token decides which clause class holds it.
				clause = tok == 3 ? (AlterPubClause)new AlterPubAddTable(pa) : new AlterPubAlterTable(pa);
			}
			ParseResult pc = new ParseResult();
			pc.assign(clause);
			return new PreparerAlterPublication(_conn, _lexer, p, pc);
		}
		expect(132);
		ParseResult t = name();
		AlterTableBase at;
		short tok = _tok;
		// Only ADD, ALTER, DROP and RENAME may follow the table name.
		if (tok != 3 && tok != 5 && tok != 50 && tok != 118)
			_lexer.syntaxError();
		next();
		ParseResult pe = new ParseResult();
		if (tok == 3)	// ADD
		{
			// After ADD an identifier starts a column definition; anything else must be a table
			// constraint.
			if (_tok == 185)
			{
				pe.assign(columnDefinition());
				at = new AlterTableAddColumn(_conn, _lexer, pe);
			}
			else
			{
				pe.assign(tableConstraint());
				at = new AlterTableAddConstraint(_conn, _lexer, pe);
			}
		}
		else if (tok == 5 && _tok == 131)	// ALTER SYNCHRONIZE
		{
			// This case is tested ahead of the plain ALTER branch, whose name() would reject the
			// SYNCHRONIZE keyword as a column name.
			pe.assign(synchronize());
			at = new AlterTableAlterSync(_conn, _lexer, pe);
		}
		else if (tok == 5)	// ALTER col [type] {modifier}
		{
			ParseResult col = name();
			// The type is optional here, so dataType returns null when only modifiers follow the
			// column name.
			pe.assign(dataType(false, false));
			ParseResult mods = new ParseResult();
			mods.assign(modifiers());
			at = new AlterTableAlterColumn(_conn, _lexer, col, pe, mods);
		}
		else if (tok == 50)	// DROP
		{
			// DROP CONSTRAINT n and DROP FOREIGN KEY n both drop a named constraint; any other
			// name after DROP is a column.
			if (accept(27) || accept(65))
				at = new AlterTableDropConstraint(_conn, _lexer, name());
			else
				at = new AlterTableDropColumn(_conn, _lexer, name());
		}
		else if (accept(27))	// RENAME
		{
			// RENAME CONSTRAINT a TO b.
			ParseResult from = name();
			expect(138);
			at = new AlterTableRename(_conn, _lexer, from, name(), AlterTableRename.TYPE_RENAME_CONSTRAINT);
		}
		else if (accept(138))
			at = new AlterTableRename(_conn, _lexer, name());
		else
		{
			// RENAME a TO b renames a column, and RENAME a alone uses the one-name constructor;
			// RENAME CONSTRAINT and RENAME TO were taken by the branches above.
			ParseResult from = name();
			if (accept(138))
				at = new AlterTableRename(_conn, _lexer, from, name(), AlterTableRename.TYPE_RENAME_COLUMN);
			else
				at = new AlterTableRename(_conn, _lexer, from);
		}
		// The table name is set once on whichever clause was built, so no branch has to pass it.
		at.setTableName(t);
		return new PreparerAlterTable(_conn, _lexer, at);
	}

	private Preparer setOption() throws ULjException
	{
		expect(106);
		// The PUBLIC. qualifier is optional and dropped; only the option name is kept.
		if (isWord("PUBLIC"))
		{
			next();
			expect(170);
		}
		ParseResult n = pr(new ExprName(_lexer, name()));
		expect(176);
		Expr value;
		// An identifier, ON or OFF becomes a string constant holding its source text, so SET
		// OPTION x = ON stores 'ON'; the token is captured before next() moves past it.
		if (_tok == 185 || _tok == 104 || _tok == 103)
		{
			value = new ExprConstant(_off, new CharValue(_lexer.getString(token())));
			next();
		}
		else if (_tok == 101)
		{
			// NULL becomes a constant carrying only its offset.
			value = new ExprConstant(_off);
			next();
		}
		else
		{
			// Anything else must parse to a constant: 5 or 'text' passes, while (1+2) parses as an
			// operator and is rejected.
			value = primary();
			if (!(value instanceof ExprConstant))
				JrException.throwException(-131, "SET OPTION", value);
		}
		return new PreparerSetOption(_conn, _lexer, n, pr(value));
	}

	/**
	 * TABLE t [WHERE cond]
	 */
	private Article article() throws ULjException
	{
		expect(132);
		ParseResult t = name();
		// A column list after the table name is rejected as not implemented.
		if (_tok == 164)
			notImplemented("article column list");
		if (_tok != 155)
			return (Article)Preparer.createArticle(_lexer, t).first();
		// The WHERE token itself is kept and passed on along with the predicate.
		ParseResult w = take(155);
		return (Article)Preparer.createArticle(_lexer, t, w, pr(expr())).first();
	}

	// ------------------------------
	// table definitions
	// ------------------------------

	private ConstraintSync synchronize() throws ULjException
	{
		// The offset of SYNCHRONIZE is kept for the constraint before that token is consumed.
		short off = _off;
		next();
		// The flag follows the word after SYNCHRONIZE: OFF gives 0x4000, DOWNLOAD 0x2000, and ON
		// or ALL give 0.
		int flags = _tok == 103 ? 0x4000 : _tok == 49 ? 0x2000 : 0;
		if (_tok != 104 && _tok != 103 && _tok != 49 && _tok != 4)
			_lexer.syntaxError();
		next();
		return new ConstraintSync(off, flags);
	}

	private ColumnDefinition columnDefinition() throws ULjException
	{
		String n = nameString();
		// A column must name a type, so a missing type is a syntax error here.
		JrDomain dom = dataType(true, false);
		return new ColumnDefinition(n, dom, modifiers());
	}

	/**
	 * A data type; for a column (not a cast) sizes are checked and default to 1. Returns null
	 * when the current token starts no type and none is required.
	 */
	private JrDomain dataType(boolean required, boolean cast) throws ULjException
	{
		int type, size = -1, scale = 0;
		switch (_tok)
		{
		case 15:	type = JrDomain.BIT; break;
		case 137:	type = JrDomain.TINY; break;
		case 124:	type = JrDomain.SHORT; break;
		// Several spellings share one domain: INT and INTEGER, DECIMAL and NUMERIC, CHAR and
		// VARCHAR, BINARY and VARBINARY, TIMESTAMP WITH TIME ZONE and DATETIMEOFFSET.
		case 77: case 78:	type = JrDomain.INTEGER; break;
		case 13:	type = JrDomain.BIG; break;
		case 116:	type = JrDomain.REAL; break;
		case 48:	type = JrDomain.DOUBLE; break;
		// FLOAT starts as REAL and can become DOUBLE through its precision below.
		case 61:	type = JrDomain.REAL; break;
		case 43: case 102:	type = JrDomain.NUMERIC; break;
		case 20: case 152:	type = JrDomain.VARCHAR; break;
		case 14: case 151:	type = JrDomain.BINARY; break;
		case 39:	type = JrDomain.DATE; break;
		case 134:	type = JrDomain.TIME; break;
		case 135:	type = JrDomain.TIMESTAMP; break;
		case 136: case 41:	type = JrDomain.TIMESTAMP_ZONE; break;
		case 144:	type = JrDomain.UUID; break;
		case 146:	// UNSIGNED
			next();
			// The domain is chosen from the word after UNSIGNED before that word is checked; INT
			// and INTEGER both give UNSIGNED_INTEGER, and any other word is a syntax error.
			type = _tok == 124 ? JrDomain.UNSIGNED_SHORT : _tok == 13 ? JrDomain.UNSIGNED_BIG : JrDomain.UNSIGNED_INTEGER;
			if (_tok != 124 && _tok != 13 && _tok != 77 && _tok != 78)
				_lexer.syntaxError();
			break;
		case 93:	// LONG
			next();
			// LONG VARCHAR gives LONGVARCHAR; LONG BINARY and LONG VARBINARY give LONGBINARY.
			type = _tok == 152 ? JrDomain.LONGVARCHAR : JrDomain.LONGBINARY;
			if (_tok != 152 && _tok != 14 && _tok != 151)
				_lexer.syntaxError();
			break;
		default:
			// Types spelled as plain words rather than keywords are matched by their text.
			type = isWord("DEC") ? JrDomain.NUMERIC : isWord("CHARACTER") ? JrDomain.VARCHAR
				: isWord("DATETIME") ? JrDomain.TIMESTAMP : isWord("ST_GEOMETRY") ? JrDomain.ST_GEOMETRY : -1;
			if (type < 0)
			{
				if (required)
					_lexer.syntaxError();
				// Nothing has been consumed in this case, so the caller still sees the same token.
				return null;
			}
		}
		// Consumes the last word of the type name; the UNSIGNED and LONG cases already consumed
		// their first word.
		next();
		// VARYING after a character type and PRECISION after DOUBLE are optional filler words.
		if (type == JrDomain.VARCHAR && isWord("VARYING"))
			next();
		else if (type == JrDomain.DOUBLE && isWord("PRECISION"))
			next();
		if (type == JrDomain.ST_GEOMETRY)
		{
			// Without an SRID clause the size holds the undefined-SRID marker.
			size = JrDomain.UNDEF_COL_SRID;
			if (accept(164))
			{
				expectWord("SRID");
				expect(176);
				size = integer();
				expect(165);
			}
		}
		else if ((type == JrDomain.NUMERIC || type == JrDomain.REAL || type == JrDomain.VARCHAR || type == JrDomain.BINARY)
				&& accept(164))
		{
			// NUMERIC(6,2) gives size 6 and scale 2, VARCHAR(20) gives size 20; a scale is read
			// only for NUMERIC.
			size = integer();
			if (type == JrDomain.NUMERIC && accept(168))
				scale = integer();
			expect(165);
			// FLOAT(53) becomes DOUBLE while FLOAT(10) stays REAL; either way the precision is
			// then cleared by the default case below.
			if (type == JrDomain.REAL && size > 24)
				type = JrDomain.DOUBLE;
		}
		switch (type)
		{
		case JrDomain.DATE: case JrDomain.TIMESTAMP: case JrDomain.TIME: case JrDomain.TIMESTAMP_ZONE:
			// Date and time domains are built with the connection's database, and no size is read
			// for them.
			return JrDomain.makeDomain(type, _conn.getDatabase());
		case JrDomain.LONGVARCHAR: case JrDomain.LONGBINARY:
			return JrDomain.makeDomainColumn(type);
		case JrDomain.NUMERIC:
			// NUMERIC without a precision uses the default numeric domain and skips checkDomain.
			if (size < 0)
				return JrDomain.makeDomain(JrDomain.NUMERIC);
			break;
		case JrDomain.VARCHAR: case JrDomain.BINARY:	// a cast without a length takes it from its argument
			// A column declared VARCHAR or BINARY without a length gets length 1, whereas in a
			// cast the 0 length defers to the argument.
			if (size < 0 && cast)
				return JrDomain.makeDomain(type, 0);
			if (size < 0)
				size = 1;
			break;
		case JrDomain.ST_GEOMETRY:
			break;
		default:
			// Integer, bit, floating-point and UUID domains carry no size or scale, so any parsed
			// value is discarded.
			size = scale = 0;
		}
		// Size and scale are validated before the domain is made.
		JrDomain.checkDomain(type, size, scale);
		return JrDomain.makeDomain(type, size, scale, (JrTable)null);
	}

	/**
	 * Column modifiers, reversed; null when there are none.
	 */
	private JrArray modifiers() throws ULjException
	{
		JrArray mods = new JrArray();
		// Loops until a token that starts no modifier; a modifier written twice is appended twice.
		for (;;)
		{
			short off = _off;
			int simple = -1;
			switch (_tok)
			{
			case 101:	simple = ColumnModifier.NULLABLE; break;
			case 100:	simple = ColumnModifier.NOT_NULLABLE; break;
			case 143:	simple = ColumnModifier.UNIQUE; break;
			case 112:	simple = ColumnModifier.PRIMARY_KEY; break;
			case 104:	// ON DELETE CASCADE
				next();
				expect(45);
				if (!isWord("CASCADE"))
					_lexer.syntaxError();
				simple = ColumnModifier.CASCADE_DELETE;
				break;
			case 129:	// STORE AS FILE ( col )
				next();
				// STORE AS FILE ( col ) appends its own modifier and continues the loop directly,
				// bypassing the generic append.
				expect(8);
				expect(60);
				expect(164);
				mods.append(new ColumnModifierStoreasfile(nameString(), off));
				expect(165);
				continue;
			case 44:
				next();
				// defaultValue appends its own modifier or modifiers, so the loop continues
				// without the generic append.
				defaultValue(mods, off);
				continue;
			case 117:
			case 23:
				// CHECK and REFERENCES on a column are rejected as not implemented.
				notImplemented(_tok == 23 ? "CHECK" : "REFERENCES");
			}
			// No modifier matched, so the loop ends with the current token unconsumed.
			if (simple < 0)
				break;
			next();
			mods.append(new ColumnModifierSimple((byte)simple, off));
		}
		// Returns null rather than an empty array when no modifiers were given.
		if (mods.count() == 0)
			return null;
		mods.reverse();
		return mods;
	}

	private void defaultValue(JrArray mods, short off) throws ULjException
	{
		int simple = -1;
		switch (_tok)
		{
		// AUTOINCREMENT maps to code 1, CURRENT DATE 3, CURRENT TIME 4, CURRENT TIMESTAMP 5,
		// CURRENT UTC TIMESTAMP 8 and NULL 0; GLOBAL AUTOINCREMENT and NEWID() below use 2 and 6.
		case 11:	simple = 1; break;
		case 34:	simple = 3; break;
		case 35:	simple = 4; break;
		case 36:	simple = 5; break;
		case 37:	simple = 8; break;
		case 101:	simple = 0; break;
		case 68:	// GLOBAL AUTOINCREMENT [( n )]
			next();
			if (_tok != 11)
				_lexer.syntaxError();
			// GLOBAL AUTOINCREMENT appends code 2 and, when a parenthesised number follows, a
			// second ColumnModifierSetPartition carrying that number, so it can add two modifiers.
			mods.append(new ColumnModifierSimple((byte)2, off));
			next();
			if (accept(164))
			{
				mods.append(new ColumnModifierSetPartition(integer(), off));
				expect(165);
			}
			return;
		case 167:	// signed number: kept as text, converted on use
		case 169:
		{
			short start = _off;
			next();
			if (_tok != 184 && _tok != 188 && _tok != 189)
				_lexer.syntaxError();
			// The text runs from the sign to the end of the number, including any space between
			// them: DEFAULT -5 keeps "-5" and DEFAULT + 2.5 keeps "+ 2.5"; only integer, double or
			// numeric tokens may follow the sign.
			String text = _lexer.getSql().substring(start, _off + _len);
			next();
			mods.append(new ColumnModifierDefaultConstant(new ExprConstant(start, new CharValue(text)), off));
			return;
		}
		case 185:
			if (isWord("NEWID"))
			{
				next();
				expect(164);
				// Only the empty argument list NEWID() is accepted; its closing parenthesis is
				// consumed by the next() after the switch.
				if (_tok != 165)
					_lexer.syntaxError();
				simple = 6;
				break;
			}
			// Any identifier other than NEWID must be AUTOFILENAME followed by two string literals
			// in parentheses.
			expectWord("AUTOFILENAME");
			expect(164);
			String prefix = string();
			expect(168);
			mods.append(new ColumnModifierAutoFilename(prefix, string(), off));
			expect(165);
			return;
		default:
			// Anything else must be a literal; literal() reports a syntax error for any other
			// token.
			mods.append(new ColumnModifierDefaultConstant((ExprConstant)literal(), off));
			return;
		}
		next();
		mods.append(new ColumnModifierSimple((byte)simple, off));
	}

	/**
	 * [CONSTRAINT n] PRIMARY KEY | UNIQUE | [NOT NULL] FOREIGN KEY
	 */
	private TableConstraint tableConstraint() throws ULjException
	{
		ParseResult n = new ParseResult();
		// n holds the CONSTRAINT name when one is given, else an empty result.
		if (accept(27))
			n = name();
		TableConstraint c;
		if (_tok == 112 || _tok == 143)
		{
			byte type = _tok == 112 ? ConstraintIndex.PRIMARY : ConstraintIndex.UNIQUE;
			next();
			JrArray cols = indexColumns(true);
			c = new ConstraintIndex(cols, type, maxHashSize());
		}
		else
		{
			if (_tok == 23)
				notImplemented("CHECK");
			// NOT NULL before FOREIGN KEY makes the key non-nullable; without it the key is
			// nullable.
			boolean nullable = !accept(100);
			expect(65);
			// An identifier directly after FOREIGN KEY names the constraint, replacing any
			// CONSTRAINT name.
			if (_tok == 185)
				n = name();
			JrArray host = indexColumns(false);
			expect(117);
			ExprName ref = new ExprName(_lexer, name());
			JrArray foreign = indexColumns(false);
			// CHECK ON COMMIT is accepted but not recorded.
			accept(24);
			// Returns directly, handing the name over as a parse result instead of setting it
			// afterwards like the index constraints.
			return new ConstraintForeignKey(_lexer, n, ref, host, foreign, nullable, maxHashSize());
		}
		if (!n.isNull())
			c.setName(_lexer.getString(n));
		return c;
	}

	/**
	 * ( col [ASC|DESC] {, ...} ), reversed if asked.
	 */
	private JrArray indexColumns(boolean reverse) throws ULjException
	{
		JrArray cols = new JrArray();
		expect(164);
		do {
			ExprName col = new ExprName(_lexer, name());
			// desc is 1 for DESC and 0 otherwise; ASC is optional.
			byte desc = (byte)(accept(46) ? 1 : 0);
			if (desc == 0)
				accept(9);
			cols.append(new IndexColumn(col, desc));
		} while (accept(168));
		expect(165);
		if (reverse)
			cols.reverse();
		return cols;
	}

	/**
	 * [WITH MAX HASH SIZE n]
	 */
	private int maxHashSize() throws ULjException
	{
		// Without WITH the default marker is returned and nothing is consumed; HASH is a keyword,
		// while MAX and SIZE are matched as words.
		if (!accept(156))
			return ConstraintIndex.USE_DEFAULT_MAX_HASH_SIZE;
		expectWord("MAX");
		expect(70);
		expectWord("SIZE");
		return integer();
	}

	// ------------------------------
	// queries
	// ------------------------------

	/**
	 * query_term { UNION [ALL|DISTINCT] query_term }, left-associative.
	 */
	private DfoSubQuery queryExpr() throws ULjException
	{
		// Consecutive unions of one kind are collected into one array, and a change of kind closes
		// it: A UNION B UNION ALL C collects [A, B] as distinct, builds it when ALL appears, then
		// collects [AB, C] as ALL, giving (A UNION B) UNION ALL C.
		DfoSubQuery q = queryTerm();
		UnionArray u = null;
		while (accept(142))
		{
			// Without ALL a union is distinct; the DISTINCT keyword is optional.
			boolean distinct = !accept(4);
			if (distinct)
				accept(47);
			if (u != null && u._is_distinct != distinct)
			{
				q = u.build();
				u = null;
			}
			if (u == null)
			{
				u = new UnionArray();
				u._is_distinct = distinct;
				u._queries.append(q);
			}
			u._queries.append(queryTerm());
		}
		return u == null ? q : u.build();
	}

	private DfoSubQuery queryTerm() throws ULjException
	{
		// A parenthesised query expression is a term, which lets parentheses override the
		// left-to-right grouping of unions.
		if (accept(164))
		{
			DfoSubQuery q = queryExpr();
			expect(165);
			return q;
		}
		// The SELECT offset is kept as the error offset of the resulting query.
		short off = _off;
		expect(121);
		SelectData sd = new SelectData();
		if (accept(47))
			sd._distinct = true;
		else
			accept(4);
		// TOP n, optionally followed by START AT m.
		if (accept(139))
		{
			sd._top = integer();
			if (accept(127))
			{
				expect(10);
				sd._start_at = integer();
			}
		}
		ExprList head = null;
		// A select list starting with * takes no further items, and head stays null.
		if (_tok == 166)
		{
			sd._star_locn = _off;
			next();
		}
		else do {
			ExprList node = new ExprList(expr());
			node.setSelect();
			head = ExprList.append(head, node);
			// An alias follows AS or is written as a bare identifier or string; after AS one of
			// these is required, and each alias node wraps the select node it names.
			if (accept(8) || _tok == 185 || _tok == 186)	// [AS] alias
			{
				if (_tok != 185 && _tok != 186)
					_lexer.syntaxError();
				ExprList alias = new ExprList(new ExprAlias(_off, _lexer.getString(token()), node));
				next();
				sd._aliases = ExprList.append(sd._aliases, alias);
			}
		} while (accept(168));
		// Without FROM the query scans a table named DUMMY.
		Dfo from = accept(66) ? fromList() : new DfoTableScan("DUMMY");
		DfoFilter where = where();
		ExprList group = null;
		if (accept(69))
		{
			expect(16);
			group = exprList();
		}
		Expr having = accept(71) ? expr() : null;
		DfoSubQuery q = new DfoSubQuery(sd, pr(head), pr(from), pr(where), pr(group), pr(having));
		q.setErrorOffset(off);
		return q;
	}

	private boolean isJoinWord()
	{
		return isWord("RIGHT") || isWord("FULL") || isWord("NATURAL");
	}

	/**
	 * from_item {, from_item}: a left-deep tree of joins.
	 */
	private Dfo fromList() throws ULjException
	{
		// Commas build a left-deep inner join with no condition: FROM a, b, c gives ((a, b), c).
		Dfo d = fromItem();
		while (_tok == 168)
		{
			short off = _off;
			next();
			d = new DfoInnerJoin(d, fromItem(), null, off);
		}
		return d;
	}

	private Dfo fromItem() throws ULjException
	{
		Dfo d = joinSource();
		for (;;)
		{
			short off = _off;
			// CROSS JOIN is an inner join with no ON condition.
			if (_tok == 30)		// CROSS JOIN
			{
				next();
				expect(89);
				d = new DfoInnerJoin(d, joinSource(), null, off);
				continue;
			}
			// LEFT [OUTER] JOIN, INNER JOIN and bare JOIN all require ON; RIGHT, FULL, NATURAL or
			// KEY before JOIN are rejected as not implemented, and any other token ends the item.
			boolean left = accept(91);
			if (left)
				accept(109);
			else if (!accept(75) && _tok != 89)
			{
				if (isJoinWord() || _tok == 90)
					notImplemented(_lexer.getString(token()) + " JOIN");
				return d;
			}
			expect(89);
			Dfo rhs = joinSource();
			expect(104);
			Expr on = expr();
			// Each join takes the tree built so far as its left side, so a JOIN b ON x JOIN c ON y
			// nests to the left.
			d = left ? (Dfo)new DfoLeftOuterJoin(d, rhs, on, off) : new DfoInnerJoin(d, rhs, on, off);
		}
	}

	/**
	 * t [[AS] corr] | ( query_expr ) [AS] name ( col {, col} ) | ( from_item )
	 */
	private Dfo joinSource() throws ULjException
	{
		if (!accept(164))
		{
			ParseResult t = name();
			return new DfoTableScan(_lexer, t, correlation());
		}
		// A parenthesis not followed by SELECT holds a nested from item, such as (a JOIN b ON x).
		if (_tok != 121)
		{
			Dfo d = fromItem();
			expect(165);
			return d;
		}
		DfoSubQuery q = queryExpr();
		expect(165);
		// A derived table needs a name, with AS optional, and a parenthesised column list.
		accept(8);
		ParseResult n = name();
		expect(164);
		ExprList cols = nameList();
		expect(165);
		return DfoSubQuery.createDerivedTable(_lexer, pr(q), n, pr(cols));
	}

	/**
	 * Requires at least one name; the chain keeps textual order.
	 */
	private ExprList nameList() throws ULjException
	{
		ExprList head = null;
		do {
			head = ExprList.append(head, new ExprList(new ExprName(_lexer, name())));
		} while (accept(168));
		return head;
	}

	/**
	 * Requires at least one expression; the chain keeps textual order.
	 */
	private ExprList exprList() throws ULjException
	{
		ExprList head = null;
		do {
			head = ExprList.append(head, new ExprList(expr()));
		} while (accept(168));
		return head;
	}

	// ------------------------------
	// expressions
	// ------------------------------

	private Expr expr() throws ULjException
	{
		// Precedence from loosest to tightest is OR, AND, NOT, then a single predicate; OR and AND
		// chain to the left, so a OR b OR c is (a OR b) OR c.
		Expr e = conjunction();
		while (_tok == 107)
		{
			short off = _off;
			next();
			e = new ExprBinaryOperator(off, (short)3, e, conjunction());
		}
		return e;
	}

	private Expr conjunction() throws ULjException
	{
		Expr e = negation();
		while (_tok == 6)
		{
			short off = _off;
			next();
			e = new ExprBinaryOperator(off, (short)2, e, negation());
		}
		return e;
	}

	private Expr negation() throws ULjException
	{
		// NOT nests recursively, so NOT NOT x builds two logical nots.
		if (accept(96))
			return Expr.createLogicalNot(negation());
		return predicate();
	}

	private Expr predicate() throws ULjException
	{
		short off = _off;
		if (accept(55))		// EXISTS ( query )
		{
			expect(164);
			DfoSubQuery q = queryExpr();
			expect(165);
			return new ExprSubQueryExists(off, (short)23, null, q);
		}
		Expr a = sum();
		off = _off;
		short tok = _tok;
		// comparison returns 0 for any other token; several tokens share a code, so alternative
		// spellings of one operator build the same node.
		int code = comparison(tok);
		if (code > 0)
		{
			next();
			// ANY and SOME use restriction 22 and ALL uses 36; the right side must then be a
			// parenthesised query.
			if (_tok == 7 || _tok == 125 || _tok == 4)	// ANY, SOME, ALL ( query )
			{
				short restrict = (short)(_tok == 4 ? 36 : 22);
				next();
				expect(164);
				DfoSubQuery q = queryExpr();
				expect(165);
				return Expr.createCompWithSubQ(pr(a), (short)code, restrict, pr(q), false);
			}
			// Only one comparison is parsed, so in a = b = c the second = is left unconsumed for
			// the caller.
			return new ExprBinaryOperator(off, (short)code, a, sum());
		}
		if (tok >= 81 && tok <= 88)		// IS [NOT] FALSE/NULL/TRUE/UNKNOWN
		{
			next();
			// The eight IS tokens form two runs of four in the same order, so (tok - 81) % 4 picks
			// the code and tok < 85 marks the NOT form: IS NOT NULL (82) gives index 1, code 20,
			// negated, and the IS NULL token (86) gives code 20 without negation.
			code = new int[] {18, 20, 17, 19}[(tok - 81) % 4];
			return Expr.createUnaryOperationWithNot(pr(a), op(code, off, tok < 85));
		}
		// The NOT forms NOT BETWEEN, NOT IN and NOT LIKE are tokens 97 to 99; not is false for the
		// plain forms.
		boolean not = tok >= 97 && tok <= 99;
		if (tok == 12 || tok == 97)		// BETWEEN
		{
			next();
			Expr low = sum();
			expect(6);
			return Expr.createBetween(_conn, pr(a), op(37, off, not), pr(low), pr(sum()));
		}
		if (tok == 92 || tok == 99)		// LIKE
		{
			next();
			Expr b = sum();
			// ESCAPE after a LIKE pattern is rejected as not implemented.
			if (isWord("ESCAPE"))
				notImplemented("ESCAPE");
			return Expr.createBinaryOperationWithNot(pr(a), op(16, off, not), pr(b));
		}
		if (tok == 73 || tok == 98)		// IN
		{
			next();
			expect(164);
			// IN with a subquery is built with code 32 and restriction 22, the same as = ANY,
			// carrying not for NOT IN; a value list instead becomes operator 21.
			if (_tok == 121)
			{
				DfoSubQuery q = queryExpr();
				expect(165);
				return Expr.createCompWithSubQ(pr(a), (short)32, (short)22, pr(q), not);
			}
			ExprList list = exprList();
			expect(165);
			return Expr.createBinaryOperationWithNot(pr(a), op(21, off, not), pr(list));
		}
		return a;
	}

	private static int comparison(short tok)
	{
		switch (tok)
		{
		case 176:	return 32;
		case 175: case 160:	return 33;
		case 177:	return 28;
		case 173:	return 29;
		case 178: case 159:	return 30;
		case 174: case 161:	return 31;
		}
		return 0;
	}

	/**
	 * The binary arithmetic levels: + - || over * / % over & | ^.
	 */
	private Expr sum() throws ULjException
	{
		return binary(0);
	}

	/**
	 * Rows are precedence levels from loosest to tightest; entry i of a BINARY_CODES row is the
	 * operator code for entry i of the same BINARY_TOKENS row.
	 */
	private static final short[][] BINARY_TOKENS = { {167, 169, 182}, {166, 171, 162}, {163, 181, 180} };
	private static final short[][] BINARY_CODES = { {5, 6, 13}, {7, 8, 14}, {9, 10, 11} };

	private Expr binary(int level) throws ULjException
	{
		// Each level takes its operands from the next tighter level, and level 2 takes them from
		// unary.
		Expr e = level == 2 ? unary() : binary(level + 1);
		for (;;)
		{
			// Scans the level's row from its end; i ends at -1 when the current token is none of
			// the three.
			int i = 3;
			while (--i >= 0 && BINARY_TOKENS[level][i] != _tok);
			if (i < 0)
				return e;
			short off = _off;
			next();
			// For 1 + 2 * 3, level 0 gets 1 back from level 1, finds + (code 5) and parses 2 * 3
			// (code 7) as its right operand; 1 - 2 - 3 loops at level 0 and becomes (1 - 2) - 3.
			e = new ExprBinaryOperator(off, BINARY_CODES[level][i], e, level == 2 ? unary() : binary(level + 1));
		}
	}

	private Expr unary() throws ULjException
	{
		short off = _off;
		// Unary minus gives operator 0 and the other prefix token gives operator 12, while unary
		// plus is dropped; they nest, so - - x is two negations.
		if (accept(169))
			return new ExprUnaryOperator(off, (short)0, unary());
		if (accept(183))
			return new ExprUnaryOperator(off, (short)12, unary());
		if (accept(167))
			return unary();
		return primary();
	}

	/**
	 * A literal constant, which the current token must be.
	 */
	private Expr literal() throws ULjException
	{
		// The token is captured before next() so the constant is built from the literal just read.
		ParseResult t = token();
		Expr e;
		switch (_tok)
		{
		case 184:	e = ExprConstant.createConstantInt(_lexer, t); break;
		case 187:	e = ExprConstant.createHexString(_lexer, t); break;
		case 188:	e = ExprConstant.createConstantDouble(_lexer, t); break;
		case 189:	e = ExprConstant.createConstantNumeric(_lexer, t); break;
		case 186:	e = ExprConstant.createConstantString(_lexer, t); break;
		// NULL becomes a constant carrying only its offset.
		case 101:	e = new ExprConstant(_off); break;
		default:
			_lexer.syntaxError();
			return null;
		}
		next();
		return e;
	}

	/**
	 * c or q.c, given the first name.
	 */
	private Expr column(ParseResult n) throws ULjException
	{
		if (_tok != 170)
			return new ExprName(_lexer, n);
		short off = _off;
		next();
		// A qualified q.c becomes operator 34 with the qualifier as its left operand.
		return new ExprBinaryOperator(off, (short)34, new ExprName(_lexer, n), new ExprName(_lexer, name()));
	}

	private Expr primary() throws ULjException
	{
		short off = _off;
		switch (_tok)
		{
		case 179:	// ? or :name
		{
			Expr e = _lexer.createHostVariableExpr(off);
			next();
			return e;
		}
		case 34:	// CURRENT DATE / TIME / TIMESTAMP / UTC TIMESTAMP
		case 35:
		case 36:
		case 37:
		{
			short tok = _tok;
			next();
			// CURRENT TIME converts now() to the TIME domain; CURRENT DATE calls today(), CURRENT
			// TIMESTAMP now() and CURRENT UTC TIMESTAMP now_utc(), each with a star argument.
			if (tok == 35)
				return ExprFunCall.createConvert(off, JrDomain.makeDomain(JrDomain.TIME, _conn.getDatabase()),
						new ExprList(ExprFunCall.createFunctionCallStarArg(off, "now")), false);
			return ExprFunCall.createFunctionCallStarArg(off, tok == 34 ? "today" : tok == 36 ? "now" : "now_utc");
		}
		case 164:	// ( expr ) or ( query )
		{
			next();
			Expr e;
			// A parenthesis followed by SELECT is a scalar subquery; otherwise it groups an
			// expression.
			if (_tok == 121)
				e = new ExprAtomicSelect(queryExpr());
			else
				e = expr();
			expect(165);
			return e;
		}
		case 18:
			next();
			return caseExpr(off);
		case 72:	// IF c THEN a [ELSE b] ENDIF
		{
			next();
			Expr c = expr();
			expect(133);
			Expr a = expr();
			// ELSE is optional, leaving b null when absent.
			Expr b = accept(51) ? expr() : null;
			expect(53);
			return new ExprIf(off, c, a, b);
		}
		case 19:	// CAST ( e AS type )
		{
			next();
			expect(164);
			Expr e = expr();
			expect(8);
			// Casts accept a missing length, which dataType then leaves to the argument.
			JrDomain dom = dataType(true, true);
			expect(165);
			return ExprFunCall.createConvert(off, dom, new ExprList(e), false);
		}
		case 28:	// CONVERT ( type, e [, style] )
		{
			next();
			expect(164);
			JrDomain dom = dataType(true, true);
			expect(168);
			// The argument list may hold more than one expression, so an optional style argument
			// travels with the value.
			ExprList args = exprList();
			expect(165);
			return ExprFunCall.createConvert(off, dom, args, false);
		}
		case 185:
		case 20:	// keywords that also name functions
		case 39:
		case 91:
		case 119:
		case 141:
		{
			boolean identifier = _tok == 185;
			ParseResult n = token();
			next();
			// Without a following parenthesis an identifier is a column reference, possibly
			// qualified, while a function-name keyword such as DATE on its own is a syntax error.
			if (_tok != 164)
			{
				if (!identifier)
					_lexer.syntaxError();
				return column(n);
			}
			next();
			// f() gets an empty argument result and f(*) the star form.
			if (accept(165))
				return ExprFunCall.createFunctionCall(_lexer, n, new ParseResult());
			if (accept(166))
			{
				expect(165);
				return ExprFunCall.createFunctionCallStarArg(_lexer, n);
			}
			// DISTINCT marks the argument list; ALL is optional and ignored.
			boolean distinct = accept(47);
			if (!distinct)
				accept(4);
			ExprList args = exprList();
			expect(165);
			if (distinct)
				args.setDistinct();
			return ExprFunCall.createFunctionCall(_lexer, n, pr(args));
		}
		}
		// Any other token must be a literal.
		return literal();
	}

	/**
	 * CASE [x] WHEN w THEN r {WHEN w THEN r} [ELSE e] END [CASE]; the branches are chained
	 * through their false expressions.
	 */
	private Expr caseExpr(short off) throws ULjException
	{
		// A CASE followed directly by WHEN is a searched CASE with no test expression.
		Expr test = _tok == 154 ? null : expr();
		ExprIf top = null, last = null;
		do {
			short when_off = _off;
			expect(154);
			ParseResult w = pr(expr());
			expect(133);
			ParseResult r = pr(expr());
			// With a test, the first WHEN builds the CASE node on the test and later WHENs are
			// built with a link to it; without a test each WHEN stands alone. CASE x WHEN 1 THEN
			// 'a' WHEN 2 THEN 'b' ELSE 'c' END gives a top node (1, 'a') whose false branch is (2,
			// 'b'), whose false branch is 'c'.
			ExprIf n = test == null ? ExprIf.createWhenNoExpr(when_off, w, r)
					: top == null ? ExprIf.createCase(off, pr(test), w, r) : ExprIf.createWhen(when_off, top, w, r);
			if (top == null)
				top = n;
			else
				last.setFalseExpr(n);
			last = n;
		} while (_tok == 154);
		if (accept(51))
			last.setFalseExpr(expr());
		expect(52);
		// CASE after END is optional.
		accept(18);
		return top;
	}
}
