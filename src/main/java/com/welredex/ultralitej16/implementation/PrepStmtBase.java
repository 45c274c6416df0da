package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.DecimalNumber;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.UUIDValue;

import java.io.OutputStream;
import java.io.Writer;
import java.util.Date;

abstract class PrepStmtBase implements PreparedStatement {

    /**
     * commit <commit statement>
     */
    static final byte STMT_COMMIT = 0;
    /**
     * select <query_statement>
     */
    static final byte STMT_QUERY = 1;
    /**
     * rollback <rollback statement>
     */
    static final byte STMT_ROLLBACK = 2;
    /**
     * set <set statement>
     */
    static final byte STMT_SET_OPTION = 3;
    /**
     * insert <insert statement>
     */
    static final byte STMT_INSERT = 4;
    /**
     * delete <delete statement>
     */
    static final byte STMT_DELETE = 5;
    /**
     * <do sync statement> for delete, i.e. start marking following deletes
     */
    static final byte STMT_START_SYNC_DELETE = 6;
    /**
     * <do sync statement> stop marking deletes
     */
    static final byte STMT_STOP_SYNC_DELETE = 7;
    /**
     * truncate table
     */
    static final byte STMT_TRUNCATE = 8;
    /**
     * create index <create index statement>
     */
    static final byte STMT_CREATE_INDEX = 9;
    /**
     * drop index <drop index statement>
     */
    static final byte STMT_DROP_INDEX = 10;
    /**
     * create table <create table statement>
     */
    static final byte STMT_CREATE_TABLE = 11;
    /**
     * drop table <drop table statement>
     */
    static final byte STMT_DROP_TABLE = 12;
    /**
     * alter table <alter table statement>
     */
    static final byte STMT_ALTER_TABLE = 13;
    /**
     * checkpoint
     */
    static final byte STMT_CHECKPOINT = 14;
    /**
     * CREATE SYNCHRONIZATION PROFILE statement
     */
    static final byte STMT_CREATE_SYNC_PROFILE = 15;
    /**
     * ALTER SYNCHRONIZATION PROFILE statement
     */
    static final byte STMT_ALTER_SYNC_PROFILE = 16;
    /**
     * DROP SYNCHRONIZATION PROFILE statement
     */
    static final byte STMT_DROP_SYNC_PROFILE = 17;
    /**
     * synchronize
     */
    static final byte STMT_SYNCHRONIZE = 18;

    /**
     * CREATE PUBLICATION statement
     */
    static final byte STMT_CREATE_PUBL = 19;

    /**
     * ALTER PUBLICATION
     */
    static final byte STMT_ALTER_PUBL = 20;

    /**
     * DROP PUBLICATION
     */
    static final byte STMT_DROP_PUBL = 21;

    static final byte STMT_NOOP = 22;

    /**
     * CREATE OR REPLACE SYNCHRONIZATION PROFILE
     */
    static final byte STMT_CREATE_OR_REPLACE_SYNC_PROFILE = 23;

    protected JrConnection _conn; // Null when statement has been closed.
    protected Lexer _lexer; // Lexer that parsed SQL.
    private JrArray _temp_tables; // Non-null ==> list of temp tables
                                  // that must be released upon close().
    protected byte _stmt_code; // Statement kind (STMT_ constant).
    protected HostVariable _host_vars; // Linked list of host variables.
    protected short _host_var_count; // Number of host variables.

    /**
     * checking enabled for deletes of the left hand side of the joins.
     */
    protected boolean _check_join_lhs_row_deletes;

    /**
     * Used for num rows inserted, updated or deleted.
     */
    protected int _update_count;

    /**
     * Basic constructor for default field initializations.
     */
    PrepStmtBase(JrConnection conn, Lexer lxr, byte stmt_code) {
        _conn = conn;
        _lexer = lxr;
        _stmt_code = stmt_code;
        _update_count = -1;
    }

