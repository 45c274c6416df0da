/*
 * Changes an existing column's domain, default or other modifiers. execute applies the modifiers
 * to a copy of the column against a copy of the table, then takes one of two paths: if the domain
 * changed or a modifier reports a change, every row is copied into the new table, which is swapped
 * in; otherwise the new column is set on the original table in place and the copy is released.
 * Both paths update the column's catalog row and, for AUTOINCREMENT, the stored partition size. On
 * failure the swap is reversed if it happened and the copy is released.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.ULjException;

final class AlterTableAlterColumn extends AlterTableBase {
    private String _column_name;
    private JrArray _modifiers;
    private JrDomain _domain;
    private ColumnDefinition _col_def;

//
// Constructor
//
    public AlterTableAlterColumn(JrConnection conn,
                    Lexer lex,
                    ParseResult selector1,
                    ParseResult selector2,
                    ParseResult selector3) {
        super(conn,lex);
        // Selector 1 gives the column name, selector 2 the domain and selector 3 the modifier
        // list; the domain or the list can be null and execute allows for both.
        _column_name = _lexer.getString(selector1);
        _modifiers   = selector3.getColumnModifiers();
        _domain      = selector2.getDomain();
        _col_def     = new ColumnDefinition(_column_name, _domain, _modifiers);
    }
//
// Method used to do the actual alteration
//
    boolean execute() throws ULjException
    {
        JrDatabase database = _conn.getDatabase();
        JrTable oldtable = database.findTableRequired(_table_name);
        int colnum = oldtable.findColumnNumberRequired(_col_def.getName());
        JrColumn oldcolumn = oldtable.getColumn(colnum);
        JrDomain old_coldom = oldcolumn.getDomain();
        // A null modifier list counts as zero modifiers, so the loops below are skipped.
        int num_modifiers = (_modifiers == null ? 0 : _modifiers.count());
        // Check if definition changes anything
        JrDomain new_coldom = _col_def.getDomain();
        // With no new domain, the old one is kept, so the checks below see no type change.
        if (new_coldom == null) {
            new_coldom = old_coldom;
            _col_def.setDomain(old_coldom);
        }

        _col_def.checkSemantics();
        // Check if in an index
        if (oldtable.columnInIndex(_column_name)) {
            // A column used by an index may only have its default changed, and only while keeping
            // the same domain; anything else raises -127.
            if (!_col_def.onlyChangesDefault() || !new_coldom.equals(old_coldom)) {
                JrException.throwException(-127,_column_name);
            }
        }

        verifyValidBlobfileColumn(oldtable, _col_def);

        // default action 9 is LONGBINARYFILE
        if (oldcolumn.getDefaultAction() == 9 &&
                        !_col_def.isAutoFilenameColumn()) {
            // A LONGBINARYFILE column that is not being made an auto-filename column is refused
            // with -121 when another column depends on it.
            JrColumn dlsColumn = oldtable.getDependentColumn(oldcolumn);
            if (dlsColumn != null) {
                JrException.throwException(-121,"Cannot alter column with dependent LONGBINARYFILE column");
            }
        }

        // Check if domains are different
        boolean domains_differ = false;
        // Modifiers act on a copy of the column, leaving oldcolumn intact for executeSchemaSql and
        // for the original table.
        JrColumn newcolumn = oldcolumn.createCopy();
        if (!new_coldom.equals(old_coldom)) {
            domains_differ = true;
            newcolumn.setDomain(new_coldom);
        }

        //copy the table.
        JrTable newtable = oldtable.copyTableGenerateNewId();
        // Becomes true only after swapTables, telling the catch block the swap must be reversed.
        boolean sys_type = false;

        try {
            // Copy all the indexes to the new table.
            copyIndexes(oldtable,newtable);

            // execute the columnmodifiers - modify the column.
            for (int i = num_modifiers; i > 0; ) {
                // Modifiers run last to first through the pre-decrement: with 3 modifiers the
                // indexes are 2, 1, 0.
                ColumnModifier colmod = (ColumnModifier)_modifiers.elementAt(--i);
                // A true result forces the full row copy below, so a changed default is carried
                // into the copied rows.
                if (colmod.execute(_conn, newcolumn, newtable, true)) {
                    domains_differ = true; // so column that change default get copied as well.
                }
            }

            // Read after the modifiers so it reflects any new default; 2 is AUTOINCREMENT.
            byte newDefault = newcolumn.getDefaultAction();

            if (domains_differ) {
                //
                // Now, update all the rows, adding in the new columns:
                //

                newtable.setColumn(newcolumn, colnum);
                // Must follow setColumn so rows are copied into the changed column definition.
                insertRows(oldtable, newtable);

                //
                // Now drop the old table and rename the new table:
                //

                swapTables(oldtable, newtable);
                sys_type = true;

                for (int i = num_modifiers; i > 0; ) {
                    ColumnModifier colmod = (ColumnModifier)_modifiers.elementAt(--i);
                    // Each modifier writes its catalog change, given the column as it was before
                    // the change.
                    colmod.executeSchemaSql(_conn,oldcolumn,newtable);
                }

                // Tell the column to update itself in the Systable.
                newcolumn.updateOldColumn(_conn, newtable.getTableId());

                //
                // If column is AUTOINCREMENT (default action 2),
                // then update system tables with highwater mark.
                if (newDefault == 2) {
                    newtable.updateSystablePartitionSize(_conn);
                }

                // Now, all transactions of previous versions of the table can be removed.
                oldtable.getDatabase().pruneTransactionsForTable(oldtable);

                //
                // Now release the table usage, if the table is loaded
                //
                oldtable.release();
            } else {
                //
                // Else, could just do things in place
                //
                oldtable.setColumn(newcolumn, colnum);

                //
                // If column is AUTOINCREMENT (default action 2),
                // then update system tables with highwater mark.
                if (newDefault == 2) {
                    // On the in-place path the partition size and state the modifiers set on the
                    // copy are moved to the original table before the catalog is updated.
                    oldtable.copyPartitionSizeAndState(newtable);
                }

                // Tell the column to update itself in the Systable.
                newcolumn.updateOldColumn(_conn, oldtable.getTableId());
                // The high-water mark is written after the column's catalog update, as on the
                // rebuild path.
                if (newDefault == 2) {
                    oldtable.updateSystablePartitionSize(_conn);
                }

                //
                // Now, release the new table:
                //

                newtable.release();
            }
        } catch (ULjException e) {
            //
            // Undo alter table altering column
            //
            if (sys_type) {
                // Reversing the swap gives the original table back its id; the copy is then
                // released in either case and the error rethrown.
                swapTables(newtable, oldtable);
            }
            newtable.release();
            throw e;
        }

        return(true);
    }
}
