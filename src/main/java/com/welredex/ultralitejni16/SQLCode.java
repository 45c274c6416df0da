package com.welredex.ultralitejni16;

/** @hide */
public interface SQLCode {

	/** There were no errors. */
	public final static int SQLE_NOERROR = 0;

	//Error codes
	/** An option value is invalid. */
	public final static int SQLE_INVALID_OPTION_VALUE = -1053;

	/** A connection could not be found. */
	public final static int SQLE_NOT_CONNECTED = -101;
	/** The table was not found in the database. */
	public final static int SQLE_TABLE_NOT_FOUND = -141;
	/** The table is in use by another connection. */
	public final static int SQLE_TABLE_IN_USE = -214;
	/** A lock was not obtained on the table. */
	public final static int SQLE_LOCKED = -210;

	/** No more rows. */
	final static public int SQLE_NOTFOUND = 100;

	/** The file cannot be accessed. */
	public final static int SQLE_CANNOT_ACCESS_FILE = -602;

	/** An invalid descriptor index was passed to the Sqlda. */
	public final static int SQLE_INVALID_DESCRIPTOR_INDEX = -640;

	/** The database file is invalid. */
	public final static int SQLE_FILE_NOT_DB = -1004;

	/** A parse parameter is invalid. */
	public final static int SQLE_INVALID_PARSE_PARAMETER = -95;

	/** The given collation could not be located. */
	public final static int SQLE_UNKNOWN_COLLATION  = -1506;

	/** Insufficient available memory to complete the operation. */
	public final static int SQLE_MEMORY_ERROR = -309;

	/** Insufficient available memory to complete the operation. */
	public final static int SQLE_CLIENT_OUT_OF_MEMORY = -876;

	/** A database error occurred. */
	public final static int SQLE_DATABASE_ERROR = -301;

	/** The DeployedDatabase tool did not properly set up the database. */
	public final static int SQLE_ULTRALITE_DEPLOY_FILE_INVALID = -1625;

	/** The value specified with a database option is incorrect. */
	public final static int SQLE_INVALID_OPTION_SETTING = -201;

	/** An encryption key was not specified. */
	public final static int SQLE_BAD_ENCRYPTION_KEY = -840;

	/** The encryption key is invalid. */
	public final static int SQLE_ENCRYPTION_INITIALIZATION_FAILED = -984;

	/** The given property is unknown. */
	public final static int SQLE_UNKNOWN_PROPERTY = -1498;
	
	/** The given option is not recognized */
	public final static int SQLE_UNRECOGNIZED_OPTION = -1002;
	
	/** One or more parameters were invalid or out of bounds. */
	public final static int SQLE_INVALID_PARAMETER = -735;
	
	/** The SQL statement was incorrectly prepared */
	public final static int SQLE_INVALID_STATEMENT = -130;
	
	/** The supplied dll was not found. */
	public final static int SQLE_COULD_NOT_LOAD_LIBRARY = -620;
	
	public final static int SQLE_DEVICE_ERROR = -305;

	public final static int SQLE_CONNECTION_ALREADY_EXISTS                          = -955;
	
	public final static int SQLE_CANNOT_CHANGE_ML_REMOTE_ID                          = -1118;

    public final static int SQLE_FILE_BAD_DB = -1006;
    public final static int SQLE_FILE_WRONG_VERSION = -1005;
    public final static int SQLE_FILE_IN_USE = -816;
    public final static int SQLE_INCORRECT_VOLUME_ID = -975;

	/** The operation was interrupted. */
	public final static int SQLE_INTERRUPTED = -299;

	/** Insufficient dynamic memory available */
	public static final int SQLE_DYNAMIC_MEMORY_EXHAUSTED = -78;

	/** Illegal or incompatible parameter value. */
	public static final int SQLE_VARIABLE_INVALID = -155;

	/** Incorrect or missing parameter. */
	public final static int SQLE_BAD_PARAM_INDEX = -689;
	
	/** Operation not supported. */
	public static final int SQLE_NOT_IMPLEMENTED = -134;
	
	/** Unknown Userid. */
	public static final int SQLE_UNKNOWN_USERID            = -140;
	
	/** Foreign key 'role_name' not found in table 'creator'.'tablename'. */
	public static final int SQLE_FOREIGN_KEY_NAME_NOT_FOUND = -145;
	
	/** Column used as primary or foreign key in table 'table1'. */
	public final static int SQLE_COLUMN_IN_INDEX = -127;
	
