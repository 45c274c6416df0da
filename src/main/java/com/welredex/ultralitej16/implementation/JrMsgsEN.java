/*
 * Builds the English error-message table: two parallel arrays, one holding numeric SQL codes and
 * the other the message templates for those codes. The arrays are created at a fixed size of 110,
 * handed to the static fields of JrMsgs, and then filled entry by entry so that index k in one
 * array always matches index k in the other. The templates carry positional placeholders such as
 * %1 and %2, which are left in place here. Entries run in ascending numeric order of code, from
 * -1453 up to 111.
 */
package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.SQLCode;

/**
 * Holds no state of its own; its only member is the static loader, and everything it builds ends
 * up in JrMsgs.
 */
public final class JrMsgsEN implements SQLCode {
    
    /**
     * Package-private and static, so it is called from inside this package and never on an
     * instance. Each call allocates fresh arrays and replaces whatever JrMsgs held before. The
     * message count is fixed by the literal 110 in the allocation and by the number of assignments
     * below, and the two must agree.
     */
    static void loadErrMsgs() throws JrException
    {
        String[] messages = null;
        int[] codes = null;
        // Shared cursor into both arrays, starting at 0. It advances only on the message store, so
        // each code and its message land at the same index.
        int i = 0;

        try {
            // 110 equals the number of code/message pairs written below, so the last pair fills
            // index 109 exactly. Adding a pair without raising both sizes would throw
            // ArrayIndexOutOfBoundsException on the 111th store; removing one would leave a
            // trailing slot with a null message and a code of 0.
            messages = new String[110];
            codes    = new int[110];
        } catch( OutOfMemoryError situation ) {
            JrException.outOfMemory();
        }
        
        // The arrays are installed by reference before any entry is written. JrMsgs therefore
        // holds the very objects that the stores below fill in, not copies of them.
        JrMsgs._msgs = messages;
        JrMsgs._codes = codes;

        // Each entry is two statements: the code is stored at index i, then the message is stored
        // at the same i and i is post-incremented. Trace: codes[0] = -1453, messages[0] gets the
        // spatial-column text, i becomes 1. Swapping the two statements would shift every code one
        // slot away from its message.
        codes[i] = -1453;
        // %1 is a positional placeholder left unreplaced here; it is numbered from 1, and
        // templates with two values use %1 then %2 in reading order.
        messages[i++] = "Spatial column '%1' cannot be included in a primary key or unique index";
        codes[i] = -1444;
        messages[i++] = "Transform from SRID %1 to %2 not supported.";
        codes[i] = -1409;
        messages[i++] = "Unknown spatial reference system (%1)";
        codes[i] = -1382;
        messages[i++] = "Download failed due to an invalid or unsupported row value";
        codes[i] = -1281;
        messages[i++] = "Another connection has the row in '%1' locked";
        codes[i] = -1280;
        messages[i++] = "Underflow when converting '%1'";
        codes[i] = -1279;
        messages[i++] = "Operation '%1' failed for reason: '%2'";
        codes[i] = -1277;
        messages[i++] = "Parameter '%1' cannot be null";
        codes[i] = -1276;
        messages[i++] = "Configuration cannot not be modified while in use";
        codes[i] = -1275;
        messages[i++] = "Invalid domain '%1'";
        codes[i] = -1274;
        messages[i++] = "Index '%1' has no columns";
        codes[i] = -1273;
        messages[i++] = "Table '%1' has no columns";
        codes[i] = -1272;
        messages[i++] = "Synchronization is already in progress";
        codes[i] = -1271;
        messages[i++] = "Synchronization download failed to complete";
        // From here the codes jump to -1226. The list does not cover a contiguous range, so a code
        // that falls in a gap has no entry in this table.
        codes[i] = -1226;
        messages[i++] = "Foreign key columns do not match the primary key or a uniqueness constraint in \"%1\"";
        codes[i] = -1224;
        messages[i++] = "Synchronization profile '%1' has invalid parameter '%2'";
        codes[i] = -1223;
        messages[i++] = "Synchronization profile '%1' already exists";
        codes[i] = -1217;
        messages[i++] = "Synchronization profile '%1' not found";
        codes[i] = -1143;
        messages[i++] = "Encryption has not been enabled.";
        // Codes must stay in ascending order as entries are added. Here -1132 sits between -1143
        // and -1109, and a new code belongs in the same sorted position.
        codes[i] = -1132;
        messages[i++] = "Maximum row size for table '%1' would be exceeded";
        codes[i] = -1109;
        messages[i++] = "Unable to perform requested operation since this database uses keyless encryption";
        codes[i] = -1106;
        messages[i++] = "Too many publications specified for operation";
        codes[i] = -1100;
        messages[i++] = "The operation failed because column '%1''s type does not support streaming";
        codes[i] = -1050;
        messages[i++] = "Cannot return NULL result as requested data type";
        codes[i] = -1006;
        messages[i++] = "Unable to start specified database: '%1' is not a valid database file";
        codes[i] = -1005;
        messages[i++] = "Unable to start specified database: '%1' was created by a different version of the software";
        codes[i] = -984;
        messages[i++] = "Could not initialize the encryption DLL: '%1'";
        codes[i] = -974;
        messages[i++] = "File I/O failed for '%1'";
        codes[i] = -956;
        messages[i++] = "Information for synchronization is incomplete or invalid, check '%1'";
        codes[i] = -954;
        messages[i++] = "The database '%1' was not found";
        codes[i] = -952;
        messages[i++] = "The status of the last synchronization upload is unknown";
        codes[i] = -937;
        messages[i++] = "Invalid reference to or operation on constraint '%1'";
        codes[i] = -908;
        messages[i++] = "Invalid operation on a closed object";
        codes[i] = -895;
        messages[i++] = "Encryption error: %1";
        codes[i] = -876;
        messages[i++] = "Client out of memory";
        codes[i] = -873;
        messages[i++] = "%1 returned multiple result sets";
        codes[i] = -863;
        messages[i++] = "Grouped query contains more than one distinct aggregate function";
        codes[i] = -862;
        messages[i++] = "The aggregate expression '%1' must appear in either the SELECT list or a HAVING clause subquery";
        codes[i] = -861;
        messages[i++] = "Aggregated expression '%1' contains multiple columns of which one or more are outer references";
        codes[i] = -857;
        messages[i++] = "Synchronization failed due to an error on the server: %1";
        codes[i] = -840;
        messages[i++] = "Incorrect or missing encryption key";
        codes[i] = -839;
        messages[i++] = "Download failed because of conflicts with existing rows on table '%1' (row: %2)";
        codes[i] = -831;
        messages[i++] = "Definition for alias '%1' must appear before its first reference";
        codes[i] = -830;
        messages[i++] = "Alias '%1' is not unique";
        codes[i] = -822;
        messages[i++] = "Table '%1' is already included";
        codes[i] = -816;
        messages[i++] = "Specified database file already in use";
        codes[i] = -812;
        messages[i++] = "The SELECT list for the derived table '%1' has no expression to match '%2'";
        codes[i] = -794;
        messages[i++] = "Synchronization server failed to commit the upload";
        codes[i] = -755;
        messages[i++] = "You cannot synchronize or upgrade with uncommitted transactions";
        codes[i] = -735;
        messages[i++] = "Invalid parameter";
        codes[i] = -710;
        messages[i++] = "Invalid comparison";
        codes[i] = -685;
        messages[i++] = "Resource governor for '%1' exceeded";
        codes[i] = -678;
        messages[i++] = "Index name '%1' is ambiguous";
        codes[i] = -664;
        messages[i++] = "Database is active";
        codes[i] = -650;
        messages[i++] = "Index type specification of '%1' is invalid";
        codes[i] = -644;
        messages[i++] = "Invalid database page size";
        codes[i] = -628;
        messages[i++] = "Division by zero";
        codes[i] = -604;
        messages[i++] = "A dbspace has reached its maximum file size";
        codes[i] = -602;
        messages[i++] = "Cannot access file '%1' -- %2";
        // A general run-time template whose single placeholder carries the detail text, unlike
        // most entries, which name one object.
        codes[i] = -300;
        messages[i++] = "Run time SQL error -- %1";
        codes[i] = -299;
        messages[i++] = "Statement interrupted by user";
        codes[i] = -281;
        messages[i++] = "Table '%1' has publications";
        codes[i] = -280;
        messages[i++] = "Publication '%1' not found";
        codes[i] = -251;
        messages[i++] = "Foreign key '%1' for table '%2' duplicates an existing foreign key";
        codes[i] = -250;
        messages[i++] = "Identifier '%1' too long";
        codes[i] = -214;
        messages[i++] = "Table in use";
        codes[i] = -211;
        messages[i++] = "Not allowed while '%1' is using the database";
        // This template holds two placeholders, a user and a table, in that order, so whoever
        // fills it must supply the values in the same sequence.
        codes[i] = -210;
        messages[i++] = "User '%1' has the row in '%2' locked";
        codes[i] = -207;
        messages[i++] = "Wrong number of values for INSERT";
        codes[i] = -201;
        messages[i++] = "Invalid setting for option '%1'";
        codes[i] = -200;
        messages[i++] = "Invalid option '%1' -- no PUBLIC setting exists";
        codes[i] = -197;
        messages[i++] = "No current row of cursor";
        codes[i] = -196;
        messages[i++] = "Index '%1' for table '%2' would not be unique";
        codes[i] = -195;
        messages[i++] = "Column '%1' in table '%2' cannot be NULL";
        // The primary-key template quotes both the table name and the offending key value, so %2
        // carries the key value as text.
        codes[i] = -193;
        messages[i++] = "Primary key for table '%1' is not unique: Primary key value ('%2')";
        codes[i] = -186;
        messages[i++] = "Subquery cannot return more than one row";
        codes[i] = -183;
        messages[i++] = "Cannot find index named '%1'";
        codes[i] = -163;
        messages[i++] = "Derived table '%1' has no name for column %2";
        codes[i] = -159;
        messages[i++] = "Invalid column number";
        codes[i] = -158;
        messages[i++] = "Value %1 out of range for destination";
        codes[i] = -157;
        messages[i++] = "Cannot convert %1 to a %2";
        codes[i] = -156;
        messages[i++] = "Invalid expression near '%1'";
        codes[i] = -155;
        messages[i++] = "Invalid host variable";
        codes[i] = -154;
        messages[i++] = "Wrong number of parameters to function '%1'";
        codes[i] = -153;
        messages[i++] = "Select lists in UNION, INTERSECT, or EXCEPT do not match in length";
        codes[i] = -152;
        messages[i++] = "Invalid ORDER BY specification";
        codes[i] = -151;
        messages[i++] = "Subquery allowed only one SELECT list item";
        codes[i] = -150;
        messages[i++] = "Invalid use of an aggregate function";
        codes[i] = -149;
        messages[i++] = "Function or column reference to '%1' must also appear in a GROUP BY";
        codes[i] = -148;
        messages[i++] = "Unknown function '%1'";
        codes[i] = -145;
        messages[i++] = "Foreign key name '%1' not found";
        codes[i] = -144;
        messages[i++] = "Column '%1' found in more than one table or it is used more than once in the SELECT list -- it needs a correlation name";
        codes[i] = -143;
        messages[i++] = "Column '%1' not found";
        codes[i] = -141;
        messages[i++] = "Table '%1' not found";
        codes[i] = -134;
        messages[i++] = "Feature '%1' not implemented";
        // Here %2 follows %1 unquoted and outside the quoted part, so the second value is appended
        // as plain trailing text.
        codes[i] = -131;
        messages[i++] = "Syntax error near '%1' %2";
        codes[i] = -127;
        messages[i++] = "Cannot alter a column in an index";
        codes[i] = -121;
        messages[i++] = "Permission denied: %1";
        codes[i] = -118;
        messages[i++] = "Table '%1' has no primary key";
        codes[i] = -113;
        messages[i++] = "Column '%1' in foreign key has a different definition than primary key";
        codes[i] = -112;
        messages[i++] = "Table already has a primary key";
        codes[i] = -110;
        messages[i++] = "Item '%1' already exists";
        codes[i] = -105;
        messages[i++] = "Database cannot be started -- %1";
        codes[i] = -103;
        messages[i++] = "Invalid user ID or password";
        codes[i] = -102;
        messages[i++] = "Database server connection limit exceeded";
        // The last negative code; every entry above is negative and ordered from most negative to
        // least.
        codes[i] = -95;
        messages[i++] = "Parse error: %1";
        codes[i] = -85;
        messages[i++] = "Communication error";
        codes[i] = -84;
        messages[i++] = "Specified database is invalid";
        codes[i] = -72;
        messages[i++] = "No database file specified";
        // 111 is the only positive code in the table, so it sorts after all the negative ones and
        // closes the list at index 109.
        codes[i] = 111;
        // After this store i equals 110, which matches the array length, so every slot of both
        // arrays has been written.
        messages[i++] = "Statement cannot be executed";
    }
}
