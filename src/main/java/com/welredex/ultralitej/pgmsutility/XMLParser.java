package com.welredex.ultralitej.pgmsutility;

import com.welredex.ultralitej16.ConfigPersistent;
import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.DatabaseManager;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.support.Base64;
import com.welredex.ultralitej16.support.ULjuParameters;
import com.welredex.ultralitej16.support.UtException;
import com.welredex.ultralitej16.support.UtMsgs;
import com.welredex.ultralitej16.support.UtOptionMap;
import com.welredex.ultralitej16.support.UtQuerySelectAll;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that loads schema and/or data from an XML file into a new or
 * existing database. createDatabase(String) must be called before parsing to
 * create or connect to the database.
 */
public class XMLParser extends DefaultHandler {
    private static final int TABLE_ID = 1;
    private static final int TABLE_NAME = 2;
    private static final int TABLE_FLAGS = 3;

    private static final int COLUMN_TABLE_ID = 1;
    private static final int COLUMN_ID = 2;
    private static final int COLUMN_NAME = 3;
    private static final int COLUMN_FLAGS = 4;
    private static final int COLUMN_DOMAIN_TYPE = 5;
    private static final int COLUMN_DOMAIN_LENGTH = 6;
    private static final int COLUMN_FILENAME_COLID = 9;

    private ConfigPersistent config;
    private Connection conn;
    private PreparedStatement inserter;
    private boolean endOfSchema; // used to determine whether schema or data is being extracted from the xml
    private String table;
    private boolean dataLoaded; // used to batch inserts by delaying commits
    private ULjuParameters parameter;
    private boolean loadData;
    private boolean loadSchema;
    private String blob_dir = "";
    private boolean insertForSync = false;
    private boolean isVerbose = false;
    private boolean addToDB = false;

    // arrays keeps track of the tables and how many rows they have
    private boolean existingSchemaLoaded = false;
    private ArrayList<Table> tables = new ArrayList<Table>();
    private int table_position = 0; // keeps track of the current position in the array

    // used to build the CREATE TABLE, CREATE INDEX and other schema statements
    private StringBuilder createTableBuffer = new StringBuilder();
    private StringBuilder createIndexBuffer = new StringBuilder();
    private List<String> createIndexSqls = new ArrayList<String>();
    private StringBuilder columnsBuffer = new StringBuilder();
    private StringBuilder primaryKeyBuffer = new StringBuilder();
    private StringBuilder foreignKeyBuffer = new StringBuilder();
    private String foreignKeyRefTable;
    private List<String> foreignKeyColumns = new ArrayList<String>();
    private List<String> foreignKeyRefColumns = new ArrayList<String>();
    private StringBuilder createPubBuffer = new StringBuilder();
    private List<String> createPubSqls = new ArrayList<String>();
    private List<String> addFkeySqls = new ArrayList<String>(); // deferred FK updates
    
    // Maximum hash size of the current index or primary key.
    String maxHashSize = null;

    public XMLParser(ULjuParameters cmdLineParams) {
        loadData = true;
        loadSchema = true;
        this.parameter = cmdLineParams;
    }

    public void startDocument() throws SAXException {
        try {
            handleSwitches();
            printVerbose("VERB_LOAD", null, null);
        } catch (UtException e) {
            throw new SAXException(e.getMessage());
        }
    }

    public void endDocument() throws SAXException {
        // commit and release the connection
        try {
            // a schema-only file has no </uldata> to create its publications
            for (String sql: createPubSqls) {
                executeSql(sql);
            }
            conn.commit();
            printVerbose("VERB_DONELOAD", null, null);
            conn.release();
        } catch (ULjException e) {
            throw new SAXException(e.getMessage());
        } catch (UtException e) {
            throw new SAXException(e.getMessage());
        }
    }

    /**
    * Reads the command line switches that control what is loaded.
    */
    private void handleSwitches() throws UtException {
        if (parameter.isSwitchDefined("d") >= 0) {
            // data only, into an existing schema
            loadSchema = false;
            addToDB = true;
        }
        if (parameter.isSwitchDefined("n") >= 0) {
            loadData = false;
        }
        if (!loadSchema && !loadData) {
            UtException.throwException(-8, "-d and -n");
        }
        if (parameter.isSwitchDefined("f") >= 0) {
            blob_dir = parameter.getSwitchValue("f");
        }
        if (parameter.isSwitchDefined("i") >= 0) {
            insertForSync = true;
        }
        if (parameter.isSwitchDefined("v") >= 0) {
            isVerbose = true;
        }
        parameter.validateCommand();
    }

    private void printVerbose(String msgID, String arg1, String arg2)
            throws UtException {
        if (isVerbose) {
            System.out.println(UtMsgs.getMessage(msgID, arg1, arg2));
        }
    }