    /** Constraint  referenced in DeploymentPlan does not exist. */
    public final static int SQLE_INVALID_CONSTRAINT_REF 	  = -937;
	
	/** Invalid option name */
	public final static int SQLE_INVALID_OPTION			 = -200;
	
	/** No primary key defined */
	public final static int SQLE_NO_PRIMARY_KEY			 = -118;
	
    /** Attempt to update or drop a non-updateable column. */
    public final static int SQLE_NON_UPDATEABLE_COLUMN	 = -190;
    
	/** No more blob references for this database. */
	public final static int SQLE_TOO_MANY_BLOB_REFS         = -1107;

	/**	Illegal conversion error. */
	public static final int SQLE_CONVERSION_ERROR 		= -157;	
	
	/** The event was not found. */
	public final static int SQLE_EVENT_NOT_FOUND            = -771;
	
	/** The parameter cannot be NULL. */
	public final static int SQLE_PARAMETER_CANNOT_BE_NULL                = -1277;
    
	/** The number of connections has been exhausted by an appication. */
	public final static int SQLE_TOO_MANY_CONNECTIONS = -102;
	
	/** Unknown error. */
	public final static int SQLE_ERROR = -300;

    /** a corrupt page was read; retry */
    public static final int SQLE_CORRUPT_PAGE_READ_RETRY = 143;

    /** the database space is full */
    public static final int SQLE_DBSPACE_FULL = -604;

    /** upload portion of a synchronization failed */
    public static final int SQLE_UPLOAD_FAILED_AT_SERVER = -794;

    /** Authentication Failed */
    public static final int SQLE_MOBILINK_AUTHENTICATION_FAILED = -1497;

	/** Error accessing MobiLink server. */
	public static final int SQLE_MOBILINK_COMMUNICATIONS_ERROR = -1305;
	
	/** Error in assignment. */
	public static final int SQLE_ERROR_IN_ASSIGNMENT = -641;

	/** Connection not found. */
	public static final int SQLE_CONNECTION_NOT_FOUND = -108;

	/** Data type is not allowed. */
	public final static int SQLE_DATATYPE_NOT_ALLOWED = -624;

    /** No more cursor left to open. */
	public static final int SQLE_TOO_MANY_CURSORS = -1230;
    
    /** The database needs to be upgraded, but this action is not allowed with this connection. */
	public static final int SQLE_SCHEMA_UPGRADE_NOT_ALLOWED = -953;

	/** An identifier is too long */
	public final static int SQLE_IDENTIFIER_TOO_LONG = -250;

    /** The identifier is invalid */
    public final static int SQLE_INVALID_SQL_IDENTIFIER = -760;

	/** The operation is not support for the UltraLite database  */
    public final static int SQLE_NOT_SUPPORTED_IN_ULTRALITE = -749;

	/** The cursor is in an invalid state. **/
	public static final int SQLE_CURSOR_INVALID_STATE = -853;

	/** Illegal conversion error. */
	public static final int SQLE_CONVERSION_ERROR_LOAD_TABLE = -162;	
	
	public final static int SQLE_MAX_STRING_LENGTH_EXCEEDED = -1313;
	
	public final static int SQLE_AGGREGATES_NOT_ALLOWED = -150;

