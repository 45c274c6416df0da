/*
 * Holds the string keys for usage, information and progress messages. Each value equals its
 * constant's name, so it can be passed to UtMsgs.getMessage to look up text in the message bundle.
 */
package com.welredex.ultralitej16.support;

public interface UtHelpMsgs {
    /**
     * getMessage fills {0} and {1} in the looked-up text with its two parameters. If a key is
     * missing from the bundle, ResourceBundle.getString throws, getMessage catches that and
     * returns null. A renamed value therefore needs its bundle key renamed too.
     */
    public static final String USAGE_ULJLOAD = "USAGE_ULJLOAD";
    public static final String USAGE_ULJUNLOAD = "USAGE_ULJUNLOAD";
    public static final String USAGE_ULJINFO = "USAGE_ULJINFO";
    public static final String USAGE_LOADCLI = "USAGE_LOADCLI";
    public static final String USAGE_UNLOADCLI = "USAGE_UNLOADCLI";
    public static final String USAGE_OPTHEAD = "USAGE_OPTHEAD";

    /**
     * These per-argument usage keys are USAGE_ARG_ plus a suffix. The suffix is part of the bundle
     * key and must match it exactly.
     */
    public static final String USAGE_ARG_A = "USAGE_ARG_A";
    public static final String USAGE_ARG_B = "USAGE_ARG_B";
    public static final String USAGE_ARG_C = "USAGE_ARG_C";
    public static final String USAGE_ARG_D = "USAGE_ARG_D";
    public static final String USAGE_ARG_E = "USAGE_ARG_E";
    public static final String USAGE_ARG_EK = "USAGE_ARG_EK";
    public static final String USAGE_ARG_F = "USAGE_ARG_F";
    public static final String USAGE_ARG_F_LOAD = "USAGE_ARG_F_LOAD";
    public static final String USAGE_ARG_I = "USAGE_ARG_I";
    public static final String USAGE_ARG_N = "USAGE_ARG_N";
    public static final String USAGE_ARG_P = "USAGE_ARG_P";
    public static final String USAGE_ARG_Q = "USAGE_ARG_Q";
    public static final String USAGE_ARG_T = "USAGE_ARG_T";
    public static final String USAGE_ARG_V = "USAGE_ARG_V";
    public static final String USAGE_ARG_Y = "USAGE_ARG_Y";
    public static final String USAGE_ARG_Z = "USAGE_ARG_Z";

    /**
     * Keys for lines of database information. Like every key here, they are resolved only when
     * looked up, so a typo shows up as a null message rather than a compile error.
     */
    public static final String INFO_DBNAME = "INFO_DBNAME";
    public static final String INFO_FILENAME = "INFO_FILENAME";
    public static final String INFO_DBID = "INFO_DBID";
    public static final String INFO_PGSIZE = "INFO_PGSIZE";
    public static final String INFO_ROWSFORUL = "INFO_ROWSFORUL";
    public static final String INFO_DATE_FORMAT = "INFO_DATE_FORMAT";
    public static final String INFO_DATE_ORDER = "INFO_DATE_ORDER";
    public static final String INFO_NEAREST_CENTURY = "INFO_NEAREST_CENTURY";
    public static final String INFO_PRECISION = "INFO_PRECISION";
    public static final String INFO_SCALE = "INFO_SCALE";
    public static final String INFO_TIME_FORMAT = "INFO_TIME_FORMAT";
    public static final String INFO_TIMESTAMP_FORMAT = "INFO_TIMESTAMP_FORMAT";
    public static final String INFO_TIMESTAMP_INCREMENT = "INFO_TIMESTAMP_INCREMENT";
    public static final String INFO_NUM_TABLES = "INFO_NUM_TABLES";
    public static final String INFO_NUM_COLUMNS = "INFO_NUM_COLUMNS";
    public static final String INFO_NUM_PUBLICATIONS = "INFO_NUM_PUBLICATIONS";
    public static final String INFO_NUM_TABLESFORUL = "INFO_NUM_TABLESFORUL";
    public static final String INFO_NUM_NOSYNC_TABLES = "INFO_NUM_NOSYNC_TABLES";
    public static final String INFO_NUM_PRIME_KEYS = "INFO_NUM_PRIME_KEYS";
    public static final String INFO_NUM_FOREIGN_KEYS = "INFO_NUM_FOREIGN_KEYS";
    public static final String INFO_NUM_INDEXES = "INFO_NUM_INDEXES";
    public static final String INFO_LAST_DOWNLOAD = "INFO_LAST_DOWNLOAD";
    public static final String INFO_UPLOAD_OK = "INFO_UPLOAD_OK";
    public static final String INFO_TIMESTAMP_WITH_TIME_ZONE_FORMAT = "INFO_TIMESTAMP_WITH_TIME_ZONE_FORMAT";

    /**
     * Progress keys for the unload steps. The bundle is searched by the value string, so two
     * constants with the same value would share one text.
     */
    public static final String VERB_UNLOAD     = "VERB_UNLOAD";
    public static final String VERB_UNLOADSCHEMA     = "VERB_UNLOADSCHEMA";
    public static final String VERB_UNLOADTABLE     = "VERB_UNLOADTABLE";
    public static final String VERB_UNLOADXTAB     = "VERB_UNLOADXTAB";
    public static final String VERB_UNLOADDATA     = "VERB_UNLOADDATA";
    public static final String VERB_UNLOADROWS     = "VERB_UNLOADROWS";
    public static final String VERB_DONEUNLOAD     = "VERB_DONEUNLOAD";
    
    /**
     * Load-side progress keys, matching the unload group above with VERB_LOAD in place of
     * VERB_UNLOAD.
     */
    public static final String VERB_LOAD     = "VERB_LOAD";
    public static final String VERB_LOADSCHEMA     = "VERB_LOADSCHEMA";
    public static final String VERB_LOADTABLE     = "VERB_LOADTABLE";
    public static final String VERB_LOADXTAB     = "VERB_LOADXTAB";
    public static final String VERB_LOADDATA     = "VERB_LOADDATA";
    public static final String VERB_LOADROWS     = "VERB_LOADROWS";
    public static final String VERB_DONELOAD     = "VERB_DONELOAD";
    
}