    public void startElement(String namespaceURI, String sName, String qName,
            Attributes attrs) throws SAXException {
        try {
            if (loadSchema && !endOfSchema) {
                if (addToDB && !existingSchemaLoaded) {
                    loadSchemaFromFile();
                }
                extractSchema(qName, attrs);
            } else if (loadData) {
                if (addToDB && !existingSchemaLoaded){
                    loadSchemaFromFile();
                }
                extractData(qName, attrs);
            }
        } catch (ULjException e) {
            throw new SAXException(e.getMessage());
        } catch (UtException e) {
            throw new SAXException(e.getMessage());
        } catch (IOException e) {
            throw new SAXException(e.getMessage());
        }
    }

    public void endElement(String namespaceURI, String sName, String qName) throws SAXException {
        try {
            if (qName.equals("tables")) {
                endOfSchema = true;
                printVerbose("VERB_LOADXTAB",
                        String.valueOf(table_position), null); // print number of tables
                table_position = 0;
                for (String sql: addFkeySqls) {
                    executeSql(sql);
                }
            } else if (qName.equals("table")) {
                // only used when inserting
                if (endOfSchema) {
                    printVerbose(
                            "VERB_LOADROWS",
                            String.valueOf(tables.get(table_position).rowCount()),
                            tables.get(table_position).getName());
                } else if (loadSchema) {
                    table_position++;
                    // remove the extra comma and add close parentheses
                    createTableBuffer.deleteCharAt(createTableBuffer.length() - 1);
                    createTableBuffer.append(')');
                    executeSql(createTableBuffer.toString());
                    for (String sql: createIndexSqls) {
                        executeSql(sql);
                    }
                }
            } else if (qName.equals("uldata")) {
                // reset synchronization
                if (dataLoaded) {
                    inserter.close();
                    conn.commit();
                }
                // only where <uldata> set them off (not with -i)
                if (!insertForSync) {
                    for(Table table: tables) {
                        short syncType = table.getSyncType();
                        if ((syncType & 0x2000) != 0) {
                            executeSql("ALTER TABLE \"" + table.getName() + "\" ALTER SYNCHRONIZE DOWNLOAD");
                        } else if ((syncType & 0x4000) == 0) {
                            executeSql("ALTER TABLE \"" + table.getName() + "\" ALTER SYNCHRONIZE ON");
                        } // else already set to off by default
                    }
                }
                if (loadSchema) {
                    for (String sql: createPubSqls) {
                        executeSql(sql);
                    }
                }
                createPubSqls.clear();
                conn.commit();
            } else if (qName.equals("publications")) {
                // already committing if we have tables
            }

            // create the appropriate statement and execute
            if (loadSchema) {
                if (qName.equals("index")) {
                    // remove extra comma and add close parentheses
                    createIndexBuffer.deleteCharAt(createIndexBuffer.length() - 1);
                    createIndexBuffer.append(')');
                    if (maxHashSize != null) {
                        createIndexBuffer.append(" WITH MAX HASH SIZE ").append(maxHashSize);
                    }
                    createIndexSqls.add(createIndexBuffer.toString());
                } else if (qName.equals("primarykey")) {
                    // remove extra comma and add close parenthesis
                    primaryKeyBuffer.deleteCharAt(primaryKeyBuffer.length() - 1);
                    primaryKeyBuffer.append(')');
                    if (maxHashSize != null) {
                        primaryKeyBuffer.append(" WITH MAX HASH SIZE ").append(maxHashSize);
                    }
                    createTableBuffer.append(primaryKeyBuffer);
                    createTableBuffer.append(',');
                } else if (qName.equals("foreignkey")) {
                    // adding one foreign key to the table
                    foreignKeyBuffer.append('(');
                    for (int i=0; i<foreignKeyColumns.size(); i++) {
                        foreignKeyBuffer.append('\"').append(foreignKeyColumns.get(i)).append('\"');
                        if (i != foreignKeyColumns.size() - 1) {
                            foreignKeyBuffer.append(',');
                        }
                    }
                    foreignKeyBuffer.append(')');
                    foreignKeyBuffer.append("REFERENCES ").append('\"').append(foreignKeyRefTable);
                    foreignKeyBuffer.append('\"').append('(');
                    for (int i=0; i<foreignKeyRefColumns.size(); i++) {
                        foreignKeyBuffer.append('\"').append(foreignKeyRefColumns.get(i)).append('\"');
                        if (i != foreignKeyColumns.size() - 1) {
                            foreignKeyBuffer.append(',');
                        }
                    }
                    foreignKeyBuffer.append(')');
                    foreignKeyColumns.clear();
                    foreignKeyRefColumns.clear();
                    addFkeySqls.add(foreignKeyBuffer.toString());
                } else if (qName.equals("columns")) {
                    createTableBuffer.append(columnsBuffer);
                } else if (qName.equals("publication")) {
                    // remove extra comma and add close parenthesis
                    createPubBuffer.deleteCharAt(createPubBuffer.length() - 1);
                    createPubBuffer.append(')');
                    createPubSqls.add(createPubBuffer.toString());
                }
            }
        }  catch (ULjException e) {
            throw new SAXException(e.getMessage());
        } catch (UtException e) {
            throw new SAXException(e.getMessage());
        }
    }