	public final static int SQLE_LOAD_TABLE_DATA_FILE_ERROR = -1496;
	public final static int SQLE_SLERR_CREATE_INDEX_UNIQUE = -1453;
	public final static int SQLE_SLERR_NO_XFORM_DEF = -1444;
	public final static int SQLE_SLERR_SRID_UNKNOWN = -1409;
	public final static int SQLE_INVALID_DOWNLOAD_VALUE = -1382;
	public final static int SQLE_TABLE_MUST_SYNCHRONIZE_IN_PUB = -1328;
	public final static int SQLE_SCRIPT_MISSING_DELIMITER = -1315;
	public final static int SQLE_EVENT_PARAMETER_NOT_FOUND = -1267;
	public final static int SQLE_EVENT_NOTIFICATION_QUEUE_TIMEOUT = -1266;
	public final static int SQLE_EVENT_OBJECT_ALREADY_EXISTS = -1265;
	public final static int SQLE_INVALID_EVENT_OBJECT_NAME = -1264;
	public final static int SQLE_EVENT_NOTIFICATION_QUEUE_NOT_FOUND = -1263;
	public final static int SQLE_SYNC_PROFILE_INVALID = -1224;
	public final static int SQLE_SYNC_PROFILE_ALREADY_EXISTS = -1223;
	public final static int SQLE_SYNC_PROFILE_NOT_FOUND = -1217;
	public final static int SQLE_USER_ALREADY_EXISTS = -1198;
	public final static int SQLE_CORRUPT_ULTRALITE_DATABASE = -1186;
	public final static int SQLE_CORRUPT_ULTRALITE_INDEX = -1185;
	public final static int SQLE_MIRROR_FILE_MISMATCH = -1138;
	public final static int SQLE_MAX_ROW_SIZE_EXCEEDED = -1132;
	public final static int SQLE_ROW_EXCEEDS_PAGE_SIZE = -1117;
	public final static int SQLE_SYNC_INFO_REQUIRED = -1111;
	public final static int SQLE_SYNC_NOT_REENTRANT = -1110;
	public final static int SQLE_KEYLESS_ENCRYPTION = -1109;
	public final static int SQLE_TOO_MANY_PUBLICATIONS = -1106;
	public final static int SQLE_TOO_MANY_USERS = -1104;
	public final static int SQLE_PARTIAL_DOWNLOAD_NOT_FOUND = -1103;
	public final static int SQLE_DOWNLOAD_RESTART_FAILED = -1102;
	public final static int SQLE_COLUMN_NOT_INDEXED = -1101;
	public final static int SQLE_COLUMN_NOT_STREAMABLE = -1100;
	public final static int SQLE_FEATURE_NOT_ENABLED = -1092;
	public final static int SQLE_DEVICE_IO_FAILED = -974;
	public final static int SQLE_DECOMPRESSION_ERROR = -960;
	public final static int SQLE_COMPRESSION_ERROR = -959;
	public final static int SQLE_SYNC_INFO_INVALID = -956;
	public final static int SQLE_ULTRALITE_DATABASE_NOT_FOUND = -954;
	public final static int SQLE_SYNC_STATUS_UNKNOWN = -952;
	public final static int SQLE_UNABLE_TO_START_DATABASE_VER_NEWER = -934;
	public final static int SQLE_CONSTRAINT_NOT_FOUND = -929;
	public final static int SQLE_ULTRALITE_OBJ_CLOSED = -908;
	public final static int SQLE_TOO_MANY_RESULT_SETS = -873;
	public final static int SQLE_INVALID_DISTINCT_AGGREGATE = -863;
	public final static int SQLE_MULTIPLE_AGGREGATE_COLUMNS = -861;
	public final static int SQLE_SERVER_SYNCHRONIZATION_ERROR = -857;
	public final static int SQLE_DECRYPT_ERROR = -851;
	public final static int SQLE_DOWNLOAD_CONFLICT = -839;
	public final static int SQLE_ALIAS_NOT_YET_DEFINED = -831;
	public final static int SQLE_ALIAS_NOT_UNIQUE = -830;
	public final static int SQLE_TABLE_ALREADY_INCLUDED = -822;
	public final static int SQLE_TOO_MANY_TEMP_TABLES = -817;
	public final static int SQLE_NON_UPDATEABLE_CURSOR = -813;
	public final static int SQLE_NO_MATCHING_SELECT_ITEM = -812;
	public final static int SQLE_RESOURCE_GOVERNOR_EXCEEDED = -685;
	public final static int SQLE_DUPLICATE_CURSOR_NAME = -683;
	public final static int SQLE_AMBIGUOUS_INDEX_NAME = -678;
	public final static int SQLE_DROP_DATABASE_FAILED = -651;
	public final static int SQLE_INVALID_INDEX_TYPE = -650;
	public final static int SQLE_DATABASE_NOT_CREATED = -645;
	public final static int SQLE_PAGE_SIZE_INVALID = -644;
	public final static int SQLE_INVALID_DESCRIPTOR_NAME = -642;
	public final static int SQLE_STRING_RIGHT_TRUNCATION = -638;
	public final static int SQLE_DIV_ZERO_ERROR = -628;
	public final static int SQLE_COULD_NOT_FIND_FUNCTION = -621;
	public final static int SQLE_TABLE_HAS_PUBLICATIONS = -281;
	public final static int SQLE_PUBLICATION_NOT_FOUND = -280;
	public final static int SQLE_DUPLICATE_FOREIGN_KEY = -251;
	public final static int SQLE_ROW_UPDATED_SINCE_READ = -208;
	public final static int SQLE_WRONG_NUM_OF_INSERT_COLS = -207;
	public final static int SQLE_ONLY_ONE_TABLE = -199;
	public final static int SQLE_PRIMARY_KEY_VALUE_REF = -198;
	public final static int SQLE_NO_CURRENT_ROW = -197;
	public final static int SQLE_INDEX_NOT_UNIQUE = -196;
	public final static int SQLE_COLUMN_CANNOT_BE_NULL = -195;
	public final static int SQLE_INVALID_FOREIGN_KEY = -194;
	public final static int SQLE_PRIMARY_KEY_NOT_UNIQUE = -193;
	public final static int SQLE_CURSOROP_NOT_ALLOWED = -187;
	public final static int SQLE_SUBQUERY_RESULT_NOT_UNIQUE = -186;
	public final static int SQLE_INDEX_NOT_FOUND = -183;
	public final static int SQLE_NO_INDICATOR = -181;
	public final static int SQLE_CURSOR_NOT_OPEN = -180;
	public final static int SQLE_CURSOR_ALREADY_OPEN = -172;
	public final static int SQLE_CURSOR_NOT_DECLARED = -170;
	public final static int SQLE_NO_COLUMN_NAME = -163;
	public final static int SQLE_OVERFLOW_ERROR = -158;
	public final static int SQLE_EXPRESSION_ERROR = -156;
	public final static int SQLE_WRONG_PARAMETER_COUNT = -154;
	public final static int SQLE_INVALID_UNION = -153;
	public final static int SQLE_INVALID_ORDER = -152;
	public final static int SQLE_SUBQUERY_SELECT_LIST = -151;
	public final static int SQLE_INVALID_GROUP_SELECT = -149;
	public final static int SQLE_UNKNOWN_FUNC = -148;
	public final static int SQLE_COLUMN_AMBIGUOUS = -144;
	public final static int SQLE_COLUMN_NOT_FOUND = -143;
	public final static int SQLE_STATEMENT_ERROR = -132;
	public final static int SQLE_SYNTAX_ERROR = -131;
	public final static int SQLE_PRIMARY_KEY_TWICE = -126;
	public final static int SQLE_PERMISSION_DENIED = -121;
	public final static int SQLE_INVALID_FOREIGN_KEY_DEF = -113;
	public final static int SQLE_EXISTING_PRIMARY_KEY = -112;
	public final static int SQLE_INDEX_NAME_NOT_UNIQUE = -111;
	public final static int SQLE_NAME_NOT_UNIQUE = -110;
	public final static int SQLE_CANNOT_OPEN_LOG = -106;
	public final static int SQLE_UNABLE_TO_CONNECT = -105;
	public final static int SQLE_INVALID_LOGON = -103;
	public final static int SQLE_ENGINE_NOT_RUNNING = -100;
	public final static int SQLE_ENGINE_ALREADY_RUNNING = -96;
	public final static int SQLE_DATABASE_NAME_REQUIRED = -87;
	public final static int SQLE_UNABLE_TO_START_DATABASE = -82;
	public final static int SQLE_START_STOP_DATABASE_DENIED = -75;

	// Warning codes
	public final static int SQLE_TRUNCATED = 101;
	public final static int SQLE_CANNOT_EXECUTE_STMT = 111;
	public final static int SQLE_ROW_DROPPED_DURING_SCHEMA_UPGRADE = 130;
	public final static int SQLE_ROW_DELETED_TO_MAINTAIN_REFERENTIAL_INTEGRITY = 137;
	public final static int SQLE_PUBLICATION_PREDICATE_IGNORED = 138;
	public final static int SQLE_DUPLICATE_OPTION = 139;
	public final static int SQLE_MIRROR_FILE_REQUIRES_CHECKSUMS = 144;
	public final static int SQLE_DUPLICATE_ROW_FOUND_IN_DOWNLOAD = 145;
	public final static int SQLE_EVENT_NOTIFICATION_QUEUE_FULL = 146;
	public final static int SQLE_EVENT_NOTIFICATIONS_LOST = 147;
	public final static int SQLE_EVENT_NOTIFICATION_QUEUE_NOT_FOUND_WARN = 148;
	public final static int SQLE_NO_TABLES_TO_SYNCHRONIZE = 150;
	public final static int SQLE_DATABASE_RECOVERED = 151;
  
}
