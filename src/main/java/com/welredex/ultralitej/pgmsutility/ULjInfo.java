/*
 * Opens a database from command-line switches and prints its properties to standard output. main
 * builds a configuration for the required c database name, with an optional password and
 * encryption key, and connects. It then prints identity and page values, database options through
 * getOptions and schema counts through getSchemaInfo. With the a switch, getAnalysis adds
 * per-table cache estimates and a scan of some large-value columns. Messages go through printMsg
 * by key, errors of either exception type are printed, and the connection is released in finally.
 */
package com.welredex.ultralitej.pgmsutility;

import com.welredex.ultralitej16.ConfigPersistent;
import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.DatabaseInfo;
import com.welredex.ultralitej16.DatabaseManager;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.support.ULjuParameters;
import com.welredex.ultralitej16.support.UtException;
import com.welredex.ultralitej16.support.UtMsgs;

import java.util.Date;

/**
 * 
 *  Provides database information and analyzes an Ultralite database and prints out the information to a console window.
 *
 */
public class ULjInfo
{
	/**
	 * Output order is fixed: banner first, then help and exit when ? is present, or else
	 * connection, summary, options, schema counts and the optional analysis. isSwitchDefined
	 * results of zero or more are treated as present.
	 */
	public static void main(String args[])
	 {
		UtMsgs.correctSTDIOStreamEncoding();

		Connection conn = null;
		try
		{
			// Process arguments, check values
			//
			ULjuParameters parms = new ULjuParameters(args);
			System.out.println(UtMsgs.getText("USAGE_ULJINFO")); // banner

			if ( parms.isSwitchDefined("?")>= 0 )
			{
				getUsageText(); // explains commands
				return;
			}
            // connect to the database
            String strDBName = parms.getRequiredValue("c");
			// Index loading is set lazy before connecting; password and key are applied only when
			// their switches appear, and getRequiredValue then demands a value.
			ConfigPersistent cp =DatabaseManager.createConfigurationFile(strDBName);
			cp.setLazyLoadIndexes(true);

			if (parms.isSwitchDefined("p")>= 0)
			{
				String strPassword = parms.getRequiredValue("p");
				cp.setPassword(strPassword);
			}
			if ( parms.isSwitchDefined("ek")>= 0 )
			{
				cp.enableAesDBEncryption();
				String dbkey =	parms.getRequiredValue("ek");
				cp.setDatabaseKey(dbkey);
			}
            conn = DatabaseManager.connect(cp);

            //--------------------------------------------
            //Print the results
            //--------------------------------------------

			DatabaseInfo	dbInfo = conn.getDatabaseInfo();

            //Options
            String uuid = null;
            // A failure reading global_database_id is not fatal; the id prints as the text null
            // and the report continues.
            try
            {
            	uuid = String.valueOf(conn.getOption("global_database_id"));
            } catch (ULjException e)
            {
            	uuid = "null";
            }
            String dbName = cp.getDatabaseName();
            int pgSize = dbInfo.getPageSize();
            int rowsForUL = dbInfo.getNumberRowsToUpload();


            printMsg("INFO_DBNAME",String.valueOf(dbName));
			printMsg("INFO_FILENAME",String.valueOf(strDBName));
			printMsg("INFO_DBID",String.valueOf(uuid));
			printMsg("INFO_PGSIZE",String.valueOf(pgSize));
			printMsg("INFO_ROWSFORUL",String.valueOf(rowsForUL));


 	  	    //Options
			getOptions(conn);
            
			//Schema Info
			getSchemaInfo(conn);

			//Analyze DB
			if ( parms.isSwitchDefined("a")>= 0 )
				getAnalysis(conn, pgSize);

		}
		catch( ULjException ex)
		{
			System.out.println(ex.getMessage());
		}
		catch(UtException ex)
		{
			System.out.println(ex.getMessage());
		}
		finally
		{
			// Runs on every exit path, including the early help return, where conn is still null
			// and nothing is released.
			if (conn != null)
			{
				try
				{
					conn.release();
				}
				catch (ULjException ex)
				{
					System.out.println(ex.getMessage());
				}
			}
		}
	}