    public void extractSchema(String qName, Attributes attrs)
            throws ULjException, UtException {
        String name = null;
        String value = null;

        if (attrs.getQName(0) != null && attrs.getQName(1) != null) {
            name = attrs.getValue(attrs.getQName(0));
            value = attrs.getValue(attrs.getQName(1));
        }

        // set all the options
        if (qName.equals("option") && !addToDB) {
            int i;
            for (i=0; i<UtOptionMap.ULOptions.length; i++) {
                if (name.equals(UtOptionMap.ULOptions[i])) {
                    conn.setOption(UtOptionMap.ULjOptions[i], value);
                    return;
                }
            }
            conn.setOption(name, value);
        } else {
            if (qName.equals("table")) {
                if (tables.size() == 0) {
                    printVerbose("VERB_LOADSCHEMA", null, null);
                }
                table = attrs.getValue("name");
                String sync = attrs.getValue("sync");
                createTable(this.table, sync);
            } else if (qName.equals("column")) {
                String colName = attrs.getValue("name");
                createColumn(colName, attrs);
            } else if (qName.equals("primarykey")) {
                primaryKeyBuffer = new StringBuilder();
                String primarykey_name = attrs.getValue("name");
                if (primarykey_name != null) {
                    primaryKeyBuffer.append("CONSTRAINT ").append('\"');
                    primaryKeyBuffer.append(primarykey_name).append('\"').append(' ');
                }
                primaryKeyBuffer.append("PRIMARY KEY (");
                
                maxHashSize = attrs.getValue("max_hash_size");
            } else if (qName.equals("primarycolumn")) {

                String column = attrs.getValue("name");
                String direction = attrs.getValue("direction");
                primaryKeyBuffer.append('\"').append(column).append('\"').append(' ');
                primaryKeyBuffer.append(direction).append(',');
            } else if (qName.equals("index")) {
                createIndexBuffer = new StringBuilder();
                if (value.equals("yes")) {
                    createIndexBuffer.append("CREATE UNIQUE INDEX ");
                } else {
                    createIndexBuffer.append("CREATE INDEX ");
                }
                String index_name = attrs.getValue("name");
                createIndexBuffer.append('\"').append(index_name).append('\"');
                createIndexBuffer.append(" ON ").append('\"').append(table).append('\"').append('(');
                maxHashSize = attrs.getValue("max_hash_size");
            } else if (qName.equals("indexcolumn")) {
                String indexCol = attrs.getValue("name");
                String indexDir = attrs.getValue("direction");
                createIndexBuffer.append('\"').append(indexCol).append('\"').append(' ');
                createIndexBuffer.append(indexDir).append(',');
            } else if (qName.equals("foreignkey")) {
                foreignKeyBuffer = new StringBuilder();
                foreignKeyBuffer.append("ALTER TABLE ").append('\"').append(table).append('\"').append(" ADD FOREIGN KEY ");
                foreignKeyBuffer.append('\"').append(attrs.getValue("name")).append('\"');
                foreignKeyRefTable = attrs.getValue("reftable");
            } else if (qName.equals("mapping")) {
                foreignKeyColumns.add(attrs.getValue("column"));
                foreignKeyRefColumns.add(attrs.getValue("refcolumn"));
            } else if (qName.equals("publication")) {
                createPubBuffer = new StringBuilder();
                String pub_name = attrs.getValue("name");
                createPubBuffer.append("CREATE PUBLICATION ").append('\"').append(pub_name).append('\"').append('(');
            } else if (qName.equals("pubtable")) {
                String tab_name = attrs.getValue("name");
                createPubBuffer.append("TABLE ").append('\"').append(tab_name).append('\"');
                String predicate = attrs.getValue("predicate");
                if (predicate != null) {
                    createPubBuffer.append(" where ").append(predicate);
                }
                createPubBuffer.append(",");
            } else if (qName.equals("profile")) {
                String profileName = attrs.getValue("name");
                String commands = attrs.getValue("profile");
                StringBuilder createProfileString = new StringBuilder();
                createProfileString.append("CREATE SYNCHRONIZATION PROFILE ");
                createProfileString.append('\"').append(profileName).append('\"').append(" '");
                createProfileString.append(commands).append("'");
                executeSql(createProfileString.toString());
            }
        }
    }

