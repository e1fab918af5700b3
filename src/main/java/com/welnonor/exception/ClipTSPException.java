/*
 * Checked exception that keeps an integer code and its own message field instead of passing the
 * message to Exception, so getMessage and toString read that field. The one-argument constructor
 * sets the code to -1.
 */
package com.welnonor.exception;

public class ClipTSPException  extends Exception {
	protected int m_error_code = 0;
	protected String m_error_message = "";

	public ClipTSPException(String strErrorMessage) {
		m_error_code    = -1;
		m_error_message = strErrorMessage;
	}
	
	public ClipTSPException(int nErrorCode, String strErrorMessage) {
		m_error_code    = nErrorCode;
		m_error_message = strErrorMessage;		
	}
	
	public ClipTSPException(int nErrorCode, String strErrorMessage, StackTraceElement[] stackTrace) {
		m_error_code    = nErrorCode;
		m_error_message = strErrorMessage;

		setStackTrace(stackTrace);
	}
	
	public int getLastError() {
		return m_error_code;
	}
	
	public String getMessage() {
		return m_error_message;
	}
	
	/**
	 * Formats as the message followed by the code in brackets, for example "timeout[251]".
	 */
	public String toString() {
		 StringBuffer strbuf = new StringBuffer();
		 strbuf.append(m_error_message);
		 strbuf.append("[");
		 strbuf.append(m_error_code);
		 strbuf.append("]");
		 
		 return strbuf.toString();
	}
}
