/*
 * Row buffer used on both sides of a sync. When packing, RowPacker reads values, opcode, prefix
 * size and blob count from it. When receiving, it fills the row through reset and the setters.
 * Blob columns hold stream objects reached through getObject.
 */
package com.welredex.ml16.uljprotocol;

import java.util.Vector;

public interface SyncRow {

    // reported by getState()
    int UNASSIGNED_COLUMN       = 0;
    int NULL_COLUMN             = 1;
    int INTEGER_COLUMN          = 2;
    int OBJECT_COLUMN           = 3;

    int SS_OPCODE_DONE              = 0;
    /**
     * INSERT and DELETE have the same values as RowPacker's OPCODE_ROW_INSERT and
     * OPCODE_ROW_DELETE, and 4, 5 and 7 match its boundary, return-code and log-publish opcodes.
     */
    int SS_OPCODE_INSERT            = 1;
    int SS_OPCODE_DELETE            = 2;
    int SS_OPCODE_UPDATE            = 3;
    int SS_OPCODE_NEWMAXROW         = 4;
    int SS_OPCODE_ERROR             = 5;
    int SS_OPCODE_LOST_INSERT       = 6;
    int SS_OPCODE_WARNING           = 7;
    int SS_OPCODE_LAST_DOWNLOAD_TS  = 8;
    int SS_OPCODE_ERROR_LOG         = 9;
    int SS_OPCODE_TRUNCATE          = 10;

    public byte[] getPrefix(int size);

    public int getState(int column);
    public boolean isNull(int column);

    public boolean getBoolean(int column);
    public void setBoolean(int column, boolean value);

    public int getInt(int column);
    public void setInt(int column, int value);

    public long getLong(int column);
    public void setLong(int column, long value);

    public String getString(int column);
    public byte[] getBytes(int column);


    public Object getObject(int column);
    public void setObject(int column, Object value);

    public byte[] getChunk(int column, int numToRead);
    public void addChunk(int column, byte[] chunk, int length);

    public void clear();

    /**
     * RowPacker calls this with the table's columns before decoding each received row.
     */
    public boolean reset(Vector columns);

    public int getColumnCount();

    public int getOpcode();
    public void setOpcode(int opcode);

    public boolean hasObject(int column);
    public void copyFrom(SyncRow fromRow);

    public SyncColumn getColumn(int columnIndex);
    public Vector getColumns();

    public int getBlobCount();
    /**
     * Byte count of the prefix that RowPacker writes or reads for the row's null and sign bits.
     */
    public int getPrefixSize();

}
