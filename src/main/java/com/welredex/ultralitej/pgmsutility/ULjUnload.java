/*
 * Reads a database's system tables through one connection and writes an XML document with its
 * schema, its row data, or both. main parses the switches, connects, and loads systable,
 * syscolumn, sysindex, sysindexcolumn, sysforeignkey, sysfkcol, syspublications, sysarticles and
 * sysuldata into nested Table, Column, Index, IndexColumn, ForeignKey, FKMapping, Publication,
 * Article and SyncProfile objects held in static lists. writeXml then writes the schema and
 * writeXmlData the rows. All nested classes share the static lists through findTable and findPub,
 * the option flags set by handleSwitches, and tabCounter, which sets indentation and must be
 * raised and lowered in matched pairs.
 */
package com.welredex.ultralitej.pgmsutility;

import com.welredex.ultralitej16.ConfigPersistent;
import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.DatabaseManager;
import com.welredex.ultralitej16.ResultSetMetadata;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.support.Base64;
import com.welredex.ultralitej16.support.ULjuParameters;
import com.welredex.ultralitej16.support.UtException;
import com.welredex.ultralitej16.support.UtMsgs;
import com.welredex.ultralitej16.support.UtOptionMap;
import com.welredex.ultralitej16.support.UtQuerySelectAll;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 *
 *  Implementation of ULUnload command-line utility
 */
public class ULjUnload {

    // Column positions in the system tables
    private static final int TABLE_ID = 1;
    private static final int TABLE_NAME = 2;
    private static final int TABLE_FLAGS = 3;
    /**
     * Masks for the short flags read from systable. As shorts these constants are sign-extended
     * when masked, and so are the flags, so bit 15 is still isolated correctly.
     */
    private static final short TABLE_FLAG_SYSTEM = (short)0x8000; // Bit 15
    private static final short TABLE_FLAG_NO_SYNC = (short)0x4000; // Bit 14
    private static final short TABLE_FLAG_DOWNLOAD_ONLY = (short)0x2000; // Bit 13

    /**
     * One-based positions in syscolumn rows, interleaved with the bit masks that Column tests
     * against the integer flags value.
     */
    private static final int COLUMN_TABLE_ID = 1;
    private static final int COLUMN_ID = 2;
    private static final int COLUMN_NAME = 3;
    private static final int COLUMN_FLAGS = 4;
    private static final int COLUMN_FLAG_IN_PRIMARY_INDEX = 0x01; // Bit 0
    private static final int COLUMN_FLAG_IS_NULLABLE = 0x02; // Bit 1
    private static final int COLUMN_FLAG_IS_CASCADE_DELETE = 0x04; // Bit 2
    /**
     * Positions resume after the flag masks; positions 5 to 9 hold type, length, default kind,
     * default text and the file-name column id.
     */
    private static final int COLUMN_DOMAIN_TYPE = 5;
    private static final int COLUMN_DOMAIN_LENGTH = 6;
    private static final int COLUMN_DEFAULT = 7;
    private static final int COLUMN_DEFAULT_VALUE = 8;
    private static final int COLUMN_FILENAME_COLID = 9;

    /**
     * Positions in sysindex rows; position 5 is not read by this code.
     */
    private static final int INDEX_TABLE_ID = 1;
    private static final int INDEX_ID = 2;
    private static final int INDEX_NAME = 3;
    private static final int INDEX_FLAGS = 4;
    private static final int INDEX_MAX_HASH_SIZE = 6;
    /**
     * Masks tested against sysindex flags by Index.isUniqueIndex and Index.isPrimaryKey.
     */
    private static final int INDEX_FLAG_UNIQUE_KEY = 0x01; // Bit 0
    private static final int INDEX_FLAG_UNIQUE_INDEX = 0x02; // Bit 1
    private static final int INDEX_FLAG_PERSISTENT = 0x04; //  Bit 2
    private static final int INDEX_FLAG_PRIMARY_INDEX = 0x08; // Bit 3

    /**
     * Positions in sysindexcolumn rows; the order value at position 3 is read but not kept by
     * IndexColumn.
     */
    private static final int INDEX_COLUMN_TABLE_ID = 1;
    private static final int INDEX_COLUMN_ID = 2;
    private static final int INDEX_COLUMN_ORDER = 3;
    private static final int INDEX_COLUMN_COLUMN_ID = 4;
    private static final int INDEX_COLUMN_FLAGS = 5;
    /**
     * When this bit is set the index column is written with direction "asc"; otherwise it is
     * written as "desc".
     */
    private static final int INDEX_COLUMN_FLAG_FORWARD = 0x01; // Bit 0

    /**
     * Positions in sysforeignkey rows and, below, in sysfkcol rows that map key columns to
     * referenced columns.
     */
    private static final int FOREIGN_KEY_TABLE_ID = 1;
    private static final int FOREIGN_KEY_FOREIGN_TABLE_ID = 2;
    private static final int FOREIGN_KEY_ID = 3;
    private static final int FOREIGN_KEY_NAME = 4;
    private static final int FOREIGN_KEY_INDEX_NAME = 5;

    private static final int FKCOL_TABLE_ID = 1;
    private static final int FKCOL_FOREIGN_KEY_ID = 2;
    private static final int FKCOL_ITEM_NO = 3;
    private static final int FKCOL_COLUMN_ID = 4;
    private static final int FKCOL_FOREIGN_COLUMN_ID = 5;

    /**
     * Positions in syspublications, sysarticles and sysuldata rows.
     */
    private static final int PUBLICATION_ID = 1;
    private static final int PUBLICATION_NAME = 2;
    private static final int PUBLICATION_DOWNLOAD_TIMESTAMP = 3;
    private static final int PUBLICATION_LASTSYNC_SENT = 4;
    private static final int PUBLICATION_LASTSYNC_CONFIRM = 5;

    private static final int ARTICLE_PUBLICATION_ID = 1;
    private static final int ARTICLE_TABLE_ID = 2;
    private static final int ARTICLE_PREDICATE = 3;

    private static final int SYSULDATA_NAME = 1;
    private static final int SYSULDATA_TYPE = 2;
    private static final int SYSULDATA_SETTING = 3;
    private static final int SYSULDATA_LONG_SETTING = 4;

    /**
     * Only sysuldata rows whose type column equals this text become SyncProfile entries.
     */
    private static final String SYNC_TYPE = "ulsync";
    /**
     * Used both for the output file writer and for decoding the long-setting bytes from sysuldata,
     * so the XML declaration's encoding matches.
     */
    private static final String ENCODING = "UTF-8";

    /**
     * Tables in systable read order; findTable searches this list, and every column, index and
     * foreign key hangs off one of its entries.
     */
    private static ArrayList<Table> tables = new ArrayList<Table>();
    /**
     * Publications in syspublications read order; writeXml writes from the second entry onward.
     */
    private static ArrayList<Publication> publications = new ArrayList<Publication>();
    private static ArrayList<SyncProfile> syncProfiles = new ArrayList<SyncProfile>();

    /**
     * Parsed command line, set at the start of main and read by handleSwitches and main.
     */
    private static ULjuParameters parameter;

