package com.welredex.ultralitej16.implementation;

import com.welredex.ultralitej16.Connection;
import com.welredex.ultralitej16.PreparedStatement;
import com.welredex.ultralitej16.ResultSet;
import com.welredex.ultralitej16.SyncParms;
import com.welredex.ultralitej16.ULjException;
import com.welredex.ultralitej16.support.UtOptionListParser;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Contains utility methods for managing synchronization profiles.
 *
 * <P>Note: profiles may hold password information.
 *
 */
public class JrSyncProfile
{

    // Table Fields
    private static final String SYNC_TYPE = "ulsync";
    private static final String ENCODING = "UTF-8";

    // SQL
    private static final String SELECT_SQL = "SELECT long_setting from sysuldata " + "WHERE name = ? AND type = '" + SYNC_TYPE + "'";
    private static final String INSERT_SQL = "INSERT INTO sysuldata ( name, type, long_setting ) " + "VALUES (?, '" + SYNC_TYPE + "', ?)";
    private static final String UPDATE_SQL = "UPDATE sysuldata set long_setting = ? " + "WHERE name = ? AND type = '" + SYNC_TYPE + "'";
    private static final String DELETE_SQL = "DELETE FROM sysuldata WHERE name = ? AND type = '" + SYNC_TYPE + "'";


    /**
     * Add a sync profile.
     *
     * @param name name of the profile to add
     * @param options sync options in par-file style
     *
     * @exception ULjException Thrown if a profile with the same name already exists,
     * the options are invalid, or there is an error.
     *
     */
    public static void addSyncProfile(Connection connection, String name, String options) throws ULjException
    {
        checkSemantics(name, options);
        PreparedStatement pstmt = connection.prepareStatement(INSERT_SQL);

        pstmt.set(1, name);
        writeStringValue(pstmt, 2, options);

        try
        {
            pstmt.execute();
        }
        catch (ULjException pe)
        {
            // duplicate-name errors are reported as "profile already exists"
            if (pe.getErrorCode() == -193 ||
                    pe.getErrorCode() == -196)
            {
                JrException.throwException(-1223, name);
            }
            else
                throw pe;
        }
        finally
        {
            pstmt.close();
        }
        connection.commit();
    }

    /**
     * Alter an existing synchronization profile by replacing existing options with 
     * the given options.
     *
     * @param name name of profile
     * @param options new sync options in par-file style
     *
     * @exception ULjException
     *
     */
    public static void alterSyncProfileReplace(Connection connection, String name, String options) throws ULjException
    {
        // ensure valid semantics
        checkSemantics(name, options);

        // replace
        PreparedStatement pstmt = connection.prepareStatement(UPDATE_SQL);

        try
        {
            pstmt.set(2, name);
            writeStringValue(pstmt, 1, options);

            pstmt.execute();
            if (pstmt.getUpdateCount() == 0)
                JrException.throwException(-1217, name);
        }
        finally
        {
            pstmt.close();
        }
        connection.commit();
    }

    /**
     * Delete the named profile.
     *
     * @param name the name of the profile to be dropped
     * @param ignoreIfNotFound if <code>false</code>, a ULjException will be thrown if the
     * named profile does not exist.
     *
     * @exception ULjException
     *
     */
    public static void dropSyncProfile(Connection connection, String name, boolean ignoreIfNotFound) throws ULjException
    {
        PreparedStatement pstmt = connection.prepareStatement(DELETE_SQL);
        try
        {
            pstmt.set(1, name);
            pstmt.execute();

            if (pstmt.getUpdateCount() == 0 && !ignoreIfNotFound)
                JrException.throwException(-1217, name);
        }
        finally
        {
            pstmt.close();
        }
        connection.commit();
    }

    /**
     * Merge the provided options into an existing synchronization profile.
     *
     * @param name the name of the profile to alter
     * @param options sync options in par-file style
     *
     * @exception ULjException
     *
     */
    public static void alterSyncProfileMerge(Connection connection, String name, String options) throws ULjException
    {
        // start with defaults
        JrSyncParms parms = new JrSyncParms();

        // read existing profile
        PreparedStatement pstmt = connection.prepareStatement(SELECT_SQL);

        String existing;
        try
        {
            pstmt.set(1, name);
            ResultSet rs = pstmt.executeQuery();
            if (!rs.next())
                JrException.throwException(-1217, name);

            existing = readStringValue(rs, 1);
        }
        finally
        {
            pstmt.close();
        }

        // build SyncParms from existing profile and new options
        parms = buildSyncParms(existing, parms, name);
        parms = buildSyncParms(options, parms, name);

        // replace entire string
        options = parms.toString();
        pstmt = connection.prepareStatement(UPDATE_SQL);
        try
        {
            pstmt.set(2, name);
            writeStringValue(pstmt, 1, options);

            pstmt.execute();
        }
        finally
        {
            pstmt.close();
        }
        connection.commit();
    }