	/**
	 * Reads nine options by name and prints each under its own key; String.valueOf prints a null
	 * value as null. A failing getOption propagates to main and skips the rest of the report.
	 */
	private static void getOptions(Connection conn)
	throws ULjException
	{

		String date_format = conn.getOption("date_format");
		String date_order = conn.getOption("date_order");
		String nearest_century = conn.getOption("nearest_century");
		String precision = conn.getOption("precision");
		String time_format = conn.getOption("time_format");
		String timestamp_format = conn.getOption("timestamp_format");
		String timestamp_with_time_zone_format = conn.getOption("timestamp_with_time_zone_format");
		String timestamp_increment = conn.getOption("timestamp_increment");
		String scale = conn.getOption("scale");
		
		printMsg("INFO_DATE_FORMAT",String.valueOf(date_format));
		printMsg("INFO_DATE_ORDER",String.valueOf(date_order));
		printMsg("INFO_NEAREST_CENTURY",String.valueOf(nearest_century));
		printMsg("INFO_PRECISION",String.valueOf(precision));
		printMsg("INFO_SCALE",String.valueOf(scale));
		printMsg("INFO_TIME_FORMAT",String.valueOf(time_format));
		printMsg("INFO_TIMESTAMP_FORMAT",String.valueOf(timestamp_format));
		printMsg("INFO_TIMESTAMP_WITH_TIME_ZONE_FORMAT",String.valueOf(timestamp_with_time_zone_format));
		printMsg("INFO_TIMESTAMP_INCREMENT",String.valueOf(timestamp_increment));


	}

	/**
	 * Each count query reads one row and closes its statement, and all results print together at
	 * the end, so a failure in any query prints none of them.
	 */
	private static void getSchemaInfo(Connection conn)
	throws ULjException
	{
		int num_tables = 0;
        int num_columns = 0;
        int num_publications = -1;
        int num_nosync_tables = 0;
        int num_prime_keys = 0;
        int num_foreign_keys = 0;
        int num_indices = 0;
        int num_tables_upload = 0;
        boolean uploadOK = false;
        Date lastDownload = new Date(0);

		// Per the inline comments, flag bit 32768 marks system tables and bit 16384 no-sync
		// tables; the publication, article and foreign key counts are not filtered by these flags.
		PreparedStatement ps1 = conn.prepareStatement(
				"SELECT count(*) from systable where table_flags & 32768 = 0"); // nonsystem tables
        ResultSet rs1 = ps1.executeQuery();
        rs1.next();
        num_tables = rs1.getInt(1);
        ps1.close();

        PreparedStatement ps2 = conn.prepareStatement(
				"SELECT count(*) from systable where table_flags & 16384 <> 0 AND table_flags & 32768 = 0"); // no-sync tables
        ResultSet rs2 = ps2.executeQuery();
        rs2.next();
        num_nosync_tables = rs2.getInt(1);
        ps2.close();

        PreparedStatement ps3 = conn.prepareStatement(
				"SELECT count(*) from syscolumn AS C JOIN systable AS T ON C.table_id = T.table_id where T.table_flags & 32768 = 0"); // columns of nonsystem tables
        ResultSet rs3 = ps3.executeQuery();
        rs3.next();
        num_columns = rs3.getInt(1);
        ps3.close();

        PreparedStatement ps5 = conn.prepareStatement(
				"SELECT TOP 1 * from syspublications ORDER BY download_timestamp DESC"); // obtain latest publication
        ResultSet rs5 = ps5.executeQuery();

        rs5.next();
        // The date is the third column of the publication with the latest download_timestamp;
        // uploadOK is true only when its fourth and fifth columns are equal.
        lastDownload = rs5.getDate(3);

        int c1 = rs5.getInt(4);
        int c2 = rs5.getInt(5);
        if(c1 == c2)
        	uploadOK = true;

        ps5.close();

        PreparedStatement ps6 = conn.prepareStatement(
				"SELECT count(*) from syspublications");
        ResultSet rs6 = ps6.executeQuery();
        rs6.next();
        // The count starts at -1, so the printed number is one less than the row count: 3 rows in
        // syspublications print 2.
        num_publications = num_publications + rs6.getInt(1);
        ps6.close();

        PreparedStatement ps7 = conn.prepareStatement(
        		"SELECT count( DISTINCT table_id ) from sysarticles");
        ResultSet rs7 = ps7.executeQuery();
        rs7.next();
        num_tables_upload = rs7.getInt(1);
        ps7.close();

        // Indexes with flag bit 8 set count as primary keys and the rest as plain indexes, so each
        // non-system index lands in exactly one total.
        PreparedStatement ps8 = conn.prepareStatement(
        		"SELECT count(*) from sysindex AS I JOIN systable AS T on I.table_id = T.table_id where I.index_flags & 8 != 0 AND T.table_flags & 32768 = 0");
        ResultSet rs8 = ps8.executeQuery();
        rs8.next();
        num_prime_keys = rs8.getInt(1);
        ps8.close();

        PreparedStatement ps9 = conn.prepareStatement(
        		"SELECT count(*) from sysindex AS I JOIN systable AS T on I.table_id = T.table_id where I.index_flags & 8 = 0 AND T.table_flags & 32768 = 0");
        ResultSet rs9 = ps9.executeQuery();
        rs9.next();
        num_indices = rs9.getInt(1);
        ps9.close();


        PreparedStatement ps10 = conn.prepareStatement(
        		"SELECT count(*) from sysforeignkey");
        ResultSet rs10 = ps10.executeQuery();
        rs10.next();
        num_foreign_keys = rs10.getInt(1);
        ps10.close();
        
        printMsg("INFO_NUM_TABLES",String.valueOf(num_tables));
        printMsg("INFO_NUM_COLUMNS",String.valueOf(num_columns));
        printMsg("INFO_NUM_PUBLICATIONS",String.valueOf(num_publications));
        printMsg("INFO_NUM_TABLESFORUL",String.valueOf(num_tables_upload));
        printMsg("INFO_NUM_NOSYNC_TABLES",String.valueOf(num_nosync_tables));
        printMsg("INFO_NUM_PRIME_KEYS",String.valueOf(num_prime_keys));
        printMsg("INFO_NUM_FOREIGN_KEYS",String.valueOf(num_foreign_keys));
        printMsg("INFO_NUM_INDEXES",String.valueOf(num_indices));
        printMsg("INFO_LAST_DOWNLOAD",lastDownload.toString());
        printMsg("INFO_UPLOAD_OK",String.valueOf(uploadOK));

	}