    // Appends the plan text between i and len to acc_plan, expanding each
    // parenthesized argument list onto its own indented lines.
    private void fmtPlan(StringBuffer planbuff, StringBuffer acc_plan,
                    StringBuffer prefix, int i, int len) {
        char ch;
        int plen = prefix.length() - 2;
        int lim;
        prefix.setLength(plen);
        for (int j = 0; j < plen; j++) {
            acc_plan.append(prefix.charAt(j));
        }
        acc_plan.append(' ');

        for (; i < len; i++) {
            ch = planbuff.charAt(i);
            if ((ch == '(') && (planbuff.charAt(i + 1) != '*')) {
                lim = i + 1;
                i = i + 1;
                // Starts at 1 so that the closing bracket brings it to 0.
                int depth = 1;
                int nprefixes = 1;
                prefix.append(' ');
                prefix.append('|');
                // Now scan counting args
                while (true) {
                    ch = planbuff.charAt(lim);
                    if (ch == ',' && planbuff.charAt(lim + 1) != '*') {
                        if (depth == 1) {
                            ++nprefixes;
                            prefix.append(' ');
                            prefix.append('|');
                        }
                    } else {
                        if (ch == '(' || ch == '[') {
                            ++depth;
                        } else {
                            if (ch == ')' || ch == ']') {
                                if (--depth == 0) {
                                    break;
                                }
                            }
                        }
                    }
                    ++lim;
                }
                // Now we know arg count (nprefixes). Go thru for real.
                for (; nprefixes > 0; --nprefixes) {
                    acc_plan.append('\n');
                    plen = prefix.length();
                    for (int j = 0; j < plen; j++) {
                        acc_plan.append(prefix.charAt(j));
                    }
                    acc_plan.append('\n');
                    // Figure out where our next arg ends.
                    depth = 1;
                    int arg_no = 1;
                    int start = i;
                    int end = len;
                    for (int pos = i; ; ++pos) {
                        ch = planbuff.charAt(pos);
                        if (ch == ',') {
                            if (depth == 1) {
                                if (arg_no == nprefixes) {
                                    end = pos;
                                    break;
                                }
                                start = pos + 1;
                                ++arg_no;
                            }
                        } else if (ch == '(' || ch == '[') {
                            ++depth;
                        } else if (ch == ')' || ch == ']') {
                            --depth;
                            if (depth == 0) {
                                end = pos;
                                break;
                            }
                        }
                    }
                    fmtPlan(planbuff, acc_plan, prefix, start, end);
                }
                return;
            }
            acc_plan.append(ch);
        }
    }

    private final ExprInput getHostVarInputExpr(int ordinal)
                    throws ULjException {
        int cnt = _host_var_count;
        Utility.validateOrdinal(ordinal, cnt);
        HostVariable hv = _host_vars;
        while (ordinal != cnt) {
            hv = hv.previous();
            --cnt;
        }
        return hv.getTargetExpression();
    }

    private static void setNotNull(ExprInput expr) {
        expr.setNotNull();
        expr.getConstantExpr().setNotNull();
    }

    /**
     * Does everything necessary to make the associated host variable null.
     */
    private static void setNull(ExprInput in) {
        in.setNull();
        in.getConstantExpr().setNull();
    }

    /**
     * Gets the connection we'll be using.
     * 
     * @return Connection being used.
     */
    final JrConnection getConnection() {
        return _conn;
    }

    /**
     * Get the ordinal position of the host variable with the given name.
     * 
     * @param hv_name Name of variable.
     * @return 1-based position of the variable, i.e. ordinal.
     * @throws ULjException Host variable name not found.
     */
    int getHostVariableOrdinal(String hv_name) throws ULjException {
        if (hv_name == null) {
            JrException.throwException(-1277,
                            1);
        }
        int size = _host_var_count;
        HostVariable hv = _host_vars;
        while (hv != null) {
            if (JrDatabase.equalsName(hv_name, hv.getName())) {
                return size;
            }
            --size;
            hv = hv.previous();
        }
        JrException.throwException(-155, hv_name);
        return 0;
    }

    /**
     * Gets the Lexer associated with this prepared statement.
     * 
     * @return The Lexer the statement was generated with.
     */
    final Lexer getLexer() {
        return _lexer;
    }

    final void joinLhsRowDeleteCheckingDisable() {
        _check_join_lhs_row_deletes = false;
    }

    final void joinLhsRowDeleteCheckingEnable() {
        _check_join_lhs_row_deletes = true;
    }

    final boolean joinLhsRowDeleteCheckingEnabled() {
        return _check_join_lhs_row_deletes;
    }

    /**
     * Releases all blobs being managed by host variables associated with this
     * statement.
     */
    void releaseBlobs() throws ULjException {
    }