    /**
    * Uses preparedStatements to execute a given sql statement
    * 
    * @param statement
    * the sql string
    * @throws ULjException
    */
    private void executeSql(String statement) throws ULjException {
        PreparedStatement execStmt = conn.prepareStatement(statement);
        try {
            execStmt.execute();
        } finally {
            execStmt.close();
        }
    }

    /**
     * Populates the tables and column objects with the schema 
     * from the existing database
     */
    private void loadSchemaFromFile() throws ULjException, UtException {
        int rowID = 0;
        String colName;
        int domain;
        short sync_flags;
        UtQuerySelectAll qrySelectAllTables = new UtQuerySelectAll(conn, "systable");
        while (qrySelectAllTables.next()) {
            rowID = qrySelectAllTables.getInt(TABLE_ID);
            colName = qrySelectAllTables.getString(TABLE_NAME);
            sync_flags = (short) qrySelectAllTables.getInt(TABLE_FLAGS);
            if (0 == (sync_flags & ~0x7fff)) {
                tables.add(new Table(colName, rowID, sync_flags));
            }
        }
        qrySelectAllTables.close();
        
        UtQuerySelectAll qrySelectAllColumns = new UtQuerySelectAll(conn, "syscolumn");
        while (qrySelectAllColumns.next()) {
            rowID = qrySelectAllColumns.getInt(COLUMN_TABLE_ID);
            colName = qrySelectAllColumns.getString(COLUMN_NAME);
            domain = qrySelectAllColumns.getInt(COLUMN_DOMAIN_TYPE);
            int length = qrySelectAllColumns.getInt(COLUMN_DOMAIN_LENGTH);
            int filename_colid = -1;
            if (!qrySelectAllColumns.isNull(COLUMN_FILENAME_COLID)) {
                filename_colid = qrySelectAllColumns
                		.getInt(COLUMN_FILENAME_COLID);
            }
            int tableIndex = 0;
            while (tableIndex < tables.size()
            		&& tables.get(tableIndex).getID() != rowID) {
                tableIndex++;
            }
            if (tableIndex != tables.size()) {
                tables.get(tableIndex).addColumn(colName, domain, length,
                		filename_colid);
            }
        }
        qrySelectAllColumns.close();
        existingSchemaLoaded = true;
    }

    /**
    * Checks if there are more attributes to return. Returns true if there are
    * more attributes and false otherwise.
    * 
    * @param attrs
    * attributes
    * @param index
    * current position in array
    * @return true is there is a non-null element at index, false otherwise
    */
    private boolean moreAttributes(Attributes attrs, int index) {
        if (attrs.getQName(index) == null) {
            return false;
        }
        return true;
    }

    /**
    * Returns true if attr string ends with '.isNull' and false otherwise
    * 
    * @param attr
    * @return
    */
    private boolean isDataNull(String attr) {
        // filter the attr name to get what is after the '.' which indicates
		// special handling is needed
        String extractedAttr = attr.substring(attr.lastIndexOf('.') + 1,
                                              attr.length());

        if (extractedAttr.equals("isNull")) {
            return true;
        } else {
            return false;
        }
    }

    /**
    * Returns true if attr string ends with '.File' and false otherwise
    * 
    * @param attr
    * @return
    */
    private boolean isDataLarge(String attr) {
        // filter the attr name to get what is after the '.' which indicates
		// special handling is needed
        String extractedAttr = attr.substring(attr.lastIndexOf('.') + 1,
                                              attr.length());

        if (extractedAttr.equals("File")) {
            return true;
        } else {
            return false;
        }
    }

    /**
    * Strips .* from the end of the attr string and returns the original name.
    * 
    * @param attr
    * @return
    */
    private String getOriginalName(String attr) {
        int index = attr.lastIndexOf('.');
        if (index < 0) {
            return attr;
        } else {
            return attr.substring(0, index);
        }
    }

    /**
    * Builds the path of a data file named in the XML, relative to the
    * blob directory (or the current directory if none is given), and
    * checks that it lies within that directory.
    * 
    * @param data
    * @return
    * @throws IOException
    */
    private String getBlobFileName(String data) throws IOException {
        StringBuilder filename = new StringBuilder();
        if (blob_dir.length() > 0) {
            filename.append(blob_dir).append('/');
        }
        filename.append(data);
        String basePath = new File(blob_dir.length() > 0 ? blob_dir : ".")
                .getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        String filePath = new File(filename.toString()).getCanonicalPath();
        if (!filePath.startsWith(basePath)) {
            throw new IOException("File is not within " + basePath + ": " + data);
        }
        return filename.toString();
    }