    /**
     * Estimates cache sizes from per-table row and index counts, then reports NULL, empty and
     * short values for columns whose column_domain is 10 or 12. Table and column names are placed
     * in double quotes in each generated query.
     */
    private static void getAnalysis(Connection conn, int pageSize)
	throws ULjException
	{
    	int max_tip = 0;
    	// Entries per index page; a page size of 4096 gives (4096 - 8) / 4 = 1022.
    	int rows_per_ipage = (pageSize - 8) / 4;
    	int tip_size;
    	
    	System.out.println("\n" +
    			"Note: Cache recommendations are for synchronizing an empty version of this\n" +
    			"database to this current state (current number of rows as currently\n" +
    			"distributed into the tables).  Performance testing is required to select the\n" +
    			"appropriate setting.  Large cache values may cause more garbage collection and thus reduce performance.\n");

        //--------------------------------------------
    	//Main Index Analysis
		//--------------------------------------------
        PreparedStatement ps10 = conn.prepareStatement(
        		"SELECT T.table_name, count(*) from systable T JOIN sysindex I ON T.table_id = I.table_id where table_flags & 16384 = 0 AND table_flags & 32768 = 0 GROUP BY T.table_name");
        ResultSet rs10 = ps10.executeQuery();
        // The join keeps only tables without the 32768 and 16384 flags that have at least one
        // index, with each row carrying that table's index count.
        while(rs10.next()) {
        	int num_indices = rs10.getInt(2);

        	PreparedStatement ps11 = conn.prepareStatement(
        			"SELECT count(*) FROM \"" + rs10.getString(1) + "\"");
        	ResultSet rs11 = ps11.executeQuery();
        	if( rs11.next() ) {
        		int count_rows =  rs11.getInt(1);
        		ps11.close();

        		// Example with page size 4096, 10000 rows and 3 indexes: 40000 / 1022 = 39, / 5 =
        		// 7, + 1 = 8, times 2 = 16, + 1 = 17; adding floor(log2 10000) = 13 gives tip =
        		// 30.
        		tip_size = ((count_rows*4) / rows_per_ipage / 5 + 1) * (num_indices-1) + 1;
        		// The log term is skipped for an empty table, since Math.log(0) is negative
        		// infinity.
        		if( count_rows > 0 )
        			tip_size += (int)(Math.log(count_rows)/Math.log(2));
        		System.out.println("Table \"" + rs10.getString(1) + "\" has " + num_indices + " indexes, " + count_rows + " rows, tip=" + tip_size);
        		if( tip_size > max_tip )
        			max_tip = tip_size;
        	}
        }
        ps10.close();
        

        // The minimum is always 20 pages; with 4096-byte pages that is 81920 bytes, shown as 80k.
        System.out.println("\nMinimum recommended cache size: " + formatSize(pageSize*20));
                
        // Nothing is suggested when no table was measured. Otherwise the suggestion is 50 pages
        // once max_tip reaches 100, or else max_tip / 2 pages; for example, tip 30 at 4096 gives
        // 61440, shown as 60k.
        if(max_tip > 0) {
        	if(max_tip >= 100) {
        		System.out.println("Suggested cache size for sync: " + formatSize(pageSize*50) + "\n");
        	} else {
        		System.out.println("Suggested cache size for sync: " + formatSize(pageSize*max_tip/2) + "\n");
        	}
        
        }
        

		
		//--------------------------------------------
        //BLOB Analysis...
		//--------------------------------------------
        System.out.println("Blob and Clob Analysis");

		// For each column, the first sum counts NULLs, the second zero-length values and the third
		// values of at most 256 bytes, which includes the zero-length ones.
		PreparedStatement ps1 = conn.prepareStatement(
				"SELECT T.table_name, C.column_name from systable T JOIN syscolumn C ON T.table_id = C.table_id where table_flags & 32768 = 0 AND (column_domain = 10 OR column_domain = 12)");
        ResultSet rs1 = ps1.executeQuery();
        while(rs1.next()) {
        	String col_name = rs1.getString(2);

        	PreparedStatement ps2 = conn.prepareStatement(
        		"SELECT " +
        			"SUM( IFNULL( \"" + col_name + "\", 1, 0 ) ), " +
        			"SUM( IFNULL( \"" + col_name + "\", 0, IF BYTE_LENGTH( \"" + 
               			col_name + "\" ) = 0 THEN 1 ELSE 0 ENDIF ) ), " +
         			"SUM( IFNULL( \"" + col_name + "\", 0, IF BYTE_LENGTH( \"" + 
        			col_name + "\" ) <= 256 THEN 1 ELSE 0 ENDIF ) ) " +
        		"FROM \"" + rs1.getString(1) + "\"");
        	ResultSet rs2 = ps2.executeQuery();
        	if( rs2.next() ) {
        		// SUM over no rows yields NULL, so columns in empty tables print nothing.
        		if( !rs2.isNull(1) ) {
        			System.out.println("Col \"" + rs1.getString(1) + "\".\"" + col_name + "\" has " + rs2.getInt(1) +
        					" NULLs, " + rs2.getInt(2) + " blanks, " + rs2.getInt(3) +
        					" short strings (<=256)");
        		}
        	}
        	ps2.close();
        }
        ps1.close();

	}	


    /**
     * Adds a k suffix only for whole multiples of 1024 at or above 1024: 81920 gives 80k, while
     * 1536 and 512 stay plain byte counts.
     */
    private static String formatSize(int i) {
    	String s;
    	if(i < 1024 || (i %  1024 != 0)) {
    		s = Integer.toString(i);
    		
    	}
    	else
    		s = Integer.toString(i/1024)+"k";

    	return(s);
    }
	
    private static void getUsageText()
	throws UtException
	{
    	System.out.println(UtMsgs.getText("USAGE_OPTHEAD"));
        System.out.println(UtMsgs.getText("USAGE_ARG_C"));
      	System.out.println(UtMsgs.getText("USAGE_ARG_EK"));
      	System.out.println(UtMsgs.getText("USAGE_ARG_P"));
   	System.out.println(UtMsgs.getText("USAGE_ARG_V"));

	}
    

	/**
	 * Looks up the message for strMsgID with strItem filled in and prints it on its own line.
	 */
	private static void printMsg(String strMsgID, String strItem)
	{
		String strMsg = UtMsgs.getMessage(strMsgID, strItem, null);
		System.out.println(strMsg);
	}
	
	
}
