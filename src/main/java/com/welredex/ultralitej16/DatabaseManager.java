package com.welredex.ultralitej16;

import com.welredex.ultralitej16.implementation.DbMgr;
import com.welredex.ultralitej16.implementation.JrConfigFile;
import com.welredex.ultralitej16.implementation.JrConfigNonPersistent;
import com.welredex.ultralitej16.implementation.JrFileTransfer;
import com.welredex.ultralitej16.implementation.JrMsgs;

import java.io.InputStream;

/**
 * Database manager class is responsible for creating, managing and
 * connecting to a database.  All functions are static.
 */

public class DatabaseManager {

	public static Connection createDatabase(Configuration config)
			throws ULjException {

		return DbMgr.CreateDatabase(config);
	}


	public static Connection connect(Configuration config)
			throws ULjException {
		return DbMgr.Connect(config);
	}

	public static ConfigNonPersistent createConfigurationNonPersistent(
			String databaseName) throws ULjException {
		return new JrConfigNonPersistent(databaseName);
	}

	public static ConfigFile createConfigurationFile(String databaseName)
			throws ULjException {
		return new JrConfigFile(databaseName);
	}

	public static void release() throws ULjException {
		DbMgr.Release();
	}
	
	/** Sets the language that messages, in particular error messages, are
	 * displayed in. Unknown or null languages fall back to the default.
	 * @param language a two character language name e.g. "EN", "DE", "FR".
	 */
	public static void setErrorLanguage(String language){
		if(language == null) {
			JrMsgs.setLanguage(0);
		}
		else if(language.equalsIgnoreCase("DE")) {
			JrMsgs.setLanguage(3);
		}
		else if(language.equalsIgnoreCase("FR")) {
			JrMsgs.setLanguage(2);
		}
		else if(language.equalsIgnoreCase("JA")) {
			JrMsgs.setLanguage(4);
		}
		else if(language.equalsIgnoreCase("ZH")) {
			JrMsgs.setLanguage(5);
		}
		else if(language.equalsIgnoreCase("EN")) {
			JrMsgs.setLanguage(1);
		}
		else {
			JrMsgs.setLanguage(0);
		}

	}

	/**
	 * Creates a FileTransfer object for use in file transfer to and from the 
	 * MobiLink server. 
	 * 
	 * <p>
	 *  FileTransfer objects are used for blob file transfer, both upload and 
	 *  download. The properties given here can be subsequently changed (via
	 *  the set methods).
	 *  </p> 
	 * <p>
	 * Call the <b>uploadFile()</b> and <b>downloadFile()</b>
	 * functions to start the file transfer.
	 * </p>
	 * 
	 * @param serverFileName	the name of the file on the server.
	 * @param streamType		the stream: 0 for HTTP, 1 for HTTPS.
	 * @param userName			the user name to authenticate with.
	 * @param version			the script version.
	 */
	public static FileTransfer createFileTransfer(String serverFileName, 
								   int    streamType, 
								   String userName,
								   String version)
								   throws ULjException {
		return new JrFileTransfer(serverFileName, 
							      streamType,
							      userName,
							      version);
	}

	public static void importDatabaseFile(InputStream stream, final String password, final EncryptionControl encryptionControl)
			throws ULjException{
		DbMgr.importDatabaseFile(stream, password, encryptionControl);
	}

}