    /**
    * Primary method called upon encountering an open element with qName of
    * "table", "row" or "uldata". The table element triggers the creation of
    * PreparedStatements to insert the rows. The row element extracts data and
    * inserts it into the database.
    * 
    * @param qName
    * the qualified name of the element encountered
    * @param attrs
    * the attributes of the element encountered
    * @throws ULjException
    * @throws IOException
    * @throws UtException
    */
    public void extractData(String qName, Attributes attrs) throws ULjException,
            IOException, UtException {
        String name = null;
        String data = null;

        if (attrs.getQName(0) != null) {
            name = attrs.getValue(attrs.getQName(0));
        }
        if (qName.equals("table")) {
            table = name;
            printVerbose("VERB_LOADDATA", table, null);
            int column;
            table_position = 0;
            while (table_position < tables.size()
            		&& !tables.get(table_position).getName().equals(table)) {
                table_position++;
            }
            StringBuilder sqlBuilder = new StringBuilder();
            // set up a PreparedStatement
            sqlBuilder.append("INSERT INTO ");
            sqlBuilder.append('\"').append(table).append('\"');
            StringBuilder params = new StringBuilder();
            column = '(';

            for (Column col : tables.get(table_position).columns) {
                if (col.getType() != 17) {
					// Omit STORE AS FILE columns; their value goes into the filename column
                    sqlBuilder.append((char) column);
                    params.append((char) column);
                    sqlBuilder.append('\"').append(col.getName()).append('\"');

                    params.append('?');
                    column = ',';
                }
            }
            params.append(')');
            sqlBuilder.append(')');
            sqlBuilder.append(" VALUES");
            sqlBuilder.append(params);

            // prep statement for later
            if (inserter != null) {
                inserter.close();
            }
            inserter = conn.prepareStatement(sqlBuilder.toString());
        } else if (qName.equals("row")) {
            int i = 0;
            boolean more = true;
            while (more) {
                // get attributes of the elements and move on to next row
                // at the end
                String attrQName = attrs.getQName(i);
                data = attrs.getValue(attrQName);
                String attr = getOriginalName(attrQName);
                Table currentTable = tables.get(table_position);
                int column = currentTable.getOrdinal(attr) - 1;
                int ordinal = currentTable.getParameter(column);
                int domain = currentTable.getColumn(column).getType();
                if (domain == 17) {
                    // STORE AS FILE column: the path is written to its filename column
                    Column col = currentTable.getColumn(column);
                    int index = col.getFilenameColid();
                    if (index == -1) {
                        index = currentTable.getColumnByName(col.getFilenameCol());
                    }
                    if (isDataNull(attrQName)) {
                        inserter.setNull(currentTable.getParameter(index));
                    } else {
                        String filename = getBlobFileName(data);
                        if (currentTable.getColumn(index).getLength() < filename.length()) {
                            UtException.throwException(-14);
                        }
                        inserter.set(currentTable.getParameter(index), filename);
                    }
                } else if (isDataNull(attrQName)) {
                    inserter.setNull(ordinal);
                } else if (isDataLarge(attrQName)) {
                    // handle long data
                    String filename = getBlobFileName(data);
                    if (domain == 10) {
                        int rch;
                        BufferedReader fileReader = new BufferedReader(new FileReader(
                                filename.toString()));
                        Writer clobWriter = new BufferedWriter(inserter
                        		.getClobWriter(ordinal));
                        rch = fileReader.read();
                        while (rch != -1) {
                            if (rch == 0) {
                                // write the 0 with the following character; a trailing 0 is dropped
                                rch = fileReader.read();
                                if (rch == -1) {
                                    break;
                                }
                                clobWriter.write(0);
                            }
                            clobWriter.write(rch);
                            rch = fileReader.read();
                        }
                        // close the connections
                        clobWriter.close();
                        fileReader.close();
                    } else if (domain == 12) {
                        int ch;
                        BufferedInputStream blobReader = new BufferedInputStream(
                        		new FileInputStream(filename.toString()));
                        OutputStream blobOut = new BufferedOutputStream(inserter
                        		.getBlobOutputStream(ordinal));
                        for (ch = blobReader.read(); 
                        		ch != -1; 
                        		ch = blobReader.read()) {
                            blobOut.write(ch);
                        }
                        // close the connections
                        blobOut.close();
                        blobReader.close();
                    } else if (domain == 11) {
                        // this loads whole file into memory, may cause memory
						// problem
                        int ch;
                        BufferedInputStream reader = new BufferedInputStream(
                                new FileInputStream(filename.toString()));
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        for (ch = reader.read(); 
                        		ch != -1; 
                        		ch = reader.read()) {
                            baos.write(ch);
                        }
                        inserter.set(ordinal, baos.toByteArray());
                        reader.close();
                    } else {
                        // any other type is read as text
                        int rch;
                        BufferedReader fileReader = new BufferedReader(new FileReader(
                                filename.toString()));
                        StringBuilder sb = new StringBuilder();
                        rch = fileReader.read();
                        while (rch != -1) {
                            if (rch == 0) {
                                // keep the 0 with the following character; a trailing 0 is dropped
                                rch = fileReader.read();
                                if (rch == -1) {
                                    break;
                                }
                                sb.append((char) 0);
                            }
                            sb.append((char) rch);
                            rch = fileReader.read();
                        }
                        inserter.set(ordinal, sb.toString());
                        fileReader.close();
                    }
                } else if (domain == 12) {
                    // handle long binary data if it was small enough not to be
					// stored as file
                    BufferedReader stringReader = new BufferedReader(new StringReader(data));
                    OutputStream blobOut = new BufferedOutputStream(inserter
                            .getBlobOutputStream(ordinal));
                    Base64.decode(stringReader, blobOut);
                    stringReader.close();
                } else if (domain == 11) {
                    // handles small binary data which doesn't get stored as
					// file
                    BufferedReader reader = new BufferedReader(new StringReader(
                    		data));
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    Base64.decode(reader, baos);
                    inserter.set(ordinal, baos.toByteArray());
                } else {
                    // must be a varchar or short data type
                    inserter.set(ordinal, data);
                }
                i++;
                // check if more elements in Attributes
                more = moreAttributes(attrs, i);
            }
            tables.get(table_position).addRow();
            // finally insert the row
            inserter.execute();
            dataLoaded = true;
        } else if (qName.equals("uldata")) {
            if (!insertForSync) {
                for(Table table : tables) {
                    executeSql("ALTER TABLE \"" + table.getName()
                            + "\" ALTER SYNCHRONIZE OFF");
                }
            }
        }
    }