    // parses the options into a scratch SyncParms, which:
    // - verifies legal attribute names are used
    // - verifies values of legal attributes are appropriate

    private static void checkSemantics(String name, String options) throws ULjException
    {
        buildSyncParms(options, new JrSyncParms(), name);
    }

    /**
     * Get a <code>SyncParms</code> object for a synchronization profile given the
     * <code>Connection</code> for the database containing a profile and the name of the profile.
     *
     * @param connection connection containing the profile
     * @param profileName the name of the profile, may be <code>null</code>
     * @param additionalOptions additional options to use, in par-file format, may be <code>null</code>
     * @return the synchronization parameters
     *
     * @exception ULjException
     *
     */
    public static SyncParms getSyncParms(Connection connection, String profileName, String additionalOptions) throws ULjException
    {
        // start with defaults
        JrSyncParms parms = new JrSyncParms(connection.getSyncObserver());

        // read existing profile
        if (profileName != null)
        {
            PreparedStatement pstmt = connection.prepareStatement(SELECT_SQL);
            try
            {
                String existing;
                pstmt.set(1, profileName);
                ResultSet rs = pstmt.executeQuery();
                if (!rs.next())
                    JrException.throwException(-1217, profileName);

                existing = readStringValue(rs, 1);

                // build SyncParms from existing profile
                parms = buildSyncParms(existing, parms, profileName);
            }
            finally
            {
                pstmt.close();
            }
        }

        // update with additional options
        if (additionalOptions != null)
            parms = buildSyncParms(additionalOptions, parms, profileName);

        return parms;
    }

    // parse a boolean string.
    static boolean strToBoolean(String value)
    {
        return (value.equalsIgnoreCase("Yes") ||
                value.equalsIgnoreCase("Y") ||
                value.equalsIgnoreCase("1") ||
                value.equalsIgnoreCase("true") ||
                value.equalsIgnoreCase("On"));
    }

    // stringify a boolean option.
    static void appendBooleanOption(StringBuffer buff, String parmName, boolean value)
    {
        if (value)
        {
            buff.append(parmName);
            buff.append('=');
            buff.append(value);
            buff.append(';');
        }
    }

    // stringify a string option, quoting it when needed.
    static void appendStringOption(StringBuffer buff, String parmName, String value)
    {
        if (value != null)
        {
            buff.append(parmName);
            buff.append('=');
            boolean needQuote = false;
            char delimiter = 0;
            int length = value.length();
            for (int i = 0; i < length; i++)
            {
                if (" ;(".indexOf(value.charAt(i)) != -1)
                {
                    needQuote = true;
                    if (value.indexOf('"') != -1)
                    {
                        delimiter = '\'';
                    }
                    else
                    {
                        delimiter = '"';
                    }
                    break;
                }
            }
            if (!needQuote && length > 0 && value.charAt(0) == '\'')
            {
                delimiter = '"';
                needQuote = true;
            }
            if (!needQuote && length > 0 && value.charAt(0) == '"')
            {
                delimiter = '\'';
                needQuote = true;
            }
            if (needQuote)
            {
                buff.append(delimiter);
                buff.append(value);
                buff.append(delimiter);
            }
            else
            {
                buff.append(value);
            }
            buff.append(';');
        }
    }

    // stringify an int option.
    static void appendIntOption(StringBuffer buff, String parmName, int value)
    {
        buff.append(parmName);
        buff.append('=');
        buff.append(value);
        buff.append(';');
    }

    // builds a SyncParms attribute from a string
    //
    private static JrSyncParms buildSyncParms(String stringform, JrSyncParms parms, String profileName) throws ULjException
    {
        UtOptionListParser parser = new UtOptionListParser(stringform);
        int nRet = parser.parseNextNameValuePair();
        // 0: pair parsed, 2: end of list
        while (nRet == 0)
        {
            String name = parser.getName();
            String value = parser.getValue();
            parms.addParm(name, value, profileName);
            nRet = parser.parseNextNameValuePair();
        }

        if (nRet != 2)
        {
            JrException.throwException(-95, parser.getErrorToken());
        }
        return parms;
    }

    // utility method to write a UTF-8 string as a binary stream.
    private static void writeStringValue(PreparedStatement pstmt, int index, String value) throws ULjException
    {
        OutputStream os = pstmt.getBlobOutputStream(index);
        try
        {
            byte[] bytes = value.getBytes(ENCODING);
            os.write(bytes);
            os.close();
        }
        catch (IOException e)
        {
            JrException.throwIOException(-974, e);
        }
    }

    // utility method to read UTF-8 string from a binary stream.
    private static String readStringValue(ResultSet rs, int index) throws ULjException
    {
        byte bytes[] = rs.getBytes(index);
        String value = null;
        try
        {
            value = new String(bytes, ENCODING);
        }
        catch (UnsupportedEncodingException e)
        {
        }

        return value;
    }
}