    /**
     * Current indentation depth; writeTab writes exactly this many tab characters, so each
     * increment needs a matching decrement before the next sibling element.
     */
    private static int tabCounter = 0;
    private static boolean unloadData = true;
    private static boolean unloadSchema = true;
    /**
     * Values whose stored size is larger than this many units go to separate files instead of
     * inline attributes; -b replaces the default.
     */
    private static int max_size = 10240;
    /**
     * Folder for those files, from -f; empty means the file name is used as given, relative to the
     * working directory.
     */
    private static String blob_dir = "";
    /**
     * Comma-wrapped table list from -t or -e. For "-t a,b" it holds ",a,b,", so a search for ",a,"
     * matches the whole name a but not a table named ab.
     */
    private static String table_list= "";
    private static boolean exclude_tables = false;
    private static boolean only_tables = false;
    private static boolean overwrite = false;
    private static boolean isVerbose = false;

    /**
     * Linear search from the end of tables; returns null when no table has the id.
     */
    private static Table findTable( int table_id ) {
        Table thisTable = null;
        // The index is decremented before get, so it runs from size-1 down to 0 and stops at the
        // first match.
        for(int i = tables.size();i > 0;) {
            Table temp = tables.get( --i );
            if( table_id == temp.getId()) {
                thisTable = temp;
                break;
            }
        }
        return thisTable;
    }
    
    /**
     * Same search as findTable but over publications by publication id; null when none matches.
     */
    private static Publication findPub( int pub_id ) {
        Publication thisPub = null;
        for(int i = publications.size();i > 0;) {
            Publication temp = publications.get( --i );
            if( pub_id == temp.getID()) {
                thisPub = temp;
                break;
            }
        }
        return thisPub;
    }

    private static void incrementTabCounter() {
        ++tabCounter;
    }

    private static void decrementTabCounter() {
        --tabCounter;
    }

    /**
     * Writes tabCounter tabs with no newline; callers then print the element on the same line.
     */
    private static void writeTab( PrintWriter out ) {
        for( int i = 0; i < tabCounter; i++ ) {
            out.write( '\t' );
        }
    }


    /**
     * A switch counts as present when isSwitchDefined returns more than -1. -d clears unloadSchema
     * and -n clears unloadData; giving both leaves nothing to write and raises error -8, as does
     * giving -t and -e together.
     */
    private static void handleSwitches() throws UtException {
        if( -1 < parameter.isSwitchDefined( "d" ) )
            unloadSchema = false;
        if( -1 < parameter.isSwitchDefined( "n" ) )
            unloadData = false;
        if( !unloadSchema && !unloadData ) {
            UtException.throwException( -8, "-d and -n");
        }
        if( -1 < parameter.isSwitchDefined( "b" )) {
           // Integer.valueOf parses the -b value in decimal and it replaces the default limit.
           max_size = Integer.valueOf(parameter.getSwitchValue("b"));
        }
        if( -1 <  parameter.isSwitchDefined( "t" )) {
           // Commas are added at both ends so that every name in the list, including the first and
           // last, is surrounded by commas for the indexOf test.
           table_list = (","+parameter.getSwitchValue("t")+",");
           only_tables = true;
        }
        if( -1 < parameter.isSwitchDefined( "e" )) {
           table_list = (","+parameter.getSwitchValue("e")+",");
           exclude_tables = true;
        }
        if( exclude_tables&&only_tables ) {
            UtException.throwException( -8, "-e and -t");
        }
        if( -1 < parameter.isSwitchDefined( "f" )) {
            blob_dir = parameter.getSwitchValue("f");
        }
        if( -1 < parameter.isSwitchDefined( "y" )) {
            overwrite = true;
        }
        if( -1 < parameter.isSwitchDefined( "v" )) {
            isVerbose = true;
        }

    }

    /**
     * Prints a formatted message only when -v was given; the two parameters fill the message's
     * placeholders and may be null.
     */
    private static void printVerbose( String messageID, String parm1, String parm2 ) throws UtException {
        if( isVerbose ) {
            System.out.println(UtMsgs.getMessage(messageID, parm1, parm2));
        }
    }

