/*
 * Forwards each call, with its arguments unchanged, to a new instance of the same-named class in
 * com.welnonor.pdf.security, returning that instance's result; no state is kept between calls.
 */
package com.lorvaria;

import java.io.InputStream;

public class PdfUtil {
	public void setXMPData(String srcFile, String destFile, String sKey, String sVal) throws Exception {
		com.welnonor.pdf.security.PdfUtil pdfutil = new com.welnonor.pdf.security.PdfUtil();
		pdfutil.setXMPData(srcFile, destFile, sKey, sVal);
	}

	public String getXMPData(String srcFile, String sKey) throws Exception {
		// The empty default is always overwritten by the delegate's result, so that value is
		// returned as is, null included.
		String sData = "";
		com.welnonor.pdf.security.PdfUtil pdfutil = new com.welnonor.pdf.security.PdfUtil();
		sData = pdfutil.getXMPData(srcFile, sKey);
		return sData;
	}

	public String getXMPData(InputStream srcIS, String sKey) throws Exception {
		String sData = "";
		com.welnonor.pdf.security.PdfUtil pdfutil = new com.welnonor.pdf.security.PdfUtil();
		sData = pdfutil.getXMPData(srcIS, sKey);
		return sData;

	}
}
