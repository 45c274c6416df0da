package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

//////////////////////////////////////////////////////
// JrForeignKey
//

final class JrForeignKey {
    private JrTable _host;
    private JrTable _foreign;
    private int _foreign_key_id;
    private String _name;
    private JrIndex _ri_index; // referential integrity index
    private JrArray _references; // array of FkRef's
    byte _flags;

    // values for _flags
    static final byte FKEY_ADDED = 0x01;
    private static final byte FKEY_NULLABLE = 0x02;

    ///////////////////////////////
    // constructor

    JrForeignKey(JrTable host, JrTable foreign, String name, int foreign_key_id) throws ULjException {
        _host = host;
        _foreign = foreign;
        _name = name;
        _references = new JrArray();
        _foreign_key_id = foreign_key_id;
        _foreign_key_id = host.addForeignKey(this); // add self to host table
        _flags |= FKEY_NULLABLE;
    }

    ///////////////////////////////
    // Add column reference
    //   host_column -- JrColumn id of host column (in host table)
    //   foreign_column -- JrColumn id of foreign column (in foreign table)

    void addColumnReference(int host_column, int foreign_column) throws ULjException {
        FkRef reference = new FkRef(host_column, foreign_column);
        _references.append(reference);
    }

    JrTable getForeignTable() {
        return _foreign;
    }

    int getId() {
        return _foreign_key_id;
    }

    String getName() {
        return _name;
    }

    JrIndex getRiIndex() {
        return _ri_index;
    }

    boolean hasBeenAdded() {
        return (0 != (_flags & FKEY_ADDED));
    }

    void insert(PreparedStatement fk_stmt) throws ULjException {
        fk_stmt.set(1, _host.getTableId());
        fk_stmt.set(2, _foreign.getTableId());
        fk_stmt.set(3, _foreign_key_id);
        fk_stmt.set(4, _name);
        fk_stmt.set(5, _ri_index.getName());
        fk_stmt.execute();
    }

    ///////////////////////////////
    // Insert columns
    //   cr_stmt -- PreparedStatement for INSERT into foreign key columns
    //
    // Each inserted row has host table id, foreign key id, column index, and local and
    // foreign column ids

    void insertColumns(PreparedStatement cr_stmt) throws ULjException {
        int column_index, num_cols;

        num_cols = _references.count();
        for (column_index = 0; column_index < num_cols; column_index++) {
            FkRef reference = (FkRef)_references.elementAt(column_index);
            cr_stmt.set(1, _host.getTableId());
            cr_stmt.set(2, _foreign_key_id);
            cr_stmt.set(3, column_index);
            cr_stmt.set(4, reference._host_column); // local column id
            cr_stmt.set(5, reference._foreign_column); // foreign column id
            cr_stmt.execute();
        }
    }

    ///////////////////////////////
    // is nullable
    //
    // Return true if the foreign key is nullable

    boolean isNullable() {
        return (0 != (_flags & FKEY_NULLABLE));
    }

    ///////////////////////////////
    // Mark as added

    void markAsAdded() {
        _flags |= FKEY_ADDED;
    }

    ///////////////////////////////
    // Mark as created

    void markAsCreated() {
        _flags &= (~FKEY_ADDED);
    }

    ///////////////////////////////
    // Set RI index

    void setRiIndex(JrIndex ri_index) {
        _ri_index = ri_index;
    }

    // set the RI index to the foreign table's index on the referenced columns

    void setRiIndex() {
        int i, num_fkcols, ri_columns[];
        JrIndex ri_index;

        num_fkcols = _references.count();
        ri_columns = new int[num_fkcols];
        for (i = 0; i < num_fkcols; i++) {
            FkRef fkref = (FkRef)_references.elementAt(i);
            ri_columns[i] = fkref._foreign_column;
        }
        ri_index = _foreign.getRiIndex(ri_columns);
        _ri_index = ri_index;
    }

    // relocateForeignKey
    // when defining a new table, you must define the foreign key to the new
    // table, but you cannot get a _foreign or a _host until the table with
    // the foreign key is added to the db. This updates old for temp in both
    // _foreign and _host where ever old for temp was used.

    final void relocateForeignKey(JrTable temp_table, JrTable new_table) {
        if (_foreign == temp_table) {
            _foreign = new_table;
            // also new table now has the proper primary key index, so reset
            // ri index
            setRiIndex();
        }
        if (_host == temp_table) _host = new_table;
    }

    void setName(String name) {
        _name = name;
    }

    final JrForeignKey addColumnReference(String host_column_name, String ref_column_name) throws ULjException {
        JrColumn host_column, ref_column;

        host_column = _host.findColumnRequired(host_column_name);
        ref_column = _foreign.findColumnRequired(ref_column_name);

        if (!host_column.getDomain().isIdentical(ref_column.getDomain()))
            JrException.throwException(-113, host_column_name);
        addColumnReference(host_column.getColumnId(), ref_column.getColumnId());
        return this;
    }

    ///////////////////////////////
    // Internal class FkRef (foreign key reference)
    //   foreign key reference information for all columns in a foreign key
    //   stored in an array

    private static class FkRef {
        int _host_column; // this (the host) column id
        int _foreign_column; // foreign table column id

        //////////////////////////
        // constructor

        FkRef(int host_column, int foreign_column) {
            _host_column = host_column;
            _foreign_column = foreign_column;
        }
    }
}