    /**
     * Marks the given table as a temporary table that must be released upon
     * close().
     * 
     * @param tbl The temp table that must be freed upon close.
     * @internal Adds the table to _temp_tables array.
     */
    final void registerTempTable(JrTable tbl) throws ULjException {
        if (_temp_tables == null) {
            _temp_tables = new JrArray();
        }
        _temp_tables.append(tbl);
    }
    
    
    /**
     * Releases all temp tables being associated with this statement.
     */
    final void releaseTempTables() throws ULjException {
        if (_temp_tables != null) {
            JrDatabase db = _conn.getDatabase();
            int i = _temp_tables.count();
            for (; i > 0;) {
                db.releaseTempTable((JrTable) _temp_tables.elementAt(--i));
            }
            _temp_tables = null;
        }
        
    }

    /**
     * Sets the given value into the ordinal position (1-based) given. If there
     * is no associated host variable at the position given, an exception is
     * thrown.
     * 
     * @param ordinal Ordinal position of host variable (1 == first).
     * @param value Value to set.
     * @throws ULjException Host variable ordinal not found.
     */
    final void set(int ordinal, JrValue value) throws ULjException {
        ExprInput iexp = getHostVarInputExpr(ordinal);
        if (value == null || value.isNull()) {
            setNull(iexp);
        } else {
            iexp.getValue().set(value);
            setNotNull(iexp);
        }
    }

    /**
     * Checks the current statement's expressions and any subqueries to make
     * sure the table references are ok.
     * 
     * @param ref_ctxt Validator object to be used to resolve references in the
     *            expression.
     * @throws ULjException A table reference is not valid.
     */
    void validateNoTableReferences(ValidatorForTableRefs ref_ctxt)
                    throws ULjException {
        // Default does nothing.
    }

    /**
     * Verifies that a table is not marked as in a publication.
     */
    static void verifyTableNotInPublication(JrConnection conn, JrTable tbl)
                    throws ULjException {
        // Load the publication meta-data into memory and check membership.
        JrDatabase db = conn.getDatabase();
        JrPublicationSet pubs = db.getPublications();
        pubs.load(conn, db);
        try {
            if (tbl.getPublicationMembership()!= 0x01L) {
                JrException.throwException(-281,
                                tbl.getName());
            }
        } finally {
            pubs.unload();
        }
    }

    /**
     * Throws an exception if this prepared statement is unusable, i.e. if the
     * connection is null or closed.
     * 
     * @throws ULjException Prepared statement not usable.
     */
    final void verifyUsable() throws ULjException {
        if (_conn == null) {
            JrException.throwException(-908);
        }
        _conn.verifyUsable();
    }

    final void verifyWhenSystemOperation(JrTable tbl, String cause_cs)
                    throws ULjException {
        if (!((tbl.isSystemTable()) && (!_conn.isSchemaChanger() && (!_conn.getDatabase().isSyncing())))) {
            return;
        }
        JrException.throwException(
                        -121, cause_cs, tbl.getName());
    }

    /**
     * Sets the HostVariables into the statement object and sets the host
     * variable count as well.
     * 
     * @param hv linked list of all the host variables in the statement (last
     *            one first)
     * @param hv_cnt short counting the number of host variables.
     */
    final void setHostVarInfo(HostVariable hv, short hv_cnt) {
        _host_vars = hv;
        _host_var_count = hv_cnt;
    }

    /**
     * Gets the linked list of the host variables associated with the statement.
     * 
     * @return a reference to the linked list of host variables
     */
    final HostVariable getHostVariables() {
        return _host_vars;
    }

    /**
     * Appends the query plan to the buffer; default appends nothing.
     */
    void createPlan(StringBuffer plan) {
    }

    /**
     * Executes the prepared statement and returns its result set.
     * 
     * @return The result set of the statement.
     * @throws ULjException Any error.
     * @see #hasResultSet
     * @see #getResultSet
     * @see #getUpdateCount
     */
    public final ResultSet executeQuery() throws ULjException {
        ResultSet retval;
        synchronized (DbMgr._databases) {
            verifyUsable();
            execute();
            retval = getResultSet();
        }
        return retval;
    }

    /**
     * Get the query plan for this statement as a string.
     * <p>
     * If there is no query plan for the statement, the plan is returned as an
     * empty string.
     * 
     * @return A textual representation of the query plan.
     * @throws ULjException Any error.
     */
    public final String getPlan() throws ULjException {
        String retval;
        synchronized (DbMgr._databases) {
            StringBuffer plan = new StringBuffer();
            createPlan(plan);
            retval = plan.toString();
        }
        return retval;
    }

