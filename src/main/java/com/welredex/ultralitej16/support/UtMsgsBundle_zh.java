/*
 * Supplies the table of localized messages for the UltraLite utility tools as a
 * ListResourceBundle; under ResourceBundle naming rules it is the bundle picked for the zh locale,
 * and the base class calls getContents to build its key-to-text lookup. Each row is a key and its
 * text. Error rows are keyed by constants inherited from UtErrorCodes, and the other rows use
 * literal keys grouped by prefix: USAGE_ for command-line help, INFO_ for labelled database
 * properties and VERB_ for progress lines. Callers fill in the {0} and {1} placeholders; in the
 * error rows, {0} sits in brackets after a fixed prefix and {1} carries the detail. The help texts
 * lay themselves out with embedded \n and \t, and the doubled quotes in INFO_FILENAME come out as
 * single quote characters when passed through MessageFormat.
 */
package com.welredex.ultralitej16.support;

import java.util.ListResourceBundle;

/**
 * This class contains localized strings for the UltraLite utility tools (uljload, uljunload and uljinfo).
 * 
 * 
 */
public final class UtMsgsBundle_zh extends ListResourceBundle implements UtErrorCodes, UtHelpMsgs {

	 //~ Methods 

    /**
     * Look up method for the localized strings.
     * 
     * @return the localized strings
     */
    @Override
    public Object[][] getContents() {
        // Returns the shared static array itself rather than a copy, so every caller sees the same
        // rows; ListResourceBundle reads it when it first builds its lookup, which means a new
        // message only needs a new row in _contents and no change here.
        return _contents;
    }

    //~ Static fields/initializers 

