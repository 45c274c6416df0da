/*
 * Holds one table column's name, id, domain, flag bits, default action and value, and
 * filename-column settings, and writes them to the syscolumn table. Flag bits in _flags are read
 * and set by the small accessors and included in the SyncColumn built for synchronization.
 * writeNewColumn and updateOldColumn each prepare a statement, bind the identifying table and
 * column ids, then call setHostVars to bind the remaining column values at a given parameter
 * offset. Each statement is closed in a finally block.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ml16.uljprotocol.SyncColumn;
import com.welredex.ml16.uljprotocol.SyncType;
import com.welredex.ultralitej16.ColumnSchema;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;

/**
  * Defines a column in a JrTable.
  * A column is recorded in the system table syscolumn.
**/
final class JrColumn implements ColumnSchema
{
  protected int _column_id;
  protected String _name;
  protected JrDomain _domain;

  /**
   * Combines IN_PRIMARY_KEY (1), IS_NULLABLE (2) and IS_CASCADE_DELETE (4); for example, 3 is a
   * nullable primary key column.
   */
  protected byte _flags;  // mask of flags
  protected byte _default_action;
  protected JrValue _default_value;

  /*
   * Filename column support
   */
  protected int _filename_colid;
  private String _prefix;
  private String _extension;

  /**
   * Each value is a distinct power of two, so each flag is set or cleared on its own bit of
   * _flags.
   */
  protected static byte IS_CASCADE_DELETE = 4;
  protected static byte IN_PRIMARY_KEY = 1;
  protected static byte IS_NULLABLE = 2;

  /**
    * Constructs a JrColumn for the given JrDomain.
   **/
  JrColumn(String aname, JrDomain domain, boolean nullable)
    throws ULjException
    {
      // -1 means no filename column id has been assigned; setHostVars binds this id only for
      // domain type 17.
      _filename_colid = -1;
      _column_id = 0;
      _name = aname;
      _domain = domain;
      _flags = 0;
      if (nullable == true)
        _flags |= IS_NULLABLE;
    }

  /**
   * Copies field by field, so the copy shares the same JrDomain and default JrValue objects as the
   * source.
   */
  JrColumn(JrColumn other)
    {
      _column_id = other._column_id;
      _name = other._name;
      _domain = other._domain;
      _flags = other._flags;
      _default_action = other._default_action;
      _default_value = other._default_value;
      _default_action = other._default_action;
      _filename_colid = other._filename_colid;
      _prefix = other._prefix;
      _extension = other._extension;
    }

  JrColumn(int column_id, String column_name, JrDomain domain, int flags)
    throws ULjException
    {
      _filename_colid = -1;
      _column_id = column_id;
      _name = column_name;

      //Only the low byte holds the flags
      _flags = (byte)flags;
      _domain = domain;
    }

  JrColumn createCopy()
    {
      return new JrColumn(this);
    }

  /**
    * Creates and returns a SyncColumn object representing the column,
    * suitable for MobiLink synchronization.
   **/
  SyncColumn createSyncColumn() throws ULjException
    {
      SyncType sync_type = getDomain().getSyncType();
      SyncColumn col = new SyncColumn(_name, sync_type, inPrimaryKey(), isNullable());
      return col;
    }

  int getColumnId()       { return _column_id; }
  byte getDefaultAction() { return _default_action; }
  JrDomain getDomain()  { return _domain; }
  JrValue getDefaultValue()  { return _default_value; }
  byte getFlags()  { return _flags; }
  String getName() { return _name; }
  /**
   * Returns 0 for primary key columns and 1 for all other columns.
   */
  int getPackOrder()
    {
      int pos = 1;
      if (inPrimaryKey() == true)
        pos = 0;
      return pos;
    }

  /**
    * Returns whether this column is an element of the table's
    * primary key.
   **/
  boolean inPrimaryKey()
    { return (0 != (_flags & IN_PRIMARY_KEY)); }

  boolean isNullable()
    { return (0 != (_flags & IS_NULLABLE)); }

  void setColumnId(int column_id) { _column_id = column_id; }
  void setDefaultAction(byte action)  { _default_action = action; }
  void setDefaultValue(JrValue value)
    {
      // Supplying a default value also sets the default action to 7, replacing any action set
      // earlier.
      _default_action = 7;
      _default_value = value;
    }
  void setDomain(JrDomain domain) { _domain = domain; }
  void setName(String name) { _name = name; }

  void setPrimaryKey()
    { _flags |= IN_PRIMARY_KEY; }

  /**
   * Clears only the nullable bit; the primary key bit is left as it was.
   */
  void setUniqueKey()
    { _flags &= ~IS_NULLABLE; }

