/*
 * Declares the settings an HTTP sync stream reads: host, port and URL suffix, output buffer size,
 * user agent, restart and zlib options, custom headers and HTTP credentials. It also holds shared
 * constants for user-agent prefixes, end-to-end encryption type codes and buffer size bounds.
 */
package com.welredex.ml16.uljsyncstrm;

import java.util.Hashtable;

public interface IStreamHTTPParms {
    // User agent prefixes for the MLClient components.
    public static final String MLC_USER_AGENT_GENERIC = "MLClient/";
    public static final String MLC_USER_AGENT_MLXFER ="MLFileTransfer/";
    public static final String MLC_USER_AGENT_MLLP = "MLLightPoll/";
    public static final String MLC_USER_AGENT_MLMON = "MLMonitor/";
    public static final String MLC_USER_AGENT_DBMLSYNC = "DBMLSync/";
    public static final String MLC_USER_AGENT_ULTRALITE = "UltraLite/";
    public static final String MLC_USER_AGENT_ULTRALITEJ = "UltraLiteJ/";
    public static final String MLC_USER_AGENT_QANYWHERE = "QAnywhere/";
    public static final String MLC_USER_AGENT_QANYWHEREUL = "QAnywhereUL/";
    public static final String MLC_USER_AGENT_QANYWHERESYNC = "QAnywhereSync/";
    public static final String MLC_USER_AGENT_QANYWHEREULSYNC = "QAnywhereULSync/";
    public static final String MLC_USER_AGENT_QANYWHERELSN = "QAnywhereLsn/";
    public static final String MLC_USER_AGENT_QANYWHEREULLSN = "QAnywhereULLsn/";
    public static final String MLC_USER_AGENT_DBLSN = "dblsn/";
    public static final String MLC_USER_AGENT_MLAGENT = "MLAgent/";

    public static final short E2EE_RSA = 0x0000;
    public static final short E2EE_ECC = 0x0001;

    /**
     * The default of 4096 lies inside the 512 to 32768 range that the two bounds below give.
     */
    public static final int DEFAULT_BUFFER_SIZE = 4096;
    public static final int MIN_BUFFER_SIZE = 512;
    public static final int MAX_BUFFER_SIZE = 32768;

    //
    // Public methods
    //

    public int getPort();

    public String getHost();

    public String getURLSuffix();

    public int getOutputBufferSize();

    public String getUserAgent();

    public boolean isRestartable();

    public boolean zlibCompressionEnabled();

    /**
     * Compression window sizes are kept separately for the download and upload directions.
     */
    public int getZlibDownloadWindowSize();

    public int getZlibUploadWindowSize();

    /**
     * Extra headers as a raw Hashtable, so the interface fixes neither key nor value types.
     */
    public Hashtable getCustomHTTPHeaders();

    public String getHTTPUserId();

    public String getHTTPPassword();
}
