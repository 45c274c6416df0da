package com.welredex.ultralitej16.implementation;

final class MetaData {
    final static byte NAME_UNDEFINED = 0;

    final static byte NAME_ALIAS = 1;

    final static byte NAME_COLUMN = 2;

    // No correlation name.  Table name and column name
    final static byte NAME_TABLE_COLUMN = 3;

    // Correlation name, table name, and column name can all be specified.
    final static byte NAME_CORRELATION_COLUMN = 4;

    // Derived table name and column name.
    final static byte NAME_DERIVED_TABLE_COLUMN = 5;

    final static byte NAME_DERIVED_COLUMN = 6;

    private byte _name_type;

    private String _corr_name;

    private String _col_name;

    private String _table_name;

    private String _alias_name;

    private int _column_no;

    MetaData(byte name_type, int column_no, Expr name_expr, Expr column_expr) {
        _column_no = column_no;
        _name_type = name_type;
        if (column_expr != null) {
            column_expr = column_expr.getReferencedExpression();
            if (column_expr instanceof ExprColumnRef) {
                ExprColumnRef col = (ExprColumnRef)column_expr;
                Dfo source = col.getSource();
                if (source instanceof DfoTableScan) {
                    DfoTableScan table = (DfoTableScan)source;
                    _table_name = table.getTableName();
                    if (name_type != NAME_TABLE_COLUMN)
                        _corr_name = table.getCorrelationName();
                }
            } else {
                ExprSubQueryRef dref = (ExprSubQueryRef)column_expr;
                _corr_name = dref.getSubQuery().getDerivedTableName();
            }
        }

        if (name_expr != null) {
            if (name_expr instanceof ExprName) {
                ExprName e_name = (ExprName)name_expr;
                _col_name = e_name.getName();
            } else {
                // Otherwise the name is a qualified correlation.column pair.
                ExprBinaryOperator e_binOp = (ExprBinaryOperator)name_expr;
                if (name_type != NAME_TABLE_COLUMN)
                    _corr_name = ((ExprName)e_binOp.getLeft()).getName();
                _col_name = ((ExprName)e_binOp.getRight()).getName();
            }
        }
    }

    // Construct a data entry in array; column number index starts at 1
    MetaData(JrArray array, byte name_type) {
        _name_type = name_type;
        array.append(this);
        _column_no = array.count();
    }

    void addAliasName(String alias_name) {
        this._alias_name = alias_name;
        // Use the alias as column name when none is known
        if (this._col_name == null)
            this._col_name = alias_name;
    }

    static void createSelectStarDerivedColumn(JrArray array, String tablename, String column_name) {
        MetaData wip = new MetaData(array, NAME_DERIVED_TABLE_COLUMN);
        wip._table_name = tablename;
        wip._corr_name = tablename;
        wip._col_name = column_name;
    }

    // Append the metadata of one column of a table scan for a select *.
    static void createSelectStarTableScan(JrArray column_md, String table_name, String corr_name,
            String column_name) {
        byte name_type = corr_name == null ? NAME_TABLE_COLUMN : NAME_CORRELATION_COLUMN;
        MetaData wip = new MetaData(column_md, name_type);
        wip._table_name = table_name;
        wip._corr_name = corr_name;
        wip._col_name = column_name;
    }

    String getAliasName() {
        return _alias_name;
    }

    String getColumnName() {
        return _col_name;
    }

    int getColumnNumber() {
        return _column_no;
    }

    String getCorrelationName() {
        return _corr_name;
    }

    byte getNameType() {
        return _name_type;
    }

    String getTableColumnName() {
        return _col_name;
    }

    String getTableName() {
        return _table_name;
    }

    boolean matchExact(String corr_name, String column_name) {
        boolean stat;

        // If the column name matches, the correlation name must match when supplied
        if (JrDatabase.equalsName(column_name, _col_name)) {
            stat = corr_name == null || namesAreEqual(corr_name, _corr_name);
        } else {
            // Without a correlation name the name may match the alias
            stat = corr_name == null && namesAreEqual(column_name, _alias_name);
        }
        return stat;
    }

    // Partner function to matchExact that also accepts the table name.
    boolean matchInexact(String corr_name, String column_name) {
        boolean stat = false;

        if (JrDatabase.equalsName(column_name, _col_name)) {
            stat = corr_name == null || namesAreEqual(corr_name, _corr_name)
                    || namesAreEqual(corr_name, _table_name);
        }
        return stat;
    }

    private static boolean namesAreEqual(String name1, String name2) {
        // null names never match
        boolean stat = false;

        if (name1 != null && name2 != null)
            stat = JrDatabase.equalsName(name1, name2);

        return stat;
    }

}