  void setFilenameColumnId(int id)
    {
      _filename_colid = id;
    }

  boolean isCascadeDelete()
    { return (0 != (_flags & IS_CASCADE_DELETE)); }
  void setCascadeDelete()
    { _flags |= IS_CASCADE_DELETE; }
  int getFilenameColumnId() { return _filename_colid; }
  void setFilenamePrefix(String prefix)
    { _prefix = prefix; }
  void setFilenameExtension(String ext)
    { _extension = ext; }
  String getFilenamePrefix() { return _prefix; }
  String getFilenameExtension() { return _extension; }
  /**
   * Splits at the first '|', reversing the join in setHostVars: "img|jpg" gives ["img", "jpg"].
   * Without a '|', indexOf returns -1 and substring(0, -1) throws StringIndexOutOfBoundsException.
   */
  static String[] parsePrefixExtension(String prefix_extension)
    {
      int vpos = prefix_extension.indexOf('|');
      String[] result = new String[2];
      result[0] = prefix_extension.substring(0,vpos);
      result[1] = prefix_extension.substring(vpos+1);
      return result;
    }

  ColumnSchema setDefault(byte value)
    {
      _default_action = value;
      return this;
    }

  /**
   * Binds parameters offset through offset+6 in the order name, flags, domain type, encoded
   * length, default action, default value, filename column id. Parameter offset+5 is bound only
   * when a non-null default exists or the action is 9. Parameter offset+6 is bound only for domain
   * type 17.
   */
  private void setHostVars(
    PreparedStatement ps, int offset ) throws ULjException
    {
      ps.set(offset + 0, _name);
      ps.set(offset + 1, _flags);
      short domain = _domain.getType();
      ps.set(offset + 2, domain);
      ps.set(offset + 3, _domain.getEncodedLength());

      //record the default action and default value if supplied
      ps.set(offset + 4, _default_action);
      if (_default_value != null && !(_default_value.isNull()))
        {
          ps.set(offset + 5, _default_value.getStringInternal());
        }
      int fidIdx = 6;
      if (domain == 17)
        {
          ps.set(offset + fidIdx, _filename_colid);
        }

      // For default action 9, parameter offset+5 is overwritten with prefix and extension joined
      // by '|'. A null prefix becomes the text "null" through string concatenation.
      if (_default_action == 9)
        {
          String v2 = _prefix + '|' + _extension;
         ps.set(offset + 5, v2);
        }

    }

  /**
   * Returns this so callers can chain schema calls.
   */
  ColumnSchema setNullable(boolean flag)
    {
      if (flag == true)
        _flags |= IS_NULLABLE;
      else
        _flags &= ~IS_NULLABLE;
      return this;
    }


  void transformDomain(JrTable table)
    {
      _domain.addTable(table);
    }

  private static String UPDATE_SYSCOLUMN = 
    "UPDATE syscolumn "
    +"SET column_name = ?,"
    + "column_flags = ?,"
    + "column_domain = ?,"
    + "column_length = ?,"
    + "column_default = ?,"
    + "column_default_value = ?,"
    + "filename_colid = ? "
    + "WHERE table_id = ? AND column_id = ?";

  void updateOldColumn(JrConnection connection, int table_id)
    throws ULjException
    {
      PreparedStatement pstmt 
        = connection.prepareStatement(UPDATE_SYSCOLUMN);
      try
        {
          // Parameters 8 and 9 fill the WHERE clause. setHostVars with offset 1 then fills the
          // seven SET parameters.
          pstmt.set(8, table_id);
          pstmt.set(9, _column_id);
          setHostVars(pstmt, 1);
          pstmt.execute();
        }
      finally
        {
          // Runs even when execute throws, so the statement is always closed.
          pstmt.close();
        }
    }
  private static String INSERT_INTO_SYSCOLUMN
    = "INSERT INTO syscolumn"
    + "(table_id,"
    + "column_id,column_name,"
    + "column_flags,"
    + "column_domain,"
    + "column_length,"
    + "column_default,"
    + "column_default_value, "
    + "filename_colid) "
    + "VALUES(?,?,?,?,?,?,?,?,?)";

  void writeNewColumn(JrConnection connection, int table_id, int column_id )
    throws ULjException
    {
      PreparedStatement pstmt = connection.prepareStatement(INSERT_INTO_SYSCOLUMN);
      try
        {
          //  Column identity is the column id plus the table id.
          pstmt.set(1, table_id);
          pstmt.set(2, column_id);
          // Offset 3 places the seven column values at parameters 3 through 9, after table_id and
          // column_id.
          setHostVars(pstmt, 3);
          pstmt.execute( );
        }
      finally
        {
          pstmt.close();
        }
    }
}