    /**
     * Get the query plan for this statement as an indented, tree-like list. The
     * plan shows how the various phases of the query are nested inside each
     * other.
     * <p>
     * If there is no query plan for the statement, the plan is returned as an
     * empty string.
     * 
     * @return The indented plan.
     * @throws ULjException Any error.
     */
    public final String getPlanTree() throws ULjException {
        String retval;
        synchronized (DbMgr._databases) {
            StringBuffer planbuff = new StringBuffer();
            createPlan(planbuff);
            int plan_len = planbuff.length();
            if (plan_len > 0) {
                StringBuffer acc_plan = new StringBuffer();
                StringBuffer prefix = new StringBuffer();
                int i = 0;
                next_token: while (true) {
                    prefix.append(' ');
                    prefix.append(' ');
                    for (; i < plan_len; i++) {
                        if (!Utility.isSpace(planbuff.charAt(i))) {
                            int j;
                            for (j = i + 1; j < plan_len && !Utility.isSpace(planbuff.charAt(j)); j++) {
                            }
                            if (i != 0) {
                                acc_plan.append('\n');
                                acc_plan.append('\n');
                            }
                            fmtPlan(planbuff, acc_plan, prefix, i, j);
                            i = j + 1;
                            continue next_token;
                        }
                    }
                    planbuff = acc_plan;
                    break;
                }
            }
            retval = planbuff.toString();
        }
        return retval;
    }

    /**
     * Get the number of rows inserted, updated, or deleted by the execution of
     * this prepared statement.
     * 
     * @return The update count on success; -1 if the statement doesn't
     *         represent row modifications.
     * @throws ULjException Any error.
     */
    public final int getUpdateCount() throws ULjException {
        int retval;
        synchronized (DbMgr._databases) {
            verifyUsable();
            retval = _update_count;
        }
        return retval;
    }

