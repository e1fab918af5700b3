package com.welnonor.util;

import com.welnonor.pdf.security.PdfUtil;

/**
 * Static hex conversions for the time-stamp classes, with the rules of PdfUtil's instance
 * methods, which do the work.
 */
public class Utils {
	public static byte[] hexToByteArray(String sHex) {
		return new PdfUtil().hexToByteArray(sHex);
	}

	public static String toHexString(byte[] baData) {
		return new PdfUtil().toHexString(baData);
	}
}