    /**
    * Creates the database, or connects to an existing one when the -a switch
    * is given.
    * 
    * @param dbName
    * the name and location of the database file
    * @throws ULjException
    * @throws UtException
    */
    public void createDatabase(String dbName) throws ULjException, UtException {
        // create the configuration file
        config = DatabaseManager.createConfigurationFile(dbName);

        // set up the password, encryption key and page size
        if (parameter.isSwitchDefined("p") >= 0) {
            String pwd = parameter.getRequiredValue("p");
            config.setPassword(pwd);
        }
        if (parameter.isSwitchDefined("ek") >= 0) {
            String key = parameter.getRequiredValue("ek");
            config.enableAesDBEncryption();
            config.setDatabaseKey(key);
        }
        // index loading and row score defaults
        config.setLazyLoadIndexes(true);
        config.setRowScoreFlushSize(3000);
        config.setRowScoreMaximum(40000);

        if (parameter.isSwitchDefined("z") > -1) {
            int pageSize = Integer.parseInt(parameter
                    .getSwitchValue("z"));
            config.setPageSize(pageSize);
        }

        if (parameter.isSwitchDefined("a") < 0) {
            conn = DatabaseManager.createDatabase(config);
            addToDB = false;
        } else {
            conn = DatabaseManager.connect(config);
            addToDB = true; // indicates new database or existing
        }
    }

    /**
    * Creates the start of a table string to be built. It will not be available
    * until endElement is called
    * 
    * @param name
    * @param syncType
    * @throws ULjException
    * @throws UtException
    */
    public void createTable(String name, String syncType)
            throws ULjException, UtException {
        printVerbose("VERB_LOADTABLE", name, null);
        // uses one StringBuilder for all table creation strings
        int tableSync = 0; // default sync flag for table creation
        createTableBuffer = new StringBuilder();
        columnsBuffer = new StringBuilder();
        createIndexSqls.clear();
        createTableBuffer.append("CREATE TABLE ").append('\"').append(name).append('\"');
        createTableBuffer.append('(');

        if (syncType.equals("changes")) {
            createTableBuffer.append("SYNCHRONIZE ON,");
        } else if (syncType.equals("allrows")) {
            createTableBuffer.append("SYNCHRONIZE ALL,");
        } else if (syncType.equals("download")) {
            createTableBuffer.append("SYNCHRONIZE DOWNLOAD,");
            tableSync = 8192;
        } else if (syncType.equals("norows")) {
            createTableBuffer.append("SYNCHRONIZE OFF,");
            tableSync = 16384;
        }

        tables.add(new Table(name, (short) tableSync));
    }