    /**
     * Default: the statement has no result set.
     * 
     * @see #execute
     * @see #getResultSet
     * @see #getUpdateCount
     * @throws ULjException Any error.
     */
    public boolean hasResultSet() throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
        }
        return false;
    }

    public ResultSet getResultSet() throws ULjException {
        JrException.throwException(111);
        return null;
    }

    /**
     * Gets an OutputStream associated with a host variable. This is used
     * to assign a blob value to that host variable. The host variable is
     * marked as not null.
     * 
     * @param ordinal The position of the host variable whose blob is desired.
     * @return the OutputStream that can be written to to write a value to the
     *         host variable position.
     * @throws ULjException Couldn't get the output stream.
     * @see com.welredex.ultralitej16.PreparedStatement#setNull
     * @see com.welredex.ultralitej16.PreparedStatement#set
     * @see java.io.OutputStream
     */
    public final OutputStream getBlobOutputStream(int ordinal)
                    throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            setNotNull(iexp);
            return iexp.getValue().getBlobOutputStream();
        }
    }

    /**
     * Gets an OutputStream associated with a host variable. This is used
     * to assign a blob value to that host variable.
     * 
     * @param host_var_name The name of the host variable whose blob is
     *            desired.
     * @return the OutputStream that can be written to to write a value to the
     *         host variable position.
     * @throws ULjException Invalid host variable name.
     */
    public final OutputStream getBlobOutputStream(String host_var_name)
                    throws ULjException {
        return getBlobOutputStream(getOrdinal(host_var_name));
    }

    /**
     * Gets a Writer associated with a host variable. This is used to
     * assign a clob value to that host variable. The host variable is marked
     * as not null.
     * 
     * @param ordinal The position of the host variable whose clob (text) is desired.
     * @return the Writer that can be written to to write a value to the host
     *         variable position.
     * @throws ULjException Couldn't get the Writer.
     * @see com.welredex.ultralitej16.PreparedStatement#setNull
     * @see com.welredex.ultralitej16.PreparedStatement#set
     * @see java.io.Writer
     */
    public final Writer getClobWriter(int ordinal) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            setNotNull(iexp);
            return iexp.getValue().getClobWriter();
        }
    }

    /**
     * Gets a Writer associated with a host variable. This is used to assign
     * a clob value to that host variable.
     * 
     * @param host_var_name The name of the host variable whose clob is
     *            desired.
     * @return the Writer that can be written to to write a value to the host
     *         variable position.
     * @throws ULjException Invalid host variable name.
     */
    public final Writer getClobWriter(String host_var_name)
                    throws ULjException {
        return getClobWriter(getOrdinal(host_var_name));
    }

    /**
     * Gets the ordinal position of a host variable (1-based), given its name.
     * 
     * @param host_var_name name of the host variable whose ordinal is desired.
     * @return position of the host variable (first is 1, second is 2, ...)
     * @throws ULjException Unknown host variable name.
     */
    public int getOrdinal(String host_var_name) throws ULjException {
        return getHostVariableOrdinal(host_var_name);
    }

    /**
     * Sets a host variable value. The null indicator is turned off by this
     * call.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param value The boolean value to set.
     * @throws ULjException Invalid ordinal, etc.
     */
    public final void set(int ordinal, boolean value) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            iexp.getValue().set(value);
            setNotNull(iexp);
        }
    }

    /**
     * Sets a host variable value. The null indicator is turned off by this
     * call.
     * 
     * @param host_var_name The name of the host variable whose value is being
     *            set.
     * @param value The boolean value to set.
     * @throws ULjException name does not match a host variable.
     */
    public final void set(String host_var_name, boolean value)
                    throws ULjException {
        set(getOrdinal(host_var_name), value);
    }

    /**
     * Sets a host variable to a decimal value. If the value is null, the host
     * variable is set to null.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param dnum The decimal value to set.
     * @throws ULjException Invalid ordinal, etc.
     */
    public final void set(int ordinal, DecimalNumber dnum)
                    throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            if (dnum == null) {
                setNull(iexp);
            } else {
                iexp.getValue().set(dnum);
                setNotNull(iexp);
            }
        }
    }

    /**
     * Sets a host variable to a decimal value. If the value is null, a
     * null value is used for the host variable.
     * 
     * @param host_var_name The name of the host variable whose value is being
     *            set
     * @param value The decimal value.
     * @throws ULjException Unknown name, etc.
     */
    public final void set(String host_var_name, DecimalNumber value)
                    throws ULjException {
        set(getOrdinal(host_var_name), value);
    }

    // ----------------------------------------------------------
    // Setter routines for standard datatypes.
    // ----------------------------------------------------------
    /**
     * Sets a host variable to an int value.
     * <p>
     * The null indicator is reset on this call.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param i The int value.
     * @throws ULjException invalid ordinal, etc.
     */
    public final void set(int ordinal, int i) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            iexp.getValue().set(i);
            setNotNull(iexp);
        }
    }

    /**
     * Sets a host variable to an int value.
     * <p>
     * The null indicator is reset on this call.
     * 
     * @param host_var_name Name of the host variable whose value is being
     *            set.
     * @param i The int value to set.
     * @throws ULjException unknown name, etc.
     */
    public final void set(String host_var_name, int i) throws ULjException {
        set(getOrdinal(host_var_name), i);
    }

    /**
     * Sets a host variable to a long value.
     * <p>
     * The null indicator is reset on this call.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param l The long value.
     * @throws ULjException invalid ordinal, etc.
     */
    public final void set(int ordinal, long l) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            iexp.getValue().set(l);
            setNotNull(iexp);
        }
    }

    /**
     * Sets a host variable to a long value.
     * <p>
     * The null indicator is reset on this call.
     * 
     * @param host_var_name Name of the host variable whose value is being
     *            set.
     * @param l The long value to set.
     * @throws ULjException unknown name, etc.
     */
    public final void set(String host_var_name, long l) throws ULjException {
        set(getOrdinal(host_var_name), l);
    }

    /**
     * Sets a host variable to a float value.
     * <p>
     * The null indicator is reset on this call.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param f The float value.
     * @throws ULjException invalid ordinal, etc.
     */
    public final void set(int ordinal, float f) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            iexp.getValue().set(f);
            setNotNull(iexp);
        }
    }

    /**
     * Sets a host variable to a float value.
     * <p>
     * The null indicator is reset on this call.
     * 
     * @param host_var_name Name of the host variable whose value is being
     *            set.
     * @param f The float value to set.
     * @throws ULjException unknown name, etc.
     */
    public final void set(String host_var_name, float f) throws ULjException {
        set(getOrdinal(host_var_name), f);
    }

    /**
     * Sets a host variable to a double value.
     * <p>
     * The null indicator is reset on this call.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param d The double value.
     * @throws ULjException invalid ordinal, etc.
     */
    public final void set(int ordinal, double d) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            iexp.getValue().set(d);
            setNotNull(iexp);
        }
    }

    /**
     * Sets a host variable to a double value.
     * <p>
     * The null indicator is reset on this call.
     * 
     * @param host_var_name Name of the host variable whose value is being
     *            set.
     * @param d The double value to set.
     * @throws ULjException unknown name, etc.
     */
    public final void set(String host_var_name, double d) throws ULjException {
        set(getOrdinal(host_var_name), d);
    }

    /**
     * Sets a host variable to a binary value. If the value is null, the host
     * variable is set to null.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param value_data value data, or null
     * @throws ULjException invalid ordinal, etc.
     * @see #getBlobOutputStream(int)
     */
    public final void set(int ordinal, byte[] value_data)
                    throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            if (value_data == null) {
                setNull(iexp);
            } else {
                iexp.getValue().set(value_data);
                setNotNull(iexp);
            }
        }
    }

    /**
     * Sets a host variable to a binary value. If the value is null, the host
     * variable is set to null.
     * 
     * @param host_var_name Name of the host variable whose value is being
     *            set.
     * @param value_data value data, or null
     * @throws ULjException unknown name, etc.
     * @see #getBlobOutputStream(String)
     */
    public final void set(String host_var_name, byte[] value_data) throws ULjException {
        set(getOrdinal(host_var_name), value_data);
    }

    /**
     * Sets a host variable to a value given as a String. If the value is
     * null, the host variable is set to null.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param str The string value.
     * @throws ULjException invalid ordinal, etc.
     * @see #getClobWriter(int)
     */
    public final void set(int ordinal, String str) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            if (str == null) {
                setNull(iexp);
            } else {
                iexp.getValue().set(str);
                setNotNull(iexp);
            }
        }
    }

    /**
     * Sets a host variable to a value given as a String. If the value is
     * null, the host variable is set to null.
     * 
     * @param host_var_name Name of the host variable whose value is being
     *            set.
     * @param str The string value to set.
     * @throws ULjException unknown name, etc.
     * @see #getClobWriter(String)
     */
    public final void set(String host_var_name, String str)
                    throws ULjException {
        set(getOrdinal(host_var_name), str);
    }

    /**
     * Sets a host variable to a date value. If the value is null, the host
     * variable is set to null.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param date_value The date value to set.
     * @throws ULjException invalid ordinal, etc.
     */
    // Only set notnull if date isn't null.
    public final void set(int ordinal, Date date_value)
                    throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            if (date_value == null) {
                setNull(iexp);
            }
            else {
                iexp.getValue().set(date_value);
                setNotNull(iexp);
            }
        }
    }

    /**
     * Sets a host variable to a date value. If the value is null, the host
     * variable is set to null.
     * 
     * @param host_var_name Name of the host variable whose value is being
     *            set.
     * @param date_value The date value to set.
     * @throws ULjException unknown name, etc.
     */
    public final void set(String host_var_name, Date date_value)
                    throws ULjException {
        set(getOrdinal(host_var_name), date_value);
    }

    /**
     * Sets a host variable to a UUID value.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @param uuid_value The UUID value to set.
     * @throws ULjException invalid ordinal, etc.
     */

    public final void set(int ordinal, UUIDValue uuid_value)
    throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            set(ordinal, (JrValue)uuid_value );
        }
}

    /**
     * Sets a host variable to a uuid value.
     * 
     * @param host_var_name Name of the host variable whose value is being
     *            set.
     * @param uuid_value The uuid value to set.
     * @throws ULjException unknown name, etc.
     */
    public final void set(String host_var_name, UUIDValue uuid_value)
    throws ULjException{
        set(getOrdinal(host_var_name), uuid_value);
    }


    /**
     * Sets a host variable to null.
     * 
     * @param ordinal The host variable position whose value is being set.
     * @throws ULjException Not found.
     */
    public final void setNull(int ordinal) throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            ExprInput iexp = getHostVarInputExpr(ordinal);
            iexp.getValue().setNull();
            setNull(iexp);
        }
    }

    /**
     * Sets a host variable to null.
     * 
     * @param host_var_name The name of the host variable whose value is being
     *            set.
     * @throws ULjException Not found.
     */
    public final void setNull(String host_var_name) throws ULjException {
        setNull(getOrdinal(host_var_name));
    }

    /**
     * Completes any table scans of this statement. Default does nothing.
     * 
     * @throws ULjException An exception has occurred during completion of
     *             the scan
     */
    void completeTableScans() throws ULjException {
    }

    /**
     * Closes/destroys the prepared statement.
     * 
     * @throws ULjException issue closing the prepared statement
     */
    public void close() throws ULjException {
        synchronized (DbMgr._databases) {
            verifyUsable();
            releaseTempTables();
            releaseBlobs();
            completeTableScans();
            _conn.removePreparedStatement(this); // Remove from connection.
            _lexer = null;
            _conn = null; // Marks the statement as closed.
        }
    }
}
