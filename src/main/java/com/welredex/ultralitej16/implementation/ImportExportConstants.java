package com.welredex.ultralitej16.implementation;

/**
 * Constants used in the Import/Export infrastructure.
 */
interface ImportExportConstants {
	// Marker found at the very beginning of an export file.
	public static final String EXPORT_MARKER = "UL/J Export File"; 
}
