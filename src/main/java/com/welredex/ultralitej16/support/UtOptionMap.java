package com.welredex.ultralitej16.support;

/**
 * Option names.
 * 
 * 
 */
public class UtOptionMap {

	 //~ Static fields/initializers 

    /** UL database option for date format. */
    public static final String ULOPT_DATE_FORMAT = "dateformat"; //$NON-NLS-1$

    /** UL database option for date order. */
    public static final String ULOPT_DATE_ORDER = "dateorder"; //$NON-NLS-1$

    /** UL Hash System Limit option for MaxHashSize. */
    public static final String ULOPT_MAX_HASH_SIZE = "max_hash_size"; //$NON-NLS-1$

    /** UL database option for nearest century. */
    public static final String ULOPT_NEAREST_CENT = "nearestcentury"; //$NON-NLS-1$

    /** UL database option for decimal(n) precision. */
    public static final String ULOPT_PRECISION = "precision"; //$NON-NLS-1$

    /** UL database option for decimal(n,m) scale. */
    public static final String ULOPT_SCALE = "scale"; //$NON-NLS-1$

    /** UL database option for time format. */
    public static final String ULOPT_TIME_FORMAT = "timeformat"; //$NON-NLS-1$

    /** UL database option for timestamp format. */
    public static final String ULOPT_TIMESTAMP_FORMAT = "timestampformat"; //$NON-NLS-1$

	/** UL database option for timestamp_with_time_zone format */
	public static final String ULOPT_TIMESTAMP_WITH_TIME_ZONE_FORMAT = "timestampwithtimezoneformat";

    /** UL database option for timestamp increment. */
    public static final String ULOPT_TIMESTAMP_INCREMENT = "timestampincrement"; //$NON-NLS-1$

    /** UltraLiteJ database option for date format. */
    public static final int OPT_DATE_FORMAT = 0;

    /** UltraLiteJ database option for date order. */
    public static final int OPT_DATE_ORDER = 1;

    /** UltraLiteJ database option for nearest century. */
    public static final int OPT_NEAREST_CENT = 2;

    /** UltraLiteJ database option for decimal(n) precision. */
    public static final int OPT_PRECISION = 3;

    /** UltraLiteJ database option for decimal(n,m) scale. */
    public static final int OPT_SCALE = 4;

    /** UltraLiteJ database option for time format. */
    public static final int OPT_TIME_FORMAT = 5;

    /** UltraLiteJ database option for timestamp format. */
    public static final int OPT_TIMESTAMP_FORMAT = 6;
    
	/** UltraLiteJ database option for timestamp_with_time_zone format. */
	public static final int OPT_TIMESTAMP_WITH_TIME_ZONE_FORMAT = 7;

    /** UltraLiteJ database option for timestamp increment. */
    public static final int OPT_TIMESTAMP_INCREMENT = 8;

    /** UltraLiteJ database option for MaxHashSize. */
    public static final int OPT_MAX_HASH_SIZE = 9;

    /** UltraLiteJ options. */
    public static final String[] ULjOptions = {
        "date_format", //$NON-NLS-1$
        "date_order", //$NON-NLS-1$
        "nearest_century", //$NON-NLS-1$
        "precision", //$NON-NLS-1$
        "scale", //$NON-NLS-1$
        "time_format", //$NON-NLS-1$
        "timestamp_format", //$NON-NLS-1$
		"timestamp_with_time_zone_format", //$NON-NLS-1$
        "timestamp_increment", //$NON-NLS-1$
        "MaxHashSize" //$NON-NLS-1$
        };

    /** UL options. */
    public static final String[] ULOptions = {
        ULOPT_DATE_FORMAT,
        ULOPT_DATE_ORDER,
        ULOPT_NEAREST_CENT,
        ULOPT_PRECISION,
        ULOPT_SCALE,
        ULOPT_TIME_FORMAT,
        ULOPT_TIMESTAMP_FORMAT,
		ULOPT_TIMESTAMP_WITH_TIME_ZONE_FORMAT,
        ULOPT_TIMESTAMP_INCREMENT,
        ULOPT_MAX_HASH_SIZE };
}
