package com.quarelor.lowagie.text.xml.xmp;

import com.lowagie.text.xml.xmp.XmpSchema;

/**
 * XMP schema of the custom "clip:" properties that PdfUtil.setXMPData writes and getXMPData
 * reads back under the same namespace.
 */
public class UserWelnonorSchema extends XmpSchema {
	public static final String DEFAULT_XPATH_ID		= "clip";
	public static final String DEFAULT_XPATH_URI	= "http://ns.welnonor.co.kr/pdf/quarelor/";

	public UserWelnonorSchema() {
		super("xmlns:" + DEFAULT_XPATH_ID + "=\"" + DEFAULT_XPATH_URI + "\"");
	}
}
