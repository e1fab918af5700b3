/*
 * String constants whose names match ClipCode's first five ERR_ codes and its two INF_ codes.
 */
package com.welnonor.exception;

public class ClipMessage {
	// Error Message 
	public static final String ERR_MAKE_TOKEN       = "";
	public static final String ERR_MAKE_REQUEST     = "";
	public static final String ERR_PDF_PROCESS      = "";
	public static final String ERR_TOKEN_VERIFY     = "";
	public static final String ERR_DATA_LOAD        = "";
	
	// Access Error Code
	public static final String INF_MAKE_TOKEN       = "";
	public static final String INF_MAKE_REQUEST     = "";
}