    /** The localized strings. */
    static final Object[][] _contents =
    {
    { ERR_OUT_OF_MEMORY,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u5185\u5B58\u4E0D\u8DB3" },

    { ERR_ILLEGAL_SWITCH,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u627E\u5230\u975E\u6CD5\u7684\u5F00\u5173: {1}" },

    { ERR_NO_VALUE_FOR_SWITCH,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u5F00\u5173\u6CA1\u6709\u503C:  {1}" },

    { ERR_UNEXPECTED_SWITCH_VALUE,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u610F\u5916\u503C\u7528\u4E8E\u5F00\u5173:  {1}" },

    { ERR_VALUE_REQUIRED,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u5F00\u5173\u5FC5\u9700\u503C:  {1}" },

    { ERR_REQUIRED_SWITCH_MISSING,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u7F3A\u5C11\u5FC5\u9700\u7684\u5F00\u5173:  {1}" },

    { ERR_MISSING_OUTPUT_FILE,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u7F3A\u5C11\u8F93\u51FA\u6587\u4EF6" },

    { ERR_CONFLICTING_SWITCHES,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u51B2\u7A81\u5F00\u5173:  {1}" },

    { ERR_ILLEGAL_VALUE,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u627E\u5230\u975E\u6CD5\u503C:  {1}" },

    { ERR_FILE_ALREADY_EXISTS,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u5C06\u8986\u76D6 \"{1}\"" },

    { ERR_TYPE_NOT_FOUND,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u7C7B\u578B \"{1}\" \u4E0D\u5B58\u5728" },

    { ERR_INPUT_FILE_NOT_FOUND,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u8F93\u5165\u6587\u4EF6 \"{1}\" \u4E0D\u5B58\u5728" },

    { ERR_MISSING_INPUT_FILE,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u7F3A\u5C11\u8F93\u5165\u6587\u4EF6" },

    { ERR_GENERATED_FILENAME_TOO_LONG,
        "UltraLiteJ \u9519\u8BEF [{0}]: \u4E3A blobfile \u5217\u751F\u6210\u7684\u6587\u4EF6\u540D\u592A\u957F\uFF0C\u8BF7\u5C1D\u8BD5\u6269\u5927\u6587\u4EF6\u540D\u5217\u7684\u957F\u5EA6" },

    { "USAGE_ULJLOAD", "SQL Anywhere UltraLiteJ \u6570\u636E\u5E93\u88C5\u8F7D\u5B9E\u7528\u7A0B\u5E8F" },

    { "USAGE_ULJUNLOAD", "SQL Anywhere UltraLiteJ \u6570\u636E\u5E93\u5378\u8F7D\u5B9E\u7528\u7A0B\u5E8F" },

    { "USAGE_ULJINFO", "SQL Anywhere UltraLiteJ \u6570\u636E\u5E93\u4FE1\u606F\u5B9E\u7528\u7A0B\u5E8F" },

    { "USAGE_LOADCLI",
        "\u7528\u6CD5: uljload [\u9009\u9879] <XML \u6587\u4EF6>\n\t\u4ECE <XML \u6587\u4EF6> \u521B\u5EFA\u6570\u636E\uFF0C\u5E76\u88C5\u8F7D\u5230\u65B0 UltraLiteJ \u6570\u636E\u5E93\u4E2D\u3002" },

    { "USAGE_UNLOADCLI",
        "\u7528\u6CD5: uljunload [\u9009\u9879] <XML \u6587\u4EF6>\n\t\u5C06 UltraLiteJ \u6570\u636E\u5E93\u5378\u8F7D\u5230 <XML \u6587\u4EF6>\u3002" },

    { "USAGE_OPTHEAD", "\u9009\u9879:" },

    { "USAGE_ARG_A", "\t-a\t\u6DFB\u52A0\u81F3\u73B0\u6709\u6570\u636E\u5E93\u3002" },

    { "USAGE_ARG_B",
        "\t-b <\u6700\u5927 blob \u5927\u5C0F>\n\t\t\u8F93\u51FA\u5230 XML \u7684 blob/char \u6570\u636E\u7684\u6700\u5927\u5927\u5C0F\u3002" },

    { "USAGE_ARG_C", "\t-c <\u6587\u4EF6> \u6570\u636E\u5E93\u6587\u4EF6\u3002" },

    { "USAGE_ARG_D", "\t-d\t\u4EC5\u6570\u636E -- \u5FFD\u7565\u6A21\u5F0F\u3002" },

    { "USAGE_ARG_E", "\t-e \u8868,...\n\t\t\u6392\u9664\u5217\u8868\u4E2D\u6307\u660E\u7684\u8868\u7684\u6570\u636E\u3002" },

    { "USAGE_ARG_EK", "\t-ek <\u5BC6\u94A5> \u52A0\u5BC6\u5BC6\u94A5\u3002" },

    { "USAGE_ARG_F", "\t-f <\u76EE\u5F55>\n\t\t\u7528\u4E8E\u5B58\u50A8\u5927\u4E8E <\u6700\u5927 blob \u5927\u5C0F> \u7684\u5217\u7684\u76EE\u5F55\u3002" },

    { "USAGE_ARG_F_LOAD", "\t-f <\u76EE\u5F55>\n\t\t\u88C5\u8F7D .File \u8DEF\u5F84\u7684\u76EE\u5F55\u3002" },

    { "USAGE_ARG_I", "\t-i\t\u4E3A\u4E0A\u8F7D\u540C\u6B65\u63D2\u5165\u884C\u3002" },

    { "USAGE_ARG_N", "\t-n\t\u4EC5\u6A21\u5F0F -- \u5FFD\u7565\u6570\u636E\u3002" },

    { "USAGE_ARG_P", "\t-p\t\u7528\u4E8E\u8FDE\u63A5\u5230\u6570\u636E\u5E93\u7684\u53E3\u4EE4\u3002" },

    { "USAGE_ARG_Q", "\t-q\t\u5B89\u9759:\u4E0D\u8F93\u51FA\u6D88\u606F\u3002" },

    { "USAGE_ARG_T", "\t-t \u8868,...\n\t\t\u53EA\u8F93\u51FA\u5217\u8868\u4E2D\u6307\u660E\u7684\u8868\u7684\u6570\u636E\u3002" },

    { "USAGE_ARG_V", "\t-v\t\u8BE6\u7EC6\u6D88\u606F\u3002" },

    { "USAGE_ARG_Y", "\t-y\t\u5982\u679C\u6587\u4EF6\u5DF2\u5B58\u5728\u5219\u8FDB\u884C\u8986\u76D6\u3002" },

    { "USAGE_ARG_Z", "\t-z <\u9875\u9762\u5927\u5C0F>\n\t\t\u521B\u5EFA\u6570\u636E\u5E93\u6240\u4F7F\u7528\u7684\u9875\u9762\u5927\u5C0F\u3002" },

    { "INFO_DBNAME", "\u6570\u636E\u5E93\u540D:  {0}" },

    { "INFO_FILENAME", "\u78C1\u76D8\u6587\u4EF6:  ''{0}''" },

    { "INFO_DBID", "\u6570\u636E\u5E93 ID:  {0}" },

    { "INFO_PGSIZE", "\u9875\u9762\u5927\u5C0F:  {0}" },

    { "INFO_ROWSFORUL", "\u4E0B\u4E00\u6B21\u4E0A\u8F7D {0} \u884C" },

    { "INFO_DATE_FORMAT", "\u65E5\u671F\u683C\u5F0F:  {0}" },

    { "INFO_DATE_ORDER", "\u65E5\u671F\u987A\u5E8F:  {0}" },

    { "INFO_NEAREST_CENTURY", "\u6700\u63A5\u8FD1\u7684\u4E16\u7EAA\u503C:  {0}" },

    { "INFO_PRECISION", "\u6570\u5B57\u7CBE\u5EA6:  {0}" },

    { "INFO_SCALE", "\u6570\u5B57\u7684\u5C0F\u6570\u4F4D\u6570:  {0}" },

    { "INFO_TIME_FORMAT", "\u65F6\u95F4\u683C\u5F0F:  {0}" },

    { "INFO_TIMESTAMP_FORMAT", "\u65F6\u95F4\u6233\u683C\u5F0F:  {0}" },

    { "INFO_TIMESTAMP_INCREMENT", "\u65F6\u95F4\u6233\u589E\u91CF:  {0}" },

    { "INFO_NUM_TABLES", "\u8868\u7684\u6570\u76EE:  {0}" },

    { "INFO_NUM_COLUMNS", "\u5217\u6570:  {0}" },

    { "INFO_NUM_PUBLICATIONS", "\u53D1\u5E03\u6570\u91CF:  {0}" },

    { "INFO_NUM_TABLESFORUL", "\u53D1\u5E03\u7684\u8868\u7684\u6570\u91CF: {0}" },

    { "INFO_NUM_NOSYNC_TABLES", "\u59CB\u7EC8\u4E0D\u540C\u6B65\u8868\u7684\u6570\u91CF:  {0}" },

    { "INFO_NUM_PRIME_KEYS", "\u4E3B\u952E\u6570\u91CF:  {0}" },

    { "INFO_NUM_FOREIGN_KEYS", "\u5916\u952E\u6570\u91CF:  {0}" },

    { "INFO_NUM_INDEXES", "\u7D22\u5F15\u6570\u91CF:  {0}" },

    { "INFO_LAST_DOWNLOAD", "\u4E0A\u6B21\u4E0B\u8F7D\u53D1\u751F\u5728 {0}" },

    { "INFO_UPLOAD_OK", "\u4E0A\u8F7D\u6210\u529F:  {0}" },

    { "INFO_TIMESTAMP_WITH_TIME_ZONE_FORMAT", "\u5E26\u65F6\u533A\u7684\u65F6\u95F4\u6233\u683C\u5F0F:  {0}" },

    { "VERB_LOAD", "\u6B63\u5728\u88C5\u8F7D UltraLite J \u6570\u636E\u5E93\u3002" },

    { "VERB_LOADSCHEMA", "\u6B63\u5728\u88C5\u8F7D\u6A21\u5F0F\u3002" },

    { "VERB_LOADTABLE", "\u6B63\u5728\u521B\u5EFA\u8868 \"{0}\"\u3002" },

    { "VERB_LOADXTAB", "\u5DF2\u521B\u5EFA {0} \u4E2A\u8868\u3002" },

    { "VERB_LOADDATA", "\u6B63\u5728\u4E3A\u8868 \"{0}\" \u88C5\u8F7D\u6570\u636E\u3002" },

    { "VERB_LOADROWS", "\u5DF2\u6210\u529F\u5C06 {0} \u884C\u88C5\u8F7D\u5230\u8868 \"{1}\"\u3002" },

    { "VERB_DONELOAD", "\u88C5\u8F7D\u5DF2\u5B8C\u6210\u3002" },

    { "VERB_UNLOAD", "\u6B63\u5728\u5378\u8F7D UltraLite J \u6570\u636E\u5E93\u3002" },

    { "VERB_UNLOADSCHEMA", "\u6B63\u5728\u5378\u8F7D\u6A21\u5F0F\u3002" },

    { "VERB_UNLOADTABLE", "\u6B63\u5728\u4FDD\u5B58\u8868 \"{0}\"\u3002" },

    { "VERB_UNLOADXTAB", "\u5DF2\u4FDD\u5B58 {0} \u4E2A\u8868\u3002" },

    { "VERB_UNLOADDATA", "\u6B63\u5728\u5378\u8F7D\u8868 \"{0}\" \u7684\u6570\u636E\u3002" },

    { "VERB_UNLOADROWS", "\u5DF2\u6210\u529F\u5C06 {0} \u884C\u5378\u8F7D\u5230\u8868 \"{1}\" \u4E2D\u3002" },

    { "VERB_DONEUNLOAD", "\u5378\u8F7D\u5DF2\u5B8C\u6210\u3002" }, };
}
