/*
 * Integer failure codes, in the 200s and 300s, for token, request, PDF, loading, connection,
 * parsing and license steps. The INF_ constants reuse the numbers of the ERR_ constants with the
 * same suffix, so a code value alone does not tell them apart.
 */
package com.welnonor.exception;

public class ClipCode {
	// Error Code
	public static final int ERR_MAKE_TOKEN         = 200;
	public static final int ERR_MAKE_REQUEST       = 210;
	public static final int ERR_PDF_PROCESS        = 220;
	public static final int ERR_TOKEN_VERIFY       = 230;
	public static final int ERR_DATA_LOAD		   = 235;
	public static final int ERR_FILE_LOAD		   = 240;
	public static final int ERR_CONNECT_INIT	   = 250;
	public static final int ERR_CONNECT_SERVER	   = 251;
	public static final int ERR_SEND_RECEIVE	   = 260;
	public static final int ERR_TOKEN_PARSE        = 270;
	public static final int ERR_PROPERTY_FAIL      = 280;
	public static final int ERR_INVALID_MESSAGE    = 290;
	
	public static final int ERR_LICENSE_CHECK    = 310;
	
	// Access Error Code
	public static final int INF_MAKE_TOKEN         = 200;
	public static final int INF_MAKE_REQUEST       = 210;
}