    /**
    * Builds up a string representing the column as is needed in CREATE TABLE,
    * and adds the Column object to the tables array.
    * 
    * @param column
    * @param attrs
    * @throws ULjException
    * @throws UtException
    */
    public void createColumn(String column, Attributes attrs)
            throws ULjException, UtException {
        int type = -1;
        int length;
        length = -1;
        int scale = -1;
        String filename_col = null;
        StringBuilder colString = new StringBuilder();
        String domain = attrs.getValue(attrs.getQName(1));
        String isNull = attrs.getValue("null");
        String defaultParam = attrs.getValue("default");
        String defaultValue = attrs.getValue("default_value");

        colString.append('\"').append(column).append('\"').append(' ');
        if (domain.indexOf("integer") == 0) {
            type = 2;
            colString.append("INTEGER");
        } else if (domain.indexOf("unsigned") > -1) {
            if (domain.indexOf("big") > -1) {
                type = 23;
                colString.append("UNSIGNED BIGINT");
            } else if (domain.indexOf("small") > -1 || domain.indexOf("short") > -1) {
                type = 22;
                colString.append("UNSIGNED SMALLINT");
            } else {
                type = 21;
                colString.append("UNSIGNED INT");
            }
        } else if (domain.indexOf("short") == 0
                || domain.equalsIgnoreCase("smallint")) {
            type = 1;
            colString.append("SMALLINT");
        } else if (domain.indexOf("real") > -1) {
            type = 4;
            colString.append("REAL");
        } else if (domain.indexOf("double") > -1) {
            type = 5;
            colString.append("DOUBLE");
        } else if (domain.indexOf("long") > -1) {
            if (domain.indexOf("varchar") > -1) {
                type = 10;
                colString.append("LONG VARCHAR");
            } else if (domain.indexOf("binary") > -1) {
                type = 12;
                colString.append("LONG BINARY");
                // Add STORE AS FILE clause
                filename_col = attrs.getValue("filename_col");
                if (filename_col != null) {
                    type = 17;
                    colString.append(" STORE AS FILE (").append(filename_col);
                    colString.append(')');
                }
            } else {
                // if it gets here fail
                UtException.throwException(-11, domain);
            }
        } else if (domain.indexOf("big") == 0) {
            type = 20;
            colString.append("BIGINT");
        } else if (domain.equals("bit")) {
            type = 24;
            colString.append("BIT");
        } else if (domain.equals("timestamp")) {
            type = 13;
            colString.append("TIMESTAMP");
        } else if (domain.equals("timestamp with time zone")) {
            type = 26;
            colString.append("TIMESTAMP WITH TIME ZONE");
        } else if (domain.indexOf("datetimeoffset") > -1) {
            type = 26;
            colString.append("DATETIMEOFFSET");
        } else if (domain.indexOf("time") > -1) {
            type = 14;
            colString.append("TIME");
        } else if (domain.indexOf("tiny") > -1) {
            type = 19;
            colString.append("TINYINT");
        } else if (domain.indexOf("uuid") > -1
                || domain.equalsIgnoreCase("uniqueidentifier")) {
            type = 29;
            colString.append("UNIQUEIDENTIFIER");
        } else if (domain.indexOf("numeric") > -1) {
            length = findColLength(domain);
            scale = findColScale(domain);
            type = 3;
            colString.append("NUMERIC").append('(').append(length).append(',').append(scale).append(')');
        } else if ((domain.indexOf("char(") > -1)
                || (domain.indexOf("varchar(") > -1)) {

            length = findColLength(domain);
            type = 9;
            colString.append("VARCHAR").append('(').append(length).append(')');
            // Add DEFAULT AUTOFILENAME clause
            String default_autofilename = attrs.getValue("default_autofilename");
            if (default_autofilename != null) {
                colString.append(" DEFAULT AUTOFILENAME( ").append(default_autofilename).append(')');
            }
        } else if (domain.indexOf("binary(") > -1) {
            length = findColLength(domain);
            type = 11;
            colString.append("BINARY").append('(').append(length).append(')');
        } else if (domain.indexOf("st_geometry(") > -1) {
            length = findColSRID(domain);
            type = 16;
            colString.append("ST_GEOMETRY(SRID=").append(length).append(')');
        } else if (domain.indexOf("date") > -1) {
            type = 6;
            colString.append("DATE");
        } else {
            UtException.throwException(-11, domain);
        }

        // check null value
        if (isNull.equals("yes")) {
            colString.append(" NULL");
        } else {
            colString.append(" NOT NULL");
        }

        // check default values
        if (defaultParam != null) {
            if (defaultParam.equals("autoincrement")) {
                colString.append(" DEFAULT AUTOINCREMENT");
            } else if (defaultParam.equals("current_date")) {
                colString.append(" DEFAULT CURRENT DATE");
            } else if (defaultParam.equals("current_time")) {
                colString.append(" DEFAULT CURRENT TIME");
            } else if (defaultParam.equals("current_timestamp")) {
                colString.append(" DEFAULT CURRENT TIMESTAMP");
            } else if (defaultParam.equals("current_utc_timestamp")) {
                colString.append(" DEFAULT CURRENT UTC TIMESTAMP");
            } else if (defaultParam.equals("new_uuid")) {
                colString.append(" DEFAULT NEWID()");
            } else if (defaultParam.equals("global_autoincrement")) {
                colString.append(" DEFAULT GLOBAL AUTOINCREMENT");
            }
        }
        
        if (defaultValue != null) {
        	colString.append(" DEFAULT '").append(defaultValue.replace("'", "''")).append('\'');
        }

        // adding in column string with comma
        columnsBuffer.append(colString).append(',');
        tables.get(tables.size() - 1).addColumn(column, type, length,
                filename_col);
    }