    /**
     * Prints the usage heading and each option's help line in a fixed order.
     */
    public static void getUsageText() throws UtException {
        System.out.println( UtMsgs.getText( "USAGE_UNLOADCLI" ) +"\n" );
        System.out.println( UtMsgs.getText( "USAGE_OPTHEAD" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_B" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_C" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_D" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_E" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_EK" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_F" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_N" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_P" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_Q" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_T" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_V" ) );
        System.out.println( UtMsgs.getText( "USAGE_ARG_Y" ) );
    }

    /**
     * Escapes the five XML special characters as named entities, keeps printable ASCII from 0x20
     * to 0x7E, and writes every other character as a hex character reference. For example "a<é"
     * becomes "a&lt;&#xe9;" and a tab becomes "&#x9;".
     */
    private static String getXMLFriendlyString( String stringValue ) {

        char c;
        StringBuilder buf = new StringBuilder();
        for( int i = 0; i < stringValue.length(); i++ ) {
            c = stringValue.charAt( i );
            switch( c ) {
              case '<':
                  buf.append( "&lt;" );
                  break;
              case '>':
                  buf.append( "&gt;" );
                  break;
              case '&':
                  buf.append( "&amp;" );
                  break;
              case '\"':
                  buf.append( "&quot;" );
                  break;
              case '\'':
                  buf.append( "&apos;" );
                  break;
              default:
                  // printable ASCII is kept as is
                  if( c > 0x1F && c < 0x7F ) {
                      buf.append( c );
                      break;
                  }
                  // Unicode character, a surrogate pair becomes one reference
                  int cp = stringValue.codePointAt( i );
                  // codePointAt joins a high and low surrogate into one code point; advancing i by
                  // charCount-1 lets the loop's i++ step past the low surrogate, while characters
                  // in the basic plane have charCount 1 and skip nothing.
                  i += Character.charCount( cp ) - 1;
                  buf.append( "&#x" ).append( Integer.toHexString( cp ) ).append( ';' );
            }
        }
        return buf.toString();
    }

    /**
     * Writes one <table> element per non-system table that passes the -t or -e filter, and one
     * <row> element per row with one attribute per column. Result positions ncol+1 are paired with
     * table.getColumn(ncol), so the query's column order must match the order columns were loaded
     * from syscolumn.
     */
    private static void writeXmlData(PrintWriter out, Connection conn) throws IOException, ULjException, UtException {
        Table table;
        String actual_file_name;
        String xml_string;
        int domain;
        UtQuerySelectAll query;
        Column column;
        out.println("\t<uldata>");

        for( int i = 0; i < tables.size(); i++ ) {
            table = tables.get( i );
            // With -t, the name must appear in table_list; with -e, it must not; with neither,
            // every non-system table is written.
            if( !table.isSystem()&&(!only_tables||(table_list.indexOf(","+table.getName()+",")>=0))&&
               !(exclude_tables&&(table_list.indexOf(","+table.getName()+",")>=0))) {
                // The table name is wrapped in double quotes so it is passed as a quoted
                // identifier.
                query = new UtQuerySelectAll(conn, "\"" + table.getName() + "\"");
                int column_max = table.getColumnCount();
                out.println("\t\t<table name=\"" + table.getName() + "\">");
                printVerbose( "VERB_UNLOADDATA", table.getName(), null );

                ResultSetMetadata rsmd = query.getResultSetMetadata();
                // Counts rows written for the verbose summary and also numbers the external files.
                int rows = 0;
                while( query.next() ) {
                    StringBuilder buf = new StringBuilder();
                    buf.append( "\t\t\t<row" );
                    for( int ncol = 0; ncol < column_max; ncol++ ) {
                        column = table.getColumn(ncol);
                        // Nulls are marked with a separate name.isNull="1" attribute rather than
                        // an empty value, so they stay distinct from empty strings.
                        if( query.isNull( ncol + 1 ) ) {
                            buf.append(" " + column.getName() + ".isNull=\"1\"");
                        } else {
                            // For table t, column c and the third row this gives "t-c-2.bin"; with
                            // -f out the file is written to "out/t-c-2.bin" while the attribute
                            // records only "t-c-2.bin".
                            actual_file_name = table.getName() + "-" + column.getName() + "-" + rows + ".bin";
                            if( 0 < blob_dir.length() ) {
                                 xml_string = blob_dir + "/" + actual_file_name;
                            } else {
                                 xml_string = blob_dir + actual_file_name;
                            }
                            domain = rsmd.getDomainType( ncol + 1 );

                            boolean toWFile = false;
                            // The test is strictly greater than, so a value whose size equals
                            // max_size stays inline.
                            if( query.getSize( ncol + 1 ) > max_size ) {
                                 toWFile = true;
                            }
                            switch( domain ) {
                              // Varchar text is written to a file through FileWriter, which uses
                              // the platform default charset, or inline after XML escaping.
                              case 9: // varchar
                                   if( toWFile ) {
                                       FileWriter tof = new FileWriter( xml_string );
                                       try {
                                           tof.write( query.getString( ncol + 1 ) );
                                       } finally {
                                           tof.close();
                                       }
                                       buf.append( " " + column.getName() + ".File=\"" + actual_file_name + "\"" );
                                   } else  {
                                         buf.append( " " + column.getName() + "=\"" + getXMLFriendlyString( query.getString( ncol + 1 ) ) + "\"" );
                                   }
                                   break;
                              // Long varchar goes through the clob reader in 1024-character chunks
                              // so the whole value need not be held as one string; the writer is
                              // closed before the reader.
                              case 10: // long varchar
                                  if( toWFile ) {
                                      Reader r = query.getClobReader( ncol + 1 );
                                      try {
                                          FileWriter tof = new FileWriter( xml_string );
                                          try {
                                              char [] buffy = new char[ 1024 ];
                                              int read = r.read( buffy );
                                              while( read != -1 ) {
                                                     tof.write( buffy, 0, read );
                                                     read = r.read( buffy );
                                              }
                                          } finally {
                                              tof.close();
                                          }
                                      } finally {
                                          r.close();
                                      }
                                      buf.append( " " + column.getName() + ".File=\"" + actual_file_name + "\"" );
                                  } else  {
                                        buf.append( " " + column.getName() + "=\"" + getXMLFriendlyString( query.getString( ncol + 1 ) ) + "\"" );
                                  }
                                  break;
                              // Binary values are read into memory and either copied to a file or
                              // Base64-encoded into the attribute.
                              case 11: // binary
                                  byte[] bytes = query.getBytes( ncol + 1 );
                                  ByteArrayInputStream bis = new ByteArrayInputStream( bytes );
                                  if( toWFile ) {
                                        writeFile( xml_string, bis );
                                        buf.append( " " + column.getName() + ".File=\"" + actual_file_name + "\"" );
                                  } else {
                                          StringWriter sw = new StringWriter();
                                          Base64.encode(bis, sw);
                                          buf.append( " " + column.getName() + "=\"" + sw.toString() + "\"" );
                                  }
                                  break;
                              // There is no break here: domain 17 falls into the long binary case
                              // with toWFile forced true, so its data always goes to a file
                              // regardless of size.
                              case 17: // long binary with a file name column, always written to a file
                                  toWFile = true;
                              case 12: // long binary
                                  // The blob stream is closed in finally on both paths, whether it
                                  // was copied to a file or encoded inline.
                                  InputStream is = query.getBlobInputStream( ncol + 1 );
                                  try {
                                  if( toWFile ) {
                                        buf.append( " " + column.getName() + ".File=\"" + actual_file_name + "\"" );
                                        writeFile( xml_string, is ) ;
                                  } else {
                                          StringWriter s = new StringWriter();
                                          Base64.encode(is, s);
                                          buf.append( " " + column.getName() + "=\"" + s.toString() + "\"" );
                                 }
                                  } finally {
                                 is.close();
                                  }
                                 break;
                              // Every other domain is written with its getString text placed as
                              // is, with no call to getXMLFriendlyString.
                              default:
                                  buf.append( " " + column.getName() + "=\"" + query.getString( ncol + 1 ) + "\"" );
                                 break;

                           }
                     }
                }
                // The row element is self-closing; all column values are attributes built up in
                // buf.
                buf.append( "/>" );
                out.println( buf.toString() );
                rows++;
            }
            // The query is closed after the last row, before the closing tag and the row-count
            // message for this table.
            query.close();
            out.println("\t\t</table>");
            printVerbose( "VERB_UNLOADROWS", String.valueOf(rows), table.getName() );
          }
       }
       out.println("\t</uldata>");
    }

    /**
     * Copies the stream to the named file in 1024-byte chunks until read returns -1. Only the
     * output stream is closed here; the caller owns and closes the input stream.
     */
    private static void writeFile( String xml_string, InputStream inputStream) throws IOException {
        OutputStream to = new FileOutputStream( xml_string );
        try {
            byte [] buffy = new byte[ 1024 ];
            int read = inputStream.read( buffy );
            while( read != -1 ) {
                to.write( buffy, 0, read );
                read = inputStream.read( buffy );
            }
        } finally {
            to.close();
        }
    }

    private static void writeXml( PrintWriter out, Connection conn) throws IOException, ULjException, UtException {
        Table table;
        int size = tables.size();
        int numTables = 0;
        int priIndex = -1;
        
        // Raises depth to 1 so that the collation, options and tables lines sit one tab inside the
        // root element.
        incrementTabCounter();
        writeTab( out );
        out.println("<collation name=\"UTF8BIN\" case_sensitive=\"no\"/>");
        writeOptions(out, conn);

        // The publications block appears only when there is more than one publication, and the
        // loop starts at position 1.
        if (publications.size() > 1) {
            out.println("\t<publications>");
            for( int i = 1; i < publications.size(); i++ ) {
                publications.get(i).xmlDisplay(out);
            }
            out.println("\t</publications>");
        }

        if (syncProfiles.size() > 0) {
            out.println("\t<syncprofiles>");
            for( int i = 0; i < syncProfiles.size(); i++ ) {
                syncProfiles.get(i).xmlDisplay(out);
            }
            out.println("\t</syncprofiles>");
        }

        writeTab( out );
        out.println( "<tables>" );

        printVerbose( "VERB_UNLOADSCHEMA", null, null );
        for( int i = 0; i < size; i++ ) {
           table = tables.get( i );
           if( !table.isSystem() ) { // Don't include system tables
               // Table.xmlDisplay raises tabCounter, writes the tabs and returns the opening tag
               // for printing here; that raise is undone by the decrement after </table>.
               out.println(table.xmlDisplay(out));
               incrementTabCounter();
               writeTab( out );
               out.println( "<columns>" );
               // Raising depth again puts each <column> line one tab deeper than <columns>;
               // Column.xmlDisplay writes those tabs itself.
               incrementTabCounter();
               int column_max = table.getColumnCount();
               int index_max = table.getIndexCount();
               for( int ncol = 0; ncol < column_max; ncol++ ) {
                   out.println( table.getColumn(ncol).xmlDisplay(out) );
               }
               decrementTabCounter();
               writeTab( out );

               out.println( "</columns>" );
               // Finds the first index with the primary-key flag; the search stops at the first
               // match and priIndex holds its position.
               for( int indx = 0; indx < index_max; indx++ ) {
                   if( table.getIndex( indx ).isPrimaryKey() ) {
                       priIndex = indx;
                       break;
                  }
               }
               writeTab( out );
               Index thisIndex = table.getIndex(priIndex);
               // The wrapper element carries the index name and hash size, and Index.xmlDisplay
               // writes only the primary columns inside it because the index is a primary key.
               out.println("<primarykey name=\"" + thisIndex.getName() + "\" max_hash_size=\"" + thisIndex.getMaxHashSize() + "\">");
               table.getIndex(priIndex).xmlDisplay(table, out);
               writeTab( out );
               out.println( "</primarykey>" );
               writeTab( out );
               // The count includes the primary key, so more than one means at least one other
               // index is present; the primary key is skipped inside the loop.
               if( index_max > 1 ) {
                   out.println( "<indexes>" );
                   for( int indx = 0; indx < index_max; indx++ ) {
                       if( indx != priIndex ) {
                          table.getIndex(indx).xmlDisplay(table, out);
                       }
                   }
                   writeTab( out );
                   out.println( "</indexes>" );
               } else {
                   // The tabs were already written before the if, so the empty element lands at
                   // the same depth as <indexes>.
                   out.println( "<indexes/>" );
               }

                // The foreign key block is indented with fixed tabs rather than tabCounter.
                if( table.getFKCount() > 0 ) {
                    out.println("\t\t\t<foreignkeys>");
                    for( int indx = 0; indx < table.getFKCount(); indx++ ) {
                        table.getForeignKey(indx).xmlDisplay(tables, out);
                    }
                    out.println("\t\t\t</foreignkeys>");
                }

                // The two decrements undo the raise before <columns> and the raise made inside
                // Table.xmlDisplay, returning depth to 1 for the next table.
                decrementTabCounter();
                writeTab( out );
                out.println( "</table>" );
                decrementTabCounter();
                printVerbose("VERB_UNLOADTABLE", table.getName(), null);
                numTables++;
           }
       }
       // Reports how many non-system tables were written.
       printVerbose( "VERB_UNLOADXTAB", String.valueOf(numTables), null );
       writeTab( out );
       out.println( "</tables>" );
    }


 /**
  * Writes one <option> element per entry of UtOptionMap.ULjOptions, reading each value from the
  * connection and taking the displayed name from ULOptions at the same position, so the two arrays
  * must line up and ULOptions must be at least as long. Depth is raised for the option lines and
  * restored afterward.
  */
 public static void writeOptions(PrintWriter out, Connection conn) throws IOException, ULjException {
        writeTab( out );
        out.println("<options>");
        incrementTabCounter();
        for (int i=0; i < UtOptionMap.ULjOptions.length; i++) {
            String curOpt = UtOptionMap.ULOptions[i];
            String curOptVal = conn.getOption(UtOptionMap.ULjOptions[i]);
            writeTab( out );
            out.println("<option name=\"" + curOpt + "\" value=\"" + curOptVal + "\"/>");
        }
        decrementTabCounter();
        writeTab( out );
        out.println("</options>");
    }

    /**
     * Order of work: banner, usage check, handleSwitches, configuration from -c, optional password
     * and encryption key, connect, output name check, then load every system table into the model
     * and write the XML. Errors of the three caught kinds print only their message; finally closes
     * the writer and releases the connection whichever step failed.
     */
    public static void main( String[] args ) {

        Connection connection = null;
        PrintWriter out = null;
        String curValue;

        UtMsgs.correctSTDIOStreamEncoding();
        try {
            parameter = new ULjuParameters( args );

            // A negative result means -q is absent, so the banner is printed unless quiet mode was
            // asked for.
            if( 0 > parameter.isSwitchDefined( "q" ) ) {
                System.out.println( UtMsgs.getText( "USAGE_ULJUNLOAD" ) );
            }

            // With -? only the usage text is printed; the return still runs finally, where out and
            // connection are both null and skipped.
            if( -1 < parameter.isSwitchDefined( "?" ) ) {
                getUsageText();
                return;
            }
            handleSwitches();

            ConfigPersistent dbconf;
            // The -c value is required and names the database configuration to open.
            dbconf = DatabaseManager.createConfigurationFile( parameter.getRequiredValue( "c" ) );

            if( 0 <= parameter.isSwitchDefined( "p" ) ) {
                dbconf.setPassword(parameter.getRequiredValue( "p" ) );
            }

            // Encryption is enabled before the key is set on the configuration, and both happen
            // before connect.
            if( 0 <= parameter.isSwitchDefined( "ek" ) ) {
                dbconf.enableAesDBEncryption();
                dbconf.setDatabaseKey( parameter.getRequiredValue( "ek" ) );
            }
            dbconf.setLazyLoadIndexes( true );
            
            connection = DatabaseManager.connect( dbconf );

            String out_name;

            // The output file name is the first bare argument; validateCommand runs only after it
            // has been taken.
            out_name = parameter.getNextBareValue();

            parameter.validateCommand();

            // With no output name, error -7 is raised before any file is created.
            if(out_name == null)
                UtException.throwException(-7);

            // An existing output file is an error -10 unless -y was given, in which case it is
            // overwritten.
            if( !overwrite && (new File(out_name)).exists() ) {
                UtException.throwException( -10, out_name );   
            }
            printVerbose( "VERB_UNLOAD", null, null );
            // The writer encodes in UTF-8 to match the encoding named in the XML declaration on
            // the next line.
            out = new PrintWriter(new BufferedWriter(new OutputStreamWriter(new FileOutputStream(out_name), ENCODING)));

            out.println("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"no\"?>");
            out.println("<ul:ulschema xmlns:ul=\"urn:ultralite\">");

            // Create the Table objects
            UtQuerySelectAll q = new UtQuerySelectAll(connection, "systable");
            // Tables are loaded first because every later loop attaches its objects to a Table
            // found by id through findTable.
            while(q.next() ) {
                int table_id;
                short table_flags;
                String table_name;

                table_id = q.getInt( TABLE_ID );
                table_name = q.getString( TABLE_NAME );
                // Flags are narrowed to 16 bits to match the short flag masks.
                table_flags = (short) q.getInt( TABLE_FLAGS );
                tables.add(new Table(table_id, table_name, table_flags));
            }
            q.close();

            // Create the Column objects
            q = new UtQuerySelectAll(connection, "syscolumn");

            int domain_length;
            int domain_scale;
            int domain_type;
            int table_id;
            int column_id;
            int column_flags;
            byte column_default;
            String column_name;
            String column_default_value;
            int filename_colid;
            while(q.next() ) {
                table_id = q.getInt( COLUMN_TABLE_ID );
                column_id = q.getInt( COLUMN_ID );
                column_name = q.getString( COLUMN_NAME );
                column_flags = q.getInt( COLUMN_FLAGS );
                domain_type = q.getInt( COLUMN_DOMAIN_TYPE );
                domain_length = q.getInt( COLUMN_DOMAIN_LENGTH );

                domain_scale=0;
                // numeric packs the scale into the second byte of the length
                if( domain_type==3 ) {
                    // A length of 0x041E gives scale 0x04 = 4 and length 0x1E = 30, written later
                    // as numeric(30,4).
                    domain_scale = (domain_length >> 8) & 0xFF;
                    domain_length = (domain_length) & 0xFF;
                }

                // The default kind is narrowed to a byte; Column.xmlDisplay switches on it to pick
                // the default attribute.
                column_default = (byte)q.getInt( COLUMN_DEFAULT );
                column_default_value = q.getString( COLUMN_DEFAULT_VALUE );
                // A null file-name column id is stored as -1; the id is read back only for domain
                // 17 columns.
                if( q.isNull(COLUMN_FILENAME_COLID)) {
                    filename_colid = -1;
                } else {
                    filename_colid = q.getInt( COLUMN_FILENAME_COLID );
                }

                Column tempCol = new Column(connection, table_id, column_id, column_name,
                                            column_flags, domain_type, domain_length, domain_scale,
                                            column_default, column_default_value, filename_colid);

                // Columns are appended in syscolumn read order. Elsewhere column ids are passed
                // straight to getColumn as list positions, so each table's columns must arrive in
                // id order starting from zero.
                findTable(table_id).addColumn( tempCol );
            }
            q.close();

            // Create the Index objects
            q = new UtQuerySelectAll(connection, "sysindex");
            while(q.next() ) {
               table_id = q.getInt( INDEX_TABLE_ID );
               int index_id = q.getInt( INDEX_ID );
               String index_name = q.getString( INDEX_NAME );
               int index_flags = q.getInt( INDEX_FLAGS );
               int max_hash_size = q.getInt( INDEX_MAX_HASH_SIZE );
               Index temp = new Index(index_id, index_name, index_flags, max_hash_size);
               Table thisTable = findTable(table_id);
               // Indexes are appended in read order; the sysindexcolumn loop uses the index id as
               // a list position, so ids must match positions.
               thisTable.addIndex(temp);
            }
            q.close();

            // Populate the Index objects with IndexColumn objects
            q = new UtQuerySelectAll(connection, "sysindexcolumn");
            while(q.next() ) {
               table_id = q.getInt(INDEX_COLUMN_TABLE_ID );
               int index_id = q.getInt( INDEX_COLUMN_ID );
               int c_order = q.getInt( INDEX_COLUMN_ORDER );
               int index_column_col_id = q.getInt( INDEX_COLUMN_COLUMN_ID );
               int index_column_flags = q.getInt( INDEX_COLUMN_FLAGS );
               // Each index column is appended to the index looked up by table id and index id,
               // keeping sysindexcolumn read order.
               findTable(table_id).getIndex(index_id).addColumn(new IndexColumn(c_order, index_column_col_id, index_column_flags));
           }
           q.close();

            // Create the ForeignKey Objects
           q = new UtQuerySelectAll(connection, "sysforeignkey");
           while(q.next() ) {
              table_id = q.getInt(FOREIGN_KEY_TABLE_ID );
              int foreign_table_id = q.getInt( FOREIGN_KEY_FOREIGN_TABLE_ID );
              int foreign_key_id = q.getInt( FOREIGN_KEY_ID );
              String foreign_key_name = q.getString( FOREIGN_KEY_NAME );
              String foreign_key_index_name = q.getString( FOREIGN_KEY_INDEX_NAME );
              // Foreign keys are appended in read order; the sysfkcol loop uses the foreign key id
              // as a list position.
              findTable(table_id).addForeignKey(new ForeignKey(foreign_table_id, foreign_key_id, foreign_key_name, foreign_key_index_name));
           }
           q.close();

           // Create the FKMappings for each ForeignKey
           q = new UtQuerySelectAll(connection, "sysfkcol");
           int foreign_key_id;
           int columnID;
           int refColumnID;
           while(q.next() ) {
              table_id = q.getInt(FKCOL_TABLE_ID );
              foreign_key_id = q.getInt( FKCOL_FOREIGN_KEY_ID );
              int ItemNo = q.getInt(FKCOL_ITEM_NO);
              columnID = q.getInt( FKCOL_COLUMN_ID );
              refColumnID = q.getInt( FKCOL_FOREIGN_COLUMN_ID );
              // Each column pairing is appended to its foreign key, keeping sysfkcol read order,
              // which is the order mappings are written.
              findTable(table_id).getForeignKey(foreign_key_id).addColumnMapping(new FKMapping(table_id, foreign_key_id, ItemNo, columnID, refColumnID));
           }
           q.close();

            // Create the Publication objects
            q = new UtQuerySelectAll(connection, "syspublications");
            int publication_id;
            while(q.next() ) {
               publication_id = q.getInt(PUBLICATION_ID);
               String publication_name = q.getString( PUBLICATION_NAME );
               String download_timestamp = q.getString( PUBLICATION_DOWNLOAD_TIMESTAMP );
               int lastsync_sent = q.getInt(PUBLICATION_LASTSYNC_SENT);
               int lastsync_confirm = q.getInt(PUBLICATION_LASTSYNC_CONFIRM);
               // Publications keep their read order; only id, name and later their articles appear
               // in the output.
               publications.add(new Publication(publication_id, publication_name, download_timestamp, lastsync_sent, lastsync_confirm));
           }
           q.close();

            // Create the Article objects
            q = new UtQuerySelectAll(connection, "sysarticles");
            while(q.next() ) {
               publication_id = q.getInt(ARTICLE_PUBLICATION_ID);
               table_id = q.getInt(ARTICLE_TABLE_ID);
               String article_predicate = q.getString(ARTICLE_PREDICATE);
               // Articles attach to their publication through findPub and keep the table id for
               // name lookup at write time.
               findPub(publication_id).addArticle(new Article(publication_id, table_id, article_predicate));
           }
           q.close();

           // Only rows with a non-null long setting are looked at, and only those whose type is
           // "ulsync" become sync profiles.
           q = new UtQuerySelectAll(connection, "sysuldata");
           while(q.next() ) {
               String prof_name = q.getString(SYSULDATA_NAME);
               curValue = q.getString(SYSULDATA_TYPE);
               if(!q.isNull(SYSULDATA_LONG_SETTING)) {
                   byte[] s=q.getBytes(SYSULDATA_LONG_SETTING);

                   String tempString = null;
                   try {
                        tempString = new String(s, ENCODING);
                    } catch( UnsupportedEncodingException e ) {}

                   // The type is compared with equals on curValue, so a row with a null type would
                   // not reach a profile.
                   if( curValue.equals(SYNC_TYPE) ) {
                      syncProfiles.add(new SyncProfile(prof_name, tempString));
                   }
               }
           }
           q.close();

           // Schema and data are written in that order inside the single ulschema root, and the
           // root is closed after both.
           if (unloadSchema) {
               writeXml(out, connection);
           }
           if (unloadData) {
               writeXmlData(out, connection);
           }
           out.println("</ul:ulschema>");

           printVerbose("VERB_DONEUNLOAD",null,null);
        } catch( ULjException e ) {
            System.out.println(e.getMessage());
        } catch( UtException e ) {
            System.out.println(e.getMessage());
        } catch( IOException e ) {
            System.out.println(e.getMessage());
        } finally {
            if( out != null ) {
                out.close();
            }
            // Release failures are printed rather than thrown, so a failed release does not hide
            // an earlier message.
            if( connection != null ) {
                try {
                    connection.release();
                } catch( ULjException e ) {
                    System.out.println(e.getMessage());
                }
            }
        }
    }

    /**
     * One syscolumn row. xmlDisplay turns it into a <column> element whose type, default and null
     * attributes come from the stored domain, default kind and flags.
     */
    private static class Column {

        private int _table_id;
        private String _column_name;
        private int _column_flags;
        private int _domain_type;
        private int _domain_length;
        private int _domain_scale;
        private byte _default;
        private String _column_default_value;
        private int _filename_colid;


        Column (Connection conn, int table_id, int columnID, String columnName, int columnFlags, int columnDataType, int perm_length, int scale, byte columnDefault, String columnDefaultValue, int FilenameColID) throws ULjException {
            _table_id = table_id;
            _column_name = columnName;
            _column_flags = columnFlags;
            _domain_type = columnDataType;
            _domain_length = perm_length;
            _domain_scale = scale;
            _default = columnDefault;
            _column_default_value = columnDefaultValue;
            _filename_colid = FilenameColID;
        }

        String getName() {
            return _column_name;
        }

        /**
         * Maps a domain code to its type name; codes 12 and 17 both give "long binary", and an
         * unknown code gives null. xmlDisplay lowercases the result, so "ST_GEOMETRY" is written
         * as "st_geometry".
         */
        static String getDomainName( int type ) {
            String value;

            switch ( type ) {
                case 9:
                    value = "varchar";
                    break;
                case 10:
                    value = "long varchar";
                    break;
                case 24:
                    value = "bit";
                    break;
                case 16:
                    value = "ST_GEOMETRY";
                    break;
                case 20:
                    value = "bigint";
                    break;
                case 23:
                    value = "unsigned bigint";
                    break;
                case 29:
                    value = "uniqueidentifier";
                    break;
                case 17:
                    value = "long binary";
                    break;
                case 12:
                    value = "long binary";
                    break;
                case 13:
                    value = "timestamp";
                    break;
                case 26:
                    value = "timestamp with time zone";
                    break;
                case 6:
                    value = "date";
                    break;
                case 14:
                    value = "time";
                    break;
                case 11:
                    value = "binary";
                    break;
                case 2:
                    value = "integer";
                    break;
                case 21:
                    value = "unsigned integer";
                    break;
                case 19:
                    value = "tiny";
                    break;
                case 1:
                    value = "smallint";
                    break;
                case 22:
                    value = "unsigned smallint";
                    break;
                case 4:
                    value = "real";
                    break;
                case 5:
                    value = "double";
                    break;
                case 3:
                    value = "numeric";
                    break;
                default:
                    value = null;
                    break;
            }

            return value;
        }

        /**
         * True when the nullable bit is set in the column flags; the result becomes null="yes" or
         * null="no".
         */
        boolean isNullable() {
            boolean isNullable = false;
            if( 0 != (_column_flags & COLUMN_FLAG_IS_NULLABLE) ) {
                 isNullable = true;
            }
            return isNullable;
        }

        /**
         * Writes the indentation tabs itself and returns the element text for the caller to print.
         * Varchar of length 30 gives type="varchar(30)", numeric with length 30 and scale 4 gives
         * type="numeric(30,4)", and geometry with length 4326 gives type="st_geometry(srid=4326)".
         */
        String xmlDisplay(PrintWriter out) {
            writeTab( out );
            StringBuilder buf = new StringBuilder ();
            String nullVal;
            if(isNullable()) {
                nullVal = "yes";
            } else {
                nullVal = "no";
            }
            String filename_col;
            buf.append( "<column name=\"" + _column_name + "\" type=\"" + Column.getDomainName(_domain_type).toLowerCase() );
            switch( _domain_type ) {
                case 11: // binary
                case 9: // varchar
                    buf.append('(');
                    buf.append(Integer.toString(_domain_length).toLowerCase());
                    buf.append(')');
                    break;
                // The type quote is closed early here and filename_col is opened; the quote added
                // after the switch closes whichever attribute was opened last, giving for example
                // type="long binary" filename_col="fname" cascade_delete="yes".
                case 17: // long binary with a file name column
                    // The file-name column id is used as a list position within the same table's
                    // columns.
                    filename_col = findTable( _table_id ).getColumn(_filename_colid).getName();
                    buf.append('\"').append( " filename_col=" ).append('\"');
                    buf.append(filename_col);
                    if( (_column_flags & COLUMN_FLAG_IS_CASCADE_DELETE)!=0 ) {
                        buf.append('\"').append( " cascade_delete=" ).append('\"');
                        buf.append("yes");
                    }
                    break;
                case 16: // ST_GEOMETRY
                    buf.append("(srid=");
                    buf.append(Integer.toString(_domain_length).toLowerCase());
                    buf.append(')');
                    break;
                case 3: // numeric
                    buf.append('(');
                    buf.append(Integer.toString(_domain_length).toLowerCase());
                    buf.append(',');
                    buf.append(Integer.toString(_domain_scale).toLowerCase());
                    buf.append(')');
                    break;
                default:
                    break;
            }
            buf.append('\"');
            // Default kinds 1 to 6 and 8 write a fixed keyword, 7 writes the escaped literal
            // default and 9 writes the folder and format pair; any other kind writes no default
            // attribute.
            switch( _default ) {
               case 1:
                   buf.append(" default=\"").append("autoincrement").append('\"');
                   break;
               case 3:
                   buf.append(" default=\"").append("current_date").append('\"');
                   break;
               case 4:
                   buf.append(" default=\"").append("current_time").append('\"');
                   break;
               case 5:
                   buf.append(" default=\"").append("current_timestamp").append('\"');
                   break;
               case 8:
                   buf.append(" default=\"").append("current_utc_timestamp").append('\"');
                   break;
               case 2:
                   buf.append(" default=\"").append("global_autoincrement").append('\"');
                   break;
               case 6:
                   buf.append(" default=\"").append("new_uuid").append('\"');
                   break;
               case 7:
                   buf.append(" default_value = \"").append(getXMLFriendlyString(_column_default_value)).append("\"");
                   break;
               case 9:
                    // value is stored as "folder|format"
                    buf.append(" default_autofilename = ").append('\"');
                    // The stored text is split at its first '|': "dir|fmt" is written as
                    // default_autofilename = "'dir','fmt'".
                    int index = _column_default_value.indexOf('|');
                    String folderName = _column_default_value.substring(0, index);
                    String fileFormat = _column_default_value.substring(index+1);
                    buf.append('\'').append(folderName).append("','").append(fileFormat).append('\'');
                    buf.append('\"');
                   break;
            }
            buf.append(" null=\"" + nullVal + "\"/>");
            return buf.toString ();
        }

    }

    /**
     * One sysforeignkey row with its column mappings in sysfkcol read order; the referenced table
     * is kept by id and resolved through findTable when written.
     */
    private static class ForeignKey {

        private int _foreign_table_id;
        private String _name;
        private String _index_name;

        private ArrayList<FKMapping> fkMappings;

        ForeignKey( int foreign_table_id, int id, String foreign_key_name, String index_name  ){
            fkMappings = new ArrayList<FKMapping>();
            _foreign_table_id =  foreign_table_id;
            _name = foreign_key_name;
            _index_name = index_name;
        }

        void addColumnMapping( FKMapping fkmapping ) {
             fkMappings.add(fkmapping);
        }

        String getName() {
            return _name;
        }

        int getRefTab() {
            return _foreign_table_id;
        }

        String getIndexName() {
            return _index_name;
        }

        /**
         * Writes the foreignkey element with fixed tabs, naming the referenced table, then one
         * mapping line per pairing in stored order.
         */
        void xmlDisplay( List<Table> tablesList, PrintWriter out ) throws IOException {
            out.println("\t\t\t\t<foreignkey name=\"" + this.getName() + "\" reftable=\"" + findTable(this.getRefTab()).getName() + "\">");
            for( int i = 0; i < fkMappings.size(); i++ ) {
                fkMappings.get(i).xmlDisplay(tablesList, out);
            }
            out.println("\t\t\t\t</foreignkey>");
        }

   }

    /**
     * One pairing of a column in the owning table with a column in the referenced table, both held
     * as column ids.
     */
    private static class FKMapping {

        private int _table_id;
        private int _foreign_key_id;
        private int _column_id;
        private int _foreign_column_id;

        FKMapping (int table_id, int foreign_key_id, int FKMap_Id,  int column_id, int foreign_column_id) {
            _table_id = table_id;
            _foreign_key_id = foreign_key_id;
            _column_id = column_id;
            _foreign_column_id = foreign_column_id;
        }

        int getColumn() {
            return _column_id;
        }

        int getRefCol() {
            return _foreign_column_id;
        }

        /**
         * Finds, in the referenced table, the index whose name equals the foreign key's index
         * name, then takes the direction of that index's column matching the referenced column id.
         * Column names are looked up by id as list positions in both tables.
         */
        void xmlDisplay( List<Table> tablesList, PrintWriter out) throws IOException {
            int i=-1;
            String direction = "";
            String referenceIndex = "";
            Table thisTable = findTable(findTable(_table_id).getForeignKey(_foreign_key_id).getRefTab());
                // The search stops at the first index with a matching name; i keeps that position
                // for the direction search below.
                for( int j = 0; j < thisTable.getIndexCount(); j++ ) {
                    referenceIndex = findTable(_table_id).getForeignKey(_foreign_key_id).getIndexName();
                    if( referenceIndex.equals(thisTable.getIndex(j).getName()) ) {
                        i = j;
                        break;
                    }
            }

            // direction stays empty when no column of the found index has the referenced column
            // id.
            for( int k = 0; k < thisTable.getIndex(i).getIndexColumnCount(); k++ ) {
                if( this._foreign_column_id == thisTable.getIndex(i).getIndexColumn(k).getColumnID() ) {
                    direction = thisTable.getIndex(i).getIndexColumn(k).getDirection();
                    break;
                }
            }
            out.println("\t\t\t\t\t<mapping column=\"" + findTable(_table_id).getColumn(this.getColumn()).getName() + "\" refcolumn=\"" + findTable(findTable(_table_id).getForeignKey(_foreign_key_id).getRefTab()).getColumn(this.getRefCol()).getName() + "\" direction=\"" + direction + "\"/>");
        }

    }

    /**
     * One sysindex row and its columns in sysindexcolumn read order; the flags decide whether it
     * is written as a primary key or as an ordinary index.
     */
    private static class Index {

        private String _index_name;
        private int _index_flags;
        private int _max_hash_size;
        private ArrayList<IndexColumn> _columns;

        Index( int index_id, String index_name, int index_flags, int max_hash_size ){
            _index_name = index_name;
            _index_flags = index_flags;
            _max_hash_size = max_hash_size;
            _columns = new ArrayList<IndexColumn>();
        }

        void addColumn( IndexColumn column ) {
             _columns.add(column);
        }

        /**
         * True when bit 1 of the index flags is set; written as unique="yes".
         */
        boolean isUniqueIndex() {
            boolean isUnique = false;
            if( 0 != (_index_flags & INDEX_FLAG_UNIQUE_INDEX) ) {
                isUnique = true;
            }
            return isUnique;
        }

        /**
         * True when bit 3 of the index flags is set; writeXml uses this to pick the primary key
         * among a table's indexes.
         */
        boolean isPrimaryKey() {
            boolean isPrimaryKey = false;
            if( 0 != (_index_flags & INDEX_FLAG_PRIMARY_INDEX)) {
                isPrimaryKey = true;
            }
            return isPrimaryKey;
        }

        String getName() {
            return _index_name;
        }

        int getIndexColumnCount() {
            return _columns.size();
        }

        IndexColumn getIndexColumn(int i) {
            return _columns.get(i);
        }

        int getMaxHashSize() {
            return _max_hash_size;
        }

        /**
         * For a primary key only the column lines are written, because the caller writes the
         * <primarykey> wrapper; otherwise an <index> element with unique and max_hash_size wraps
         * them. The first parameter is the owning table, used to look up column names. tabCounter
         * ends where it started in both cases.
         */
        void xmlDisplay( Table column, PrintWriter out) throws IOException {
            IndexColumn thisColumn;
            StringBuilder indexColumnString = new StringBuilder("");
            boolean isPrimaryKey = isPrimaryKey();
            if(!isPrimaryKey) {
                String unique;
                if(isUniqueIndex()) {
                    unique="yes";
                } else {
                    unique="no";
                }
                incrementTabCounter();
                writeTab( out );
                out.println("<index name=\"" + getName() + "\" unique=\"" + unique + "\" max_hash_size=\"" + this._max_hash_size + "\">");
           }
           // Column lines sit one level deeper than their wrapper element; this raise is undone
           // right after the loop.
           incrementTabCounter();
           for( int i = 0; i < _columns.size(); i++ ) {
               thisColumn = _columns.get(i);
               writeTab( out );
               // The builder is emptied after each line so every printed line holds exactly one
               // column element.
               out.println(indexColumnString.append(thisColumn.xmlDisplay(column, isPrimaryKey)).toString());
               indexColumnString = new StringBuilder("");
           }
           decrementTabCounter();
           if(!isPrimaryKey) {
               writeTab( out );
               out.println("</index>");
               decrementTabCounter();
           }
        }

    }

    /**
     * One sysindexcolumn row, keeping the column id and the direction flag.
     */
    private static class IndexColumn {

        private int _index_column_column_id;
        private int _index_column_flags;

        IndexColumn( int c_order, int index_column_col_id, int index_column_flags ){
            _index_column_column_id = index_column_col_id;
            _index_column_flags = index_column_flags;
        }

        boolean isAscend() {
            boolean ascend = false;
            int value = _index_column_flags & INDEX_COLUMN_FLAG_FORWARD;
            if(value != 0) {
                ascend = true;
            }
            return ascend;
        }

        int getColumnID() {
            return _index_column_column_id;
        }

        String getDirection() {
            String direction;
            if(isAscend()) {
                direction = "asc";
            } else {
                direction = "desc";
            }
            return direction;
        }

        /**
         * Builds one column line such as <indexcolumn name="id" direction="asc"/>, or
         * <primarycolumn ...> for a primary key. The column id is used as a list position in the
         * owning table.
         */
        String xmlDisplay( Table thisTable, boolean isPK) {
            StringBuilder value = new StringBuilder("");
            String element="";
            if(isPK) {
                element= "primarycolumn name";
            } else {
                element= "indexcolumn name";
            }
            Column thisColumn = thisTable.getColumn(_index_column_column_id);
            String direction;
            if(isAscend()) {
                direction = "asc";
            } else {
                direction = "desc";
            }
            value.append("<"+ element + "=\"" + thisColumn.getName() + "\" ");
            value.append("direction=\"" +direction+ "\"/>");
            return value.toString();
        }

    }

    /**
     * One sysuldata sync profile; the profile text is escaped when written and the name is written
     * as stored.
     */
    private static class SyncProfile {

        private String _name;
        private String _profile;

        public SyncProfile( String name, String profile ){
            _name = name;
            _profile = profile;
        }

        void xmlDisplay(PrintWriter out) throws IOException   {
            out.println("\t\t<profile name=\"" + _name + "\" profile=\"" + getXMLFriendlyString(_profile) + "\"/>");
        }

    }

    /**
     * One syspublications row with its articles in sysarticles read order.
     */
    private static class Publication {

        private int _publication_id;
        private String _publication_name;

        private ArrayList<Article> _articles;

        Publication( int id, String publication_name, String download_timestamp, int lastsync_sent, int lastsync_confirm  ){
            _articles = new ArrayList<Article>();
            _publication_id = id;
            _publication_name = publication_name;
        }

        void addArticle( Article thisArticle ) {
            _articles.add(thisArticle);
        }

        int getID() {
            return _publication_id;
        }

        Article getArticle(int i) {
            return _articles.get(i);
        }

        /**
         * Writes the publication element with fixed tabs and one pubtable line per article in
         * stored order.
         */
        void xmlDisplay(PrintWriter out) throws IOException {
            out.println("\t\t<publication name=\"" + _publication_name + "\">");
            for( int i = 0; i < _articles.size(); i++ ) {
                Article thisArticle = getArticle(i);
                thisArticle.xmlDisplay(out);
            }
            out.println("\t\t</publication>");
        }

    }

    /**
     * One sysarticles row, written as a pubtable line naming the table looked up by id.
     */
    private static class Article {

        private int _table_id;
        private String _predicate;

        Article(  int publication_id, int table_id, String predicate){
            _table_id = table_id;
            _predicate = predicate;
        }

        /**
         * The predicate attribute is written only when a predicate is present, and its text is
         * escaped.
         */
        void xmlDisplay(PrintWriter out) throws IOException {
            StringBuilder value = new StringBuilder();
            value.append("\t\t\t<pubtable name=\"").append(findTable(_table_id).getName()).append("\"");
            if( null != _predicate) {
                value.append(" predicate=\"").append(getXMLFriendlyString(_predicate)).append('\"');
            }
            value.append("/>");
            out.println(value.toString());
        }

    }

    /**
     * One systable row and the columns, indexes and foreign keys attached to it while main reads
     * the later system tables.
     */
    private static class Table {

        private String _table_name;
        private int _table_id;
        private short _table_flags;
        private ArrayList<Column> _columns;
        private ArrayList<Index> _indexes;
        private ArrayList<ForeignKey> _foreignkeys;

        Table( int id, String table_name, short table_flags ){
            _table_name = table_name;
            _table_id = id;
            _table_flags = table_flags;
            _columns = new ArrayList<Column>();
            _indexes = new ArrayList<Index>();
            _foreignkeys = new ArrayList<ForeignKey>();
        }

        void addColumn( Column column ) {
             _columns.add(column);
        }

        void addForeignKey( ForeignKey foreignKey ) {
             _foreignkeys.add(foreignKey);
        }

        void addIndex( Index index ) {
             _indexes.add(index);
        }

        Column getColumn(int i) {
            return _columns.get(i);
        }

        int getColumnCount() {
            return _columns.size();
        }

        ForeignKey getForeignKey(int i) {
            return _foreignkeys.get(i);
        }

        int getFKCount() {
            return _foreignkeys.size();
        }

        int getIndexCount() {
            return _indexes.size();
        }

        Index getIndex(int i) {
            return _indexes.get(i);
        }

        String getName() {
            return _table_name;
        }

        int getId() {
            return _table_id;
        }

        /**
         * Keeps only the no-sync and download-only bits of the flags, so other flag bits do not
         * affect the sync attribute.
         */
        short syncType() {
            return (short)(_table_flags & (TABLE_FLAG_DOWNLOAD_ONLY | TABLE_FLAG_NO_SYNC));
        }

        /**
         * True when bit 15 is set; system tables are skipped in both the schema and the data
         * output.
         */
        boolean isSystem() {
            boolean value = false;
            if( 0 != (_table_flags & TABLE_FLAG_SYSTEM) ) {
                value = true;
            }
            return value;
        }

        /**
         * Raises tabCounter and leaves it raised; writeXml lowers it after </table>. The sync
         * attribute is "norows" when the no-sync bit is set, even if download-only is also set,
         * "download" for download-only, and "changes" otherwise.
         */
        String xmlDisplay(PrintWriter out) {
            String value;
            String syncStr;
            incrementTabCounter();
            writeTab( out );
            StringBuilder tableString = new StringBuilder();
            short t;
            t = syncType();
             if( (t&TABLE_FLAG_NO_SYNC)!=0 ) {
                syncStr = "norows";
            } else if( (t&TABLE_FLAG_DOWNLOAD_ONLY)!=0 ) {
                syncStr = "download";
            } else {
                syncStr = "changes";
            }
            tableString.append("<table name=\"").append(this.getName()).append("\"").append(" sync=\"" + syncStr + "\"" + ">" );
            value = tableString.toString();
            return value;
        }

    }

}