    /**
    * Returns the first parameter of the domain, i.e. the length, or -1 if
    * the domain has no parameters.
    * 
    * @param domain
    * @return
    */
    public int findColLength(String domain) {
        int indexDomainStart = domain.indexOf('(');
        int indexDomainEnd = domain.indexOf(',');
        if (indexDomainEnd == -1) {
            indexDomainEnd = domain.indexOf(')');
        }
        if (indexDomainStart < 0) {
            return -1;
        }
        Integer length = new Integer(domain.substring(indexDomainStart + 1,
                                                      indexDomainEnd));

        return length.intValue();
    }

	/**
	 * Finds the Spatial Reference Id from the st_geometry column.
	 * @param domain
	 * @return
	 */
    public int findColSRID(String domain) {
        int indexSRIDStart = domain.indexOf("(srid=");
        int indexSRIDEnd = domain.indexOf(')');
        if (indexSRIDStart < 0) {
            return -1;
        }
        Integer srid = new Integer(domain.substring(indexSRIDStart + 6,
        		indexSRIDEnd));
        return srid.intValue();
    }

    /**
    * This function assumes that the domain has two parameters, i.e. length and
    * scale
    * 
    * @param domain
    * @return
    */
    public int findColScale(String domain) {
        int indexScaleStart = domain.indexOf(',');
        int indexScaleEnd = domain.indexOf(')');
        Integer scale = new Integer(domain.substring(indexScaleStart + 1,
        		indexScaleEnd));
        return scale.intValue();
    }

    /**
    * Object to hold the table name and its associated Column objects
    */
    private static class Table {
        String tableName;
        ArrayList<Column> columns;
        int row_count;
        short sync_type;
        private int tableID;

        Table(String name, short sync) {
            tableName = name;
            sync_type = sync;
            columns = new ArrayList<Column>();
            row_count = 0;
        }

        Table(String name, int id, short sync) {
            this(name, sync);
            tableID = id;
        }

        void addColumn(String colName, int domain, int length,
                String filename_col) throws UtException {
            columns.add(new Column(colName, domain, length, filename_col));
        }

        void addColumn(String colName, int domain, int length, int filename_colid)
                throws UtException {
            columns.add(new Column(colName, domain, length, filename_colid));
        }

        Column getColumn(int i) {
            return columns.get(i);
        }

        int getColumnByName(String inName) {
            for (int i = columns.size() - 1; i >= 0; --i) {
                if (columns.get(i).getName().equals(inName)) {
                    return i;
                }
            }
            return -1;
        }

        String getName() {
            return tableName;
        }

        int getID() {
            return tableID;
        }

        /**
         * Returns the INSERT parameter number of the column at index i: STORE AS FILE
         * columns are not in the INSERT, so they are not counted.
         */
        int getParameter(int i) {
            int parameter = 0;
            for (int c = 0; c <= i; c++) {
                if (columns.get(c).getType() != 17) {
                    parameter++;
                }
            }
            return parameter;
        }

        int getOrdinal(String column) {
            int ordinal = columns.size();
            while (!column.equalsIgnoreCase(columns.get(--ordinal).colName));
            return (ordinal + 1);
        }

        /**
        * Used to keep a count of how many rows have been inserted for the
		 * verbose option
        */
        void addRow() {
            row_count++;
        }

        int rowCount() {
            return row_count;
        }
        
        short getSyncType() {
            return sync_type;
        }
        
    }

    /**
    * Object to hold the column information for the table
    */
    private static class Column {
        String colName;
        private int domain;
        String filename_col;
        int filename_colid;
        int length;

        Column(String colName, int domain, int length, String filename_col) {
            this.colName = colName;
            this.domain = domain;
            this.filename_col = filename_col;
            this.length = length;
            this.filename_colid = -1;
        }

        Column(String colName, int domain, int length, int filename_colid) {
            this.colName = colName;
            this.domain = domain;
            this.filename_colid = filename_colid;
            this.length = length;
            this.filename_col = null;
        }

        int getType() {
            return domain;
        }

        String getName() {
            return colName;
        }

        String getFilenameCol() {
            return filename_col;
        }

        int getFilenameColid() {
            return filename_colid;
        }
        
        int getLength() {
            return length;
        }
    }
}
